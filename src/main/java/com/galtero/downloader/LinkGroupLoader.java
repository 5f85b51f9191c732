package com.galtero.downloader;

import com.galtero.origin.Issue;
import com.galtero.structure.links.Link;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Runs one LinkDownloader for each page and each interstitial of an issue, and reports every
 * result to the listeners. Completion fires once both loader maps are empty, so every started
 * loader must end in onLinksLoaded or onLinksLoadFails.
 */
public class LinkGroupLoader implements ILinkLoadListener{
  private int mIssueId;
  private Issue mIssueData;
  private boolean mIsRight;
  private String mCookieString;
  private int mMediaLinkLoadingMode;
  private Hashtable<Integer, LinkDownloader> mLoaders;
  // we need it because Link data in the ILinkLoadListener contains no data about 
  // interstitial type. But if loading is failed, we have to store it to skip this interstitial
  // during the flip. Otherwise there will be an endless wait until interstitial download is finished
  private Hashtable<Integer, String> mInterstitialTypes;
  private Hashtable<Integer, LinkDownloader> mInterstitialLoaders;
  private ArrayList<IOnLinkGroupLoadListener> mListeners;
  private boolean mAllStarted;
  
  public static interface IOnLinkGroupLoadListener{
    public abstract void onNextPageLinksLoad(int pageId, List<Link> links);
    public abstract void onNextInterstitialLinksLoad(boolean isOk,int pageId, List<Link> links);
    public abstract void onLinksLoadCompleted(int issueId); 
  }
  
  public LinkGroupLoader(Issue data, String cookieStr,int mediaLinkLoadingMode){
    mIssueId = data.getIssueId();
    mIssueData = data;
    mIsRight = mIssueData.isRightToLeft();
    mCookieString = cookieStr;
    mMediaLinkLoadingMode = mediaLinkLoadingMode;
    mListeners = new ArrayList<IOnLinkGroupLoadListener>();
    mCookieString = cookieStr;
  }
  
  // here we start loading links for the addon pages, all issue pages and their interstitials.
  // If page links are already loaded to DB (with their media files) - just skip it.
  public void start(){
    int sz = mIssueData.getPagesSize();
    mLoaders = new Hashtable<Integer, LinkDownloader>(sz);
    mInterstitialLoaders= new Hashtable<Integer, LinkDownloader>();
    mInterstitialTypes = new Hashtable<Integer, String>(); 
      
    // Index -2 stands for the right addon and -1 for the left addon; each is skipped when absent.
    // Indexes 0 to sz-1 are the regular pages.
    for(int i=-2; i<sz; ++i){
      Issue.Page p;
      if(i == -2){
        p = mIssueData.getRightAddon();
        if(p == null)continue;
      }else if(i == -1){
        p = mIssueData.getLeftAddon();
        if(p == null)continue;
      }else {
        p = mIssueData.getPageAt(i);
      }
      
      int pageId = p.getId();
      // A page whose links are in the DB and whose media is already loaded gets no loader and
      // produces no per-page callback.
      List<Link> curLinks = LinkDB.checkLinkDB(pageId);
      if(curLinks != null && LinkDownloader.mediaFilesLoad(mIssueData.getIssueId(), curLinks,mMediaLinkLoadingMode)){
          // there is no need to call listener here - because they will be destroyed immediately in case 
          // when all pages are already loaded, so... just don't call callback
      }else{
        LinkDownloader currentLinksLoader = new LinkDownloader(mIssueId,mMediaLinkLoadingMode);
        currentLinksLoader.addListener(this);
        mLoaders.put(pageId, currentLinksLoader);
        currentLinksLoader.start(pageId, mIsRight);
      }
      
      // if we have interstitials... 
      Issue.Page[] iarr = p.getInterstitials();
      // Interstitials always get a loader, even when their parent page was skipped as already
      // loaded.
      if(iarr != null){
        for(int j=0; j<iarr.length; ++j){
          pageId = iarr[j].getId();
          // start link loading for interstitials
          LinkDownloader currentLinksLoader = new LinkDownloader(mIssueId,mMediaLinkLoadingMode);
          currentLinksLoader.addListener(this);
          mInterstitialLoaders.put(pageId, currentLinksLoader);
          mInterstitialTypes.put(pageId, iarr[j].getPageType());
          currentLinksLoader.start(pageId, mIsRight);
        }
      }
    }
    
    // When there is nothing to load, completion fires inside start(), so listeners must be added
    // before start() to receive it.
    mAllStarted = true;
    if(isLoadCompleted()){
      callOnLinksLoadCompleted();
    }
  }

