/*
 * Fetches the description of an issue, plus its paired orientation issue when there is one, and
 * hands the resulting Issue to the caller's Handler. The constructor first checks the local SQLite
 * store. If every needed issue already has its row and pages, it reads the issue back and posts a
 * cache message to itself; otherwise it queues the missing issue XML URLs as one group on the
 * shared ParallelDownloader. Each downloaded document is parsed by the inner SAX handler, which
 * writes page and special-page rows as it goes, and the serialized Issue is then stored in the
 * issues table. Once every URL of the group has completed or failed, the caller gets
 * MSG_ISSUERECEIVED with the issue or MSG_ISSUERECEIVEFAILED, and the thread's looper is quit.
 */
package com.galtero.origin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.downloader.IssueOrientationDB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs as a HandlerThread that the constructor starts as its last step; messages it posts to
 * itself go through mDownloaderEventHandler, and both end paths quit this thread's looper.
 */
public class IssueDownload extends HandlerThread implements IOnDownloadToMemoryCompleteListener, Handler.Callback {
	private static final String classTag = "IssueDownload";
	
	/**
	 * Receives the outcome: MSG_ISSUERECEIVED with the Issue in obj, or MSG_ISSUERECEIVEFAILED
	 * with no object.
	 */
	private Handler mParentHandler;
	/**
	 * Created during field initialization with no Looper argument, so it is bound to the looper of
	 * the thread that constructs this object, not to this HandlerThread. handleMessage therefore
	 * runs on the constructing thread, which must have a looper or construction throws.
	 */
	private Handler mDownloaderEventHandler = new Handler(this);
	
	/**
	 * Issue reported to the caller; set from the cache, from a parsed download whose id matches
	 * portraitIssueId, or by a final database read.
	 */
	private Issue mIssue = null;
	
	/**
	 * First id of the orientation pair; only set on the download path and used to pick which
	 * parsed issue becomes mIssue.
	 */
	private int portraitIssueId;
	/**
	 * Group id returned by the downloader; it stays -1 on the cache path, and callbacks carrying
	 * any other group id are ignored.
	 */
	private int mGroupId = -1;
	ParallelDownloader mDL;
	
	/**
	 * MSG_ISSUERECEIVED and MSG_ISSUERECEIVEFAILED go to the caller's handler;
	 * MSG_CONTENTFROMCACHE and MSG_ISSUE_DOWNLOAD_QUIT are posted to this object's own handler.
	 */
	public static final int MSG_ISSUERECEIVED = 16;
	public static final int MSG_ISSUERECEIVEFAILED = 17;
	public static final int MSG_CONTENTFROMCACHE = 18;
	public static final int MSG_ISSUE_DOWNLOAD_QUIT = 19;
	
