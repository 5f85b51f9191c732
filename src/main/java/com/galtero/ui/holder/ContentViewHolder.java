/*
 * Holds a contents row and wires its clicks. The title and page icon share one listener that opens
 * the issue's page gallery through showPage, which AdvertiserViewHolder also uses. The note icon
 * starts ArticleActivity with the content's title and note as extras.
 */
package com.galtero.ui.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.ArticleActivity;
import com.galtero.origin.Issue;
import com.galtero.structure.Content;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.toolbar.ToolBarState;

/**
 * Holds a contents row. The title and page icon carry the 0-based page index as their tag and
 * open that page; the note icon carries the Content and shows its article.
 */
public class ContentViewHolder {
	protected Context context;
	protected int issueId;
	protected Issue issue;

	protected TextView title;
	protected ImageView pageImage;
	protected ImageView noteImage;

	protected View.OnClickListener pageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag must be an Integer; an unset tag fails on unboxing.
			showPage(context, issueId, (Integer) v.getTag());
		}
	};

	public ContentViewHolder(Context ct, int issueId) {
		context = ct;
		this.issueId = issueId;
	}

	/**
	 * Opens the page gallery of the issue at the page, as the navigator's pages button does.
	 */
	static void showPage(Context context, int issueId, int pageIndex) {
		// The issue and page go into the shared tool bar state under "issueId" and "pageNum", and
		// that state is what backToPages gets; context must be an Activity or the cast fails.
		ToolBarState state = ToolBarState.getInstance();
		state.set("issueId", issueId);
		state.set("pageNum", pageIndex);
		PageNavigator.backToPages((Activity) context, state, true, "menu");
	}

	public void setIssueData(Issue issue) {
		this.issue = issue;
	}

	public TextView getTitle() {
		return title;
	}

	public void setTitle(TextView title) {
		this.title = title;
		// The setters attach listeners to the views they get, so each needs a non-null view.
		title.setOnClickListener(pageClickListener);
	}

	public ImageView getPageImage() {
		return pageImage;
	}

	public void setPageImage(ImageView pageImage) {
		this.pageImage = pageImage;
		pageImage.setOnClickListener(pageClickListener);
	}

	public ImageView getNoteImage() {
		return noteImage;
	}

	public void setNoteImage(ImageView noteImage) {
		this.noteImage = noteImage;
		noteImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A row without a note keeps no icon and no tag.
				if (((ImageView) v).getDrawable() != null && v.getTag() instanceof Content) {
					Content content = (Content) v.getTag();
					Intent intent = new Intent(context, ArticleActivity.class);
					// The article goes as two string extras under the keys "articleTitle" and
					// "articleBody".
					intent.putExtra("articleTitle", content.getTitle());
					intent.putExtra("articleBody", content.getNote());
					context.startActivity(intent);
				}
			}
		});
	}
}
