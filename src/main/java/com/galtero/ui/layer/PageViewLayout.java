/*
 * Stacks four full-size layer views, with the image at the bottom and then link icons, links and
 * favorites on top, and routes the first touch of each gesture to them. On ACTION_DOWN it records
 * the point on the PageAdapter held in its own tag. It then asks the links layer and, failing
 * that, the image layer's add-favorite area whether the point hits, and that answer decides
 * whether the layout keeps the gesture. Every other action returns false.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.calretra.calretra.R;
import com.galtero.ui.adapter.PageAdapter;

public class PageViewLayout extends RelativeLayout {
	protected ImageLayerView imageLayer;
	protected LinksLayerView linksLayer;
	protected FavoriteLayerView favoriteView;
	protected LinkIconsLayerView iconsLayer;
	protected Animation fadeAnimation;
	
	public PageViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PageViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PageViewLayout(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		Context context = getContext();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);

		// Views added later draw above earlier ones, so the add order here is the z-order, with
		// the image lowest and favorites highest; each layer also gets a tag string so it can be
		// found by tag.
		imageLayer = new ImageLayerView(context);
		imageLayer.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		imageLayer.setTag("imageLayer");

		addView(imageLayer);		

		iconsLayer = new LinkIconsLayerView(context);
		iconsLayer.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		iconsLayer.setTag("iconsLayer");
		addView(iconsLayer);
		
		linksLayer = new LinksLayerView(context);
		linksLayer.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// The links layer is handed the icons layer before it is added, which needs iconsLayer to
		// be built first.
		linksLayer.setIconsLayer(iconsLayer);
		linksLayer.setTag("linksLayer");
		addView(linksLayer);
		
		favoriteView = new FavoriteLayerView(context);
		favoriteView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		favoriteView.setTag("favoriteView");
		addView(favoriteView);
	}

	public ImageLayerView getImageLayer() {
		return imageLayer;
	}

	public LinksLayerView getLinksLayer() {
		return linksLayer;
	}
	
	public FavoriteLayerView getFavoriteView() {
		return favoriteView;
	}	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking drops the pointer index bits, so a multi-touch event compares as its base
		// action.
		int action = (event.getAction() & MotionEvent.ACTION_MASK);
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// The tag must be a PageAdapter or null; any other object makes this cast throw
			// ClassCastException.
			PageAdapter parentAdapter = (PageAdapter) getTag();
			if(parentAdapter != null) {
				parentAdapter.setLastClickPoint(x, y);
			}
			
			boolean bHit = linksLayer.hit(x, y);
			// The || skips the favorite test when a link was already hit, so one press hits at
			// most one target.
			bHit = bHit || imageLayer.hitAddFavorite(x, y);

			return bHit;
		}
		default:
			break;
		}
		return false;
	}
}
