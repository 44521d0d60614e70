package com.Garmeto.Life;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Message images by objectId, kept in memory. The cache is static, so every instance shares it; it
 * holds up to an eighth of the heap.
 */
public class ImageCache {
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};

	public Bitmap getBitmapFromMemCache(String key) {
		return cache.get(key);
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}
}
