/*
 * Enumerates the box types the parser knows, each tied to its four-character code, the factory
 * that parses or builds boxes of that kind, and two flags: whether the box is a full box and
 * whether the tag may hold several values. fromFourCc maps a code read off the stream to a
 * constant, and isWritable uses the factory to report free-space kinds as not writable.
 */
package com.norvovik.edym.box;

public enum AtomType {

// base boxes
UUID("uuid", null),
/** Movie data */
MOVIE("moov", BoxType.CONTAINER_BOX),
/** Movie fragment structure */
MOVIE_FRAGMENT("moof", BoxType.CONTAINER_BOX),
/** Movie fragment random access */
MOVIE_FRAGMENT_RANDOM_ACCESS("mfra", BoxType.CONTAINER_BOX),
/** Track (movie, video, etc.) */
TRACK_HEADER("trak", BoxType.CONTAINER_BOX),
/** Track fragment */
TRACK_FRAGMENT("traf", BoxType.CONTAINER_BOX),
MEDIA_INFO("mdia", BoxType.CONTAINER_BOX),
MEDIA_INFO_CONTAINER("minf", BoxType.CONTAINER_BOX),
SAMPLE_TABLE("stbl", BoxType.CONTAINER_BOX),
USER_DATA("udta", BoxType.CONTAINER_BOX),

/** Auxiliary information */
META("meta", BoxType.CONTAINER_BOX, true),
FILE_TYPE("ftyp", BoxType.FILE_TYPE_BOX),
MOVIE_HEADER("mvhd", BoxType.MOVIE_HEADER_BOX, true),
HANDLER("hdlr", BoxType.HANDLER_BOX, true),

TAG("ilst", BoxType.CONTAINER_BOX),
DATA("data", BoxType.DATA_BOX, true),
/**
 * The two chunk-offset kinds share one parser and differ in entry width, 4 bytes here and 8 for
 * co64, as carried by OffsetBoxKind.
 */
INTEGER_OFFSETS("stco", OffsetBoxKind.INTEGER_OFFSET_BOX, true),
LONG_INTEGER_OFFSETS("co64", OffsetBoxKind.LONG_INTEGER_OFFSET_BOX, true),

/** Track fragment header */
TRACK_FRAGMENT_HEADER("tfhd", BoxType.TRACK_FRAGMENT_HEADER_BOX, true),
/** Track fragment random access */
TRACK_FRAGMENT_RANDOM_ACCESS("tfra", BoxType.TRACK_FRAGMENT_RANDOM_ACCESS_BOX, true),

// metadata
FREE("free", BoxType.FREE_SPACE_BOX),
SKIP("skip", BoxType.FREE_SPACE_BOX),
/**
 * CUSTOM_FIELD is the container that CustomFieldBox reads, with mean and name string children plus
 * a data child.
 */
CUSTOM_FIELD("----", BoxType.CUSTOM_FIELD_BOX),
CUSTOM_FIELD_VENDOR("mean", BoxType.STRING_BOX),
CUSTOM_FIELD_NAME("name", BoxType.STRING_BOX),

TRACK_NUMBER("trkn", BoxType.TWO_NUMBER_BOX),
TITLE("\u00a9nam", BoxType.TEXT_BOX),
/**
 * The four-argument form sets multiValued; ARTIST, GENRE, COMPOSER and ALBUM_ARTIST are the only
 * constants marked so.
 */
ARTIST("\u00a9ART", BoxType.TEXT_BOX, false, true),
ALBUM("\u00a9alb", BoxType.TEXT_BOX),
YEAR("\u00a9day", BoxType.YEAR_BOX),
COMMENT("\u00a9cmt", BoxType.TEXT_BOX),
GENRE("\u00a9gen", BoxType.TEXT_BOX, false, true),
GENRE_ID3("gnre", BoxType.GENRE_ID3_BOX),
COMPOSER("\u00a9wrt", BoxType.TEXT_BOX, false, true),
GROUPING("\u00a9grp", BoxType.TEXT_BOX),
ALBUM_ARTIST("aART", BoxType.TEXT_BOX, false, true),
DISC_NUMBER("disk", BoxType.TWO_NUMBER_BOX),
TEMPO("tmpo", IntegerBoxType.SHORT_INTEGER_BOX),
COPYRIGHT("cprt", BoxType.TEXT_BOX),
LYRICS("\u00a9lyr", BoxType.TEXT_BOX),
ENCODER("\u00a9too", BoxType.TEXT_BOX),
COVER("covr", BoxType.COVER_BOX);

private final String text;
/**
 * Factory used to parse or create boxes of this type; it is null for UUID, so callers cannot
 * assume one exists.
 */
private final BoxFactory boxKind;
private final boolean fullBox;
private final boolean multiValued;

/**
 * Defaults both flags to false, so constants given only a code and a factory are neither full
 * boxes nor multi-valued.
 */
private AtomType(String text, BoxFactory boxKind) {
	this(text, boxKind, false);
}

private AtomType(final String text, final BoxFactory boxKind, final boolean fullBox) {
	this(text, boxKind, fullBox, false);
}

private AtomType(String text, BoxFactory boxKind, boolean fullBox, boolean multiValued) {
	this.text = text;
	this.boxKind = boxKind;
	this.fullBox = fullBox;
	this.multiValued = multiValued;
}

String getText() {
	return text;
}

BoxFactory getBoxKind() {
	return boxKind;
}

boolean isFullBox() {
	return fullBox;
}

boolean isMultiValued() {
	return multiValued;
}

/**
 * Linear search comparing codes exactly and case-sensitively; an unknown or null code returns null
 * rather than throwing, so callers must handle null.
 */
public static AtomType fromFourCc(String text) {
	for (AtomType boxName : values()) {
		if (boxName.text.equals(text)) {
			return boxName;
		}
	}
	return null;
}

/**
 * Returns whether writing a given box type to file output is allowed.
 * 
 * @param boxType the box type
 * @return whether writing the box type is allowed
 */
public static boolean isWritable(AtomType boxType) {
	// A null type counts as writable; only constants whose factory is FREE_SPACE_BOX, here FREE
	// and SKIP, give false.
	return boxType == null || boxType.boxKind != BoxType.FREE_SPACE_BOX;
}

}
