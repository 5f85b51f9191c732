/*
 * Maps keys to bitmaps held through SoftReference. The garbage collector may clear them under
 * memory pressure, and get() then returns null as if the key was never stored. Callers must be
 * ready to rebuild the bitmap and put it again.
 */
package com.galtero.helper;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import android.graphics.Bitmap;

/**
 * Covers already scaled for the issue list, kept while memory allows.
 */
public class SoftBitmapCache {

	private final HashMap<String, SoftReference<Bitmap>> map = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * @return the bitmap, or null when it is missing or was collected
	 */
	public synchronized Object get(String key) {
		SoftReference<Bitmap> ref = map.get(key);
		return ref == null ? null : ref.get();
	}

	public synchronized void put(String key, Bitmap bmp) {
		map.put(key, new SoftReference<Bitmap>(bmp));
	}
}
