/*
 * Immutable description of one frame header, parsed from a tag or built for writing through
 * HeaderBuilder. size is the whole frame including the 10-byte header, while dataSize is the body
 * alone, without the extra bytes that the encryption, group and data-length flags add; build
 * derives whichever of the two is missing. Reading and writing the flag bits is left to the
 * Id3Version passed in.
 */
package com.norvovik.edym.id3;

import java.io.EOFException;
import java.io.IOException;

public final class Header {
	private final FrameId frameId;
	private final String idString;
	private final int size;
	private final int dataSize;

	private final boolean tagAlterPreserved;
	private final boolean fileAlterPreserved;
	private final boolean readOnly;

	private final boolean compressed;
	private final boolean unsynchronised;
	/**
	 * -1 means the frame is not encrypted; group and dataLength use the same -1 sentinel for
	 * absent.
	 */
	private final int encryption;
	private final int group;
	private final int dataLength;

	/**
	 * Returns null instead of a header when fewer than four id bytes are read, the first byte is
	 * not an uppercase A to Z letter, or the size field is negative; EOFException is thrown only
	 * when the two flag bytes are missing.
	 */
	static Header read(final TagInputStream in, final Id3Version version)
			throws IOException {
		Header header = null;

		final byte[] buffer = new byte[4];
		final int size = in.read(buffer);
		if (size >= buffer.length && buffer[0] >= 'A' && buffer[0] <= 'Z') {

			final String id = new String(buffer);
			final FrameId frameId = FrameId.fromFrameId(id);

			// ID3v2.4 stores the frame size as a sync-safe integer, and the other versions store
			// it as a plain int.
			final int dataSize = (version == Id3Version.ID3V24) ? in
					.readSyncSafeInt() : in.readInt();

			if (dataSize >= 0) {
				final int flags0 = in.read();
				final int flags1 = in.read();

				if ((flags0 < 0) || (flags1 < 0))
					throw new EOFException();

				// The builder is created before the flags are read so that readFrameFlags can fill
				// in the flag fields and extra bytes, which build then subtracts from size to get
				// dataSize.
				final HeaderBuilder builder = HeaderBuilder.createSized(
						frameId, id, dataSize);
				version.readFrameFlags(in, builder, flags0, flags1);

				header = builder.build();
			}
		}

		return header;
	}

	private Header(final FrameId frameId, final String idString,
			final int size, final int dataSize,
			final boolean tagAlterPreserved, final boolean fileAlterPreserved,
			final boolean readOnly, final boolean compressed,
			final boolean unsynchronised, final int encryption,
			final int group, final int dataLength) {
		this.frameId = frameId;
		this.idString = idString;
		this.size = size;
		this.dataSize = dataSize;
		this.tagAlterPreserved = tagAlterPreserved;
		this.fileAlterPreserved = fileAlterPreserved;
		this.readOnly = readOnly;
		this.compressed = compressed;
		this.unsynchronised = unsynchronised;
		this.encryption = encryption;
		this.group = group;
		this.dataLength = dataLength;
	}

	void write(final TagOutputStream out, final Id3Version version)
			throws IOException {
		version.writeFrameHeader(out, this);
	}

	public FrameId getFrameId() {
		return frameId;
	}

	public String getIdString() {
		return idString;
	}

	public int getSize() {
		return size;
	}

	public int getDataSize() {
		return dataSize;
	}

	public boolean isTagAlterPreserved() {
		return tagAlterPreserved;
	}

	public boolean isFileAlterPreserved() {
		return fileAlterPreserved;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public boolean isUnsynchronised() {
		return unsynchronised;
	}

	public int getEncryption() {
		return encryption;
	}

	public int getGroup() {
		return group;
	}

	public int getDataLength() {
		return dataLength;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(idString).append(' ');
		sb.append(tagAlterPreserved ? 't' : '-');
		sb.append(fileAlterPreserved ? 'f' : '-');
		sb.append(readOnly ? 'r' : '-');
		sb.append(' ');
		sb.append(compressed ? 'c' : '-');
		// Each letter marks a flag that is present and '-' one that is absent, so a compressed
		// frame with a data length prints as "TIT2 --- c---d".
		sb.append((encryption >= 0) ? 'e' : '-');
		sb.append((group >= 0) ? 'g' : '-');
		sb.append(unsynchronised ? 'u' : '-');
		sb.append((dataLength >= 0) ? 'd' : '-');

		return sb.toString();
	}

	static final class HeaderBuilder {

		private final FrameId frameId;
		private final String idString;
		private int size = -1;

		private int dataSize = -1;

		boolean tagAlterPreserved;
		boolean fileAlterPreserved;
		boolean readOnly;

		boolean compressed;
		boolean unsynchronised;
		int encryption = -1;
		int group = -1;
		int dataLength = -1;

		private HeaderBuilder(final FrameId frameId, final String idString,
				final int size, final int dataSize) {
			this.frameId = frameId;
			this.idString = idString;
			this.size = size;
			this.dataSize = dataSize;
		}

		/**
		 * Both sizes stay at -1 here, and build leaves them at -1 because it has nothing to derive
		 * them from.
		 */
		static HeaderBuilder create(final FrameId frameId,
				final String idString) {
			return new HeaderBuilder(frameId, idString, -1, -1);
		}

		/**
		 * The argument is the size field read from the file; adding 10 gives the full frame size.
		 */
		static HeaderBuilder createSized(final FrameId frameId,
				final String idString, final int size) {
			if (size < 0)
				throw new IllegalArgumentException("Size can't be negative");

			return new HeaderBuilder(frameId, idString, size + 10, -1);
		}

		static HeaderBuilder createWithDataSize(final FrameId frameId,
				final String idString, final int dataSize) {
			if (dataSize < 0)
				throw new IllegalArgumentException("Size can't be negative");

			return new HeaderBuilder(frameId, idString, -1, dataSize);
		}

		/**
		 * A null header leaves the builder's defaults in place.
		 */
		void copyFlags(final Header header) {
			if (header != null) {
				tagAlterPreserved = header.tagAlterPreserved;
				fileAlterPreserved = header.fileAlterPreserved;
				readOnly = header.readOnly;
				compressed = header.compressed;
				unsynchronised = header.unsynchronised;
				encryption = header.encryption;
				group = header.group;
				dataLength = header.dataLength;
			}
		}

		/**
		 * Counts the extra header bytes: 4 for a data length, and 1 each for encryption and group.
		 * For example, createSized with 100 and a data length gives size 110 and dataSize 110 - 10
		 * - 4 = 96, while createWithDataSize with 50 and a data length gives size 64.
		 */
		Header build() {
			int flagBytes = 0;
			if (dataLength >= 0) {
				flagBytes += 4;
			}
			if (encryption >= 0) {
				flagBytes += 1;
			}
			if (group >= 0) {
				flagBytes += 1;
			}

			final int size = (this.size < 0 && dataSize >= 0) ? (10 + flagBytes + dataSize)
					: this.size;
			final int dataSize = (this.dataSize < 0 && this.size >= 0) ? (this.size
					- 10 - flagBytes)
					: this.dataSize;

			return new Header(frameId, idString, size, dataSize,
					tagAlterPreserved, fileAlterPreserved, readOnly,
					compressed, unsynchronised, encryption, group, dataLength);
		}
	}
}
