/*
 * Entry of the issue list. The ids, name, cover path and publication URL are fixed by the
 * constructor, while the downloaded and new-issue flags start false and are set afterwards.
 */
package com.galtero.structure;

/**
 * An entry of the issue list. cover is the path of the cached cover file; negative ids mark the
 * empty placeholder.
 */
public class Issue {
	private int magazineId;
	private int id;
	private String name;
	private String cover;
	private String publicationUrl;
	/**
	 * false until setDownloaded is called; the constructor does not set it.
	 */
	private boolean downloaded;
	/**
	 * Starts false and changes only through setNewIssueFlag.
	 */
	private boolean newIssue;

	public Issue(int magazineId, int id, String name, String cover, String publicationUrl) {
		this.magazineId = magazineId;
		this.id = id;
		this.name = name;
		this.cover = cover;
		this.publicationUrl = publicationUrl;
	}

	public int getMagazineId() {
		return magazineId;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCover() {
		return cover;
	}

	public String getPublicationUrl() {
		return publicationUrl;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public void setNewIssueFlag(boolean newIssue) {
		this.newIssue = newIssue;
	}
}
