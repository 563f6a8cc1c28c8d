package com.norvovik.edym.metadata;

/**
 * Exception indicating that a feature of the input file is unsupported.
 * 
 */
public class UnsupportedFeatureException extends TagException {

	/** A file feature that may not be supported. */
	public enum Feature {

		/**
		 * Raised for ID3 versions this reader does not handle.
		 */
		ID3_VERSION,

		ITEM_LOCATION_BOX
	}

	private final Feature feature;

	/**
	 * Creates a new {@code UnsupportedFeatureException} with a message based on
	 * a given feature.
	 * 
	 * @param feature
	 *            the unsupported feature
	 */
	public UnsupportedFeatureException(Feature feature) {
		// The message names the feature constant so the unsupported case shows in logs.
		super("Unsupported feature: " + feature);
		this.feature = feature;
	}

}
