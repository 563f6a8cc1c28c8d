/*
 * Holds a number and a total, such as track 3 of 12, where -1 means absent and 0 means a
 * placeholder. parse reads the first string, getStatus and getValuesAt expose each of the two
 * items, and getValidity decides whether getValues can produce text. merge keeps only the values
 * both sides share, and unmerge fills zeros from another position.
 */
package com.norvovik.edym.position;

import java.util.Collections;
import java.util.List;

/**
 * A position number with an optional total, written as "number/total".
 */
public final class IntPosition implements TagData {
	/**
	 * -1 means absent and 0 a placeholder; anything else is the parsed value, since parsing turns
	 * every negative into -1.
	 */
	private final int number;
	private final int total;

	@Override
	public TagData merge(TagData other) {
		return intersection(other);
	}

	@Override
	public TagData unmerge(TagData other) {
		return union(other);
	}

	public static boolean isPositive(int n) {
		return n >= 1;
	}

	public static IntPosition of(int number, int total) {
		return new IntPosition(number, total);
	}

	public static IntPosition parse(List<String> textList) {
		// Only the first string counts; e.g. "3/12" gives 3 and 12, "3" gives total -1, "x/12"
		// gives -1 and 12, and an empty list gives -1 and -1.
		String[] positions = textList.isEmpty() ? null : textList.get(0).split("/");

		if (positions == null) {
			return new IntPosition(-1, -1);
		}
		int number = parsePart(positions[0]);
		int total = positions.length > 1 ? parsePart(positions[1]) : -1;
		return new IntPosition(number, total);
	}

	private static int parsePart(String part) {
		try {
			int value = Integer.parseInt(part);
			if (value <= -1) {
				return -1;
			}
			return value;
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	/**
	 * A differing value collapses to the 0 placeholder; e.g. 3/12 with 4/12 gives 0/12, and -1
	 * with 5 gives 0.
	 */
	private static int commonValue(int number, int otherNumber) {
		if (number == 0) {
			return 0;
		}
		return number == otherNumber ? number : 0;
	}

	private static int firstNonZero(int a, int b) {
		return a != 0 ? a : b;
	}

	private IntPosition(int number, int total) {
		this.number = number;
		this.total = total;
	}

	@Override
	public ItemStatus getStatus(int i) {
		int value = i == 0 ? number : total;
		switch (value) {
		case -1:
			return ItemStatus.EMPTY;
		case 0:
			return ItemStatus.PLACEHOLDER;
		default:
			return ItemStatus.VALUE;
		}
	}

	@Override
	public Validity getValidity() {
		// Invalid when the number is absent or exceeds a positive total, e.g. 13/12; a missing
		// total on its own is allowed.
		if (number == -1 || (isPositive(number) && isPositive(total) && number > total)) {
			return Validity.INVALID;
		}
		if (number == 0 || total == 0) {
			return Validity.HAS_PLACEHOLDERS;
		}
		return Validity.VALID;
	}

	@Override
	public List<String> getValues() {
		if (getValidity() != Validity.VALID) {
			return null;
		}
		// A total of -1 drops the slash, so number 5 with no total prints as 5.
		String value = total == -1 ? String.valueOf(number) : (number + "/" + total);
		return Collections.singletonList(value);
	}

	@Override
	public List<String> getValuesAt(int i) {
		// Null for a placeholder, an empty list for an absent value.
		int value = i == 0 ? number : total;
		if (value == 0) {
			return null;
		}
		if (value == -1) {
			return Collections.<String>emptyList();
		}
		return Collections.singletonList(String.valueOf(value));
	}

	@Override
	public int size() {
		return 2;
	}

	public IntPosition intersection(TagData other) {
		int newNumber = commonValue(number, ((IntPosition) other).number);
		int newTotal = commonValue(total, ((IntPosition) other).total);
		return new IntPosition(newNumber, newTotal);
	}

	public IntPosition union(TagData other) {
		IntPosition typedOther = (IntPosition) other;
		// A zero takes the other side's value, and a null other counts as -1; the result is
		// returned only when valid, else null. E.g. 0/12 with 3/10 gives 3/12.
		int newNumber = firstNonZero(number, typedOther == null ? -1 : typedOther.number);
		int newTotal = firstNonZero(total, typedOther == null ? -1 : typedOther.total);
		IntPosition newPosition = new IntPosition(newNumber, newTotal);
		return newPosition.getValidity() == Validity.VALID ? newPosition : null;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IntPosition)) {
			return false;
		}
		IntPosition other = (IntPosition) obj;
		return number == other.number && total == other.total;
	}

	@Override
	public int hashCode() {
		// Matches equals, which compares the same two fields.
		return number * 31 + total;
	}
}
