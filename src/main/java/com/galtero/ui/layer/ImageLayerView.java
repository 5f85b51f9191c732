/*
 * Paints one or two page bitmaps side by side, scaled to the view, and detects taps on the "add
 * favorite" hot corners. setSrc builds the drawables, the combined page bounds and the corner
 * rectangles; onDraw lazily creates the Scaler from those bounds and announces it through
 * callScalerChange. hitAddFavorite maps a screen tap back to page coordinates, finds the matching
 * corner and passes the page picked through pageIndex to the hosting PageActivity. For two pages
 * of different widths, alignTwoBitmapsByWidth first redraws one page to the other's size.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.calretra.calretra.R;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.helper.DisplayHelper;
import com.galtero.structure.Page;
import com.galtero.ui.adapter.PageAdapter;

public class ImageLayerView extends LayerView {

    /**
     * One drawable per page, in left-to-right order; a null slot is skipped when drawing and
     * leaves no gap.
     */
    private BitmapDrawable[] drawable;
    private Rect bounds;
    private Paint paint;
    /**
     * Hot corners in page coordinates, each one eighth of a page wide and of the height; slot i
     * belongs to the page at pageIndex[i].
     */
    private Rect[] favoriteRect;
    private int[] pageIndex;

    public ImageLayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ImageLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageLayerView(Context context) {
        super(context);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public Rect getBounds() {
        return bounds;
    }

    public void setSrc(Bitmap bitmap) {
        if (bitmap != null) {
            drawable = new BitmapDrawable[1];
            drawable[0] = new BitmapDrawable(getContext().getResources(), bitmap);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            bounds = new Rect(0, 0, width, height);

            // For a 800 x 1200 bitmap the single corner is 100 x 150 at the top-right, from x =
            // 700 to 800.
            int favoriteWidth = width / 8;
            int favoriteHeight = height / 8;
            favoriteRect = new Rect[1];
            favoriteRect[0] = new Rect(width - favoriteWidth, 0, width, favoriteHeight);
        }
    }

    public void setSrc(Bitmap[] bitmaps) {

        int count = bitmaps.length;

        drawable = new BitmapDrawable[count];
        int width = 0, height = 0;
        Resources res = getContext().getResources();

        // if bitmaps are two pages -- align them by width
        Bitmap[] correctedBmp = alignTwoBitmapsByWidth(bitmaps);

        // Widths add up because the pages sit side by side, while the height is the tallest page;
        // null bitmaps add nothing.
        for (int i = 0; i < count; i++) {
            if (correctedBmp[i] != null) {
                drawable[i] = new BitmapDrawable(res, correctedBmp[i]);
                width += correctedBmp[i].getWidth();
                height = Math.max(height, correctedBmp[i].getHeight());
            }
        }
        bounds = new Rect(0, 0, width, height);

        // Two 800-wide pages give width 1600 and a corner width of 1600 / 16 = 100: one corner at
        // the far left and one at the far right.
        int favoriteWidth = width / (bitmaps.length * 8);
        int favoriteHeight = height / 8;
        favoriteRect = new Rect[2];
        favoriteRect[0] = new Rect(0, 0, favoriteWidth, favoriteHeight);
        favoriteRect[1] = new Rect(width - favoriteWidth, 0, width, favoriteHeight);

    }

    /**
     * Returns a copy of the array in which, for a pair of non-null pages with different widths,
     * the page whose aspect ratio is further from the view's is redrawn at the other page's size.
     * Any other input comes back unchanged.
     */
    public static Bitmap[] alignTwoBitmapsByWidth(Bitmap[] src) {
	int ndx1 = -1;
	int ndx2 = -1;
	DisplayHelper dh = DisplayHelper.getInstance();
	Bitmap[] ret = new Bitmap[src.length];
	int[] width = new int[src.length];
	int[] height = new int[src.length];
	float s;
	float viewAr;
	float[] ar;
	Rect dstRect = new Rect();
	int bgColor = GalteRoApplication.getInstance().getResources().getColor(R.color.bg_default); 
	
	System.arraycopy(src, 0, ret, 0, src.length);

	// only a pair of non-null pages is aligned
	if ((src.length == 2) && (src[0] != null) && (src[1] != null)) {
	    width[0] = src[0].getWidth();
	    height[0] = src[0].getHeight();
	    width[1] = src[1].getWidth();
	    height[1] = src[1].getHeight();

	    if (width[0] != width[1]) {
		// The view ratio is taken for two pages side by side; on a 480 x 800 display it is 1600 /
		// 480 = 3.33.
		viewAr = (float) (dh.getDisplayHeight() * 2) / dh.getDisplayWidth();
		ar = new float[] { (float) height[0] / (float) width[0], (float) height[1] / (float) width[1] };

		// For page 0 at 1000 x 1400 (ratio 1.4) and page 1 at 800 x 1200 (ratio 1.5), s = 1.83 -
		// 1.93 = -0.1; page 1 is closer, so page 0 is the one redrawn.
		s = Math.abs(ar[1] - viewAr) - Math.abs(ar[0] - viewAr);
		if (s < 0) {
		    ndx1 = 0;
		    ndx2 = 1;
		} else if (s > 0) {
		    ndx1 = 1;
		    ndx2 = 0;
		} else
		    return ret; // equally close to the view aspect ratio, nothing to choose
		
		// calculate height for first bitmap, depending on width of 2nd
		// one
		float f = (float) width[ndx2];
		// In that example page 0 keeps its own ratio at the new width: 1.4 x 800 = 1120.
		int correctedHeight = (int) (ar[ndx1] * f);

		// do adjustments
		ret[ndx1] = Bitmap.createBitmap(width[ndx2], height[ndx2], Bitmap.Config.ARGB_8888);
		// The new bitmap has the other page's full size; rows below the drawn page keep the
		// background colour (80 rows in the example), and rows past its height are cut off by the
		// canvas.
		ret[ndx1].eraseColor(bgColor);
		
		Canvas retCanvas = new Canvas(ret[ndx1]);
		
		// The whole source is scaled into this rectangle, so the page is stretched to fit width
		// and height exactly.
		dstRect.set(0, 0, width[ndx2], correctedHeight);
		retCanvas.drawBitmap(src[ndx1], null, dstRect, null);
	    }
	}

	return ret;
    }
	
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
	super.dispatchDraw(canvas);
	onDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
	if ((bounds != null) && (drawable != null)) {
	    // The scaler is built once, from the view size at first draw, and callScalerChange passes
	    // it on, presumably to other layers that need the same mapping.
	    if (scaler == null) {
	        scaler = new Scaler(getWidth(), getHeight());
		scaler.init(new RectF(bounds));
		callScalerChange(this.scaler);
	    }
		
	    int count = drawable.length;

	    int shift = 0;
	    for (int i = 0; i < count; i++) {
		if (drawable[i] != null) {
		    Bitmap chunk = drawable[i].getBitmap();

		    // Each page is placed at a running x offset in page coordinates, and both its source
		    // and target span the full combined height.
		    Rect chunkRect = new Rect(0, 0, chunk.getWidth(), bounds.height());
		    Rect realRect = new Rect(shift, 0, chunk.getWidth() + shift, bounds.height());
		    Rect drawRect = scaler.getScreenRect(realRect);
		    
		    canvas.drawBitmap(chunk, chunkRect, drawRect, paint);
		    shift += chunk.getWidth();
		}
	    }
	}
    }

    protected boolean hitAddFavorite(int x, int y) {
	boolean result = false;
	if (favoriteRect != null) {
	    for (int i = 0; i < favoriteRect.length; i++) {
		// The screen tap is converted to page coordinates before the test, and the loop stops at
		// the first corner hit.
		result = favoriteRect[i].contains((int) scaler.getRealX(x), (int) scaler.getRealY(y));
		if (result) {	
		    Context context = getContext();
		    
		    if (context instanceof PageActivity) {
			PageActivity parent = (PageActivity) context;
			// The parent view's tag must be a PageAdapter, and pageIndex must hold an entry for
			// each corner; the page's id is passed on only when the adapter returns a page, but
			// favoriteActionOnPage runs either way.
			Page page = ((PageAdapter) ((View) getParent()).getTag()).getPage(pageIndex[i]);
			if (page != null)
			    parent.setAddFavoriteParameters(page.getId(), x, y);
			parent.favoriteActionOnPage(pageIndex[i]);
		    }
		    break;
		}
	    }
	}
	return result;
    }

    public void setPageIndex(int[] pageIndex) {
	this.pageIndex = pageIndex;
    }
}
