package com.norvovik.edym.id3;

import java.io.EOFException;
import java.io.IOException;

/**
 * The extended header of an ID3v2 tag, of which the "tag is an update" flag (ID3v2.4 only) and
 * the CRC-32 of the tag data are kept.
 */
final class ExtendedHeader {

	private final boolean update;

	/** The CRC-32 of the tag data, or -1 if there is none. */
	private final long crc;

	/**
	 * Reads an extended header in the layout of the given version.
	 */
	ExtendedHeader(TagInputStream in, Id3Version version) throws IOException {
		boolean update = false;
		long crc = -1;

		if (version == Id3Version.ID3V24) {
			// the size counts the whole extended header
			int size = in.readSyncSafeInt();
			int flagBytes = readByte(in);
			// With no flag bytes no flag is set, and nothing more is read before the size check.
			int flags = (flagBytes > 0) ? readByte(in) : 0;
			in.skip(Math.max(flagBytes - 1, 0));
			// Four size bytes and the flag-count byte, plus the flag bytes; one flag byte gives 6.
			long read = 5 + flagBytes;

			// each flag that is set has its data, led by the data length
			if ((flags & 0x40) != 0) {
				update = true;
				int length = readByte(in);
				in.skip(length);
				read += 1 + length;
			}
			if ((flags & 0x20) != 0) {
				int length = readByte(in);
				crc = 0;
				for (int i = 0; i < length; i++) {
					// Seven bits per byte, most significant first; five bytes give up to 35 bits.
					crc = (crc << 7) | (readByte(in) & 0x7F);
				}
				read += 1 + length;
			}
			if ((flags & 0x10) != 0) {
				int length = readByte(in);
				in.skip(length);
				read += 1 + length;
			}
			// Bytes the size counts beyond those read are skipped. A size smaller than what was
			// read skips nothing.
			if (size > read) {
				in.skip(size - read);
			}
		} else {
			// the size does not count its own four bytes
			int size = in.readInt();
			int flags = (readByte(in) << 8) | readByte(in);
			in.readInt(); // padding size
			// Two flag bytes and the four-byte padding size.
			long read = 6;
			if ((flags & 0x8000) != 0) {
				// Masked so the CRC stays non-negative and -1 keeps meaning none.
				crc = in.readInt() & 0xFFFFFFFFL;
				read += 4;
			}
			if (size > read) {
				in.skip(size - read);
			}
		}

		this.update = update;
		this.crc = crc;
	}

	private static int readByte(TagInputStream in) throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	/**
	 * Creates an extended header holding the given CRC-32.
	 */
	ExtendedHeader(long crc) {
		this.update = false;
		this.crc = crc;
	}

	/**
	 * Returns whether the tag is an update of the tag before it.
	 */
	boolean isUpdate() {
		return update;
	}

	/**
	 * Returns the CRC-32 of the tag data, or -1 if there is none.
	 */
	long getCrc() {
		return crc;
	}

	/**
	 * Writes this extended header in the layout of the given version.
	 */
	void write(TagOutputStream out, Id3Version version) {
		if (version == Id3Version.ID3V24) {
			// Four size bytes, a flag-count byte and one flag byte, plus a zero length byte for
			// the update flag and a length byte with five CRC bytes. Both flags set give 13.
			int size = 6 + (update ? 1 : 0) + ((crc >= 0) ? 6 : 0);
			out.writeSyncSafeInt(size);
			out.write(1);
			out.write((update ? 0x40 : 0) | ((crc >= 0) ? 0x20 : 0));
			if (update) {
				out.write(0);
			}
			if (crc >= 0) {
				// 35 bits in five bytes of seven bits each
				out.write(5);
				for (int i = 4; i >= 0; i--) {
					out.write((int) (crc >>> (7 * i)) & 0x7F);
				}
			}
		} else {
			// Two flag bytes and the padding size make six, plus four for the CRC.
			out.writeInt((crc >= 0) ? 10 : 6);
			// Sets bit 0x8000 of the two flag bytes, the bit read back as the CRC flag.
			out.write((crc >= 0) ? 0x80 : 0);
			out.write(0);
			// the padding size is not known here
			out.writeInt(0);
			if (crc >= 0) {
				// Only the low 32 bits are written in this layout.
				out.writeInt((int) crc);
			}
		}
	}
}
