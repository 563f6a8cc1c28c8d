/*
 * User-defined text frame holding a description followed by values, read and written with an
 * encoding byte in front and compared on both. The values use TextValues, so splitting and joining
 * follow the same rules as standard text frames for this frame's ID and version.
 */
package com.norvovik.edym.id3;

import java.io.IOException;

public class UserTextFrame extends Frame {

    static UserTextFrame read(Header header, TagInputStream in, Id3Version version)
            throws IOException, TagFormatException {
        in.readEncodingByte();
        String description = in.readString(true);
        // The values take the rest of the body after the description.
        TextValues values = TextValues.read(header, in, version);
        return new UserTextFrame(header, description, values);
    }
    
    private final TextValues values;
    private final String description;

    private UserTextFrame(Header header, String description, TextValues values) {
        super(header);
        this.values = values;
        this.description = clean(description);
    }

    public String getDescription() {
        return description;
    }
    
    @Override
    void writeBody(TagOutputStream out, Id3Version version) 
            throws IOException {
        out.writeEncodingByte();
        out.writeString(description, true);
        // The header's frame ID decides whether values are joined with the version's separator or
        // with a semicolon and a space.
        values.write(out, version, getHeader().getFrameId());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + values.hashCode();
        result = prime * result + description.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (super.equals(obj) && (obj instanceof UserTextFrame)) {
            UserTextFrame other = (UserTextFrame) obj;
            if (description.equals(other.description)) {
                result = values.equals(other.values);
            }
        }
        return result;
    }
}
