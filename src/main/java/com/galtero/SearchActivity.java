/*
 * Runs a text search and lists the results with thumbnails. startSearch sends the query to the
 * server through the shared ParallelDownloader when ConnectivityMon reports a connection.
 * Otherwise, or when building the request throws, it runs searchOffline over the offline_keywords
 * table. The server answer arrives in onDownloadToMemoryCompletionListener, is parsed into Search
 * objects and passed to showResults; a failed request falls back to searchOffline. showResults
 * installs the results, starts thumbnail downloads that onDownloadCompleteListener decodes into
 * thumbs, and redraws the list.
 */
package com.galtero;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.OfflineSearchKeywordsLoader;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.KeywordsServerPresentation;
import com.galtero.origin.OnlineSearchResultsPresentation;
import com.galtero.origin.OnlineSearchResultsPresentation.Search;
import com.galtero.origin.ParallelDownloader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Searches the server when connected, else the keywords stored for downloaded issues. A picked
 * result goes back to the caller as its issue id and page index, or through LoginActivity.
 */
public class SearchActivity extends ManagedActivity implements IOnDownloadToMemoryCompleteListener, IOnDownloadCompleteListener {

	/**
	 * Intent extras: the current issue id and two parallel arrays, the scope names shown in the
	 * spinner and the URL parts sent for them.
	 */
	public static final String BUNDLE_KEY_ISSUEID = "SearchActivity_issueId";
	public static final String BUNDLE_KEY_SEARCH_NAMES = "SearchActivity_searchNames";
	public static final String BUNDLE_KEY_SEARCH_URLPARTS = "SearchActivity_searchUrlParts";
	public static final String RESULT_KEY_ISSUEID = "SearchActivity_resultIssueId";
	public static final String RESULT_KEY_PAGEINDEX = "SearchActivity_resultPageIndex";

