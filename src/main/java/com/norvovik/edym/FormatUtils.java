/*
 * Static helpers that turn numbers, millisecond strings, pairs of text and HTML into display text.
 * Empty input gives empty text rather than null, except that fromHtml returns null for null.
 */
package com.norvovik.edym;

import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.Locale;

final class FormatUtils {

    /**
     * Prepends a number. If the number is negative then it is omitted.
     *
     * @param value the string to prepend to
     * @param number the prefix number
     *
     * @return the string with prefix, using StringOrSpannedString
     */
    static CharSequence withNumberPrefix(CharSequence value, int number) {
        final CharSequence result;
        // An empty value drops the number too, e.g. ("", 3) gives "", while ("Song", 3) gives "3.
        // Song" and ("Song", -1) gives "Song".
        if (TextUtils.isEmpty(value)) {
            result = "";
        } else {
            final StringBuilder buffer = new StringBuilder();
            if (number >= 0) {
                buffer.append(number).append(". ");
            }
            result = TextUtils.stringOrSpannedString(buffer.append(value));
        }
        return result;
    }

    static String formatMillisText(String text) {
        final String result;
        if (TextUtils.isEmpty(text)) {
            result = "";
        } else {
            String duration = "";
            try {
                // Surrounding spaces are trimmed, and anything that is not an int gives an empty
                // string, e.g. " 1500 " gives "00:01" and "1.5" gives "".
                final int timeMillis = Integer.parseInt(text.trim());
                duration = FormatUtils.formatDuration(timeMillis);
            } catch (NumberFormatException ignored) {
                // duration needs milliseconds
            }
            result = duration;
        }
        return result;
    }

    static String formatDuration(int duration) {
        final String result;
        if (duration < 0) {
            result = "";
        } else {
            // Milliseconds are truncated to whole seconds, and hours appear only from one hour up,
            // e.g. 59999 gives 00:59 and 3725000 gives 01:02:05.
            final int seconds = duration / 1000;
            if (seconds < 3600) {
                result = String.format(Locale.getDefault(), "%02d:%02d",
                        seconds / 60,
                        seconds % 60);
            } else {
                result = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        seconds / 3600,
                        (seconds / 60) % 60,
                        seconds % 60);
            }
        }
        return result;
    }

    static CharSequence joinTwo(CharSequence first, CharSequence second) {
        final SpannableStringBuilder buffer = new SpannableStringBuilder();
        // Empty parts are skipped, and the separator goes only between two non-empty parts, e.g.
        // ("A", "") gives "A" and ("A", "B") gives "A - B".
        if (!TextUtils.isEmpty(first)) {
            buffer.append(first);
        }
        if (!TextUtils.isEmpty(second)) {
            if (buffer.length() > 0) {
                buffer.append(" - ");
            }
            buffer.append(second);
        }

        return TextUtils.stringOrSpannedString(buffer);
    }

    static CharSequence joinWithDetail(CharSequence first, CharSequence second,
                                       CharSequence detail) {
        final SpannableStringBuilder buffer = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(first)) {
            buffer.append(first);
        }
        if (!TextUtils.isEmpty(second)) {
            if (buffer.length() > 0) {
                buffer.append(" - ");
            }
            buffer.append(second);
            // The detail appears only after a non-empty second part, e.g. ("A", "B", "live") gives
            // "A - B (live)", while ("A", "", "live") gives "A".
            if (!TextUtils.isEmpty(detail)) {
                buffer.append(" (").append(detail).append(')');
            }
        }

        return TextUtils.stringOrSpannedString(buffer);
    }

    static Spanned fromHtml(String html) {
        final Spanned fromHtml;
        if (html == null) {
            fromHtml = null;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            //noinspection deprecation
            fromHtml = Html.fromHtml(html);
        } else {
            fromHtml = Html.fromHtml(html, 0);
        }
        return fromHtml;
    }

}
