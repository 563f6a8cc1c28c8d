package com.norvovik.edym.box;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.List;

/**
 * Encapsulates an MP4 box.
 *
 */
abstract class Box {

    /**
     * Throws if the bytes consumed since the start position differ from the payload size the
     * header declared.
     */
    static void checkSize(final BoxHeader header, final Mp4InputStream is,
            final long originalPosition) throws DataSizeException {
        long payloadSize = is.getPosition() - originalPosition;
        if (payloadSize != header.getPayloadSize()) {
            throw new DataSizeException(payloadSize, header.getPayloadSize());
        }
    }
    final BoxHeader header;

    Box(final BoxHeader header) {
        this.header = header;
    }

    /**
     * Writes this box to the given channel.
     *
     * @param src if non-<code>null</code>, will be read from instead of
     * channel
     */
    final void writeTo(final FileChannel channel, final FileChannel src)
            throws IOException {
        // write the header
        long start = channel.position();
        // The header must go first; its size decides where the box ends.
        header.write(channel);

        // write the body data
        writeBody(channel, src);

        // skip free space by moving forward in the channel
        long end = start + header.getSize();
        // When the body writes fewer bytes than the header's size, the rest is skipped rather than
        // written, leaving existing channel content there.
        if (channel.position() < end) {
            channel.position(end);
        }
    }

    protected abstract void writeBody(FileChannel channel, FileChannel src)
            throws IOException;

    final ByteBuffer allocateBuffer() {
        // The int cast assumes the payload fits in an int-sized buffer.
        return ByteBuffer.allocate((int)header.getPayloadSize()).order(
                ByteOrder.BIG_ENDIAN);
    }

    /**
     * Returns the values of this box as strings, if it has any. Otherwise,
     * returns an empty list.
     *
     * @return the values
     */
    public List<String> getStringValues() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return header.toString();
    }
}
