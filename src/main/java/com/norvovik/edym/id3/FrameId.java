/*
 * Maps each four-character ID3v2 frame identifier to the kind of value its body holds, whether it
 * may carry several values, and two sets of tag versions: those where it is supported and those
 * where it may be written. Entries built without a version collection have an empty supported set,
 * and entries that name no writable versions are writable in every Id3Version. fromFrameId turns
 * an identifier string into its constant, and callers can then use the accessors to choose a value
 * kind and check the version before writing.
 */
package com.norvovik.edym.id3;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Corresponds to a frame identifier byte sequence for an ID3v2.x tag.
 * 
 */
public enum FrameId {

	/**
	 * A Collection as the fourth argument selects the five-argument constructor with no varargs,
	 * so TRCK is supported only in ID3V24 but writable in every version.
	 */
	TRCK("TRCK", FrameKind.TEXT_TWO_NUMBERS, false, Collections.singleton(Id3Version.ID3V24)),
	TIT2("TIT2", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24)),
	/**
	 * The Arrays.asList form marks the frame as supported in both ID3V23 and ID3V24.
	 */
	TPE1("TPE1", FrameKind.TEXT, true, Arrays.asList(Id3Version.ID3V23, Id3Version.ID3V24)),
	TALB("TALB", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24)),
	/**
	 * With no version arguments at all, COMM gets an empty supported set, so isSupportedIn is
	 * false for every version, while isWritableIn is true for every version.
	 */
	COMM("COMM", FrameKind.INTERNATIONALIZED_TEXT, true),
	TCON("TCON", FrameKind.TEXT, true, Arrays.asList(Id3Version.ID3V23, Id3Version.ID3V24)),
	TCOM("TCOM", FrameKind.TEXT, true, Arrays.asList(Id3Version.ID3V23, Id3Version.ID3V24)),	
	TIT1("TIT1", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24)),
	TEXT("TEXT", FrameKind.TEXT, true, Arrays.asList(Id3Version.ID3V23, Id3Version.ID3V24)),
	TPE2("TPE2", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24)),
	TPE3("TPE3", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24)),
	TPE4("TPE4", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24)),
	TPOS("TPOS", FrameKind.TEXT_TWO_NUMBERS, false, Collections.singleton(Id3Version.ID3V24)),
	TBPM("TBPM", FrameKind.TEXT_NUMBERS, false, Collections.singleton(Id3Version.ID3V24)),
	TCOP("TCOP", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24)),
	USLT("USLT", FrameKind.INTERNATIONALIZED_TEXT, true),
	TENC("TENC", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24)),
	
	/**
	 * A null kind means getValueType returns null for this frame, so any caller that switches on
	 * the kind must handle null.
	 */
	AENC("AENC", null, false),
	APIC("APIC", FrameKind.PICTURE, false),
	COMR("COMR", null, false),
	ENCR("ENCR", null, false),
	ETCO("ETCO", null, false),
	GEOB("GEOB", null, false),
	GRID("GRID", null, false),
	LINK("LINK", null, false),
	MCDI("MCDI", null, false),
	MLLT("MLLT", null, false),
	OWNE("OWNE", null, false),
	PRIV("PRIV", null, false),
	PCNT("PCNT", FrameKind.PLAY_COUNTER, false),
	POPM("POPM", FrameKind.POPULARIMETER, false),
	POSS("POSS", null, false),
	RBUF("RBUF", null, false),
	RVRB("RVRB", null, false),
	SYLT("SYLT", null, false), // SynchronizedLyrics
	SYTC("SYTC", null, false), // SynchronizedTempoCodes
	TDLY("TDLY", FrameKind.TEXT, false, Collections.singleton(Id3Version.ID3V24)), // PlaylistDelay
	TFLT("TFLT", FrameKind.TEXT, false, Collections.singleton(Id3Version.ID3V24)), // FileType
	TIT3("TIT3", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24)), // SubtitleOrRefinementDescription
	TKEY("TKEY", FrameKind.TEXT_NOTE, false, Collections.singleton(Id3Version.ID3V24)), // InitialKey
	TLAN("TLAN", FrameKind.TEXT_LANGUAGE, false, Collections.singleton(Id3Version.ID3V24)), // LanguageCode
	TLEN("TLEN", FrameKind.TEXT_NUMBERS, false, Collections.singleton(Id3Version.ID3V24)), // Length
	TMED("TMED", FrameKind.TEXT, false, Collections.singleton(Id3Version.ID3V24)), // MediaType
	TOAL("TOAL", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24)), // OriginalAlbum
	TOFN("TOFN", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24)), // OriginalFileName	
	TOLY("TOLY", FrameKind.TEXT, true, Arrays.asList(Id3Version.ID3V23, Id3Version.ID3V24)), // OriginalLyricist
	TOPE("TOPE", FrameKind.TEXT, true, Arrays.asList(Id3Version.ID3V23, Id3Version.ID3V24)), // OriginalArtist
	TOWN("TOWN", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24)), // FileOwner
	TPUB("TPUB", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24)), // RecordLabel
	TRSN("TRSN", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24)), // InternetRadioName
	TRSO("TRSO", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24)), // InternetRadioOwner
	TSRC("TSRC", FrameKind.TEXT_NUMBERS, false, Collections.singleton(Id3Version.ID3V24)), // ISRC
	TSSE("TSSE", FrameKind.TEXT, false, Collections.singleton(Id3Version.ID3V24)), // EncodedWith
	TXXX("TXXX", FrameKind.CUSTOM_TEXT, true, Collections.singleton(Id3Version.ID3V24)), // CustomText
	UFID("UFID", null, false),
	USER("USER", null, false), // TermsOfUse

	// The following are URL frames
	WCOM("WCOM", FrameKind.URL, false),
	WCOP("WCOP", FrameKind.URL, false),
	WOAF("WOAF", FrameKind.URL, false),
	WOAR("WOAR", FrameKind.URL, false),
	WOAS("WOAS", FrameKind.URL, false),
	WORS("WORS", FrameKind.URL, false),
	WPAY("WPAY", FrameKind.URL, false),
	WPUB("WPUB", FrameKind.URL, false),
	WXXX("WXXX", FrameKind.CUSTOM_URL, false), // CustomURL
	
	// These are the tags that are unique to ID3v2.3

	EQUA("EQUA", null, false, Id3Version.ID3V23), // Equalization
	IPLS("IPLS", null, false, Id3Version.ID3V23), // InvolvedPeople
	RVAD("RVAD", null, false, Id3Version.ID3V23), // RelativeVolumeAdjustment

	TDAT("TDAT", FrameKind.TEXT_DAY_MONTH, false, Id3Version.ID3V23), // Date
	TIME("TIME", FrameKind.TEXT_HOUR_MINUTE, false, Id3Version.ID3V23), // Time
	TORY("TORY", FrameKind.TEXT_YEAR, false, Id3Version.ID3V23), // OriginalReleaseYear
	TRDA("TRDA", FrameKind.TEXT, false, Id3Version.ID3V23), //RecordingDate
	TSIZ("TSIZ", FrameKind.TEXT_NUMBERS, false, Id3Version.ID3V23), // Size
	TYER("TYER", FrameKind.TEXT_YEAR, false, Id3Version.ID3V23), // Year
	
	// These are the tags added for ID3v2.4
	
	ASPI("ASPI", null, false, Id3Version.ID3V24), // AudioSeekPointIndex
	EQU2("EQU2", null, false, Id3Version.ID3V24), // Equalisation2
	RVA2("RVA2", null, false, Id3Version.ID3V24), // RelativeVolumeAdjustment2
	SEEK("SEEK", FrameKind.SEEK, false, Id3Version.ID3V24), // Seek
	SIGN("SIGN", null, false, Id3Version.ID3V24), // Signature

	/**
	 * Passing both a collection and a vararg restricts support and writing to ID3V24, so the frame
	 * is neither supported nor writable in ID3V23.
	 */
	TDEN("TDEN", FrameKind.TEXT_FULL_DATE, false, Collections.singleton(Id3Version.ID3V24), Id3Version.ID3V24), // EncodingTime
	TDOR("TDOR", FrameKind.TEXT_FULL_DATE, false, Collections.singleton(Id3Version.ID3V24), Id3Version.ID3V24), // OriginalReleaseTime
	TDRC("TDRC", FrameKind.TEXT_FULL_DATE, false, Collections.singleton(Id3Version.ID3V24), Id3Version.ID3V24), // RecordingTime	
	TDRL("TDRL", FrameKind.TEXT_FULL_DATE, false, Collections.singleton(Id3Version.ID3V24), Id3Version.ID3V24), // ReleaseTime
	TDTG("TDTG", FrameKind.TEXT_FULL_DATE, false, Collections.singleton(Id3Version.ID3V24), Id3Version.ID3V24), // TaggingTime
	TIPL("TIPL", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24), Id3Version.ID3V24), // InvolvedPeopleList
	TMCL("TMCL", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24), Id3Version.ID3V24), // MusicianCreditsList
	TMOO("TMOO", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24), Id3Version.ID3V24), // Mood
	TPRO("TPRO", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24), Id3Version.ID3V24), // ProducedNotice
	TSOA("TSOA", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24), Id3Version.ID3V24), // AlbumSortOrder
	TSOP("TSOP", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24), Id3Version.ID3V24), // PerformerSortOrder
	TSOT("TSOT", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24), Id3Version.ID3V24), // TitleSortOrder
	TSST("TSST", FrameKind.TEXT, true, Collections.singleton(Id3Version.ID3V24), Id3Version.ID3V24); // SetSubtitle

	/**
	 * The four-character identifier that fromFrameId compares against, case-sensitively.
	 */
	private final String frameId;
	/**
	 * Null for the frames whose body this enum gives no kind.
	 */
	private final FrameKind valueType;
	private final boolean multiValued;
	/**
	 * Tested only by isSupportedIn and kept apart from writableVersions, so one frame can be
	 * writable in a version without being supported there.
	 */
	private final Set<Id3Version> supportedVersions;
	private final Set<Id3Version> writableVersions;

	/**
	 * Used by the entries that give no version collection, so their supported set is always empty.
	 */
	private FrameId(String frameId, FrameKind valueType, boolean multiValued,
			Id3Version... writableVersions) {

		// An empty EnumSet is passed rather than an empty list because EnumSet.copyOf throws
		// IllegalArgumentException for an empty collection that is not an EnumSet.
		this(frameId, valueType, multiValued,
				EnumSet.noneOf(Id3Version.class), writableVersions);
	}

	/**
	 * The collection fills supportedVersions, and the varargs fill writableVersions.
	 */
	private FrameId(String frameId, FrameKind valueType, boolean multiValued,
			Collection<Id3Version> supportedVersions, Id3Version... writableVersions) {

		this.frameId = frameId;
		this.valueType = valueType;
		this.multiValued = multiValued;
		// The copy means later changes to the caller's list cannot alter the constant.
		this.supportedVersions = EnumSet.copyOf(supportedVersions);
		
		// No explicit versions means the frame is valid in every version
		if (writableVersions.length == 0) {
			this.writableVersions = EnumSet.allOf(Id3Version.class);
		} else {
			// The set is built empty and then filled from the varargs; duplicate versions collapse
			// into one entry.
			this.writableVersions = EnumSet.noneOf(Id3Version.class);
			this.writableVersions.addAll(Arrays.asList(writableVersions));
		}
	}

	public String getFrameId() {
		return this.frameId;
	}

	public FrameKind getValueType() {
		return this.valueType;
	}

	public boolean isMultiValued() {
		return this.multiValued;
	}

	/**
	 * True for every version when the constant named no writable versions, for example COMM or
	 * APIC.
	 */
	public boolean isWritableIn(Id3Version version) {
		return this.writableVersions.contains(version);
	}
	
	/**
	 * False for every version on entries built with the three-argument constructor, even when
	 * isWritableIn is true.
	 */
	public boolean isSupportedIn(Id3Version version) {
		return this.supportedVersions.contains(version);
	}

	/**
	 * Returns null both for an unknown identifier and for a null argument, because equals(null) is
	 * false for every constant, so callers must check the result.
	 */
	public static FrameId fromFrameId(String frameId) {

		// A linear scan over values(), so the first constant whose identifier matches wins.
		for (FrameId id : values()) {
			if (id.frameId.equals(frameId)) {
				return id;
			}
		}
		return null;
	}

}
