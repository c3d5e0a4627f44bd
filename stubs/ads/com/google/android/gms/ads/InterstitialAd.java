/*
 * Stand-in for Google's ad service (not served here): it keeps whether it is loaded; loads and
 * shows are logged, and nothing is drawn.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadAd(AdRequest request) {
		Log.i("GoogleAds", "InterstitialAd loadAd");
		loaded = true;
	}

	public void show() {
		Log.i("GoogleAds", loaded ? "InterstitialAd show" : "InterstitialAd not loaded");
	}
}
