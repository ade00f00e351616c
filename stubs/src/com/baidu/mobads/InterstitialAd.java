/*
 * Stand-in for Baidu's mobile ad SDK: the interstitial ad. There is no ad server, so loadAd
 * loads nothing and the listener is never called back.
 */
package com.baidu.mobads;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd {
	private InterstitialAdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
	}

	public void showAd(Activity activity) {
	}
}
