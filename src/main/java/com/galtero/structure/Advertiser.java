/*
 * Immutable record of one advertiser, set once in the constructor and read only through getters,
 * so a changed entry needs a new object. The strings are stored as given, null included, and
 * nothing is checked.
 */
package com.galtero.structure;

/**
 * An advertiser of the issue: its first link's id and page, and its web site, e-mail and phone.
 */
public class Advertiser {
	private int id;
	private String title;
	private int pageNumber;
	private String url;
	private String email;
	private String call;

	public Advertiser(int id, String title, int pageNumber, String url, String email, String call) {
		this.id = id;
		this.title = title;
		this.pageNumber = pageNumber;
		this.url = url;
		this.email = email;
		this.call = call;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public String getUrl() {
		return url;
	}

	public String getEmail() {
		return email;
	}

	public String getCall() {
		return call;
	}
}
