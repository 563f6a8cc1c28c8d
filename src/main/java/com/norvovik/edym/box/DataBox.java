package com.norvovik.edym.box;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

final class DataBox extends AbstractDataBox {

    /**
     * Reads a payload of at least 4 bytes; the first 4 hold version and flags and are dropped, so
     * the returned array is 4 bytes shorter than the payload.
     */
    private static byte[] readPayload(final BoxHeader header,
            final Mp4InputStream is) throws DataSizeException, IOException {
        final long payloadSize = header.getPayloadSize();
        if (payloadSize < 4 || payloadSize > Integer.MAX_VALUE ||
                payloadSize > is.size() - is.getPosition()) {
            throw new DataSizeException(4, Integer.MAX_VALUE, payloadSize);
        }

        // skip the version and flags
        is.skipFully(4);

        // read the data into a byte array
        byte[] data = new byte[(int)payloadSize - 4];
        is.readFully(data, 0, data.length);
        return data;
    }

    static DataBox read(final BoxHeader header, final Mp4InputStream is)
            throws DataSizeException, IOException {
        return new DataBox(header, readPayload(header, is));
    }

    private final byte[] payload;

    private DataBox(final BoxHeader header, final byte[] payload) {
        super(header);
        this.payload = payload;
    }

    /**
     * Creates a new binary data box.
     *
     * @param serializedPayload Serialized data. The array is not copied.
     */
    DataBox(final byte[] serializedPayload) {
        this(serializedPayload, DataType.BINARY);
    }

    /**
     * Creates a new data box from arbitrary data.
     *
     * @param serializedPayload Serialized data. The array is not copied.
     * @param type The type of data in the serialized payload.
     */
    DataBox(final byte[] serializedPayload, final DataType type) {
        // The 4 extra bytes account for the version and flags written ahead of the payload.
        super(type, serializedPayload.length + 4);
        this.payload = serializedPayload;
    }

    /**
     * Writes the box body to the given channel; this includes the version, the
     * flags, and the payload.
     */
    @Override
    public void writeBody(final FileChannel channel,
            final FileChannel src)
            throws IOException {
        // The buffer is sized to the header's payload size; positioning at 4 leaves the version
        // and flags as zero bytes.
        ByteBuffer buffer = allocateBuffer();
        ((Buffer)buffer).position(4);
        buffer.put(payload);
        ((Buffer)buffer).flip();
        channel.write(buffer);
    }

    public byte[] getPayload() {
        return getPayload(true);
    }

    byte[] getPayload(boolean copy) {
        // Without a copy, callers share the box's array and must not modify it.
        return copy ? payload.clone() : payload;
    }

    @Override
    public boolean equals(Object o) {
        // Equality requires both the superclass state and identical payload bytes.
        return o == this || super.equals(o) && o instanceof DataBox &&
                Arrays.equals(payload, ((DataBox)o).payload);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Arrays.hashCode(payload);
    }
}
