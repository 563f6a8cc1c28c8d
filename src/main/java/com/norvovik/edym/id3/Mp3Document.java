/*
 * Models an MP3 file's tags and audio layout. The constructor reads every ID3v2 tag and an
 * optional ID3v1 tag, and records the byte spans they cover. It then derives the untagged regions
 * between those spans and passes them to Mp3Info.probe for duration and bitrate. Edits go into a
 * lazily created Id3Tag.Builder, and reads prefer it over the stored tags. write and delete run
 * between beginWrite and endWrite, call verify, rewrite the file, then reset the expected size and
 * checksum, the tags and the regions, all under this object's monitor.
 */
package com.norvovik.edym.id3;

import com.norvovik.edym.metadata.BinaryValue;
import com.norvovik.edym.metadata.ErrorListener;
import com.norvovik.edym.metadata.FileUtil;
import com.norvovik.edym.metadata.LongPair;
import com.norvovik.edym.metadata.TagFile;
import com.norvovik.edym.metadata.TagKeyword;
import com.norvovik.edym.metadata.TextUtil;
import com.norvovik.edym.metadata.UnsupportedFeatureException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A MP3 file.
 * <p>
 * This implementation reads and writes ID3v1 and ID3v2 tags. Changes to the
 * ID3v2 tag are collected in an {@link Id3Tag.Builder builder}.
 * 
 */
public class Mp3Document extends TagFile {

	/**
	 * Determines whether MP3 processing is supported on the input by testing if
	 * it starts with an ID3v2 tag header or a MP3 synchronization bit pattern.
	 * 
	 * @param in
	 *            the input to test
	 * @return {@code true} if MP3 processing is supported
	 * @throws IOException
	 *             if any exception occurs reading from the file
	 */
	public static boolean isSupported(FileInputStream in) throws IOException {
		if (Id3Header.hasId3Header(in))
			return true;

		// try MP3 info:
		FileChannel channel = in.getChannel();
		// The sync test must see the file's first bytes, so the channel is rewound whatever the
		// header check read.
		channel.position(0);
		return Mp3Info.startsWithSync(channel);
	}

	/**
	 * Null until an edit or getBuilder; when set, it holds the pending tag and takes precedence
	 * over id3v2 and id3v1 for reads and writes.
	 */
	private Id3Tag.Builder builder;
	/**
	 * Offset and length pairs of the file not covered by any tag, in file order; these are the
	 * bytes copied when tags are rewritten or removed.
	 */
	private final List<LongPair> regions = new ArrayList<LongPair>();
	private final TagContext options;
	private Id3Tag id3v2;
	private Id3v1Tag id3v1;
	/**
	 * Null when the probe could not determine the audio data; the duration and bitrate getters
	 * then return -1.
	 */
	private final Mp3Info mp3Info;

	/**
	 * Creates a new {@code Mp3Document} from an existing abstract music file.
	 * 
	 * @param source
	 *            the source for the file to represent
	 * @param options
	 *            the options to use to read and write tags
	 * @param listener
	 *            the error listener to notify on verification check failures
	 * @throws UnsupportedFeatureException
	 *             if unsupported features are used
	 * @throws IOException
	 *             if any exception occurs reading from the file
	 */
	public Mp3Document(Source source, WriteOptions options, ErrorListener listener)
			throws UnsupportedFeatureException, IOException {
		super(source);

		this.options = options;
		String charset = options.getSingleByteCharset();
		FileInputStream in = source.openInputStream();
		try {
			List<LongPair> tagSpans = new ArrayList<LongPair>();

			FileChannel channel = in.getChannel();
			long size = channel.size();

			setExpected(size, computeChecksum(channel));
			// Rewinds after the checksum pass so tag parsing starts at offset 0.
			channel.position(0);

			// read ID3v2 tags
			List<Id3Tag> id3tags = Id3Tag.read(in, charset, listener);
			for (Id3Tag id3tag : id3tags) {
				Id3Header header = id3tag.getHeader();
				if (header == null)
					throw new AssertionError("Header is null in read file");
				long start = header.getStartOffset(), len = header.getTotalSize();
				tagSpans.add(new LongPair(start, len));
			}

			// Only the last ID3v2 tag becomes the editable tag, though the spans of all of them
			// are excluded from the regions.
			id3v2 = id3tags.isEmpty() ? null : id3tags.get(id3tags.size() - 1);

			// read ID3v1 tag
			id3v1 = Id3v1Tag.read(in, charset);
			if (id3v1 != null) {
				// The ID3v1 tag occupies the final TAG_SIZE bytes of the file.
				tagSpans.add(new LongPair(size - Id3v1Tag.TAG_SIZE, Id3v1Tag.TAG_SIZE));
			}

			// The gap scan below needs spans in ascending offset order.
			Collections.sort(tagSpans);

			// compute region bounds
			long index = 0;
			// Each gap before a span becomes a region. For spans (0,100) and (900,100) in a
			// 1000-byte file, index goes 0, then 100, then yields region (100,800), then 1000, so
			// no trailing region is added.
			for (Iterator<LongPair> iter = tagSpans.iterator(); iter.hasNext();) {
				LongPair start = iter.next();
				long first = start.getFirst();
				if (first > index) {
					regions.add(new LongPair(index, first - index));
				}
				index = first + start.getSecond();
			}
			if (size > index) {
				regions.add(new LongPair(index, size - index));
			}

			// Read MP3 data
			mp3Info = Mp3Info.probe(in.getChannel(), regions, options.isFullScan());
		}

		finally {
			in.close();
		}
	}

