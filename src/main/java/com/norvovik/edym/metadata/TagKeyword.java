/*
 * Names each editable tag field and maps it to the ID3 frame ids and the MP4 atom types that store
 * it, plus a custom name for keywords stored in AtomType.CUSTOM_FIELD. For ID3, findFrameId picks
 * the first listed frame id that is writable in a given version. createFrame uses that id to build
 * a frame from text values, and readValues uses it to look up a text frame. COMMENT, LYRICS and
 * RATING override readValues because their frames are not read as text frames.
 */
package com.norvovik.edym.metadata;

import com.norvovik.edym.box.AtomType;
import com.norvovik.edym.id3.CommentFrame;
import com.norvovik.edym.id3.Frame;
import com.norvovik.edym.id3.FrameId;
import com.norvovik.edym.id3.FrameKind;
import com.norvovik.edym.id3.Id3Tag;
import com.norvovik.edym.id3.Id3Version;
import com.norvovik.edym.id3.PopularimeterFrame;
import com.norvovik.edym.id3.TextFrame;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public enum TagKeyword {
	TRACK_NUMBER(FrameId.TRCK, AtomType.TRACK_NUMBER),
	TITLE(FrameId.TIT2, AtomType.TITLE),
	ARTIST(FrameId.TPE1, AtomType.ARTIST),
	ALBUM(FrameId.TALB, AtomType.ALBUM),
	/**
	 * Lists two frame ids in order, so a version that can write TYER uses it, and otherwise TDRL
	 * is tried.
	 */
	YEAR(Arrays.asList(FrameId.TYER, FrameId.TDRL),
			Collections.singletonList(AtomType.YEAR), null),
	/**
	 * Only the text of the first comment frame is returned. Any other comments are dropped.
	 */
	COMMENT(FrameId.COMM, AtomType.COMMENT) {
        @Override
        public List<String> readValues(Id3Tag tag) {
            Collection<CommentFrame> comments = tag.getComments().values();
            if (comments.isEmpty()) {
                return Collections.emptyList();
            }
            return Collections.singletonList(comments.iterator().next().getText());
        }
    },
	/**
	 * One ID3 frame but two MP4 atom types; getFields returns both.
	 */
	GENRE(Collections.singletonList(FrameId.TCON), Arrays.asList(AtomType.GENRE,
            AtomType.GENRE_ID3), null),
	COMPOSER(FrameId.TCOM, AtomType.COMPOSER),
	GROUPING(FrameId.TIT1, AtomType.GROUPING),
	/**
	 * The custom name tells this keyword apart from the others that share AtomType.CUSTOM_FIELD:
	 * CONDUCTOR, REMIXER, MOOD and RATING.
	 */
	LYRICIST(FrameId.TEXT, AtomType.CUSTOM_FIELD, "Lyricist"),
	ALBUM_ARTIST(FrameId.TPE2, AtomType.ALBUM_ARTIST),
	CONDUCTOR(FrameId.TPE3, AtomType.CUSTOM_FIELD, "Conductor"),
	REMIXER(FrameId.TPE4, AtomType.CUSTOM_FIELD, "Remixer"),
	DISC_NUMBER(FrameId.TPOS, AtomType.DISC_NUMBER),
	TEMPO(FrameId.TBPM, AtomType.TEMPO),
	MOOD(FrameId.TMOO, AtomType.CUSTOM_FIELD, "Mood"),
	COPYRIGHT(FrameId.TCOP, AtomType.COPYRIGHT),
	ENCODER(FrameId.TENC, AtomType.ENCODER),
	LYRICS(FrameId.USLT, AtomType.LYRICS) {
	    @Override
        public List<String> readValues(Id3Tag tag) {
            // Reads lyrics frames through the same CommentFrame type, returning only the first
            // text.
            Collection<CommentFrame> comments = tag.getLyrics().values();
            if (comments.isEmpty()) {
                return Collections.emptyList();
            }
            return Collections.singletonList(comments.iterator().next().getText());
        }
    },
	RATING(FrameId.POPM, AtomType.CUSTOM_FIELD, "Rating") {
	    @Override
        public List<String> readValues(Id3Tag tag) {
	        // Only the popularimeter stored under this one fixed key is read, so ratings under any
	        // other key give an empty list; a found rating becomes its decimal string.
	        PopularimeterFrame frame = tag.getPopularimeters().get("Windows Media Player 9 Series");
	        return frame == null ? Collections.<String>emptyList() :  Collections.singletonList(String.valueOf(frame.getRating()));
	    }
	};

	private final List<FrameId> frameIds;
	private final List<AtomType> fields;
	private final String customName;

	TagKeyword(FrameId frameId, AtomType field) {
		this(frameId, field, null);
	}

	TagKeyword(FrameId frameId, AtomType field, String customName) {
		this(Collections.singletonList(frameId), Collections.singletonList(field), customName);
	}

	/**
	 * Stores the lists as given; getFields hands out fields only through a read-only view.
	 */
	TagKeyword(List<FrameId> frameIds, List<AtomType> fields,
			String customName) {
		this.frameIds = frameIds;
		this.fields = fields;
		this.customName = customName;
	}

	/**
	 * Throws IllegalArgumentException when no listed frame id is writable in the version;
	 * otherwise the frame id's value type builds the frame from the strings.
	 */
	public Frame createFrame(Id3Version version, List<String> values) {
        FrameId frameId = findFrameId(version);
        if (frameId == null) {
            throw new IllegalArgumentException(
                    "This frame type is not supported in " + version);
        }

        FrameKind category = frameId.getValueType();
        if (category == null) {
            throw new AssertionError("Category has not been set for keyword " + this);
        }
        return category.createFromText(version, frameId, values);
	}

	/**
	 * Returns null when no id fits; the order of frameIds sets the preference.
	 */
	public FrameId findFrameId(Id3Version version) {
        for (FrameId frameId : frameIds) {
            if (frameId.isWritableIn(version)) {
                return frameId;
            }
        }
        return null;
    }

    public List<String> readValues(Id3Tag tag) {
        // A missing frame gives an empty list rather than null.
        TextFrame textFrame = tag.getTextFrames().get(findFrameId(tag.getVersion()));
        return textFrame == null ? Collections.<String>emptyList() : textFrame.getValues();
	}


	public List<AtomType> getFields() {
		return Collections.unmodifiableList(fields);
	}

	public String getCustomName() {
		// Null unless the keyword was declared with a custom name.
		return customName;
	}
}
