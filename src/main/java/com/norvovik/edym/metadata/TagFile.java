/*
 * Base for a tagged audio file reached through a Source, which opens the bytes as a stream or as a
 * writable channel. Subclasses record the file's size and CRC32 checksum with setExpected, for
 * instance from a snapshot, and later call verify to detect that the file has changed since. Both
 * verify and snapshot use computeChecksum, which reads the whole file from position zero.
 * beginWrite and endWrite bracket a write so that a second overlapping write fails at once. The
 * abstract methods define the tag editing operations each format implements.
 */
package com.norvovik.edym.metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * A tagged MP3 file or MP4 file.
 */
public abstract class TagFile {
	/**
	 * Abstracts where the bytes live: a read stream, a read-write channel that can be emptied
	 * first, and a path used for display.
	 */
	public interface Source {
		FileInputStream openInputStream() throws FileNotFoundException;

		FileChannel openChannel(boolean truncate) throws IOException;

		String getPath();
	}

	public static Source fileSource(final File file) {
		return new Source() {
			@Override
			public FileInputStream openInputStream()
					throws FileNotFoundException {
				return new FileInputStream(file);
			}

			@Override
			public FileChannel openChannel(boolean truncate) throws IOException {
				// Mode rw opens for reading and writing and creates the file if it is absent; the
				// caller owns the returned channel and must close it.
				RandomAccessFile ra = new RandomAccessFile(file, "rw");
				FileChannel channel = ra.getChannel();
				// A truncate request empties the file so the caller can write fresh contents.
				if (truncate) {
					channel.truncate(0L);
				}
				return channel;
			}

			@Override
			public String getPath() {
				return file.getPath();
			}
		};
	}

	protected static long computeChecksum(FileChannel channel)
			throws IOException {
		// Rewinds first because the channel may already have been read, and the checksum must
		// cover the whole file.
		channel.position(0L);
		Checksum checksum = new CRC32();
		ByteBuffer bb = ByteBuffer.allocate(8192);
		while (true) {
			((Buffer) bb).clear();
			// A negative count marks the end of the stream; a zero-byte read just goes round
			// again.
			if (channel.read(bb) < 0) {
				break;
			}
			((Buffer) bb).flip();
			// Reads straight from the heap buffer's backing array; after flip, remaining is the
			// number of bytes just read.
			checksum.update(bb.array(), bb.arrayOffset(), bb.remaining());
		}
		return checksum.getValue();
	}

	/**
	 * Size and checksum captured together; the private constructor means only snapshot creates
	 * them.
	 */
	public static final class Stamp {
		public final long size;
		public final long checksum;

		private Stamp(long size, long checksum) {
			this.size = size;
			this.checksum = checksum;
		}
	}

	protected final Source source;
	private long expectedSize;
	private long expectedChecksum;
	/**
	 * Set between beginWrite and endWrite; guarded by this object's monitor, as the other
	 * synchronized methods are.
	 */
	private boolean writing;

	protected TagFile(Source source) {
		this.source = source;
	}

	/**
	 * Throws IllegalStateException if a write is already in progress, so endWrite must run after
	 * every successful beginWrite, including when the write throws.
	 */
	protected synchronized void beginWrite() {
		if (writing) {
			throw new IllegalStateException("Currently writing changes");
		}
		writing = true;
	}

	protected synchronized void endWrite() {
		writing = false;
	}

	/**
	 * Both expected fields start at zero, so a call before setExpected passes only for an empty
	 * file, whose CRC32 is zero.
	 */
	protected synchronized void verify() throws IOException {
		FileInputStream fis = this.source.openInputStream();
		try {
			FileChannel channel = fis.getChannel();
			long actualSize = channel.size();
			// Size is compared first because it is cheap; the full-file checksum is computed only
			// when the sizes agree.
			if (this.expectedSize != actualSize) {
				throw new FileSizeMismatchException(this.expectedSize,
						actualSize);
			}
			long actualChecksum = computeChecksum(channel);
			if (this.expectedChecksum != actualChecksum) {
				throw new ChecksumMismatchException(this.expectedChecksum,
						actualChecksum);
			}
		} finally {
			fis.close();
		}
	}

	/**
	 * Not synchronized, unlike verify; closing the channel also closes the stream it came from.
	 */
	protected Stamp snapshot() throws IOException {
		FileChannel channel = this.source.openInputStream().getChannel();
		try {
			long actualSize = channel.size();
			long actualChecksum = computeChecksum(channel);
			return new Stamp(actualSize, actualChecksum);
		} finally {
			channel.close();
		}
	}

	/**
	 * Sets the size and checksum that <code>verify()</code> expects the file
	 * to have.
	 * 
	 * @param expectedSize
	 *            the expected number of bytes in the file
	 * @param expectedChecksum
	 *            the expected CRC32 checksum of the file
	 * @see java.util.zip.CRC32
	 * @see #computeChecksum(FileChannel)
	 */
	protected synchronized void setExpected(long expectedSize,
			long expectedChecksum) {
		this.expectedSize = expectedSize;
		this.expectedChecksum = expectedChecksum;
	}

	public Source getSource() {
		return source;
	}

	public abstract boolean hasUnsavedEdits();

	public abstract int getDurationMillis();

	public abstract int getBitrate();

	public abstract Set<String> getImageMimeTypes();

	public abstract Set<TagKeyword> getKeywords();

	public abstract String getValueString(TagKeyword keyword);

    public abstract List<String> getValues(TagKeyword keyword);

	public abstract boolean acceptsValues(TagKeyword keyword, List<String> values);

	public abstract void setValues(TagKeyword keyword, List<String> values);

	public abstract void clearKeyword(TagKeyword keyword);

	public abstract void discardEdits();

    public abstract Collection<String> getPictureKeys();

    public abstract String addPicture(byte[] bytes, String mimeType);

	public abstract BinaryValue getPicture(String key);

    public abstract void removePicture(String key);

	public abstract boolean isComplete();

	public abstract boolean isUntagged();

	public abstract void write() throws IOException;

	public abstract void delete() throws IOException;

	@Override
	public String toString() {
		return source.getPath();
	}
}
