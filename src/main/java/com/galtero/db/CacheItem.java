/*
 * Holds one cache entry keyed by a magazine id, an issue id, a page number and the issue's
 * authorization preferences, with equality defined over all four values.
 */
package com.galtero.db;

import com.galtero.downloader.AuthorizationProcessor;

/**
 * Object use in cache
 */
class CacheItem {

    private int mid;
    private int issueId;
    private int pageNumber;
    /**
     * May be null; equals treats two null preferences as equal.
     */
    private AuthorizationProcessor.AuthorizationPreferences issueAuthPreferences;

    public CacheItem(int mid, int issueId, int pageNumber, AuthorizationProcessor.AuthorizationPreferences pref) {

        this.mid = mid;
        this.issueId = issueId;
        this.pageNumber = pageNumber;
        this.issueAuthPreferences = pref;
    }

    public int getMid() {
        return mid;
    }

    public int getIssueId() {
        return issueId;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public AuthorizationProcessor.AuthorizationPreferences getAuthPreferences() {
        return issueAuthPreferences;
    }
    
    /**
     * Both setters change fields that equals compares, so an item that matched another before a
     * call may no longer match after it.
     */
    public void setAuthorizationPreferences(AuthorizationProcessor.AuthorizationPreferences prefs) {
        issueAuthPreferences = prefs;
    }
    
    public void setPageNumber (int newPageNumber) {
        pageNumber = newPageNumber;
    }

    @Override
    public boolean equals(Object o) {
        
        boolean res = false;
        if (o instanceof CacheItem) {
            CacheItem ci = (CacheItem) o;

            // Primitive fields compare by value, and the preferences compare through their own
            // equals or by both being null.
            res = ci.mid == mid
                    && ci.issueId == issueId
                    && ci.pageNumber == pageNumber
                    && (issueAuthPreferences == null ? ci.issueAuthPreferences == null : issueAuthPreferences.equals(ci.issueAuthPreferences));
        }
        return res;
    }
}
