package com.norvovik.edym.box;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Locale;

/**
 * Encapsulates the header for an MP4 box. A box is the basic data format for
 * MP4 files.
 *
 */
class BoxHeader {

    private final AtomType type;
    private final String typeName;
    private final long size;
    private final long payloadSize;
    private final int flags;
    private final int version;

    /**
     * Parses a box header.
     *
     * @param is MP4 input stream
     *
     * @throws IOException if there's an I/O error
     */
    BoxHeader(final Mp4InputStream is) throws IOException {
        final long originalPosition = is.getPosition();

        // get the size
        long longSize = is.readUint32();

        // get the type
        String typeStr = is.readFourCC();

        // A size of 1 means a 64-bit size follows the type; 0 means the box runs to the end of the
        // stream.
        if (longSize == 0x00000001L) {
            // read the extended 64 bit size
            longSize = is.readUint64();
        } else if (longSize == 0) {
            // extends to end of file
            longSize = is.size() - originalPosition;
        }

        // For uuid boxes the real type name is the following 16-byte string.
        if (typeStr.equals(AtomType.UUID.getText())) {
            // read the type
            typeStr = is.readString16();
        }

        type = AtomType.fromFourCc(typeStr);
        typeName = typeStr;

        if (type != null && type.isFullBox()) {
            // read the version and flags
            int rawVersion = is.read();
            if (rawVersion < 0) {
                throw new EOFException();
            }

            version = rawVersion;
            flags = is.readUint24();
        } else {
            flags = 0;
            version = 0;
        }

        // compute the payload size
        size = longSize;
        final long bytesRead = is.getPosition() - originalPosition;
        // The payload is what remains after the bytes consumed by this header, whether 8, 16, 24
        // or more.
        payloadSize = size - bytesRead;
    }

    BoxHeader(final AtomType type, final long payloadSize) {
        this(type, payloadSize, 0, 0);
    }

    BoxHeader(final AtomType type, final long payloadSize,
            final int flags, final int version) {
        this.type = type;
        this.typeName = type.getText();
        this.payloadSize = payloadSize;
        this.flags = flags;
        this.version = version;

        // Header size: 8 bytes, plus 4 for version and flags, plus 8 for a 64-bit size when the
        // payload needs more than 32 bits, plus 16 for a long type name.
        int baseSize = type.isFullBox() ? 12 : 8;
        // Checks only the payload, so a payload just below 2^32 plus its header can still need 64
        // bits in write without the space having been reserved.
        if (payloadSize > 0xFFFFFFFFL) {
            baseSize += 8;
        }

        int headerSize = type.getText().length() > 4 ? baseSize + 16 :
                baseSize;

        size = payloadSize + headerSize;
    }

    /**
     * Writes this header back to a channel.
     *
     * @param channel channel to write to
     * @throws IOException if there's an I/O error
     */
    public void write(final WritableByteChannel channel) throws IOException {
        // Sized from the header length computed at construction, so every field written must match
        // that layout.
        ByteBuffer buffer = ByteBuffer.allocate((int)(size - payloadSize));

        boolean isUuid = typeName.length() > 4;
        boolean isFull = type != null && type.isFullBox();
        // A header read with the 64-bit size field keeps it even when the size fits in 32 bits.
        boolean isLarge = size > 0xFFFFFFFFL ||
                buffer.capacity() > 8 + (isUuid ? 16 : 0) + (isFull ? 4 : 0);
        // A 64-bit size writes 1 here and the real size after the type.
        buffer.putInt(isLarge ? 0x00000001 : (int)size);
        buffer.put((isUuid ? AtomType.UUID.getText() : typeName).getBytes(
                Mp4InputStream.LATIN1));

        if (isLarge) {
            buffer.putLong(size);
        }

        if (isUuid) {
            buffer.put(typeName.getBytes(Mp4InputStream.LATIN1));
        }

        if (isFull) {
            // The version goes in the top byte and the flags in the low 24 bits, matching the
            // read order.
            buffer.putInt((version << 24) | flags);
        }

        ((Buffer)buffer).flip();
        channel.write(buffer);
    }

    /**
     * Returns the type.
     *
     * @return type
     */
    public AtomType getType() {
        return type;
    }

    /**
     * Returns the type name, as defined by the type in the file. For normal
     * four character sequences, this matches the type, but for UUIDs that are
     * considered atoms, it's the full string.
     *
     * @return type name
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * Returns the size, including header.
     *
     * @return size, including header
     */
    public long getSize() {
        return size;
    }

    /**
     * Returns the size of the payload, excluding header.
     *
     * @return payload size, excluding header
     */
    public long getPayloadSize() {
        return payloadSize;
    }

    public int getFlags() {
        return flags;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s (%s) - %d", type, typeName,
                size);
    }
}
