/*
 * Stand-in for Universal Image Loader 1.4's API (see assist/DecodingType). It does the real work:
 * fetches the URL off the main thread, decodes it, sets it on the ImageView on the main thread,
 * shows the stub image meanwhile and for an empty URL, caches in memory and on disc when asked, and
 * calls the listener. Only the members the app calls.
 */
package com.nostra13.universalimageloader.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.DecodingType;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

public class ImageLoader {

	private static ImageLoader instance;

	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final Map<ImageView, String> pending = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().build();

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	public void displayImage(String url, ImageView imageView) {
		displayImage(url, imageView, defaultOptions, null);
	}

	public void displayImage(String url, ImageView imageView, DisplayImageOptions options) {
		displayImage(url, imageView, options, null);
	}

	public void displayImage(String url, ImageView imageView, ImageLoadingListener listener) {
		displayImage(url, imageView, defaultOptions, listener);
	}

	private void displayImage(final String url, final ImageView imageView, final DisplayImageOptions options,
			final ImageLoadingListener listener) {
		if (url == null || url.length() == 0) {
			pending.remove(imageView);
			if (options.imageForEmptyUrl != 0) {
				imageView.setImageResource(options.imageForEmptyUrl);
			} else {
				imageView.setImageBitmap(null);
			}
			return;
		}
		pending.put(imageView, url);
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			pending.remove(imageView);
			imageView.setImageBitmap(cached);
			if (listener != null) {
				listener.onLoadingComplete();
			}
			return;
		}
		if (options.stubImage != 0) {
			imageView.setImageResource(options.stubImage);
		}
		if (listener != null) {
			listener.onLoadingStarted();
		}
		final File discFile = new File(StorageUtils.getCacheDirectory(imageView.getContext()), "uil-" + Integer.toHexString(url.hashCode()));
		executor.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				FailReason failReason = FailReason.IO_ERROR;
				try {
					bitmap = load(url, discFile, options);
				} catch (OutOfMemoryError e) {
					failReason = FailReason.OUT_OF_MEMORY;
				} catch (Exception e) {
					failReason = FailReason.IO_ERROR;
				}
				final Bitmap result = bitmap;
				final FailReason reason = failReason;
				handler.post(new Runnable() {
					public void run() {
						if (!url.equals(pending.get(imageView))) {
							if (listener != null) {
								listener.onLoadingCancelled();
							}
							return;
						}
						pending.remove(imageView);
						if (result != null) {
							if (options.cacheInMemory) {
								memoryCache.put(url, result);
							}
							imageView.setImageBitmap(result);
							if (listener != null) {
								listener.onLoadingComplete();
							}
						} else if (listener != null) {
							listener.onLoadingFailed(reason);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String url, File discFile, DisplayImageOptions options) throws Exception {
		if (options.cacheOnDisc && !discFile.exists()) {
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(discFile);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
		}
		BitmapFactory.Options decoding = new BitmapFactory.Options();
		if (options.decodingType == DecodingType.MEMORY_SAVING) {
			decoding.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		if (options.cacheOnDisc) {
			return BitmapFactory.decodeFile(discFile.getPath(), decoding);
		}
		InputStream in = new URL(url).openStream();
		try {
			return BitmapFactory.decodeStream(in, null, decoding);
		} finally {
			in.close();
		}
	}

	public void clearMemoryCache() {
		memoryCache.clear();
	}
}
