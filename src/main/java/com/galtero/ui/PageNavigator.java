/*
 * Builds a row of navigation buttons and moves the user between the issue list, page view,
 * thumbnails, contents and advertisers screens. init takes the topmost activity from the
 * application, adds one button per screen, marks the button matching that activity's type as
 * current, and then sets the contents and advertisers visibility from the toolbar state. A click
 * on a current button is ignored. Other clicks finish the current activity, start a new one
 * through startActivity, or call the static backToPages, and the last two read issue and page
 * values from the shared toolbar state.
 */
package com.galtero.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.calretra.calretra.R;
import com.galtero.AdvertisersActivity;
import com.galtero.ContentsActivity;
import com.galtero.MagazineActivity;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.ThumbPageActivity;
import com.galtero.db.LocalPreferences;
import com.galtero.helper.AuthorizationPreferencesStore;
import com.galtero.origin.IssueDownload;
import com.galtero.ui.toolbar.ToolBar;
import com.galtero.ui.toolbar.ToolBarState;
import com.galtero.ui.toolbar.ToolButton;

/**
 * Tool bar for switching between the issues, pages, thumbnails,
 * contents and advertisers screens.
 */
public class PageNavigator extends ToolBar {

	private ToolButton issuesButton;
	private ToolButton pagesButton;
	private ToolButton thumbsButton;
	private ToolButton menuButton;
	private ToolButton contentsButton;
	private ToolButton advertiserssButton;
	
