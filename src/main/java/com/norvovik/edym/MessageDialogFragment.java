/*
 * Shows a message with two buttons whose texts come from the arguments. Only the positive button
 * reports back: it passes the fragment's tag to the target fragment or, if there is none, to the
 * hosting activity. The negative button just closes the dialog.
 */
package com.norvovik.edym;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class MessageDialogFragment extends DialogFragment {

    interface DialogResultListener {
        void onDialogResult(String tag);
    }

    /**
     * The bound ensures at compile time that the target is both a Fragment and a
     * DialogResultListener.
     */
    static <T extends Fragment & DialogResultListener>
    MessageDialogFragment newInstance(String message, String positiveButton,
                                      String negativeButton, T target) {
        Bundle args = new Bundle();
        args.putString("Message", message);
        args.putString("PositiveText", positiveButton);
        args.putString("NegativeText", negativeButton);
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setArguments(args);
        messageDialogFragment.setTargetFragment(target, 0);
        return messageDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("Message"))
                .setPositiveButton(getArguments().getString("PositiveText"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                DialogResultListener listener =
                                        (DialogResultListener)getTargetFragment();
                                // Without a target fragment, the activity is cast instead, so it
                                // must implement DialogResultListener or the click throws
                                // ClassCastException.
                                if (listener == null) {
                                    listener = (DialogResultListener)
                                            getActivity();
                                }
                                // The tag identifies which dialog was confirmed, so one listener
                                // can tell several dialogs apart.
                                listener.onDialogResult(getTag());
                            }
                        })
                .setNegativeButton(getArguments().getString("NegativeText"), null)
                .create();
    }
}
