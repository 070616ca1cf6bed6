// Stand-in for the Yandex Mobile Ads SDK, which no registry serves: told when an interstitial ad has loaded or failed to.
package com.yandex.mobile.ads.interstitial;

import com.yandex.mobile.ads.common.AdRequestError;

public interface InterstitialAdLoadListener {
	void onAdLoaded(InterstitialAd interstitialAd);

	void onAdFailedToLoad(AdRequestError adRequestError);
}
