/*
 * Reads and writes a handler box, whose payload is 20 fixed bytes followed by an optional
 * null-terminated UTF-8 description. read, writeBody and sizeOf share one layout: 4 leading bytes,
 * a four-character name, 12 more bytes, then the description. Two handler boxes compare equal by
 * name alone. getStringValues reports the name, with the description appended when there is one.
 */
package com.norvovik.edym.box;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

final class HandlerBox extends Box {

	/** The atom type of handler boxes. */
	private static final AtomType boxType = AtomType.HANDLER;

	static HandlerBox read(final BoxHeader header, final Mp4InputStream stream)
			throws IOException {

		// The end is computed before anything is skipped, so it marks the end of the payload.
		// Whatever lies between the 20 fixed bytes and this end is treated as the description.
		final long end = stream.getPosition() + header.getPayloadSize();

		stream.skipFully(4);
		final String name = stream.readFourCC();
		stream.skipFully(12);

		String description = "";

		// A payload of exactly 20 bytes leaves the description empty.
		if (stream.getPosition() < end) {

			final byte[] data = readPayload(stream, end - stream.getPosition());

			// The description ends at the first null byte
			int length;
			// For the bytes [0x61, 0x62, 0x00] the scan stops at index 2, so the description is
			// two characters long.
			for (length = 0; length < data.length - 1 && data[length] != 0; length++)
				;

			description = new String(data, 0, length, utf8);
		}

		return new HandlerBox(header, name, description);
	}

	private static byte[] readPayload(final Mp4InputStream stream,
			final long size) throws IOException {

		// The size must fit in an int before it can be cast for an array. A negative size would
		// mean the stream is already past the payload end.
		if (size < 0 || size > Integer.MAX_VALUE) {

			throw new IOException("Box payload size out of range: " + size);
		}

		// The output grows only as bytes actually arrive, starting from a capacity of at most
		// 8192. A large declared size is therefore not allocated up front.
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

	static HandlerBox create(final String name, final String description) {

		final BoxHeader header = new BoxHeader(boxType, sizeOf(description));

		return new HandlerBox(header, name, description);
	}

	private static long sizeOf(final String text) {

		// Counts the 20 fixed bytes, the UTF-8 bytes of the description and one terminating null.
		// For example, the description "ab" gives a size of 23.
		return 5 * 4 + text.getBytes(utf8).length + 1;
	}

	private static final Charset utf8 = Charset.forName("UTF-8");

	private final String name;

	private final String description;

	private HandlerBox(final BoxHeader header, final String name,
			final String description) {

		super(header);

		this.name = name;
		this.description = description;
	}

	@Override
	public void writeBody(final FileChannel target,
			final FileChannel sourceChannel) throws IOException {

		final ByteBuffer buffer = allocateBuffer();

		// The write order must mirror read: 4 bytes, the name, a 12-byte gap, then the
		// description. Otherwise the box could not be read back.
		buffer.putInt(0);
		buffer.put(name.getBytes(Mp4InputStream.LATIN1));
		((Buffer) buffer).position(buffer.position() + 12);
		buffer.put(description.getBytes(utf8));
		// This terminator is the extra byte counted in sizeOf.
		buffer.put((byte) 0);

		((Buffer) buffer).flip();

		target.write(buffer);
	}

	public String getName() {

		return name;
	}

	@Override
	public List<String> getStringValues() {

		// For example, name "abcd" with description "x" gives "abcd: x", and an empty description
		// gives just "abcd".
		return Collections.singletonList(description.isEmpty() ? name
				: String.format("%s: %s", name, description));
	}

	@Override
	public boolean equals(final Object object) {

		return this == object || object instanceof HandlerBox
				&& name.equals(((HandlerBox) object).name);
	}

	@Override
	public int hashCode() {

		return name.hashCode();
	}

}
