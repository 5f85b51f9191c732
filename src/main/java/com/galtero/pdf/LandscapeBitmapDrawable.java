/*
 * Lays several bitmaps side by side on one horizontal strip and draws them as a single Drawable,
 * scaled so that the first bitmap's width matches a given page width. The constructor computes
 * each bitmap's position and the overall bounds once, and draw scales the canvas and paints the
 * bitmaps at those positions.
 */
package com.galtero.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class LandscapeBitmapDrawable extends Drawable {
	private static final int DEFAULT_PAINT_FLAGS = Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG;
	
	private Bitmap sourceBitmap[];
	private RectF sourceRect[];
	/**
	 * Ratio of scaledPageWidth to the first bitmap's width; it stays 1 when the two match.
	 */
	private float sourceScaling=1f;
	private boolean scalingNeed;	// Нужно ли масштабировать холст при отрисовке.
	
	private int scaledWidth;
	private int scaledHeight;
	
	private Paint paint;
	private Rect bounds;
	
	public LandscapeBitmapDrawable(Bitmap[] src, int scaledPageWidth, int scaledPageHeight) {
		sourceBitmap=src;
		paint=new Paint(DEFAULT_PAINT_FLAGS);
		scalingNeed=false;
		if (sourceBitmap!=null) {
			// Example: a first bitmap 1000 wide with scaledPageWidth 500 gives scaling 0.5, so two
			// 1000x1400 bitmaps get rects starting at x 0 and x 1000, each 700 high, with bounds
			// 2000x700 and scaledWidth 1000.
			if (scaledPageWidth!=sourceBitmap[0].getWidth()) {
				sourceScaling=((float)scaledPageWidth)/sourceBitmap[0].getWidth();
				scalingNeed=true;
			}
			
			bounds=new Rect(0, 0, 0, 0);
			sourceRect=new RectF[sourceBitmap.length];
			for (int i=0; i<sourceBitmap.length; i++) {
				int w=sourceBitmap[i].getWidth();
				int h=Math.round(sourceBitmap[i].getHeight()*sourceScaling);
				sourceRect[i]=new RectF(bounds.right, 0, bounds.right+w, h);
				bounds.right+=w;
				bounds.bottom=Math.max(bounds.bottom, h);
			}
			
			setBounds(bounds);
			
			// Page count times the page width, whatever the bitmaps' own sizes.
			scaledWidth=sourceRect.length*scaledPageWidth;
			scaledHeight=scaledPageHeight;
		}
	}
	
	public int getScaledWidth() {
		return(scaledWidth);
	}
	
	public int getScaledHeight() {
		return(scaledHeight);
	}

	// Without bitmaps there are no bounds, and no intrinsic size (-1).
	public int getIntrinsicHeight() {
		return bounds != null ? bounds.height() : -1;
	}

	public int getIntrinsicWidth() {
		return bounds != null ? bounds.width() : -1;
	}

	/**
	 * The scale applies to the whole canvas passed in, while the rect lefts stay in unscaled
	 * bitmap pixels.
	 */
	public void draw(Canvas canvas) {
		if (scalingNeed) {
			canvas.scale(sourceScaling, sourceScaling);
		}
		if (sourceBitmap!=null) {
			for (int i=0; i<sourceBitmap.length; i++) {
				canvas.drawBitmap(sourceBitmap[i], sourceRect[i].left, sourceRect[i].top, paint);
			}
		}
	}

	public int getOpacity() {
        // Without bitmaps, or with a paint alpha below 255, the result is always TRANSLUCENT.
        if (sourceBitmap!=null && paint.getAlpha()>=255) {
        	// Непрозрачно, только если ни один из битмапов не имеет альфа-канала.
			boolean noAlpha=true;
			for (int i=0; i<sourceBitmap.length; i++) {
				if (sourceBitmap[i].hasAlpha()) {
					noAlpha=false;
					break;
				}
			}
			return (noAlpha ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT);
		} else {
			return(PixelFormat.TRANSLUCENT);
		}
	}

	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}
}
