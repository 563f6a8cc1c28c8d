package com.norvovik.edym.id3;

import java.io.IOException;
import java.util.Locale;

/**
 * <p>A comment frame.</p>
 *
 * @see Frame
 *
 */
public class CommentFrame extends Frame {

    /** The three-letter upper-case code of this comment. */
    private final String id;

    /** The language of this comment. */
    private final String language;

    /** The description of this comment. */
    private final String description;

    public static String formatId(String id, String language) {
        return join(padId(id), language);
    }

    /**
     * The three-character code is read as raw ASCII before the two strings, the reverse of how
     * writeBody writes it. The read and write order must be kept in step.
     */
    static CommentFrame read(Header header, TagInputStream stream)
            throws IOException, TagFormatException {
        stream.readEncodingByte();
        String id = stream.readAscii(3);
        String language = stream.readString(true);
        String description = stream.readString(false);
        return new CommentFrame(header, id, language, description);
    }

    /**
     * The code is always three upper-case characters. Null becomes "XXX", a short code is padded
     * with spaces ("ab" gives "AB "), and a long one is cut ("abcd" gives "ABC").
     */
    private static String padId(String id) {
        final String result;
        if (id == null) {
            result = "XXX";
        } else if (id.length() < 3) {
            StringBuilder builder = new StringBuilder(id);
            while (builder.length() < 3) {
                builder.append(' ');
            }
            // A fixed locale keeps the upper-casing the same whatever the default locale is.
            result = builder.toString().toUpperCase(Locale.ENGLISH);
        } else {
            result = id.substring(0, 3).toUpperCase(Locale.ENGLISH);
        }
        return result;
    }

    /**
     * The code is padded again here, so every stored id meets the three-character rule whatever
     * the reader returned.
     */
    private CommentFrame(Header header, String id, String language, String description) {
        super(header);
        this.id = padId(id);
        this.language = clean(language);
        // A null description becomes empty, which lets equals and hashCode dereference it without
        // a check.
        this.description = nullToEmpty(description);
    }

    /**
     * Creates a new comment frame.
     *
     * @param frameId the frame id
     * @param id the three-letter code
     * @param language the language
     * @param description the description
     */
    public CommentFrame(FrameId frameId, String id, String language, String description) {
        super(frameId);
        this.id = padId(id);
        this.language = clean(language);
        this.description = nullToEmpty(description);
    }

    /**
     * Gets the formatted id of this comment.
     * @return the id
     */
    public String getId() {
        return formatId(this.id, this.language);
    }

    /**
     * Gets the description for this comment.
     * @return the description
     */
    public String getDescription() {
        return description;
    }
    @Override
    void writeBody(TagOutputStream stream, Id3Version version) throws IOException {
        stream.writeEncodingByte();
        stream.writeString(id, false, true);
        stream.writeString(language, true);
        stream.writeString(description, false);
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        // The frame-level equality from the superclass must hold before the comment fields are
        // compared.
        if (super.equals(object) && object instanceof CommentFrame) {
            CommentFrame other = (CommentFrame) object;
            result = this.id.equals(other.id)
                    && this.language.equals(other.language)
                    && this.description.equals(other.description);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + this.id.hashCode();
        hash = 67 * hash + this.language.hashCode();
        hash = 67 * hash + this.description.hashCode();
        return hash;
    }

}
