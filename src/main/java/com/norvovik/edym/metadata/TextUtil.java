package com.norvovik.edym.metadata;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextUtil {
	/**
	 * Matches whole digit runs without leading zeros. "007" gives no match, because the
	 * lookarounds reject a run that sits inside a longer run of digits.
	 */
	private static final Pattern NUMBER_PATTERN =
			Pattern.compile("(?<!\\d)(?:(?:[1-9]\\d*)|\\d)(?!\\d)");

	public static String join(Iterable<String> texts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String text : texts) {
			// Adds the separator only between texts. An empty text at the start does not trigger a
			// separator before the next one.
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(text);
		}
		return sb.toString();
	}

	/**
	 * Reads through a group of <code>String</code> values, joins them into 1
	 * <code>String</code>, extracts all numbers in that <code>String</code>, and
	 * returns the numbers in the group that are within a given range.
	 * 
	 * @param texts
	 *            a group of <code>String</code>
	 * @param min
	 *            the smallest acceptable number
	 * @param max
	 *            the largest acceptable number
	 * @return the numbers within the range, in the order they appear; empty if
	 *         there are none
	 */
	public static List<Integer> numbersInRange(Iterable<String> texts,
			int min, int max) {
		// Joining with a space keeps digits from neighbouring texts apart, so "1" and "2" do not
		// become 12.
		String text = join(texts, " ");
		List<Integer> numbers = new ArrayList<Integer>();
		Matcher matcher = NUMBER_PATTERN.matcher(text);
		while (matcher.find()) {
			Integer number = parseNumber(matcher.group());
			if (number != null && number >= min && number <= max) {
				numbers.add(number);
			}
		}
		return numbers;
	}

	/**
	 * Returns the number of a digit run, or null for one too long for an int, which is outside
	 * every int range.
	 */
	private static Integer parseNumber(String digits) {
		try {
			return Integer.valueOf(digits);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static boolean containsNumberInRange(CharSequence text, int min, int max) {
		Matcher matcher = NUMBER_PATTERN.matcher(text);
		while (matcher.find()) {
			Integer number = parseNumber(matcher.group());
			if (number != null && number >= min && number <= max) {
				return true;
			}
		}
		return false;
	}

	public static boolean matchesDateFormat(String format, String value) {
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ENGLISH);
		// Strict parsing, so "2020-13-01" fails with a month format instead of rolling over. Text
		// after a valid prefix is still accepted by parse.
		formatter.setLenient(false);
		try {
			formatter.parse(value);
			return true;
		} catch (ParseException ex) {
			return false;
		}
	}
}
