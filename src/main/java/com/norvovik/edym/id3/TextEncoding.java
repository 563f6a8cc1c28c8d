package com.norvovik.edym.id3;

public enum TextEncoding {

	/**
	 * Single-byte text uses the charset name it is given; every other constant uses the shared
	 * getCharsetName below.
	 */
	SINGLE_BYTE(0, "ISO-8859-1") {
		@Override
		public String getCharsetName(final String singleByteCharset) {
			return singleByteCharset;
		}
	},
	UTF_16(1, "UTF-16"),
	UTF_16BE(2, "UTF-16BE"),
	UTF_8(3, "UTF-8");

	public static final TextEncoding DEFAULT = TextEncoding.SINGLE_BYTE;

	private final int code;
	private final String charsetName;

	TextEncoding(int code, String charsetName) {
		this.code = code;
		this.charsetName = charsetName;
	}

	public int getCode() {
		return code;
	}

	public String getCharsetName(final String singleByteCharset) {
		return charsetName;
	}

	/**
	 * Returns null for a code with no constant, so callers must handle that case.
	 */
	static TextEncoding fromCode(int code) {
		for (final TextEncoding encoding : values()) {
			if (encoding.code == code)
				return encoding;
		}

		return null;
	}
}
