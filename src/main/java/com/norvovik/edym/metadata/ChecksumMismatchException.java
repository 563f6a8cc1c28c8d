/*
 * Signals that a file's computed checksum differs from the recorded one, and prints both values in
 * uppercase hexadecimal in the message.
 */
package com.norvovik.edym.metadata;

import java.util.Locale;

public class ChecksumMismatchException extends MetadataException {
	private final long expected;
	private final long actual;

	ChecksumMismatchException(long expected, long actual) {
		super(String.format(Locale.ENGLISH,
				"Expected checksum %X doesn't match checksum %X",
				expected, actual));
		this.expected = expected;
		this.actual = actual;
	}
}
