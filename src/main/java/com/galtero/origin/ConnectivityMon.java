/*
 * Keeps a single lazily created monitor that registers a connectivity broadcast receiver on the
 * application context, caches whether the network is connected and passes each change to
 * registered listeners. The initial state comes from the active network at construction, and later
 * states come from broadcasts. shutdown unregisters the receiver and drops the instance, so the
 * next getInstance builds and registers a fresh one.
 */
package com.galtero.origin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.galtero.GalteRoApplication;

import java.util.ArrayList;

/**
 * This class monitors network connectivity changes
 */

public class ConnectivityMon
{
	private static ConnectivityMon mInstance = null;
	private ArrayList<IOnConnectivityChangedListener> mListeners;

	private BroadcastReceiver mConnEventsReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

			boolean isConnected = false;

			// Broadcasts without network info are ignored, leaving listeners and the cached state
			// untouched.
			if (!intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO))
				return;
			@SuppressWarnings("deprecation")
			NetworkInfo ni  = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			NetworkInfo.State niState = ni.getState();

			int s = mListeners.size();
			// A copy, so that a listener may remove itself in its callback.
			IOnConnectivityChangedListener[] listeners = mListeners.toArray(new IOnConnectivityChangedListener[s]);

			// Only CONNECTED counts as connected; every other state, such as CONNECTING, is
			// reported as false.
			if (niState == NetworkInfo.State.CONNECTED)
			{
				Log.i("ConnectivityMon", "CONNECTED");

				isConnected = true;
			}
			else
				Log.i("ConnectivityMon", "DISCONNECTED");

			for (int i = 0; i < s; i++)
				listeners[i].onConnectivityChanged(isConnected);

			// Updated after the listeners run, so a listener that calls isConnected() in its
			// callback still sees the previous value.
			mIsConnected = isConnected;

		}// onReceive

	};

	private Context mFirstCaller;
	private ConnectivityManager mConnMan;
	private boolean mIsConnected;

	public static ConnectivityMon getInstance()
	{

		if (mInstance != null)
			return mInstance;

		mInstance = new ConnectivityMon();

		return mInstance;
	}

	private ConnectivityMon()
	{
		mListeners = new ArrayList<IOnConnectivityChangedListener>();

		mFirstCaller = GalteRoApplication.getInstance();

		mConnMan = (ConnectivityManager) mFirstCaller.getSystemService(Context.CONNECTIVITY_SERVICE);

		mFirstCaller.registerReceiver(mConnEventsReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// A null result means no active network, which leaves the state false.
		NetworkInfo ni = mConnMan.getActiveNetworkInfo();

		mIsConnected = false;
		if (ni != null)
			mIsConnected = ni.isConnected();
	}

	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException, so calling
	 * this twice on the same instance fails.
	 */
	public void shutdown()
	{
		mListeners.clear();
		mFirstCaller.unregisterReceiver(mConnEventsReceiver);
		mInstance = null;
	}

	/**
	 * Duplicates are allowed and are notified once per entry; removeListener removes only the
	 * first occurrence.
	 */
	public void addListener(IOnConnectivityChangedListener lst)
	{
		mListeners.add(lst);
	}

	public void removeListener(IOnConnectivityChangedListener lst)
	{
		mListeners.remove(lst);
	}

	public boolean isConnected()
	{
		return mIsConnected;
	}

}
