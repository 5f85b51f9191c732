/*
 * Represents one link area on a page, kept in page coordinates with an optional horizontal shift
 * (right) that places it on the second of two pages. draw paints a half-transparent fill with a
 * white outline through a Scaler, hit tests a point in page coordinates and runs the action, and
 * createLinkIcon builds a LinkIcon from a small icon already present in the file cache.
 */
package com.galtero.ui.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;
import com.galtero.ui.action.Action;

public class LinkActivator {
    private int color;
    private RectF rect;
    private Link link;
    private Action action;
    private int right;

    public LinkActivator(Action action, Link link, RectF rect) {
	this.action = action;
	this.link = link;
	this.rect = rect;
	
	int linkColor = link.getColor();
	// Keeps the link's RGB but fixes alpha at 127, so the page shows through the fill.
	color = Color.argb(127, Color.red(linkColor), Color.green(linkColor), Color.blue(linkColor));
	right = 0;
    }

    public LinkActivator(Action action, Link link, RectF rect, int right) {
	this.action = action;
	this.link = link;
	this.rect = rect;
	
	int linkColor = link.getColor();
	color = Color.argb(127, Color.red(linkColor), Color.green(linkColor), Color.blue(linkColor));
	this.right = right;
    }

    public void draw(Canvas canvas, Scaler scaler, boolean drawIcon) {
	// The shift moves both edges, so a link at x 10..60 with right 800 is tested and drawn at
	// 810..860.
	RectF targetRect = new RectF(rect.left + right, rect.top, rect.right + right, rect.bottom);
	
	// Only links that lie wholly inside the scaler's visible page area are drawn; a partly visible
	// one is skipped.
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
	}
    }

    /**
     * Return true if hit this link and perform specified action
     */
    public boolean hit(float hitX, float hitY) {
	RectF targetRect = new RectF(rect.left + right, rect.top, rect.right + right, rect.bottom);
	// The point must already be in page coordinates, because the rectangle is never converted to
	// the screen here.
	boolean isHit = targetRect.contains(hitX, hitY);
	if (isHit) {
	    if (action != null) {
		action.action();
	    }
	}

	return isHit;
    }

    public LinkIcon createLinkIcon() {
	LinkIcon linkIcon = null;
	String iconUrl = null;

	// Only type 5 links (handled as AudioLink) and type 2 links (handled as VideoMP4Link) get an
	// icon; any other type returns null.
	if ((link.getType() == 5) || (link.getType() == 2)) {
	    if (link.getType() == 5) {
		iconUrl = ((AudioLink) link).getSmallIconUrl();
	    } else if (link.getType() == 2) {
		iconUrl = ((VideoMP4Link) link).getSmallIconUrl();
	    }
	    iconUrl = ((iconUrl == null) || (iconUrl.equals(""))) ? null : Config.formAbsoluteUrl(link.getIssueId(),
		    iconUrl);
	    
	    Bitmap bmp = createIconBitmap(iconUrl);
	    linkIcon = new LinkIcon(this.rect, bmp, this.right);
	}

	return linkIcon;
    }

    private Bitmap createIconBitmap(String iconUrl) {
	Bitmap bmp = null;
	// The icon is read only from the file cache, never fetched, so an uncached URL gives a null
	// bitmap.
	if ((iconUrl != null) && (!iconUrl.equals(""))) {
	    FileCache pfc = GalteRoApplication.getInstance().getFileCacheInstance();

	    FileCache.CachedFileInfo iconInfo = pfc.checkFile(iconUrl);
	    if (iconInfo != null) {
		bmp = BitmapFactory.decodeFile(iconInfo.getFileName());
	    }
	}
	
	return bmp;
    }
}
