/*
 * Stand-in for Google Mobile Ads' banner AdView (AdMob, an ad service not rebuilt here): a plain
 * View the layout inflates; loadAd keeps the request and fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdRequest request;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		this.request = request;
	}
}
