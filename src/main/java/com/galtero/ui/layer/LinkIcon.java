/*
 * Draws one link's bitmap over its page rectangle, converted to screen coordinates by the scaler
 * passed in on each draw.
 */
package com.galtero.ui.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The icon of a media link, drawn centred on the link's rectangle (page coordinates, shifted right
 * by `right`) and scaled as LinkView scales its icon. Nothing is drawn without a bitmap.
 */
public class LinkIcon {
    private RectF rect;
    private Bitmap bmp;
    private int right;

    public LinkIcon(RectF rect, Bitmap bmp, int right) {
	this.rect = rect;
	this.bmp = bmp;
	this.right = right;
    }

    public void draw(Canvas canvas, Scaler scaler) {
	RectF targetRect = new RectF(rect.left + right, rect.top, rect.right + right, rect.bottom);
	// The icon is skipped unless the shifted rectangle lies wholly within the scaler's real rect.
	if (bmp != null && scaler.getRealRect().contains(targetRect)) {
	    Rect screenRect = scaler.getScreenRect(targetRect);
	    // Dividing by the smaller ratio makes the bitmap fill the rectangle and overflow along one
	    // axis: a 64x32 bitmap on a 32x32 rectangle gives c = 1 and is drawn 64x32, centred.
	    float c = Math.min(bmp.getWidth() / (float) screenRect.width(), bmp.getHeight() / (float) screenRect.height());
	    float w = bmp.getWidth() / c;
	    float h = bmp.getHeight() / c;
	    float x = screenRect.exactCenterX() - w / 2.f;
	    float y = screenRect.exactCenterY() - h / 2.f;
	    canvas.drawBitmap(bmp, null, new RectF(x, y, x + w, y + h), null);
	}
    }
}
