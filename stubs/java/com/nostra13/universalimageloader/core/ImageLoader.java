/*
 * Stand-in for Universal Image Loader 1.4's API (see assist/DecodingType). It does the real work:
 * fetches the URL off the main thread, decodes it and sets it on the ImageView on the main thread,
 * shows the stub image meanwhile and for an empty URL, caches in memory and on disc when asked, and
 * calls the listener. Only the members the app calls.
 */
package com.nostra13.universalimageloader.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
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
				byte[] data = null;
				try {
					data = fetch(url, discFile, options);
				} catch (Exception e) {
					// no bytes: reported as an IO error below
				}
				final byte[] fetched = data;
				handler.post(new Runnable() {
					public void run() {
						if (!url.equals(pending.get(imageView))) {
							if (listener != null) {
								listener.onLoadingCancelled();
							}
							return;
						}
						pending.remove(imageView);
						// Decoded here on the main thread, so the graphics runtime is entered from one thread only.
						Bitmap result = null;
						FailReason reason = FailReason.IO_ERROR;
						try {
							result = fetched == null ? null : decode(fetched, options);
						} catch (OutOfMemoryError e) {
							reason = FailReason.OUT_OF_MEMORY;
						}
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

	/** Fetches the image's bytes, through the disc cache when asked; runs on a pool thread. */
	private byte[] fetch(String url, File discFile, DisplayImageOptions options) throws Exception {
		if (options.cacheOnDisc && !discFile.exists()) {
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(discFile);
			try {
				copy(in, out);
			} finally {
				in.close();
				out.close();
			}
		}
		InputStream in = options.cacheOnDisc ? new FileInputStream(discFile) : new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * This stub decodes the whole image at full size, with no scaling to the view, unlike the
	 * library, which samples the image down toward the view's size. Here MEMORY_SAVING only
	 * switches the decoded bitmap to RGB_565.
	 */
	private Bitmap decode(byte[] data, DisplayImageOptions options) {
		BitmapFactory.Options decoding = new BitmapFactory.Options();
		if (options.decodingType == DecodingType.MEMORY_SAVING) {
			decoding.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, decoding);
	}

	public void clearMemoryCache() {
		memoryCache.clear();
	}
}
