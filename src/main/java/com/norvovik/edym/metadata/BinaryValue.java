/*
 * Exposes a binary value as its raw bytes plus the key naming it.
 */
package com.norvovik.edym.metadata;

public interface BinaryValue {
	byte[] getData();

	String getKey();
}
