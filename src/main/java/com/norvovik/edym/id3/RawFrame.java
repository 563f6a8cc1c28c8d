package com.norvovik.edym.id3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * An undecoded frame.
 * 
 */
public class RawFrame extends Frame {

	private static final int READ_CHUNK_SIZE = 0x10000;

	/**
	 * Reads a frame from a tag input stream.
	 * 
	 * @param header
	 *            the header for the frame
	 * @param in
	 *            the tag input stream to read from
	 * @return the read frame
	 */
	static RawFrame read(Header header, TagInputStream in) throws IOException {
		int size = in.getFrameRemaining();
		byte[] data;
		// Frames up to 64 KiB are read into one array.
		if (size <= READ_CHUNK_SIZE) {
			data = new byte[size];
			in.readFully(data);
		} else {
			// read in chunks so that memory use follows the data actually present
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(READ_CHUNK_SIZE);
			byte[] chunk = new byte[READ_CHUNK_SIZE];
			// Each chunk is filled only after the previous one was read, so a false size fails on
			// the stream before a large buffer is allocated.
			for (int remaining = size; remaining > 0; remaining -= chunk.length) {
				// The final chunk is shrunk to the remainder; a size of 0x18000 reads one full
				// chunk, then 0x8000 bytes.
				if (remaining < chunk.length) {
					chunk = new byte[remaining];
				}
				in.readFully(chunk);
				buffer.write(chunk, 0, chunk.length);
			}
			data = buffer.toByteArray();
		}
		return new RawFrame(header, data);
	}

	private final byte[] data;

	RawFrame(Header header, byte[] data) {
		super(header);
		this.data = data;
	}

	@Override
	void writeBody(TagOutputStream out, Id3Version version) throws IOException {
		out.write(data);
	}

	Frame decode(Id3Version version, String undeclaredEncodingName)
			throws TagFormatException {
		Frame decoded = null;
		Header header = getHeader();
		FrameId id = header.getFrameId();
		// Returns null when the frame id is unknown or has no value type, so callers keep the raw
		// frame.
		if (id != null && id.getValueType() != null) {
			TagInputStream in = new TagInputStream(new ByteArrayInputStream(data),
					undeclaredEncodingName);
			try {
				// The frame length is the whole data array, since the header was already consumed
				// when the frame was read.
				in.startFrame(data.length, false, -1);
				decoded = id.getValueType().create(header, in, version);
			} catch (IOException e) {
				// never happens thanks to ByteArrayInputStream
				AssertionError error = new AssertionError(
						"Exception while reading from a byte array input stream");
				error.initCause(e);
				throw error;
			}
		}
		return decoded;
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 67 + Arrays.hashCode(data);
	}

	@Override
	public boolean equals(Object o) {
		// The class check stops a decoded frame with the same header from equalling a raw one.
		return super.equals(o) && o instanceof RawFrame
				&& Arrays.equals(data, ((RawFrame) o).data);
	}

}
