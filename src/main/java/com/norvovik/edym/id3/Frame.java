/*
 * Base type for one tag frame. It holds the parsed Header, and write serialises the body that each
 * subclass supplies through writeBody, then puts a freshly built header in front of it. Static
 * helpers normalise text values for subclasses.
 */
package com.norvovik.edym.id3;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class Frame {
	final Header header;

	static String nullToEmpty(String string) {
		return (string == null) ? "" : string;
	}

	/**
	 * Works on a copy, so the caller's list is left unchanged; a null entry becomes "".
	 */
	static List<String> trimAll(final List<String> list) {
		final List<String> result = new ArrayList<String>(list);

		for (int i = 0; i < result.size(); i++) {
			final String string = result.get(i);
			result.set(i, clean(string));
		}

		return result;
	}

	/**
	 * Removes CRLF, LF and NUL characters anywhere in the string, then trims both ends; for
	 * example " a\r\nb\0 " becomes "ab".
	 */
	static String clean(final String string) {
		return (string == null) ? "" : string.replace("\r\n", "")
				.replace("\n", "").replace("\0", "").trim();
	}

	/**
	 * Joins with '-' and writes null segments as empty ones, so join("a", "b", null) gives "a-b-";
	 * first must not be null, since the StringBuilder constructor rejects it.
	 */
	static String join(final String first, final String... rest) {
		final StringBuilder sb = new StringBuilder(first);

		for (final String segment : rest) {
			sb.append('-').append(
					(segment == null) ? "" : segment);
		}

		return sb.toString();
	}

	Frame(final Header header) {
		this.header = header;
	}

	/**
	 * The header built here has no size yet; write derives one from the body length.
	 */
	Frame(final FrameId frameId) {
		this.header = Header.HeaderBuilder.create(frameId, frameId.getFrameId()).build();
	}

	final void write(final OutputStream stream,
			final Id3Version version, final TagOptions tagOptions)
			throws IOException {
		final TagOutputStream out = new TagOutputStream(
				version.resolveEncoding(tagOptions.getEncoding()), tagOptions.getSingleByteCharset());

		// Unsynchronisation is used only for ID3v2.4. tagOptions.isCompressed decides whether this
		// frame is compressed.
		final boolean unsynchronised = (version == Id3Version.ID3V24)
				&& tagOptions.isUnsynchronise();
		final boolean compressed = tagOptions.isCompressed(this);

		// The body is written to its own stream first, so its length is known before the header is
		// sized; the header is then buffered separately and sent to the target ahead of the body.
		out.startFrame(unsynchronised, compressed);
		writeBody(out, version);
		out.endFrame();

		final Header.HeaderBuilder builder = Header.HeaderBuilder.createWithDataSize(
				header.getFrameId(), header.getIdString(), out.getFrameLength());
		// Flags are copied first so the following lines can override unsynchronised, compressed
		// and dataLength; an uncompressed frame always gets dataLength -1, even if the old header
		// had one.
		builder.copyFlags(header);
		builder.unsynchronised = unsynchronised;
		builder.compressed = compressed;
		builder.dataLength = (compressed) ? out.getUncompressedLength() : -1;
		final Header newHeader = builder.build();

		final TagOutputStream headerOut = new TagOutputStream(
				tagOptions.getEncoding(), tagOptions.getSingleByteCharset(), 16);
		newHeader.write(headerOut, version);
		headerOut.writeTo(stream);

		out.writeTo(stream);
	}

	public Header getHeader() {
		return header;
	}

	/**
	 * Equality and hash use only the id string, so two frames with the same id compare equal
	 * whatever their contents.
	 */
	@Override
	public int hashCode() {
		return header.getIdString().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		return (o instanceof Frame) && ((Frame) o).header
				.getIdString().equals(header.getIdString());
	}

	@Override
	public String toString() {
		return header.toString();
	}

	abstract void writeBody(TagOutputStream out, final Id3Version version)
			throws IOException;
}
