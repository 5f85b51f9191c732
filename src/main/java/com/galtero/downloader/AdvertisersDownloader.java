/*
 * Loads the advertiser lists for one issue, or for the portrait and landscape halves of a split
 * issue. It prefers copies cached in the advertisers table and otherwise downloads XML through the
 * shared ParallelDownloader. The constructor either reports cached results immediately or starts a
 * group download, and it registers this object as a memory-download listener only in the download
 * case. Each download callback maps its URL back to index 0 or 1, parses the XML with the inner
 * SAX handler, replaces the cached blob for that issue, and records both a server view and an
 * application view. When the last pending URL is removed, the listener is unregistered and the
 * caller is told of success or failure.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.Xml;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.AdvertisersServerPresentation;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Advertiser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Makes all necessary steps to download list of advertisers for particular
 * issue.
 * 
 */
public class AdvertisersDownloader implements IOnDownloadToMemoryCompleteListener {
	
	/**
	 * Callbacks run either from inside the constructor when everything is cached, or from the
	 * download callbacks once the last URL of the group is settled.
	 */
	public interface IAdvertisersListener {
		
		/**
		 * 
		 * @param advertisersServer
		 *            the advertisers as received from the server, by orientation index
		 * @param advertisersApp
		 *            the advertisers lists for the application view, by orientation index
		 */
		public void onAdvertisersLoadCompleted(
				SparseArray<AdvertisersServerPresentation> advertisersServer,
				SparseArray<List<Advertiser>> advertisersApp);
		
		public void onAdvertisersLoadFail();
	}
	
	private static final String				classTag		= "AdvertisersDownloader";
	
	private ParallelDownloader				pd				= ParallelDownloader.getInstance();
	/**
	 * Index 0 holds the portrait or single issue and index 1 the landscape one; resultApp uses the
	 * same indexes.
	 */
	private SparseArray<AdvertisersServerPresentation>	resultServer;
	private SparseArray<List<Advertiser>>				resultApp;
	/**
	 * URLs still pending in the current group; when this list becomes empty, the final listener
	 * call is made.
	 */
	private List<String>					advertiserXMLURL;
	// int - pair.first.equals(id) -> 0 | pair.second.equals(id) -> 1
	private Map<String, Integer>			urlToNdx;
	/**
	 * Group id returned by the downloader; callbacks carrying a different group id are ignored,
	 * since this listener is registered on a shared downloader.
	 */
	private int		advertiserListGroup;
	/**
	 * Portrait and landscape issue ids; the two halves are equal for a single issue.
	 */
	private Pair<Integer, Integer>	dualIssue;
	
