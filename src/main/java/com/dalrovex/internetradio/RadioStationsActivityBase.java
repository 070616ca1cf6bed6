/*
 * Base list activity that shows an interstitial ad with a minimum spacing between displays. A
 * subclass calls initAd with its preferences to restore the last display times and, if enough time
 * has passed, to start loading an ad. Later, setTimerForAd schedules a one-shot Timer whose task
 * posts displayInterstitial through uiHandler. onPause(Editor) writes the display times back and
 * cancels the timer, and onDestroy detaches the ad listeners.
 */
package com.dalrovex.internetradio;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalrovex.android.ErrReporter;
import com.dalrovex.android.LogWrapper;
import com.dalrovex.android.SettingsFromServer;
import com.dalrovex.android.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

abstract public class RadioStationsActivityBase extends ListActivity {
	private InterstitialAdLoader mInterstitialAdLoader = null;

	/**
	 * Last time any interstitial was shown; it stays null until initAd runs in a release build,
	 * and onAdShown sets it and yaAdLastTime to the same instant.
	 */
	private Calendar adLastTime;
	private Calendar yaAdLastTime;
	/**
	 * Created along with the activity, so timer callbacks posted through it run on the activity's
	 * thread rather than on the Timer thread.
	 */
	final Handler uiHandler = new Handler();
	private InterstitialAd interstitialAdYa;