	/**
	 * Concatenates the regions in order into writeChannel. It copies the list under the lock so a
	 * concurrent write or delete cannot change it mid-loop.
	 */
	void writeRegions(WritableByteChannel writeChannel) throws IOException {
		List<LongPair> regions;
		synchronized (this) {
			regions = new ArrayList<LongPair>(this.regions);
		}

		// Write all regions
		FileChannel readChannel = source.openInputStream().getChannel();
		try {
			for (LongPair region : regions) {
				FileUtil.transferFully(readChannel, region.getFirst(), region.getSecond(),
						writeChannel);
			}
		}

		finally {
			readChannel.close();
		}
	}

	@Override
	public void delete() throws IOException {
		File temp = null;
		beginWrite();
		try {
			List<LongPair> regions;

			synchronized (this) {
				// With no tag there is nothing to strip; the return still reaches endWrite through
				// the finally block.
				if (id3v1 == null && id3v2 == null)
					return;
				else
					regions = new ArrayList<LongPair>(this.regions);
			}

			verify();

			// Determine new size
			long size = 0;
			try {
				boolean write;
				// A single region at offset 0 means the audio is a prefix of the file, so
				// truncating to its length drops the trailing tags without copying. A leading tag,
				// several regions or no region at all forces a rewrite through a temp file.
				if (regions.size() != 1 || regions.get(0).getFirst() > 0) {
					write = true;
				} else {
					// truncate channel if binary data is contiguous
					write = false;
					FileChannel channel = source.openChannel(false);
					try {
						channel.truncate(regions.get(0).getSecond());
					}

					catch (IOException e) {
						// fall back to rewriting
						write = true;
					}

					finally {
						channel.close();
					}

				}

				if (write) {
					temp = FileUtil.randomFile(options.getFile());
					FileChannel writeChannel = new FileOutputStream(temp).getChannel();
					try {
						writeRegions(writeChannel);
					}

					finally {
						writeChannel.close();
					}

					// Restore from temp
					FileUtil.copyToSource(temp, source);
				}
			}

			finally {
				// clean up temp if it exists
				if (temp != null) {
					// Runs whether or not copying succeeded, so the temp file does not outlive the
					// call.
					temp.delete();
				}
			}

			// Compute new size
			for (LongPair region : regions) {
				// The file now holds exactly the concatenated regions, so its size is their summed
				// lengths.
				size += region.getSecond();
			}

			Stamp stamp = snapshot();
			synchronized (this) {
				setExpected(stamp.size, stamp.checksum);
				id3v1 = null;
				id3v2 = null;
				builder = null;

				this.regions.clear();
				// After stripping, the whole file is audio, as one region starting at 0.
				this.regions.add(new LongPair(0, size));
			}
		}

		finally {
			endWrite();
		}
	}

