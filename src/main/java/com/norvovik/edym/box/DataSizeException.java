/*
 * Reports a box whose data size differs from a required size or falls outside an allowed range.
 * The single-size constructor stores the required size as both the minimum and the maximum.
 */
package com.norvovik.edym.box;

class DataSizeException extends Mp4Exception {

	private final long minSize;

	private final long maxSize;

	private final long actualSize;

	DataSizeException(final long requiredSize, final long actualSize) {

		super("Box is required to have data size " + requiredSize
				+ ", but was " + actualSize);

		this.minSize = requiredSize;
		this.maxSize = requiredSize;
		this.actualSize = actualSize;
	}

	DataSizeException(final long minSize, final long maxSize,
			final long actualSize) {

		super("Box must have its data size in the range [" + minSize + " - "
				+ maxSize + "], was " + actualSize);

		this.minSize = minSize;
		this.maxSize = maxSize;
		this.actualSize = actualSize;
	}

}
