/*
 * Stand-in for Google's ad service (not served here): a request carries nothing, it only lets
 * AdView and InterstitialAd be loaded.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
