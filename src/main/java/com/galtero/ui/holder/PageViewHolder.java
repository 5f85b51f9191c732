/*
 * Holds the views of a page screen and wires their taps as each one is handed over. The page name
 * opens the page-locator dialog and the back icon calls backToPage, but only when the tapped
 * view's context is a PageActivity. The news icon and news text share one listener that opens the
 * current news URL from the News singleton. The setters that attach listeners dereference their
 * argument right away, so each must get a non-null view.
 */
package com.galtero.ui.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.structure.News;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.layer.PageViewLayout;

public class PageViewHolder {
	protected Context context;

	protected PageViewLayout pageLayout;
	protected TextView pageName;
	protected ImageView pageBack;
	protected ImageView newsIcon;
	protected TextView newsName;
	protected LinearLayout waitLayout;

	// Event handling instances
	protected View.OnClickListener newsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			News news = News.getInstance();
			
			String actionUrl = news.getIssueNewsUrl();
			// A null or empty news URL makes the tap do nothing; the click is reported to the
			// stats collector only after the web action has been started.
			if (actionUrl != null && !actionUrl.equals("")) {
				WebAction action = new WebAction(context, null);
				action.setUrl(actionUrl);
				action.action();
				
				GalteRoApplication.getStatsCollectorInstance().reportNewsClick(actionUrl);
			}
		}
	};

	// Event handling instances end
	public PageViewHolder(Context ct) {
		context = ct;
	}

	public PageViewLayout getPageLayout() {
		return pageLayout;
	}

	public void setPageLayout(PageViewLayout pageLayout) {
		this.pageLayout = pageLayout;
	}

	public TextView getPageName() {
		return pageName;
	}

	public void setPageName(TextView pageName) {
		this.pageName = pageName;
		// The context is taken from the tapped view, not from the holder's field, so the dialog
		// opens on whichever activity actually hosts the view.
		this.pageName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				
				if (context instanceof PageActivity) {
					((PageActivity) context).showDialog(PageActivity.DIALOG_PAGE_LOCATOR);
				}
			}			
		});
	}

	public ImageView getPageBack() {
		return pageBack;
	}

	public void setPageBack(ImageView pageBack) {
		this.pageBack = pageBack;
		this.pageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				
				if (context instanceof PageActivity) {
					((PageActivity) context).backToPage();
				}
			}
		});
	}

	public ImageView getNewsIcon() {
		return newsIcon;
	}

	public void setNewsIcon(ImageView newsIcon) {
		this.newsIcon = newsIcon;
		// The listener is attached even when there is no news, and it then does nothing on tap
		// because the URL is null.
		this.newsIcon.setOnClickListener(newsClickListener);
		
		News news = News.getInstance();
		Bitmap newsIconImage = news.getIssueNewsIcon();
		
		// The cached icon replaces the view's image only when both the URL and the bitmap exist;
		// otherwise the image from the layout stays.
		if (news.getIssueNewsUrl() != null && newsIconImage != null) {
			newsIcon.setImageBitmap(newsIconImage);
		}
	}

	public TextView getNewsName() {
		return newsName;
	}

	public void setNewsName(TextView newsName) {
		this.newsName = newsName;
		this.newsName.setOnClickListener(newsClickListener);
		
		News news = News.getInstance();
		
		// As with the icon, the text is replaced only when a news URL is present, so text without
		// a URL never shows.
		if ((news.getIssueNewsUrl() != null) && (news.getIssueNewsText() != null)) {
			this.newsName.setText(news.getIssueNewsText());
		}
	}

	public LinearLayout getWaitLayout() {
		return waitLayout;
	}

	public void setWaitLayout(LinearLayout waitLayout) {
		this.waitLayout = waitLayout;
	}

}
