/*
 * Abstract base of every page hot spot. Issue id, page id and type code are fixed by the
 * constructor, and everything else is filled through setters. Each subclass's copy() builds a new
 * object with -1 ids, and copyBaseFields then restores those ids along with the other common
 * fields. adjustPageLinksByIssue scales the rectangles of a whole list in place, from the issue's
 * image size to each link's own page size.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.origin.Issue;
import com.galtero.ui.action.Action;

import java.util.List;

/**
 * A hot spot on a page. The type code tells the subclass: 1 web, 2 video, 3 e-mail, 4 page,
 * 5 audio, 6 article, 7 SWF, 10 BRC, 11 callback, 12 rollover.
 */
public abstract class Link {
	private int issueId;
	private int pageId;
	/**
	 * Never changes after construction; copyBaseFields skips it because the copy's own constructor
	 * sets it.
	 */
	private int type;
	private int id;
	private String name;
	private String description;
	/**
	 * Protected so that subclasses can pass it straight into their actions.
	 */
	protected String url;
	private String advertiserOmnitureString;
	private float x1, y1, x2, y2;
	private int alpha;
	private int color;
	private int advertiserId;
	private int rolloverId;

	protected Link(int issueId, int pageId, int type) {
		this.issueId = issueId;
		this.pageId = pageId;
		this.type = type;
	}

	public abstract void action(Context context);

	public abstract Link copy();

	public abstract Action getDefaultAction(Context parent);

	/**
	 * Copies every common field, issue and page ids included, into target.
	 */
	protected void copyBaseFields(Link target) {
		// These two lines replace the -1 placeholder ids that the subclass copy() methods pass to
		// their constructors.
		target.issueId = issueId;
		target.pageId = pageId;
		target.id = id;
		target.name = name;
		target.description = description;
		target.url = url;
		target.advertiserOmnitureString = advertiserOmnitureString;
		target.x1 = x1;
		target.y1 = y1;
		target.x2 = x2;
		target.y2 = y2;
		target.alpha = alpha;
		target.color = color;
		target.advertiserId = advertiserId;
		target.rolloverId = rolloverId;
	}

	/**
	 * Scales the rectangles from the issue's image size (images_width, images_height) to the size of
	 * the page each link is on. A missing size leaves them as they are; 0 stays 0.
	 */
	public static void adjustPageLinksByIssue(List<Link> links, Issue issue) {
		// Nothing is scaled when the list or issue is null or either image dimension is 0 or
		// negative, which also prevents division by zero below.
		if (links == null || issue == null || issue.getImagesWidth() <= 0 || issue.getImagesHeight() <= 0)
			return;
		for (Link l : links) {
			// Starts with the left addon page, then the loop picks the last page in the list whose
			// id matches; if nothing matches and the addon has a different id, the check below
			// skips the link.
			Issue.Page p = issue.getLeftAddon();
			for (int i = 0; i < issue.getPagesSize(); i++) {
				if (issue.getPageAt(i).getId() == l.pageId)
					p = issue.getPageAt(i);
			}
			// Links on an unknown page, or on a page without a positive size, keep their
			// coordinates.
			if (p == null || p.getId() != l.pageId || p.getPageWidth() <= 0 || p.getPageHeight() <= 0)
				continue;
			// Float division keeps fractional scales. Example: images 1000x1400 and a page of
			// 500x700 give sx = sy = 0.5, so x1 = 200 becomes 100.
			float sx = p.getPageWidth() / (float) issue.getImagesWidth();
			float sy = p.getPageHeight() / (float) issue.getImagesHeight();
			// Scaling is done in place, so calling this twice on the same list scales the
			// rectangles twice.
			l.x1 *= sx;
			l.x2 *= sx;
			l.y1 *= sy;
			l.y2 *= sy;
		}
	}

	public int getType() {
		return type;
	}

	public int getIssueId() {
		return issueId;
	}

	public int getPageId() {
		return pageId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAdvertiserOmnitureString() {
		return advertiserOmnitureString;
	}

	public void setAdvertiserOmnitureString(String s) {
		this.advertiserOmnitureString = s;
	}

	public float getX1() {
		return x1;
	}

	public void setX1(float x1) {
		this.x1 = x1;
	}

	public float getY1() {
		return y1;
	}

	public void setY1(float y1) {
		this.y1 = y1;
	}

	public float getX2() {
		return x2;
	}

	public void setX2(float x2) {
		this.x2 = x2;
	}

	public float getY2() {
		return y2;
	}

	public void setY2(float y2) {
		this.y2 = y2;
	}

	public int getAlpha() {
		return alpha;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getAdvertiserId() {
		return advertiserId;
	}

	public void setAdvertiserId(int advertiserId) {
		this.advertiserId = advertiserId;
	}

	public int getRolloverId() {
		return rolloverId;
	}

	public void setRolloverId(int rolloverId) {
		this.rolloverId = rolloverId;
	}
}
