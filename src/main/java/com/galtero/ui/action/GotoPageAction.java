/*
 * Runs a page link. An open page gallery is jumped to the page, and the calling activity finishes
 * if it is a different one. With no gallery, a new gallery activity starts at the page with
 * jump-reporting extras, and the caller finishes.
 */
package com.galtero.ui.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.structure.links.Link;

/**
 * A page link: shows the target page of the issue (a 0-based issue index) in the page gallery.
 */
public class GotoPageAction extends Action {
	private int pageNumber;
	/**
	 * -1 means not set; action() then takes the issue from the parent link.
	 */
	private int issueId = -1;

	public GotoPageAction(Context context, Link parent) {
		super(context, parent);
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public void setActionParentIds(int magazineId, int issueId) {
		this.issueId = issueId;
	}

	@Override
	public void action() {
		// The context itself is used when it is the gallery; otherwise the application's current
		// gallery activity, which may be null.
		PageActivity gallery = context instanceof PageActivity ? (PageActivity) context : GalteRoApplication.getInstance().getGalleryActivity();
		if (gallery != null && !gallery.isFinishing()) {
			PageActivity.jumpToPage(gallery, pageNumber, "page");
			// Coming from another activity, that one finishes so the jumped gallery is what shows.
			if (gallery != context && context instanceof Activity) {
				((Activity) context).finish();
			}
		} else {
			// Without a page gallery on the stack (the zoomed page) it is opened at the target page.
			Intent intent = new Intent(context, PageActivity.class);
			intent.putExtra(PageActivity.ISSUEID_KEY, issueId >= 0 ? issueId : parentLink.getIssueId());
			intent.putExtra(PageActivity.PAGENUM_KEY, pageNumber);
			intent.putExtra(PageActivity.REPORT_PAGE_JUMP_KEY, true);
			intent.putExtra(PageActivity.PAGE_JUMP_SOURCE_KEY, "page");
			context.startActivity(intent);
			if (context instanceof Activity) {
				((Activity) context).finish();
			}
		}
	}
}
