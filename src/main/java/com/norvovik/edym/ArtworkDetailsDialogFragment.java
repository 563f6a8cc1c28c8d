/*
 * Shows a dialog for editing one artwork's picture type and description. The caller passes the
 * artwork key, current type and description as arguments, along with a target fragment. The dialog
 * fills a spinner with every picture type that has a label and puts the description in an editable
 * text box. On OK it hands the key, the chosen type and the entered text back to the target;
 * Cancel returns nothing. The first change of each control is reported to analytics once per
 * created dialog.
 */
package com.norvovik.edym;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.norvovik.edym.id3.AttachedPictureFrame.PictureType;

import java.util.ArrayList;
import java.util.List;

public class ArtworkDetailsDialogFragment extends DialogFragment {

    /**
     * Implemented by the target fragment; it receives the key given to newInstance together with
     * the values shown when OK is pressed.
     */
    interface ArtworkDetailsListener {
        void onArtworkDetailsSaved(String key, PictureType type,
                                   String description);
    }

    /**
     * The bound makes the target both a Fragment and a listener at compile time, which the OK
     * handler relies on when it casts getTargetFragment().
     */
    static <T extends Fragment & ArtworkDetailsListener>
    ArtworkDetailsDialogFragment newInstance(String key, PictureType type,
                                             String description, T target) {
        Bundle args = new Bundle();
        args.putString("ArtworkKey", key);
        args.putSerializable("Type", type);
        args.putString("Description", description);
        ArtworkDetailsDialogFragment fragment = new ArtworkDetailsDialogFragment();
        fragment.setTargetFragment(target, 0);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Spinner entry pairing a picture type with its localized label; toString returns the label
     * because ArrayAdapter displays each item's toString.
     */
    private static final class PictureTypeItem {
        final PictureType type;
        final String label;

        PictureTypeItem(Context context, PictureType type) {
            this.type = type;
            this.label = context.getString(
                    EditorFragmentBase.pictureTypeLabels.get(type));
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater factory = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflated = factory.inflate(R.layout.dialog_artwork_details, null);
        final Spinner spinner = (Spinner)inflated.findViewById(R.id.dialog_artwork_details_type);
        List<PictureTypeItem> types = new ArrayList<>();
        int selected = 0;
        // Only types with an entry in pictureTypeLabels are offered, in enum order, and selected
        // is the position in this filtered list. For example, with types A, B, C where B has no
        // label and the argument is C, the list is [A, C] and selected is 1; an unlabeled or
        // missing argument type leaves the selection at 0.
        for (PictureType type : PictureType.values()) {
            if (EditorFragmentBase.pictureTypeLabels.containsKey(type)) {
                types.add(new PictureTypeItem(getActivity(), type));
                if (type == getArguments().getSerializable("Type")) {
                    selected = types.size() - 1;
                }
            }
        }
        ArrayAdapter<PictureTypeItem> adapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_item, types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // False selects the item without animating the change.
        spinner.setSelection(selected, false);
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            // Set on the first selection callback, so the picture-type edit is tracked only once
            // per dialog.
            boolean reported;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (!reported) {
                    reported = true;
                    AnalyticsTracker.trackEvent(R.string.analytics_category_editor,
                            R.string.analytics_action_edit_picture_type);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // ignore
            }
        });
        final EditText text = (EditText)inflated.findViewById(R.id.dialog_artwork_details_description);
        // The text is filled in before the watcher is added, so the initial value is not counted
        // as an edit.
        text.setText(getArguments().getString("Description"));
        text.addTextChangedListener(new TextWatcher() {
            boolean reported;

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!reported) {
                    reported = true;
                    AnalyticsTracker.trackEvent(
                            R.string.analytics_category_editor,
                            R.string.analytics_action_edit_picture_description);
                }
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_artwork_details)
                .setView(inflated)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reads the spinner and the text field at click time, so the saved
                                // values are whatever is shown when OK is pressed.
                                PictureType type = ((PictureTypeItem)
                                        spinner.getSelectedItem()).type;
                                ArtworkDetailsListener target =
                                        (ArtworkDetailsListener)getTargetFragment();
                                String key = getArguments().
                                        getString("ArtworkKey");
                                // A missing key stops here with an AssertionError instead of
                                // reaching the listener.
                                if (key == null) {
                                    throw new AssertionError(
                                            "Artwork key can't be null");
                                }
                                target.onArtworkDetailsSaved(key, type,
                                        text.getText().toString());
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