	/**
	 * Create new Advertisers downloader for particular issue id. The special
	 * note for it is case when issue id is split at portrait and landscape: it
	 * is supposed the portrait id is first
	 * 
	 * @param issueId
	 */
	public AdvertisersDownloader(int issueId, IAdvertisersListener adl) {
		
		dualIssue = IssueOrientationDB.getDualIssueInfo(issueId);
		// For example, a result of (12, 12) is a single issue, while (12, 13) loads or downloads
		// two lists.
		boolean singleIssue = (dualIssue.first.intValue() == dualIssue.second.intValue());
		// in case of single issue to be downloaded -index will be 0, otherwise portrait - 0, landscape - 1
		
		
		resultServer = new SparseArray<AdvertisersServerPresentation>();
		resultApp = new SparseArray<List<Advertiser>>();

		advertiserXMLURL = new ArrayList<String>();
		AdvertisersServerPresentation cachedListPortrait = loadAdvertisers(dualIssue.first);
		
		urlToNdx = new HashMap<String, Integer>();
		
		if (singleIssue){
			if (cachedListPortrait != null) {
				resultServer.put(0, cachedListPortrait);
				resultApp.put(0, generateList(cachedListPortrait));
				if (adl != null) adl.onAdvertisersLoadCompleted(resultServer, resultApp);
			} else {
				pd.addMemoryDownloadListener(this);

				advertiserXMLURL.add(generateAdvertiserXMLURL(dualIssue.first));

				urlToNdx.put(advertiserXMLURL.get(0), 0);
				// The listener travels as the download's user object and is cast back in the
				// callbacks.
				advertiserListGroup = pd.downloadGroupToMemoryWithCookies(advertiserXMLURL, adl,
						GalteRoApplication.getInstance().getCookieString());
			}
		} else {
			AdvertisersServerPresentation cachedListLanscape = loadAdvertisers(dualIssue.second);
			
			// Both halves must be cached to skip the network; if only one is cached, both are
			// downloaded again.
			if ((cachedListLanscape != null) && (cachedListPortrait != null)) {
				resultServer.put(0, cachedListPortrait);
				resultApp.put(0, generateList(cachedListPortrait));
				resultServer.put(1, cachedListLanscape);
				resultApp.put(1, generateList(cachedListLanscape));

				if (adl != null) adl.onAdvertisersLoadCompleted(resultServer, resultApp);
				
			} else {
				pd.addMemoryDownloadListener(this);
				
				advertiserXMLURL.add(generateAdvertiserXMLURL(dualIssue.first));
				advertiserXMLURL.add(generateAdvertiserXMLURL(dualIssue.second));
				
				urlToNdx.put(advertiserXMLURL.get(0), 0);
				urlToNdx.put(advertiserXMLURL.get(1), 1);
				
				advertiserListGroup = pd.downloadGroupToMemoryWithCookies(advertiserXMLURL, adl,
						GalteRoApplication.getInstance().getCookieString());
			}
		}
	}
	
	private String generateAdvertiserXMLURL(int id) {
		
		// Builds the base URL plus ?id_issue= followed by a dash and the id, so id 42 gives the
		// query ?id_issue=-42.
		StringBuilder urlb = new StringBuilder(Config.getAdvertisersUrl(GalteRoApplication.getInstance()));
		
		urlb.append("?id_issue=");
		urlb.append('-');
		urlb.append(id);
		
		return urlb.toString();
	}
	
