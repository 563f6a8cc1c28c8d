package com.norvovik.edym.id3;

/**
 * Options to read and write an MP3 file.
 * 
 */
public interface WriteOptions extends TagContext {

	/**
	 * Passed to the MP3 probe, where true means a full frame scan when no frame count is present.
	 */
	boolean isFullScan();

}
