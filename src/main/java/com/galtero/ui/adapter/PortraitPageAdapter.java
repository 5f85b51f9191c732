/*
 * Backs the page gallery with one item per slot of the shared pages array. getView draws a slot's
 * page when its large image is in the bitmap table, marks it loaded, and registers its links and
 * favourite mark on the page layers; otherwise it shows the placeholder. slot() and
 * getIssueIndex() are the two directions of the index mapping that getPosition, getPage, setPage
 * and clear all go through.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.GotoPageAction;
import com.galtero.ui.holder.PageViewHolder;
import com.galtero.ui.layer.FavoriteLayerView;
import com.galtero.ui.layer.LinkActivator;
import com.galtero.ui.layer.LinksLayerView;
import com.galtero.ui.layer.PageViewLayout;

import java.util.Arrays;

/**
 * Shows one page slot per item. Left to right, issue page n sits at slot n (n + 1 with a left
 * addon, which takes slot 0); right to left the slots run backwards.
 */
public class PortraitPageAdapter extends PageAdapter {

	public PortraitPageAdapter(Context context, int issueId, Page[] pages, boolean isLeft, boolean isRightToLeft) {
		super(context, issueId, pages, isLeft, isRightToLeft);
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public Object getItem(int position) {
		return pages[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PageViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pages_item, parent, false);
			holder = new PageViewHolder(context);
			holder.setPageLayout((PageViewLayout) convertView.findViewById(R.id.page_layout));
			holder.setPageName((TextView) convertView.findViewById(R.id.page_name));
			holder.setPageBack((ImageView) convertView.findViewById(R.id.page_back));
			holder.setNewsName((TextView) convertView.findViewById(R.id.page_news_name));
			holder.setNewsIcon((ImageView) convertView.findViewById(R.id.page_news_icon));
			convertView.setTag(holder);
		} else {
			holder = (PageViewHolder) convertView.getTag();
		}
		// The page layout carries this adapter as its tag, so code holding the layout can reach
		// it.
		holder.getPageLayout().setTag(this);

		Page page = pages[position];
		Bitmap bmp = null;
		// An empty slot or a page without a large file name falls through to the placeholder
		// below.
		if (page != null && page.getLargeFileName() != null) {
			bmp = bmt.getBitmap(page.getLargeFileName());
		}
		if (bmp != null) {
			page.setState(Page.IMAGESTATE_LOAD);
			// Each time a loaded page is bound, it becomes the collector's current page.
			StatsCollector.getInstance().setCurrentPageId(page.getId());
			if (page.getLinksSize() > 0) {
				LinksLayerView links = holder.getPageLayout().getLinksLayer();
				links.setBounds(page.getLargeViewWidth(), page.getLargeViewHeight());
				for (int j = 0; j < page.getLinksSize(); j++) {
					Link lnk = page.getLinkAt(j);
					RectF bounds = new RectF(lnk.getX1(), lnk.getY1(), lnk.getX2(), lnk.getY2());
					// a link without an end point covers the whole page
					if (Math.abs(bounds.right) < Float.MIN_VALUE && Math.abs(bounds.bottom) < Float.MIN_VALUE) {
						bounds.right = page.getLargeViewWidth();
						bounds.bottom = page.getLargeViewHeight();
					}
					Action action;
					// Type 4 links are cast to PageLink and get a GotoPageAction for its page
					// number; every other link uses its own default action.
					if (lnk.getType() == 4) {
						action = new GotoPageAction(context, lnk);
						((GotoPageAction) action).setPageNumber(((PageLink) lnk).getPageNumber());
					} else
						action = lnk.getDefaultAction(context);
					links.addLink(new LinkActivator(action, lnk, bounds));
				}
			}
			// Shows "name / total"; the total leaves out slot 0 when a left addon takes it, so 11
			// slots with a left addon show "... / 10".
			holder.getPageName().setText(page.getName() + " / " + (isLeft ? pages.length - 1 : pages.length));
			holder.getPageBack().setVisibility(View.VISIBLE);
		} else {
			bmp = empty;
		}
		holder.getPageLayout().getImageLayer().setSrc(bmp);
		holder.getPageLayout().getImageLayer().setPageIndex(new int[] { getIssueIndex(position) });

		// The favourite mark is set only for a loaded page and is placed over the image layer's
		// bounds.
		if (page != null && page.getState() == Page.IMAGESTATE_LOAD) {
			FavoriteLayerView favorite = holder.getPageLayout().getFavoriteView();
			favorite.setFavorite(page.isFavorite());
			favorite.setPageRect(holder.getPageLayout().getImageLayer().getBounds());
		}
		return convertView;
	}

	private int slot(int issueIndex) {
		// Example with 10 slots, a left addon and right to left: issue index 8 gives n = 9, then
		// slot 10 - 1 - 9 = 0.
		int n = isLeft ? issueIndex + 1 : issueIndex;
		return isRightToLeft ? pages.length - 1 - n : n;
	}

	@Override
	public int getIssueIndex(int position) {
		// Inverse of slot(): with the same 10 slots, position 0 gives n = 9, then issue index 8;
		// left to right with a left addon, position 0 gives -1.
		int n = isRightToLeft ? pages.length - 1 - position : position;
		return isLeft ? n - 1 : n;
	}

	@Override
	public int getPosition(int issueIndex) {
		return slot(issueIndex);
	}

	@Override
	public Page getPage(int issueIndex) {
		return pages[slot(issueIndex)];
	}

	@Override
	public int setPage(Page page) {
		// The page's number is taken as its issue index; a page already in that slot is replaced.
		int idx = slot(page.getNumber());
		pages[idx] = page;
		return idx;
	}

	@Override
	public void clear(int from, int to) {
		// issue indices [from, to) are cleared; right to left their slots run backwards
		if (isRightToLeft) {
			// Example with 10 slots, no addon: from 2, to 5 gives slot(5) = 4 and slot(2) = 7, so
			// slots 5 to 7 (issue indices 4, 3, 2) are emptied.
			Arrays.fill(pages, slot(to) + 1, slot(from) + 1, null);
		} else {
			Arrays.fill(pages, slot(from), slot(to), null);
		}
		System.gc();
	}
}