	/**
	 * Returns null when the advertisers table has no single row for the id, or when the stored
	 * blob cannot be decoded, so callers treat both cases as a cache miss.
	 */
	public static AdvertisersServerPresentation loadAdvertisers(int issueId) {
		
		AdvertisersServerPresentation ret = null;
		
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();

		Cursor cc = db.query("advertisers", new String[] { "value" }, "id=" + issueId, null, null, null, null);

		if (cc.getCount() == 1) {

			cc.moveToFirst();

			byte[] contentBin = cc.getBlob(0);
			ret = new AdvertisersServerPresentation(issueId);
			
			try {
				
				ret.fromByteArray(contentBin);
				
			} catch (IOException ex) {
				
				Log.v(classTag, "Exception in fromByteArray()", ex);
				ret = null;
			}
		}

		cc.close();
		
		return ret;
	}
	
	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		
		// A failed URL gives up its index: any earlier result there is removed, and the URL leaves
		// the pending list so the group can still finish.
		if (advertiserListGroup == dmi.groupId) {
			
			IAdvertisersListener listener = (IAdvertisersListener) dmi.user;
			
			int ndx = urlToNdx.get(dmi.url);
			
			resultServer.remove(ndx);
			resultApp.remove(ndx);
			advertiserXMLURL.remove(dmi.url);

			// If both halves failed, nothing is left and onAdvertisersLoadFail fires; if the other
			// half succeeded, its partial result is reported as complete.
			if (advertiserXMLURL.size() == 0) {
				
				pd.removeMemoryDownloadListener(this);

				if (listener != null)
					
					if (resultServer.size() == 0) {
						
						listener.onAdvertisersLoadFail();
					}else {
						
						listener.onAdvertisersLoadCompleted(resultServer, resultApp);
					}
			}
		}
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		
		if (advertiserListGroup == dmi.groupId) {
			
			IAdvertisersListener listener = (IAdvertisersListener) dmi.user;
			
			int ndx = urlToNdx.get(dmi.url);
			// Index 0 maps to the portrait or single id and index 1 to the landscape id, so the
			// parsed list is stored under the matching issue.
			int issueId = (ndx == 0) ? dualIssue.first : dualIssue.second;
			ContentValues cv = new ContentValues();
			SQLiteDatabase db = null;
			
			try {
				
				AdvertisersXMLHandler h = new AdvertisersXMLHandler(issueId);
				
				// The bytes are decoded with the platform default charset; a NumberFormatException
				// from a bad numeric attribute propagates out of the handler to the catch below.
				Xml.parse(new String(dmi.data), h);
				AdvertisersServerPresentation res = h.getAdvertisers();
				
				db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
				// Delete and insert run in one transaction, so this path leaves exactly one row
				// per issue id, which is the count loadAdvertisers requires.
				db.beginTransaction();
				db.delete("advertisers", "id=" + issueId, null);
				cv.put("id", issueId);
				cv.put("value", res.asByteArray());
				db.insert("advertisers", null, cv);
				db.setTransactionSuccessful();
				
				// Results are recorded only after the database write succeeded; an exception
				// anywhere above skips both puts.
				resultServer.put(ndx, res);
				resultApp.put(ndx, generateList(res));

			} catch (Exception ex) {
				
				// a failed parse or store leaves this index without a result
				
			} finally {
				
			    // If setTransactionSuccessful has not run, endTransaction rolls the delete and
			    // insert back.
			    if (db != null) db.endTransaction();
			}
			
			// Runs on success and failure alike, so a failed parse still counts this URL as
			// settled.
			advertiserXMLURL.remove(dmi.url);
			
			if (advertiserXMLURL.size() == 0) {
				
				pd.removeMemoryDownloadListener(this);
				
				if (listener != null) {
					
					// An empty result means every URL of the group failed or could not be parsed.
					if (resultServer.size() == 0) {
						
						listener.onAdvertisersLoadFail();
						
					} else {
						
						listener.onAdvertisersLoadCompleted(resultServer, resultApp);
					}
				}
			}
		}
	}

	/**
	 * Generates list suitable for application view from advertisers presented
	 * 
	 * @param advs
	 * @return
	 */
	private List<Advertiser> generateList(AdvertisersServerPresentation advs) {
		
		// Returns null rather than an empty list for a null or empty presentation, so resultApp
		// may hold null at an index that resultServer fills.
		List<Advertiser> ret = null;

		if ((advs != null) && (advs.getAdvertisersSize() > 0)) {
			
			int sz = advs.getAdvertisersSize();
			ret = new ArrayList<Advertiser>();

			for (int i = 0; i < sz; i++) {
				
				AdvertisersServerPresentation.Advertiser el = advs.getAdvertiserAt(i);
				int advId = -1;
				int advPageNo = -1;
				
				// Only the first link of an advertiser is used; an advertiser without links gets
				// an ad id and page number of -1.
				if (el.getLinksSize() > 0) {
					
					AdvertisersServerPresentation.Advertiser.Link lk = el.getLinkAt(0);
					advId = lk.getAdId();
					advPageNo = lk.getInternalPageNo();
				}
				
				ret.add(new Advertiser(advId, el.getTitle(), advPageNo, el.getUrl(), el.getEmail(), el.getPhone()));
			}

			return ret;
		}
		
		return ret;
	}
	
	/**
	 * SAX handler that rebuilds an AdvertisersServerPresentation from nested advertisers,
	 * container, advertiser and link elements. Each field holds the element currently open, which
	 * is attached to its parent when the element closes.
	 */
	private class AdvertisersXMLHandler extends DefaultHandler {
		
		private AdvertisersServerPresentation			mResult				= null;
		private AdvertisersServerPresentation.Advertiser				mSingle				= null;
		private AdvertisersServerPresentation.Container					mResContainer		= null;
		private ArrayList<AdvertisersServerPresentation.Advertiser>	mAdvertisers		= null;
		private AdvertisersServerPresentation.Advertiser.Link	mSingleLink			= null;
		private ArrayList<AdvertisersServerPresentation.Advertiser.Link> mLinks	= null;
		
		/**
		 * Issue id stamped on the presentation created when the advertisers element opens.
		 */
		private int	issueId;
		
		public AdvertisersXMLHandler(int issueId) {
			
			this.issueId = issueId;
		}
		
		public AdvertisersServerPresentation getAdvertisers() {
			
			return mResult;
		}
		
		@Override
		public void startDocument() throws SAXException {
			
			super.startDocument();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (localName.equals("advertisers")) {

				// element advertisers present
				mResult = new AdvertisersServerPresentation(issueId);
				mAdvertisers = new ArrayList<AdvertisersServerPresentation.Advertiser>();
				
			} else if (localName.equals("container")) {

				// A container opens a fresh advertiser list, so advertisers inside it are
				// collected for the container and not for the top level.
				mResContainer = mResult.new Container();
				mAdvertisers = new ArrayList<AdvertisersServerPresentation.Advertiser>();
				
				// Only the title attribute is read; all others are ignored.
				int j = attributes.getLength();

				for (int i = 0; i < j; i++) {
					
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					
					// TODO description attr MUST be added to mResult

					if (attrName.equals("title")) {
						mResContainer.setTitle(attrValue);
					} // TODO description tag HAS TO be added as well to
						// Container class
				}

			} else if (localName.equals("advertiser")) {
				
				mSingle = mResult.new Advertiser();
				mLinks = new ArrayList<AdvertisersServerPresentation.Advertiser.Link>();
				
				int j = attributes.getLength();
				
				for (int i = 0; i < j; i++) {
					
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					
					// TODO set all local attr name representing as sa constants
					if (attrName.equals("title")) {
						
						mSingle.setTitle(attrValue);
						
					} else if (attrName.equals("url")) {
						
						mSingle.setUrl(attrValue);
						
					} else if (attrName.equals("phone")) {
						
						mSingle.setPhone(attrValue);
						
					} else if (attrName.equals("email")) {
						
						mSingle.setEmail(attrValue);
					}
				}
				
			} else if (localName.equals("link")) {
				
				// Links attach to the advertiser currently open, so a link element must sit inside
				// an advertiser.
				mSingleLink = mSingle.new Link();

				int j = attributes.getLength();

				for (int i = 0; i < j; i++) {

					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);

					// TODO set all local attr name representing as sa constants
					if (attrName.equals("internal_page_no")) {
						
						// Numeric attributes go through Integer.parseInt, and a non-numeric value
						// throws and aborts the whole parse.
						mSingleLink.setInternalPageNo(Integer.parseInt(attrValue));
						
					} else if (attrName.equals("url")) {
						
						mSingleLink.setUrl(attrValue);
						
					} else if (attrName.equals("type")) {
						
						mSingleLink.setType(Integer.parseInt(attrValue));
						
					} else if (attrName.equals("ad_id")) {

						mSingleLink.setAdId(Integer.parseInt(attrValue));

					} else if (attrName.equals("description")) {
						mSingleLink.setDescription(attrValue);
					}
				}
			}
			
			super.startElement(uri, localName, qName, attributes);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (localName.equals("advertisers")) {
				
				// the whole content has arrived
				mResult.setAdvertisers(mAdvertisers);
				// Clearing the reference after handing the list over keeps a later element from
				// adding to a list that is already attached.
				mAdvertisers = null;
				
			} else if (localName.equals("container")) {
				
				// The container takes the list gathered since it opened and is then set on the
				// presentation.
				mResContainer.setAdvertisers(mAdvertisers);
				mAdvertisers = null;
				mResult.setContainer(mResContainer);
				mResContainer = null;
				
			} else if (localName.equals("advertiser")) {
				
				// An advertiser closes by taking its collected links and joining the current
				// advertiser list.
				mSingle.setLinks(mLinks);
				mLinks = null;
				mAdvertisers.add(mSingle);
				mSingle = null;
				
			} else if (localName.equals("link")) {
				
				mLinks.add(mSingleLink);
				mSingleLink = null;
			}
			
			super.endElement(uri, localName, qName);
		}
	}
}
