/*
 * Frame carrying one text value with no encoding byte. The value is cut at the first NUL character
 * when read and cleaned before it is stored.
 */
package com.norvovik.edym.id3;

import java.io.IOException;

class StringFrame extends Frame {

    static StringFrame read(Header header, TagInputStream in) throws IOException {
        String value = in.readString(false, false);
        int nullPos = value.indexOf(0);
        // Keeps only the text before the first NUL character, so "abc", NUL, "xyz" becomes "abc".
        // Text with no NUL is kept whole.
        String text = (nullPos < 0) ? value : value.substring(0, nullPos);
        return new StringFrame(header, text);
    }

    private final String text;

    private StringFrame(Header header, String text) {
        super(header);
        this.text = clean(text);
    }

    @Override
    void writeBody(TagOutputStream out, Id3Version version) throws IOException {
        out.writeString(text, false, true);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && (obj instanceof StringFrame)
                && text.equals(((StringFrame) obj).text);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + text.hashCode();
        return result;
    }
}
