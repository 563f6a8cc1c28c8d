/*
 * Signals that a file's actual byte count differs from the size recorded for it. It keeps both
 * numbers and states them in decimal in the message.
 */
package com.norvovik.edym.metadata;

import java.util.Locale;

public class FileSizeMismatchException extends MetadataException {
	private final long expectedSize;
	private final long actualSize;

	FileSizeMismatchException(long expectedSize, long actualSize) {
		super(String.format(Locale.ENGLISH,
				"Expected file size %d doesn't match actual file size %d",
				expectedSize, actualSize));
		this.expectedSize = expectedSize;
		this.actualSize = actualSize;
	}
}