	@Override
	public void write() throws IOException {
		Id3Tag tag = null;
		TagOptions tagOptions = options.getTagOptions();
		beginWrite();
		try {
			synchronized (this) {
				Id3Version version = tagOptions.resolveVersion(id3v2);

				// convert the tag to write to file
				if (this.builder != null) {
					tag = this.builder.build()
							.convertTo(version);
				} else if (id3v2 != null) {
					tag = id3v2.convertTo(version);
				} else if (id3v1 != null) {
					tag = id3v1.convertTo(version);
				}
			}
			// An untagged file with no edits is left untouched.
			if (tag == null)
				return;

			verify();
			File temp = FileUtil.randomFile(options.getFile());
			Id3Tag writtenTag = tag.write(this, temp, tagOptions);
			Id3Header header = writtenTag.getHeader();
			if (header == null) {
				throw new AssertionError("Header cannot be null after writing to a file");
			}
			int size = header.getTotalSize();
			TagFile.Stamp stamp = snapshot();
			synchronized (this) {
				setExpected(stamp.size, stamp.checksum);
				this.id3v2 = writtenTag;
				this.id3v1 = null;
				this.builder = null;

				regions.clear();
				// The new layout is the written tag at offset 0 followed by audio. For a 2048-byte
				// tag in a 10000-byte file, the region is (2048, 7952).
				regions.add(new LongPair(size, stamp.size - size));
			}

		}

		finally {
			endWrite();
		}
	}

	@Override
	public String getValueString(TagKeyword keyword) {
		return TextUtil.join(getValues(keyword), "; ");
	}

	@Override
	public synchronized List<String> getValues(TagKeyword keyword) {
		List<String> values;
		if (builder == null && id3v2 == null) {
			if (id3v1 != null) {
				String value = id3v1.getValueString(keyword);
				values = value == null ? Collections.<String> emptyList()
						: Collections.singletonList(value);
			} else {
				values = Collections.emptyList();
			}
		} else {
			values = keyword.readValues(builder == null ? id3v2 : builder.build());
		}

		return values;
	}

	@Override
	public void setValues(TagKeyword keyword, List<String> values) {
		// The version is resolved before taking the lock, because currentVersion takes the lock
		// itself.
		Id3Version version = currentVersion();
		synchronized (this) {
			ensureBuilder(version);
			if (builder == null)
				throw new AssertionError("Builder is still null");

			// The frame targets the builder's version, which ensureBuilder has just set. Frames of
			// the same id are removed first so the new frame replaces them; if the keyword has no
			// id in this version, the frame is only added.
			Frame frame = keyword.createFrame(builder.getVersion(), values);
			FrameId id = keyword.findFrameId(builder.getVersion());
			if (id != null) {
				builder.removeFrameType(id);
			}

			builder.addFrame(frame);
		}
	}

	@Override
	public void clearKeyword(TagKeyword keyword) {
		Id3Version version = currentVersion();
		synchronized (this) {
			ensureBuilder(version);
			if (builder == null)
				throw new AssertionError("Builder is still null");

			// The builder is still created even when the keyword maps to no frame id and nothing
			// is removed.
			FrameId id = keyword.findFrameId(builder.getVersion());
			if (id != null) {
				builder.removeFrameType(id);
			}
		}
	}

	@Override
	public Set<TagKeyword> getKeywords() {
		// Only keywords whose frame id exists and is supported in the resolved version are listed.
		Set<TagKeyword> set = EnumSet.noneOf(TagKeyword.class);
		Id3Version version = currentVersion();
		for (TagKeyword keyword : TagKeyword.values()) {
			FrameId id = keyword.findFrameId(version);
			if (id != null && id.isSupportedIn(version)) {
				set.add(keyword);
			}
		}
		return set;
	}

	@Override
	public boolean acceptsValues(TagKeyword keyword, List<String> values) {
		FrameId id = keyword.findFrameId(currentVersion());
		if (id == null || id.getValueType() == null)
			return false;

		// Every value must be accepted by the frame's value type; an empty list is accepted.
		for (Iterator<String> iter = values.iterator(); iter.hasNext();) {
			if (!id.getValueType()
					.accepts(iter.next()))
				return false;
		}
		return true;
	}

