/*
 * Decodes image files and scales bitmaps to a given height or width while keeping the aspect
 * ratio.
 */
package com.galtero.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Loads and scales covers. A scaled bitmap is always a new one, since callers recycle the source.
 */
public class BitmapHelper {

	/**
	 * @return the decoded file, or null when it can't be decoded
	 */
	public static Bitmap loadFromFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	public static Bitmap fitHeight(Bitmap src, int height) {
		// Uses integer arithmetic. For example, a 600x800 source fit to height 400 gives width
		// 600*400/800 = 300.
		return scale(src, src.getWidth() * height / src.getHeight(), height);
	}

	public static Bitmap fitWidth(Bitmap src, int width) {
		return scale(src, width, src.getHeight() * width / src.getWidth());
	}

	private static Bitmap scale(Bitmap src, int width, int height) {
		// Each side is at least 1 pixel, since a very narrow source can compute 0 and createBitmap
		// rejects zero sizes.
		Bitmap ret = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		// The null source rect draws the whole bitmap into the target rect, and FILTER_BITMAP_FLAG
		// smooths the scaling.
		new Canvas(ret).drawBitmap(src, null, new Rect(0, 0, ret.getWidth(), ret.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
		return ret;
	}
}
