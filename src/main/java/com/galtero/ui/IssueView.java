/*
 * An ImageView that draws overlays on an issue cover kept in its tag: a name label, a download
 * arrow while the issue is not downloaded, and a corner curl showing the saved page. In indicator
 * mode the label becomes a progress bar with a "current/total" counter in the top right, and the
 * page badge is hidden. Paints and bitmaps live in one static IssuePaintParams shared by every
 * instance and filled once by the first view to run init. setIndicatorView, updateIndicator and
 * setTextView change the mode or progress and call invalidate so onDraw repaints.
 */
package com.galtero.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calretra.calretra.R;
import com.galtero.db.CurrentPageHelper;
import com.galtero.structure.Issue;

public class IssueView extends ImageView {
	public static final int PADDING = 10;
	private static final String TAG = "IssueView";
	/**
	 * Shared by all IssueView instances, so every cover uses the same paints and bitmaps.
	 */
	private static IssuePaintParams paintParams = IssuePaintParams.getInstance();
	private boolean mViewIndicator = false;
	private int mCurrentPage = 0;
	private int mTotalPages = 0;
	public IssueView(Context context) {
		super(context);
		init();
	}
	
	public IssueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public IssueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * totalPages is the divisor of the bar fill, so 3 of 12 fills a quarter of the label box.
	 */
	public void setIndicatorView(int currentPage, int totalPages) {
		mViewIndicator = true;
		mCurrentPage = currentPage;
		mTotalPages= totalPages;
		invalidate();
	}

	public boolean isIndicatorMode() {
		return mViewIndicator;
	}
	
	public int getCurrentPage(){
		return mCurrentPage;
	}
	
	public int getNumPages() {
		return mTotalPages;
	}
	
	public void setTextView() {
		mViewIndicator = false;
		invalidate();
	}
	
	public void updateIndicator(int currentPage) {
		mCurrentPage = currentPage;
		invalidate();
	}
	
	private void init() {
		// Once the shared params are complete, later views skip decoding resources again.
		if (paintParams.isCompleted()) 
			return;
		
		Resources r = getResources();
		Paint textPaint = new Paint(Paint.DITHER_FLAG);
		int color = r.getColor(R.color.text_color);
		textPaint.setColor(color);
		textPaint.setAntiAlias(true);
		
		Paint bgPaint = new Paint(Paint.DITHER_FLAG);
		color = r.getColor(R.color.bg_pagenumber);
		bgPaint.setColor(color);
		
		Bitmap arrow = BitmapFactory.decodeResource(r, R.drawable.arrow);
		Bitmap curr = BitmapFactory.decodeResource(r, R.drawable.page_curl);
		
		paintParams.init(textPaint, bgPaint, arrow, curr);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		System.currentTimeMillis();
		super.onDraw(canvas);
		
		// The tag must be an Issue; with none, or with a negative id, only the base image drawn by
		// super.onDraw shows.
		Issue issue = (Issue)getTag();
		if (issue == null || 
				issue.getMagazineId() < 0 ||
				issue.getId() < 0) {
			return;
		}
		drawIssueName(canvas, issue.getName());
		if (!issue.isDownloaded()) {
			drawDownloadButtom(canvas);
		}
		int currentPage = CurrentPageHelper.getInstance(getContext()).
			getCurrentPage(issue.getMagazineId(), issue.getId());
		// The stored page is shown plus one, so a stored 4 shows "5"; a stored 0 shows no badge at
		// all.
		if (currentPage > 0 && !mViewIndicator) {
			drawCurrentPageNumber(canvas, ++currentPage);
		}
	}

