package com.norvovik.edym.id3;

/**
 * Exception caused by an invalid string encoding byte.
 * 
 */
class InvalidEncodingException extends TagFormatException {

	private final int encoding;

	/**
	 * Constructs a new {@code InvalidEncodingException} caused by an invalid
	 * encoding byte.
	 * 
	 * @param encoding
	 *            the invalid encoding byte
	 */
	InvalidEncodingException(int encoding) {
		// The offending byte value appears in the message.
		super("Invalid encoding: " + encoding);
		this.encoding = encoding;
	}

}
