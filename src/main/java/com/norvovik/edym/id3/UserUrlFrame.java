/*
 * User-defined link frame: an encoding byte, a description, then the link. writeBody writes them
 * back in the same order, and equality and hash take both strings plus the inherited frame state.
 */
package com.norvovik.edym.id3;

import java.io.IOException;

public class UserUrlFrame extends Frame {

    static UserUrlFrame read(Header header, TagInputStream in)
            throws IOException, TagFormatException {
        // The encoding byte is consumed but not kept, and writeBody writes its own.
        in.readEncodingByte();

        String description = in.readString(true);

        String value = in.readString(false, false);
        int nullPos = value.indexOf(0);
        // Keeps only the text before the first NUL character as the link, so "abc", NUL, "xyz"
        // gives "abc".
        String url = (nullPos < 0) ? value : value.substring(0, nullPos);
        return new UserUrlFrame(header, url, description);
    }
    
    private final String url;
    private final String description;

    private UserUrlFrame(Header header, String url, String description) {
        super(header);
        this.url = url;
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
        out.writeString(url, false, true);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + url.hashCode();
        result = prime * result + description.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (super.equals(obj) && (obj instanceof UserUrlFrame)) {
            UserUrlFrame other = (UserUrlFrame) obj;
            // The description is compared first, and the link only when the descriptions match.
            if (description.equals(other.description)) {
                result = other.url.equals(url);
            }
        }
        return result;
    }
}
