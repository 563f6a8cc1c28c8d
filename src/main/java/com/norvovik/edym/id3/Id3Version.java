package com.norvovik.edym.id3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Represents a version of the ID3 standard.
 */
public enum Id3Version {

    /** ID3v2.3 */
    ID3V23(3, "/", "\\", true,
            TextEncoding.UTF_16,
            TextEncoding.SINGLE_BYTE) {

        @Override
        void readFrameFlags(TagInputStream stream, Header.HeaderBuilder builder, int statusFlagsValue, int formatFlagsValue) throws IOException {
            HeaderV23Codec.readFlags(stream, builder, statusFlagsValue, formatFlagsValue);
        }

        @Override
        void writeFrameHeader(TagOutputStream stream, Header header) throws IOException {
            HeaderV23Codec.writeFlags(stream, header);
        }

    },

    /** ID3v2.4 */
    ID3V24(4, "\u0000", " ", false,
            TextEncoding.UTF_8,
            TextEncoding.UTF_16,
            TextEncoding.UTF_16BE,
            TextEncoding.SINGLE_BYTE) {

        @Override
        void readFrameFlags(TagInputStream stream, Header.HeaderBuilder builder, int statusFlagsValue, int formatFlagsValue) throws IOException {
            HeaderV24Codec.readFlags(stream, builder, statusFlagsValue, formatFlagsValue);
        }

        @Override
        void writeFrameHeader(TagOutputStream stream, Header header) throws IOException {
            HeaderV24Codec.writeFlags(stream, header);
        }

    };

    private final int majorVersion;
    private final String separator;
    private final String alternateSeparator;
    private final List<TextEncoding> encodings;
    private final boolean plainSizes;

    Id3Version(
            int majorVersion, String separator, String alternateSeparator,
            boolean plainSizes,
            TextEncoding... supported) {
        this.majorVersion = majorVersion;
        this.separator = separator;
        this.alternateSeparator = alternateSeparator;
        this.plainSizes = plainSizes;
        this.encodings = new ArrayList<TextEncoding>(Arrays.asList(supported));
    }

    int getMajorVersion() {
        return majorVersion;
    }

    String getSeparator() {
        return separator;
    }

    CharSequence getAlternateSeparator() {
        return alternateSeparator;
    }

    TextEncoding getDefaultEncoding() {
        return encodings.get(0);
    }

    /**
     * An encoding this version does not support falls back to this version's default encoding.
     */
    TextEncoding resolveEncoding(TextEncoding encoding) {
        return encodings.contains(encoding) ? encoding : getDefaultEncoding();
    }

    /**
     * Gets the list of text encodings supported by this version. The first encoding in the list is the one to be used by
     * default when an encoding is not otherwise specified.
     * @return the list of encodings
     */
    public Collection<TextEncoding> getEncodings() {
        return encodings;
    }

    public boolean isPlainSizes() {
        return plainSizes;
    }

    /**
     * Converts a major version number to the corresponding ID3 version. Returns null if the major version does not
     * correspond to a known ID3 version.
     *
     * @param majorVersion the major version number
     * @return an ID3 version
     */
    static Id3Version fromMajorVersion(int majorVersion) {
        Id3Version result = null;
        for (Id3Version version : values()) {
            if (version.majorVersion == majorVersion) {
                result = version;
                break;
            }
        }
        return result;
    }

    abstract void readFrameFlags(TagInputStream stream, Header.HeaderBuilder builder, int statusFlagsValue, int formatFlagsValue) throws IOException;

    abstract void writeFrameHeader(TagOutputStream stream, Header header) throws IOException;

}
