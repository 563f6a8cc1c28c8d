package com.norvovik.edym.metadata;

/**
 * A pair of <code>long</code> values.
 */
public class LongPair implements Comparable {
	/**
	 * Compared first by a and then by b.
	 */
	private final long a;
	private final long b;

	/**
	 * Creates a new pair.
	 * 
	 * @param a
	 *            the first <code>long</code> of the pair
	 * @param b
	 *            the second <code>long</code> of the pair
	 */
	public LongPair(long a, long b) {
		this.a = a;
		this.b = b;
	}

	/**
	 * Returns the first <code>long</code> of the pair.
	 * 
	 * @return the first <code>long</code>
	 */
	public long getFirst() {
		return a;
	}

	/**
	 * Returns the second <code>long</code> of the pair.
	 * 
	 * @return the second <code>long</code>
	 */
	public long getSecond() {
		return b;
	}

	/**
	 * Returns the sum of <code>a</code> and <code>b</code>.
	 * 
	 * @return the sum of <code>a</code> and <code>b</code>
	 */
	public long sum() {
		// Can overflow silently, like any long addition.
		return a + b;
	}

	@Override
	public String toString() {
		// %h formats each value's hash code in hex, not the value itself.
		return String.format("0x%h - 0x%h", a, b);
	}

	@Override
	public int hashCode() {
		int hash = 3;
		// Folds the high 32 bits into the low 32, in the same way as Long.hashCode.
		hash = 73 * hash + (int) (this.a ^ (this.a >>> 32));
		hash = 73 * hash + (int) (this.b ^ (this.b >>> 32));
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LongPair)) {
			return false;
		}
		LongPair other = (LongPair) obj;
		return this.a == other.a && this.b == other.b;
	}

	/**
	 * Compares this object to the specified object, first by <code>a</code>,
	 * then by <code>b</code>.
	 * 
	 * @param o
	 *            the object to compare to this
	 * @return an integer <0, ==0, or >0 as this object is less than, equal to,
	 *         or greater than the specified object
	 * @see java.lang.Comparable
	 */
	@Override
	public int compareTo(Object o) {
		// Throws ClassCastException when o is not a LongPair.
		return compareValues((LongPair) o);
	}

	public int compareValues(LongPair otherPair) {
		// Compares as signed values, so a negative a sorts before a positive one.
		int result = Long.valueOf(a).compareTo(Long.valueOf(otherPair.a));
		if (result == 0) {
			result = Long.valueOf(b).compareTo(Long.valueOf(otherPair.b));
		}
		return result;
	}
}
