package com.norvovik.edym.box;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Chunk offset table kept as raw bytes; only the 64-bit form is shifted.
 */
final class ChunkOffsetBox extends RawBox implements OffsetShiftable
{

    @Override
    public OffsetShiftable shiftOffsets(long offset, long minUnshiftedOffset)
    {
        return withShiftedOffsets(offset, minUnshiftedOffset);
    }

    static ChunkOffsetBox read4(BoxHeader header,
            Mp4InputStream inputStream) throws DataSizeException, IOException
    {
        long payloadSize = header.getPayloadSize();
        if (payloadSize < 0 || payloadSize > Integer.MAX_VALUE)
        {
            throw new DataSizeException(0, Integer.MAX_VALUE, payloadSize);
        }
        if (payloadSize > inputStream.size() - inputStream.getPosition())
        {
            throw new EOFException();
        }

        byte[] boxBuffer = new byte[(int)payloadSize];
        inputStream.readFully(boxBuffer, 0, boxBuffer.length);

        // If the version is 0, offsets are 32-bit. Otherwise, they're 64-bit
        if ((header.getVersion() & 1) != 0 && header.getPayloadSize() < 12)
        {
            throw new DataSizeException(12, Integer.MAX_VALUE, header.getPayloadSize());
        }

        return new ChunkOffsetBox(header, boxBuffer);
    }

    private ChunkOffsetBox(BoxHeader header, byte[] boxBuffer)
    {
        super(header, boxBuffer);
    }

    public ChunkOffsetBox withShiftedOffsets(long offset, long minUnshiftedOffset)
    {
        // If the version is 0, offsets are 32-bit. Otherwise, they're 64-bit
        if ((header.getVersion() & 1) != 0)
        {
            byte[] boxBuffer = getData();
            ByteBuffer data = ByteBuffer.wrap(boxBuffer);

            // Only the single offset at byte 4 is read and adjusted.
            long currentOffset = data.getLong(4);
            if (currentOffset >= minUnshiftedOffset)
            {
                data.putLong(4, currentOffset + offset);
                return new ChunkOffsetBox(header, boxBuffer);
            }
        }

        // Unchanged when no offset needs moving.
        return this;
    }
}
