/*
 * Shows a horizontal strip of pages as a bitmap layer and, when PDF sources are given, a sharper
 * PDF layer that a background thread renders for only the part of the strip on screen, with a
 * links layer kept in step. Touch gestures and the zoom buttons all edit one shared `matrix`
 * (bitmap coordinates to screen). `alignImageAndLinkMatrix` clamps it to the drawable and pushes
 * it to the bitmap layer and the link scaler. `startPDFRendering` then snapshots it and renders
 * into `pdfCache`, which is posted back to the UI thread to swap layers. Touch input goes to the
 * superclass until `setSrc` has run and, with PDFs, until a render succeeds or fails.
 */
package com.galtero.ui.layer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.galtero.LargePDFActivity;
import com.galtero.downloader.IssueCache;
import com.galtero.helper.DisplayHelper;
import com.galtero.pdf.LandscapeBitmapDrawable;
import com.galtero.pdf.PDF;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.GotoPageAction;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Child order after init is the superclass children, then `bitmapLayer` inserted at index 1,
 * `pdfLayer` at index 2 and `zoom` last; the links layer is brought to front after each render so
 * it stays above `pdfLayer`.
 */
public class PDFViewLayout extends PageViewLayout implements ILayerScalerListener {
    protected ZoomControls zoom;
    protected ImageView bitmapLayer;
    protected ImageView pdfLayer;
    /**
     * One PDF per strip page, and only page 0 of each is read; null means bitmap-only mode, and a
     * failed render sets it to null on the UI thread.
     */
    private PDF[] pdfSource;
    /**
     * Width in bitmap pixels of each page slot; page i starts at x = i * largePageWidth.
     */
    private int largePageWidth;
    private LargePDFActivity parentActivity;
    /**
     * View-sized ARGB bitmap created on the first render and reused afterwards, erased to opaque
     * black before each render; written by the render thread and shown by the UI thread.
     */
    private Bitmap pdfCache;
    /**
     * Per page, bitmap pixels per PDF unit: largePageWidth divided by the PDF page width, e.g.
     * 1000 / 500 = 2.
     */
    private float[] pdfScales;
    /**
     * Scratch size: the page size during init, then the pixel size of each rendered region.
     */
    private PDF.Size pdfSize;
    /**
     * Each page's rectangle in bitmap coordinates, laid side by side along x.
     */
    private RectF[] pdfRect;
    /**
     * Changed only by uniform postScale and by postTranslate, so matrixValues[0] is the zoom and
     * [2], [5] are the x and y translations.
     */
    private Matrix matrix = new Matrix();
	/**
	 * Snapshot taken at gesture start; each move rebuilds `matrix` from it so drag and pinch
	 * deltas never accumulate.
	 */
	private Matrix savedMatrix = new Matrix();
	private Matrix inverted = new Matrix();
	private PointF startPoint = new PointF();
	private PointF zoomCenterPoint = new PointF();
	private RectF screenRect = new RectF();
	private RectF srcRect = new RectF();
	private RectF intersect = new RectF();
	private RectF intersectOnCacheF = new RectF();
	private Rect intersectOnCache = new Rect();
	private Handler mZoomHandler;
    private Timer mZoomHideTimer = null;
    private TimerTask mZoomHideTimerTask = null;
    /**
     * Cleared once a render result or a render failure is posted back to the UI thread, or at once without a PDF.
     */
    private volatile boolean isMotionEventsBlocked = true; //Initially this layer should block motion events
    /**
     * Held by a render thread while it renders, so one render runs at a time.
     */
    private final Object renderLock = new Object();
    /**
     * Passed as the last argument of renderPage; init picks it from the display orientation.
     */
    private int jpegInPdfSizeLimit;

	public static final int NONE = 0;
	public static final int DRAG = 1;
	public static final int ZOOM = 2;
	private int mode = NONE;
	
	/**
	 * x0, y0 hold the ACTION_DOWN point and x1, y1 the point of the latest event; distance()
	 * measures between them.
	 */
	private float x0, x1, y0, y1;
	private float oldDistance;
	/**
	 * Factor of the latest pinch step relative to savedMatrix, kept so alignImageAndLinkMatrix can
	 * divide it back out.
	 */
	private float lastPinchZoomscale;
	private boolean pinchZoomUsed;
	/**
	 * True while the zoom buttons are showing, which stops a tap from re-triggering them.
	 */
	private boolean mZoomActive;

