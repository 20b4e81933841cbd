/* Stand-in for Universal Image Loader 1.4's API (see core/assist/DecodingType): where caches live. */
package com.nostra13.universalimageloader.utils;

import java.io.File;

import android.content.Context;
import android.os.Environment;

public final class StorageUtils {

	private StorageUtils() {
	}

	/** The app's cache folder on external storage when it is mounted, else its internal cache folder. */
	public static File getCacheDirectory(Context context) {
		File cacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = context.getExternalCacheDir();
		}
		return cacheDir != null ? cacheDir : context.getCacheDir();
	}
}
