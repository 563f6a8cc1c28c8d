package com.norvovik.edym.id3;

import com.norvovik.edym.metadata.DateField;
import com.norvovik.edym.metadata.ErrorListener;
import com.norvovik.edym.metadata.FileUtil;
import com.norvovik.edym.metadata.LongPair;
import com.norvovik.edym.metadata.PartialDate;
import com.norvovik.edym.metadata.TruncatedTimestamp;
import com.norvovik.edym.metadata.UnsupportedFeatureException;
import com.norvovik.edym.metadata.TagFile;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An immutable ID3v2 tag, holding its frames grouped by category.
 */
public final class Id3Tag {

    private static final Set<FrameId> DATE_FRAME_TYPES =
        EnumSet.of(FrameId.TYER, FrameId.TDAT, FrameId.TORY);

    /**
     * A null frame, a frame with no known ID or a single-valued frame keeps all its values in
     * single-byte text; a multi-valued frame marks the written tag incomplete.
     */
    private static boolean keepsAllValues(Frame f) {
        boolean result;
        if (f != null) {
            FrameId id = f.getHeader().getFrameId();
            result = (id == null) || !id.isMultiValued();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Reads an ID3 tag from the given {@link FileInputStream}, as
     * well as any further tags pointed at from {@code SEEK} frames.
     *
     * @param  in a stream to read the tag from
     * @param  defaultCharset the charset name used when reading text
     * @param  listener receives nonfatal errors as they are parsed,
     *         may be {@code null}
     * @return the tags read, or an empty list if no tag is found
     * @throws UnsupportedFeatureException if the tag uses an
     *         unsupported feature
     * @throws IOException if an I/O error occurs
     */
    public static List<Id3Tag> read(FileInputStream in, String defaultCharset,
                                    ErrorListener listener)
        throws UnsupportedFeatureException, IOException {

        Id3Header header = Id3Header.read(in, true);
        List<Id3Tag> result;
        if (header != null) {
            // Frames begin after the header, so the stream is moved past it before the frames are
            // read.
            in.getChannel().position(header.getEndOffset());
            Id3Tag tag = readFrames(in, defaultCharset, header, null, listener);
            result = new ArrayList<>();
            result.add(tag);

            long offset = header.getStartOffset();

            // Each SEEK frame leads to one more tag; the chain ends at the first tag with no SEEK
            // frame or the first position without a header.
            while (tag.seek != null) {
                // seek offsets are counted from the end of the current tag
                offset += tag.getHeader().getTotalSize() + tag.seek.getValue();
                in.getChannel().position(offset);
                Id3Header nextHeader = Id3Header.parse(in, offset, false);
                if (nextHeader == null) break;
                // The previous tag is passed as the base, which readFrames uses only when the
                // extended header marks the tag as an update.
                tag = readFrames(in, defaultCharset, nextHeader, tag, listener);
                result.add(tag);
            }
        } else {
            result = Collections.emptyList();
        }

        return result;
    }

    private static Id3Tag readFrames(InputStream in, String defaultCharset,
                                     Id3Header header, Id3Tag base,
                                     ErrorListener listener)
        throws IOException {

        Id3Version version = header.getVersion();
        // Wrapping in a buffered stream reads ahead of the channel position, so the channel
        // position is set again before each further tag.
        TagInputStream input =
            new TagInputStream(new BufferedInputStream(in), defaultCharset);
        // ID3v2.4 applies unsynchronisation per frame instead
        if (header.isUnsynchronised() && (version == Id3Version.ID3V23)) {
            input.setUnsynchronised(true);
        }

        ExtendedHeader extHeader;
        if (header.isExtendedHeader()) {
            extHeader = new ExtendedHeader(input, version);
        } else {
            extHeader = null;
        }
        // The checksum is reset after the extended header so only frame data and padding are
        // counted from here.
        input.resetChecksum();
        // The base tag is used only when the extended header is present and marks the tag as an
        // update; otherwise the frames start empty.
        Id3Tag baseTag = ((extHeader != null) && extHeader.isUpdate()) ?
            base : null;
        Builder builder =
            new Builder(header.getVersion(), header, extHeader, baseTag, false);

        boolean complete = true;

        long dataCrc;
        while (true) {
            // The checksum at the start of each loop is kept when the loop stops, so it covers
            // the frames read before the padding.
            dataCrc = input.getChecksum();
            // stop when too few bytes remain for another frame
            if ((header.getTagSize() - input.getBytesRead()) < 11L) {
                break;
            }

            Header frameHeader = Header.read(input, version);
            if (frameHeader == null) break;

            // Frames with no data are skipped: no frame is built and nothing is added to the
            // builder.
            if (frameHeader.getDataSize() > 0) {
                // A decompressed length is given only for compressed frames that are not
                // encrypted; -1 means no decompression.
                int decompressSize =
                    ((frameHeader.isCompressed()) &&
                     (frameHeader.getEncryption() < 0)) ?
                    frameHeader.getDataLength() : -1;
                // In ID3v2.4 a tag-level unsynchronisation flag applies to every frame, as does
                // the frame's own flag.
                boolean unsynchronise = frameHeader.isUnsynchronised() ||
                    ((version == Id3Version.ID3V24) &&
                     header.isUnsynchronised());
                input.startFrame(frameHeader.getDataSize(), unsynchronise,
                                 decompressSize);

                FrameId frameId = frameHeader.getFrameId();
                // Frames with an unknown ID, no category, encryption, or an ID not writable in
                // this version are kept as raw bytes and written back unchanged.
                if ((frameId != null) &&
                    (frameId.getValueType() != null) &&
                    (frameHeader.getEncryption() < 0) &&
                    frameId.isWritableIn(version)) {
                    FrameKind category = frameId.getValueType();
                    try {
                        Frame frame =
                            category.create(frameHeader, input, version);
                        builder.addFrame(frame);
                        // a multi-valued frame in single-byte encoding
                        // marks the tag incomplete
                        boolean completeFrame = !frameId.isMultiValued() ||
                            (input.getEncoding() != TextEncoding.SINGLE_BYTE);
                        complete &= completeFrame;
                    } catch (TagFormatException e) {
                        if (listener != null) {
                            listener.onError(e);
                        }
                        // A malformed frame is reported and its remaining bytes are skipped, so
                        // the next frame header is read from the correct position.
                        input.skipRemaining();
                    }
                } else {
                    builder.binaryFrames.add(RawFrame.read(frameHeader, input));
                }
            }
        }

        // In ID3v2.4, padding is skipped up to the declared tag size so that the checksum covers
        // the padding too.
        if (version == Id3Version.ID3V24) {
            long skip = header.getTagSize() - input.getBytesRead();
            if (skip > 0) {
                input.skip(skip);
                dataCrc = input.getChecksum();
            }
        }

        // ID3v2.3 year, day-month and original-year frames found in a v2.4 tag are decoded so they
        // can be merged into TDRL and TDOR.
        FrameBuckets dateFrames =
            extractDateFrames(builder.binaryFrames, version, defaultCharset);
        Set<FrameId> derivedFrames =
            deriveDateFrames(dateFrames.frames, builder);

        // keep unused date frames
        dateFrames.sourceFrames.keySet().removeAll(derivedFrames);
        builder.binaryFrames.addAll(dateFrames.sourceFrames.values());
        // The checksum of the tag data read is kept as the tag's CRC-32.
        builder.setCrc(dataCrc);
        builder.setComplete(complete);

        return builder.build();
    }

    private static FrameBuckets extractDateFrames
        (Iterable<RawFrame> binaryFrames, Id3Version version,
         String defaultCharset) {

        FrameBuckets result = new FrameBuckets();
        // Only v2.4 tags are handled here; for other versions the buckets stay empty.
        if (version == Id3Version.ID3V24) {
            for (Iterator<RawFrame> it = binaryFrames.iterator();
                 it.hasNext(); ) {
                RawFrame f = it.next();
                FrameId frameId = f.getHeader().getFrameId();

                if (DATE_FRAME_TYPES.contains(frameId)) {
                    try {
                        Frame frame = f.decode(version, defaultCharset);
                        if (frame instanceof TextFrame) {
                            result.frames.put(frameId, (TextFrame)frame);
                            result.sourceFrames.put(frameId, f);
                            // A decoded date frame is removed from the raw list so it is not
                            // stored twice; a frame that fails to decode stays in the list.
                            it.remove();
                        }
                    } catch (TagFormatException e) {
                        // undecodable frames stay as raw data
                    }
                }
            }
        }

        return result;
    }

    /**
     * TYER, TDAT and TORY values are merged into TDRL and TDOR, unless the builder already holds
     * those frames. The return value is the set of source IDs that were used.
     */
    private static Set<FrameId> deriveDateFrames
        (Map<FrameId, TextFrame> textFrames, Builder builder) {

        Set<FrameId> consumed = EnumSet.noneOf(FrameId.class);

        TimeFrame year = (TimeFrame) textFrames.get(FrameId.TYER);
        TimedFrame dayMonth = (TimedFrame)textFrames.get(FrameId.TDAT);

        if ((year != null) &&
            // regard an explicit tag as authoritative
            (!builder.getTextFrames().containsKey(FrameId.TDRL))) {
            TruncatedTimestamp time = year.getTime();
            consumed.add(year.getHeader().getFrameId());

            if (dayMonth != null) {
                // The day and month refine the year; a TDAT without a TYER is never used.
                time = time.limitTo(dayMonth.getTime());
                consumed.add(dayMonth.getHeader().getFrameId());
            }
            builder.addFrame(new TimeFrame(FrameId.TDRL, time));
        }

        TimeFrame originalYear = (TimeFrame)textFrames.get(FrameId.TORY);

        if ((originalYear != null) &&
            // regard an explicit tag as authoritative
            (!builder.getTextFrames().containsKey(FrameId.TDOR))) {
            consumed.add(originalYear.getHeader().getFrameId());
            builder.addFrame
                (new TimeFrame(FrameId.TDOR, originalYear.getTime()));
        }

        return consumed;
    }

    private final Id3Version version;

    private final Id3Header header;

    private final ExtendedHeader extendedHeader;

    private final long crc;

    private final Map<FrameId, TextFrame> textFrames;

    private final Map<FrameId, StringFrame> urlFrames;

    private final Map<String, UserTextFrame> customTextFrames;

    private final Map<String, UserUrlFrame> customUrlFrames;

    private final Map<String, AttachedPictureFrame> pictures;

    private final Map<String, CommentFrame> lyrics;

    private final Map<String, CommentFrame> comments;

    private final Map<String, PopularimeterFrame> popularimeters;

    private final PlayCounterFrame playCounter;

    private final IntegerFrame seek;

    private final List<RawFrame> binaryFrames;

    private final List<Map<?, ? extends Frame>> frameMaps;

    private final boolean complete;

    private Id3Tag(Id3Version version, Id3Header header,
                   ExtendedHeader extendedHeader, long crc,
                   Map<FrameId, TextFrame> textFrames,
                   Map<FrameId, StringFrame> urlFrames,
                   Map<String, UserTextFrame> customTextFrames,
                   Map<String, UserUrlFrame> customUrlFrames,
                   Map<String, AttachedPictureFrame> pictures,
                   Map<String, CommentFrame> lyrics,
                   Map<String, CommentFrame> comments,
                   Map<String, PopularimeterFrame> popularimeters,
                   PlayCounterFrame playCounter,
                   IntegerFrame seek,
                   List<RawFrame> binaryFrames,
                   boolean complete) {
        this.version = version;
        this.header = header;
        this.extendedHeader = extendedHeader;
        this.crc = crc;
        this.complete = complete;

        // preserve order
        this.textFrames =  new EnumMap<>(textFrames);
        this.urlFrames = new EnumMap<>(urlFrames);
        this.customTextFrames =
            new LinkedHashMap<String, UserTextFrame>(customTextFrames);
        this.customUrlFrames =
            new LinkedHashMap<String, UserUrlFrame>(customUrlFrames);
        this.pictures =
            new LinkedHashMap<String, AttachedPictureFrame>(pictures);
        this.lyrics = new LinkedHashMap<String, CommentFrame>(lyrics);
        this.comments = new LinkedHashMap<String, CommentFrame>(comments);
        this.popularimeters = new LinkedHashMap<String, PopularimeterFrame>
            (popularimeters);

        this.playCounter = playCounter;
        this.seek = seek;

        this.binaryFrames = new ArrayList<RawFrame>(binaryFrames);

        // The list order fixes the order frames are written and compared in equals and hashCode.
        this.frameMaps = Arrays.asList(this.textFrames, this.urlFrames,
                                       this.customTextFrames,
                                       this.customUrlFrames, this.pictures,
                                       this.lyrics, this.comments,
                                       this.popularimeters);
    }

    /**
     * Returns a tag with the same information but in a different ID3
     * version format, approximating the current version's format if
     * not supported in the new version.
     *
     * @param  newVersion an ID3 version
     * @return a tag with the same information, but in the new version
     */
    public Id3Tag convertTo(Id3Version newVersion) {
        Id3Tag result = this;
        if (newVersion != this.version) {
            // This public constructor also drops raw frames marked tag-alter-preserved.
            Builder builder = new Builder(newVersion, this);

            switch (newVersion) {
                case ID3V23:
                    // Going to ID3v2.3 splits TDRL into TYER and, only when both month and day are
                    // known, TDAT.
                    TimeFrame recordYear =
                        (TimeFrame)this.textFrames.get(FrameId.TDRL);
                    if (recordYear != null) {
                        TruncatedTimestamp time = recordYear.getTime();
                        builder.addFrame(new TimeFrame
                                         (FrameId.TYER,
                                          time.truncateTo(DateField.YEAR)));
                        if (time.hasField(DateField.MONTH) &&
                            time.hasField(DateField.DAY)) {
                            PartialDate monthDay =
                                time.filter(EnumSet.of(DateField.MONTH,
                                                          DateField.DAY));
                            builder.addFrame(new DayMonthFrame(monthDay));
                        }
                    }

                    TimeFrame originalYear =
                        (TimeFrame)this.textFrames.get(FrameId.TDOR);
                    if (originalYear != null) {
                        // TORY keeps only the year of TDOR; finer fields are dropped.
                        PartialDate year =
                            originalYear.getTime().
                            filter(EnumSet.of(DateField.YEAR));
                        builder.addFrame
                            (new TimeFrame(FrameId.TORY,
                                           TruncatedTimestamp.fromPartial
                                           (year)));
                    }
                    break;
                case ID3V24:
                    // Going to ID3v2.4 merges the v2.3 date frames that the builder copied from
                    // this tag.
                    deriveDateFrames(this.textFrames, builder);
                    break;
                default:
                    throw new IllegalArgumentException
                        ("Unknown tag version: " + newVersion);
            }

            // remove data not supported in the new version
            for (FrameId frameId : FrameId.values()) {
                if (!frameId.isWritableIn(newVersion)) {
                    builder.removeFrameType(frameId);
                }
            }

            result = builder.build();
        }
        return result;
    }

    Id3Tag write(Mp3Document document, File newFile, TagOptions options)
        throws IOException {

        TextEncoding encoding = version.resolveEncoding(options.getEncoding());
        TagOutputStream output =
            new TagOutputStream(encoding, options.getSingleByteCharset());

        // Whole-tag unsynchronisation is used only for ID3v2.3; v2.4 marks it per frame.
        output.setUnsynchronise(options.isUnsynchronise() &&
                                (version == Id3Version.ID3V23));

        for (Map<?, ? extends Frame> frameMap : this.frameMaps) {
            writeFrames(output, frameMap.values(), options);
        }

        if (this.playCounter != null) {
            this.playCounter.write(output, version, options);
        }

        if (this.seek != null) {
            this.seek.write(output, version, options);
        }

        for (RawFrame frame : this.binaryFrames) {
            // handle T/F-A flags
            if (!frame.getHeader().isTagAlterPreserved()) {
                frame.write(output, version, options);
            }
        }

        TagFile.Source source = document.getSource();
        List<LongPair> regions = document.getRegions();

        // A footer exists only in ID3v2.4; for v2.3 the footer option is ignored here.
        boolean footer = options.isFooter() && (version == Id3Version.ID3V24);
        boolean requiresZero = false;

        FileInputStream sourceStream = source.openInputStream();
        long sourceSize;
        try {
            FileChannel sourceChannel = sourceStream.getChannel();
            sourceSize = sourceChannel.size();
            // Only the first byte of the first audio region is read. With a footer, the audio does
            // not directly follow padding, so no check is made.
            if (options.isUnsynchronise() && !footer &&
                !regions.isEmpty() &&
                (regions.get(0).getSecond() > 0)) {
                sourceChannel.position(regions.get(0).getFirst());
                // audio starting with $FF needs a padding byte before it
                requiresZero = sourceStream.read() == 0xFF;
            }
        } finally {
            sourceStream.close();
        }

        boolean extHeader =
            options.isExtendedHeader() && (version == Id3Version.ID3V24);

        // header, plus footer or padding byte and extended header
        int offset = output.size() + Id3Header.HEADER_SIZE;
        if (footer) {
            offset += Id3Header.HEADER_SIZE;
        } else if (requiresZero) {
            ++offset;
        }
        if (extHeader) {
            // Extended header size is added only for ID3v2.4.
            offset += 12;
        }

        long tagStart = regions.isEmpty() ? 0 : regions.get(0).getFirst();

        // The existing tag space must hold the header, frames and any footer, padding byte or
        // extended header; otherwise the whole file is rewritten so the audio can move.
        boolean tooSmall = tagStart < offset;
        // largest value of a 28-bit synchsafe size
        boolean tooLarge = tagStart > 268435455L;
        // is the input size incorrect?
        boolean wrongSize = (regions.size() != 1) ||
            (regions.get(0).sum() < sourceSize);

        // Any one of these conditions forces writing to newFile and then copying back over the
        // source.
        boolean rewriteFile = tooSmall || tooLarge || wrongSize;

        if (!footer) {
            int paddingSize;
            if (rewriteFile) {
                paddingSize = options.getPaddingSize();
                // When the audio begins with $FF, at least one zero byte must sit before it, even
                // if the options ask for no padding.
                if (requiresZero && paddingSize <= 0) {
                    paddingSize = 1;
                }
            } else {
                // In-place writes fill the gap between the frames (and extended header) and the
                // old audio start with padding, so the audio stays where it is and the tag size
                // does not change.
                paddingSize = (int) (tagStart - (output.size() + Id3Header.HEADER_SIZE + (extHeader ? 12 : 0)));
            }
            for (int i = 0; i < paddingSize; ++i) {
                output.write(0);
            }
        }

        ExtendedHeader extendedOutputHeader;
        TagOutputStream extendedHeaderBytes = null;
        if (extHeader) {
            // The checksum covers the frames and padding written so far, so all padding must be
            // written before this point.
            long crc32value = output.getCrc32();
            extendedOutputHeader = new ExtendedHeader(crc32value);
            extendedHeaderBytes = new TagOutputStream
                (options.getEncoding(), options.getSingleByteCharset(), 21);
            extendedOutputHeader.write(extendedHeaderBytes, version);
        } else {
            extendedOutputHeader = null;
        }

        // The tag size in the header counts frames, padding and extended header, but not the
        // 10-byte header or the footer.
        int tagSize = output.size();
        if (extendedHeaderBytes != null) {
            tagSize += extendedHeaderBytes.size();
        }

        TagOutputStream headerBytes =
            new TagOutputStream(options.getEncoding(), options.getSingleByteCharset(), Id3Header.HEADER_SIZE);

        Id3Header newHeader =
            new Id3Header
            (version, options.isUnsynchronise(), extHeader,
             options.isExperimental(), footer, tagSize, Id3Header.HEADER_SIZE);

        newHeader.write(headerBytes, false);

        TagOutputStream footerStream = null;
        if (footer) {
            footerStream = new TagOutputStream
                (options.getEncoding(), options.getSingleByteCharset(), Id3Header.HEADER_SIZE);
            newHeader.write(footerStream, true);
        }

        FileChannel outChannel;
        if (rewriteFile) {
            outChannel = new FileOutputStream(newFile).getChannel();
        } else {
            outChannel = source.openChannel(false);
        }
        try {
            headerBytes.writeTo(outChannel);
            if (extendedHeaderBytes != null) {
                extendedHeaderBytes.writeTo(outChannel);
            }
            output.writeTo(outChannel);
            if (footerStream != null) {
                footerStream.writeTo(outChannel);
            }
            // Audio regions are copied only for a rewrite; an in-place write keeps the existing
            // audio bytes after the tag.
            if (rewriteFile) {
                document.writeRegions(outChannel);
            }
        } finally {
            outChannel.close();
        }

        // The temporary file is copied over the source and then deleted; the delete result is not
        // checked.
        if (rewriteFile) {
            FileUtil.copyToSource(newFile, source);
            newFile.delete();
        }

        // The returned tag is built from this tag's frames but with the newly written header, so
        // later writes see the new sizes.
        Builder builder =
            new Builder(version, newHeader, extendedOutputHeader, this, false);
        if ((extendedOutputHeader != null) &&
            (extendedOutputHeader.getCrc() >= 0)) {
            builder.setCrc(extendedOutputHeader.getCrc());
        }

        // With single-byte text, the result is complete only when every frame passes keepsAllValues;
        // raw frames are not counted.
        boolean complete = true;
        if (encoding == TextEncoding.SINGLE_BYTE) {
            // determine which frames are stripped out
            complete = true;
            for (Map<?, ? extends Frame> frameMap : this.frameMaps) {
                for (Frame frame : frameMap.values()) {
                    complete &= keepsAllValues(frame);
                }
            }
            complete &= keepsAllValues(this.playCounter);
            complete &= keepsAllValues(this.seek);
            // ignore binary frames
        }
        builder.setComplete(complete);

        return builder.build();
    }

    private void writeFrames(OutputStream out,
                             Iterable<? extends Frame> frames,
                             TagOptions options)
        throws IOException {
        for (Frame frame : frames) {
            frame.write(out, this.version, options);
        }
    }

    /**
     * Returns the version of this tag.
     *
     * @return the version of this tag
     */
    public Id3Version getVersion() {
        return this.version;
    }

    /**
     * Returns the ID3 header, including information about the size of
     * this tag.
     *
     * @return the ID3 header
     */
    Id3Header getHeader() {
        return this.header;
    }

    /**
     * Returns the text frames in this tag.  These frames are returned
     * in the same order in which they are written out.
     *
     * @return text frames, keyed by the frame type
     * @see    Frame
     * @see    FrameKind#TEXT
     */
    public Map<FrameId, TextFrame> getTextFrames() {
        return Collections.unmodifiableMap(this.textFrames);
    }

    /**
     * Returns the {@code USLT} lyrics frames in this tag.
     *
     * @return lyrics frames, in the same order in which they are
     *         written out
     */
    public Map<String, CommentFrame> getLyrics() {
        return Collections.unmodifiableMap(this.lyrics);
    }

    /**
     * Returns the {@code COMM} comment frames in this tag.
     *
     * @return comment frames, in the same order in which they are
     *         written out
     */
    public Map<String, CommentFrame> getComments() {
        return Collections.unmodifiableMap(this.comments);
    }

    /**
     * Returns pictures and associated descriptions in this tag.
     *
     * @return pictures, labeled by keys, in the same order in
     *         which they are written out
     * @see    Frame
     * @see    FrameKind#PICTURE
     */
    public Map<String, AttachedPictureFrame> getPictures() {
        return Collections.unmodifiableMap(this.pictures);
    }

    /**
     * Returns ratings and associated email addresses in this tag.
     *
     * @return ratings, labeled by email addresses, in the same order
     *         in which they are written out
     * @see    Frame
     * @see    FrameKind#POPULARIMETER
     */
    public Map<String, PopularimeterFrame> getPopularimeters() {
        return Collections.unmodifiableMap(this.popularimeters);
    }

    /**
     * Indicates whether this tag contains any frames.
     *
     * @return {@code true} if this tag has any frames
     */
    public boolean hasFrames() {
        boolean result;
        for (Map<?, ? extends Frame> frameMap : this.frameMaps) {
            if (!frameMap.isEmpty()) {
                return true;
            }
        }

        result = (this.playCounter != null) || (this.seek != null) ||
            !this.binaryFrames.isEmpty();
        return result;
    }

    /**
     * Returns whether no frame content was lost to a {@linkplain
     * TextEncoding#SINGLE_BYTE single-byte} text encoding.
     *
     * @return {@code true} if values could be appropriately kept
     */
    public boolean isComplete() {
        return this.complete;
    }

    /**
     * Compares this object against the given argument to determine
     * whether the content is equal.
     *
     * @param  o the object to compare against
     * @return {@code true} if {@code o} is another instance of this
     *         class with the same version and frames
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (!(o instanceof Id3Tag)) {
            result = false;
        } else {
            Id3Tag other = (Id3Tag)o;

            // do not compare extended header
            result = this.version == other.version &&
                this.frameMaps.equals(other.frameMaps) &&
                (this.playCounter != null ?
                 this.playCounter.equals(other.playCounter) : other.playCounter == null) &&
                (this.seek != null ?
                 this.seek.equals(other.seek) : other.seek == null) &&
                this.binaryFrames.equals(other.binaryFrames);
        }

        return result;
    }

    /**
     * Returns a hash code value for this object, consistent with
     * {@link #equals}.
     *
     * @return a hash code value for this object
     */
    @Override
    public int hashCode() {
        int result = this.version.hashCode();
        result = 31 * result +
            (this.playCounter != null ? this.playCounter.hashCode() : 0);
        result = 31 * result + (this.seek != null ? this.seek.hashCode() : 0);
        result = 31 * result + this.binaryFrames.hashCode();
        result = 31 * result + this.frameMaps.hashCode();
        return result;
    }

    /**
     * A mutable builder of immutable ID3 tag objects.
     */
    public static class Builder {

        /**
         * -1 means no CRC-32 is known, as for tags built in memory.
         */
        private long crc = -1;

        private final Id3Version version;

        private final Id3Header header;

        private final ExtendedHeader extendedHeader;

        private final Map<FrameId, TextFrame> textFrames =
            new EnumMap<FrameId, TextFrame>(FrameId.class);

        private final Map<FrameId, StringFrame> urlFrames =
            new EnumMap<FrameId, StringFrame>(FrameId.class);

        private final Map<String, UserTextFrame> customTextFrames =
            new LinkedHashMap<String, UserTextFrame>();

        private final Map<String, UserUrlFrame> customUrlFrames =
            new LinkedHashMap<String, UserUrlFrame>();

        private final Map<String, AttachedPictureFrame> pictures =
            new LinkedHashMap<String, AttachedPictureFrame>();

        private final Map<String, CommentFrame> lyrics =
            new LinkedHashMap<String, CommentFrame>();

        private final Map<String, CommentFrame> comments =
            new LinkedHashMap<String, CommentFrame>();

        private final Map<String, PopularimeterFrame> popularimeters =
            new LinkedHashMap<String, PopularimeterFrame>();

        private final List<RawFrame> binaryFrames = new ArrayList<RawFrame>();

        /**
         * This view lists the same maps as the fields, so changes to any map show up here.
         */
        private final List<Map<?, ? extends Frame>> frameMaps =
            Arrays.asList(this.textFrames, this.urlFrames,
                          this.customTextFrames,
                          this.customUrlFrames, this.pictures,
                          this.lyrics, this.comments,
                          this.popularimeters);

        private PlayCounterFrame playCounter;

        private IntegerFrame seek;

        private boolean complete = true;

        /**
         * Removes frames whose tag-alter flag is set; used when the tag is rebuilt for a changed
         * version.
         */
        private static void removeDroppable(Iterable<? extends Frame> frames) {
            for (Iterator<? extends Frame> it = frames.iterator(); it.hasNext(); ) {
                Frame frame = it.next();
                if (frame.getHeader().isTagAlterPreserved()) {
                    it.remove();
                }
            }
        }

        private Builder(Id3Version version, Id3Header header,
                        ExtendedHeader extendedHeader, Id3Tag tag,
                        boolean removeDroppable) {
            this.version = version;
            this.header = header;
            this.extendedHeader = extendedHeader;

            if (tag != null) {
                this.textFrames.putAll(tag.textFrames);
                this.urlFrames.putAll(tag.urlFrames);
                this.customTextFrames.putAll(tag.customTextFrames);
                this.customUrlFrames.putAll(tag.customUrlFrames);
                this.pictures.putAll(tag.pictures);
                this.lyrics.putAll(tag.lyrics);
                this.comments.putAll(tag.comments);
                this.popularimeters.putAll(tag.popularimeters);
                this.playCounter = tag.playCounter;
                this.seek = tag.seek;
                this.binaryFrames.addAll(tag.binaryFrames);
                if (removeDroppable) {
                    removeDroppable(this.binaryFrames);
                }
            }
        }

        public Builder(Id3Version version, Id3Tag tag) {
            this(version, null, null, tag, true);
        }

        private synchronized Builder setCrc(long crc) {
            this.crc = crc;
            return this;
        }

        synchronized Builder setComplete(boolean complete) {
            this.complete = complete;
            return this;
        }

        /**
         * Adds the given frame to this tag, replacing any previous
         * frame under the same key.
         *
         * @param  frame a frame to add
         * @return this builder
         * @throws IllegalArgumentException if a frame of the given
         *         type is not writable in the tag version of this
         *         tag, or the frame has no category and is not a
         *         {@link RawFrame}
         */
        public synchronized Builder addFrame(Frame frame) {
            FrameId frameId = frame.getHeader().getFrameId();
            // Frames with no ID or no category can only be kept as raw bytes; any other frame
            // class is rejected.
            if ((frameId == null) || (frameId.getValueType() == null)) {
                if (frame instanceof RawFrame) {
                    this.binaryFrames.add((RawFrame)frame);
                } else {
                    throw new IllegalArgumentException
                        (frame + " does not have a category associated " +
                         "with it, so it can only be inserted as a " +
                         "binary data frame");
                }
            } else {
                if (!frameId.isWritableIn(this.version)) {
                    throw new IllegalArgumentException
                        ("Frame type " + frameId + " is not supported " +
                         "in the version " + this.version);
                }
                switch (frameId.getValueType()) {
                    case TEXT:
                    case TEXT_NUMBERS:
                    case TEXT_TWO_NUMBERS:
                    case TEXT_LANGUAGE:
                    case TEXT_NOTE:
                    case TEXT_FULL_DATE:
                    case TEXT_YEAR:
                    case TEXT_DAY_MONTH:
                    case TEXT_HOUR_MINUTE:
                        // A frame replaces any earlier one with the same ID; keyed categories
                        // replace by description, language ID or email.
                        this.textFrames.put(frameId, (TextFrame)frame);
                        break;
                    case URL:
                        this.urlFrames.put(frameId, (StringFrame)frame);
                        break;
                    case CUSTOM_TEXT:
                        UserTextFrame userText = (UserTextFrame)frame;
                        this.customTextFrames.put(userText.getDescription(), userText);
                        break;
                    case CUSTOM_URL:
                        UserUrlFrame userUrl = (UserUrlFrame)frame;
                        this.customUrlFrames.put(userUrl.getDescription(), userUrl);
                        break;
                    case INTERNATIONALIZED_TEXT:
                        Map<String, CommentFrame> dest;
                        switch (frame.getHeader().getFrameId()) {
                            case USLT:
                                dest = this.lyrics;
                                break;
                            case COMM:
                                dest = this.comments;
                                break;
                            default: throw new AssertionError
                                    ("Unhandled frame type: " +
                                     frame.getHeader().getFrameId());
                        }
                        CommentFrame commentFrame = (CommentFrame)frame;
                        dest.put(commentFrame.getId(), commentFrame);
                        break;
                    case PICTURE:
                        AttachedPictureFrame picture =
                            (AttachedPictureFrame)frame;
                        this.pictures.put(picture.getKey(), picture);
                        break;
                    case POPULARIMETER:
                        PopularimeterFrame popularimeter =
                            (PopularimeterFrame)frame;
                        this.popularimeters.put(popularimeter.getEmail(),
                                                popularimeter);
                        break;
                    case PLAY_COUNTER:
                        this.playCounter = (PlayCounterFrame)frame;
                        break;
                    case SEEK:
                        this.seek = (IntegerFrame)frame;
                        break;
                    default: throw new AssertionError
                            ("Unhandled category: " + frameId.getValueType() +
                             " for tag " + frameId);
                }
            }
            return this;
        }

        /**
         * Removes all frames of the given type.  For keyed categories
         * such as pictures, every frame of the category is removed.
         *
         * @param  frameId a frame type
         * @return this builder
         */
        public synchronized Builder removeFrameType(FrameId frameId) {
            // Raw frames of this ID are removed too, so a type never survives as raw bytes.
            for (Iterator<RawFrame> it = this.binaryFrames.iterator();
                 it.hasNext(); ) {
                if (it.next().getHeader().getFrameId() == frameId) {
                    it.remove();
                }
            }

            FrameKind category = frameId.getValueType();

            if (category != null) {
                switch (category) {
                    case TEXT:
                    case TEXT_NUMBERS:
                    case TEXT_TWO_NUMBERS:
                    case TEXT_LANGUAGE:
                    case TEXT_NOTE:
                    case TEXT_FULL_DATE:
                    case TEXT_YEAR:
                    case TEXT_DAY_MONTH:
                    case TEXT_HOUR_MINUTE:
                        this.textFrames.remove(frameId);
                        break;
                    case URL:
                        this.urlFrames.remove(frameId);
                        break;
                    // Keyed categories cannot be removed by ID alone, so the whole category is
                    // cleared.
                    case CUSTOM_TEXT:
                        this.customTextFrames.clear();
                        break;
                    case CUSTOM_URL:
                        this.customUrlFrames.clear();
                        break;
                    case INTERNATIONALIZED_TEXT:
                        Map<String, CommentFrame> comments;
                        switch (frameId) {
                            case USLT:
                                comments = this.lyrics;
                                break;
                            case COMM:
                                comments = this.comments;
                                break;
                            default: throw new AssertionError
                                    ("Unhandled frame type: " + frameId);
                        }
                        comments.clear();
                        break;
                    case PICTURE:
                        this.pictures.clear();
                        break;
                    case POPULARIMETER:
                        this.popularimeters.clear();
                        break;
                    case PLAY_COUNTER:
                        this.playCounter = null;
                        break;
                    case SEEK:
                        this.seek = null;
                        break;
                    default:
                        throw new AssertionError
                            ("Unhandled category: " + frameId.getValueType() +
                             " for tag " + frameId);
                }
            }
            return this;
        }

        /**
         * Removes the picture of the given key.
         *
         * @param  key the key of the picture to remove
         */
        public synchronized void removePicture(String key) {
            this.pictures.remove(key);
        }

        /**
         * Returns an immutable ID3 tag with values from this
         * builder.  Future changes to the state of this builder do
         * not affect the state of the returned object.
         *
         * @return an immutable ID3 tag
         */
        public synchronized Id3Tag build() {
            return new Id3Tag(this.version, this.header, this.extendedHeader,
                              this.crc, this.textFrames,
                              this.urlFrames, this.customTextFrames,
                              this.customUrlFrames,
                              this.pictures, this.lyrics,
                              this.comments, this.popularimeters,
                              this.playCounter, this.seek,
                              this.binaryFrames,
                              this.complete);
        }

        /**
         * Returns a new Builder for the specified tag version,
         * approximating the current version's format if not supported
         * in the new version.  Future changes to the state of the
         * returned object do not affect the state of this one.
         *
         * @param  newVersion a tag version
         * @return a builder for the new version
         */
        public Builder withVersion(Id3Version newVersion) {
            // The same builder is returned when the version is unchanged; otherwise a copy is made
            // through convertTo, leaving this builder unchanged.
            return this.version == newVersion ?
                this : new Builder(newVersion, build().convertTo(newVersion));
        }


        /**
         * Returns the version of this tag.
         *
         * @return the version of this tag
         */
        public Id3Version getVersion() {
            return this.version;
        }

        /**
         * Returns the text frames in this tag.  These frames are
         * returned in the same order in which they are contained.
         *
         * @return text frames, keyed by the frame type
         * @see    Frame
         * @see    FrameKind#TEXT
         */
        public synchronized Map<FrameId, TextFrame> getTextFrames() {
            return Collections.unmodifiableMap(this.textFrames);
        }

        /**
         * Returns pictures and associated descriptions in this tag.
         *
         * @return pictures, labeled by keys, in the same order in
         *         which they are written out
         * @see    Frame
         * @see    FrameKind#PICTURE
         */
        public synchronized Map<String, AttachedPictureFrame> getPictures() {
            return Collections.unmodifiableMap(this.pictures);
        }

        /**
         * Returns whether this builder contains no frames.
         *
         * @return {@code true} if there are no frames
         */
        public synchronized boolean isEmpty() {
            boolean result;
            for (Map<?, ? extends Frame> frameMap : this.frameMaps) {
                if (!frameMap.isEmpty()) {
                    return false;
                }
            }
            result =
                this.playCounter == null && this.seek == null &&
                this.binaryFrames.isEmpty();
            return result;
        }
    };

    /**
     * Decoded date frames and their raw source frames, both keyed by frame ID.
     */
    private static class FrameBuckets {

        final Map<FrameId, TextFrame> frames =
            new EnumMap<FrameId, TextFrame>(FrameId.class);

        final Map<FrameId, RawFrame> sourceFrames =
            new EnumMap<FrameId, RawFrame>(FrameId.class);
    }
}
