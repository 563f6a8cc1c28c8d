/*
 * Base checked exception for tag errors; its protected constructors restrict creation to
 * subclasses and this package.
 */
package com.norvovik.edym.metadata;

public class TagException extends Exception {
	protected TagException() {
		super();
	}

	protected TagException(String message) {
		super(message);
	}
}
