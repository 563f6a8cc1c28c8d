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

    /** The three-letter upper-case language code of this comment. */
    private final String language;

    /** The description of this comment. */
    private final String description;

    /** The text of this comment. */
    private final String text;

    public static String formatId(String language, String description) {
        return join(padLanguage(language), description);
    }

    /**
     * The three-character language code is read as raw ASCII before the two strings, in the order
     * writeBody writes them. The read and write order must be kept in step.
     */
    static CommentFrame read(Header header, TagInputStream stream)
            throws IOException, TagFormatException {
        stream.readEncodingByte();
        String language = stream.readAscii(3);
        String description = stream.readString(true);
        String text = stream.readString(false);
        return new CommentFrame(header, language, description, text);
    }

    /**
     * The code is always three upper-case characters. Null becomes "XXX", a short code is padded
     * with spaces ("ab" gives "AB "), and a long one is cut ("abcd" gives "ABC").
     */
    private static String padLanguage(String language) {
        final String result;
        if (language == null) {
            result = "XXX";
        } else if (language.length() < 3) {
            StringBuilder builder = new StringBuilder(language);
            while (builder.length() < 3) {
                builder.append(' ');
            }
            // A fixed locale keeps the upper-casing the same whatever the default locale is.
            result = builder.toString().toUpperCase(Locale.ENGLISH);
        } else {
            result = language.substring(0, 3).toUpperCase(Locale.ENGLISH);
        }
        return result;
    }

    /**
     * The code is padded again here, so every stored code meets the three-character rule whatever
     * the reader returned.
     */
    private CommentFrame(Header header, String language, String description, String text) {
        super(header);
        this.language = padLanguage(language);
        this.description = clean(description);
        // A null text becomes empty, which lets equals and hashCode dereference it without
        // a check.
        this.text = nullToEmpty(text);
    }

    /**
     * Creates a new comment frame.
     *
     * @param frameId the frame id
     * @param language the three-letter language code
     * @param description the description
     * @param text the text
     */
    public CommentFrame(FrameId frameId, String language, String description, String text) {
        super(frameId);
        this.language = padLanguage(language);
        this.description = clean(description);
        this.text = nullToEmpty(text);
    }

    /**
     * Gets the formatted id of this comment.
     * @return the id
     */
    public String getId() {
        return formatId(this.language, this.description);
    }

    /**
     * Gets the text for this comment.
     * @return the text
     */
    public String getText() {
        return text;
    }
    @Override
    void writeBody(TagOutputStream stream, Id3Version version) throws IOException {
        stream.writeEncodingByte();
        stream.writeString(language, false, true);
        stream.writeString(description, true);
        stream.writeString(text, false);
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        // The frame-level equality from the superclass must hold before the comment fields are
        // compared.
        if (super.equals(object) && object instanceof CommentFrame) {
            CommentFrame other = (CommentFrame) object;
            result = this.language.equals(other.language)
                    && this.description.equals(other.description)
                    && this.text.equals(other.text);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + this.language.hashCode();
        hash = 67 * hash + this.description.hashCode();
        hash = 67 * hash + this.text.hashCode();
        return hash;
    }

}
