package com.norvovik.edym.box;

import com.norvovik.edym.metadata.FileUtil;
import com.norvovik.edym.metadata.LongPair;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * A box that can be rendered as a range in a file or replaced by another box.
 *
 */
final class RangeBox extends Box {

    /**
     * Skips the payload and records only its start offset and length in the source stream, without
     * reading the bytes.
     */
    static RangeBox read(final BoxHeader header, final Mp4InputStream is)
            throws IOException {
        is.skipFully(header.getPayloadSize());
        // The start offset is recovered by subtracting the payload length from the position after
        // the skip.
        LongPair range = new LongPair(is.getPosition() - header.getPayloadSize(),
                header.getPayloadSize());

        return new RangeBox(header, range);
    }
    private final LongPair range;

    private RangeBox(final BoxHeader header, LongPair range) {
        super(header);
        this.range = range;
    }

    @Override
    public void writeBody(final FileChannel channel,
            final FileChannel src) throws IOException {
        // With no source, the bytes are assumed to already be in place in the channel and are
        // skipped over.
        if (src == null) {
            // just skip through in the file
            channel.position(channel.position() + range.getSecond());
        } else {
            // read the data from the stream
            FileUtil.transferFully(src, range.getFirst(), range.getSecond(), channel);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on the range, not on the header.
        return this == o || o instanceof RangeBox && range.equals(
                ((RangeBox)o).range);
    }

    @Override
    public int hashCode() {
        return range.hashCode();
    }
}
