package com.norvovik.edym.id3;

import com.norvovik.edym.metadata.FileSource;

/**
 * The settings used to read and write tags, with the folder for temporary files.
 * 
 */
public interface TagContext extends FileSource {

	/**
	 * The charset name used for text in the single-byte encoding.
	 * 
	 * @return the charset name
	 */
	public String getSingleByteCharset();

	/**
	 * The options used to choose the version of ID3 tags and to write them.
	 * 
	 * @return the tag options
	 */
	public TagOptions getTagOptions();

}