	private void drawIssueName(Canvas canvas, String name) {
		Paint textPaint = paintParams.getTextPaint();
		Paint bgPaint = paintParams.getBgPaint();
		Rect bounds = new Rect();
		
		// The box is measured with the background paint, while the text is drawn with the text
		// paint.
		bgPaint.getTextBounds(name, 0, name.length(), bounds);
		// getTextBounds gives a box relative to the baseline, so moving it by the text origin
		// places it in view coordinates; a 200-wide view with 80-wide text starts at x 60.
		int textShiftX = (getWidth() / 2) - (bounds.width()/2);
		int textShiftY = (int)(getHeight() * 0.85);
		bounds.offset(textShiftX, textShiftY);
		// 3-pixel margin around the text for the rounded background.
		RectF rounds = new RectF(bounds.left-3, bounds.top-3, bounds.right+3, bounds.bottom+3);		
		
		canvas.drawRoundRect(rounds, 3, 3, bgPaint);
		if (!mViewIndicator) {
			canvas.drawText(name, textShiftX, textShiftY, textPaint);
		} else {
			/**
			 * Draw indicator
			 */
			RectF indicator = new RectF(rounds);
			// Fill width is the progress ratio times the box width: 3 of 12 over a 100-wide box
			// gives 25.
			indicator.right = indicator.left + 
			(((float)mCurrentPage / mTotalPages) * (rounds.right - rounds.left));
			canvas.drawRoundRect(indicator, 3, 3, textPaint);
			/**
			 * Draw currentPage/totalPages string in the right top corner.
			 */
			Rect loadTextBounds = new Rect();
			String loadText = "" + mCurrentPage + "/" + mTotalPages;
			bgPaint.getTextBounds(loadText, 0, loadText.length(), loadTextBounds);
			// Right-aligned 6 pixels from the edge with its baseline at 15% of the height.
			int loadTextX = getWidth() - 6 - loadTextBounds.width();
			int loadTextY = (int)(getHeight() * 0.15);
			loadTextBounds.offset(loadTextX, loadTextY);
			
			RectF loadTextRounds = new RectF(loadTextBounds.left-3, loadTextBounds.top-3, loadTextBounds.right+3, loadTextBounds.bottom+3);
			
			canvas.drawRoundRect(loadTextRounds, 3, 3, bgPaint);
			canvas.drawText(loadText, loadTextX, loadTextY, textPaint);
		}
	}

	private void drawDownloadButtom(Canvas canvas) {
		Bitmap arrow = paintParams.getArrow();
		int w = arrow.getWidth();
		int h = arrow.getHeight();
		// Centers the arrow, with a 3-pixel rounded backing box drawn first so the bitmap sits on
		// top.
		int shiftX = (getWidth()/2) - (w/2);
		int shiftY = (getHeight()/2) - (h/2);
		RectF rounds = new RectF(shiftX-3, shiftY-3, shiftX + w + 3, shiftY + h + 3);		
		
		canvas.drawRoundRect(rounds, 3, 3, paintParams.getBgPaint());
		canvas.drawBitmap(arrow, shiftX, shiftY, paintParams.getTextPaint());
	}
	
	private void drawCurrentPageNumber(Canvas canvas,
										int currentPage) {
		Paint paint = paintParams.getTextPaint();
		
		String currentPageString = String.valueOf(currentPage);
		Rect bounds = new Rect();
		paint.getTextBounds(currentPageString, 0, currentPageString.length(), bounds);
		
		Bitmap curr = paintParams.getCurr();
		// The curl is a square one third of the view width in the top-right corner; a 300-wide
		// view gives a 100 by 100 curl at x 200.
		int imageWidth = getWidth()/3;
		int imageLeft = getWidth() - imageWidth;
		int textX, textY;
		// The number sits PADDING pixels in from the right edge and below the top.
		textX = getWidth() - bounds.width() - PADDING;
		textY = bounds.height() + PADDING;
		
		// A new scaled bitmap is created on each draw to fit the current width.
		curr = Bitmap.createScaledBitmap(curr, imageWidth, imageWidth, true);
		
		canvas.drawBitmap(curr, imageLeft, 0, paint);
		canvas.drawText(currentPageString, textX, textY, paint);
	}
}