	private float[] matrixValues = new float[9];
	/**
	 * Zoom levels the buttons step through; the first and last entries also bound the pinch zoom
	 * (1x to 4x).
	 */
	private static float[] SCALES = {1.0f, 1.5f, 2f, 2.5f, 3f, 3.5f, 4f};
	
	// Debug tag
	private final String TAG = getClass().getSimpleName();


	public PDFViewLayout(Context context) {
		super(context);

		zoom = new ZoomControls(context);
		bitmapLayer = new ImageView(context);
		pdfLayer = new ImageView(context);

		init();
	}

	public PDFViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		zoom = new ZoomControls(context, attrs);
		bitmapLayer = new ImageView(context, attrs);
		pdfLayer = new ImageView(context, attrs);

		init();
	}

	public PDFViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		zoom = new ZoomControls(context, attrs);
		bitmapLayer = new ImageView(context, attrs, defStyle);
		pdfLayer = new ImageView(context, attrs, defStyle);

		init();
	}

	/**
	 * Stops the hide timer's thread; does nothing when the zoom buttons were never shown.
	 */
	public void recycle() {
		if(mZoomHideTimer != null) {
			mZoomHideTimer.cancel();
		}
	}

	/**
	 * The context must be an Activity, because the cast below throws otherwise. A portrait display
	 * (width < height) gets the 2000 limit and any other the 1000 limit.
	 */
	private void init() {
        mZoomHandler = new Handler();

        zoomCenterPoint = new PointF();     
        
        DisplayHelper displayHelper = DisplayHelper.getInstance();
        displayHelper.init((Activity)getContext());
        int dw = displayHelper.getDisplayWidth();
        int dh = displayHelper.getDisplayHeight();
        
        if (dw < dh){        	
        	jpegInPdfSizeLimit = 2000;
        }else{
        	jpegInPdfSizeLimit = 1000;
        }
        
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		zoom.setLayoutParams(params);
		zoom.setVisibility(View.INVISIBLE);

		zoom.setOnZoomInClickListener(zoomInListener);
		zoom.setOnZoomOutClickListener(zoomOutListener);

		mZoomActive = false;

		bitmapLayer.setScaleType(ImageView.ScaleType.MATRIX);
		bitmapLayer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		pdfLayer.setScaleType(ImageView.ScaleType.MATRIX);
		pdfLayer.setImageMatrix(new Matrix());
		
		getLinksLayer().setScaler(new Scaler(0, 0));
		getImageLayer().setScaler(new Scaler(0, 0));
		// The image layer is disabled and removed from layout, so only the links layer follows the
		// zoom here.
		getImageLayer().setEnabled(false);
		getImageLayer().setVisibility(View.GONE);
		
		bitmapLayer.setTag("bitmapLayer");
		pdfLayer.setTag("pdfLayer");
		zoom.setTag("zoom");
		
		// Index 1 and 2 place the bitmap below the PDF layer, so the PDF layer covers it whenever
		// both are visible.
		addView(bitmapLayer, 1);
		addView(pdfLayer, 2);	
		addView(zoom);
	}

    public void setParentActivity(LargePDFActivity parent) {
        parentActivity = parent;
    }

	/**
	 * Installs the page bitmaps, registers every link on the strip and starts PDF setup. Index i
	 * of largePageLinks is page i, so a non-null pdfSource needs at least as many entries as
	 * largePageLinks.
	 */
	public void setSrc(final Bitmap[] bitmapSource,final PDF[] pdfSource, List<List<Link>> largePageLinks, int jpegWidth, int jpegHeight) {
		this.pdfSource = pdfSource;
        this.largePageWidth = jpegWidth;
		bitmapLayer.setImageDrawable(new LandscapeBitmapDrawable(bitmapSource, jpegWidth, jpegHeight));
		
		LinksLayerView ll = getLinksLayer();

		final Context context = getContext();
		final IssueCache issueCache = IssueCache.getInstance(); 

		PDF.Size pdfSz = new PDF.Size();

		float dx=0.f;
		ll.setBounds(jpegWidth, jpegHeight);
		ll.getScaler().init(0, 0, ll.getScaler().getiWidth(), ll.getScaler().getiHeight());
		
		for(int pageNum = 0; pageNum < largePageLinks.size(); ++pageNum) {
			//Get page dimensions
			if(pdfSource != null) {
				pdfSource[pageNum].getPageSize(0, pdfSz);
			} else {
                pdfSz.width = jpegWidth;
                pdfSz.height = jpegHeight;
			}
	    	
	    	List<Link> curPageLinks = largePageLinks.get(pageNum);
	    	if(curPageLinks!=null && curPageLinks.size() > 0) {
	    		for(int lidx = 0; lidx < curPageLinks.size(); lidx++) {
	    			Link curLink = curPageLinks.get(lidx);
	    			RectF rect = new RectF(curLink.getX1(), curLink.getY1(), curLink.getX2(), curLink.getY2());

                    // If links rect is empty one's then we should add link to the whole page
                    if(Math.abs(rect.right) < Float.MIN_VALUE && 
                    		Math.abs(rect.bottom) < Float.MIN_VALUE ) {
                    	rect.right = jpegWidth;
                    	rect.bottom = jpegHeight;
                    }

	    			Action action;
	    			// Type 4 is a link to a page
	    			if(curLink.getType() == 4){
	    				GotoPageAction newAction = new GotoPageAction(context, curLink);
	    				
                        // A type 4 link is cast to PageLink, and issueCache must hold an entry for
                        // its issue id or the next line throws.
                        int pn = ((PageLink)curLink).getPageNumber();
                        int iid = curLink.getIssueId();
                        int mid = issueCache.get(iid).getMagazineId();

                        newAction.setPageNumber(pn);
                        newAction.setActionParentIds(mid, iid);
	    			    action = newAction;
	    			} else {
	    				action = curLink.getDefaultAction(context);
	    			}
	    			// Moves the link into its page slot; with jpegWidth 1000, a link at x 100..200
	    			// on page 2 ends up at 2100..2200.
	    			rect.offset(dx, 0);

	    			ll.addLink(new LinkActivator(action, curLink, rect));
	    		}
	    	}
	    	dx += jpegWidth;
		}
		
		initPDFRendering();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		int zw= zoom.getMeasuredWidth();
		int zh= zoom.getMeasuredHeight();
		int zl= right - zw;
		int zt= bottom - zh;

		zoom.layout(zl, zt, zl+zw, zt+zh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	LinksLayerView linksLayer = getLinksLayer();
		
		x1 = event.getX();
		y1 = event.getY();
		
		if(isMotionEventsBlocked) { //While blocked, pass events to the super class method
				super.onTouchEvent(event);
				// Returning false leaves the gesture unconsumed, so the framework stops sending
				// this view the rest of that gesture.
				return false;
		} else {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
	            // The PDF cache only matches the old matrix, so the bitmap layer is shown while
	            // the finger moves.
	            savedMatrix.set(matrix);			
	            Log.d(TAG, "Before view bitmap layout");
	            dumpChildren();
	            bitmapLayer.setVisibility(View.VISIBLE);
	            pdfLayer.setVisibility(View.GONE);			
	            startPoint.set(event.getX(), event.getY());
	            Log.d(TAG, "mode=DRAG");
	            mode = DRAG;
	            x0 = x1;
	            y0 = y1;
	            Log.d(TAG, "ACTION_DOWN");
	            break;
			case MotionEvent.ACTION_POINTER_DOWN:
	            oldDistance = spacing(event);
	            Log.d(TAG, "oldDist=" + oldDistance);
	            // The 10-pixel minimum keeps oldDistance away from zero, since it is later used
	            // as a divisor.
	            if (oldDistance > 10f) {
	            	savedMatrix.set(matrix);
	                zoomCenter(zoomCenterPoint, event);
	                mode = ZOOM;
	                Log.d(TAG, "mode=ZOOM");
	            }
	            Log.d(TAG, "ACTION_POINTER_DOWN");
				break;
			// Lifting one finger of a pinch ends zooming, and the finger left down does not drag
			// until a new ACTION_DOWN.
			case MotionEvent.ACTION_POINTER_UP:
	        	mode = NONE;
	            Log.d(TAG, "mode=NONE");
	            Log.d(TAG, "ACTION_POINTER_UP");
				break;
			case MotionEvent.ACTION_UP:
	        	// A tap is a move under 20 pixels, e.g. down at (100,100) and up at (110,110)
	        	// gives about 14.1; it shows the zoom buttons unless it lands on a link. A move of
	        	// exactly 20 takes neither render branch.
	        	if (mode == DRAG) {
					if (distance() < 20
							&& !mZoomActive
							&& !linksLayer.hit((int) event.getX(), (int) event.getY())) {  // Check that we are out of any link's area
						activateZoomButtons();
					}
					
	        		//This call checks if we need to switch to PDF renderring
					if( distance() > 20) { //if on drag and moved for more than 20 pixels
						startPDFRendering();
					} else if(pdfSource != null) { //With almost no move in PDF mode, show the PDF layer again
			            bitmapLayer.setVisibility(View.GONE);
            			pdfLayer.setVisibility(View.VISIBLE);
					}
				} else if (mode == NONE ){
	                 startPDFRendering();
				}
				Log.d(TAG, "ACTION_UP");
				// Returns before the alignment below; startPDFRendering runs that alignment itself
				// in both branches that render.
				return true;

			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					float dx = event.getX() - startPoint.x;
					float dy = event.getY() - startPoint.y;
					matrix.set(savedMatrix);
					matrix.postTranslate(dx, dy);
	            } else if (mode == ZOOM) {
	            	float newDist = spacing(event);
	            	Log.d(TAG, "newDist=" + newDist);
	            	if (newDist > 10f) {
	                    matrix.set(savedMatrix);
	                   // The clamp reads the scale of savedMatrix, just copied into matrix: at
	                   // scale 3 a pinch ratio of 2 would give 6, so the factor becomes 4/3 and
	                   // the result is exactly 4.
	                   lastPinchZoomscale = newDist / oldDistance;

	                   //Limit min/max sane scale values
	                   matrix.getValues(matrixValues);
	                   float newPossibleZoom = matrixValues[0] * lastPinchZoomscale;
	                   if( newPossibleZoom > SCALES[SCALES.length - 1] ) {
	                	   lastPinchZoomscale = SCALES[SCALES.length - 1]/matrixValues[0] ; 	
	                   } else if (newPossibleZoom < SCALES[0] ) {
	                	   lastPinchZoomscale = SCALES[0]/matrixValues[0];
	                   }

	                   pinchZoomUsed = true;
	                   
	                   matrix.postScale(lastPinchZoomscale, lastPinchZoomscale, zoomCenterPoint.x, zoomCenterPoint.y);
	                }
	            }
				Log.d(TAG, "ACTION_MOVE");
				break;
			}	
                // Runs after ACTION_DOWN, ACTION_MOVE and the pointer events, so the image never
                // drifts past its edges during a gesture.
                alignImageAndLinkMatrix();
		}
		return true;
	}

	/**
	 * Clamps the matrix so the visible part of the drawable has no blank margins, then applies it
	 * to the bitmap layer and hands the visible source rectangle to the link scaler. Each edge
	 * check maps the screen again, so it sees the translations made before it.
	 */
	private void alignImageAndLinkMatrix() {
    	LinksLayerView linksLayer = getLinksLayer();
		Scaler linkScaler = linksLayer.getScaler();

		matrix.getValues(matrixValues);
		matrix.invert(inverted);
		screenRect.set(0, 0, getWidth(), getHeight());
		inverted.mapRect(srcRect, screenRect);
		
		if( pinchZoomUsed ) { //In case it was really pinch zoom gesture - align matrix of view objects
            pinchZoomUsed = false;
            //Realign back if we're out of zoom limits
            if( matrixValues[0] < SCALES[0] || matrixValues[0] > SCALES[SCALES.length - 1] ) {
                matrix.postScale(1/lastPinchZoomscale, 1/lastPinchZoomscale, zoomCenterPoint.x, zoomCenterPoint.y);
            }
		}
		
		// adjust links layer
		matrix.getValues(matrixValues);
		matrix.invert(inverted);
		inverted.mapRect(srcRect, screenRect);

		// if link layer bottom is beyond bitmap bottom moves up
		LandscapeBitmapDrawable drawable = (LandscapeBitmapDrawable)bitmapLayer.getDrawable();
		
		if(drawable != null) {
			if (srcRect.bottom > drawable.getScaledHeight() ) {
				// Chooses the translation that puts the image bottom (ty + s*h) on the view
				// bottom: with height 800, ty -300, s 2 and h 500, the bottom sits at 700, so dy =
				// 100.
				float dy = getHeight() - matrixValues[5]  - matrixValues[0]*drawable.getScaledHeight();
				matrix.postTranslate(0, dy);
			}

			// if link layer top is higher bitmap top - move down
			matrix.getValues(matrixValues);
			matrix.invert(inverted);
			inverted.mapRect(srcRect, screenRect);
			// This runs after the bottom check, so when the scaled image is shorter than the view
			// both fire and the image ends up flush with the top.
			if( srcRect.top < 0) {
				float dy = -matrixValues[5];
				matrix.postTranslate(0, dy);
			}

			// if link layer right is farther than bitmap right - move left
			matrix.getValues(matrixValues);
			matrix.invert(inverted);
			inverted.mapRect(srcRect, screenRect);
			if (srcRect.right > drawable.getScaledWidth()) {
				float dx = getWidth() - matrixValues[2] - matrixValues[0]*drawable.getScaledWidth();
				matrix.postTranslate(dx, 0);
			}

			// if link layer left is before bitmap left - move right
			matrix.getValues(matrixValues);
			matrix.invert(inverted);
			inverted.mapRect(srcRect, screenRect);
			// As with top and bottom, the left edge wins when the scaled image is narrower than
			// the view.
			if(srcRect.left < 0) {
				float dx = -matrixValues[2];
				matrix.postTranslate(dx, 0);
			}				

			bitmapLayer.setImageMatrix(matrix);
			matrix.invert(inverted);
			inverted.mapRect(srcRect, screenRect);
			// The link scaler receives the visible rectangle in bitmap coordinates, so link hits
			// track the image.
			linkScaler.init(srcRect);
		}
	}

    /**
     * Works out each page's scale and rectangle. With largePageWidth 1000 and a 500x700 page the
     * scale is 2 and the rectangle is 1000 wide and 1400 high; page 1 then spans x 1000..2000. It
     * then starts the first render.
     */
    private void initPDFRendering() {
        if(pdfSource != null) {
            pdfScales = new float[pdfSource.length];
            pdfSize = new PDF.Size();
            pdfRect = new RectF[pdfSource.length];

            float dx = 0.f;
            for(int pageNum = 0; pageNum < pdfSource.length; ++pageNum) {
                //Page size
                pdfSource[pageNum].getPageSize(0, pdfSize);
                pdfScales[pageNum] = (float)largePageWidth/pdfSize.width;
                pdfRect[pageNum] = new RectF(dx,
                        0,
                        largePageWidth + dx,
                        pdfSize.height*pdfScales[pageNum]);
                dx += largePageWidth;
            }

            startPDFRendering();
        } else {
            pdfLayer.setVisibility(View.GONE);
            bitmapLayer.setVisibility(View.VISIBLE);
            isMotionEventsBlocked = false; // no PDF to render: the bitmap layer takes the gestures at once
        }
    }
    
    /**
     * pdfCache is always set once the render loop finishes, so the post only fails to run when no
     * render has taken place.
     */
    private void setRenderResult() {
    	if(pdfCache != null) {
	    	post(new Runnable() {
	    		public void run() {
        			pdfLayer.setImageBitmap(pdfCache);
        			
        			bitmapLayer.setVisibility(View.GONE);		
					pdfLayer.setVisibility(View.VISIBLE);
				
                    bringChildToFront(getLinksLayer());

	    			isMotionEventsBlocked = false; //We maid everything on tiled UI layer. Now motion events are available
	    		}
			});
    	}
    }


    /**
     * Aligns first so the snapshot taken below is already clamped to the drawable. Only page
     * regions that intersect the screen are rendered.
     */
    private void startPDFRendering() {
        alignImageAndLinkMatrix();
        Log.d(TAG, "Before return to PDF layout");
        dumpChildren();
        if(pdfSource != null) {
            isMotionEventsBlocked = true; //While we are rendering - block motion events
            // The thread renders from its own copies of the transform, its temporaries and the
            // sources, under the fields' names, and one render runs at a time: a zoom pressed
            // while a page renders changes neither, and its render waits for this one.
            final Matrix matrix = new Matrix(this.matrix);
            final PDF[] pdfSource = this.pdfSource;

            new Thread(new Runnable() {
                private final float[] matrixValues = new float[9];
                private final Matrix inverted = new Matrix();
                private final RectF screenRect = new RectF();
                private final RectF srcRect = new RectF();

                @Override
                public void run() {
                    synchronized (renderLock) {
                        // The visible rectangle in bitmap coordinates is computed from the
                        // snapshot, not the live matrix.
                        matrix.getValues(matrixValues);
                        matrix.invert(inverted);
                        screenRect.set(0, 0, getWidth(), getHeight());
                        inverted.mapRect(srcRect, screenRect);

                        //Create or clean PDF cache
                        if(pdfCache == null) {
                            // The bitmap keeps the view size of the first render even if the view
                            // is later resized.
                            pdfCache = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                        } else {
                            pdfCache.eraseColor(0xff000000);
                        }

                        //Render PDF to a new bitmap
                        Canvas canvas = new Canvas(pdfCache);
                        for(int pageNum = 0; pageNum < pdfRect.length; ++pageNum) {
                            if(intersect.setIntersect(srcRect, pdfRect[pageNum])) {
                                matrix.mapRect(intersectOnCacheF, intersect);
                                intersectOnCacheF.roundOut(intersectOnCache);

                                // The rendered region's pixel size comes from the rounded-out
                                // screen rectangle, so adjacent pages overlap by at most a pixel.
                                pdfSize.width = intersectOnCache.width();
                                pdfSize.height = intersectOnCache.height();

                                // Zoom times page scale in thousandths, rounded, e.g. 1.5 * 2
                                // gives 3000. The offsets are the region's start within the page
                                // in screen pixels, e.g. intersect.left 1200, page left 1000 and
                                // zoom 1.5 give 300.
                                int pdfSc = (int)( matrixValues[0]*pdfScales[pageNum]*1000 + 0.5f );
                                int pdfLeft = (int)((intersect.left - pdfRect[pageNum].left)*matrixValues[0] + 0.5f);
                                int pdfTop = (int)((intersect.top - pdfRect[pageNum].top)*matrixValues[0] + 0.5f);

                                // The returned pixels are ARGB ints of pdfSize, as drawBitmap
                                // below expects, and null means the page failed to render.
                                int[] pixels = pdfSource[pageNum].renderPage(0, pdfSc, pdfLeft, pdfTop, 0, pdfSize, jpegInPdfSizeLimit);
                                if(pixels == null){
                                    post(new Runnable() {
                                        public void run() {
                                            // Clearing pdfSource leaves the view in bitmap-only
                                            // mode, because later renders skip it when pdfSource
                                            // is null.
                                            PDFViewLayout.this.pdfSource = null;
                                            pdfCache = null;

                                            pdfLayer.setVisibility(View.GONE);
                                            bitmapLayer.setVisibility(View.VISIBLE);
                                            bringChildToFront(getLinksLayer());
                                            isMotionEventsBlocked = false; //PDF rendering failed but still need to release motion events block here
                                        }
                                    });
                                    // Leaving here releases renderLock and skips setRenderResult,
                                    // so the failure post is the only one that clears the block.
                                    return;
                                }

                                // The stride equals the region width because the pixels are packed
                                // row after row.
                                canvas.drawBitmap(pixels, 0, pdfSize.width,
                                        intersectOnCache.left,
                                        intersectOnCache.top,
                                        pdfSize.width, 
                                        pdfSize.height, 
                                        true, null);
                            }
                        }

                        //Send cache to UI for displaying
                        setRenderResult();
                    }
                }
            }).start();
        }
    }

	/**
	 * Straight-line distance between the ACTION_DOWN point and the latest event point.
	 */
	private float distance() {
		float x = x1 - x0;
		float y = y1 - y0;
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Midpoint of the first two pointers; it needs at least two pointers in the event.
	 */
	private void zoomCenter(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Moves to the first SCALES entry strictly above the current zoom, scaled about the view
	 * centre: 1.7 becomes 2.0 with factor about 1.176. At 4.0 no entry qualifies and nothing
	 * happens.
	 */
	private View.OnClickListener zoomInListener = new View.OnClickListener() {
		public void onClick(View v) {
          int nextScaleIndex = -1;
          matrix.getValues(matrixValues);
          
		  for(int curIndex = 0; curIndex < SCALES.length; ++curIndex) {
			  if(matrixValues[0] < SCALES[curIndex]) {
				  nextScaleIndex = curIndex;
				  break;
			  }
		  }
		  
		  if(nextScaleIndex >= 0) {
		      float pivotScale =  SCALES[nextScaleIndex] / matrixValues[0];
		      matrix.postScale(pivotScale, pivotScale, getWidth() / 2, getHeight() / 2);

		      alignImageAndLinkMatrix();
	          bitmapLayer.setImageMatrix(matrix);
	          startPDFRendering();
		  }
		}
	};

	/**
	 * Moves to the largest SCALES entry strictly below the current zoom, e.g. 2.0 becomes 1.5; at
	 * 1.0 nothing happens.
	 */
	private View.OnClickListener zoomOutListener = new View.OnClickListener() {
		public void onClick(View v) {
            int nextScaleIndex = -1;
            matrix.getValues(matrixValues);
            
            for(int curIndex = SCALES.length - 1; curIndex >= 0; --curIndex) {
	            if(matrixValues[0] > SCALES[curIndex]) {
	                nextScaleIndex = curIndex;
	                break;
	            }
            }
		  
	        if(nextScaleIndex >= 0) {
	            float pivotScale =  SCALES[nextScaleIndex] / matrixValues[0];
	            matrix.postScale(pivotScale, pivotScale, getWidth() / 2, getHeight() / 2);
	
	            alignImageAndLinkMatrix();
	            bitmapLayer.setImageMatrix(matrix);
	            startPDFRendering();
	        }			
		}
	};

	/**
	 * Each call replaces the timer, so the buttons hide 3 seconds after the last tap. TimerTask
	 * runs on the timer thread, so the hide step is posted through mZoomHandler, which init
	 * created on the constructing thread.
	 */
	private void activateZoomButtons() {
		zoom.bringToFront();
		zoom.setVisibility(View.VISIBLE);

		if (mZoomHideTimer != null) {
			mZoomHideTimer.cancel();
			mZoomHideTimerTask.cancel();
		}

        mZoomHideTimer = new Timer();
        mZoomHideTimerTask = new TimerTask() {
            public void run() {
                mZoomHandler.post(new Runnable() {
                    public void run() {
                    	mZoomActive = false;
                        zoom.setVisibility(View.INVISIBLE);
                    }
                });
            }
        };

        mZoomHideTimer.schedule(mZoomHideTimerTask, 3000L);
        mZoomActive = true;
        
        invalidate();
	}


	@Override
	public void changeScaler(Scaler scaler) {
		getLinksLayer().setScaler(scaler);
		getImageLayer().setScaler(scaler);		
	}

	/**
	 * Logs the index of every child that has a tag; the cast expects every tag to be a String.
	 */
	private void dumpChildren() {
		int count = getChildCount();
		Log.d(TAG, "View children");
		for(int ci = 0; ci < count; ++ci) {
			View childView = getChildAt(ci);
			String tag = (String)childView.getTag();
			if(tag != null) {
				Log.d(TAG, TAG + "[" + ci + "]==" + tag);
			}
		}
	}
}