	protected FirebaseAnalytics mFirebaseAnalytics;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Clearing the listeners stops the loader and the ad from calling back into a destroyed
		// activity.
		if (mInterstitialAdLoader != null) {
			mInterstitialAdLoader.setAdLoadListener(null);
			mInterstitialAdLoader = null;
		}
		if (interstitialAdYa != null) {
			interstitialAdYa.setAdEventListener(null);
			interstitialAdYa = null;
		}
	}
	
	/**
	 * This is not the lifecycle onPause: a subclass passes its own editor and has to commit or
	 * apply it. Times are stored as epoch milliseconds, which initAd reads back.
	 */
	protected void onPause(SharedPreferences.Editor ed) {
		if (adLastTime != null)
			ed.putLong("adLastTime", adLastTime.getTimeInMillis());
		if (yaAdLastTime != null)
			ed.putLong("yaAdLastTime", yaAdLastTime.getTimeInMillis());

		if (timerAd != null)
			timerAd.cancel();
	}
	
	protected void initAd(SharedPreferences prefs) {
		if (SettingsFromServer.getInstance().isReleaseBuild) {
			adLastTime = Calendar.getInstance();
			// A missing key reads as 0, the epoch, so on first run the elapsed time is huge and
			// both time checks pass.
			adLastTime.setTimeInMillis(prefs.getLong("adLastTime", 0));

			yaAdLastTime = Calendar.getInstance();
			yaAdLastTime.setTimeInMillis(prefs.getLong("yaAdLastTime", 0));

			// Math.abs measures distance either way, so a stored time in the future also counts.
			// The 10 000 ms slack lets loading start up to ten seconds early: with pba 60 000 and
			// 55 000 ms elapsed, 55 000 > 50 000, so it loads now.
			if (Math.abs(adLastTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis())
					>
					(SettingsFromServer.getInstance().pba - 10_000))
			{
					// Loading is attempted only when aServices contains "y".
					if (SettingsFromServer.getInstance().aServices.contains("y"))
				{
					if (Math.abs(yaAdLastTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) >
							SettingsFromServer.getInstance().pbay - 10_000)
					{
						try {
							mInterstitialAdLoader = new InterstitialAdLoader(this);
							// A loaded ad is only stored here; displayInterstitial shows it later.
							// Load failures are reported only when logToACRACaughtAdErrors is set.
							mInterstitialAdLoader.setAdLoadListener(new InterstitialAdLoadListener() {
								@Override
								public void onAdLoaded(@NonNull final InterstitialAd interstitialAd) {
									interstitialAdYa = interstitialAd;
								}

								@Override
								public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
									if (SettingsFromServer.getInstance().logToACRACaughtAdErrors)
										ErrReporter.reportNonFatal(new Exception("onAdFailedToLoad " + adRequestError));
								}
							});
							if (mInterstitialAdLoader != null) {
								final AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder("YOUR_AD_UNIT_ID").build();
								mInterstitialAdLoader.loadAd(adRequestConfiguration);
							}
					    } catch (Throwable t) {
						// Anything thrown while constructing or loading is logged and optionally
						// reported instead of propagating out of initAd.
						LogWrapper.e("===", "try-catch", t);
						if (SettingsFromServer.getInstance().logToACRACaughtAdErrors)
							ErrReporter.reportNonFatal(new Exception("Caught in try-catch", t));
					}

					}
				}
			}
		}
	}

	private Timer timerAd;

	private void displayInterstitial() {
		try {
			// Bails out while less than the full pba milliseconds have passed since the last
			// display; unlike the loading checks, there is no 10 s slack here.
			if (adLastTime != null && Math.abs(adLastTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis())
							< SettingsFromServer.getInstance().pba)
				return;

				// Shows only if an ad has loaded and pbay has passed since the last display of
				// this ad; otherwise it logs a "not_loaded" analytics event.
				if (interstitialAdYa != null &&
						Math.abs(yaAdLastTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) >
							SettingsFromServer.getInstance().pbay)
				{
				    interstitialAdYa.setAdEventListener(new InterstitialAdEventListener() {
							@Override
							public void onAdShown() {
								adLastTime = Calendar.getInstance();
								// Both fields get the same Calendar instance, so onPause stores
								// equal times and the next checks measure from this display.
								yaAdLastTime = adLastTime;
								Utils.sendActivityEventToAnalytics(mFirebaseAnalytics, "gpsavail" + Utils.isGooglePlayServicesAvailable(RadioStationsActivityBase.this),
										"ad_sdk", "ya");
							}

						@Override
						public void onAdFailedToShow(@NonNull AdError adError) {
						}

						@Override
						public void onAdDismissed() {
							// Dropping the shown ad means a later display needs a fresh load from
							// initAd.
							if (interstitialAdYa != null) {
								interstitialAdYa.setAdEventListener(null);
								interstitialAdYa = null;
							}
						}

						@Override
						public void onAdClicked() {
							// Called when a click is recorded for an ad.
						}

						@Override
						public void onAdImpression(@Nullable ImpressionData impressionData) {
							// Called when an impression is recorded for an ad.
						}
					});
				    interstitialAdYa.show(this);
				} else {
					Utils.sendActivityEventToAnalytics(mFirebaseAnalytics, "gpsavail" + Utils.isGooglePlayServicesAvailable(RadioStationsActivityBase.this),
							"ad_sdk", "not_loaded");
				}
		} catch (Throwable t) {
			LogWrapper.e("===", "try-catch", t);
			if (SettingsFromServer.getInstance().logToACRACaughtAdErrors)
				ErrReporter.reportNonFatal(new Exception("Caught in try-catch", t));
		}
	}

	protected void setTimerForAd()
	{
		// A 1 ms delay shows the ad as soon as the posted task reaches the activity's thread.
		setTimerForAd(1);
	}

	protected void setTimerForAd(int delayMs)
	{
		// Non-release builds never schedule ads.
		if (!SettingsFromServer.getInstance().isReleaseBuild)
			return;

		if (adLastTime != null) {
			// Uses the same 10 s slack as initAd, so the timer may still be set when pba has not
			// quite passed. For example, with pba 60 000 and 55 000 ms elapsed, the timer is
			// scheduled, but a 1 ms delay makes displayInterstitial return early at its full-pba
			// check.
			if (Math.abs(adLastTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis())
					<
					(SettingsFromServer.getInstance().pba - 10_000)) //10 secs
				return;
		}

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
                uiHandler.post(new Runnable() {
					@Override
					public void run() {
						displayInterstitial();
					}
				});
			}
		};

		// Each call makes a new Timer; only the latest is kept in timerAd, which is the one
		// onPause cancels.
		timerAd = new Timer();

		timerAd.schedule(task, delayMs);
	}


}
