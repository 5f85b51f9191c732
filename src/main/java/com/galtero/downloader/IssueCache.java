/*
 * Keeps issues by id in a LinkedHashMap, so iteration follows first insertion, and putting an id
 * again replaces its issue but keeps its place. One shared cursor walks the values: reset() must
 * come before next(), and changing the map after reset() makes the iterator fail on its next use.
 */
package com.galtero.downloader;

import java.util.Iterator;
import java.util.LinkedHashMap;

import com.galtero.structure.Issue;

/**
 * The entries of the issue list whose cover is at hand, in list order, with one shared cursor.
 */
public class IssueCache {

	private static final IssueCache instance = new IssueCache();

	private final LinkedHashMap<Integer, Issue> issues = new LinkedHashMap<Integer, Issue>();
	private Iterator<Issue> cursor;

	public static IssueCache getInstance() {
		return instance;
	}

	public void put(Issue issue) {
		issues.put(issue.getId(), issue);
	}

	/**
	 * @return the issue, or null when it is not in the list
	 */
	public Issue get(int issueId) {
		return issues.get(issueId);
	}

	/**
	 * Empties the cache.
	 */
	public void remove() {
		issues.clear();
		cursor = null;
	}

	public void reset() {
		cursor = issues.values().iterator();
	}

	public boolean hasNext() {
		return cursor != null && cursor.hasNext();
	}

	public Issue next() {
		return cursor.next();
	}
}
