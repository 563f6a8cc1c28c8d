/*
 * Maps the ID3v2.4 frame header flags to and from a HeaderBuilder or Header. Compared with the
 * ID3v2.3 codec, the status bits sit one position lower, unsynchronisation and data length have
 * their own bits, and the sizes are sync-safe.
 */
package com.norvovik.edym.id3;

import java.io.IOException;

final class HeaderV24Codec {
	static void readFlags(final TagInputStream in,
			final Header.HeaderBuilder builder, int flags0, int flags1)
					throws IOException {

		builder.tagAlterPreserved = ((flags0 & 0x40) != 0);
		builder.fileAlterPreserved = ((flags0 & 0x20) != 0);
		builder.readOnly = ((flags0 & 0x10) != 0);

		final boolean grouped = ((flags1 & 0x40) != 0);
		builder.compressed = ((flags1 & 0x08) != 0);
		final boolean encrypted = ((flags1 & 0x04) != 0);
		builder.unsynchronised = ((flags1 & 0x02) != 0);
		final boolean dataLength = ((flags1 & 0x01) != 0);

		// The extra bytes are read in the order group, encryption, data length, which writeFlags
		// mirrors; any other order would misread them.
		builder.group = grouped ? in.read() : -1;
		builder.encryption = encrypted ? in.read() : -1;
		builder.dataLength = dataLength ? in.readSyncSafeInt() : -1;
	}

	static void writeFlags(final TagOutputStream out, final Header header)
			throws IOException {
		out.write(header.getIdString().getBytes());
		// The size written is sync-safe and, like the ID3v2.3 codec, includes the extra flag bytes
		// but not the 10-byte header.
		out.writeSyncSafeInt(header.getSize() - 10);

		int flag = 0;

		if (header.isTagAlterPreserved())
			flag |= 0x40;
		if (header.isFileAlterPreserved())
			flag |= 0x20;
		if (header.isReadOnly())
			flag |= 0x10;

		out.write(flag);

		final boolean encrypted = (header.getEncryption() >= 0);
		final boolean grouped = (header.getGroup() >= 0);
		// Unlike ID3v2.3, the data length is written whenever it is present, not only for
		// compressed frames.
		final boolean dataLength = (header.getDataLength() >= 0);

		flag = 0;
		if (grouped)
			flag |= 0x40;
		if (header.isCompressed())
			flag |= 0x08;
		if (encrypted)
			flag |= 0x04;
		if (header.isUnsynchronised())
			flag |= 0x02;
		if (dataLength)
			flag |= 0x01;

		out.write(flag);

		if (grouped)
			out.write(header.getGroup());
		if (encrypted)
			out.write(header.getEncryption());
		if (dataLength)
			out.writeSyncSafeInt(header.getDataLength());
	}
}
