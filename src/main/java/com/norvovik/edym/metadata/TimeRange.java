package com.norvovik.edym.metadata;

/**
 * A range between two {@code TruncatedTimestamp} times.
 * 
 */
public class TimeRange implements Marker {

	private final TruncatedTimestamp start;
	private final TruncatedTimestamp end;

	/**
	 * Creates a new {@code TimeRange} between two times.
	 * 
	 * @param start
	 *            the start time
	 * @param end
	 *            the end time
	 */
	public TimeRange(TruncatedTimestamp start, TruncatedTimestamp end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * Returns the start time of this range.
	 * 
	 * @return the start time
	 */
	public TruncatedTimestamp getStart() {
		return start;
	}

	/**
	 * Returns the end time of this range.
	 * 
	 * @return the end time
	 */
	public TruncatedTimestamp getEnd() {
		return end;
	}

	@Override
	public String toString() {
		return start + " - " + end;
	}

	@Override
	public int hashCode() {
		// Equal ranges always give equal hashes, since the start and end times are combined in a
		// fixed order.
		return (start.hashCode() + 5 * 71) * 71 + end.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof TimeRange) {
			TimeRange other = (TimeRange) o;
			// Both bounds must match, so ranges with the same start but different ends are not
			// equal.
			if (this.start.equals(other.start) && end.equals(other.end)) {
				equal = true;
			}
		}
		return equal;
	}

}
