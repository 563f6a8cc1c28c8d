/*
 * Holds a table of unsigned file offsets whose entry width comes from the header type's
 * OffsetBoxKind. The table is read and written as a 32-bit count followed by big-endian entries of
 * that width. shiftOffsets never changes this box: it returns a new one, so callers must put the
 * result back into the tree themselves.
 */
package com.norvovik.edym.box;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

final class ChunkOffsetBox extends Box implements OffsetShiftable {

	/**
	 * Entries widened to long; on disk each occupies kind.getSize() bytes.
	 */
	private final long[] offsets;

	static ChunkOffsetBox read(BoxHeader header, Mp4InputStream stream) throws DataSizeException, IOException {
		long contentStart = stream.getPosition();
		AtomType type = header.getType();
		if (type == null) {
			throw new IllegalArgumentException("Header doesn't have a type");
		}
		// The header type's box kind must be an OffsetBoxKind, or this cast throws
		// ClassCastException.
		OffsetBoxKind kind = (OffsetBoxKind) type.getBoxKind();
		long declaredCount = stream.readUint32();
		// Upper bound on entries that can fit after the 4-byte count, e.g. a 20-byte payload with
		// 4-byte entries allows (20 - 4) / 4 = 4; a larger declared count is rejected before the
		// array is allocated.
		long maxCount = Math.max(0, header.getPayloadSize() - 4) / kind.getSize();
		if (declaredCount < 0 || declaredCount > maxCount) {
			throw new IOException("Offset count " + declaredCount + " exceeds box payload size "
					+ header.getPayloadSize());
		}
		int offsetCount = (int) declaredCount;
		long[] offsets = new long[offsetCount];
		for (int i = 0; i < offsetCount; i++) {
			offsets[i] = stream.readUnsigned(kind.getSize());
		}
		// Confirms that the bytes consumed since contentStart agree with the header's size.
		checkSize(header, stream, contentStart);
		return new ChunkOffsetBox(header, offsets);
	}

	private ChunkOffsetBox(BoxHeader header, long[] offsets) {
		super(header);
		this.offsets = offsets;
	}

	@Override
	public void writeBody(FileChannel out, FileChannel source) throws IOException {
		if (header.getType() == null) {
			throw new AssertionError("Header doesn't have a type");
		}
		OffsetBoxKind kind = (OffsetBoxKind) header.getType().getBoxKind();
		// Sized for the larger of the 4-byte count and one entry, so one buffer serves both
		// writes.
		ByteBuffer buffer = ByteBuffer.allocate(Math.max(4, kind.getSize()));
		buffer.putInt(offsets.length).flip();
		out.write(buffer);

		// each offset is written big-endian using kind.getSize() bytes
		for (long offset : offsets) {
			buffer.clear();
			// Emits the most significant byte first, e.g. a 4-byte entry 0x01020304 uses shifts
			// 24, 16, 8, 0 and writes 01 02 03 04.
			for (int shift = (kind.getSize() - 1) * 8; shift >= 0; shift -= 8) {
				buffer.put((byte)(offset >>> shift));
			}
			buffer.flip();
			out.write(buffer);
		}
	}

	@Override
	public ChunkOffsetBox shiftOffsets(long shift, long shiftThreshold) {
		long[] newOffsets = offsets.clone();
		for (int i = 0; i < newOffsets.length; i++) {
			long offset = newOffsets[i];
			// Only entries at or past the threshold move, e.g. threshold 32 and shift 100 turn
			// 5000 into 5100 but leave 20 alone; the entry count and so the header size stay the
			// same.
			if (offset >= shiftThreshold) {
				newOffsets[i] = offset + shift;
			}
		}
		return new ChunkOffsetBox(header, newOffsets);
	}

	@Override
	public boolean equals(Object obj) {
		// Only the offset values are compared, not the header type or entry width.
		return this == obj || obj instanceof ChunkOffsetBox
				&& Arrays.equals(offsets, ((ChunkOffsetBox) obj).offsets);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(offsets);
	}
}
