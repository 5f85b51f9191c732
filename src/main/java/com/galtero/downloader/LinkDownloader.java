/*
 * Produces the link list for one page of an issue and reports it to registered ILinkLoadListener
 * objects. start first tries the database through LinkDB.checkLinkDB and mediaFilesLoad. If that
 * fails, it downloads the page description into memory through ParallelDownloader and parses it
 * with LinkFactory inside a transaction. After parsing, it may start article content loads, an
 * icon download group, and media verification or a persistent media download group. The counters
 * and collections hold the outstanding work. Each callback updates them and, once all are empty,
 * calls the listeners with the links that survived; links that failed are removed from that list
 * and from the database.
 */
package com.galtero.downloader;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calretra.calretra.R;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Content;
import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class LinkDownloader 
	implements IOnDownloadCompleteListener, IOnDownloadToMemoryCompleteListener,
	ContentsDownloader.IContentsListener, OnMediaLinkVerifyCompleteListener {
	
    private static final String TAG = "LinkDownloader";

    // Media files processing modes
	public static final int MEDIA_PROCESSING_NONE = 0;
	public static final int MEDIA_PROCESSING_VERIFY = 1;
	/**
	 * In this mode, mediaFilesLoad treats a media file missing from the file cache as a reason to
	 * download again, and parsed media URLs are downloaded as a persistent group.
	 */
	public static final int MEDIA_PROCESSING_PERMANENTLYLOAD = 2;
	
	/**
	 * -1 means no request is pending. The download callbacks compare these ids with the groupId
	 * they receive to tell the page request, the media group and the icon group apart.
	 */
	private int linkLoadGroup = -1;
	private int mediaLoadGroup = -1;
	private int iconLoadGroup = -1;
	
	private int pageId;
	private int issueId;
	/**
	 * Article content loads still outstanding; onContentLoadCompleted and onContentLoadFailed
	 * decrement it.
	 */
	private int mArticleCount;
	/**
	 * Icon downloads still outstanding; completion and error callbacks for iconLoadGroup decrement
	 * it, and completion needs it at 0.
	 */
	private int mMediaIconCount;
	private int mediaProcessingMode;

	/**
	 * The list handed to listeners; links whose content, verification or media download fails are
	 * removed from it.
	 */
	private List<Link> mAllLinks;
	private ArrayList<ArticleLink> mArticleLinks;
	private ArrayList<Link> mMediaLinksToVerify;
	/**
	 * Maps absolute media URL to its link; entries are removed as each download finishes, so an
	 * empty map means no media work is left.
	 */
	private Hashtable<String, Link> mediaUrls;
	private List<String> mIconUrls;
	
	/**
	 * Stays null until the first addListener; the call* methods return early while it is null.
	 */
	private List<ILinkLoadListener> listeners;
	private ParallelDownloader multiLoader;

	private boolean isRight;
	
	/** Constructor for LinkDownloading class
	 * @param issueId - Id of Issue
	 * @param mediaProcessingMode - Applies mode for processing media. Possible values are: <br /><br />
	 * <b>LinkDownloader.MEDIA_PROCESSING_NONE</b><br />Media files not checked<br /><br />
	 * <b>LinkDownloader.MEDIA_PROCESSING_VERIFY</b><br />Media files are verified.<br /><br />
	 * <b>LinkDownloader.MEDIA_PROCESSING_PERMANENTLYLOAD</b><br />Media files will be stored persistently.
	 */
	public LinkDownloader(int issueId, int mediaProcessingMode) {
		// Collections are built here, so the size checks in the callbacks never see null;
		// listeners is left for addListener to create.
		mArticleLinks = new ArrayList<ArticleLink>();
		mMediaLinksToVerify = new ArrayList<Link>();
		mediaUrls = new Hashtable<String, Link>();
		mIconUrls = new ArrayList<String>();
		this.issueId = issueId;
		this.mediaProcessingMode = mediaProcessingMode;
	}
	
	/**
	 * For example, pageId 3 and issueId 12 give the PAGE_URL resource followed by
	 * "?id=3&id_issue=-12".
	 */
	public static String generateUrlFrom(int issueId, int pageId) {
		StringBuffer url = new StringBuffer();
		url.append(GalteRoApplication.getInstance().getString(R.string.PAGE_URL));
		url.append("?id=");
		url.append(String.valueOf(pageId));
		url.append("&id_issue=");
		url.append('-');
		url.append(String.valueOf(issueId));
		return url.toString();
	}
	
    /** Starts download process
     * @param pageid - Page number
     */
    public void start(int pageid, boolean isRight) {
    	List<Link> links = LinkDB.checkLinkDB(pageid);
        // Stored links are used only when the database returned a list and every file that
        // mediaFilesLoad checks is present; then listeners are called synchronously, before start
        // returns.
        if (links != null && LinkDownloader.mediaFilesLoad(issueId, links, mediaProcessingMode)) {
            callLoadComplete(pageid, links, isRight);
        }
        else {
        	// pageId and isRight are stored only on the network path, because the callbacks report
        	// them later.
        	this.pageId = pageid;
        	this.isRight = isRight;
	        multiLoader = ParallelDownloader.getInstance();
			multiLoader.addMemoryDownloadListener(this);
			String url = generateUrlFrom(issueId, pageid);
			// The returned group id is kept so onDownloadToMemory* react only to this page
			// request.
			linkLoadGroup = multiLoader.downloadToMemoryWithCookies(url, null, GalteRoApplication.getInstance().getCookieString());
        }
    }
    
    /** Synchronous utility method 
     * @param lst list of Link objects. Non-null value assumed. 
     * @param mode media files procesing mode. 
     * @return true if all media files for given list of link exists in file cache 
     */
    public static boolean mediaFilesLoad(int issueId, List<Link> lst, int mode) {
    	// Starts true, so an empty list counts as fully available; the loop stops at the first
    	// missing item.
    	boolean ret = true;
    	FileCache psCache = GalteRoApplication.getInstance().getFileCacheInstance();
    	for (Link e: lst) 
    	{ 
    		if (e.getType() == 6) {
    			ArticleLink al = (ArticleLink) e;
    			// An article link needs its content to load from storage.
    			if (ContentsDownloader.loadContent(issueId, al.getArticleId()) == null) {
    				ret = false;
    				break;
    			}
    		}
    		else if (e.getType() == 5 || e.getType() == 2 || e.getType() == 7) {
    			String aurl = Config.formAbsoluteUrl(issueId, e.getUrl());
    			String iurl = null;
    			String iconUrl = null;
				if (e.getType() == 5) {
					iconUrl = ((AudioLink)e).getSmallIconUrl();
				}
				else if (e.getType() == 2) {
					iconUrl = ((VideoMP4Link)e).getSmallIconUrl();
				}
				if (iconUrl != null) iurl = Config.formAbsoluteUrl(issueId, iconUrl);
				// For audio and video, a missing icon fails the check. Otherwise the media file
				// itself is checked.
				if (iurl != null && psCache.checkFile(iurl) == null) {
					ret = false;
					break;
				}
				else if (psCache.checkFile(aurl) == null) {
					// A missing media file fails the check only in permanent-load mode; in the
					// other modes it is ignored.
					if (mode == LinkDownloader.MEDIA_PROCESSING_PERMANENTLYLOAD) {
						ret = false;
						break;
					}
    			}
    		}
    	}
    	return ret;
    }
    
    public void addListener(ILinkLoadListener listener) {
    	if (listeners == null) listeners = new ArrayList<ILinkLoadListener>();
    	listeners.add(listener);
    }
    
    public void removeListener(ILinkLoadListener listener) {
    	if (listeners != null) listeners.remove(listener);
    }
    
    public void callLoadFails(int pageId) {
    	if (listeners == null) return;
    	// Listeners are called in the order they were added.
    	for (int i=0; i<listeners.size(); i++) {
    		listeners.get(i).onLinksLoadFails(pageId);
    	}
    }
    
    public void callLoadComplete(int pageId, List<Link> links, boolean isRight) {
    	if (listeners == null) return;
    	for (int i=0; i<listeners.size(); i++) {
    		listeners.get(i).onLinksLoaded(pageId, links, isRight);
    	}
    }

	@Override
	public void onNoSDCardListener() {
		// Detaches from both kinds of download events; no listener is told about the failure.
		multiLoader.removeListener(this);
		multiLoader.removeMemoryDownloadListener(this);
	}

	@Override
	public void onDownloadToMemoryErrorListener(
			ParallelDownloader.DownloadMemoryInfo dmi) {
		if (linkLoadGroup == dmi.groupId) {
			multiLoader.removeMemoryDownloadListener(this);
			linkLoadGroup = -1;
			// Marks the page as having no links with a zero count row, then reports the failure.
			LinkDB.clearAllLinks(issueId, pageId);
			callLoadFails(pageId);
		}
	}
	
	@Override
	public void onDownloadToMemoryCompletionListener(
			ParallelDownloader.DownloadMemoryInfo dmi) {
		boolean linkParseFailed = false;
		// Lets the finally block end an unfinished transaction without marking it successful, so a
		// parse error rolls back its writes.
		boolean inTransaction = false;
		SQLiteDatabase db = null;
		if (linkLoadGroup == dmi.groupId) {
			linkLoadGroup = -1;
			multiLoader.removeMemoryDownloadListener(this);
		    ByteArrayInputStream is = new ByteArrayInputStream(dmi.data);
		    try {
		    	List<Link> links;
		    	mArticleLinks.clear();
		    	db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		    	db.beginTransaction();
		    	inTransaction = true;
		    	// The parser receives the open database, so whatever it writes through it belongs
		    	// to this transaction.
		    	links = LinkFactory.parse(issueId, pageId, is, db);
		        db.setTransactionSuccessful();
		        db.endTransaction();
		        inTransaction = false;
		        mAllLinks = links;
		        if (links != null) {
			        for (Link e: links) {
			        	String relUrl = e.getUrl();
			        	String iconUrl = null;
			        	if (e.getType() == 2) {
			        		VideoMP4Link vLink = (VideoMP4Link)e;
			        		iconUrl = vLink.getSmallIconUrl();
			        	}
			        	else if (e.getType() == 5) {
			        		AudioLink aLink = (AudioLink)e;
			        		iconUrl = aLink.getSmallIconUrl();
			        	}
			        	if (iconUrl != null) {
			        		// Icons of video and audio links are collected for a persistent group
			        		// download whatever the media mode.
			        		mIconUrls.add(Config.formAbsoluteUrl(issueId, iconUrl));
			        	}
			        	// Articles always get a content load. Media links (types 5, 2, 7) are
			        	// queued for verification or persistent download only when the mode is not
			        	// NONE.
			        	if (e.getType() == 6) {
		        			mArticleLinks.add((ArticleLink)e);
		        		} else 	if (mediaProcessingMode != MEDIA_PROCESSING_NONE 
		        				&& 
		        				(e.getType() == 5 || e.getType() == 2 || e.getType() == 7))
		        		{
				        	if (mediaProcessingMode == MEDIA_PROCESSING_VERIFY) {
				        		mMediaLinksToVerify.add(e);
				        	} else if (mediaProcessingMode == MEDIA_PROCESSING_PERMANENTLYLOAD) {
				        		if (mediaUrls == null) mediaUrls = new Hashtable<String, Link>();
				        		mediaUrls.put(Config.formAbsoluteUrl(issueId, relUrl), e);
				        	}
		        		}
			        }
				    // Schedule loads
				    if (mArticleLinks.size() > 0) {
				        // Schedule content load for articles
				    	mArticleCount = mArticleLinks.size();
				        for (ArticleLink a: mArticleLinks) {
			    			new ContentsDownloader(a, this);
				        }
				    }
				    // The counter is set before the group starts so the per-file callbacks can
				    // count down to 0.
				    mMediaIconCount = mIconUrls.size();
				    if (mMediaIconCount > 0) {
				    	multiLoader.addListener(this);
				    	iconLoadGroup = multiLoader.downloadGroupPersistently(mIconUrls, issueId, null);
				    }
				    if (mMediaLinksToVerify.size() > 0 || mediaUrls.size() > 0) {
				    	if (mediaProcessingMode != LinkDownloader.MEDIA_PROCESSING_NONE) {
				    		if (mediaProcessingMode == LinkDownloader.MEDIA_PROCESSING_VERIFY) {
				    			for (Link e: mMediaLinksToVerify) {
				    				new MediaLinksVerifier(issueId, e, this);
				    			}
				    		} else if (mediaProcessingMode == LinkDownloader.MEDIA_PROCESSING_PERMANENTLYLOAD) {
				    			// Schedule group download in separate directory; the icons may have
				    			// registered this object already, and one removal must detach it.
				    			if (mMediaIconCount == 0) multiLoader.addListener(this);
				    			mediaLoadGroup = multiLoader.downloadGroupPersistently(new ArrayList<String>(mediaUrls.keySet()), issueId, null);
				    		}
				    	}
			        }
		        }
		        is.close();
		        // With nothing scheduled, for example a page with only regular links or a null
		        // parse result, listeners are called right away.
		        if (mArticleCount == 0 && mMediaLinksToVerify.size() == 0 && mediaUrls.size() == 0 && mIconUrls.size() == 0) {
		        	multiLoader.removeListener(this);
		        	multiLoader.removeMemoryDownloadListener(this);
		        	callLoadComplete(pageId, mAllLinks, isRight);
		        }
		    } catch (ParserConfigurationException e){
		     Log.e(TAG, "Can't load links. ERROR: "+e.getMessage());
		     linkParseFailed = true;
		    } catch (SAXException e){
		     Log.e(TAG, "Can't load links. ERROR: "+e.getMessage());
		     linkParseFailed = true;
		    } catch (IOException ex){
		     Log.e(TAG, "Can't load links. ERROR: "+ex.getMessage());
		     linkParseFailed = true;
		    } catch (Exception ex){
		     Log.e(TAG, "Can't load links. ERROR: "+ex.getMessage(), ex);
		     linkParseFailed = true;
		    } finally {
		    	// Reached after an exception inside the transaction; ending it without the success
		    	// flag discards the parser's writes.
		    	if (db != null && inTransaction) {
		    		db.endTransaction();
		    	}
		    }
		    if (linkParseFailed) {
			    // A parse failure leaves a zero count row for the page and notifies listeners that
			    // loading failed.
			    LinkDB.clearAllLinks(issueId, pageId);
				callLoadFails(pageId);
		    }
		}
	}
	
	@Override
	public void onErrorDownloadListener(
			ParallelDownloader.DownloadStreamInfo dsi) {
		if (mediaLoadGroup == dsi.groupId) {
			// The failed URL is matched back to its link, which is removed from the result and
			// from the database.
			Link l = mediaUrls.remove(dsi.url);
			mAllLinks.remove(l);
			LinkDB.removeFailedLink(issueId, l.getPageId(), l.getId());
        	// Verification is not checked here because, in permanent-load mode,
        	// mMediaLinksToVerify stays empty.
        	if (mArticleCount == 0 && mediaUrls.size() == 0 && mMediaIconCount == 0) {
        		multiLoader.removeListener(this);
            	mediaLoadGroup = -1;
	    		callLoadComplete(pageId, mAllLinks, isRight);
			}
		} else if (iconLoadGroup == dsi.groupId) {
			// A failed icon still counts as finished, and its link is kept.
			mMediaIconCount--;
			if (mMediaIconCount == 0) {
				iconLoadGroup = -1;
				if (mArticleCount == 0 && mediaUrls.size() == 0 && mMediaIconCount == 0 && mMediaLinksToVerify.size() == 0) {
					multiLoader.removeListener(this);
		    		callLoadComplete(pageId, mAllLinks, isRight);
				}
			}
		}
	}

	@Override
	public void onDownloadCompleteListener(
			ParallelDownloader.DownloadStreamInfo dsi) {
		if (mediaLoadGroup == dsi.groupId) {
			// A downloaded media file simply leaves the pending map; the link stays in the result.
			mediaUrls.remove(dsi.url);
        	if (mArticleCount == 0 && mediaUrls.size() == 0 && mMediaIconCount == 0) {
        		multiLoader.removeListener(this);
            	mediaLoadGroup = -1;
	    		callLoadComplete(pageId, mAllLinks, isRight);
			}
		} else if (iconLoadGroup == dsi.groupId) {
			mMediaIconCount--;
			if (mMediaIconCount == 0) {
				iconLoadGroup = -1;
				if (mArticleCount == 0 && mediaUrls.size() == 0 && mMediaIconCount == 0 && mMediaLinksToVerify.size() == 0) {
					multiLoader.removeListener(this);
		    		callLoadComplete(pageId, mAllLinks, isRight);
				}
			}
		}
	}

	@Override
	public void onContentLoadCompleted(ArticleLink src, Content ct) {
		// Null content is treated as a failure: the link is dropped from the result and from the
		// database.
		if (ct != null) {
			src.setContent(ct);
		}
		else {
			mAllLinks.remove(src);
			LinkDB.removeFailedLink(issueId, src.getPageId(), src.getId());
		}
		// Decremented on both branches, so each article settles exactly once.
		mArticleCount--;
		if (mArticleCount == 0 && mMediaLinksToVerify.size() == 0 && mediaUrls.size() == 0 && mMediaIconCount == 0) {
			multiLoader.removeListener(this);
	    	callLoadComplete(pageId, mAllLinks, isRight);
		}
	}

	@Override
	public void onContentLoadFailed(ArticleLink l) {
		// The failed article is removed from the result and the database before the completion
		// check.
		mArticleCount--;
		mAllLinks.remove(l);
		LinkDB.removeFailedLink(issueId, l.getPageId(), l.getId());
		if (mArticleCount == 0 && mMediaLinksToVerify.size() == 0 && mediaUrls.size() == 0 && mMediaIconCount == 0) {
			multiLoader.removeListener(this);
			callLoadComplete(pageId, mAllLinks, isRight);
		}
	}

	@Override
	public void onMediaLinkVerifySuccess(Link link) {
		// A verified link stays in mAllLinks; only its pending entry goes.
		mMediaLinksToVerify.remove(link);
		if (mArticleCount == 0 && mMediaLinksToVerify.size() == 0 && mediaUrls.size() == 0 && mMediaIconCount == 0) {
			multiLoader.removeListener(this);
			callLoadComplete(pageId, mAllLinks, isRight);
		}
	}

	@Override
	public void onMediaLinkVerifyFail(Link link) {
		mMediaLinksToVerify.remove(link);
		// A link that fails verification is deleted from the database and removed from the result
		// before the completion check.
		LinkDB.removeFailedLink(issueId, link.getPageId(), link.getId());
		mAllLinks.remove(link);
		if (mArticleCount == 0 && mMediaLinksToVerify.size() == 0 && mediaUrls.size() == 0 && mMediaIconCount == 0) {
			multiLoader.removeListener(this);
			callLoadComplete(pageId, mAllLinks, isRight);
		}
	}
}
