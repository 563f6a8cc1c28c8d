package com.norvovik.edym.id3;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * The encoding options for an ID3 tag.
 *
 */
public final class TagOptions {

    private final Id3Version version;
    private final boolean overrideVersion;
    private final TextEncoding encoding;
    private final String singleByteCharset;
    private final boolean unsynchronise;
    private final boolean extendedHeader;
    private final boolean experimental;
    private final boolean footer;
    private final int paddingSize;
    private final Set<Frame> compressedFrames;
    private final Set<FrameId> compressedTypes;

    private TagOptions(Id3Version version, boolean overrideVersion, TextEncoding encoding, String singleByteCharset, boolean unsynchronise,
            boolean extendedHeader, boolean experimental, boolean footer, int paddingSize, Set<Frame> compressedFrames,
            Collection<FrameId> compressedTypes) {
        this.version = version;
        this.overrideVersion = overrideVersion;
        this.encoding = encoding;
        this.singleByteCharset = singleByteCharset;
        this.unsynchronise = unsynchronise;
        this.extendedHeader = extendedHeader;
        this.experimental = experimental;
        this.footer = footer;
        this.paddingSize = paddingSize;
        // Both sets are copied, so later changes to the builder's sets do not reach options that
        // are already built.
        this.compressedFrames = new HashSet<Frame>(compressedFrames);
        // EnumSet.copyOf on a plain Collection throws if it is empty and not an EnumSet. The
        // builder always passes an EnumSet, so an empty set works here.
        this.compressedTypes = EnumSet.copyOf(compressedTypes);
    }

    /**
     * When overrideVersion is set and an existing tag is given, that tag's version wins over the
     * configured one. With no existing tag, the configured version is always used.
     */
    Id3Version resolveVersion(Id3Tag original) {
        if (original != null && overrideVersion) {
            return original.getVersion();
        }
        return version;
    }

    /**
     * Gets the default encoding for this tag.
     * @return the encoding
     */
    public TextEncoding getEncoding() {
        return encoding;
    }

    /**
     * Gets the charset name used for text in the single-byte encoding.
     * @return the charset name
     */
    public String getSingleByteCharset() {
        return singleByteCharset;
    }

    public boolean isUnsynchronise() {
        return unsynchronise;
    }

    public boolean isExtendedHeader() {
        return extendedHeader;
    }

    public boolean isExperimental() {
        return experimental;
    }

    public boolean isFooter() {
        return footer;
    }

    public int getPaddingSize() {
        return paddingSize;
    }

    /**
     * This returns true when the frame is in the compressed-frame set or its frame id is in the
     * compressed-type set. A frame that is in neither gets false.
     */
    public boolean isCompressed(Frame frame) {
        return compressedFrames.contains(frame) || compressedTypes.contains(frame.getHeader().getFrameId());
    }

    /**
     * Only the flags and padding can change after construction. Version, encoding and charset are
     * fixed by the constructor.
     */
    public static class Builder {

        private final Id3Version version;
        private final boolean overrideVersion;
        private final TextEncoding encoding;
        private final String singleByteCharset;
        private boolean unsynchronise;
        private boolean extendedHeader;
        private boolean experimental;
        private boolean footer;
        /**
         * This stays 0 unless it is set elsewhere, so build() then records no padding.
         */
        private int paddingSize;
        private final Set<Frame> compressedFrames;
        private final Set<FrameId> compressedTypes;

        public Builder(Id3Version version, boolean overrideVersion, TextEncoding encoding, String singleByteCharset) {
            compressedFrames = new HashSet<Frame>();
            compressedTypes = EnumSet.noneOf(FrameId.class);
            this.version = version;
            this.overrideVersion = overrideVersion;
            this.encoding = encoding;
            this.singleByteCharset = singleByteCharset;
        }

        public TagOptions build() {
            return new TagOptions(version, overrideVersion, encoding, singleByteCharset, unsynchronise, extendedHeader, experimental, footer, paddingSize, compressedFrames, compressedTypes);
        }

    }

}
