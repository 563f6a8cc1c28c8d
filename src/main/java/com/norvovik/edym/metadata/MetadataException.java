package com.norvovik.edym.metadata;

import java.io.IOException;

/**
 * An error that involves the state of a file.
 */
public class MetadataException extends IOException {
	/**
	 * An IOException subclass, so callers that handle I/O failures also catch these.
	 */
	MetadataException(String message) {
		super(message);
	}
}