  /**
   * A loader that reports at once (its links already stored) must not end the group before start()
   * has put in the next one.
   */
  private boolean isLoadCompleted(){
    return mAllStarted && mLoaders.size() == 0 && mInterstitialLoaders.size() == 0;
  }
  
  public void addListener(IOnLinkGroupLoadListener l){
    mListeners.add(l);
  }
  
  public void removeListener(IOnLinkGroupLoadListener l){
    mListeners.remove(l);
  }
    
  /**
   * Must follow start(), which creates mLoaders. Only page loaders are detached here. Interstitial
   * loaders keep this object as their listener, but with the listeners cleared their results reach
   * no one.
   */
  public void stop(){
    mListeners.clear();
    if(mLoaders.size() > 0){
      Set<Integer> keys = mLoaders.keySet();
      Iterator<Integer> it = keys.iterator();
      while(it.hasNext() == true){
        int pageId = it.next();
        LinkDownloader ld = mLoaders.get(pageId);
        if(ld != null){
          ld.removeListener(this);
        }        
      }
      mLoaders.clear();
    }
    
  }
  
  // ILinkLoadListener
  @Override
  public void onLinksLoaded(int pageId, List<Link> links, boolean isRight) {
    LinkDownloader ld = null;
    // An id is looked up in the page map first, then in the interstitial map. An id in neither
    // gets no per-item callback but still triggers the completion check below.
    if(mLoaders.containsKey(pageId)){
      ld = mLoaders.remove(pageId);
      callOnNextLinkLoad(pageId, links);
    }else if(mInterstitialLoaders.containsKey(pageId)){
      ld = mInterstitialLoaders.remove(pageId);
      callOnNextInterstitialLinksLoad(true, pageId, links);
      
    }
    
    if(ld != null){
      ld.removeListener(this);
    }
      
    if(isLoadCompleted()){
      callOnLinksLoadCompleted();
    }
  }
  
  @Override
  public void onLinksLoadFails(int pageId){
    LinkDownloader ld = null;
    // A failed page load gets no listener callback; only interstitial failures are reported.
    if(mLoaders.containsKey(pageId)){
      ld = mLoaders.remove(pageId);
    }else if(mInterstitialLoaders.containsKey(pageId)){
      ld = mInterstitialLoaders.remove(pageId);
      // Recording the failure with the stored type lets the flip skip this interstitial instead of
      // waiting for it.
      InterstitialPageLoader.setFailedInterstitial(mIssueId, pageId, mInterstitialTypes.get(pageId));
      callOnNextInterstitialLinksLoad(false, pageId, null);
    }
    if(ld != null){
      ld.removeListener(this);
    }
    
    if(isLoadCompleted()){
      callOnLinksLoadCompleted();
    }
  }

  
  private void callOnNextLinkLoad(int pageId, List<Link> links){
    // A listener that adds or removes listeners inside this callback makes the ArrayList iterator
    // throw ConcurrentModificationException.
    Iterator<IOnLinkGroupLoadListener> it = mListeners.iterator();
    while(it.hasNext() == true){
      IOnLinkGroupLoadListener e = it.next();
      e.onNextPageLinksLoad(pageId, links);
    }
  }
  
  private void callOnNextInterstitialLinksLoad(boolean isOk, int pageId, List<Link> links){
    Iterator<IOnLinkGroupLoadListener> it = mListeners.iterator();
    while(it.hasNext() == true){
      IOnLinkGroupLoadListener e = it.next();
      e.onNextInterstitialLinksLoad(isOk, pageId, links);
    }
  }

  
  private void callOnLinksLoadCompleted(){
    // a copy: the listener removes itself when the group completes
    Iterator<IOnLinkGroupLoadListener> it = new ArrayList<IOnLinkGroupLoadListener>(mListeners).iterator();
    while(it.hasNext() == true){
      IOnLinkGroupLoadListener e = it.next();
      e.onLinksLoadCompleted(mIssueData.getIssueId());
    }
  }


}
