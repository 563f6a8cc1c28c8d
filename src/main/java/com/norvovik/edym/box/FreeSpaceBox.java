package com.norvovik.edym.box;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * The payload is padding: it is skipped on read and written back as zeros.
 */
class FreeSpaceBox extends Box {

	private static final AtomType type = AtomType.FREE;

	static FreeSpaceBox read(BoxHeader header, Mp4InputStream stream) throws IOException {
		stream.skipFully(header.getPayloadSize());
		return new FreeSpaceBox(header);
	}

	private FreeSpaceBox(BoxHeader freeBoxHeader) {
		super(freeBoxHeader);
	}

	/**
	 * Creates a free space box.
	 * 
	 * @param size the box size including the header
	 */
	FreeSpaceBox(long size) {
		super(new BoxHeader(type, size - 8));
	}

	@Override
	public void writeBody(FileChannel out, FileChannel source) throws IOException {
		// the payload is written as zero bytes in chunks of at most 8192
		ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(header.getPayloadSize(), 8192));
		long bytesToWrite = header.getPayloadSize();
		while (bytesToWrite > 0) {
			// Reuses the zeroed buffer for every chunk. The limit trims the last chunk, so a
			// 10000-byte payload is written as 8192 bytes and then 1808 bytes.
			buffer.clear().limit((int) Math.min(buffer.capacity(), bytesToWrite));
			bytesToWrite -= out.write(buffer);
		}
	}

	/**
	 * Two free boxes are equal when their total sizes match, since their contents are always zero.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj == this || obj instanceof FreeSpaceBox && header.getSize() == ((Box) obj).header.getSize();
	}

	@Override
	public int hashCode() {
		return (int)(((header.getSize() >>> 32) ^ header.getSize()));
	}
}
