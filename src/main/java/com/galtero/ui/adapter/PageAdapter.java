/*
 * Common state of the page adapters: the shared page slot array, the direction flags, the shared
 * bitmap table, a placeholder bitmap and the last click point recorded on a page. Subclasses
 * define how issue indices map to slots, and callers read and store pages through those mappings.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.calretra.calretra.R;
import com.galtero.GalteRoApplication;
import com.galtero.helper.GalleryBitmapTable;
import com.galtero.structure.Page;

/**
 * Base of the page gallery adapters. pages is the slot array shared with PageActivity; the
 * subclasses map issue indices (-1 = left addon) to slots and gallery positions.
 */
public abstract class PageAdapter extends BaseAdapter {
	protected Context context;
	protected int issueId;
	protected Page[] pages;
	protected boolean isLeft;
	protected boolean isRightToLeft;
	protected LayoutInflater inflater;
	protected GalleryBitmapTable bmt;
	// shown for a page whose image is not decoded yet
	protected Bitmap empty;

	/**
	 * Written by setLastClickPoint; clickOccured stays true once set, as nothing here clears it.
	 */
	private int clickX, clickY;
	private boolean clickOccured;

	public PageAdapter(Context context, int issueId, Page[] pages, boolean isLeft, boolean isRightToLeft) {
		this.context = context;
		this.issueId = issueId;
		this.pages = pages;
		this.isLeft = isLeft;
		this.isRightToLeft = isRightToLeft;
		inflater = LayoutInflater.from(context);
		bmt = GalteRoApplication.getGalleryBitmapTable();
		// A tiny 3x4 bitmap filled with the page_wait colour; each adapter makes its own.
		empty = Bitmap.createBitmap(3, 4, Bitmap.Config.RGB_565);
		empty.eraseColor(context.getResources().getColor(R.color.page_wait));
	}

	/**
	 * getIssueIndex and getPosition are inverse mappings between gallery position and issue index;
	 * setPage stores a page at its slot and returns that slot.
	 */
	public abstract int getIssueIndex(int position);

	public abstract int getPosition(int issueIndex);

	public abstract Page getPage(int issueIndex);

	public abstract int setPage(Page page);

	public abstract void clear(int fromIssueIndex, int toIssueIndex);

	public void setLastClickPoint(int x, int y) {
		clickX = x;
		clickY = y;
		clickOccured = true;
	}

	public boolean isClickOccured() {
		return clickOccured;
	}

	public int getClickX() {
		return clickX;
	}

	public int getClickY() {
		return clickY;
	}
}
