/*
 * Fetches the access rules for one issue from the server and turns the XML answer into an
 * AuthorizationPreferences. start builds the request URL from the constructor's login and
 * password, registers this object with the shared ParallelDownloader and keeps the request's group
 * id. The completion and error callbacks ignore other groups and unregister this object. They then
 * either parse the attributes and hand the result to every listener, or report a failure.
 * Listeners added after the answer has arrived get nothing, so they belong before start.
 */
package com.galtero.downloader;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import com.calretra.calretra.R;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Asks the server about the access to one issue: with no credentials, with a login and password,
 * or with a coupon (password null). The answer reaches the listeners on the downloader's thread.
 */
public class AuthorizationProcessor implements IOnDownloadToMemoryCompleteListener {

	public interface IOnAuthPreferencesLoadListener {
		public void onAuthPreferencesLoad(int issueId, AuthorizationPreferences prefs);
		public void onAuthPreferencesLoadFails(int issueId);
	}

	/** The answer: free (isEmpty), a reader or coupon id, the preview window and the payment offer. */
	public static class AuthorizationPreferences implements Parcelable {
		/**
		 * Fields stay at their defaults (not free, empty strings, 0, false) for attributes missing
		 * from the answer, so hasReader and hasCoupon then report false.
		 */
		private boolean free;
		private String readerId = "";
		private String coupon = "";
		private int previewBegin;
		private int previewPages;
		private boolean payment;
		private String regUrl = "";

