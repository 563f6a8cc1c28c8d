/*
 * Signals malformed tag data, passing only a message to TagException.
 */
package com.norvovik.edym.id3;

import com.norvovik.edym.metadata.TagException;

class TagFormatException extends TagException {

	TagFormatException(String message) {
		super(message);
	}

}
