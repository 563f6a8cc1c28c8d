package com.norvovik.edym.id3;

/**
 * Corresponds to the revision of the ID3 v1.x tag scheme.
 */
public enum Id3v1Revision {

	/** Corresponds to the original ID3 v1 tag scheme. */
	ID3V1(10),

	/** Corresponds to the ID3 v1.1 tag scheme. */
	ID3V11(11);

	/**
	 * Holds 10 for ID3v1 and 11 for ID3v1.1, as set by each constant.
	 */
	private final int code;

	private Id3v1Revision(int code) {
		this.code = code;
	}

}
