/*
 * Immutable record of one media item, with all fields fixed at construction. isMovie separates
 * video from the other types by comparing the type code with 2.
 */
package com.galtero.structure;

/**
 * An audio (type 5) or video (type 2) item of an issue. pageIndex is the 1-based sequential page.
 */
public class MediaData {
	private int linkId;
	private int type;
	private int pageIndex;
	private String title;
	private String url;

	public MediaData(int linkId, int type, int pageIndex, String title, String url) {
		this.linkId = linkId;
		this.type = type;
		this.pageIndex = pageIndex;
		this.title = title;
		this.url = url;
	}

	public int getLinkId() {
		return linkId;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public boolean isMovie() {
		// Any type code other than 2, audio's 5 included, counts as not a movie.
		return type == 2;
	}
}
