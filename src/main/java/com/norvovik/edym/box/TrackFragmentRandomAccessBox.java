package com.norvovik.edym.box;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Box whose payload is a table of chunk offsets, each followed by a record whose size comes from a
 * sizes byte; offsets can be shifted when data before them moves.
 */
final class TrackFragmentRandomAccessBox extends RawBox implements OffsetShiftable {

    @Override
    public OffsetShiftable shiftOffsets(final long shiftAmount,
            final long cutoff) {
        return withShiftedOffsets(shiftAmount, cutoff);
    }

    static TrackFragmentRandomAccessBox read(final BoxHeader boxHeader,
            final Mp4InputStream is) throws DataSizeException, IOException {
        final long payloadSize = boxHeader.getPayloadSize();
        // The payload must hold at least the 12-byte preamble, fit in an int-sized array and not
        // run past the end of the stream.
        if (payloadSize < 12 || payloadSize > Integer.MAX_VALUE ||
                payloadSize > is.size() - is.getPosition()) {
            throw new DataSizeException(12, Integer.MAX_VALUE, payloadSize);
        }

        // read the data
        byte[] data = new byte[(int)payloadSize];
        is.readFully(data, 0, data.length);

        // check the size
        final ByteBuffer buffer = ByteBuffer.wrap(data);
        ((Buffer)buffer).position(7); // skip to the field sizes byte
        // The sizes byte sits at payload offset 7 and the entry count follows it at offset 8, so
        // the table starts at offset 12.
        final int recordSize = readSize(buffer);
        final int entryCount = buffer.getInt();
        final boolean isLong = isLargeOffset(boxHeader);
        // Each entry is a leading field and an offset, both 8 bytes when large and 4 when small,
        // then the record; for example, small offsets and record size 3 give 11 bytes per entry.
        final int entrySize = (isLong ? 16 : 8) + recordSize;
        // Computed in long so a large count times the entry size cannot overflow before the
        // comparison.
        final long computedSize = (long)entryCount * entrySize + 12;
        // A negative count, or any trailing or missing bytes, rejects the box.
        if (entryCount < 0 || data.length != computedSize) {
            throw new DataSizeException(computedSize, data.length);
        }

        return new TrackFragmentRandomAccessBox(boxHeader, data);
    }

    /**
     * Adds the three 2-bit length fields of the code plus 3.
     */
    private static int readSize(final ByteBuffer buffer) {
        // The byte is sign-extended, but only its low six bits are masked in, so the sign does not
        // matter. Code 0x3F gives 3 + 3 + 3 + 3 = 12 and code 0 gives 3.
        final int sizesCode = buffer.get();
        return ((sizesCode >>> 4) & 0x3) + ((sizesCode >>> 2) & 0x3) +
                (sizesCode & 0x3) + 3;
    }

    private static boolean isLargeOffset(final BoxHeader boxHeader) {
        // Any non-zero version selects 8-byte offsets.
        return boxHeader.getVersion() > 0;
    }

    private TrackFragmentRandomAccessBox(final BoxHeader header, final byte[] data) {
        super(header, data);
    }

    /**
     * Shifts offsets after and including the given cutoff by the given amount.
     *
     * @param shiftAmount the shift amount
     * @param cutoff the cutoff; offsets equal to and greater than this will be
     * shifted
     *
     * @return a new box with the shifted offsets
     */
    public TrackFragmentRandomAccessBox withShiftedOffsets(final long shiftAmount,
            final long cutoff) {
        // Wraps the stored array without copying, so the shifted values are written into this
        // box's data as well as the returned box.
        final ByteBuffer buffer = ByteBuffer.wrap(getData());
        ((Buffer)buffer).position(7); // skip to the field sizes byte
        final int recordSize = readSize(buffer);
        final int entryCount = buffer.getInt();
        final boolean isLong = isLargeOffset(header);

        // The loop relies on the count and sizes checked in read. Each step skips the leading
        // field, reads the offset in place without moving, then moves past the offset and the
        // record.
        for (int i = 0; i < entryCount; i++) {
            ((Buffer)buffer).position(buffer.position() + (isLong ? 8 : 4));
            final long offset = isLong ? buffer.getLong(buffer.position()) :
                    buffer.getInt(buffer.position()) & 0xFFFFFFFFL;
            if (offset >= cutoff) {
                // shift it
                if (isLong) {
                    buffer.putLong(buffer.position(), offset + shiftAmount);
                } else {
                    // Narrowed back to 32 bits; a shifted value outside the unsigned 32-bit range
                    // wraps.
                    buffer.putInt(buffer.position(),
                            (int)(offset + shiftAmount));
                }
            }
            ((Buffer)buffer).position(buffer.position() + (isLong ? 8 : 4) +
                    recordSize);
        }

        return new TrackFragmentRandomAccessBox(header, buffer.array());
    }
}
