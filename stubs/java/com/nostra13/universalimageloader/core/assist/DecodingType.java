/*
 * Stand-in for Universal Image Loader 1.4's API (com.nostra13.universalimageloader), whose old API
 * no registry serves (Maven Central has 1.8.4 and later, whose API differs). How a bitmap is decoded.
 */
package com.nostra13.universalimageloader.core.assist;

public enum DecodingType {
	/** Full quality. */
	FAST,
	/** 16-bit colour: half the memory. */
	MEMORY_SAVING
}
