/*
 * Shows a titled message dialog built from HTML. Links whose URL uses the intent scheme are
 * swapped for click handlers that parse the URL into an Intent, start it and log the open to
 * analytics; other links keep their normal span. The link movement method is attached in onStart.
 * On any dismissal, the hosting activity is told the fragment's tag if it implements the listener.
 */
package com.norvovik.edym;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.net.URISyntaxException;

public class InfoDialogFragment extends DialogFragment {

    interface InfoDismissListener {
        void onInfoDismissed(String tag);
    }

    public static InfoDialogFragment newInstance(String title, String html) {
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Message", html);
        InfoDialogFragment dialogFragment = new InfoDialogFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String html = getArguments().getString("Message");
        final Spannable spanned = new SpannableString(FormatUtils.fromHtml(html));
        for (final URLSpan urlSpan : spanned.getSpans(0, spanned.length(),
                URLSpan.class)) {
            final String url = urlSpan.getURL();
            Uri uri = Uri.parse(url);
            // Only intent-scheme URLs are replaced; for example, an https link keeps its URLSpan
            // and opens as usual.
            if (!"intent".equals(uri.getScheme())) {
                continue;
            }
            int start = spanned.getSpanStart(urlSpan);
            int end = spanned.getSpanEnd(urlSpan);
            // The new span covers exactly the old span's range, so the same link text becomes
            // clickable.
            spanned.removeSpan(urlSpan);
            spanned.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    Intent intent = null;
                    try {
                        intent = Intent.parseUri(url,
                                Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        // A malformed intent URL in the message text fails with an AssertionError
                        // that carries the parse error as its cause.
                        AssertionError myError = new AssertionError(
                                "Couldn't parse intent URL");
                        myError.initCause(e);
                        throw myError;
                    }
                    // setFlags replaces any flags parsed from the URL, leaving only CLEAR_TOP.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // The label sent with the event is the OPEN_TARGET extra of the parsed intent,
                    // which is null when the URL does not set it.
                    AnalyticsTracker.trackEvent(
                            R.string.analytics_category_editor,
                            R.string.analytics_action_open_link_in_explanation,
                            intent.getStringExtra(
                                    "com.norvovik.edym.extra.OPEN_TARGET"));
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("Title"))
                .setMessage(spanned)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onStart() {
        // The message TextView is looked up only after super.onStart, which shows the dialog;
        // without the movement method the link spans would not respond to taps.
        super.onStart();
        ((TextView)getDialog().findViewById(android.R.id.message)).
                setMovementMethod(new LinkMovementMethod());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // Runs for dismissals by button, back press or cancel alike; activities that do not
        // implement the listener are skipped.
        if (activity instanceof InfoDismissListener) {
            ((InfoDismissListener)activity).onInfoDismissed(getTag());
        }
    }
}
