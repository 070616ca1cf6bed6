// Stand-in for the Yandex Mobile Ads SDK, which no registry serves: loads a plain ad without network and hands it to the listener on the main looper.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestConfiguration;

public class InterstitialAdLoader {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private InterstitialAdLoadListener listener;

	public InterstitialAdLoader(Context context) {
	}

	public void setAdLoadListener(InterstitialAdLoadListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequestConfiguration configuration) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The listener current at delivery time, so one cleared meanwhile gets nothing.
				if (listener != null)
					listener.onAdLoaded(new InterstitialAd());
			}
		});
	}
}
