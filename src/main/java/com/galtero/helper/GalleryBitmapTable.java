/*
 * Maps page image file names to decoded bitmaps, each with the gallery position it was added for,
 * and frees the bitmaps that leave the visible range. Both purge methods recycle what they drop.
 * Callers must not draw a bitmap after it has been purged.
 */
package com.galtero.helper;

import java.util.HashMap;
import java.util.Iterator;

import android.graphics.Bitmap;

/**
 * Decoded page images of the page gallery, by file name, with their gallery position. In
 * landscape two pages share one position.
 */
public class GalleryBitmapTable {

	private static class Entry {
		int position;
		Bitmap bitmap;
	}

	private final HashMap<String, Entry> table = new HashMap<String, Entry>();

	public Bitmap getBitmap(String largeFileName) {
		Entry e = table.get(largeFileName);
		return e == null ? null : e.bitmap;
	}

	public void addBitmap(int galleryPos, String largeFileName, Bitmap bmp) {
		Entry e = new Entry();
		e.position = galleryPos;
		e.bitmap = bmp;
		table.put(largeFileName, e);
	}

	/**
	 * Recycles and drops the images whose position is outside [firstVisiblePos, lastVisiblePos].
	 */
	public void purgeUnusedBitmaps(int firstVisiblePos, int lastVisiblePos) {
		Iterator<Entry> it = table.values().iterator();
		// The removal goes through the iterator, since removing from the map directly while
		// looping would throw ConcurrentModificationException.
		while (it.hasNext()) {
			Entry e = it.next();
			// Both bounds are inclusive. With visible positions 4 to 6, entries at 3 and 7 are
			// recycled and 4, 5 and 6 stay.
			if (e.position < firstVisiblePos || e.position > lastVisiblePos) {
				e.bitmap.recycle();
				it.remove();
			}
		}
	}

	public void purgeAllBitmaps() {
		for (Entry e : table.values()) {
			e.bitmap.recycle();
		}
		table.clear();
	}
}
