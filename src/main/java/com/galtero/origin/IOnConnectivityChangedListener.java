/*
 * Callback that carries whether the device is now connected.
 */
package com.galtero.origin;

public interface IOnConnectivityChangedListener {
	void onConnectivityChanged(boolean isConnected);
}
