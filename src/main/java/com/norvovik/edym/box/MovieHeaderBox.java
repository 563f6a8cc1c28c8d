/*
 * Reads a movie header payload into memory and derives the movie duration in milliseconds from its
 * timescale and duration fields.
 */
package com.norvovik.edym.box;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class MovieHeaderBox extends RawBox {

    static MovieHeaderBox read(BoxHeader header, Mp4InputStream stream) throws DataSizeException, IOException {
        // Payloads under 28 bytes or too large for an int-indexed array are rejected before any
        // bytes are read.
        if (header.getPayloadSize() < 28 || header.getPayloadSize() > Integer.MAX_VALUE) {
            throw new DataSizeException(28L, Integer.MAX_VALUE, header.getPayloadSize());
        }
        byte[] bytes = new byte[(int) header.getPayloadSize()];
        stream.readFully(bytes, 0, bytes.length);
        return new MovieHeaderBox(header, bytes);
    }

    private final int durationMillis;

    private MovieHeaderBox(BoxHeader header, byte[] data) {
        super(header, data);
        // A version above zero selects the layout with 64-bit time fields.
        int version = header.getVersion();
        boolean extendedVersion = version > 0;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        ((Buffer) buffer).position(extendedVersion ? 16 : 8);
        int timescale = buffer.getInt();
        // The 32-bit duration is masked to read as unsigned, so 0xFFFFFFFF stays positive.
        long duration = extendedVersion
                ? buffer.getLong()
                : buffer.getInt() & 0xFFFFFFFFL;
        // Scales to milliseconds before dividing: timescale 600 and duration 3000 give 3000000 /
        // 600 = 5000. A zero timescale yields 0 instead of dividing by zero.
        durationMillis = timescale == 0 ? 0 : (int) ((duration * 1000) / timescale);
    }

    public int getDurationMillis() {
        return durationMillis;
    }

}