	@Override
	public synchronized boolean isComplete() {
		// Defers to the ID3v2 tag when present; otherwise complete only when there is no ID3v1 tag
		// either.
		return id3v2 != null ? id3v2.isComplete() : id3v1 == null;
	}

	@Override
	public Set<String> getImageMimeTypes() {
		return AttachedPictureFrame.IMAGE_MIME_TYPES;
	}

	@Override
	public synchronized Collection<String> getPictureKeys() {
		return builder != null ? Collections.unmodifiableSet(builder.getPictures()
				.keySet()) : id3v2 != null ? Collections.unmodifiableSet(id3v2.getPictures()
						.keySet()) : Collections.<String> emptyList();
	}

	@Override
	public synchronized BinaryValue getPicture(String id) {
		return builder != null ? builder.getPictures()
				.get(id) : id3v2 != null ? id3v2.getPictures()
						.get(id) : null;
	}

	@Override
	public String addPicture(byte[] data, String mimeType) {
		Id3Version version = currentVersion();
		synchronized (this) {
			ensureBuilder(version);
			if (builder == null)
				throw new AssertionError("Builder is still null");

			// New pictures get type OTHER and an empty description. The returned key is the one
			// getPicture and removePicture take.
			AttachedPictureFrame frame = new AttachedPictureFrame(data, 0,
					data.length, mimeType, AttachedPictureFrame.PictureType.OTHER, "");
			builder.addFrame(frame);
			return frame.getKey();
		}
	}

	@Override
	public void removePicture(String id) {
		Id3Version version = currentVersion();
		synchronized (this) {
			ensureBuilder(version);
			if (builder == null)
				throw new AssertionError("Builder is still null");

			builder.removePicture(id);
		}
	}

	@Override
	public synchronized boolean hasUnsavedEdits() {
		// With no stored ID3v2 tag, any non-empty builder counts as an edit; otherwise the built
		// tag must differ from the stored one.
		return builder != null && (id3v2 != null || !builder.isEmpty())
				&& !builder.build()
						.equals(id3v2);
	}

	@Override
	public synchronized void discardEdits() {
		// Reads then fall back to the stored tags.
		builder = null;
	}

	@Override
	public synchronized boolean isUntagged() {
		return (builder == null || builder.isEmpty()) && (id3v2 == null || !id3v2.hasFrames())
				&& id3v1 == null;
	}

	/**
	 * An existing builder is retargeted to the version; otherwise one is seeded from the converted
	 * ID3v2 tag, else the ID3v1 tag, else left empty.
	 */
	private synchronized void ensureBuilder(Id3Version version) {
		if (builder != null) {
			builder = builder.withVersion(version);
		} else if (id3v2 != null) {
			builder = new Id3Tag.Builder(version, id3v2.convertTo(version));
		} else if (id3v1 != null) {
			builder = new Id3Tag.Builder(version, id3v1.convertTo(version));
		} else {
			builder = new Id3Tag.Builder(version, null);
		}
	}

	/**
	 * Lazy-initializes a tag builder and returns it.
	 * 
	 * @return the lazy-initialized tag builder
	 */
	public Id3Tag.Builder getBuilder() {
		// Returns the live builder, so changes made to it count as pending edits.
		Id3Version version = currentVersion();
		synchronized (this) {
			ensureBuilder(version);
			if (builder == null)
				throw new AssertionError("Builder is still null");

			return builder;
		}
	}

	private Id3Version currentVersion() {
		TagOptions tagOptions = options.getTagOptions();
		synchronized (this) {
			// Reads id3v2 under the lock because write and delete replace it.
			return tagOptions.resolveVersion(id3v2);
		}
	}

	@Override
	public int getDurationMillis() {
		return mp3Info == null ? -1 : mp3Info.getDurationMillis();
	}

	@Override
	public int getBitrate() {
		return mp3Info == null ? -1 : mp3Info.getKbps();
	}

	public synchronized Id3v1Tag getId3v1Tag() {
		return id3v1;
	}

	public synchronized Id3Tag getId3v2Tag() {
		return id3v2;
	}

	public synchronized List<LongPair> getRegions() {
		return Collections.unmodifiableList(regions);
	}

}