	private int issueId;
	private String[] searchUrlParts;
	private String query;
	private EditText searchText;
	private Spinner searchIn;
	private Spinner searchMode;
	/**
	 * Group id of the latest online request; answers carrying any other group id, including those
	 * of earlier searches, are ignored. -1 before any request.
	 */
	private int searchGroupId = -1;
	private ParallelDownloader pd;
	private OnlineSearchResultsPresentation results = new OnlineSearchResultsPresentation();
	private HashMap<String, Bitmap> thumbs = new HashMap<String, Bitmap>();
	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return results.getResultCount();
		}

		@Override
		public Object getItem(int position) {
			return results.getResultAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.search_result_item, parent, false);
			}
			Search s = results.getResultAt(position);
			((ImageView) convertView.findViewById(R.id.search_thumb)).setImageBitmap(thumbs.get(s.getPicUrl()));
			((TextView) convertView.findViewById(R.id.search_issue)).setText(s.getIssueName());
			((TextView) convertView.findViewById(R.id.search_body)).setText(s.getTitle() + "\n" + s.getText());
			return convertView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screens wider than 600 pixels get the search800 layout.
		setContentView(dm.widthPixels > 600 ? R.layout.search800 : R.layout.search);

		Intent intent = getIntent();
		issueId = intent.getIntExtra(BUNDLE_KEY_ISSUEID, 0);
		String[] names = intent.getStringArrayExtra(BUNDLE_KEY_SEARCH_NAMES);
		searchUrlParts = intent.getStringArrayExtra(BUNDLE_KEY_SEARCH_URLPARTS);
		// Both arrays come from resources when either extra is missing, so names and URL parts
		// always come from the same source and match by position.
		if (names == null || searchUrlParts == null) {
			names = getResources().getStringArray(R.array.searchIssueTypes);
			searchUrlParts = getResources().getStringArray(R.array.searchIssueURLParts);
		}
		searchText = (EditText) findViewById(R.id.search_text);
		searchIn = (Spinner) findViewById(R.id.select_search_in);
		ArrayAdapter<String> inAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		inAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		searchIn.setAdapter(inAdapter);
		searchMode = (Spinner) findViewById(R.id.select_mode);

		ListView list = (ListView) findViewById(R.id.search_result);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Search s = results.getResultAt(position);
				// A true result from openPickedPage leaves this screen open with no result set.
				if (LoginActivity.openPickedPage(SearchActivity.this, issueId, s.getIssueId(), s.getPageIndex())) {
					return;
				}
				Intent data = new Intent();
				data.putExtra(RESULT_KEY_ISSUEID, s.getIssueId());
				data.putExtra(RESULT_KEY_PAGEINDEX, s.getPageIndex());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch();
			}
		});
		// Both listener kinds are registered: one for the search answer held in memory, one for
		// thumbnail files. onDestroy removes both.
		pd = GalteRoApplication.getParallelDownloaderInstance();
		pd.addMemoryDownloadListener(this);
		pd.addListener(this);
	}

	@Override
	protected void onDestroy() {
		pd.removeMemoryDownloadListener(this);
		pd.removeListener(this);
		super.onDestroy();
	}

	private void startSearch() {
		// A blank query starts nothing and leaves the previous results on screen.
		query = searchText.getText().toString().trim();
		if (query.length() == 0) {
			return;
		}
		findViewById(R.id.searchInProgress).setVisibility(View.VISIBLE);
		findViewById(R.id.searchNoResultsFound).setVisibility(View.GONE);
		if (ConnectivityMon.getInstance().isConnected()) {
			try {
				// The spinner positions choose the scope part by index and send the mode as a
				// number; e.g. the second scope and the first mode give in=<second URL
				// part>&mode=0.
				String url = Config.getBaseUrl(this) + "search?q=" + URLEncoder.encode(query, "UTF-8")
						+ "&in=" + URLEncoder.encode(searchUrlParts[searchIn.getSelectedItemPosition()], "UTF-8")
						+ "&mode=" + searchMode.getSelectedItemPosition() + "&id_issue=-" + issueId
						+ "&id_magazine=" + URLEncoder.encode(getString(R.string.magazine_id), "UTF-8");
				// The returned group id is checked against each later answer; the early return
				// leaves the progress view showing until that answer or an error arrives.
				searchGroupId = pd.downloadToMemoryWithCookies(url, null, GalteRoApplication.getInstance().getCookieString());
				return;
			} catch (Exception e) {
				// An encoding or request error falls through to the offline search below.
				Log.e("SearchActivity", "Can't search online: " + e.getMessage());
			}
		}
		showResults(searchOffline());
	}

	/**
	 * Pages of downloaded issues that hold all the words (mode 0 and 2) or any of them (mode 1).
	 */
	private ArrayList<Search> searchOffline() {
		// Lower-cased words, duplicates dropped, kept in query order; e.g. "Sun sun moon" gives
		// sun, moon.
		LinkedHashSet<String> words = new LinkedHashSet<String>();
		for (String w : query.toLowerCase().split("\\s+")) {
			words.add(w);
		}
		// One placeholder per distinct word, so two words give word IN (?,?).
		StringBuilder where = new StringBuilder("word IN (?");
		for (int i = 1; i < words.size(); i++) {
			where.append(",?");
		}
		// distinct is true and the rows are ordered by id, so each issue id comes once, in
		// ascending order, however many of the words it holds.
		Cursor cs = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB().query(true, "offline_keywords",
				new String[] {"id"}, where.append(')').toString(), words.toArray(new String[words.size()]), null, null, "id", null);
		ArrayList<Search> found = new ArrayList<Search>();
		while (cs.moveToNext()) {
			int iid = cs.getInt(0);
			KeywordsServerPresentation keywords = OfflineSearchKeywordsLoader.loadKeywords(iid);
			Issue issue = IssueDownload.loadIssueFromDB(iid);
			com.galtero.structure.Issue listIssue = IssueCache.getInstance().get(iid);
			// An issue whose keywords or stored issue cannot be loaded is skipped; an issue
			// missing from IssueCache only leaves the name empty.
			if (keywords == null || issue == null) {
				continue;
			}
			// page index -> the query words found on it, and the places of those words
			TreeMap<Integer, LinkedHashSet<String>> pageWords = new TreeMap<Integer, LinkedHashSet<String>>();
			TreeMap<Integer, List<KeywordsServerPresentation.Hit>> pageHits = new TreeMap<Integer, List<KeywordsServerPresentation.Hit>>();
			for (String w : words) {
				List<KeywordsServerPresentation.Hit> hits = keywords.getHits(w);
				for (int i = 0; hits != null && i < hits.size(); i++) {
					int page = hits.get(i).getPageIndex();
					// The first hit on a page creates both of its entries, so the two maps always
					// have the same keys.
					if (!pageWords.containsKey(page)) {
						pageWords.put(page, new LinkedHashSet<String>());
						pageHits.put(page, new ArrayList<KeywordsServerPresentation.Hit>());
					}
					pageWords.get(page).add(w);
					pageHits.get(page).add(hits.get(i));
				}
			}
			for (Integer page : pageWords.keySet()) {
				Issue.Page p = issue.getPageAt(page);
				// Unless mode 1 is selected, a page must hold every distinct word; e.g. with 3
				// words, a page holding only 2 is dropped. Page indices the stored issue lacks are
				// dropped as well.
				if (p == null || (searchMode.getSelectedItemPosition() != 1 && pageWords.get(page).size() < words.size())) {
					continue;
				}
				// The page name serves as title and the found words as text; the two empty strings
				// take the places the server answer fills from url_mag and publication_name.
				Search s = results.new Search(iid, page, "", p.getPageName(), p.getPageThumbUrl(),
						listIssue != null ? listIssue.getName() : "", "");
				ArrayList<Search.Word> wordList = new ArrayList<Search.Word>();
				for (KeywordsServerPresentation.Hit h : pageHits.get(page)) {
					// Each hit adds its rectangle as a Word, so a word found twice on a page gives
					// two entries.
					wordList.add(s.new Word(page, h.getX1(), h.getY1(), h.getX2(), h.getY2()));
				}
				s.setWords(wordList);
				s.setText(android.text.TextUtils.join(" ", pageWords.get(page)));
				s.setOfflineResult(true);
				found.add(s);
			}
		}
		cs.close();
		return found;
	}

	private void showResults(ArrayList<Search> found) {
		results.setResultArray(found);
		findViewById(R.id.searchInProgress).setVisibility(View.GONE);
		findViewById(R.id.searchNoResultsFound).setVisibility(found.size() == 0 ? View.VISIBLE : View.GONE);
		for (Search s : found) {
			// Only a non-empty URL not yet in thumbs is fetched, so a repeated search reuses
			// images already decoded.
			if (s.getPicUrl() != null && s.getPicUrl().length() > 0 && !thumbs.containsKey(s.getPicUrl())) {
				pd.download(s.getPicUrl(), true, s.getIssueId(), this);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (dmi.groupId == searchGroupId) {
			final ArrayList<Search> found = new ArrayList<Search>();
			try {
				// The body is decoded as UTF-8 and read by a SAX handler that adds each complete
				// result to found.
				Xml.parse(new String(dmi.data, "UTF-8"), new DefaultHandler() {
					private Search s;
					private ArrayList<Search.Word> words;
					private Search.Word word;
					private StringBuilder text = new StringBuilder();

					@Override
					public void startElement(String uri, String localName, String qName, Attributes attributes) {
						// text is cleared at every start tag, so at an end tag it holds only the
						// characters since the last opening tag.
						text.setLength(0);
						HashMap<String, String> a = new HashMap<String, String>();
						for (int i = 0; i < attributes.getLength(); i++) {
							a.put(attributes.getLocalName(i), attributes.getValue(i));
						}
						// A result element starts a new Search and a new word list; a word element
						// is built from s, so it must come inside a result.
						if (localName.equals("result")) {
							s = results.new Search(Integer.parseInt(a.get("issueid")), Integer.parseInt(a.get("page")),
									a.get("url_mag"), a.get("title"), a.get("pic"), a.get("issue_name"), a.get("publication_name"));
							words = new ArrayList<Search.Word>();
						} else if (localName.equals("word")) {
							word = s.new Word(Integer.parseInt(a.get("page")), Integer.parseInt(a.get("x1")),
									Integer.parseInt(a.get("y1")), Integer.parseInt(a.get("x2")), Integer.parseInt(a.get("y2")));
						}
					}

					@Override
					public void characters(char[] ch, int start, int length) {
						text.append(ch, start, length);
					}

					@Override
					public void endElement(String uri, String localName, String qName) {
						if (localName.equals("text")) {
							s.setText(text.toString().trim());
						} else if (localName.equals("word")) {
							word.setWord(text.toString().trim());
							words.add(word);
						} else if (localName.equals("result")) {
							s.setWords(words);
							found.add(s);
						}
					}
				});
			} catch (Exception e) {
				// Whatever was parsed before the error is still shown.
				Log.e("SearchActivity", "Can't read search results: " + e.getMessage());
			}
			showResults(found);
		}
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (dmi.groupId == searchGroupId) {
			// A failed online request falls back to the keywords stored for downloaded issues.
			showResults(searchOffline());
		}
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// Only files this activity asked for are decoded; the downloader is shared with other
		// screens.
		if (dsi.user == this) {
			thumbs.put(dsi.url, BitmapFactory.decodeFile(dsi.local));
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
	}

	@Override
	public void onNoSDCardListener() {
	}
}
