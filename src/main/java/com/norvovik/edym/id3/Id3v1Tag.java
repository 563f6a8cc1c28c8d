package com.norvovik.edym.id3;

import com.norvovik.edym.metadata.FileUtil;
import com.norvovik.edym.metadata.TagKeyword;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Collections;

/**
 * An ID3v1 or ID3v1.1 tag, held in the last 128 bytes of a file.
 */
public final class Id3v1Tag {

	/**
	 * The ID3v1 genre names, indexed by genre number, with the Winamp extensions from 80 on.
	 */
	public static final String[] GENRES = {
		"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge",
		"Hip-Hop", "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B",
		"Rap", "Reggae", "Rock", "Techno", "Industrial", "Alternative", "Ska",
		"Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient",
		"Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical",
		"Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
		"AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative",
		"Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic", "Darkwave",
		"Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream",
		"Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap",
		"Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave",
		"Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi", "Tribal",
		"Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll",
		"Hard Rock",
		// Winamp extensions
		"Folk", "Folk-Rock", "National Folk", "Swing", "Fast Fusion", "Bebob",
		"Latin", "Revival", "Celtic", "Bluegrass", "Avantgarde", "Gothic Rock",
		"Progressive Rock", "Psychedelic Rock", "Symphonic Rock", "Slow Rock",
		"Big Band", "Chorus", "Easy Listening", "Acoustic", "Humour", "Speech",
		"Chanson", "Opera", "Chamber Music", "Sonata", "Symphony", "Booty Bass",
		"Primus", "Porn Groove", "Satire", "Slow Jam", "Club", "Tango", "Samba",
		"Folklore", "Ballad", "Power Ballad", "Rhythmic Soul", "Freestyle",
		"Duet", "Punk Rock", "Drum Solo", "A capella", "Euro-House",
		"Dance Hall", "Goa", "Drum & Bass", "Club-House", "Hardcore", "Terror",
		"Indie", "BritPop", "Afro-Punk", "Polsk Punk", "Beat",
		"Christian Gangsta Rap", "Heavy Metal", "Black Metal", "Crossover",
		"Contemporary Christian", "Christian Rock", "Merengue", "Salsa",
		"Thrash Metal", "Anime", "JPop", "Synthpop", "Abstract", "Art Rock",
		"Baroque", "Bhangra", "Big Beat", "Breakbeat", "Chillout", "Downtempo",
		"Dub", "EBM", "Eclectic", "Electro", "Electroclash", "Emo",
		"Experimental", "Garage", "Global", "IDM", "Illbient", "Industro-Goth",
		"Jam Band", "Krautrock", "Leftfield", "Lounge", "Math Rock",
		"New Romantic", "Nu-Breakz", "Post-Punk", "Post-Rock", "Psytrance",
		"Shoegaze", "Space Rock", "Trop Rock", "World Music", "Neoclassical",
		"Audiobook", "Audio Theatre", "Neue Deutsche Welle", "Podcast",
		"Indie Rock", "G-Funk", "Dubstep", "Garage Rock", "Psybient"
	};

	static final int TAG_SIZE = 128;

	/**
	 * Reads the tag from the last 128 bytes of the input.
	 *
	 * @param charset
	 *            the charset name of the text fields
	 * @return the tag, or {@code null} if the input does not end with one
	 */
	static Id3v1Tag read(FileInputStream in, String charset) throws IOException {
		FileChannel channel = in.getChannel();
		long size = channel.size();
		// A file shorter than 128 bytes cannot hold a tag, so it has none.
		if (size < TAG_SIZE) {
			return null;
		}
		channel.position(size - TAG_SIZE);
		ByteBuffer buffer = ByteBuffer.allocate(TAG_SIZE);
		if (!FileUtil.tryReadFully(channel, buffer)) {
			return null;
		}
		byte[] data = buffer.array();
		if (data[0] != 'T' || data[1] != 'A' || data[2] != 'G') {
			return null;
		}

		// An unknown charset name makes Charset.forName throw rather than return null.
		Charset cs = Charset.forName(charset);
		// ID3v1.1 takes the last byte of the comment for the track, after a $00
		boolean v11 = (data[125] == 0) && (data[126] != 0);
		// The field offsets are: title 3, artist 33, album 63, year 93 (4 bytes), comment 97,
		// track 126 in v1.1, genre 127. A track byte of 0 is read as plain ID3v1, and the comment
		// then still ends at the $00 at byte 125.
		return new Id3v1Tag(v11 ? Id3v1Revision.ID3V11 : Id3v1Revision.ID3V1,
				readText(data, 3, 30, cs), readText(data, 33, 30, cs),
				readText(data, 63, 30, cs), readText(data, 93, 4, cs),
				readText(data, 97, v11 ? 28 : 30, cs),
				v11 ? (data[126] & 0xFF) : 0, data[127] & 0xFF);
	}

	/**
	 * Decodes a field up to its first $00, trimmed.
	 */
	private static String readText(byte[] data, int offset, int length, Charset charset) {
		// The field ends at its first $00 or its full length, and bytes after a $00 are ignored.
		// The trim then drops space padding.
		int end = offset;
		while (end < offset + length && data[end] != 0) {
			end++;
		}
		return new String(data, offset, end - offset, charset).trim();
	}

	private final Id3v1Revision version;
	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String comment;
	/** The track number, or 0 if there is none. */
	private final int track;
	private final int genre;

	private Id3v1Tag(Id3v1Revision version, String title, String artist, String album,
			String year, String comment, int track, int genre) {
		this.version = version;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.comment = comment;
		this.track = track;
		this.genre = genre;
	}

	public Id3v1Revision getVersion() {
		return version;
	}

	/**
	 * Returns the value of the given keyword, or {@code null} if the tag has no value for it.
	 */
	public String getValueString(TagKeyword keyword) {
		String value;
		switch (keyword) {
			case TITLE:
				value = title;
				break;
			case ARTIST:
				value = artist;
				break;
			case ALBUM:
				value = album;
				break;
			case YEAR:
				value = year;
				break;
			case COMMENT:
				value = comment;
				break;
			case TRACK_NUMBER:
				// A track of 0 means there is none, so it gives null rather than "0".
				value = (track > 0) ? String.valueOf(track) : null;
				break;
			case GENRE:
				// The genre byte runs from 0 to 255. A number at or past the end of the table
				// gives null.
				value = (genre < GENRES.length) ? GENRES[genre] : null;
				break;
			default:
				value = null;
				break;
		}
		// Empty fields give null, so callers see a single form of "no value".
		return ((value == null) || value.isEmpty()) ? null : value;
	}

	/**
	 * Returns an ID3v2 tag of the given version with a frame for each value of this tag that the
	 * version's frame accepts.
	 */
	public Id3Tag convertTo(Id3Version version) {
		Id3Tag.Builder builder = new Id3Tag.Builder(version, null);
		for (TagKeyword keyword : TagKeyword.values()) {
			String value = getValueString(keyword);
			FrameId frameId = keyword.findFrameId(version);
			// A value is dropped without notice if the version has no frame for its keyword, or if
			// the frame's value type rejects it.
			if ((value != null) && (frameId != null) && (frameId.getValueType() != null)
					&& frameId.getValueType().accepts(value)) {
				builder.addFrame(keyword.createFrame(version,
						Collections.singletonList(value)));
			}
		}
		return builder.build();
	}
}