	public PageNavigator(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public PageNavigator(Context context) {
		super(context);
	}

	protected void init() {

		super.init();

		// Every listener below closes over currentActivity as it was when init ran, not over
		// whatever activity is on top when a button is pressed.
		Context context = getContext();
		// build buttons

		final Activity currentActivity = GalteRoApplication.getInstance().getLastActivityOnStack();

		issuesButton = addButton(context.getString(R.string.issues), R.drawable.issues_e, R.drawable.issues);
		issuesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (!((ToolButton) v).isCurrent()) {
                    // Finishing the current activity returns to the activity below it on the back
                    // stack.
                    currentActivity.finish();
                }
			}
		});

		pagesButton = addButton(context.getString(R.string.pages), R.drawable.pages_e, R.drawable.pages);
		pagesButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                if (!((ToolButton) v).isCurrent()) {
                    // Passes true with "menu" as the source so the page screen can be told about
                    // the jump; backToPages drops that report when the current activity is
                    // MagazineActivity.
                    backToPages(currentActivity, state, true, "menu");
                }
			}
		});

		thumbsButton = addButton(context.getString(R.string.thumbs), R.drawable.thumbs_e, R.drawable.thumbs);
		thumbsButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                if (!((ToolButton) v).isCurrent()) {
                    startActivity(ThumbPageActivity.class);
                }
			}
		});

		menuButton = addButton(context.getString(R.string.menu), R.drawable.menu_e, R.drawable.menu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				// Uses the clicked view's own context rather than currentActivity, so the view
				// must be hosted by an Activity.
				Activity activity = (Activity) v.getContext();
				activity.openOptionsMenu();
			}
		});
		
		contentsButton = addButton(context.getString(R.string.contents), R.drawable.contents_e, R.drawable.contents);
		contentsButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                if (!((ToolButton) v).isCurrent()) {
                    startActivity(ContentsActivity.class);
                }
            }
        });
		advertiserssButton = addButton(context.getString(R.string.advertisers), R.drawable.advertisers_e, R.drawable.advertisers);
		advertiserssButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                if (!((ToolButton) v).isCurrent()) {
                    startActivity(AdvertisersActivity.class);
                }
            }
        });
		
		setDownBackground(R.drawable.tool_down);

		// Only the first matching type is marked current; an activity of any other type leaves no
		// button current.
		if (currentActivity instanceof MagazineActivity) {
			issuesButton.setCurrent(true);
		} else if (currentActivity instanceof PageActivity) {
			pagesButton.setCurrent(true);
		} else if (currentActivity instanceof ThumbPageActivity) {
			thumbsButton.setCurrent(true);
		} else if (currentActivity instanceof ContentsActivity) {
			contentsButton.setCurrent(true);
		} else if (currentActivity instanceof AdvertisersActivity) {
			advertiserssButton.setCurrent(true);
		}
		
		reInitButton();
	}
	
    /**
     * Shows the contents button only when state holds "isContentsPresent" as Boolean true, and the
     * advertisers button likewise for "isAdvertisersPresent". A missing key or false gives GONE,
     * so the button takes no space. It can be run again after those flags change.
     */
    public void reInitButton() {
        int visibility = View.GONE;
        if (state.get("isContentsPresent") != null) {
            if ((Boolean) state.get("isContentsPresent")) {
                visibility = View.VISIBLE;
            }
        }
        contentsButton.setVisibility(visibility);
        visibility = View.GONE;
        if (state.get("isAdvertisersPresent") != null) {
            if ((Boolean) state.get("isAdvertisersPresent")) {
                visibility = View.VISIBLE;
            }
        }
        advertiserssButton.setVisibility(visibility);
    }

	/**
	 * Opens clazz for the page recorded in state, and does nothing unless issueId and at least one
	 * of pageId or pageNum are set; these values must be Integers.
	 */
	private void startActivity(Class<?> clazz) {
		Object oIssueId = state.get("issueId");
		Object oPageId = state.get("pageId");
        Object oPageNum = state.get("pageNum");

		if (oIssueId != null && (oPageId != null || oPageNum != null)) {
			Activity activity = (Activity)getContext();

			int issueId = ((Integer)oIssueId).intValue();
			Intent intent = new Intent(activity, clazz);

            // pageId wins when both are present; otherwise the index is converted, e.g. pageNum 5
            // becomes IssueDownload.getIdByIndex(issueId, 5).
            int pageId = 0;
            if (oPageId != null) {
                pageId = ((Integer)oPageId).intValue();
            } else {
                int pageNum = ((Integer)oPageNum).intValue();
                pageId = IssueDownload.getIdByIndex(issueId, pageNum);
            }

			intent.putExtra("pageId", pageId);
			intent.putExtra("issueId", issueId);
			intent.putExtra("authorizationPreferences", AuthorizationPreferencesStore.getInstance().getCurrentAuthorizationPreferences(issueId));
			activity.startActivity(intent);

            // The issues screen stays on the back stack; any other screen is replaced by the new
            // one.
            if (!(activity instanceof MagazineActivity)) {
                activity.finish();
            }
		}
	}

    /**
     * Starts PageActivity at state's pageNum and does nothing when pageNum is missing; issueId is
     * then expected as an Integer too. Being static, it needs only an activity and a state.
     */
    public static void backToPages(Activity activity, ToolBarState state, boolean reportPageJump, String source) {
        Object oIssueId = state.get("issueId");
        Object oPageIndex = state.get("pageNum");

        if(oPageIndex != null) {
			int issueId = ((Integer)oIssueId).intValue();
			int pageIndex = ((Integer)oPageIndex).intValue();
            boolean isBackFromMagazineActivity = activity instanceof MagazineActivity;
			Intent intent = new Intent(activity, PageActivity.class);
			intent.putExtra("issueId", issueId);
			intent.putExtra("pageNum", pageIndex);
            // isPageJumpReportSent is true, and PageJumpSource is added, only when reportPageJump
            // is set and the caller is not MagazineActivity. E.g. (true, non-magazine caller,
            // "menu") sends true and "menu"; every other combination sends false.
            if (reportPageJump) {
                if (!isBackFromMagazineActivity) {
                    intent.putExtra("isPageJumpReportSent", true);
                    intent.putExtra("PageJumpSource", source);
                }
                else
                    intent.putExtra("isPageJumpReportSent", false);
            }
            else
                intent.putExtra("isPageJumpReportSent", false);
			activity.startActivity(intent);
            // As in startActivity, only a caller other than the issue list is finished.
            if (!isBackFromMagazineActivity)
			    activity.finish();
            else { // started from the issues screen: mark the gallery as opened from the issue list
                LocalPreferences pfs = LocalPreferences.getInstance();
                pfs.setGalleryOpenFromIssueList(true);
            }
		}
    }

	/*
	 * getters
	 */
	public ToolButton getIssuesButton() {
		return issuesButton;
	}

	public ToolButton getPagesButton() {
		return pagesButton;
	}

	public ToolButton getThumbsButton() {
		return thumbsButton;
	}

	public ToolButton getMenuButton() {
		return menuButton;
	}
	
	public ToolButton getContentsButton() {
		return contentsButton;
	}

	public ToolButton getAdvertiserssButton() {
		return advertiserssButton;
	}
}
