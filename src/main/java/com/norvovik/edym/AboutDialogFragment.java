/*
 * Builds the About dialog: it inflates a layout, fills a plain title and three HTML texts with
 * tappable links from string resources, and wraps the view in an AlertDialog whose one button only
 * closes it.
 */
package com.norvovik.edym;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class AboutDialogFragment extends DialogFragment {

    /**
     * With linkify set, the text is parsed as HTML and LinkMovementMethod makes its links respond
     * to taps; otherwise the string is shown as is, so any markup would appear literally.
     */
    private static void setTextWithLinks(View parent, int viewRes,
                                         String text, boolean linkify) {
        TextView view = (TextView)parent.findViewById(viewRes);
        if (linkify) {
            view.setText(FormatUtils.fromHtml(text));
            view.setMovementMethod(new LinkMovementMethod());
        } else {
            view.setText(text);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater =
                LayoutInflater.from(getActivity());
        View contents = inflater.inflate(R.layout.dialog_about, null);
        // The title format receives the app name and a fixed version string; the market link below
        // is filled with this app's package name.
        setTextWithLinks(contents, R.id.about_title,
                getString(R.string.app_name_with_version,
                        getString(R.string.app_name), "1.0.3"),
                false);
        setTextWithLinks(contents, R.id.about_link_market,
                getString(R.string.about_link_market, getActivity().getPackageName()),
                true);
        setTextWithLinks(contents, R.id.about_link_email,
                getString(R.string.app_email), true);
        setTextWithLinks(contents, R.id.about_license, getString(R.string.license),
                true);
        return new AlertDialog.Builder(getActivity())
                .setView(contents)
                .setPositiveButton(getString(R.string.ok), null)
                .create();
    }
}
