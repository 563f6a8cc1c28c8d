package com.norvovik.edym.id3;

import com.norvovik.edym.metadata.FileUtil;
import com.norvovik.edym.metadata.UnsupportedFeatureException;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * The 10-byte header of an ID3v2 tag: "ID3", the major version and revision, a flag byte and the
 * sync-safe size of the tag after the header, not counting a footer.
 */
final class Id3Header {

	static final int HEADER_SIZE = 10;

	/**
	 * Tests whether the input starts with an ID3v2 tag header of any version: "ID3", two version
	 * bytes below $FF, a flag byte and four size bytes below $80.
	 */
	static boolean hasId3Header(FileInputStream in) throws IOException {
		FileChannel channel = in.getChannel();
		// The check always looks at the start of the file, whatever the current position, and it
		// moves the channel.
		channel.position(0);
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
		if (!FileUtil.tryReadFully(channel, buffer) || !isId3(buffer)) {
			return false;
		}
		// A version byte of $FF rules out a header. Only this check tests for it; parse does not.
		if (((buffer.get(3) & 0xFF) == 0xFF) || ((buffer.get(4) & 0xFF) == 0xFF)) {
			return false;
		}
		// Bytes 6 to 9 hold the sync-safe size, so a set high bit in any of them means this is not
		// a header.
		for (int i = 6; i < HEADER_SIZE; i++) {
			if ((buffer.get(i) & 0x80) != 0) {
				return false;
			}
		}
		return true;
	}

	private static boolean isId3(ByteBuffer buffer) {
		return buffer.get(0) == 'I' && buffer.get(1) == 'D' && buffer.get(2) == '3';
	}

	/**
	 * Reads a header at the current position of the input.
	 *
	 * @see #parse
	 */
	static Id3Header read(FileInputStream in, boolean strict)
			throws UnsupportedFeatureException, IOException {
		// The offset is kept so that getStartOffset can give it back later.
		return parse(in, in.getChannel().position(), strict);
	}

	/**
	 * Reads a header at the given offset, leaving the input after it.
	 *
	 * @param strict
	 *            whether an unknown version throws, rather than giving {@code null}
	 * @return the header, or {@code null} if there is none
	 * @throws UnsupportedFeatureException
	 *             if strict and the tag has a version that is not supported
	 */
	static Id3Header parse(FileInputStream in, long offset, boolean strict)
			throws UnsupportedFeatureException, IOException {
		FileChannel channel = in.getChannel();
		channel.position(offset);
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
		if (!FileUtil.tryReadFully(channel, buffer) || !isId3(buffer)) {
			return null;
		}

		// Only the major version is checked. The revision byte is ignored here.
		Id3Version version = Id3Version.fromMajorVersion(buffer.get(3) & 0xFF);
		if (version == null) {
			if (strict) {
				throw new UnsupportedFeatureException(
						UnsupportedFeatureException.Feature.ID3_VERSION);
			}
			return null;
		}

		int flags = buffer.get(5) & 0xFF;
		// Each size byte holds 7 bits, for at most 2^28-1. For example, $00 $00 $02 $01 gives 2<<7
		// | 1 = 257.
		int size = ((buffer.get(6) & 0x7F) << 21) | ((buffer.get(7) & 0x7F) << 14)
				| ((buffer.get(8) & 0x7F) << 7) | (buffer.get(9) & 0x7F);

		// The flag bits are: $80 unsynchronisation, $40 extended header, $20 experimental, $10
		// footer. The lower four bits are ignored.
		return new Id3Header(version, (flags & 0x80) != 0, (flags & 0x40) != 0,
				(flags & 0x20) != 0, (flags & 0x10) != 0, size, offset + HEADER_SIZE);
	}

	private final Id3Version version;
	private final boolean unsynchronised;
	private final boolean extendedHeader;
	private final boolean experimental;
	private final boolean footer;
	private final int tagSize;
	private final long endOffset;

	/**
	 * @param tagSize
	 *            the size of the tag after the header, not counting a footer
	 * @param endOffset
	 *            the offset in the file where the header ends
	 */
	Id3Header(Id3Version version, boolean unsynchronised, boolean extendedHeader,
			boolean experimental, boolean footer, int tagSize, long endOffset) {
		this.version = version;
		this.unsynchronised = unsynchronised;
		this.extendedHeader = extendedHeader;
		this.experimental = experimental;
		this.footer = footer;
		this.tagSize = tagSize;
		this.endOffset = endOffset;
	}

	/**
	 * Writes this header, or the footer that repeats it with "3DI" in place of "ID3".
	 */
	void write(TagOutputStream out, boolean asFooter) {
		byte[] id = (asFooter ? "3DI" : "ID3").getBytes();
		out.write(id, 0, id.length);
		out.write(version.getMajorVersion());
		// The revision byte is always written as 0, whatever was read.
		out.write(0);

		int flags = 0;
		if (unsynchronised)
			flags |= 0x80;
		if (extendedHeader)
			flags |= 0x40;
		if (experimental)
			flags |= 0x20;
		if (footer)
			flags |= 0x10;
		out.write(flags);

		// Only the low 28 bits of tagSize are written.
		out.writeSyncSafeInt(tagSize);
	}

	Id3Version getVersion() {
		return version;
	}

	boolean isUnsynchronised() {
		return unsynchronised;
	}

	boolean isExtendedHeader() {
		return extendedHeader;
	}

	int getTagSize() {
		return tagSize;
	}

	/**
	 * Returns the size of the whole tag: the header, the tag size and any footer.
	 */
	int getTotalSize() {
		// For example, a tagSize of 1000 with a footer gives 10 + 1000 + 10 = 1020.
		return HEADER_SIZE + tagSize + (footer ? HEADER_SIZE : 0);
	}

	long getStartOffset() {
		return endOffset - HEADER_SIZE;
	}

	long getEndOffset() {
		return endOffset;
	}
}
