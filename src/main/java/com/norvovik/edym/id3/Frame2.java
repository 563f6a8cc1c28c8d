package com.norvovik.edym.id3;

import com.norvovik.edym.metadata.FileSource;

/**
 * Corresponds to an ID3v2.x frame.
 * 
 */
public interface Frame2 extends FileSource {

	/**
	 * The identifier of this item.
	 * 
	 * @return the identifier for this item
	 */
	public String getIdentifier();

	/**
	 * The value associated with this item.
	 * 
	 * @return the value associated with this item
	 */
	public TagOptions getValue();

}
