/*
 * A data box that holds a big-endian integer of 0 to 8 bytes after a 4-byte prefix. read takes the
 * width from the payload size and folds the bytes into a long. writeBody writes that same number
 * of bytes back, so a box that was read is written with its original width.
 */
package com.norvovik.edym.box;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.List;

final class IntegerValue extends AbstractDataBox {

	static IntegerValue read(final BoxHeader header,
			final Mp4InputStream stream) throws DataSizeException, IOException {

		// 4 prefix bytes plus at most 8 value bytes, so the value always fits in a long.
		if (header.getPayloadSize() < 4 || header.getPayloadSize() > 12) {
			throw new DataSizeException(4, 12, header.getPayloadSize());
		}

		stream.skipFully(4);

		long value = 0;

		// Big-endian value filling the rest of the payload
		for (int byteCount = 0; byteCount < header.getPayloadSize() - 4; byteCount++) {

			final int next = stream.read();
			if (next < 0) {

				throw new EOFException();
			}

			// Shifts in one byte at a time, with the first byte landing highest. For example, the
			// bytes 0x01 0x2C give 300.
			value = value << 8 | next;
		}

		// Keeps the width that was read, so writeBody reproduces the same payload length.
		return new IntegerValue(header, value, (int) (header.getPayloadSize() - 4));
	}

	/** The value read from the byte buffer. */
	private final long value;

	private final int byteCount;

	private IntegerValue(final BoxHeader header, final long value, final int byteCount) {

		super(header);

		this.value = value;
		this.byteCount = byteCount;
	}

	IntegerValue(final long value, final int byteCount) {

		// The data size is the 4 prefix bytes plus the value width.
		super(DataType.INTEGER, 4 + byteCount);

		this.value = value;
		this.byteCount = byteCount;
	}

	@Override
	public void writeBody(final FileChannel target,
			final FileChannel sourceChannel) throws IOException {

		final ByteBuffer buffer = allocateBuffer();

		((Buffer) buffer).position(4);

		// Writes the highest byte first. For a width of 2 and the value 300, the shifts are 8 and
		// then 0, giving 0x01 0x2C. Bits above the width are not written.
		for (int shift = (byteCount - 1) * 8; shift >= 0; shift -= 8) {

			buffer.put((byte) ((value >>> shift) & 0xFF));
		}

		((Buffer) buffer).flip();

		target.write(buffer);
	}

	@Override
	public List<String> getStringValues() {

		return Collections.singletonList(Long.toString(value));
	}

	@Override
	public boolean equals(final Object object) {

		return this == object
				|| super.equals(object) && object instanceof IntegerValue
				&& value == ((IntegerValue) object).value;
	}

	@Override
	public int hashCode() {

		// Combines the parent hash with the two halves of the 64-bit value, matching the fields
		// that equals compares.
		return super.hashCode() * 31 + (int) (value ^ (value >>> 32));
	}

}
