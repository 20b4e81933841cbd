/* Stand-in for Universal Image Loader 1.4's API (see assist/DecodingType): how one image is shown. */
package com.nostra13.universalimageloader.core;

import com.nostra13.universalimageloader.core.assist.DecodingType;

public final class DisplayImageOptions {

	final int stubImage;
	final int imageForEmptyUrl;
	final boolean cacheInMemory;
	final boolean cacheOnDisc;
	final DecodingType decodingType;

	private DisplayImageOptions(Builder builder) {
		stubImage = builder.stubImage;
		imageForEmptyUrl = builder.imageForEmptyUrl;
		cacheInMemory = builder.cacheInMemory;
		cacheOnDisc = builder.cacheOnDisc;
		decodingType = builder.decodingType;
	}

	public static class Builder {
		private int stubImage;
		private int imageForEmptyUrl;
		private boolean cacheInMemory;
		private boolean cacheOnDisc;
		private DecodingType decodingType = DecodingType.FAST;

		public Builder showStubImage(int resourceId) {
			stubImage = resourceId;
			return this;
		}

		public Builder showImageForEmptyUrl(int resourceId) {
			imageForEmptyUrl = resourceId;
			return this;
		}

		public Builder cacheInMemory() {
			cacheInMemory = true;
			return this;
		}

		public Builder cacheOnDisc() {
			cacheOnDisc = true;
			return this;
		}

		public Builder decodingType(DecodingType type) {
			decodingType = type;
			return this;
		}

		public DisplayImageOptions build() {
			return new DisplayImageOptions(this);
		}
	}
}
