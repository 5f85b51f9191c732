/*
 * Shows the link's Content as an article, in the media deck on big screens hosted by a deck
 * container and otherwise in ArticleActivity. An article view is reported on every call.
 */
package com.galtero.ui.action;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import com.galtero.ArticleActivity;
import com.galtero.IMediaDeckContainer;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Content;
import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.Link;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.IMediaDeckChangeListener;
import com.galtero.ui.mediadeck.MediaDeck;
import com.galtero.ui.mediadeck.MediaDeckArticleReader;

/**
 * Shows an article in the media deck or in ArticleActivity.
 */
public class ArticleLinkAction extends Action implements IMediaDeckChangeListener {

	private Content mContent;

	public ArticleLinkAction(Context context, Link parent) {
		super(context, parent);
	}

	@Override
	public void action() {
		// With no content set, nothing is shown, yet the view is still reported below.
		if (mContent != null) {
			if (screenType == BIG_SCREEN_MODE && context instanceof IMediaDeckContainer) {
				MediaDeck md = getParentMediaDeck();
				LinearLayout content = md.getContent();
				// The reader fills the deck's content layout. The share URL is used only here,
				// since the activity intent carries just the title and body.
				MediaDeckArticleReader reader = new MediaDeckArticleReader(content);
				reader.setTitle(mContent.getTitle());
				reader.setBody(mContent.getNote());
				reader.setShareUrl(mContent.getShareUrl());
				if (md instanceof GalleryLandscapeDeck)
					((GalleryLandscapeDeck)md).setDeckAppearsFromLeft(rightPageAction);
				if (context instanceof IMediaDeckContainer)
					((IMediaDeckContainer) context).showMediaDeck();

			} else {
				Intent intent = new Intent(context, ArticleActivity.class);
				intent.putExtra("articleTitle", mContent.getTitle());
				intent.putExtra("articleBody", mContent.getNote());
				context.startActivity(intent);
			}
		}

		// parentLink must be an ArticleLink, since its article id is read; the view is tagged with
		// the source "page" and the link's page id.
		StatsCollector.getInstance().reportArticleView(((ArticleLink) parentLink).getArticleId(), "page", parentLink.getPageId());
	}

	/**
	 * Closing the deck and the other deck callbacks below take no action for articles.
	 */
	public void closeMediaDeck() {
	}

	public Content getContent() {
		return mContent;
	}

	public void setContent(Content content) {
		this.mContent = content;
	}

	@Override
	public void changeContent(LinearLayout content) {
	}

	@Override
	public void changeScreen(boolean isPortrait) {
	}
}
