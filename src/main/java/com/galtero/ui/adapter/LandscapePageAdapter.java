/*
 * Pairs an issue's pages into two-page spreads for a landscape pager: spread p shows array slots
 * 2p and 2p+1. The pages array has two more slots than the issue has pages, and issue page i sits
 * in slot i+1 left to right or in slot length-2-i right to left, so pages 0 to length-3 fill slots
 * 1 to length-2 and the end spreads show a single page. getView picks setOne or setBoth for each
 * spread. Those two methods fetch the large bitmaps, mark pages loaded, build link activators on
 * the links layer and write the page label, after which getView sets favorites for the loaded
 * pages. getIssueIndex, getPosition, getPage, setPage and clear convert between issue page
 * numbers, slots and spreads.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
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

public class LandscapePageAdapter extends PageAdapter {
	
	Rect dstLeft = new Rect();
	Rect dstRight = new Rect();
	
	public LandscapePageAdapter(Context context, int issueId, Page[] pages, boolean isLeft, boolean isRightToLeft){
		super(context, issueId, pages, isLeft, isRightToLeft);
	}
	
	@Override
	public int getCount() {
		// A spread is two slots, so 10 slots give 5 spreads.
		return pages.length / 2;
	}

	@Override
	public Object getItem(int position) {
		return pages[position * 2];
	}

	@Override
	public long getItemId(int position) {
        return position;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		PageViewHolder holder = null;
		
		if(convertView == null) {
			// The layout is inflated only for a new view; the holder keeps its child views in the
			// view's tag for reuse.
			convertView = inflater.inflate(R.layout.pages_item_2, parent, false);
			
			holder = new PageViewHolder(context);
			holder.setPageLayout((PageViewLayout) convertView.findViewById(R.id.page_layout));
			holder.setPageName((TextView) convertView.findViewById(R.id.page_name_two));
			holder.setPageBack((ImageView) convertView.findViewById(R.id.page_back_two));
			holder.setNewsName((TextView) convertView.findViewById(R.id.page_news_name_two));
			holder.setNewsIcon((ImageView) convertView.findViewById(R.id.page_news_icon_two));
			
			convertView.setTag(holder);
		}
		else {
			holder = (PageViewHolder) convertView.getTag();
		}
		
		// The layout is tagged with this adapter so code holding the layout can reach it.
		holder.getPageLayout().setTag(this);
		
		int index1 = position * 2;
		int index2 = position * 2 + 1;
        Page page1 = pages[index1];
    	Page page2 = pages[index2];
    	
    	// Without isLeft, both end spreads show one page in slot 0: spread 0 its second slot, the
    	// last spread its first. With isLeft, right to left spread 0 draws its second slot's page
    	// in slot 1, and left to right only the last spread is single; every other case draws both
    	// pages.
    	if(!isLeft){
    		if (position == 0){
    			setOne(position, holder, page2, 0);
    		}
    		else if (position == pages.length / 2 - 1){
    			setOne(position, holder, page1, 0);
    		}
	    	else
	        	setBoth(position, holder, page1, page2);
    	}
    	else{
    		if (isRightToLeft){
    			if (position == 0){
    				setOne(position, holder, page2, 1);
    			}
    			else
    				setBoth(position, holder, page1, page2); 
    		}
    		else{
    			if (position == pages.length / 2 - 1){
    				setOne(position, holder, page1, 0);
    			}
    			else
    				setBoth(position, holder, page1, page2);
    		}
    	}
        
        // The issue indices of the two slots in this spread. Right to left, slot i holds issue page
        // pages.length - 2 - i, so the right slot holds the page before the left one.
        holder.getPageLayout().getImageLayer().setPageIndex(isRightToLeft ? new int[]{pages.length - 2 - index1, pages.length - 2 - index2}
                : new int[]{getIssueIndex(position), getIssueIndex(position) + 1});
        
        // Only pages marked loaded get a favorite flag, as setOne and setBoth mark them when a
        // bitmap is obtained; 0 and 1 name the spread's slots.
        if (page1 != null && page1.getState() == Page.IMAGESTATE_LOAD){
        	FavoriteLayerView favorite = holder.getPageLayout().getFavoriteView();
        	favorite.setFavorite(0, page1.isFavorite());
        	favorite.setPageRect(holder.getPageLayout().getImageLayer().getBounds());
        }
        if (page2 != null && page2.getState() == Page.IMAGESTATE_LOAD){
        	FavoriteLayerView favorite = holder.getPageLayout().getFavoriteView();
        	favorite.setFavorite(1, page2.isFavorite());
        	favorite.setPageRect(holder.getPageLayout().getImageLayer().getBounds());
        }
        
		return convertView;
	}
	
	@Override
	public int getIssueIndex(int position) {
		// Inverse of pageIndexFromIssue for the left slot. With 10 slots, right-to-left spread 0
		// holds only issue page 7 (its left slot is empty) and spread 4 starts at page 0. Left to
		// right, spread 3 starts at page 5.
		if (isRightToLeft){
			int count = pages.length - 2;
			int idx = count - position * 2;
			return position == 0 ? idx - 1 : idx;
		}
		else {
			return (!isLeft && position == 0)?0:(position * 2 - 1);
		}
	}
	
	@Override
	public int getPosition(int issueIndex) {
		// Spread that holds a given issue page. Right to left the slot is halved: with 10 slots,
		// issue page 0 is slot 8, spread 4. Left to right, Math.round rounds halves up, so issue
		// page 5 gives 3 and page 4 gives 2, the same as halving the slot i+1.
		int pos;

		if (isRightToLeft){
			int count = pages.length - 2;
			int idx = count - issueIndex;
			pos = idx / 2;
		}
		else
			pos = Math.round((float) issueIndex / 2);
		
		return pos;
	}
	
	@Override
	public Page getPage(int pageIssueIndex) {
		return pages[pageIndexFromIssue(pageIssueIndex)];
	}
	
	@Override
	public int setPage(Page page) {
		// The page's number is taken as its issue page index; the slot written is returned.
		int idx = pageIndexFromIssue(page.getNumber());
		pages[idx] = page;
		return idx;
	}
	
	/**
	 * Example with 10 slots: issue page 0 goes to slot 8 right to left and to slot 1 left to
	 * right; page 7 goes to slot 1 or slot 8.
	 */
	private int pageIndexFromIssue(int pageIssueIndex) {
		return (isRightToLeft ? pages.length - 2 - pageIssueIndex : pageIssueIndex + 1);
	}
	
	@Override
	public void clear(int pos1, int pos2) {
		int p1;
		int p2;
		
		// Issue pages pos1 up to pos2, pos2 excluded, are cleared. The array runs backwards in
		// right-to-left order, so the ends are swapped to keep p1 at or below p2 for Arrays.fill,
		// and each moves one slot up: pos2 falls out and pos1 comes in.
		if(isRightToLeft){
			p1 = pageIndexFromIssue(pos2) + 1;
		}
		else{
			p1 = pageIndexFromIssue(pos1);
		}
		
		if(isRightToLeft){
			p2 = pageIndexFromIssue(pos1) + 1;
		}
		else{
			p2 = pageIndexFromIssue(pos2);
		}
		
		// Example with 10 slots, right to left, pos1 2 and pos2 5: p1 = 3 + 1 = 4 and p2 = 6 + 1 =
		// 7, so slots 4 to 6, holding issue pages 4 to 2, are cleared. An end outside the array
		// clears nothing.
		if (p1 >= 0 && p1 < pages.length && p2 >= 0 && p2 < pages.length) {
			Arrays.fill(pages, p1, p2, null);
		}
		
        // Asks the runtime for a collection once the page references are dropped.
        System.gc();
	}
	
	/**
	 * Draws one page in slot scalePage of a two-slot source and leaves the other slot null; its
	 * links are placed at that slot's offset, scalePage times the page width.
	 */
	private void setOne(int position, PageViewHolder holder, Page page, int scalePage){
        Bitmap[] bmps = new Bitmap[2];
        String fileName = page != null ? page.getLargeFileName() : null;
        // A page without a large file name skips the fetch and falls through to the empty bitmap.
        if (fileName != null) {
            bmps[scalePage] = bmt.getBitmap(fileName);
        }
        if (bmps[scalePage] != null) {
    		// The page is marked loaded only when its bitmap was obtained; getView relies on this
    		// state for favorites.
    		page.setState(Page.IMAGESTATE_LOAD);
    		StatsCollector.getInstance().setCurrentPageId(page.getId());
    		
			if (page.getLinksSize() > 0){
				LinksLayerView links = holder.getPageLayout().getLinksLayer();
            	// The layer spans the slots up to this page's: drawn in slot 1, two page widths.
            	links.setBounds(page.getLargeViewWidth() * (scalePage + 1), page.getLargeViewHeight());
            	   
                int link_len = page.getLinksSize();
                for(int j=0; j < link_len; j++){
                	Link lnk = page.getLinkAt(j);
                	RectF bounds = new RectF(lnk.getX1(), lnk.getY1(), lnk.getX2(), lnk.getY2());
                	Action action;
                	// a link without an end point covers the whole page
                	if (Math.abs(bounds.right) < Float.MIN_VALUE && Math.abs(bounds.bottom) < Float.MIN_VALUE){
                		bounds.right = page.getLargeViewWidth();
                		bounds.bottom = page.getLargeViewHeight();
                	}
                	// Links of type 4 are cast to PageLink and become a GotoPageAction carrying
                	// its page number; other types use the link's own default action.
                	if (lnk.getType() == 4){
						action = new GotoPageAction(context, lnk);
						int pageNum = ((PageLink)lnk).getPageNumber();
						((GotoPageAction)action).setPageNumber(pageNum);
					}
                	else
                		action = lnk.getDefaultAction(context);
                	LinkActivator activator = new LinkActivator(action, lnk, bounds, page.getLargeViewWidth() * scalePage);
                	links.addLink(activator);
                }
			}
            // The total shown is the slot count less the two spare slots.
            String pagecounter = String.valueOf(pages.length - 2);
            holder.getPageName().setText(page.getName() + " / " + pagecounter);
            holder.getPageBack().setVisibility(View.VISIBLE);
        }
        else {
            // Without a bitmap the slot gets the base class's empty bitmap, with no label, links
            // or state change.
            bmps[scalePage] = empty;
        }
        
        holder.getPageLayout().getImageLayer().setSrc(bmps);
	}
	
	/**
	 * Draws page1 in slot 0 and page2 in slot 1; both bitmaps must be obtained, otherwise both
	 * slots show the empty bitmap.
	 */
	private void setBoth(int position, PageViewHolder holder, Page page1, Page page2){
        Bitmap[] bmps = new Bitmap[2];
        String fileName1 = null;
        String fileName2 = null;
	    if (page1 != null && page2 != null){
	        fileName1 = page1.getLargeFileName();
	        fileName2 = page2.getLargeFileName();
	    }
        // The second bitmap is fetched only after the first one succeeds.
        if (fileName1 != null && fileName2 != null && (bmps[0] = bmt.getBitmap(fileName1)) != null) {
            bmps[1] = bmt.getBitmap(fileName2);
        }
        if (bmps[0] != null && bmps[1] != null) {
			page1.setState(Page.IMAGESTATE_LOAD);
			page2.setState(Page.IMAGESTATE_LOAD);

			// Only page1's id is reported as the current page.
			StatsCollector.getInstance().setCurrentPageId(page1.getId());
	    		
			if (page1.getLinksSize() > 0){
				LinksLayerView links = holder.getPageLayout().getLinksLayer();
            	// Both pages' links share one links layer, sized to two page widths.
            	links.setBounds(page1.getLargeViewWidth() * 2, page1.getLargeViewHeight());
                int link_len = page1.getLinksSize();
                for(int j=0; j < link_len; j++){
                	Link lnk = page1.getLinkAt(j);
                	
                	RectF bounds = new RectF(lnk.getX1(), lnk.getY1(), lnk.getX2(), lnk.getY2());
                	Action action;
                	// a link without an end point covers the whole page
                	if (Math.abs(bounds.right) < Float.MIN_VALUE && Math.abs(bounds.bottom) < Float.MIN_VALUE){
                		bounds.right = page1.getLargeViewWidth();
                		bounds.bottom = page1.getLargeViewHeight();
                	}
                	if (lnk.getType() == 4) {
						action = new GotoPageAction(context, lnk);
						int pageNum = ((PageLink)lnk).getPageNumber();
						((GotoPageAction)action).setPageNumber(pageNum);
					}
                	else
                		action = lnk.getDefaultAction(context);
                	// Left-page links are placed with no offset.
                	LinkActivator activator = new LinkActivator(action, lnk, bounds);
                	links.addLink(activator);
                }
			}
			
			if (page2.getLinksSize() > 0){
				LinksLayerView links = holder.getPageLayout().getLinksLayer();
            	links.setBounds(page2.getLargeViewWidth() * 2, page2.getLargeViewHeight());
                int link_len = page2.getLinksSize();
                for(int j=0; j < link_len; j++){
                	Link lnk = page2.getLinkAt(j);
                	RectF bounds = new RectF(lnk.getX1(), lnk.getY1(), lnk.getX2(), lnk.getY2());
                	Action action;
                	
                	if (Math.abs(bounds.right) < Float.MIN_VALUE && Math.abs(bounds.bottom) < Float.MIN_VALUE){
                		bounds.right = page1.getLargeViewWidth();
                		bounds.bottom = page1.getLargeViewHeight();
                	}
                	
                	if (lnk.getType() == 4) {
						action = new GotoPageAction(context, lnk);
						int pageNum = ((PageLink)lnk).getPageNumber();
						((GotoPageAction)action).setPageNumber(pageNum);
					}
                	else
                		action = lnk.getDefaultAction(context);
                	// Right-page link actions carry the right-page flag.
                	if (page1 != null){
                		action.setRightPageActionFlag(true);
                	}
                	// right page links are shifted by the width of the left page
                	LinkActivator activator = new LinkActivator(action, lnk, bounds, page2.getLargeViewWidth());
                	links.addLink(activator);
                }
			}
			
        	// The label reads left name, a dash, right name, then a slash and the total, for
        	// example "4 - 5 / 8".
        	StringBuffer sb = new StringBuffer();
        	
        	if (page1 != null)
        		sb.append(page1.getName());
        	if (page2 != null) {
        		if (page1 != null)
        			sb.append(" - ");
        		sb.append(page2.getName());
        	}
        	if (page1 != null || page2 != null) {
                String pagecounter = String.valueOf(pages.length - 2);
                sb.append(" / " );
                sb.append(pagecounter);
                
                holder.getPageName().setText(sb.toString());
        	}
            holder.getPageBack().setVisibility(View.VISIBLE);
        }
        else {
            bmps[0] = empty;
            bmps[1] = empty;
        }
        
        holder.getPageLayout().getImageLayer().setSrc(bmps);
	}

}
