/*
 * Holds the results of one search as an array of Search entries, each carrying the issue, page,
 * title and images for a hit plus optional Word entries that mark matched words as page
 * rectangles. A result list is handed in whole through setResultArray and read back by count and
 * index. Search is an inner class and Word is an inner class of Search, so a Word needs a Search
 * instance and a Search needs an instance of this class.
 */
package com.galtero.origin;

import android.graphics.Rect;

import java.util.ArrayList;

public class OnlineSearchResultsPresentation
{
    /**
     * A null array counts as zero results, so callers can loop from 0 to this count without a null
     * check.
     */
    public int getResultCount()
    {
        return mSearches == null ? 0 : mSearches.length;
    }

    /**
     * No range check: index must be below getResultCount(). When there are no results the array is
     * null and any index throws.
     */
    public Search getResultAt(int index)
    {
        return mSearches[index];
    }

    /**
     * Keeps the array reference as given; null is accepted and reads as zero results.
     */
    public void setResultArray(Search[] arr)
    {
        mSearches = arr;
    }

    /**
     * An empty list is stored as null, so getResultCount returns 0 for it just as for a null
     * array; a null list throws.
     */
    public void setResultArray(ArrayList<Search> arr)
    {
        int size = arr.size();
        if(size == 0) mSearches = null;
        else
        {
            mSearches = new Search[size];
            arr.toArray(mSearches);
        }
    }

    /**
     * A non-static inner class, created as presentation.new Search(...). Fields not passed to the
     * constructor keep the defaults below.
     */
    public class Search
    {
        /**
         * Defaults: an online result, ids of -1, empty strings and no words.
         */
        private boolean mOfflineResult = false;
        private int mIssueId = -1;
        private int mPageIndex = -1;
        private String mUrlMag = "";
        private String mTitle = "";
        private String mPicUrl = "";
        private String mIssueName = "";
        private String mPublicationName = "";
        private String mText = "";
        private Word[] mWords = null;

        /**
         * Sets every field except the text and the words, which start as "" and null; the result
         * is marked online.
         */
        public Search(int issueId, int pageIndex, String urlMag, String title, String picUrl, String issueName, String publicationName)
        {
            mIssueId = issueId;
            mPageIndex = pageIndex;
            mUrlMag = urlMag;
            mTitle = title;
            mPicUrl = picUrl;
            mIssueName = issueName;
            mPublicationName = publicationName;
            mOfflineResult = false;
        }

        /**
         * One matched word: the page it is on and its bounding box. The word text stays "" until
         * setWord is called.
         */
        public class Word
        {
            private int mPageIndex = -1;
            private Rect mWordRect = null;
            private String mWord = "";

            /**
             * Android's Rect takes left, top, right, bottom, so (x1, y1) is the top-left and (x2,
             * y2) the bottom-right; for 10, 20, 50, 30 the box is 40 wide and 10 high.
             */
            public Word(int mPageIndex, int x1, int y1, int x2, int y2)
            {
                this.mPageIndex = mPageIndex;
                this.mWordRect = new Rect(x1, y1, x2, y2);
            }

            public int getPageIndex()
            {
                return mPageIndex;
            }

            public Rect getWordRect()
            {
                return mWordRect;
            }

            public String getWord()
            {
                return mWord;
            }

            public void setPageIndex(int mPageIndex)
            {
                this.mPageIndex = mPageIndex;
            }

            /**
             * Replaces the stored Rect reference; it does not copy the rectangle.
             */
            public void setWordRect(Rect wordRect)
            {
                mWordRect = wordRect;
            }

            public void setWord(String mWord)
            {
                this.mWord = mWord;
            }
        }

        public void setOfflineResult(boolean o)
        {
            mOfflineResult = o;
        }

        public boolean isOfflineResult()
        {
            return mOfflineResult;
        }

        public void setWords(Word[] arr)
        {
            mWords = arr;
        }

        /**
         * Same rule as setResultArray: an empty list leaves the words null, so getWordSize returns
         * 0.
         */
        public void setWords(ArrayList<Word> arr)
        {
            int size = arr.size();

            if(size == 0) mWords = null;
            else
            {
                mWords = new Word[size];
                arr.toArray(mWords);
            }
        }

        /**
         * Null counts as no words.
         */
        public int getWordSize()
        {
            return mWords == null ? 0 : mWords.length;
        }

        /**
         * No range check: index must be below getWordSize().
         */
        public Word getWordAt(int index)
        {
            return mWords[index];
        }

        public int getIssueId()
        {
            return mIssueId;
        }

        public int getPageIndex()
        {
            return mPageIndex;
        }

        public String getUrlMag()
        {
            return mUrlMag;
        }

        public String getTitle()
        {
            return mTitle;
        }

        public String getPicUrl()
        {
            return mPicUrl;
        }

        public String getIssueName()
        {
            return mIssueName;
        }

        public String getPublicationName()
        {
            return mPublicationName;
        }

        public String getText()
        {
            return mText;
        }

        public void setIssueId(int mIssueId)
        {
            this.mIssueId = mIssueId;
        }

        public void setPageIndex(int mPageIndex)
        {
            this.mPageIndex = mPageIndex;
        }

        public void setUrlMag(String mUrlMag)
        {
            this.mUrlMag = mUrlMag;
        }

        public void setTitle(String mTitle)
        {
            this.mTitle = mTitle;
        }

        public void setPicUrl(String mPicUrl)
        {
            this.mPicUrl = mPicUrl;
        }

        public void setIssueName(String mIssueName)
        {
            this.mIssueName = mIssueName;
        }

        public void setPublicationName(String mPublicationName)
        {
            this.mPublicationName = mPublicationName;
        }

        public void setText(String mText)
        {
            this.mText = mText;
        }

    }

    private Search[] mSearches = null;
}
