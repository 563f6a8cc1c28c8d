package com.norvovik.edym.metadata;

/**
 * Receives tag errors as they are reported, without stopping the process.
 */
public interface ErrorListener {
	/**
	 * Reports an error.
	 * 
	 * @param ex
	 *            the error
	 */
	void onError(TagException ex);
}
