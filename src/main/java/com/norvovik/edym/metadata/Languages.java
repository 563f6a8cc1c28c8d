package com.norvovik.edym.metadata;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

/**
 * The ISO-639-2 language codes, in lower case.
 */
public final class Languages {
	public static final Set<String> CODES;
	static {
		Set<String> codes = new HashSet<String>();
		for (String language : Locale.getISOLanguages()) {
			try {
				// Each two-letter code from the JDK is mapped to its three-letter form.
				codes.add(new Locale(language).getISO3Language());
			} catch (MissingResourceException ex) {
				// a language without a three-letter code is left out
			}
		}
		// The set cannot be changed after class initialisation.
		CODES = Collections.unmodifiableSet(codes);
	}

	private Languages() {
	}
}