	public IssueDownload(int issueId, Handler callerHandler, String dataFolder) {
		super("");
		this.mParentHandler = callerHandler;
		// The pair holds two issue ids; when both are equal there is only one issue to handle.
		Pair<Integer, Integer> pair = IssueOrientationDB.getDualIssueInfo(issueId);
		List<String> dualIssueXMLURL = new ArrayList<String>();
		boolean blCoverInDB = false;
		
		mDL = ParallelDownloader.getInstance();
		
		// intValue() compares the numbers; comparing the Integer objects with == could fail for
		// equal values outside the boxed cache.
		if(pair.first.intValue() == pair.second.intValue()) {
			blCoverInDB = checkIssueInDB(pair.first);
		}
		else {
			if(checkIssueInDB(pair.first) && checkIssueInDB(pair.second)) {
				blCoverInDB = true;
			}
		}
		
		// Every needed issue is stored, so nothing is downloaded; the Issue for the first id is
		// read back and the cache message is posted, to be handled once the constructing thread's
		// looper runs.
		if(blCoverInDB) {
			mIssue = loadIssueFromDB(pair.first);
			mDownloaderEventHandler.obtainMessage(MSG_CONTENTFROMCACHE).sendToTarget();
		}
		else {
			portraitIssueId = pair.first;
			// Only issues missing from the store are requested; since this branch means at least
			// one check failed, the list always ends up with one or two URLs.
			if(!checkIssueInDB(pair.first)) {	
				dualIssueXMLURL.add(generateIssueContentURL(pair.first));
			}
			if(pair.first.intValue() != pair.second.intValue()) {
				if(!checkIssueInDB(pair.second)) {
					dualIssueXMLURL.add(generateIssueContentURL(pair.second));
				}
			}
			
			// The same list is passed both as the URL list and as the user object, so each
			// callback receives it back in dmi.user and removes its URL; the group is finished
			// when the list is empty.
			mDL.addMemoryDownloadListener(this);
			mGroupId = mDL.downloadGroupToMemory(dualIssueXMLURL, dualIssueXMLURL);
		}

		// Started on both paths; handleMessage later calls getLooper(), which waits until this
		// thread has prepared its looper.
		start();
	}

	
	/**
	 * Appends the query ?id_issue=- and the id to the global URL from Config; for id 42 the suffix
	 * is ?id_issue=-42.
	 */
	private String generateIssueContentURL(int issueId) {
		StringBuilder urlb = new StringBuilder(Config.getGlobalUrl(GalteRoApplication.getInstance()));
        urlb.append("?id_issue=");
        urlb.append('-');
        urlb.append(issueId);
        
        return urlb.toString();
	}
	
	
	/**
	 * True only when the issues table has exactly one row with this id and the pages table has at
	 * least one row for it. The non-short-circuit & still runs the second query when the first
	 * check has failed. The id is concatenated into the where clause.
	 */
	public static boolean checkIssueInDB(int issueId) {
		boolean ret = true;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cs = db.query("issues", new String[]{"count()"}, "id=" + issueId, null, null, null, null);
		cs.moveToFirst();
		ret = ret & (cs.getInt(0) == 1);
		cs.close();
		cs =  db.query("pages", new String[]{"count()"}, "iid=" + issueId, null, null, null, null);
		cs.moveToFirst();
		ret = ret & (cs.getInt(0) > 0);
                cs.close();
		return ret;
	}
	
	
	/**
	 * Returns null when there is not exactly one issues row for the id, or when fromByteArray
	 * cannot turn the stored blob back into an Issue.
	 */
	public static Issue loadIssueFromDB(int issueId) {
		Issue ret = null;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cs = db.query("issues", new String[]{"value"}, "id=" + issueId, null, null, null, null);
		cs.moveToFirst();
		if(cs.getCount() == 1) {
			byte[] contentBin = cs.getBlob(0);
			cs.close();
			ret = new Issue();			
			try {
				ret.fromByteArray(contentBin);
			} catch (IOException ex) {
				Log.v(classTag, "Exception in fromByteArray()", ex);
				ret = null;
			}
		}
		else {
			cs.close();
		}
		return ret;
	}

	
	/**
	 * Returns the page name, or an empty string when the issue does not have exactly one page with
	 * that id.
	 */
	public static String getPageNameById(int mgId, int issueId, int pageId) {
		String ret = "";
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cs = db.query("pages", new String[]{"name"}, "iid=" + issueId + 
				" AND id=" + pageId, null, null, null, null);
		cs.moveToFirst();
		if(cs.getCount() == 1) {
			ret = cs.getString(0);
		}
		cs.close();
		return ret;
	}
	
	/**
	 * Maps a zero-based index to the stored sequential_page value before the lookup: index 0
	 * becomes 1 and 5 becomes 6, while -1 and -2 swap, so -1 looks up -2 and -2 looks up -1. Other
	 * negative values pass through unchanged. Returns -1 when no single matching page exists.
	 */
	public static int getIdByIndex(int issueId, int index) {
		int sequentialId = index;
		if(sequentialId >= 0) {
			sequentialId += 1;
		} else if(sequentialId == -1) {
			sequentialId = -2;
		} else if(sequentialId == -2) {
			sequentialId = -1;
		}
		int ret = -1;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cs = db.query("pages", new String[]{"id"}, 
				"iid=" + issueId + " AND sequential_page=" + sequentialId, null, null, null, null);
		cs.moveToFirst();
		if(cs.getCount() == 1) {
			ret = cs.getInt(0);
		}
		cs.close();
		return ret;
	}
	
	
	/**
	 * Same lookup without the index mapping; returns -1 when zero or several pages match.
	 */
	public static int getIdBySequentialPage(int issueId, int sequentialPage) {
		int ret = -1;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cs = db.query("pages", new String[]{"id"}, 
				"iid=" + issueId + " AND sequential_page=" + sequentialPage, null, null, null, null);
		cs.moveToFirst();
		if(cs.getCount() == 1) {
			ret = cs.getInt(0);
		}
		cs.close();
		return ret;
	}
	

