/*
 * Records the page indexes whose interstitial was shown. The check is true only for indexes
 * recorded earlier, and recording an index twice changes nothing.
 */
package com.galtero.helper;

import java.util.HashSet;

/**
 * The pages whose interstitial was shown while the current issue is read.
 */
public class InterstitialTable {

	private final HashSet<Integer> viewed = new HashSet<Integer>();

	public boolean checkThatInterstitialViews(int pageIndex) {
		return viewed.contains(pageIndex);
	}

	public void setInterstitialViews(int pageIndex) {
		viewed.add(pageIndex);
	}
}
