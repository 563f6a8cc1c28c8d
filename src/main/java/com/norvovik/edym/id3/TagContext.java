package com.norvovik.edym.id3;

import com.norvovik.edym.metadata.FileSource;

/**
 * The settings used to read and write tags, with the folder for temporary files.
 * 
 */
public interface TagContext extends FileSource {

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
