/*
 * Stand-in for Google Mobile Ads' InterstitialAd (AdMob, an ad service not rebuilt here). There is
 * no ad server: loadAd marks the ad loaded and tells the listener later on the main thread, as the
 * service answers later; show() logs and tells the listener that the ad opened.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
	private String adUnitId;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (listener != null) {
					listener.onAdLoaded();
				}
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		Log.i("InterstitialAd", "showing interstitial " + adUnitId);
		if (listener != null) {
			listener.onAdOpened();
		}
	}
}
