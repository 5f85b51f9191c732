/*
 * LayerView calls each registered listener from callScalerChange, in registration order.
 */
package com.galtero.ui.layer;

/**
 * Told when a layer builds a new scaler.
 */
public interface ILayerScalerListener {
	void changeScaler(Scaler scaler);
}
