/*
 * Singleton that gives the display size, the status and title bar heights and a page navigator
 * height. Display metrics come from the window service on each call. The visible frame and bar
 * heights come from init(activity) and stay empty or 0 until it runs. The page navigator height is
 * whatever a caller last set.
 */
package com.galtero.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.galtero.GalteRoApplication;

/**
 * Display sizes and the heights of the window's bars. The display size is read at each call, so
 * it is right before init and after a rotation.
 */
public class DisplayHelper {

	private static final DisplayHelper instance = new DisplayHelper();

	private final Rect visibleFrame = new Rect();
	private int statusBarHeight;
	private int titleBarHeight;
	private int pageNavigatorHeight;

	private DisplayHelper() {
	}

	public static DisplayHelper getInstance() {
		return instance;
	}

	/**
	 * Reads the visible frame and the bar heights of the activity's window.
	 */
	public void init(Activity activity) {
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		// The top of the visible frame is the space taken by the status bar; a frame starting at
		// y=25 gives 25.
		statusBarHeight = visibleFrame.top;
		View content = window.findViewById(Window.ID_ANDROID_CONTENT);
		int contentTop = content == null ? 0 : content.getTop();
		// The title bar is the gap between the content view's top and the status bar. For example,
		// content top 73 and status bar 25 give 48. A content top not below the status bar, such
		// as 0 before layout, gives 0.
		titleBarHeight = contentTop > statusBarHeight ? contentTop - statusBarHeight : 0;
	}

	public DisplayMetrics getDisplayMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) GalteRoApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	public int getDisplayWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public int getDisplayHeight() {
		return getDisplayMetrics().heightPixels;
	}

	public Rect getVisibleFrame() {
		// Returns the shared Rect itself, which the next init() overwrites.
		return visibleFrame;
	}

	public int getStatusBarHeight() {
		return statusBarHeight;
	}

	public int getTitleBarHeight() {
		return titleBarHeight;
	}

	public int getSmallMargin() {
		// A fixed 10 pixels, not scaled by density.
		return 10;
	}

	public void setPageNavigatorHeight(int height) {
		pageNavigatorHeight = height;
	}

	public int getPageNavigatorHeight() {
		return pageNavigatorHeight;
	}
}
