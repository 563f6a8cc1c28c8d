package com.norvovik.edym.id3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Collects the bytes of an ID3v2 tag or frame.
 * <p>
 * A CRC-32 is kept of the bytes written, before the tag-wide unsynchronisation set with
 * {@link #setUnsynchronise} is applied. Between {@link #startFrame} and {@link #endFrame} the
 * bytes written form a frame body, which endFrame compresses and unsynchronises as asked.
 */
class TagOutputStream extends ByteArrayOutputStream {

	private static final String LATIN_1 = "ISO-8859-1";

	private final TextEncoding encoding;
	private final String singleByteCharset;
	private final CRC32 crc = new CRC32();

	private boolean unsynchronise;
	/** Whether the last byte written was $FF, for unsynchronisation. */
	private boolean afterFF;

	private int frameStart;
	private boolean frameUnsync;
	private boolean frameCompress;
	private int frameLength;
	private int uncompressedLength;

	/**
	 * @param encoding
	 *            the encoding of the strings written
	 * @param singleByteCharset
	 *            the charset name used for text in the single-byte encoding
	 */
	TagOutputStream(TextEncoding encoding, String singleByteCharset) {
		this.encoding = encoding;
		this.singleByteCharset = singleByteCharset;
	}

	TagOutputStream(TextEncoding encoding, String singleByteCharset, int initialCapacity) {
		super(initialCapacity);
		this.encoding = encoding;
		this.singleByteCharset = singleByteCharset;
	}

	/**
	 * Sets whether the bytes written are unsynchronised, so that a $00 is inserted after each $FF
	 * that is followed by $00 or by a byte of $E0 or more.
	 */
	void setUnsynchronise(boolean unsynchronise) {
		this.unsynchronise = unsynchronise;
	}

	/**
	 * Returns the CRC-32 of the bytes written, before unsynchronisation.
	 */
	long getCrc32() {
		return crc.getValue();
	}

	@Override
	public synchronized void write(int b) {
		// The CRC is updated before any $00 is inserted, so it covers the data and not the
		// unsynchronised output.
		crc.update(b);
		// afterFF follows the data bytes, never the inserted $00. For example, $FF $E0 is written
		// as $FF $00 $E0.
		if (unsynchronise && afterFF && (((b & 0xFF) == 0) || ((b & 0xFF) >= 0xE0))) {
			super.write(0);
		}
		super.write(b);
		afterFF = ((b & 0xFF) == 0xFF);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) {
		if (unsynchronise) {
			// Each byte goes through write(int), so each gets the $FF check and the CRC.
			for (int i = off; i < off + len; i++) {
				write(b[i]);
			}
		} else {
			crc.update(b, off, len);
			super.write(b, off, len);
		}
	}

	synchronized void writeTo(WritableByteChannel channel) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(buf, 0, count);
		// A channel may write fewer bytes than remain, so writing repeats until the buffer is
		// empty.
		while (buffer.hasRemaining()) {
			channel.write(buffer);
		}
	}

	/**
	 * Marks the start of a frame body.
	 *
	 * @param unsync
	 *            whether the body is to be unsynchronised
	 * @param compress
	 *            whether the body is to be compressed with zlib
	 */
	synchronized void startFrame(boolean unsync, boolean compress) {
		frameStart = count;
		frameUnsync = unsync;
		frameCompress = compress;
	}

	/**
	 * Compresses, then unsynchronises the body written since {@link #startFrame}, as asked there.
	 */
	synchronized void endFrame() {
		byte[] body = new byte[count - frameStart];
		System.arraycopy(buf, frameStart, body, 0, body.length);
		uncompressedLength = body.length;

		// The body is compressed first and unsynchronised after; TagInputStream.startFrame undoes
		// these in reverse order.
		if (frameCompress) {
			Deflater deflater = new Deflater();
			try {
				deflater.setInput(body);
				deflater.finish();
				ByteArrayOutputStream compressed = new ByteArrayOutputStream(body.length);
				byte[] chunk = new byte[4096];
				while (!deflater.finished()) {
					int n = deflater.deflate(chunk);
					compressed.write(chunk, 0, n);
				}
				body = compressed.toByteArray();
			} finally {
				deflater.end();
			}
		}

		if (frameUnsync) {
			ByteArrayOutputStream unsynchronised = new ByteArrayOutputStream(body.length);
			for (int i = 0; i < body.length; i++) {
				unsynchronised.write(body[i]);
				// An $FF as the last byte of the body gets no $00, since no byte follows it here.
				// For example, $FF $F0 becomes $FF $00 $F0.
				if ((body[i] == (byte) 0xFF) && (i + 1 < body.length) &&
						(((body[i + 1] & 0xFF) == 0) || ((body[i + 1] & 0xFF) >= 0xE0))) {
					unsynchronised.write(0);
				}
			}
			body = unsynchronised.toByteArray();
		}

		// Rewinding count makes the processed body replace the raw one. super.write skips the CRC
		// and the tag-wide unsynchronisation, so these bytes are not counted twice.
		count = frameStart;
		super.write(body, 0, body.length);
		frameLength = body.length;
	}

	/**
	 * Returns the length of the last frame body, as written by {@link #endFrame}.
	 */
	int getFrameLength() {
		return frameLength;
	}

	/**
	 * Returns the length of the last frame body before compression and unsynchronisation.
	 */
	int getUncompressedLength() {
		return uncompressedLength;
	}

	void writeEncodingByte() {
		write(encoding.getCode());
	}

	void writeString(String s, boolean terminated) {
		writeString(s, terminated, false);
	}

	/**
	 * Writes a string, followed by a $00 terminator ($00 $00 for UTF-16) if asked.
	 *
	 * @param latin1
	 *            whether to write the string in ISO-8859-1 rather than in the encoding of this
	 *            stream
	 */
	void writeString(String s, boolean terminated, boolean latin1) {
		String charset = latin1 ? LATIN_1 : encoding.getCharsetName(singleByteCharset);
		byte[] bytes = s.getBytes(Charset.forName(charset));
		write(bytes, 0, bytes.length);
		if (terminated) {
			write(0);
			// For UTF-16 the terminator is two bytes. For ISO-8859-1 it is always one.
			if (!latin1 && ((encoding == TextEncoding.UTF_16) ||
					(encoding == TextEncoding.UTF_16BE))) {
				write(0);
			}
		}
	}

	void writeInt(int value) {
		// write(int) keeps only the low 8 bits, so the shifts need no mask.
		write(value >>> 24);
		write(value >>> 16);
		write(value >>> 8);
		write(value);
	}

	/**
	 * Writes four bytes of seven bits each.
	 */
	void writeSyncSafeInt(int value) {
		// The value must be below 2^28, since higher bits are masked off. For example, 255 is
		// written as $00 $00 $01 $7F.
		write((value >>> 21) & 0x7F);
		write((value >>> 14) & 0x7F);
		write((value >>> 7) & 0x7F);
		write(value & 0x7F);
	}

	/**
	 * Writes an unsigned big-endian number in as few bytes as it needs, but at least four.
	 */
	void writeVariableLong(long value) {
		int length = 4;
		// For example, 0x100000000 needs 5 bytes: $01 $00 $00 $00 $00. Values of 4 bytes or fewer
		// still take 4.
		while ((length < 8) && ((value >>> (8 * length)) != 0)) {
			length++;
		}
		for (int i = length - 1; i >= 0; i--) {
			write((int) (value >>> (8 * i)));
		}
	}
}
