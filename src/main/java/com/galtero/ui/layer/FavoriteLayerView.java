/*
 * Draws a page-curl and delete marker in the top corners of pages marked as favorites, on top of
 * this layer's children. Slot 0 of the flag array stands for the left corner and slot 1 for the
 * right corner. Positions come from a Scaler built lazily from the page rectangle, so setPageRect
 * must be called before anything is drawn.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.calretra.calretra.R;

public class FavoriteLayerView extends LayerView {
    private Rect pageRect = null;

    /**
     * Only indexes 0 and 1 exist, so setFavorite(index, ...) throws for any other index.
     */
    private boolean[] isFavorite = new boolean[2];

    public FavoriteLayerView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    public FavoriteLayerView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public FavoriteLayerView(Context context) {
	super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    // page rectangle are used for favorite show/hide
    public void setPageRect(Rect pageRect) {
	this.pageRect = pageRect;
    }

    /**
     * The one-argument form sets only slot 1, the right-hand corner.
     */
    public void setFavorite(boolean isFavorite) {
	this.isFavorite[1] = isFavorite;
    }

    public void setFavorite(int index, boolean isFavorite) {
	this.isFavorite[index] = isFavorite;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
	super.dispatchDraw(canvas);
	// Children are drawn first, then this layer's own markers are painted over them.
	onDraw(canvas);
    }
	
    @Override
    protected void onDraw(Canvas canvas) {	
	if (pageRect != null) {
	    if (isFavorite[0] | isFavorite[1]) {
		// The scaler is built once, from the view size at first draw and the page rectangle, and
		// is reused after that.
		if (scaler == null) {
		    scaler = new Scaler(getWidth(), getHeight());
		    scaler.init(new RectF(pageRect));
		}
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		
		int pagewidth = pageRect.width();
		// Both bitmaps are decoded on every draw and recycled at the end, so nothing is kept
		// between frames.
		Bitmap deleteBmp = BitmapFactory.decodeResource(getResources(), R.drawable.delete);
		Bitmap curlBmp = BitmapFactory.decodeResource(getResources(), R.drawable.page_curl);
		int width = deleteBmp.getWidth();
		
		Rect curlRect = new Rect(0, 0, curlBmp.getWidth(), curlBmp.getHeight());
		
		if (isFavorite[0]) {
		    int x = scaler.getScreenX(0);
		    int y = scaler.getScreenY(0);
		    // The curl area is a square twice the delete icon's width, in screen pixels and not
		    // scaled; for a 32 px icon it spans 64 x 64 from the page's top-left screen point.
		    Rect curlDestRect = new Rect(x, y, x + width * 2, y + width * 2);
		    Matrix m = new Matrix();
		    m.postConcat(initMirrorMatrix());
		    Bitmap bmp = Bitmap.createBitmap(curlBmp, 0, 0, curlBmp.getWidth(), curlBmp.getHeight(), m, true);
		    canvas.drawBitmap(bmp, curlRect, curlDestRect, paint);
		    bmp.recycle();
		    canvas.drawBitmap(deleteBmp, x, y, paint);
		}
		if (isFavorite[1]) {
		    // The right marker is anchored one icon width in from the page's right edge in page
		    // coordinates, and its curl extends one icon width to either side of that point.
		    int x = scaler.getScreenX(pagewidth - width);
		    int y = scaler.getScreenY(0);
		    Rect curlDestRect = new Rect(x - width, y, x + width, y + width * 2);
		    canvas.drawBitmap(curlBmp, curlRect, curlDestRect, paint);
		    canvas.drawBitmap(deleteBmp, x, y, paint);
		}
		deleteBmp.recycle();
		curlBmp.recycle();
	    }
	}
	super.onDraw(canvas);
    }
	
    private Matrix initMirrorMatrix() {
	Matrix matrixMirror = new Matrix();
	// A scale of -1 on x mirrors the curl horizontally, so the right-corner artwork fits the left
	// corner.
	matrixMirror.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 });
	
	return matrixMirror;
    }

}
