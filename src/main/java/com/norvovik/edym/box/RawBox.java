/*
 * Keeps a box's payload as an uninterpreted byte array and writes it back unchanged. read loads
 * exactly the header's payload size. The constructor stores the array it is given, while getData
 * hands out a copy.
 */
package com.norvovik.edym.box;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

class RawBox extends Box {

	static RawBox read(final BoxHeader header, final Mp4InputStream stream)
			throws DataSizeException, IOException {

		final byte[] data = readPayload(stream, header.getPayloadSize());

		return new RawBox(header, data);
	}

	private static byte[] readPayload(final Mp4InputStream stream,
			final long size) throws IOException {

		// Checked before the int cast, since a byte array cannot exceed Integer.MAX_VALUE.
		if (size < 0 || size > Integer.MAX_VALUE) {

			throw new IOException("Box payload size out of range: " + size);
		}

		// Reads in chunks of at most 8192 bytes, so memory grows with the bytes actually read
		// rather than with the declared size.
		final byte[] chunk = new byte[(int) Math.min(size, 8192)];
		final ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);

		long remaining = size;
		while (remaining > 0) {

			final int count = (int) Math.min(remaining, chunk.length);
			stream.readFully(chunk, 0, count);
			out.write(chunk, 0, count);
			remaining -= count;
		}

		return out.toByteArray();
	}

	private final byte[] data;

	RawBox(final BoxHeader header, final byte[] data) {

		super(header);
		this.data = data;
	}

	@Override
	public void writeBody(final FileChannel target,
			final FileChannel sourceChannel) throws IOException {

		// The stored bytes are written exactly as read. sourceChannel is not used.
		target.write(ByteBuffer.wrap(data));
	}

	public byte[] getData() {

		// Returns a copy, so a caller cannot change the bytes that writeBody will write.
		return data.clone();
	}

}
