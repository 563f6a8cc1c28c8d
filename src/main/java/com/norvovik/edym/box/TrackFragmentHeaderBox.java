/*
 * Reads a tfhd payload into raw bytes and, on an offset shift, rewrites its 64-bit base data
 * offset when flag 1 is set and the offset is at or past the threshold. It returns a new box on a
 * change and this box otherwise.
 */
package com.norvovik.edym.box;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Track fragment header (tfhd) kept as raw bytes; only its 64-bit base data offset is shifted.
 */
final class TrackFragmentHeaderBox extends RawBox implements OffsetShiftable
{

    @Override
    public OffsetShiftable shiftOffsets(long shift, long shiftThreshold)
    {
        return withShiftedOffsets(shift, shiftThreshold);
    }

    static TrackFragmentHeaderBox read(BoxHeader header,
            Mp4InputStream inputStream) throws DataSizeException, IOException
    {
        // The payload must fit in an int and in the bytes left in the stream; otherwise read
        // throws before allocating.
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

        // Flag 1 means the 64-bit base data offset follows the track ID.
        if ((header.getFlags() & 1) != 0 && header.getPayloadSize() < 12)
        {
            // With flag 1 set, the payload needs at least 12 bytes: 4 for the track ID and 8 for
            // the offset.
            throw new DataSizeException(12, Integer.MAX_VALUE, header.getPayloadSize());
        }

        return new TrackFragmentHeaderBox(header, boxBuffer);
    }

    private TrackFragmentHeaderBox(BoxHeader header, byte[] boxBuffer)
    {
        super(header, boxBuffer);
    }

    public TrackFragmentHeaderBox withShiftedOffsets(long shift, long shiftThreshold)
    {
        // Flag 1 means the 64-bit base data offset follows the track ID.
        if ((header.getFlags() & 1) != 0)
        {
            byte[] boxBuffer = getData();
            ByteBuffer data = ByteBuffer.wrap(boxBuffer);

            // The offset sits at byte 4, right after the track ID, and ByteBuffer reads it
            // big-endian by default.
            long currentOffset = data.getLong(4);
            // With offset 5000, threshold 4000 and shift 200, the offset becomes 5200; an offset
            // of 3000 is left as it is.
            if (currentOffset >= shiftThreshold)
            {
                data.putLong(4, currentOffset + shift);
                return new TrackFragmentHeaderBox(header, boxBuffer);
            }
        }

        return this;
    }
}
