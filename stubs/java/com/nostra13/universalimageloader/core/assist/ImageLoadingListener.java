/* Stand-in for Universal Image Loader 1.4's API (see DecodingType): a load's progress, on the main thread. */
package com.nostra13.universalimageloader.core.assist;

public interface ImageLoadingListener {
	void onLoadingStarted();

	void onLoadingFailed(FailReason failReason);

	void onLoadingComplete();

	void onLoadingCancelled();
}
