/*
 * Base of the page layers: holds the scaler and a list of scaler listeners that subclasses notify
 * through callScalerChange.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * One layer of a page view. Its scaler maps page coordinates to the screen.
 */
public abstract class LayerView extends ViewGroup {
	protected Scaler scaler;
	private List<ILayerScalerListener> scalerListeners = new ArrayList<ILayerScalerListener>();

	public LayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LayerView(Context context) {
		super(context);
	}

	public Scaler getScaler() {
		return scaler;
	}

	public void setScaler(Scaler scaler) {
		// Only stores the scaler; listeners hear of a change only when a subclass calls
		// callScalerChange.
		this.scaler = scaler;
	}

	public void addScalerListener(ILayerScalerListener listener) {
		// The same listener added twice is called twice.
		scalerListeners.add(listener);
	}

	protected void callScalerChange(Scaler scaler) {
		for (ILayerScalerListener listener : scalerListeners) {
			listener.changeScaler(scaler);
		}
	}
}
