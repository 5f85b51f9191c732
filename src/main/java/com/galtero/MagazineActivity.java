/*
 * Shows the magazine's issue list, filters it by a search field, and starts reading or downloading
 * an issue when one is tapped. onCreate registers with the issues-list downloader and connectivity
 * monitor and starts loading. onLoadIssueListCompleted drives a progress dialog step by step; at
 * the last step it fills IssueCache with issues whose cover is cached and builds the adapter,
 * which releases coverListLatch. Activity results are handled on a worker thread that waits on
 * that latch, then posts list updates back through a main-thread Handler. Full-issue download
 * callbacks update the matching on-screen IssueView.
 */
package com.galtero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.calretra.calretra.R;
import com.galtero.db.CurrentPageHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.FullIssueDownload;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IOnLoadingFullIssueListener;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.IssuesListTimerDownloader;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.FileCache;
import com.galtero.origin.FileCache.CachedFileInfo;
import com.galtero.origin.IOnConnectivityChangedListener;
import com.galtero.origin.IssueList;
import com.galtero.origin.IssueList.IssueListItem;
import com.galtero.structure.Issue;
import com.galtero.structure.News;
import com.galtero.ui.IssueView;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.adapter.IssueAdapter;
import com.galtero.ui.mediadeck.MediaDeck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MagazineActivity extends ManagedActivity implements IssuesListTimerDownloader.IOnIssuesListDownloadCompleteListener,
			IOnLoadingFullIssueListener, IOnConnectivityChangedListener, IMediaDeckContainer
{
	/**
	 * Dialog ids for showDialog/removeDialog.
	 */
	private static final int DIALOG_WAIT 	= 1;
	/**
	 * Shown when step 0 arrives with no list; cancelling it finishes the activity, since there is
	 * nothing to show.
	 */
	private static final int DIALOG_NOLIST 	= 2;

	/**
	 * The only message newsOpenHandler acts on; any other what goes to the base Handler.
	 */
	private static final int MSG_SHOWNEWS_IN_MEDIADECK = 1;

	private PageNavigator pageNavigator;
	private AdapterView<IssueAdapter> issueListView;
	private ProgressDialog progressDialog;
	/**
	 * Set in onCreate before loading starts and cleared at the first completed list, after which
	 * callbacks not from the server are ignored.
	 */
	private boolean progressDialogShown = false;
	/**
	 * Makes the wait dialog get shown and its max set once; it is cleared inside the posted
	 * runnable, not when the post is made.
	 */
	private boolean firstProgressUpdate = true;
	private IssueList issueList;
	private IssueAdapter adapter;
	private IssuesListTimerDownloader downloader;
	/**
	 * Counted down once by createViews after the adapter exists; OnActivityResultProcessor blocks
	 * on it so it never touches a null adapter.
	 */
	private CountDownLatch coverListLatch;
	private FullIssueDownloadProcessor mFullIssueLoadProcessor = null;
	ConnectivityMon 		mCMon = null;

	/**
	 * Holds only the latest result thread; onDestroy interrupts it and its posted runnable clears
	 * it.
	 */
	private OnActivityResultProcessor asyncActivityResultThread;
	private int orientation;

	/**
	 * Request codes for startActivityForResult; the remove-issues screen uses the literal 2
	 * instead.
	 */
	private static final int REQUEST_SINGLEISSUE = 0;
	private static final int REQUEST_VIEWISSUE = 1;
	
	private FileCache fileCache;

	private ImageView bgImage;
	
	private EditText searchTitlesText;
	/**
	 * Last query applied to the list; null until the first focus change or update, so the first
	 * update always rebuilds the adapter.
	 */
	private String currentSearchTitlesString;
	/**
	 * Placeholder text shown in the empty search field; filterIssuesByName treats it as no filter.
	 */
	private String emptyFieldString;
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("MagazineActivity", "onCreate ("+Integer.toHexString(this.hashCode())+")");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		GalteRoApplication appInst = GalteRoApplication.getInstance();
		// Database and downloaders are created before FullIssueDownloadProcessor is fetched and
		// before the list loader is requested.
		appInst.createDatabase();
		appInst.createDownloaders();  
		
		mFullIssueLoadProcessor = FullIssueDownloadProcessor.getInstance();

		GalteRoApplication.getStatsCollectorInstance().setSinglePageOrSpreadByCurrentActivity(this);

		
		pageNavigator = (PageNavigator) findViewById(R.id.main_buttons);
		searchTitlesText = (EditText) findViewById(R.id.search_titles);
		// Hidden until a list has been built; onLoadIssueListCompleted and onStart make it
		// visible.
		searchTitlesText.setVisibility(View.GONE);
		emptyFieldString = getResources().getString(R.string.search_titles);
		issueListView = (AdapterView<IssueAdapter>) findViewById(R.id.main_issues);		
		mCMon = ConnectivityMon.getInstance();
		mCMon.addListener(this);
		
		GalteRoApplication.getInstance().getFileCacheInstance().clearTemporaries();
		
		DisplayHelper.getInstance().init(this);
		final DisplayMetrics dm = DisplayHelper.getInstance().getDisplayMetrics();
		// Orientation comes from raw display size, e.g. 800x480 gives landscape; a square display
		// counts as portrait.
		this.orientation = (dm.widthPixels > dm.heightPixels) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		
		// The navigator may not be laid out yet, so its height can be 0 here;
		// onLoadIssueListCompleted measures it again in that case.
		setLayout();
		initDeck();
		bgImage = (ImageView) findViewById(R.id.main_bg);
		// Set before load() so the first callback, even one not from the server, is not dropped by
		// the check at the top of onLoadIssueListCompleted.
		progressDialogShown = true;
		fileCache = appInst.getFileCacheInstance();
		// Created before load() so any result thread started later waits for this instance.
		coverListLatch = new CountDownLatch(1);
		downloader = appInst.getIssuesListLoader();
		downloader.addListener(this);
		downloader.load();
			
		issueListView.setOnItemClickListener(clickListener);
		
		GalteRoApplication.getInstance().closeInterstitialTable();
		Config.getInstance().resetShowHelpTable();		
    }
	
	/**
	 * Rebuilds the adapter only when the field text differs from the last applied query. If the
	 * new text matches no issue, the field is reset to the previous query and the old adapter
	 * stays; e.g. "vogue" then "xyz" restores "vogue" and returns true. The return value is passed
	 * straight back as the key or editor listener result, where true means the event was handled.
	 */
	private boolean requestUpdateIssueListView()
	{
		final String text = searchTitlesText.getText().toString();
		boolean changeAdapter;
		if(currentSearchTitlesString==null || !currentSearchTitlesString.equals(text))
			changeAdapter = true;
		else changeAdapter = false;			
		
		if(changeAdapter)
		{
			final List<Issue> issues = filterIssuesByName(text);
			if(issues.size()==0) 
			{
				searchTitlesText.setText(currentSearchTitlesString);
				return true;
			}
			adapter = new IssueAdapter(this, issues, issueList.mRightToLeft, orientation);
			adapter.setConnectivity(mCMon.isConnected());				 			
			issueListView.setAdapter(adapter);
			issueListView.requestLayout();		
		}
		currentSearchTitlesString = text;
		return changeAdapter;
	}
	
	@Override
	protected void onStop() 
	{
		// Hidden while stopped; onStart shows it again only when a list is already loaded.
		searchTitlesText.setVisibility(View.INVISIBLE);	
		super.onStop();
	}
	
	@Override
	protected void onStart() 
	{		
		super.onStart();	
		// Each start resets the field to the placeholder, which filters nothing.
		searchTitlesText.setText(R.string.search_titles);
		searchTitlesText.setOnFocusChangeListener(new OnFocusChangeListener()
		{			
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				// Records the current text so the next update compares against what was in the
				// field when focus moved.
				currentSearchTitlesString = ((EditText)v).getText().toString();
				if(hasFocus && currentSearchTitlesString.equals(emptyFieldString))
				{
					currentSearchTitlesString = "";
					searchTitlesText.setText("");
				}
				else
				if(!hasFocus && currentSearchTitlesString.trim().length()==0)
				{										
					searchTitlesText.setText(emptyFieldString);
					
				}				
			}
		});
		searchTitlesText.setOnEditorActionListener(new OnEditorActionListener() 
		{							
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {								
				// Strips IME option flags so only the action value is switched on.
				int actionType = (actionId & EditorInfo.IME_MASK_ACTION);				
				switch(actionType)
				{
				case EditorInfo.IME_ACTION_UNSPECIFIED:
				case EditorInfo.IME_ACTION_NEXT:
				case EditorInfo.IME_ACTION_DONE:
					return requestUpdateIssueListView();				
				};				
				return false;
			}
		});
		searchTitlesText.setOnKeyListener(new OnKeyListener() 
		{				
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {				
				return requestUpdateIssueListView();		
			}
		});

		
		// On a restart after the list has loaded, rebuilds the adapter from the placeholder text,
		// so the whole cached list is shown again.
		if(searchTitlesText!=null && issueList!=null)
		{
			adapter = new IssueAdapter(this, filterIssuesByName(searchTitlesText.getText().toString()), issueList.mRightToLeft, orientation);
			adapter.setConnectivity(mCMon.isConnected());				 			
			issueListView.setAdapter(adapter);
			searchTitlesText.setVisibility(View.VISIBLE);	
			issueListView.requestFocus();			
		}
			
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			pageNavigator.reInitButton();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onDestroy()
	{
		Log.d("MagazineActivity", "onDestroy ("+Integer.toHexString(this.hashCode())+")");

		if (asyncActivityResultThread != null)
		{
			try
			{
				// Interrupting makes the latch wait throw, so a pending result thread exits
				// without posting to a destroyed activity.
				asyncActivityResultThread.interrupt();
			}
			catch (Throwable th){}
		}

		if (this.downloader != null)
			this.downloader.removeListener(this);
		this.downloader = null;
		
		removeDialog(DIALOG_WAIT);
		progressDialog = null;

		if (mCMon != null)
		{
			mCMon.removeListener(this);
			mCMon.shutdown();
			mCMon = null;
		}

		if (mFullIssueLoadProcessor != null)
		{
			mFullIssueLoadProcessor.stopFullDownloader();
		}
		
		// Shared state is torn down only on a back-key exit; a destroy for any other reason, such
		// as a configuration change, keeps downloaders, database and news alive for the next
		// instance.
		if (isBackKeyExit)
		{
			News.resetNews();
			GalteRoApplication appInst = GalteRoApplication.getInstance();
			appInst.shutdownDownloaders();
			appInst.shutdownDatabase();
		}

		super.onDestroy();
	}

	private boolean isBackKeyExit = false;
	@Override
	public void onBackPressed()
	{
		// Read in onDestroy to decide whether application-wide resources are shut down.
		isBackKeyExit = true;
		super.onBackPressed();
	}
	
	private void setLayout()
	{
		DisplayHelper.getInstance().init(this);
		DisplayHelper.getInstance().setPageNavigatorHeight(pageNavigator.getHeight());
	}

 

	private OnItemClickListener clickListener = new OnItemClickListener()
	{		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
		{
			// The Issue comes from the row view's tag; rows without a tag or with a negative
			// magazine or issue id do nothing.
			Issue issue = (Issue)view.getTag();
			if ((issue!=null) && (issue.getMagazineId() >= 0) && (issue.getId() >= 0))
			{					
				createDlgActivity(issue);
			}
		}
	};

	/**
	 * Downloaded issues open in PageActivity at the stored current page. Issues neither loaded nor
	 * queued go to LoginActivity with the issue id. An issue already queued for download gets no
	 * response, and nothing happens if the processor is null.
	 */
	public void createDlgActivity(Issue iss)
	{
		int issueId = iss.getId();
		if (mFullIssueLoadProcessor != null)
		{
			if (mFullIssueLoadProcessor.isAlreadyLoaded(issueId)) //issue is downloaded
			{
				LocalPreferences pfs = LocalPreferences.getInstance();

				Intent intent = new Intent(this, PageActivity.class);
				intent.putExtra("issueId", issueId);
				intent.putExtra("pageNum", CurrentPageHelper.getInstance(this).getCurrentPage(iss.getMagazineId(), issueId));
				GalteRoApplication.getInstance().closeInterstitialTable();
				pfs.setGalleryOpenFromIssueList(true);
				startActivityForResult(intent, REQUEST_SINGLEISSUE);
			}
			else if (!mFullIssueLoadProcessor.isAlreadyQueued(issueId, null)) //not start downloading
			{
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("issueIdKey", issueId);
				startActivityForResult(intent,REQUEST_VIEWISSUE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
				
		// Every result, whatever its request code, starts a new worker thread; the field keeps
		// only the newest.
		asyncActivityResultThread = new OnActivityResultProcessor(requestCode, resultCode, data);
		asyncActivityResultThread.start();
	}

	/**
	 * Only the request code is kept; the download to start is read from LocalPreferences once the
	 * list exists.
	 */
	private class OnActivityResultProcessor extends Thread
	{
		private int requestCode;
		private Handler postHandler;

		public OnActivityResultProcessor(int requestCode, int resultCode, Intent data)
		{
			this.requestCode = requestCode;
			// Created on the main thread during onActivityResult, so posted runnables run on the
			// main thread where the adapter may be touched.
			this.postHandler = new Handler();
		}

		public void run()
		{
			//wait until the issue list has been shown
			try
			{
				// Blocks until createViews has built the adapter, so a result arriving during the
				// initial load waits for it.
				coverListLatch.await();
			}
			catch (InterruptedException e1)
			{
				return;
			}
			
			LocalPreferences pf = LocalPreferences.getInstance();
			final int issueIdToLoad = pf.getDownloadIssueId();
			final boolean withMedia = pf.getDownloadIssueWithMedia();
			
			// Only positive ids start a download; 0 or a negative value means there is nothing to
			// load.
			if ((issueIdToLoad>0))
			{
				this.postHandler.post(new Runnable()
				{					
					public void run()
					{
						// Marks the matching adapter issue as downloaded, refreshes the list and
						// registers this activity for that issue's progress callbacks.
						final int j = adapter.getCount();
						int i=0;
						for(;i<j;i++)
						{
							Issue issue = (Issue) adapter.getItem(i);
							if(issue.getId()==issueIdToLoad) 
							{
								issue.setDownloaded(true);
								break;
							}
						}
						adapter.notifyDataSetChanged();
						new FullIssueDownload(issueIdToLoad, withMedia).registerListener(issueIdToLoad,MagazineActivity.this);
						asyncActivityResultThread = null;

					}
				});
			}

			if (requestCode != WebAction.BROWSER_REQUESTCODE)
			{
				// Called off the main thread, which works because setupNews only sends a message
				// to newsOpenHandler.
				setupNews();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		Resources res = getResources();

		switch (id)
		{
            case DIALOG_WAIT:
            	{
            		// Kept in a field so progress callbacks can set max and progress; it cannot be
            		// cancelled by the user.
            		progressDialog = new ProgressDialog(this);
            		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            		progressDialog.setMessage(res.getText(R.string.msg_wait));
            		progressDialog.setCancelable(false);
            		dialog = progressDialog;
            		progressDialogShown = true;
				}
            	break;

            case DIALOG_NOLIST:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(true);
					builder.setOnCancelListener(new OnCancelListener()
					{
						public void onCancel(DialogInterface arg0)
						{							
							removeDialog(DIALOG_NOLIST);
							MagazineActivity.this.finish(); 
						}						
					});
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage(R.string.issueListErrorString);
					dialog = builder.create();
				}
				break;

            default:
            	break;
		}

		return dialog;
	}

	/**
	 * The adapter is built from filterIssuesByName using the current search text, which reads
	 * IssueCache again.
	 */
	private void createViews(IssueCache ic)
	{
		List<Issue> list = new ArrayList<Issue>();
		ic.reset();
		while (ic.hasNext())
		{
			list.add(ic.next());
		}

		adapter = new IssueAdapter(this, filterIssuesByName(searchTitlesText.getText().toString()), issueList.mRightToLeft, orientation);

		/** Set connectivity status on start (the issue list may come from the local cache) */
	   	adapter.setConnectivity(mCMon.isConnected());


		issueListView.setAdapter(adapter);
		// For right-to-left lists in landscape, selects the last item so the list opens at its
		// end.
		if ((issueList.mRightToLeft) && (orientation == Configuration.ORIENTATION_LANDSCAPE))
		{
			issueListView.setSelection(adapter.getCount() - 1);
		}
		// Releases any result thread waiting for the adapter.
		coverListLatch.countDown();
	}

	/** {@inheritDoc}
	 */	
	@Override
	public void onLoadIssueListCompleted(boolean isIssuesListFromServer, IssueList issueList, int currentStep)
	{
		// Once the first list has been completed, callbacks that are not from the server are
		// dropped; server callbacks are always processed.
		if (!isIssuesListFromServer && (!progressDialogShown))
			return;

		this.issueList = issueList;

		// With no list the alert below shows alone.
		if (progressDialogShown && issueList != null)
		{
			if (firstProgressUpdate)
			{
				// issueList is non-null here; if it has no items the dialog max falls back to 1.
				final int len = (issueList != null && issueList.mItems != null ? issueList.mItems.length : 1);

				// Show and max are posted before the progress update below, so on the same queue
				// they run in order.
				issueListView.post(new Runnable()
				{					
					@Override
					public void run()
					{
						firstProgressUpdate = false;
						showDialog(DIALOG_WAIT);
						progressDialog.setMax(len);
					}
				});
			}
			final int st = currentStep;
			
			issueListView.post(new Runnable()
			{					
				@Override
				public void run()
				{
					progressDialog.setProgress(st);					
				}
			});
		
		}

		// Step 0 with no list or no items shows the error alert; reaching step N of N items builds
		// the list.
		if (currentStep == 0)
		{
			if ((issueList == null) || (issueList.mItems == null)) //no issue list available
			{
				showDialog(DIALOG_NOLIST);
			}
		}
		else
		if (currentStep == this.issueList.mItems.length)
		{
			IssueCache cache = IssueCache.getInstance();			
			CurrentPageHelper cph = CurrentPageHelper.getInstance(GalteRoApplication.getInstance());

			// The cache is emptied and rebuilt; items whose cover file is not in FileCache are
			// left out of the list.
			cache.remove();
			for (int i = 0; i < this.issueList.mItems.length; ++i)
			{
				IssueListItem item = this.issueList.mItems[i];

				if (item != null)
				{
					CachedFileInfo coverInfo = fileCache.checkFile(item.mImg320);
					if (coverInfo != null)
					{						
						Issue iss = new Issue(this.issueList.mMagazineId, item.mIssueId, item.mIssueName, coverInfo.getFileName(), item.mPubUrl);
						// Queued issues count as downloaded too, so the list shows them as
						// downloaded while they load.
						if(mFullIssueLoadProcessor.isAlreadyQueued(item.mIssueId, null) || mFullIssueLoadProcessor.isAlreadyLoaded(item.mIssueId))
						{
							iss.setDownloaded(true);							
						}
						else
						{
							iss.setDownloaded(false);							
						}
						iss.setNewIssueFlag(cph.isNewIssue(this.issueList.mMagazineId, item.mIssueId));
						cache.put(iss);
					}
				}
			}

			createViews(cache);
			bgImage.setImageBitmap(null);
			bgImage.setVisibility(View.GONE);
			// Requested after the background bitmap is dropped.
			System.gc();
			this.setupNews();
			searchTitlesText.setVisibility(View.VISIBLE);
			issueListView.requestFocus();

    		

			// Measures the navigator height again if it was 0 when setLayout ran in onCreate.
			if (DisplayHelper.getInstance().getPageNavigatorHeight() == 0)
			{
				DisplayHelper.getInstance().init(this);
				DisplayHelper.getInstance().setPageNavigatorHeight(pageNavigator.getHeight());
			}

			// Runs on the first completed list only: it clears the flag checked at the top of this
			// method and restarts full-issue downloads once.
			if (progressDialogShown)
			{
				progressDialogShown = false;
				FullIssueDownload.restart(this);
			}

			// Posted so the dismiss runs after the posted show; the catch covers a dialog that was
			// never shown.
			issueListView.post( new Runnable()
			{
				public void run()
				{
					try{
					dismissDialog(DIALOG_WAIT);
					}
					catch(Throwable e){}
				}
			});
			
		}		
	}

	/**
	 * Searches only child views currently attached to the list, so an issue scrolled off screen
	 * gives null and its callbacks change no view.
	 */
	private IssueView checkIsView(int issueId)
	{
		IssueView rt = null;
		final int j = issueListView.getChildCount();
		int i;
		for (i = 0; i < j; ++i)
		{
			final View v = issueListView.getChildAt(i);
			final Issue issue = (Issue) v.getTag();
			
			if (issue != null)
			{
				if (issue.getId() == issueId)
				{
					rt = (IssueView) v;
					break;
				}
			}
			
		}
		return rt;
	}





	/** {@inheritDoc}
	 */	
	@Override
	public void onIssueLoadingStart(int issueId, int numPages)
    {     	
    	
		final IssueView iv = checkIsView( issueId);
		
			// The one-pass loop is used as a block that break can leave when no view is found.
			do
			{
				if (iv == null)
					break;
	
				((Issue) iv.getTag()).setDownloaded(true);
				// Starts the indicator at page 0 of numPages; onIssuePageLoad advances it.
				iv.setIndicatorView(0, numPages);
					
			} while (false);
		
    }
	
    @Override
	public void onIssuePageLoad(int issueId, int pageIndex)
	{
			final IssueView iv = checkIsView(issueId);

			if (iv != null)
			{
				iv.updateIndicator(pageIndex);
			}
	}
	
    @Override
	public void onIssueLoadingComplete(int issueId)
	{		
    		IssueView iv = checkIsView(issueId);
    		if(iv!=null)
    		{
    			((Issue)iv.getTag()).setDownloaded(true);
    			iv.setTextView();
    		}
	}

	/** {@inheritDoc}
	 */	
	@Override
	public void onConnectivityChanged(boolean isConnected)
	{
       	// The adapter is null until the first list is built; invalidate runs either way.
       	if (adapter != null)
       	{
       		adapter.setConnectivity(isConnected);
       		adapter.notifyDataSetChanged();
       	}
       	issueListView.invalidate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, getString(R.string.edit));
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean ret = super.onPrepareOptionsMenu(menu);
		// Assumes the edit item added in onCreateOptionsMenu is at index 0; it appears only when
		// full issues exist to remove.
		MenuItem editItem = menu.getItem(0);
		if (!mFullIssueLoadProcessor.hasFullIssues())
		{
			editItem.setVisible(false);
			editItem.setEnabled(false);
		}
		else
		{
			editItem.setVisible(true);
			editItem.setEnabled(true);
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem it)
	{
		boolean result = super.onOptionsItemSelected(it);

		// Handle item selection
		switch (it.getItemId())
		{
			case 0 :
				Intent intent = new Intent(this, RemoveIssuesActivity.class);
				// Request code 2 matches neither constant; its result still goes through
				// OnActivityResultProcessor.
				startActivityForResult(intent,2);
			default:
				break;
		}
		return result;
	}

	@Override
	protected void onResume()
	{
		// The navigator is enabled only when its state carries an issueId.
		pageNavigator.setEnabled( pageNavigator.getState().get("issueId") != null );
		super.onResume();
	}

	/**
	 * Created during field initialization on the main thread, so messages sent from the result
	 * thread are handled there.
	 */
	private Handler newsOpenHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == MSG_SHOWNEWS_IN_MEDIADECK)
            {
        		String newsUrl = News.getInstance().getMagazineNewsUrl();
        		WebAction actionWeb = new WebAction(MagazineActivity.this, null);
        		actionWeb.setUrl(newsUrl);
        		actionWeb.action();

				GalteRoApplication.getStatsCollectorInstance().reportNewsClick(newsUrl);
            }
            else
                super.handleMessage(msg);
        }
    };

	private void setupNews()
	{
		String newsUrl = News.getInstance().getMagazineNewsUrl();

	    // Null or empty news URLs open nothing.
	    if (newsUrl!=null && !newsUrl.equals(""))
	    {
	    	newsOpenHandler.sendEmptyMessage(MSG_SHOWNEWS_IN_MEDIADECK);
	    }
	}
	
	private MediaDeck deck = null;
	/**
	 * The deck gets half the display: in landscape half the width aligned right (800 wide gives
	 * 400), in portrait half the height aligned bottom.
	 */
	private void initDeck()
	{
		deck = (MediaDeck) findViewById(R.id.maindeck);
		LayoutParams deckLayoutParams;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			deckLayoutParams = new LayoutParams(DisplayHelper.getInstance().getDisplayWidth()/2,LayoutParams.FILL_PARENT);
			deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		}
		else
		{
			deckLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, DisplayHelper.getInstance().getDisplayHeight()/2);
			deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		}

		deck.setLayoutParams(deckLayoutParams);
		deck.setBrotherView(findViewById(R.id.main_frame));
	}

	@Override
	public MediaDeck getDeck() 
	{
		return deck;
	}

	@Override
	public void showMediaDeck() 
	{
		deck.setVisibility(View.VISIBLE);
	}

	@Override
	public void showMediaDeck(float screenSize)
	{
		LayoutParams deckLayoutParams;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			deckLayoutParams = new LayoutParams((int)(DisplayHelper.getInstance().getDisplayWidth()*screenSize),LayoutParams.FILL_PARENT);
			deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		}
		else
		{
			deckLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, (int)(DisplayHelper.getInstance().getDisplayHeight()*screenSize));
			deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		}

		deck.setLayoutParams(deckLayoutParams);
		deck.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Returns every cached issue when the query is null, blank or the placeholder. Otherwise it
	 * splits the lowercase query on whitespace and drops the empty leading token. An issue is kept
	 * only when each word occurs in its lowercase name and each word's first occurrence starts at
	 * or after the previous word's. For example "red sea" matches "The Red Sea" (4, then 8), but
	 * "sea red" fails (8, then 4). A null cache gives an empty list.
	 */
	private List<Issue> filterIssuesByName(String findString)
	{
		final IssueCache cache = IssueCache.getInstance();	
		final ArrayList<Issue> ret = new ArrayList<Issue>();
		if(cache!=null)
		{
			cache.reset();
			while(cache.hasNext()) ret.add(cache.next());
			
			if(findString==null || findString.trim().length()==0 || findString.equals(emptyFieldString))			
				return ret;
			
			String[] tmpStringArray = new String(findString.toLowerCase()).split("\\s+");			
			final ArrayList<String> tmp = new ArrayList<String>(Arrays.asList(tmpStringArray));
			for (Iterator<String> tmpIt = tmp.iterator(); tmpIt.hasNext();) 
    		{		        
		        String w = tmpIt.next();		        
		        if(w.length()==0) tmpIt.remove();		       
		    }		
			
			final String[] searchWords = new String[tmp.size()];		
			tmp.toArray(searchWords);
			int j = ret.size(); 
			
			int[] foundPos;
			foundPos = new int[searchWords.length];			
			int i,k = 0;			
			for(i=0;i<j;i++)
			{
				String issueName = ret.get(i).getName().toLowerCase();
				boolean isFound = true;
				Arrays.fill(foundPos,-1);
				for(k=0;k<foundPos.length;k++)
				{					
					if(!(searchWords[k].equals("")))
					{
						foundPos[k] = issueName.indexOf(searchWords[k]);
						if(foundPos[k]<0) 
						{
							isFound=false;
							break;
						}
						if(k>=1 && foundPos[k]<foundPos[k-1])						
						{
							isFound=false;
							break;
						}
					}					
				}
				if(!isFound)
				{
					// Stepping i back after removal keeps the element that shifted into slot i
					// from being skipped.
					ret.remove(i);
					j--;
					i--;
				}
			}	
			return ret;		
		}
		return ret;        
	}

}
