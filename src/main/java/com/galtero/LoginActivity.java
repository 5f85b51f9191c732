/*
 * Decides whether the user may open one issue and routes them on. It reads the issue id from the
 * launching intent, shows the cached cover, and checks the local authorization store. If a login
 * is needed, an AuthorizationProcessor is started, using stored credentials when both are
 * non-empty, and this activity, as its listener, either forwards to the download dialog or shows
 * the login and coupon forms. The screen switches between a progress indicator while a request
 * runs and the forms afterwards, whose preview and subscribe buttons depend on the last loaded
 * preferences. A static helper sends pages picked on other screens through this one.
 */
package com.galtero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.db.CurrentPageHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.AuthorizationDB;
import com.galtero.downloader.AuthorizationProcessor;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.Subscription;
import com.galtero.downloader.SubscriptionFormRequest;
import com.galtero.helper.AuthorizationPreferencesStore;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Issue;
import com.galtero.structure.Price;
import com.galtero.ui.adapter.PriceAdapter;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends Activity implements AuthorizationProcessor.IOnAuthPreferencesLoadListener, SubscriptionFormRequest.IOnSubscriptionsReceiveListener {

	private LinearLayout loginLayout = null;
	private LinearLayout  loginLayout2 = null;
	private TextView authIndicator = null;
	private EditText loginText = null;
	private EditText pwdText = null;
	private Button authButton1 = null;
	private EditText couponIdText = null;
	private Button authButton2 = null;
	private Button previewButton = null;
	private Button subscribeButton = null;
	private ImageView issueCoverView = null;
	private TextView pubTitle = null;

	/**
	 * Holds the processor this activity listens to; each new request replaces it, and onDestroy
	 * removes the listener so callbacks stop once the screen is gone.
	 */
	private AuthorizationProcessor authPrefsLoader = null;
	private SubscriptionFormRequest offersRequest = null;
	private int issueId;
	/**
	 * Last preferences delivered to onAuthPreferencesLoad, possibly null; setAuthFormView reads
	 * them to decide whether the preview and subscribe buttons appear.
	 */
	private AuthorizationProcessor.AuthorizationPreferences downloadDlgAuthPrefs;
	
	public static final String ISSUEID_KEY = "issueIdKey";

	/**
	 * Receives the result of the IssueDownload started by the preview button: on success the pages
	 * open at the issue's current page, on failure the forms come back.
	 */
	private Handler previewHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == IssueDownload.MSG_ISSUERECEIVED) {
				startPageActivity();
			} else if (msg.what == IssueDownload.MSG_ISSUERECEIVEFAILED) {
				setAuthFormView();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IssueCache issueCoversCache = IssueCache.getInstance();

		StatsCollector scr = GalteRoApplication.getStatsCollectorInstance();
		scr.resetIssueId();
		scr.resetCurrentPageId();

		// get the screen resolution
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Displays wider than 600 pixels get the wide layout; for example 800 gives login800,
		// while 480 gives login.
		if (dm.widthPixels > 600) {
				setContentView(R.layout.login800);
		} else {
				setContentView(R.layout.login);
		}

		loginLayout = (LinearLayout)findViewById(R.id.loginFormLayout);
		loginLayout2 = (LinearLayout)findViewById(R.id.loginFormLayout2);
		pubTitle = (TextView)findViewById(R.id.login_pub_title);
		authIndicator = (TextView)findViewById(R.id.authProcessText);
		issueCoverView = (ImageView)findViewById(R.id.issueCover);
		loginText = (EditText)findViewById(R.id.loginText);
		pwdText = (EditText)findViewById(R.id.pwdText);
		authButton1 = (Button)findViewById(R.id.authButton);
		couponIdText = (EditText)findViewById(R.id.cpIdText);
		authButton2 = (Button)findViewById(R.id.authButton2);
		previewButton = (Button)findViewById(R.id.previewButton);
		subscribeButton = (Button)findViewById(R.id.subscribeOnlineButton);

		// Starts in the progress state, because below either an authorization request runs or the
		// screen forwards at once.
		setAuthProcessView();

		previewButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// the pages need the issue descriptor, which the download dialog loads otherwise
					setAuthProcessView();
					// issueId is assigned later in onCreate, but a click can only come after
					// onCreate returns, so the intent's id is used.
					new IssueDownload(issueId, previewHandler, GalteRoApplication.getExternalFiles().getPath());
				}
		});

		authButton1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String login = loginText.getText().toString().trim();
					String password = pwdText.getText().toString().trim();
					// Both fields must be non-empty after trimming; otherwise the click is ignored
					// and the forms stay as they are.
					if ((login.length() == 0) || (password.length() == 0)) {
							return;
					}
					setAuthProcessView();
					authPrefsLoader = new AuthorizationProcessor(issueId, login, password);
					authPrefsLoader.addListener(LoginActivity.this);
					authPrefsLoader.start();
				}
		});

		authButton2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String couponId = couponIdText.getText().toString().trim();
					if (couponId.length() > 0) {
							setAuthProcessView();
							// A coupon goes in the login position with a null password.
							authPrefsLoader = new AuthorizationProcessor(issueId, couponId, null);
							authPrefsLoader.addListener(LoginActivity.this);
							authPrefsLoader.start();
					}
				}
		});

		Bundle b = getIntent().getExtras();
		issueId = b.getInt(ISSUEID_KEY);

		// Cover and title are shown only for a cached issue with a cover path; if decodeFile
		// returns null, the image view keeps its layout content.
		Issue pub = issueCoversCache.get(issueId);
		if (pub != null) {
				String coverFN = pub.getCover();
				if (coverFN != null) {
						pubTitle.setText(pub.getName());
						Bitmap coverImage = BitmapFactory.decodeFile(coverFN);
						if (coverImage != null)
						{
							issueCoverView.setImageBitmap(coverImage);
						}
				}
		}

		AuthorizationDB.AuthorizationData issueAuthData = AuthorizationDB.checkAuthDB(issueId);
		// A null entry means the issue has no stored record yet, so preferences are fetched; a
		// stored entry that needs no authorization skips straight to the download dialog.
		if (issueAuthData == null || issueAuthData.isAuthorizationRequired()) {
				// Load the authorization preferences, using stored credentials if present.

				if (issueAuthData == null) {
						authPrefsLoader = new AuthorizationProcessor(issueId);
				} else {
						String username = issueAuthData.getLogin();
						String pwd = issueAuthData.getPassword();
						// If either stored value is null or empty, the request is sent with the
						// issue id alone.
						if (username != null && pwd != null && !username.equals("") && !pwd.equals("")) {
								authPrefsLoader = new AuthorizationProcessor(issueId, username, pwd);
						} else {
								authPrefsLoader = new AuthorizationProcessor(issueId);
						}
				}
				authPrefsLoader.addListener(LoginActivity.this);
				authPrefsLoader.start();
		} else {
				// Authorization is not needed. Move to the DownloadDlgActivity.
				startDownloadDlgActivity();
		}
	}

	@Override
	protected void onDestroy() {
		// Eliminate AuthData load listener
		if (authPrefsLoader != null) {
				authPrefsLoader.removeListener(this);
		}

		super.onDestroy();
	}

	/**
	 * Delivered preferences are kept and the loader is detached; a null prefs changes nothing
	 * else, so the progress view stays.
	 */
	public void onAuthPreferencesLoad(int issueId, AuthorizationProcessor.AuthorizationPreferences prefs) {
		downloadDlgAuthPrefs = prefs;
		this.authPrefsLoader.removeListener(this);
		this.authPrefsLoader = null;
		if (prefs != null) {
				AuthorizationPreferencesStore.getInstance().setCurrentAuthorizationPreferences(issueId, prefs);
				// Access is granted for a coupon, a reader or empty preferences; empty ones are
				// recorded with the issue id alone, and any other result clears the stored entry
				// and shows the forms.
				if (prefs.hasCoupon() || prefs.hasReader() || prefs.isEmpty()) {
						if (prefs.isEmpty()) {
								AuthorizationDB.fillAuthDB(issueId);
						} else {
								// Credentials are stored only when no entry exists yet, taken from
								// the current form text, which is empty when stored credentials
								// were used at startup.
								if (AuthorizationDB.checkAuthDB(issueId) == null)
									AuthorizationDB.fillAuthDB(issueId, loginText.getText().toString().trim(), pwdText.getText().toString().trim(), couponIdText.getText().toString().trim());
						}
						// Cookies are cleared first, then set from the preferences id: the coupon
						// takes precedence over the reader.
						GalteRoApplication.getInstance().resetCookieString();
						if (prefs.hasCoupon()) {
								GalteRoApplication.getInstance().setCouponCookieString(prefs.getId());
						} else if (prefs.hasReader()) {
								GalteRoApplication.getInstance().setReaderIdCookieString(prefs.getId());
						}
						startDownloadDlgActivity();
						return;
				} else {
						AuthorizationDB.clearAuthDB(issueId);
						setAuthFormView();
						return;
				}
		}
	}

	/**
	 * A failed load shows the forms; with no preferences delivered, preview and subscribe stay
	 * hidden.
	 */
	public void onAuthPreferencesLoadFails(int issueId) {
		this.authPrefsLoader.removeListener(this);
		this.setAuthFormView();
	}

	private void setAuthProcessView() {
		loginLayout.setVisibility(View.INVISIBLE);
		loginLayout2.setVisibility(View.INVISIBLE);
		authIndicator.setVisibility(View.VISIBLE);
	}

	private void setAuthFormView() {
		loginLayout.setVisibility(View.VISIBLE);
		loginLayout2.setVisibility(View.VISIBLE);
		if (downloadDlgAuthPrefs != null) {
				// A positive preview page count shows the button and exactly zero hides it; a
				// negative count leaves it unchanged.
				if (downloadDlgAuthPrefs.getPreviewPages() > 0) {
						if (previewButton.getVisibility() != View.VISIBLE) {
								previewButton.setVisibility(View.VISIBLE);
						}
				} else if (downloadDlgAuthPrefs.getPreviewPages() == 0 && previewButton.getVisibility() == View.VISIBLE) {
						previewButton.setVisibility(View.INVISIBLE);
				}
				if (downloadDlgAuthPrefs.validPaimentOption()) {
						// The offers request is created once per activity; its result arrives in
						// subscriptionReceive.
						if (offersRequest == null)
							offersRequest = new SubscriptionFormRequest(issueId, this);
						subscribeButton.setVisibility(View.VISIBLE);
						subscribeButton.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
												String url = downloadDlgAuthPrefs.getRegUrl();

												// Without a registration URL from the preferences,
												// the publication base URL plus login.php with this
												// issue id is used.
												if (url == null || url.trim().equals(""))
													url = Config.getHardCodedPublicationUrl(LoginActivity.this) + "login.php?btx_hl=1&i=" + issueId;

												try {
														Intent website = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
														website.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

														startActivity(website);
														// This screen closes only if the browser intent
														// starts; on an exception it is logged and the
														// screen stays, and the subscription is reported in
														// both cases.
														finish();
												} catch (Exception e) {
														Log.e(getClass().getName(),"Can't load page: \"" + url + "\"");
												}
												StatsCollector stc = StatsCollector.getInstance();
												stc.setIssueId(issueId);
												stc.reportSubscription();
												stc.resetIssueId();
										}
						});
				} else {
						subscribeButton.setVisibility(View.INVISIBLE);
				}
		} else {
				previewButton.setVisibility(View.INVISIBLE);
				subscribeButton.setVisibility(View.INVISIBLE);
		}
		authIndicator.setVisibility(View.INVISIBLE);
	}

	private void startDownloadDlgActivity() {
		LoginActivity lga = this;
		// The id goes under the "issueId" key and this screen finishes, so Back does not return to
		// the login.
		Intent intent = new Intent(LoginActivity.this, DownloadDlgActivity.class);
		intent.putExtra("issueId", issueId);
		lga.startActivityForResult(intent, 1);
		lga.finish();
	}

	/**
	 * A page picked in search or favourites in another issue than the open one: unless that issue
	 * is downloaded, or opened whole in this run with its descriptor loaded, it goes through this
	 * screen as from the issue list (a refused login or a preview too), which opens the issue at
	 * its current page, set here to the picked one. The picking screen and the page gallery
	 * close, so the download dialog's choice reaches the list at once.
	 *
	 * @return false when the pick is left to the page gallery
	 */
	public static boolean openPickedPage(Activity picker, int openIssueId, int issueId, int pageNum) {
		AuthorizationProcessor.AuthorizationPreferences prefs = AuthorizationPreferencesStore.getInstance().getCurrentAuthorizationPreferences(issueId);
		// && binds tighter than ||, so the preferences clause applies only as a whole: preferences
		// present, granting access, and a descriptor loadable from the database.
		if (issueId == openIssueId || FullIssueDownloadProcessor.getInstance().isAlreadyLoaded(issueId) || prefs != null
				&& (prefs.hasCoupon() || prefs.hasReader() || prefs.isEmpty()) && IssueDownload.loadIssueFromDB(issueId) != null) {
			return false;
		}
		// The current page is posted before launching, so startPageActivity later reads the picked
		// page through getCurrentPage.
		CurrentPageHelper.getInstance(picker).postCurrentPage(magazineIdOf(picker, issueId), issueId, pageNum, null);
		picker.startActivity(new Intent(picker, LoginActivity.class).putExtra(ISSUEID_KEY, issueId));
		PageActivity gallery = GalteRoApplication.getInstance().getGalleryActivity();
		if (gallery != null) {
			gallery.finish();
		}
		picker.finish();
		return true;
	}

	/** The issue's magazine: an issue that the list doesn't hold (any more) is one of the app's magazine. */
	static int magazineIdOf(Context context, int issueId) {
		Issue issue = IssueCache.getInstance().get(issueId);
		// The fallback parses the magazine_id string resource, which must hold an integer or
		// parseInt throws.
		return issue != null ? issue.getMagazineId() : Integer.parseInt(context.getString(R.string.magazine_id));
	}

	private void startPageActivity() {
		int magazineId = magazineIdOf(this, issueId);
		LocalPreferences pfs = LocalPreferences.getInstance();

		LoginActivity lga = LoginActivity.this;

		Intent intent = new Intent(lga, PageActivity.class);
		intent.putExtra("issueId", issueId);
		// The page comes from CurrentPageHelper, so a page posted by openPickedPage opens here
		// instead of the last read one.
		intent.putExtra("pageNum", CurrentPageHelper.getInstance(lga).getCurrentPage(magazineId, issueId));
		// Close interstitial page
		GalteRoApplication.getInstance().closeInterstitialTable();
		pfs.setGalleryOpenFromIssueList(true);
		lga.startActivity(intent);
		lga.finish();
	}

	public void subscriptionReceive(List<Subscription> subList) {
		if (subList != null) {
				// priceSource is incremented for every subscription, skipped ones included, so it
				// stays the index into subList: if the first subscription is skipped, items of the
				// second carry 1.
				int priceSource = 0;
				ArrayList<Price> prices = null;
				for (Subscription s : subList) {
						String paymentMethod = s.getPaymentMethod();
						int j = s.getItemSize();
						// Only subscriptions with items and a payment method of "all" or "paypal"
						// (any case) are used, and within them only items of type "online".
						if (j>0 && (paymentMethod.equalsIgnoreCase("all") || paymentMethod.equalsIgnoreCase("paypal"))) {
								for (int i = 0; i < j; i++) {
										Subscription.Item item = s.getItemAt(i);
										if (item.getSubscriptionType().equalsIgnoreCase("online")) {
												Price price = new Price(item.getIssueName(), item.getPublicationName() + " - " + s.getDescription() + "," + item.getSubscriptionType(), s.getPrice(), priceSource, i);
												if (prices == null)
													prices = new ArrayList<Price>();
												prices.add(price);
										}
								}
						}
						priceSource++;
				}
				// A PriceAdapter is built only when at least one price was collected, and no
				// reference to it is kept here.
				if (prices != null)
					new PriceAdapter(LoginActivity.this, issueId, prices, subList);
		}
	}

	public void subscriptionReceiveFail() {
		Log.w("LoginActivity", "Subscription form data receive failed!");
	}
}
