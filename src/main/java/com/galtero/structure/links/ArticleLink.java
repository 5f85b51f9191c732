/*
 * Article hot spot with type code 6. articleId and content are set through setters after
 * construction, and getDefaultAction passes content to ArticleLinkAction, so content must be set
 * first or the action receives null. copy shares the same Content object instead of cloning it.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.structure.Content;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.ArticleLinkAction;

/**
 * Link with type code 6: an article, shown by ArticleLinkAction once its content is loaded.
 */
public class ArticleLink extends Link {
	private int articleId;
	private Content content;

	public ArticleLink(int issueId, int pageId) {
		super(issueId, pageId, 6);
	}

	@Override
	public void action(Context context) {
	}

	@Override
	public Link copy() {
		// The -1 ids are placeholders that copyBaseFields overwrites with this link's issue and
		// page ids.
		ArticleLink ret = new ArticleLink(-1, -1);
		copyBaseFields(ret);
		ret.articleId = this.articleId;
		// Reference copy, so the original and the copy share one Content.
		ret.content = this.content;
		return ret;
	}

	@Override
	public Action getDefaultAction(Context parent) {
		ArticleLinkAction ret = new ArticleLinkAction(parent, this);
		ret.setContent(content);
		return ret;
	}

	public int getArticleId() {
		return articleId;
	}

	public void setArticleId(int articleId) {
		this.articleId = articleId;
	}

	public Content getContent() {
		return content;
	}

	public void setContent(Content content) {
		this.content = content;
	}
}
