// Stand-in for the Yandex Mobile Ads SDK, which no registry serves: a loaded interstitial ad; showing it displays nothing and reports shown, impression, dismissed.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;

import com.yandex.mobile.ads.common.ImpressionData;

public class InterstitialAd {
	private InterstitialAdEventListener listener;

	InterstitialAd() {
	}

	public void setAdEventListener(InterstitialAdEventListener listener) {
		this.listener = listener;
	}

	public void show(Activity activity) {
		// Kept locally: onAdDismissed may clear the field.
		InterstitialAdEventListener l = listener;
		if (l == null)
			return;
		l.onAdShown();
		l.onAdImpression(new ImpressionData());
		l.onAdDismissed();
	}
}
