/*
 * Maps the ID3v2.3 frame header flags to and from a HeaderBuilder or Header. The first flag byte
 * holds the preservation and read-only bits, the second holds the compression, encryption and
 * grouping bits, and the optional extra bytes follow.
 */
package com.norvovik.edym.id3;

import java.io.IOException;

final class HeaderV23Codec {
	static void readFlags(final TagInputStream in,
			final Header.HeaderBuilder builder, int flags0, int flags1)
					throws IOException {

		builder.tagAlterPreserved = ((flags0 & 0x80) != 0);
		builder.fileAlterPreserved = ((flags0 & 0x40) != 0);
		builder.readOnly = ((flags0 & 0x20) != 0);

		builder.compressed = ((flags1 & 0x80) != 0);
		final boolean encryption = ((flags1 & 0x40) != 0);
		final boolean group = ((flags1 & 0x20) != 0);
		// This flag layout has no per-frame unsynchronisation bit.
		builder.unsynchronised = false;
		// The extra bytes come in a fixed order, a 4-byte plain data length, then the encryption
		// byte, then the group byte, and writeFlags writes them in the same order.
		builder.dataLength = builder.compressed ? in.readInt() : -1;
		builder.encryption = encryption ? in.read() : -1;
		builder.group = group ? in.read() : -1;
	}

	static void writeFlags(final TagOutputStream out, final Header header)
			throws IOException {
		out.write(header.getIdString().getBytes());
		// The size written excludes the 10-byte header but includes the extra flag bytes, which
		// matches read adding 10 to it.
		out.writeInt(header.getSize() - 10);

		int flag = 0;

		if (header.isTagAlterPreserved())
			flag |= 0x80;
		if (header.isFileAlterPreserved())
			flag |= 0x40;
		if (header.isReadOnly())
			flag |= 0x20;

		out.write(flag);

		final boolean encrypted = (header.getEncryption() >= 0);
		final boolean grouped = (header.getGroup() >= 0);

		flag = 0;
		if (header.isCompressed())
			flag |= 0x80;
		if (encrypted)
			flag |= 0x40;
		if (grouped)
			flag |= 0x20;

		out.write(flag);

		if (header.isCompressed())
			out.writeInt(header.getDataLength());

		if (encrypted)
			out.write(header.getEncryption());

		if (grouped)
			out.write(header.getGroup());
	}
}
