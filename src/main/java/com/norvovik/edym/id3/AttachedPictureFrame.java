/*
 * Holds an embedded picture frame: the image bytes, or a link in their place, with a MIME type, a
 * picture type and a description. The static read method takes the body fields in order and passes
 * them to a private constructor, which cleans the strings and computes a digest of the bytes.
 * writeBody emits the same fields in the same order. The digest feeds the key, hash and equality,
 * so the byte array is private and is handed out only as a clone, while withPicture builds a new
 * frame that shares it.
 */
package com.norvovik.edym.id3;

import com.norvovik.edym.metadata.BinaryValue;
import com.norvovik.edym.metadata.FileUtil;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AttachedPictureFrame extends Frame implements BinaryValue {
    
    /**
     * Read-only set of two image MIME types, built once at class load, so any attempt to add to it
     * throws UnsupportedOperationException.
     */
    static final Set<String> IMAGE_MIME_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("image/jpeg", "image/png")));

    /**
     * Picture categories, each with the numeric code that read and writeBody exchange through the
     * frame's type byte.
     */
    public enum PictureType {
        OTHER(0),
        ICON(1, true),
        ICON_OTHER(2, true),
        COVER_FRONT(3),
        COVER_BACK(4),
        LEAFLET(5),
        MEDIA(6),
        ARTIST_LEAD(7),
        ARTIST(8),
        CONDUCTOR(9),
        BAND(10),
        COMPOSER(11),
        TEXT_WRITER(12),
        RECORDING_LOCATION(13),
        RECORDING(14),
        PERFORMANCE(15),
        SCREEN_CAPTURE(16),
        BRIGHT_FISH(17),
        ILLUSTRATION(18),
        LOGO_BAND(19),
        LOGO_PUBLISHER(20);
        private final int code;
        /**
         * True for ICON and ICON_OTHER only. For these, formatKey leaves out digest and
         * description, so every picture of one of these types gets the same key.
         */
        private final boolean iconOnly;
        
        PictureType(int code) {
            this(code, false);
        }
        
        PictureType(int code, boolean iconOnly) {
            this.code = code;
            this.iconOnly = iconOnly;
        }
       
        /**
         * Linear search over the 21 constants that returns null for any code not listed, for
         * example 21 or 255. read turns that null into OTHER.
         */
        static PictureType fromCode(int code) {
            for (PictureType t : values()) {
                if (t.code == code) {
                    return t;
                }
            }
            return null;
        }
    }
    
    private static String formatKey(PictureType pictureType, String digest, String description) {
        return pictureType.iconOnly ? join(pictureType.toString()) : join(pictureType.toString(), digest, description);
    }
    
    /**
     * A bare subtype gets the "image/" prefix, so "png" becomes "image/png"; a value that already
     * has a slash, or the "-->" link marker, is kept after cleaning.
     */
    private static String toMimeType(String mimeType) {
        String mt = clean(mimeType);
        if (!mt.contains("/") && !mt.equals("-->")) {
            mt = "image/" + mt;
        }
        return mt;
    }
    
    /**
     * Consumes the body in the order encoding byte, MIME type, type byte, description, then
     * payload. The encoding byte's value is discarded here.
     */
    static AttachedPictureFrame read(Header header, TagInputStream in)
            throws IOException, TagFormatException {
        in.readEncodingByte();

        String mimeType = in.readString(true, false);

        int typeCode = in.read();
        // A negative result marks the end of the stream, so a body cut short before its type byte
        // fails with EOFException instead of becoming a type code.
        if (typeCode < 0) throw new EOFException();
        PictureType pictureType = PictureType.fromCode(typeCode);
        pictureType = (pictureType == null) ? PictureType.OTHER : pictureType;

        String description = in.readString(true);
        
        String url = null;
        byte[] data;
        // "-->" as MIME type: the frame holds a URL instead of image data
        if (mimeType.equals("-->")) {
            data = new byte[0];
            url = in.readString(false);
        } else {
            // Everything left in the frame after the description is the image, so its length is
            // the frame's remaining byte count, not a stored size.
            int imageLength = in.getFrameRemaining();
            data = new byte[imageLength];
            in.readFully(data);
        }
        
        return new AttachedPictureFrame(header, data, mimeType, pictureType, description, url);
    }

    private final String mimeType;
    private final PictureType pictureType;
    private final String description;
    private final byte[] data;
    private final String digest;
    private final String url;
    
    private AttachedPictureFrame(Header header, byte[] data, String mimeType, PictureType pictureType, String description, String url) {
        super(header);
        this.data = data;
        // The digest is computed once here and used by getKey, hashCode and equals, so data must
        // not change after construction.
        this.digest = FileUtil.sha256Hex(this.data);
        this.mimeType = toMimeType(mimeType);
        this.pictureType = pictureType;
        this.description = clean(description);
        this.url = (url == null) ? null : clean(url);
    }
    
    /**
     * Builds a frame with a fresh APIC header that reuses the source's byte array, digest and
     * already normalized MIME type. Only the type, description and link are new.
     */
    private AttachedPictureFrame(AttachedPictureFrame copyFrom, PictureType pictureType, String description, String url) {
        super(FrameId.APIC);
        this.data = copyFrom.data;
        this.digest = copyFrom.digest;
        this.mimeType = copyFrom.mimeType;
        this.pictureType = pictureType;
        this.description = clean(description);
        this.url = (url == null) ? null : clean(url);
    }
    
    /**
     * Creates a frame from a copy of {@code length} bytes of {@code data},
     * starting at {@code offset}.
     */
    public AttachedPictureFrame(byte[] data, int offset, int length, String mimeType, PictureType pictureType, String description) {
        super(FrameId.APIC);
        // The array is allocated before the copy, so a negative length throws
        // NegativeArraySizeException, and an offset plus length past the source's end makes
        // arraycopy throw IndexOutOfBoundsException.
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
        this.digest = FileUtil.sha256Hex(this.data);
        this.mimeType = toMimeType(mimeType);
        // A null type falls back to OTHER, the same default read uses for unknown codes.
        this.pictureType = (pictureType == null) ? PictureType.OTHER : pictureType;
        this.description = clean(description);
        this.url = null;
    }
    
    @Override
    void writeBody(TagOutputStream out, Id3Version version) 
            throws IOException {
        out.writeEncodingByte();
        out.writeString(mimeType, true, true);
        out.write(pictureType.code);
        out.writeString(description, true);
        // A URL frame writes its link instead of the empty data array.
        if ("-->".equals(mimeType) && (url != null)) {
            out.writeString(url, false);
        } else {
            out.write(data);
        }
    }

    /**
     * Returns a new frame instead of changing this one, keeping the image bytes and the link.
     */
    public AttachedPictureFrame withPicture(PictureType newType, String newDescription) {
        return new AttachedPictureFrame(this, newType, newDescription, url);
    }
    
    @Override
    public int hashCode() {
        // Mixes the type, description, digest and, when present, the link. equals compares each of
        // these, so equal frames hash alike.
        int h = pictureType.hashCode() + 295;
        h = h * 59 + description.hashCode();
        h = h * 59 + digest.hashCode();
        if (url != null) {
            h = h * 59 + url.hashCode();
        }
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (super.equals(obj) && (obj instanceof AttachedPictureFrame)) {
            AttachedPictureFrame other = (AttachedPictureFrame) obj;
            // The digest and the full byte content must both match, along with type and
            // description. The link then decides, and two null links count as equal.
            if ((pictureType == other.pictureType) && description.equals(other.description) 
                    && digest.equals(other.digest) && Arrays.equals(data, other.data)) {
                result = (url == null) ? other.url == null : url.equals(other.url);
            }
        }
        return result;
    }

    /**
     * Get a copy of the raw bytes that comprise the image.
     * @return the image in an arbitrary format
     */
    @Override
    public byte[] getData() {
        // Returns a clone, so callers cannot alter the bytes the stored digest was computed from.
        return data.clone();
    }

    @Override
    public String getKey() {
        return formatKey(pictureType, digest, description);
    }

    public PictureType getPictureType() {
        return pictureType;
    }

    public String getDescription() {
        return description;
    }
    
}