		public boolean isEmpty() { return free; }
		public boolean hasReader() { return readerId.length() > 0; }
		public boolean hasCoupon() { return coupon.length() > 0; }
		/**
		 * A coupon id wins over a reader id when both are present.
		 */
		public String getId() { return hasCoupon() ? coupon : readerId; }
		public int getPreviewBegin() { return previewBegin; }
		public int getPreviewPages() { return previewPages; }
		public boolean validPaimentOption() { return payment; }
		public String getRegUrl() { return regUrl; }

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof AuthorizationPreferences)) {
				return false;
			}
			AuthorizationPreferences p = (AuthorizationPreferences) o;
			return free == p.free && readerId.equals(p.readerId) && coupon.equals(p.coupon) && previewBegin == p.previewBegin
					&& previewPages == p.previewPages && payment == p.payment && regUrl.equals(p.regUrl);
		}

		@Override
		public int hashCode() {
			// Uses only fields that equals also compares, so equal objects always give equal
			// hashes; free, payment and regUrl are left out.
			return (readerId + coupon).hashCode() * 31 + previewBegin * 7 + previewPages;
		}

		public int describeContents() {
			return 0;
		}

		/**
		 * The write order must match createFromParcel exactly, since a Parcel stores no field
		 * names.
		 */
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(free ? 1 : 0);
			dest.writeString(readerId);
			dest.writeString(coupon);
			dest.writeInt(previewBegin);
			dest.writeInt(previewPages);
			dest.writeInt(payment ? 1 : 0);
			dest.writeString(regUrl);
		}

		public static final Parcelable.Creator<AuthorizationPreferences> CREATOR = new Parcelable.Creator<AuthorizationPreferences>() {
			public AuthorizationPreferences createFromParcel(Parcel in) {
				AuthorizationPreferences p = new AuthorizationPreferences();
				p.free = in.readInt() != 0;
				p.readerId = in.readString();
				p.coupon = in.readString();
				p.previewBegin = in.readInt();
				p.previewPages = in.readInt();
				p.payment = in.readInt() != 0;
				p.regUrl = in.readString();
				return p;
			}

			public AuthorizationPreferences[] newArray(int size) {
				return new AuthorizationPreferences[size];
			}
		};
	}

	private int issueId;
	private String login;
	private String password;
	/**
	 * Group id of this instance's request; -1 until start.
	 */
	private int groupId = -1;
	private ArrayList<IOnAuthPreferencesLoadListener> listeners = new ArrayList<IOnAuthPreferencesLoadListener>();

	public AuthorizationProcessor(int issueId) {
		this(issueId, null, null);
	}

	public AuthorizationProcessor(int issueId, String login, String password) {
		this.issueId = issueId;
		this.login = login;
		this.password = password;
	}

	public void addListener(IOnAuthPreferencesLoadListener l) {
		listeners.add(l);
	}

	public void removeListener(IOnAuthPreferencesLoadListener l) {
		listeners.remove(l);
	}

	/** AUTHORIZATIONBASE_URL?id_issue=-N, then &login=L&password=P or &coupon=C. */
	public void start() {
		GalteRoApplication app = GalteRoApplication.getInstance();
		StringBuilder urlb = new StringBuilder(app.getString(R.string.AUTHORIZATIONBASE_URL));
		urlb.append("?id_issue=-").append(issueId);
		try {
			// A login without a password is sent as a coupon code; e.g. ("ABC", null) adds
			// &coupon=ABC, while ("u", "p") adds &login=u&password=p. With no login only the issue
			// id is sent.
			if (login != null && password == null) {
				urlb.append("&coupon=").append(URLEncoder.encode(login, "UTF-8"));
			} else if (login != null) {
				urlb.append("&login=").append(URLEncoder.encode(login, "UTF-8"));
				urlb.append("&password=").append(URLEncoder.encode(password, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always there
		}
		ParallelDownloader pd = ParallelDownloader.getInstance();
		// Registered before the request is sent, so an answer that arrives at once still finds
		// this listener.
		pd.addMemoryDownloadListener(this);
		groupId = pd.downloadToMemory(urlb.toString(), null);
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		// The downloader serves many requests, so only the answer carrying this instance's group
		// id is handled.
		if (dmi.groupId != groupId) {
			return;
		}
		// Unregistered on success and on error alike, so each start yields at most one answer.
		ParallelDownloader.getInstance().removeMemoryDownloadListener(this);
		final AuthorizationPreferences prefs = new AuthorizationPreferences();
		try {
			Xml.parse(new String(dmi.data), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					// Attributes are read from every element, so a later element's value
					// overwrites an earlier one; unknown names are ignored.
					for (int i = 0, j = attributes.getLength(); i < j; i++) {
						String attrName = attributes.getLocalName(i);
						String attrValue = attributes.getValue(i);
						if (attrName.equals("free")) {
							prefs.free = Boolean.parseBoolean(attrValue);
						} else if (attrName.equals("reader_id")) {
							prefs.readerId = attrValue;
						} else if (attrName.equals("coupon")) {
							prefs.coupon = attrValue;
						} else if (attrName.equals("preview_begin")) {
							// A value that is not a number throws here, and the catch below turns
							// it into a failure call.
							prefs.previewBegin = Integer.parseInt(attrValue);
						} else if (attrName.equals("preview_pages")) {
							prefs.previewPages = Integer.parseInt(attrValue);
						} else if (attrName.equals("payment")) {
							prefs.payment = Boolean.parseBoolean(attrValue);
						} else if (attrName.equals("reg_url")) {
							prefs.regUrl = attrValue;
						}
					}
				}
			});
		} catch (Exception e) {
			callFails();
			return;
		}
		// The listeners are copied first, so a listener can remove itself inside its callback
		// without breaking the loop.
		for (IOnAuthPreferencesLoadListener l : new ArrayList<IOnAuthPreferencesLoadListener>(listeners)) {
			l.onAuthPreferencesLoad(issueId, prefs);
		}
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if (dmi.groupId == groupId) {
			ParallelDownloader.getInstance().removeMemoryDownloadListener(this);
			callFails();
		}
	}

	private void callFails() {
		for (IOnAuthPreferencesLoadListener l : new ArrayList<IOnAuthPreferencesLoadListener>(listeners)) {
			l.onAuthPreferencesLoadFails(issueId);
		}
	}
}
