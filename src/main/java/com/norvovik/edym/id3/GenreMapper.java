package com.norvovik.edym.id3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps ID3v2.3 parenthesised genre references and ID3v2.4 bare genre codes to display names
 * through the ID3v1 genre list and two abbreviations.
 */
final class GenreMapper {

	private static final Map<String, String> abbreviations = new HashMap<>();
	private static final Pattern codePattern;
	private static final Pattern parenthesizedCodePattern;

	static {
		abbreviations.put("RX", "Remix");
		abbreviations.put("CR", "Cover");
		// Builds the alternation "(\\d+|RX|CR)". The order of the abbreviations follows HashMap
		// iteration, which is unspecified. Group 1 always holds the code, with or without
		// parentheses.
		StringBuilder sb = new StringBuilder("(\\d+");
		for (String abbreviation : abbreviations.keySet()) {
			sb.append('|');
			sb.append(abbreviation);
		}
		sb.append(')');
		codePattern = Pattern.compile(sb.toString());
		parenthesizedCodePattern = Pattern.compile("\\(" + sb + "\\)");
	}

	/**
	 * Returns a new list. It may hold more entries than the input, because one ID3v2.3 string can
	 * yield several genres, and it drops entries that become empty after trimming.
	 */
	static List<String> expandGenres(Iterable<String> genres, Id3Version version) {

		List<String> list = new ArrayList<>();

		switch (version) {

		case ID3V23: {
			for (String genre : genres) {
				// For example, "(17)Live((x)" gives the name at index 17 if the list is long
				// enough, then "Live(x)".
				Matcher matcher = parenthesizedCodePattern.matcher(genre);
				int end = 0;
				while (matcher.find()) {
					String genreName = lookupGenre(matcher.group(1));
					if (genreName != null) {
						String otherText = genre.substring(end,
								matcher.start());
						// If there's any arbitrary text preceding a genre code,
						// insert it now.
						// Parentheses have been escaped by doubling them, so
						// un-escape them
						// now
						if (!otherText.isEmpty()) {
							otherText = otherText.replace("((", "(").trim();
							if (!otherText.isEmpty()) {
								list.add(otherText);
							}
						}
						list.add(genreName);
					}
					// This advances past the match even when the code has no name, so an
					// unrecognised "(999)" is dropped rather than kept as text.
					end = matcher.end();
				}
				// Anything that remains needs to be cleaned up and made into a
				// genre
				String otherText = genre.substring(end, genre.length());
				if (!otherText.isEmpty()) {
					// Parentheses have been escaped by doubling them, so
					// un-escape them now
					otherText = otherText.replace("((", "(").trim();
					if (!otherText.isEmpty()) {
						list.add(otherText);
					}
				}
			}
			break;

		}

		case ID3V24: {
			for (String genre : genres) {
				// In ID3v2.4 the whole string must be a code. Text such as "17 Rock" passes
				// through unchanged, as does a code with no name.
				if (codePattern.matcher(genre).matches()) {
					String genreName = lookupGenre(genre);
					if (genreName != null) {
						list.add(genreName);
						continue;
					}
				}
				list.add(genre);
			}
			break;
		}

		default: {
			throw new AssertionError("Unsupported tag version: " + version);
		}

		}

		return list;

	}

	/**
	 * Returns null when the code has no mapping. Digit strings too large for an int also throw
	 * NumberFormatException and then miss the abbreviation map, so they yield null.
	 */
	private static String lookupGenre(String genreCode) {
		String genreValue = null;
		try {
			int number = Integer.parseInt(genreCode);
			// Only codes present in the ID3v1 genre list are mapped
			if (number < Id3v1Tag.GENRES.length) {
				genreValue = Id3v1Tag.GENRES[number];
			}
		} catch (NumberFormatException nfe) {
			genreValue = abbreviations.get(genreCode);
		}
		return genreValue;
	}

}
