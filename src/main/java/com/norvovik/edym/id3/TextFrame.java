/*
 * Text frame holding one or more values in a TextValues. read consumes the encoding byte and
 * splits the text into values, and writeBody writes an encoding byte followed by the values joined
 * back into one string for this frame's ID.
 */
package com.norvovik.edym.id3;

import java.io.IOException;
import java.util.List;

public class TextFrame extends Frame {

    static TextFrame read(Header header, TagInputStream in, Id3Version version)
            throws IOException, TagFormatException {
        in.readEncodingByte();
        TextValues values = TextValues.read(header, in, version);
        // Genre frames have their values passed through GenreMapper.expandGenres for this version
        // before the frame is built.
        if (header.getFrameId() == FrameId.TCON) {
            values = new TextValues(GenreMapper.expandGenres(values.getValues(), version));
        }
        return new TextFrame(header, values);
    }

    public static TextFrame create(FrameId id, List<String> values) {
        return new TextFrame(id, values);
    }

    private final TextValues text;

    TextFrame(Header header, TextValues text) {
        super(header);
        this.text = text;
    }

    TextFrame(FrameId id, List<String> values) {
        super(id);
        // At least one value is required, so an empty list throws IllegalArgumentException. Frames
        // from read carry whatever the splitting produced.
        if (values.isEmpty()) {
            throw new IllegalArgumentException("Text array must not be empty");
        }
        text = new TextValues(values);
    }

    @Override
    void writeBody(TagOutputStream out, Id3Version version) throws IOException {
        out.writeEncodingByte();
        text.write(out, version, header.getFrameId());
    }

    public List<String> getValues() {
        return text.getValues();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && (obj instanceof TextFrame)
                && text.equals(((TextFrame) obj).text);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + text.hashCode();
        return result;
    }

}
