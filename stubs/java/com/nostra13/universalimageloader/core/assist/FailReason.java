/* Stand-in for Universal Image Loader 1.4's API (see DecodingType): why a load failed. */
package com.nostra13.universalimageloader.core.assist;

public enum FailReason {
	IO_ERROR, OUT_OF_MEMORY, UNKNOWN
}
