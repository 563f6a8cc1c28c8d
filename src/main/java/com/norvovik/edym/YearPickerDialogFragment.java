/*
 * Lets the user pick a year from 1900 up to the current year. When OK is pressed, it returns that
 * year, with the keyword given at creation, to the target fragment; Cancel returns nothing. The
 * initial value is the UTC year of the passed time, and the picker is centered in a FrameLayout
 * inside the dialog.
 */
package com.norvovik.edym;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.norvovik.edym.metadata.TagKeyword;

import java.util.Calendar;
import java.util.TimeZone;

public class YearPickerDialogFragment extends DialogFragment {

    interface YearSelectionListener {
        void onYearSelected(TagKeyword keyword, int year);
    }

    public static <T extends Fragment & YearSelectionListener>
    YearPickerDialogFragment newInstance(TagKeyword keyword, String title,
                                         long epochMillis, T target) {
        Bundle args = new Bundle();
        args.putSerializable("Keyword", keyword);
        args.putString("Title", title);
        args.putLong("SelectedTime", epochMillis);
        YearPickerDialogFragment fragment = new YearPickerDialogFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The upper bound uses a zone 14 hours ahead of UTC, where a new year begins earliest, so
        // a year that has already begun anywhere is selectable.
        Calendar possible = Calendar.getInstance(TimeZone.getTimeZone("GMT+14"));
        int maxYear = possible.get(Calendar.YEAR);

        final NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(1900);
        picker.setMaxValue(maxYear);

        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The stored time is read as UTC; for example, 0 ms gives 1970.
        utc.setTimeInMillis(getArguments().getLong("SelectedTime"));
        picker.setValue(utc.get(Calendar.YEAR));

        FrameLayout layout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // Wrap-content size with centered gravity keeps the picker at its own width in the middle
        // of the dialog instead of stretching it.
        params.gravity = Gravity.CENTER;
        layout.addView(picker, params);

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("Title"))
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The keyword is read back from the arguments at click time, and the year
                        // is the picker's value at that moment.
                        TagKeyword keyword = (TagKeyword)getArguments().
                                getSerializable("Keyword");
                        assert (keyword != null);
                        ((YearSelectionListener)getTargetFragment())
                                .onYearSelected(keyword, picker.getValue());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
