/*
 * Hot spot with type code 4 that jumps to another page. Its url carries the target page index, and
 * setUrl parses that into pageNumber, which getDefaultAction hands to GotoPageAction.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.GotoPageAction;

/**
 * Link with type code 4: a jump to another page of the issue. Its url holds the 0-based page
 * index, so setting the url sets the page number.
 */
public class PageLink extends Link {
	private int pageNumber;

	public PageLink(int issueId, int pageId) {
		super(issueId, pageId, 4);
	}

	@Override
	public void action(Context context) {
	}

	@Override
	public Link copy() {
		// The -1 ids are overwritten by copyBaseFields, and pageNumber is copied separately
		// because the base copy does not cover it.
		PageLink ret = new PageLink(-1, -1);
		copyBaseFields(ret);
		ret.pageNumber = this.pageNumber;
		return ret;
	}

	@Override
	public Action getDefaultAction(Context parent) {
		GotoPageAction ret = new GotoPageAction(parent, this);
		ret.setPageNumber(pageNumber);
		return ret;
	}

	/**
	 * Keeps the url and pageNumber in step. Example: "12" sets 12 and " 3 " is trimmed to 3, while
	 * a non-numeric url, or null, stores the url but leaves the previous pageNumber.
	 */
	@Override
	public void setUrl(String url) {
		super.setUrl(url);
		if (url != null) {
			try {
				pageNumber = Integer.parseInt(url.trim());
			} catch (NumberFormatException e) {
			}
		}
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
}