	/**
	 * Called for each finished download; only downloads from this object's group are processed.
	 */
	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if(mGroupId == dmi.groupId) {
			List<String> urls = (List<String>)dmi.user;
			// Removing the URL first means this download counts as done even if parsing or storing
			// below throws.
			urls.remove(dmi.url);
			
			try {
				SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
				// Decodes the bytes with the platform default charset.
				String xmlStream = new String(dmi.data);
				// The handler writes page and special-page rows during the parse inside this
				// transaction. If Xml.parse throws, setTransactionSuccessful is skipped, so
				// endTransaction rolls those rows back and the exception reaches the outer catch.
				db.beginTransaction();
				IssueHandler h = new IssueHandler(db);
				try {
					Xml.parse(xmlStream, h);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				
				// getIssue returns null when the document had no issue element; the next call then
				// throws, and the outer catch logs it.
				Issue result = h.getIssue();
				boolean blSucc = true;
				// Only the issue for the first id of the pair becomes mIssue; the other one is
				// stored but not reported.
				if(result.getIssueId() == portraitIssueId) {
					mIssue = result;
				}
				int issueId = result.getIssueId();
				
				// When analytics reporting is on but no report suite was given, a default is built
				// from a fixed prefix and the publisher id. This happens before serialization
				// below, so the stored copy carries it.
				if(result.isOmnitureActive()) {
					if(result.getOmnitureReportSuite().equals("")) {
						result.setOmnitureReportSuite("bluetoad" + result.getPublisherId());
					}
				}
				
				if(db != null) {
					// Replaces the stored issue in one transaction: any existing row for the id is
					// deleted, then a fresh row holding the serialized Issue is inserted.
					db.beginTransaction();
					
					Cursor cs = db.query("issues", new String[]{"value"}, "id=" + issueId, null, null, null, null);
					// A null cursor skips the insert, but the transaction is still marked
					// successful.
					if(cs != null) {
						boolean deleteRecord = false;
						cs.moveToFirst();
						if(cs.getCount() == 1) {
							deleteRecord = true;
						}
						cs.close();
						if(deleteRecord) {	                        
							db.delete("issues", "id=" + issueId, null);
						}
					}
					else {
						blSucc = false;
					}
					
					if(blSucc) {
						ContentValues cv = new ContentValues();
						cv.put("id", result.getIssueId());
						cv.put("value", result.asByteArray());
						db.insert("issues", null, cv);
					}
	
			        db.setTransactionSuccessful();
			        db.endTransaction();
				}
			} catch (Exception ex) {
                            Log.v(classTag, "Exception when parsing issues list file from server", ex);
			}
			
			// The last URL of the group has been handled. If the matching issue was not parsed
			// here, for example because the first id was already stored and only the second was
			// downloaded, it is read from the store.
			if(urls.size() == 0) {
				if(mIssue == null) {
					mIssue = loadIssueFromDB(portraitIssueId);
				}
				
				if(mIssue != null) {
					mParentHandler.obtainMessage(MSG_ISSUERECEIVED, 0,  0, mIssue).sendToTarget();
				} else {
					mParentHandler.obtainMessage(MSG_ISSUERECEIVEFAILED).sendToTarget();
				}
				
				// Quitting is posted rather than done here, so listener removal and the looper
				// quit run on the handler's thread.
				mDownloaderEventHandler.obtainMessage(MSG_ISSUE_DOWNLOAD_QUIT).sendToTarget();
			}
		}
	}

	
	/**
	 * Error counterpart: the failed URL is removed from the group list without parsing, and when
	 * the list empties the same fallback read and outcome reporting as on completion apply.
	 */
	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if(dmi.groupId == mGroupId) {
			List<String> urls = (List<String>)dmi.user;
			urls.remove(dmi.url);
			
			if(urls.size() == 0) {
				if(mIssue == null) {
					mIssue = loadIssueFromDB(portraitIssueId);
				}
				
				if(mIssue == null) {	
					mParentHandler.obtainMessage(MSG_ISSUERECEIVEFAILED).sendToTarget();
				} else {
					mParentHandler.obtainMessage(MSG_ISSUERECEIVED, 0,  0, mIssue).sendToTarget();
				}
				
				mDownloaderEventHandler.obtainMessage(MSG_ISSUE_DOWNLOAD_QUIT).sendToTarget();
			}
		}
	}


	/**
	 * Runs on the constructing thread's looper (see mDownloaderEventHandler) and ends the work on
	 * both paths by quitting this HandlerThread's looper.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean isHandled = true;
		switch(msg.what) {
		case MSG_ISSUE_DOWNLOAD_QUIT:
			// Removing the listener stops the shared downloader from calling back into this
			// object.
			mDL.removeMemoryDownloadListener(IssueDownload.this);
			getLooper().quit();
			break;

		case MSG_CONTENTFROMCACHE:
			// A stored issue that can't be read back is a failure, as on the download path.
			mParentHandler.obtainMessage(mIssue != null ? MSG_ISSUERECEIVED : MSG_ISSUERECEIVEFAILED, 0,  0, mIssue).sendToTarget();
			// The cache path never registered a listener, so only the looper is quit.
			getLooper().quit();
			break;
			
		default:
			isHandled = false;
		}
		
		return isHandled;
	}
	
	
	/**
	 * SAX handler that builds one Issue from an issue XML document. As page elements start, it
	 * writes them to the pages and specpages tables through the database it was given; the caller
	 * owns the transaction. Run Xml.parse first, then call getIssue to finish the object.
	 */
	private class IssueHandler extends DefaultHandler {
		private Issue mResult = null;
		/**
		 * Search types gathered from type elements, turned into an array by getIssue.
		 */
		private ArrayList<Issue.SearchType> mResultSearchTypes = new ArrayList<Issue.SearchType>();
		/**
		 * mOpenTag is the element being parsed and mOpenTags holds its enclosing elements;
		 * startElement pushes and endElement pops.
		 */
		private Stack<String> mOpenTags = new Stack<String>();
		private String mOpenTag = null;
		/**
		 * Last started page, left or right element; special pages use its id as their parent.
		 */
		private Issue.Page mResPage = null;
		private Issue.SearchType mResSearchType = null;
		private Issue.Background mResBk = null;
		/**
		 * True between the start and end of an interstitials, foldouts or barndoors element; it
		 * enables the device, foldout and barndoor elements.
		 */
		private boolean interstitialMode = false;
                private SQLiteDatabase db;
                /**
                 * Reused for each row and cleared at each page start, so values from a previous
                 * page never leak into the next insert.
                 */
                private ContentValues cv;
                private ContentValues interstitialCv;

		public IssueHandler(SQLiteDatabase db) {
			this.db = db;
			cv = new ContentValues();
			this.interstitialCv = new ContentValues();
		}

		
		/**
		 * Accepts an optional leading #, so "#FF0000" becomes 16711680. Text that is not hex, or
		 * hex above 7FFFFFFF such as the eight digits FF000000, makes parseInt throw
		 * NumberFormatException, which aborts the parse.
		 */
		private int parseHexValue(String av) {
			if(av.startsWith("#")) {
				av = av.substring(1);
			}
			
			return Integer.parseInt(av, 16);
		}
		
		
		/**
		 * Finishes the parsed issue: calls setPages, then sets the collected search types, or null
		 * when there were none. Returns null when no issue element was seen.
		 */
		public Issue getIssue() {
			if(mResult != null) {
				mResult.setPages();
				int s = mResultSearchTypes.size();
				if(s == 0) {
					mResult.setSearchTypes(null);
				} else {
					Issue.SearchType[] ps = new Issue.SearchType[s];
					mResultSearchTypes.toArray(ps);
					mResult.setSearchTypes(ps);
				}
			}
			
			return mResult;
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Keeps the enclosing element on the stack before this one becomes current.
			if(mOpenTag != null) {
				mOpenTags.push(mOpenTag);
			}
			mOpenTag = localName;
	
			// Each issue element starts a new Issue. Attributes not named here are ignored, and a
			// numeric attribute that does not parse throws and aborts the parse.
			if(localName.equals("issue")) {
				mResult = new Issue();
				for (int i = 0, j = attributes.getLength(); i < j; i++) {
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					if (attrName.equals("bypassed")) {
						mResult.setByPassed(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("linkWindowsOnZoom")) {
						mResult.setLinkWindowsOnZoom(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("disable_presentlinks")) {
						mResult.setDisablePresentlinks(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("disable_autohidelink")) {
						mResult.setDisableAutohidelink(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("page_slop")) {
						mResult.setPageSlop(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("show_shadow")) {
						mResult.setShowShadow(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("disableSeo")) {
						mResult.setDisableSeo(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("side_arrows")) {
						mResult.setSideArrows(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("rightToLeft")) {
						mResult.setRightToLeft(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("Analytics_URL")) {
						mResult.setAnalyticsURL(attrValue);
					} else if(attrName.equals("flipSpeed")) {
						mResult.setFlipSpeed(Integer.parseInt(attrValue));
					} else if(attrName.equals("thumb_background_color")) {
						// These colors are parsed as plain hex with no # allowed, unlike
						// blk_color, which goes through parseHexValue.
						mResult.setThumbBackgroundColor(Integer.parseInt(attrValue, 16));
					} else if(attrName.equals("thumb_rollover_color")) {
						mResult.setThumbRolloverColor(Integer.parseInt(attrValue, 16));
					} else if(attrName.equals("bookmarkActive")) {
						mResult.setBookmarkActive(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("itemTarget")) {
						mResult.setItemTarget(attrValue);
					} else if(attrName.equals("circular")) {
						mResult.setCircular(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("verticalPosition")) {
						mResult.setVerticalPosition(attrValue);
					} else if(attrName.equals("blk_color")) {
						mResult.setBlkColor(parseHexValue(attrValue));
					} else if(attrName.equals("autohidelink")) {
						mResult.setAutohidelink(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("presentlinks")) {
						mResult.setPresentLinks(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("images_width")) {
						mResult.setImagesWidth(Integer.parseInt(attrValue));
					} else if(attrName.equals("images_height")) {
						mResult.setImagesHeight(Integer.parseInt(attrValue));
					} else if(attrName.equals("magazineid")) {
						mResult.setMagazineId(Integer.parseInt(attrValue));
					} else if(attrName.equals("printerid")) {
						mResult.setPrinterId(Integer.parseInt(attrValue));
					} else if(attrName.equals("flipAnimationActive")) {
						mResult.setFlipAnimationActive(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("flipAudioActive")) {
						mResult.setFlipAudioActive(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("rollOverAudioActive")) {
						mResult.setRollOverAudioActive(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("publisherid")) {
						mResult.setPublisherId(Integer.parseInt(attrValue));
					} else if(attrName.equals("omnitureActive")) {
						mResult.setOmnitureActive(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("domain")) {
						mResult.setDomain(attrValue);
					} else if(attrName.equals("visitorId")) {
						mResult.setVisitorId(attrValue);
					} else if(attrName.equals("issueid")) {
						mResult.setIssueId(Integer.parseInt(attrValue));
					} else if(attrName.equals("issueName")) {
						mResult.setIssueName(attrValue);
					} else if(attrName.equals("publicationName")) {
						mResult.setPublicationName(attrValue);
					} else if(attrName.equals("reverse")) {
						mResult.setReverse(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("publisher_mail")) {
						mResult.setPublisherMail(attrValue);
					} else if(attrName.equals("arrow_flip")) {
						mResult.setArrowFlip(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("left_pages")) {
						mResult.setLeftPages(Integer.parseInt(attrValue));
					} else if(attrName.equals("right_pages")) {
						mResult.setRightPages(Integer.parseInt(attrValue));
					} else if(attrName.equals("zoom_type")) {
						mResult.setZoomType(Integer.parseInt(attrValue));
					} else if(attrName.equals("contents_type")) {
						mResult.setContentsType(Integer.parseInt(attrValue));
					} else if(attrName.equals("advertisers_type")) {
						mResult.setAdvertisersType(Integer.parseInt(attrValue));
					} else if(attrName.equals("toolbar_type")) {
						mResult.setToolbarType(Integer.parseInt(attrValue));
					} else if(attrName.equals("subscription")) {
						mResult.setSubscription(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("offline_search")) {
						mResult.setOfflineSearch(attrValue);
					} else if(attrName.equals("subscribe_thumb")) {
						mResult.setSubscribeThumb(attrValue);
					} else if(attrName.equals("news_icon")) {
						mResult.setNewsIconUrl(attrValue);
					} else if(attrName.equals("news")) {
						mResult.setNewsText(attrValue);
					} else if(attrName.equals("news_url")) {
						mResult.setNewsUrl(attrValue);
					} else if(attrName.equals("iOsHidePP")) {
						mResult.setHidePresentationPages(Boolean.parseBoolean(attrValue));
					}else if(attrName.equals("omnitureReportSuite")) {
						mResult.setOmnitureReportSuite(attrValue);
					}
				}
			} else if(localName.equals("page") || localName.equals("left") ||
					localName.equals("right")) {
				// mid and iid come from the enclosing issue element, so page elements must appear
				// inside it; a page before any issue element has no mResult and throws.
				mResPage = mResult.new Page();
				mResPage.setPageType(localName);
                                cv.clear();
                                cv.put("mid", mResult.getMagazineId());
                                cv.put("iid", mResult.getIssueId());
                                // The element name is stored as the type column: page is 0, left
                                // is -1 and right is -2.
                                if(localName.equals("page")) {
                                    cv.put("type", 0);
                                } else if(localName.equals("left")) {
                                    cv.put("type", -1);
                                } else if(localName.equals("right")) {
                                    cv.put("type", -2);
                                }
				for (int i = 0, j = attributes.getLength(); i < j; i++) {
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					if (attrName.equals("id")) {
						int iVal = Integer.parseInt(attrValue);
						mResPage.setId(iVal);
                                                cv.put("id", iVal);
					}
					else if (attrName.equals("url")) {
						mResPage.setPageUrl(attrValue);
                                                cv.put("url", attrValue);
                                        } else if (attrName.equals("pdf")) {
                                                mResPage.setPagePdfUrl(attrValue);
                                                cv.put("pdf", attrValue);
                                        } else if (attrName.equals("thumb")) {
                                                mResPage.setPageThumbUrl(attrValue);
                                                cv.put("thumb", attrValue);
                                        } else if (attrName.equals("sequential_page")) {
                                                int iVal = Integer.parseInt(attrValue);
                                                mResPage.setSequentialPage(iVal);
                                                cv.put("sequential_page", iVal);
                                        } else if (attrName.equals("sequence")) {
                                                int iVal = Integer.parseInt(attrValue);
                                                mResPage.setSequence(iVal);
                                                cv.put("sequence", iVal);
                                        } else if (attrName.equals("name")) {
                                                mResPage.setPageName(attrValue);
                                                cv.put("name", attrValue);
                                        } else if (attrName.equals("width")) {
                                                int iVal = Integer.parseInt(attrValue);
                                                mResPage.setPageWidth(iVal);
                                                // Width and height are stored as floats in the row
                                                // but as ints on the Page.
                                                cv.put("width", (float)iVal);
                                        } else if (attrName.equals("height")) {
                                                int iVal = Integer.parseInt(attrValue);
                                                mResPage.setPageHeight(iVal);
                                                cv.put("height", (float)iVal);
                                        } else if (attrName.equals("xml")) {
                                                mResPage.setPageDescriptionUrl(attrValue);
                                                cv.put("xml", attrValue);
                                        } else if (attrName.equals("contentType")) {
                                                mResPage.setContentType(attrValue);
                                                cv.put("contentType", attrValue);
                                        } else if (attrName.equals("iphoneImage")) {
                                                mResPage.setIPhoneImageUrl(attrValue);
                                                cv.put("iphoneImage", attrValue);
                                        } else if (attrName.equals("cornerMessage")) {
                                                boolean bVal = Boolean.parseBoolean(attrValue);
                                                mResPage.setCornerMessage(bVal);
                                                // Booleans are stored as 1 or 0.
                                                cv.put("cornerMessage", bVal ? 1 : 0);
                                        } else if (attrName.equals("advertiser")) {
                                                // From here on, attributes only go to the database
                                                // row and the Page object does not receive them; the
                                                // XML type attribute is stored in the sizetype
                                                // column.
                                                cv.put("advertiser", attrValue);
                                        } else if (attrName.equals("status")) {
                                                cv.put("status", attrValue);
                                        } else if (attrName.equals("hardpage")) {
                                                boolean bVal = Boolean.parseBoolean(attrValue);
                                                cv.put("hardpage", bVal ? 1 : 0);
                                        } else if (attrName.equals("rotation")) {
                                                int iVal = Integer.parseInt(attrValue);
                                                cv.put("rotation", iVal);
                                        } else if (attrName.equals("closeAudioOnFlip")) {
                                                boolean bVal = Boolean.parseBoolean(attrValue);
                                                cv.put("closeAudioOnFlip", bVal ? 1 : 0);
                                        } else if (attrName.equals("type")) {
                                                cv.put("sizetype", attrValue);
                                        } else if (attrName.equals("hPos")) {
                                                cv.put("hPos", attrValue);
                                        } else if (attrName.equals("vPos")) {
                                                cv.put("vPos", attrValue);
                                        }
				}
                                // replace inserts the row or replaces one that conflicts with it;
                                // a -1 result is only logged, and the parse continues.
                                if(db.replace("pages", null, cv) < 0) {
                                    Log.e("IssueHandler", "Error on inserting record into page table");
                                }
			} else if(localName.equals("interstitials") ||
					localName.equals("foldouts") ||
					localName.equals("barndoors")) {
				// The container only sets the flag; its children are handled in the next branch.
				interstitialMode = true;
			} else if(localName.equals("slideout") || (interstitialMode && 
					(localName.equals("iPhone") || 
					localName.equals("iPad") || 
					localName.equals("Android") || localName.equals("foldout") || localName.equals("barndoor")))) {
				// slideout is taken anywhere, while iPhone, iPad, Android, foldout and barndoor
				// count only inside a container. Each becomes a specpages row whose parent is the
				// id of the last started page, left or right element.
				Issue.Page interstitial = mResult.new Page();
				interstitial.setPageType(localName);
				interstitialCv.clear();
				interstitialCv.put("mid", mResult.getMagazineId());
				interstitialCv.put("iid", mResult.getIssueId());
				interstitialCv.put("parent", mResPage.getId());
				interstitialCv.put("specpagetype", localName);
				for (int i = 0, j = attributes.getLength(); i < j; i++) {
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					if (attrName.equals("id")) {
						int iVal = Integer.parseInt(attrValue);
						interstitial.setId(iVal);
                                                interstitialCv.put("id", iVal);
					}
					else if (attrName.equals("url")) {
						interstitial.setPageUrl(attrValue);
                                                interstitialCv.put("url", attrValue);
                                        } else if (attrName.equals("pdf")) {
                                                interstitial.setPagePdfUrl(attrValue);
                                                interstitialCv.put("pdf", attrValue);
                                        } else if (attrName.equals("thumb")) {
                                                interstitial.setPageThumbUrl(attrValue);
                                                interstitialCv.put("thumb", attrValue);
                                        } else if (attrName.equals("sequential_page")) {
                                                int iVal = Integer.parseInt(attrValue);
                                                interstitial.setSequentialPage(iVal);
                                                interstitialCv.put("sequential_page", iVal);
                                        } else if (attrName.equals("sequence")) {
                                                int iVal = Integer.parseInt(attrValue);
                                                interstitial.setSequence(iVal);
                                                interstitialCv.put("sequence", iVal);
                                        } else if (attrName.equals("name")) {
                                                interstitial.setPageName(attrValue);
                                                interstitialCv.put("name", attrValue);
                                        } else if (attrName.equals("width")) {
                                                int iVal = Integer.parseInt(attrValue);
                                                interstitial.setPageWidth(iVal);
                                                interstitialCv.put("width", (float)iVal);
                                        } else if (attrName.equals("height")) {
                                                int iVal = Integer.parseInt(attrValue);
                                                interstitial.setPageHeight(iVal);
                                                interstitialCv.put("height", (float)iVal);
                                        } else if (attrName.equals("xml")) {
                                                interstitial.setPageDescriptionUrl(attrValue);
                                                interstitialCv.put("xml", attrValue);
                                        } else if (attrName.equals("contentType")) {
                                                interstitial.setContentType(attrValue);
                                                interstitialCv.put("contentType", attrValue);
                                        } else if (attrName.equals("iphoneImage")) {
                                                interstitial.setIPhoneImageUrl(attrValue);
                                                interstitialCv.put("iphoneImage", attrValue);
                                        } else if (attrName.equals("cornerMessage")) {
                                                boolean bVal = Boolean.parseBoolean(attrValue);
                                                interstitial.setCornerMessage(bVal);
                                                interstitialCv.put("cornerMessage", bVal ? 1 : 0);
                                        } else if (attrName.equals("advertiser")) {
                                                interstitialCv.put("advertiser", attrValue);
                                        } else if (attrName.equals("status")) {
                                                interstitialCv.put("status", attrValue);
                                        } else if (attrName.equals("hardpage")) {
                                                boolean bVal = Boolean.parseBoolean(attrValue);
                                                interstitialCv.put("hardpage", bVal ? 1 : 0);
                                        } else if (attrName.equals("rotation")) {
                                                int iVal = Integer.parseInt(attrValue);
                                                interstitialCv.put("rotation", iVal);
                                        } else if (attrName.equals("closeAudioOnFlip")) {
                                                boolean bVal = Boolean.parseBoolean(attrValue);
                                                interstitialCv.put("closeAudioOnFlip", bVal ? 1 : 0);
                                        } else if (attrName.equals("type")) {
                                                interstitialCv.put("sizetype", attrValue);
                                        } else if (attrName.equals("hPos")) {
                                                interstitialCv.put("hPos", attrValue);
                                        } else if (attrName.equals("vPos")) {
                                                interstitialCv.put("vPos", attrValue);
                                        }                                        
				}
				
				// Only the device-specific variants are attached to the page object; slideout,
				// foldout and barndoor exist only as rows.
				if(localName.equals("iPhone") || localName.equals("iPad") || localName.equals("Android")) {
					mResPage.addInterstitial(interstitial);
				}
                                
                                // As with pages, a failed replace is logged and parsing goes on.
                                if(db.replace("specpages", null, interstitialCv) < 0) {
                                    Log.e("IssueHandler", "Error on inserting record into special page table");
                                }
			} else if(localName.equals("search_type")) {
			} else if(localName.equals("type")) {
				// A type element starts a search type, which is added to the list when the element
				// ends; search_type is only the container.
				mResSearchType = mResult.new SearchType();
				for (int i = 0, j = attributes.getLength(); i < j; i++) {
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					if (attrName.equals("id")) {
						mResSearchType.setId(Integer.parseInt(attrValue));
					} else if(attrName.equals("name")) {
						mResSearchType.setName(attrValue);
					} else if(attrName.equals("url")) {
						mResSearchType.setUrl(attrValue);
					}
				}
			} else if(localName.equals("background")) {
				// The background is attached to the issue when its element ends.
				mResBk = mResult.new Background();
				for (int i = 0, j = attributes.getLength(); i < j; i++) {
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					if (attrName.equals("withGradient")) {
						mResBk.setWithGradient(Boolean.parseBoolean(attrValue));
					} else if(attrName.equals("color1")) {
						mResBk.setColor1(parseHexValue(attrValue));
					} else if(attrName.equals("keepStretchRatio")) {
						mResBk.setKeepStretchRatio(Boolean.parseBoolean(attrValue));
					}
				}
			}
		
			super.startElement(uri, localName, qName, attributes);
		}
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equals("issue")) {
			} else if(localName.equals("page")) {
				// Only page clears mResPage; after a left or right element ends, it still points
				// at that element.
				mResPage = null;
			} else if(localName.equals("interstitials")||
					localName.equals("foldouts") ||
					localName.equals("barndoors")) {
				// The flag is a single boolean, so the end of any container turns it off.
				interstitialMode = false;
			} else if(localName.equals("search_type")) {
			} else if(localName.equals("type")) {
				mResultSearchTypes.add(mResSearchType);
			} else if(localName.equals("background")) {
				mResult.setBackgroundDesc(mResBk);
			}
			
			// Restores the enclosing element as current, or null at the document root.
			if (mOpenTags.size() > 0) {
				mOpenTag = mOpenTags.pop();
			} else {
				mOpenTag = null;
			}
			
			super.endElement(uri, localName, qName);
		}
	}
}
