/*
 * Holds the trimmed values of a text frame and converts between that list and the frame's single
 * text string. The version's separator is used when the frame ID is supported in that version, and
 * the whole string is treated as one value otherwise.
 */
package com.norvovik.edym.id3;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class TextValues {

    private static List<String> splitValues(Header header, Id3Version version,
            String text) {
        String sanitizedText = text;
        // For versions where isPlainSizes holds, everything from the first NUL character on is
        // dropped before splitting.
        if (version.isPlainSizes()) {
            int nullPos = text.indexOf(0);
            if (nullPos >= 0) {
                sanitizedText = text.substring(0, nullPos);
            }
        }
        FrameId fId = header.getFrameId();
        // String.split treats the separator as a regular expression and drops trailing empty
        // strings. A null frame ID, or one not supported in this version, keeps the whole text as
        // a single value.
        return ((fId != null) && fId.isSupportedIn(version)) ? Arrays
                .asList(sanitizedText.split(version.getSeparator()))
                : Collections.singletonList(sanitizedText);
    }

    static TextValues read(Header header, TagInputStream in, Id3Version version)
            throws IOException {
        String text = in.readString(false);
        List<String> values = splitValues(header, version, text);
        return new TextValues(values);
    }

    private final List<String> values;

    TextValues(String value) {
        this(Collections.singletonList(value));
    }

    TextValues(List<String> values) {
        this.values = Frame.trimAll(values);
    }

    void write(TagOutputStream out, Id3Version version, FrameId fId)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        if ((fId != null) && fId.isSupportedIn(version)) {
            for (String value : values) {
                if (sb.length() > 0) {
                    sb.append(version.getSeparator());
                }
                // Any separator inside a value is replaced by the alternate separator, so a later
                // read splits only at the joins made here.
                sb.append(value.replace(version.getSeparator(),
                        version.getAlternateSeparator()));
            }
        } else {
            for (String value : values) {
                if (sb.length() > 0) {
                    // Frames without separator support have their values joined with a semicolon
                    // and a space into one string.
                    sb.append("; ");
                }
                sb.append(value);
            }
        }
        out.writeString(sb.toString(), false);
    }

    public List<String> getValues() {
        return Collections.unmodifiableList(values);
    }

    @Override
    public boolean equals(Object o) {
        return (o == this)
                || ((o instanceof TextValues) && ((TextValues) o).values
                        .equals(values));
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

}
