/*
 * Immutable record of one table-of-contents entry, set once in the constructor. ArticleLink holds
 * one and hands it to ArticleLinkAction, and getId is matched against the article id that a link
 * carries.
 */
package com.galtero.structure;

/**
 * An article of the table of contents. id is the article id that links give; note is the body.
 */
public class Content {
	private int pageId;
	private int id;
	private String shareUrl;
	private String title;
	private String author;
	/**
	 * pageNumber is stored as given, with no range check.
	 */
	private int pageNumber;
	private String note;

	public Content(int pageId, int id, String shareUrl, String title, String author, int pageNumber, String note) {
		this.pageId = pageId;
		this.id = id;
		this.shareUrl = shareUrl;
		this.title = title;
		this.author = author;
		this.pageNumber = pageNumber;
		this.note = note;
	}

	public int getId() {
		return id;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public String getNote() {
		return note;
	}
}
