package com.norvovik.edym.id3;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the contents of an ID3v2 tag.
 * <p>
 * Bytes are read from the underlying stream at the tag level, where the ID3v2.3 tag-wide
 * unsynchronisation is undone and a CRC-32 is kept of the resynchronised bytes. A frame body
 * started with {@link #startFrame} is read whole at the tag level, then resynchronised and
 * inflated as its header asks; reads are then served from the body and never run past its end.
 * Once the body has been read to its end, reads go to the tag level again.
 */
class TagInputStream extends InputStream {

	private static final String LATIN_1 = "ISO-8859-1";

	/**
	 * This is 64 KiB. It bounds the buffers used by skip and startFrame.
	 */
	private static final int CHUNK_SIZE = 0x10000;

	private final InputStream in;
	private final String singleByteCharset;
	private final CRC32 crc = new CRC32();

	private boolean unsynchronised;
	/** Whether the last byte read at the tag level was $FF, for resynchronisation. */
	private boolean afterFF;
	private long bytesRead;

	/** The body of the current frame, or {@code null} outside a frame. */
	private byte[] frame;
	private int framePos;

	private TextEncoding encoding = TextEncoding.SINGLE_BYTE;

	/**
	 * @param in
	 *            the stream to read the tag from
	 * @param singleByteCharset
	 *            the charset name used for text in the single-byte encoding
	 */
	TagInputStream(InputStream in, String singleByteCharset) {
		this.in = in;
		this.singleByteCharset = singleByteCharset;
	}

	/**
	 * Sets whether the tag-level bytes are unsynchronised, so that each $00 following an $FF is
	 * dropped.
	 */
	void setUnsynchronised(boolean unsynchronised) {
		this.unsynchronised = unsynchronised;
	}

	/**
	 * Returns the number of bytes read from the underlying stream, before resynchronisation.
	 */
	long getBytesRead() {
		return bytesRead;
	}

	void resetChecksum() {
		crc.reset();
	}

	/**
	 * Returns the CRC-32 of the tag-level bytes read since the last reset.
	 */
	long getChecksum() {
		return crc.getValue();
	}

	private int readTagByte() throws IOException {
		int b = in.read();
		if (b >= 0) {
			// bytesRead counts the dropped $00 too, so it follows the position in the underlying
			// stream.
			bytesRead++;
			// a $00 after $FF was inserted by unsynchronisation
			if (unsynchronised && afterFF && (b == 0)) {
				// Only one $00 is dropped per $FF, and afterFF is then taken from the byte that
				// replaces it. For example, $FF $00 $00 reads as $FF $00.
				b = in.read();
				if (b >= 0) {
					bytesRead++;
				}
			}
		}
		if (b >= 0) {
			afterFF = (b == 0xFF);
			// The checksum covers the resynchronised bytes, not the raw ones.
			crc.update(b);
		}
		return b;
	}

	private int readTagBytes(byte[] b, int off, int len) throws IOException {
		// Unsynchronised bytes are read one at a time, since a bulk read cannot drop the inserted
		// $00s.
		if (unsynchronised) {
			int count = 0;
			while (count < len) {
				int c = readTagByte();
				if (c < 0)
					break;
				b[off + count++] = (byte) c;
			}
			return (count == 0) ? -1 : count;
		}

		int n = in.read(b, off, len);
		if (n > 0) {
			bytesRead += n;
			crc.update(b, off, n);
		}
		return n;
	}

	private int getRemaining() {
		return (frame == null) ? 0 : frame.length - framePos;
	}

	private void advance(int n) {
		framePos += n;
		// Clearing frame at the end of the body sends the next read to the tag level.
		if (framePos >= frame.length) {
			frame = null;
		}
	}

	@Override
	public int read() throws IOException {
		if (frame == null) {
			return readTagByte();
		}
		int b = frame[framePos] & 0xFF;
		advance(1);
		return b;
	}

	/**
	 * Fills the array unless the frame or the stream ends first; returns -1 only when no byte
	 * could be read.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;

		if (frame != null) {
			// A read never crosses the end of the frame. It returns a short count instead.
			int n = Math.min(len, getRemaining());
			System.arraycopy(frame, framePos, b, off, n);
			advance(n);
			return n;
		}

		int count = 0;
		// The underlying stream may return fewer bytes than asked, so reading repeats until len
		// bytes arrive or the stream ends.
		while (count < len) {
			int n = readTagBytes(b, off + count, len - count);
			if (n < 0)
				break;
			count += n;
		}
		return (count == 0) ? -1 : count;
	}

	/**
	 * Skips by reading, so the skipped bytes are counted and enter the checksum.
	 */
	@Override
	public long skip(long n) throws IOException {
		byte[] buffer = new byte[(int) Math.min(n, CHUNK_SIZE)];
		long skipped = 0;
		while (skipped < n) {
			int count = read(buffer, 0, (int) Math.min(n - skipped, buffer.length));
			if (count < 0)
				break;
			skipped += count;
		}
		return skipped;
	}

	/**
	 * @throws EOFException
	 *             if the frame or the stream ends before the array is full
	 */
	void readFully(byte[] b) throws IOException {
		// Once a frame runs out partway through, this throws rather than filling the rest with
		// tag-level bytes.
		boolean inFrame = (frame != null);
		int pos = 0;
		while (pos < b.length) {
			if (inFrame && frame == null)
				throw new EOFException();
			int n = read(b, pos, b.length - pos);
			if (n < 0)
				throw new EOFException();
			pos += n;
		}
	}

	/**
	 * Reads the body of a frame of the given size, which is then read up to its end.
	 *
	 * @param size
	 *            the size of the frame body in the tag
	 * @param unsync
	 *            whether the body is unsynchronised on its own (ID3v2.4)
	 * @param decompressedSize
	 *            the size of the body after zlib inflation, or -1 if it is not compressed
	 */
	void startFrame(int size, boolean unsync, int decompressedSize)
			throws IOException {
		// Any unread rest of the previous frame is dropped, so the new body is read from the tag
		// level. Each frame also starts in the single-byte encoding.
		frame = null;
		encoding = TextEncoding.SINGLE_BYTE;

		// read in chunks so that memory use follows the data actually present
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, CHUNK_SIZE));
		byte[] chunk = new byte[Math.min(size, CHUNK_SIZE)];
		// A size of 0 reads nothing and gives an empty body.
		for (int remaining = size; remaining > 0;) {
			int n = read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0)
				throw new EOFException();
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		byte[] body = buffer.toByteArray();

		if (unsync) {
			// The body is resynchronised before it is inflated, the reverse of
			// TagOutputStream.endFrame, which compresses first.
			body = resynchronise(body);
		}

		if (decompressedSize >= 0) {
			Inflater inflater = new Inflater();
			try {
				inflater.setInput(body);
				// decompressedSize caps the output, and any inflated data past it is ignored.
				byte[] inflated = new byte[decompressedSize];
				int length = 0;
				while (length < inflated.length) {
					// 0 means the data ended or needs a dictionary
					int n = inflater.inflate(inflated, length, inflated.length - length);
					if (n == 0)
						break;
					length += n;
				}
				// A body that inflates short is cut to the bytes produced, with no error.
				if (length < inflated.length) {
					byte[] shorter = new byte[length];
					System.arraycopy(inflated, 0, shorter, 0, length);
					inflated = shorter;
				}
				body = inflated;
			} catch (DataFormatException e) {
				throw new IOException("Invalid compressed frame", e);
			} finally {
				inflater.end();
			}
		}

		framePos = 0;
		// An empty body leaves frame null, so getFrameRemaining gives 0 and reads go to the tag
		// level.
		frame = (body.length > 0) ? body : null;
	}

	/**
	 * Drops each $00 that follows an $FF.
	 */
	private static byte[] resynchronise(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		boolean ff = false;
		for (byte b : data) {
			// For example, $FF $00 $FF $00 $00 becomes $FF $FF $00.
			if (!(ff && b == 0)) {
				out.write(b);
			}
			ff = (b == (byte) 0xFF);
		}
		return out.toByteArray();
	}

	/**
	 * Returns the number of bytes left in the current frame.
	 */
	int getFrameRemaining() {
		return getRemaining();
	}

	/**
	 * Drops what is left of the current frame.
	 */
	void skipRemaining() {
		// The body was already read from the tag level, so dropping it does not move the
		// underlying stream.
		frame = null;
	}

	/**
	 * Reads a text encoding byte, which becomes the encoding of the strings read after it.
	 *
	 * @throws InvalidEncodingException
	 *             if the byte names no known encoding
	 */
	void readEncodingByte() throws IOException, InvalidEncodingException {
		int code = read();
		if (code < 0)
			throw new EOFException();
		TextEncoding textEncoding = TextEncoding.fromCode(code);
		if (textEncoding == null)
			throw new InvalidEncodingException(code);
		encoding = textEncoding;
	}

	TextEncoding getEncoding() {
		return encoding;
	}

	void skipByte() throws IOException {
		read();
	}

	String readAscii(int length) throws IOException {
		byte[] bytes = new byte[length];
		readFully(bytes);
		return new String(bytes, Charset.forName(LATIN_1));
	}

	String readString(boolean terminated) throws IOException {
		return readString(terminated, true);
	}

	/**
	 * Reads a string up to its terminator, which is consumed, or else to the end of the frame.
	 *
	 * @param terminated
	 *            whether the string ends at a $00 ($00 $00 for UTF-16), rather than at the end of
	 *            the frame
	 * @param useEncoding
	 *            whether the string is in the current encoding, rather than in ISO-8859-1
	 */
	String readString(boolean terminated, boolean useEncoding) throws IOException {
		TextEncoding textEncoding = useEncoding ? encoding : TextEncoding.SINGLE_BYTE;
		String charset = useEncoding ? encoding.getCharsetName(singleByteCharset) : LATIN_1;

		byte[] bytes;
		int length;
		int width = ((textEncoding == TextEncoding.UTF_16) ||
				(textEncoding == TextEncoding.UTF_16BE)) ? 2 : 1;
		if (terminated) {
			boolean inFrame = (frame != null);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] unit = new byte[width];
			// A string that starts in a frame stops at the frame's end rather than reading on into
			// tag-level bytes.
			while (!(inFrame && frame == null)) {
				int n = read(unit, 0, width);
				if (n < 0)
					break;
				// A short last unit, where n is less than width, is kept as data.
				if (n == width && isZero(unit, 0, n))
					break;
				buffer.write(unit, 0, n);
			}
			bytes = buffer.toByteArray();
			length = bytes.length;
		} else {
			length = getRemaining();
			bytes = new byte[length];
			readFully(bytes);
			// A terminator at the very end of the frame is not part of the value.
			if (length >= width && isZero(bytes, length - width, length))
				length -= width;
		}

		// U+FEFF is removed wherever it appears in the string, not only at its start.
		return new String(bytes, 0, length, Charset.forName(charset)).replace("\uFEFF", "");
	}

	private static boolean isZero(byte[] bytes, int from, int to) {
		for (int i = from; i < to; i++) {
			if (bytes[i] != 0)
				return false;
		}
		return true;
	}

	/**
	 * @throws EOFException
	 *             if fewer than four bytes are left
	 */
	int readInt() throws IOException {
		byte[] bytes = new byte[4];
		readFully(bytes);
		// For example, $00 $00 $01 $00 gives 256. A first byte of $80 or more gives a negative
		// int.
		return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16)
				| ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
	}

	/**
	 * Reads four bytes of seven bits each.
	 */
	int readSyncSafeInt() throws IOException {
		byte[] bytes = new byte[4];
		readFully(bytes);
		// For example, $00 $00 $01 $7F gives 1<<7 | 127 = 255.
		return ((bytes[0] & 0x7F) << 21) | ((bytes[1] & 0x7F) << 14)
				| ((bytes[2] & 0x7F) << 7) | (bytes[3] & 0x7F);
	}

	/**
	 * Reads the rest of the frame as an unsigned big-endian number; an empty rest gives 0.
	 */
	long readUnsignedValue() throws IOException {
		long value = 0;
		// Outside a frame getRemaining is 0, so this gives 0. For example, a rest of $01 $00 gives
		// 256. Past 8 bytes the high bytes are shifted out.
		while (getRemaining() > 0) {
			value = (value << 8) | read();
		}
		return value;
	}
}
