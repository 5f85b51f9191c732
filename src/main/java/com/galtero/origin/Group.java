/*
 * Describes one batch of URLs handed out one at a time in the order given, together with caching
 * flags, an issue id, an optional cookie string and an arbitrary user object. The id is drawn at
 * random from the supplied generator.
 */
package com.galtero.origin;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

class Group
{
	private int gid;
	private LinkedList<String> urls;

	private boolean cacheable;
	private boolean temporaryCache;
	private boolean loadToMemory;
	private int issueId;
	private Object userObject;

	private String cookieString;

	public Group(List<String> urls, Random rng, int issueId)
	{
		gid = -1;
		this.urls = null;
		cacheable = true;
		temporaryCache = true;
		loadToMemory = false;
		this.issueId = 0;
		userObject = null;
		cookieString = null;

		// Copies the list, so later changes to the caller's list do not affect this queue; a null
		// list throws NullPointerException.
		this.urls = new LinkedList<String>(urls);
		gid = generateGroupId(rng);
		this.issueId = issueId;
	}

	private int generateGroupId(Random rng)
	{

		// Gives 0 to Integer.MAX_VALUE - 2, never the initial -1; two groups can still get the
		// same id.
		return rng.nextInt(Integer.MAX_VALUE - 1);
	}

	public void setUserObject(Object o)
	{
		this.userObject = o;
	}

	public Object getUserObject()
	{
		return this.userObject;
	}

	public int getId()
	{
		return gid;
	}

	public String getNextUrl()
	{
		// Each URL is returned once, from the head; null means the queue is empty.
		return urls.size() > 0 ? urls.remove() : null;
	}

	public void setCacheable(boolean c)
	{
		this.cacheable = c;
	}

	public boolean isCacheable()
	{
		return this.cacheable;
	}

	public int getIssueId()
	{
		return issueId;
	}

	
	public boolean isTemporaryCached()
	{
		return temporaryCache;
	}

	public void setTemporaryCached(boolean temporaryCache)
	{
		this.temporaryCache = temporaryCache;
	}

	
	public void setCookieString(String cookieString)
	{
		this.cookieString = cookieString;
	}

	
	public String getCookieString()
	{
		return cookieString;
	}

	
	/**
	 * Turns both caching flags off; setCacheable or setTemporaryCached can turn them back on, but
	 * nothing here clears loadToMemory.
	 */
	public void setMemoryLoadMode()
	{
		loadToMemory = true;
		temporaryCache = false;
		cacheable = false;

	}

	
	public boolean isLoadToMemory()
	{
		return loadToMemory;
	}

}
