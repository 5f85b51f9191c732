/*
 * Draws one link as a half-transparent coloured rectangle with a white outline, with the link's
 * small icon centred on it when one is cached. setLink must run before the first draw, because
 * onDraw reads the stored link and shifts it by offsetX in page coordinates.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;
import com.galtero.ui.action.Action;

/**
 * Draws a single link. The parent must be a LinksLayerView, whose scaler maps page to screen
 * coordinates; any other parent throws ClassCastException.
 */
public class LinkView extends View {
    protected Action action;
    protected Link origin;
    protected float offsetX;
    protected int color;
    protected Bitmap icon;
    
    RectF targetRect = new RectF();

    public LinkView(Context context) {
	super(context);
    }

    public LinkView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public LinkView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    protected void setLink(Link link, Action action, float offsetX) {
	origin = link;
	this.action = action;
	this.offsetX = offsetX;

	int linkColor = link.getColor();
	// Keeps the link's RGB with alpha fixed at 127, so the page stays visible beneath the fill.
	this.color = Color.argb(127, Color.red(linkColor), Color.green(linkColor), Color.blue(linkColor));

	// Type 5 is read as AudioLink and type 2 as VideoMP4Link; other types get no icon, and the
	// icon loads only if its file is already in the cache.
	if ((link.getType() == 5) || (link.getType() == 2)) {
	    String iconUrl = null;
	    if (link.getType() == 5) {
		iconUrl = ((AudioLink) link).getSmallIconUrl();
	    } else if (link.getType() == 2) {
		iconUrl = ((VideoMP4Link) link).getSmallIconUrl();
	    }
	    iconUrl = ((iconUrl == null) || (iconUrl.equals(""))) ? null : Config.formAbsoluteUrl(link.getIssueId(),
		    iconUrl);

	    if ((iconUrl != null) && (!iconUrl.equals(""))) {
		FileCache pfc = GalteRoApplication.getInstance().getFileCacheInstance();

		FileCache.CachedFileInfo iconInfo = pfc.checkFile(iconUrl);
		if (iconInfo != null) {
		    icon = BitmapFactory.decodeFile(iconInfo.getFileName());
		}
	    }
	}
    }

    @Override
    protected void onDraw(Canvas canvas) {
	super.onDraw(canvas);
	
	LinksLayerView parent = (LinksLayerView) getParent();
	Scaler scaler = parent.getScaler();
	
	// offsetX moves the link on the x axis only, placing it on a second page laid out to the
	// right.
	targetRect.set(origin.getX1() + offsetX, origin.getY1(), origin.getX2() + offsetX, origin.getY2());
	
	// A link that lies only partly within the scaler's visible page area is not drawn at all.
	if (scaler.getRealRect().contains(targetRect)) {
	    Paint paint = new Paint();
	    paint.setColor(color);

	    Rect screenRect = scaler.getScreenRect(targetRect);
	    
	    canvas.drawRect(screenRect, paint);
	    
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setColor(Color.WHITE);
	    paint.setStrokeWidth(2);
	    RectF r = new RectF(screenRect);
	    canvas.drawRoundRect(r, 2, 2, paint);
	    
	    if (icon != null) {
		paint.reset();
		// A new scaled bitmap is made on each draw, then centred on the rectangle.
		Bitmap drawBitmap = resize(icon, screenRect);
		float x = screenRect.exactCenterX() - drawBitmap.getWidth() / 2.f; 
		float y = screenRect.exactCenterY() - drawBitmap.getHeight() / 2.f;
		canvas.drawBitmap(drawBitmap, x, y, paint);
	    }
	}
    }

    private Bitmap resize(Bitmap src, Rect destRect) {
	float width = destRect.width();
	float height = destRect.height();
	float bmpWidth = src.getWidth();
	float bmpHeight = src.getHeight();
	float c;
	float cw  = bmpWidth / width;
	float ch = bmpHeight / height;
	// The smaller ratio makes the icon cover the rectangle: a 40 x 40 icon in a 100 x 50 rectangle
	// gives cw 0.4 and ch 0.8, so c 0.4 and a 100 x 100 bitmap that overflows the height.
	c = Math.min(cw, ch);
	
	return Bitmap.createScaledBitmap(src, (int)(bmpWidth / c), (int)(bmpHeight / c), true);
    }
}
