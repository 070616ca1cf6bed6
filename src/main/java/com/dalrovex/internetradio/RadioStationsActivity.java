/*
 * Main screen of a radio player: one list that shows all stations from the server, the user's
 * favourites or new stations, plus a settings panel and a play bar that drives a separate playback
 * service. Each tab method refills stationList from its own store and marks itself active by
 * setting a Boolean true tag on its menu button, which the adapter, click handlers and server
 * callbacks all read. Server answers arrive through ServerConnector callbacks, which clear
 * in-progress flags that add progress rows. Playback, volume, buffering, timer and recording go as
 * commands through a MediaControllerCompat that exists only once onStart's connection succeeds.
 */
package com.dalrovex.internetradio;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dalrovex.android.AppAds;
import com.dalrovex.android.AppRater;
import com.dalrovex.android.CancelableProgressDialog;
import com.dalrovex.android.CloseDialog;
import com.dalrovex.android.Countries;
import com.dalrovex.android.DynamicStream;
import com.dalrovex.android.EditorDialog;
import com.dalrovex.android.EmailDialog;
import com.dalrovex.android.EquilizerActivity;
import com.dalrovex.android.ErrReporter;
import com.dalrovex.android.Genres;
import com.dalrovex.android.LogWrapper;
import com.dalrovex.android.PlayService;
import com.dalrovex.android.ServerConnector;
import com.dalrovex.android.ServerResponse;
import com.dalrovex.android.SetTimerDialog;
import com.dalrovex.android.SettingsFromServer;
import com.dalrovex.android.StationValues;
import com.dalrovex.android.SupportDialog;
import com.dalrovex.android.UpgradeAppDialog;
import com.dalrovex.android.Utils;
import com.dalrovex.android.YesNoDialog;
import com.dalrovex.image.BitmapUtils;
import com.dalrovex.image.ImageCache;
import com.dalrovex.image.UrlImageView;
import com.dalrovex.internetradio.InternetRadio.Flavors;
import com.google.android.gms.common.AccountPicker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity is the click, seek bar, spinner, checkbox and radio group listener for its own
 * views, so each handler below tells widgets apart by comparing the view or group with stored
 * fields or layout ids.
 */
public class RadioStationsActivity extends RadioStationsActivityBase implements
		OnClickListener, OnSeekBarChangeListener, OnItemSelectedListener,
        OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
	
	/**
	 * Name of a second preferences file; setEmail writes the email there after converting it with
	 * Utils.bytesToString.
	 */
	public static final String APP_PREFERENCES_ERR_TRACK = "APP_PREFERENCES_ERR_TRACK";
	/**
	 * Main preferences file. onPause clears it and writes back only the keys it lists, so any new
	 * key read elsewhere in this class must also be copied there or it is lost on the next pause.
	 */
	public static String APP_PREFERENCES = "APP_PREFERENCES_SHARE_1_7";
	public static String APP_PREFERENCES_PERSISTENT_STATISTIC = "APP_PREFERENCES_PERSISTENT_STATISTIC";
	/**
	 * Server addresses; in non-release builds both are replaced by the URL typed in the settings
	 * field or restored from preferences in onCreate.
	 */
	public static String serviceUrl = "https://radio-service.example";
	public static String serviceUrl1 = "http://203.0.113.10";
	/**
	 * Request codes: the storage permission result goes to onRequestPermissionsResult, the account
	 * choice and the equalizer screen results go to onActivityResult.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STOREAGE = 112;
	private static final int REQUEST_CODE_EMAIL = 123;
	private static final int EQUALIZER = 453;
	LinearLayout topButtons;
	LinearLayout topSpinners;
	LinearLayout finderLine;
	private Button findBtn;
	private Button supportBtn;
	/**
	 * Time in milliseconds when the current support-button showing period began; 0 means none has
	 * started, which showFivourites counts as inside the showing period.
	 */
	long lastSupportBtnShowStart = 0;
	private LinearLayout playBlock;
	private Button closeFindBtn;
	private EditText findTextView;
	private Button recButton;
	private TextView emailBtn;
	private LinearLayout menuAllStationsBtn;
	private LinearLayout menuFavouriteBtn;
	private LinearLayout menuNewBtn;
	private LinearLayout menuSettingsBtn;
	private LinearLayout exitBtn;
	private Button showEqualizerButton;
	private CheckBox equalizerEnabledCheckbox;
	private LinearLayout bufferLayout;
	private CheckBox bufferAutoCheckbox;
	private TextView bufferText;
	private CheckBox resumePlayAfterLostFocus;
	private CheckBox showAudioBarCheckbox;
	private CheckBox pauseOnHeadsetDisconnected;
	private CheckBox shortNotifButton1Checkbox;
	private CheckBox shortNotifButton2Checkbox;
	private CheckBox shortNotifButton3Checkbox;
	private CheckBox shortNotifButton4Checkbox;
	private View menuAllIcon;
	private View menuFavouriteIcon;
	private View menuSettingsIcon;
	private View menuNewStationsIcon;
	private View menuExitIcon;
	private SeekBar bufferingSeekBar;
	private TextView playName;
	private Chronometer recTimeChronometer;
	private TextView countNewStations;
	private Button addBtn;
	private Button reorganizeFavouritesBtn;
	private Button closeReorgBtn;
	private Button collapseTopButtonsBtn;
	/**
	 * True when the screen height is under 500 dp; only then does collapseTopButtons move the top
	 * buttons beside the main buttons.
	 */
	boolean isSmallLandscapeScreen;
	private Dialog appRateDialog;
	/**
	 * Holds the checked theme radio button id, which onPause stores under theme and onCreate
	 * compares with the button ids.
	 */
	private int currentTheme;
    private Button timerBtn;
    private Button playButton;
	private SeekBar volumeSeekBar;
	/**
	 * Page size for the all-stations list: a list whose size is a whole multiple of this value is
	 * taken to have more pages, so the adapter asks for the next one when its last row is drawn.
	 */
	public static int countPerRequest = 40;
	private MediaBrowserCompat mMediaBrowserCompat;
	/**
	 * Last playback state seen from the service; parseGetData uses it to add the buffering prefix
	 * to the caption.
	 */
	private int mCurrentState;
	/**
	 * Null until the media browser connects; senders of service commands check it and skip the
	 * command while it is null.
	 */
	MediaControllerCompat mMediaControllerCompat;
	/**
	 * Row of Countries.countries picked in the country spinner, or Countries.NO_COUNTRY; it is
	 * sent with every stations request and saved in onPause.
	 */
	private int countryNumber;
	/**
	 * Maps a country spinner position to its Countries.countries row, since the spinner lists
	 * countries in the order set by Countries.sortCountriesForSpinner.
	 */
	private HashMap<Integer, Integer> countryRowByPosition = new HashMap<>();
	Spinner countriesSpinner;
	Spinner genreSpinner;
	/**
	 * Request code shared by adding a station and editing one of the user's own stations, so both
	 * results go through the same branch of onActivityResult.
	 */
	static final int ADD_RADIO_STATION = 1;
	/**
	 * Favourite stations keyed by station id; the key must equal the station's id, which is why
	 * onActivityResult removes the old key before storing a station under its server id.
	 */
	private HashMap<Long, StationValues> favourites = new HashMap<>();
	/**
	 * Rows currently shown. Each tab method clears and refills it, and adapter positions index
	 * into it after the ad and progress rows are skipped.
	 */
	private ArrayList<StationValues> stationList = new ArrayList<StationValues>();
	private ArrayList<StationValues> newStationList = new ArrayList<StationValues>();
	/**
	 * Ids of new stations already drawn in the new-stations tab; a TreeSet, so first() gives the
	 * smallest id when the set is trimmed past 300 entries.
	 */
	private TreeSet<Long> viewedNewStationsIds = new TreeSet<Long>();
	/**
	 * Cache of every page fetched for the current country, genre and search, keyed by id in
	 * arrival order; a station sent again keeps its first position but takes the new values.
	 */
	private LinkedHashMap<Long, StationValues> defstationList = new LinkedHashMap<Long, StationValues>();
	/**
	 * Each flag is set when its request starts and cleared in its callback, or for favourites and
	 * new stations in onStop; while set for the active tab, the adapter adds a progress row.
	 */
	private boolean isGetStationsRequestInProgress;
	private boolean isUpdateFavouritesRequestInProgress;
	private boolean isUpdateNewStationsRequestInProgress;
	private Adapter adapter;
	/**
	 * Ad rotation state for row 0: 1 means a built-in promotion is shown, a value n of 2 or more
	 * means the server ad at index n minus 2; saved across restarts in onPause.
	 */
	int previousAdsItemNum = 0;
	/**
	 * Time of the last ad change; a new ad is picked only when more than 2 seconds have passed
	 * since it.
	 */
	long previousAdsTime = 0L;
	/**
	 * Station id whose cached image is cleared the next time its row is drawn; getView resets it
	 * to 0 after use.
	 */
	long idOfRefreshedImage;

    /**
     * List the playing station came from: 0 all stations, 1 favourites, 2 new stations, as set in
     * play() and reported back by the service.
     */
    private int currentStationListNumber;

    /**
     * Checked quality radio button id, passed to StationValues.sortBitrates to order each
     * station's streams.
     */
    private int currentQuolity;

    /**
     * Genre spinner position; 0 is the all-genres entry, and getMoreStations sends this value plus
     * one.
     */
    private int currentGenre;

    private Button syncBtn;

    /**
     * Station last sent to or reported by the service; rows with the same id get the playing
     * background, and tab methods scroll to it.
     */
    private StationValues currentPlyingRadio;

    EditText serverUrlEditText;

    LinearLayout settingsLayout;

    /**
     * Cleared in onResume when the server reports a newer version; play() forwards it to the
     * service.
     */
    private boolean isAppLastVersion = true;

    /**
     * Account email; when set, favourite changes are also sent to the server under it and the sync
     * button is visible.
     */
    String userEmail;

    /**
     * Handles a page of all stations. The page is merged into defstationList before streams are
     * sorted, and stationList is rebuilt from the whole cache only while the all-stations tab is
     * active, so a page arriving after a tab switch is kept but not shown.
     */
    private com.dalrovex.android.Callback<ServerResponse> getStationsCallback = new com.dalrovex.android.Callback<>() {
		@Override
		public void callback(ServerResponse t) {
			// Server settings are applied on every answer, failed ones included.
			SettingsFromServer.updateSettings(t.settingsFromServer, getApplicationContext());
			// Cleared before any redraw so the adapter drops the progress row.
			isGetStationsRequestInProgress = false;
			if (t.ex == null) {
				// New station ids are stored for the tab badge and for the request showNewStations
				// sends.
				if (t.newStationsIds != null) {
					SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Activity.MODE_PRIVATE);
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString("newStationsIds", new Gson().toJson(t.newStationsIds.toArray(new Long[0])));
					ed.apply();
				}
				changeNewStationsTabBadge();
				if (t.stations != null) {
					for (StationValues station:
						 t.stations) {
						defstationList.put(station.id, station);
					}
					StationValues.sortBitrates(defstationList.values(), currentQuolity);
					// The shown list is replaced by the whole cache, so earlier pages stay in
					// place and the new page follows them.
					if (menuAllStationsBtn.getTag() != null
							&& (Boolean) menuAllStationsBtn.getTag()) {
						stationList.clear();
						stationList.addAll(defstationList.values());
						adapter.notifyDataSetChanged();
						SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Activity.MODE_PRIVATE);
						// The list handed to the playback service is saved here only if none is
						// stored yet; play() overwrites it with the list the user actually plays
						// from.
						if (!prefs.contains("currentStationList")) {
							SharedPreferences.Editor ed = getSharedPreferences(APP_PREFERENCES, Activity.MODE_PRIVATE).edit();
							ed.putString("currentStationList", new Gson().toJson(stationList.toArray(new StationValues[0])));
							ed.commit();
						}
					}
					// Returning skips the final redraw, which the branch above has already done
					// when needed.
					return;
				}
			} else {
				// Errors show a generic close dialog; a success without stations falls through to
				// the redraw without it.
				new CloseDialog(RadioStationsActivity.this, null).show();
			}
			// Redraws so the progress row disappears even when nothing was added.
			if (menuAllStationsBtn.getTag() != null
					&& (Boolean) menuAllStationsBtn.getTag()) {
				adapter.notifyDataSetChanged();
			}
		}
	};

    /**
     * Refreshes stored favourites with current server data. The refresh time is stamped before the
     * answer is checked, so a failed or null answer also waits the whole updateFavouritesEvery
     * interval before showFivourites asks again.
     */
    private com.dalrovex.android.Callback<ServerResponse> updateFavouritesCallback = new com.dalrovex.android.Callback<>() {
		@Override
		public void callback(ServerResponse t) {
			isUpdateFavouritesRequestInProgress = false;
			SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Activity.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putLong("lastRefreshFavouritesList", System.currentTimeMillis());
			ed.apply();
			// A null answer skips the update and settings but still redraws an active favourites
			// tab.
			if (t != null) {
				SettingsFromServer.updateSettings(t.settingsFromServer, getApplicationContext());
				if (t.ex == null) {
					// ServerConnector.updateFavourites applies the server stations to the map; the
					// tab is rebuilt only if it is active, and favouritesChanged passes the new
					// data on when the service plays from favourites.
					if (favourites.size() > 0 && t.stations.length > 0) {
						ServerConnector.getInstance().updateFavourites(favourites, t.stations);
						StationValues.sortBitrates(favourites.values(), currentQuolity);
						if (menuFavouriteBtn.getTag() != null) {
							if ((Boolean) menuFavouriteBtn.getTag()) {
								showFivourites();
							}
						}
						favouritesChanged();
						return;
					}
				}
			}
			if (menuFavouriteBtn.getTag() != null) {
				if ((Boolean) menuFavouriteBtn.getTag()) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
    /**
     * Replaces the new stations list with the server's answer. The refresh stamp is written with
     * commit, which blocks until saved.
     */
    private com.dalrovex.android.Callback<ServerResponse> updateNewStationsCallback = new com.dalrovex.android.Callback<>() {
		@Override
		public void callback(ServerResponse t) {
			isUpdateNewStationsRequestInProgress = false;
			SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Activity.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putLong("lastRefreshNewStationsList", System.currentTimeMillis());
			ed.commit();
			if (t.stations != null) {
				StationValues.sortBitrates(List.of(t.stations), currentQuolity);
				newStationList.clear();
				newStationList.addAll(Arrays.asList(t.stations));
				// not yet viewed stations first, then by descending id
				Collections.sort(newStationList, new Comparator<StationValues>() {
					@Override
					public int compare(StationValues stationValues, StationValues t1) {
						// Example: viewed station 50 and unviewed station 40 compare as 50 and
						// 10040, so 40 comes first; two unviewed stations keep their descending id
						// order.
						long id = stationValues.id;
						long id1 = t1.id;
						if (!viewedNewStationsIds.contains(id)) {
							id += 10000;
						}
						if (!viewedNewStationsIds.contains(id1)) {
							id1 += 10000;
						}
						return Long.compare(id1, id);
					}
				});
				if (menuNewBtn.getTag() != null) {
					if ((Boolean) menuNewBtn.getTag()) {
						// false rebuilds the tab without starting another request.
						showNewStations(false);
					}
				}
				return;
			}
			if (menuNewBtn.getTag() != null) {
				if ((Boolean) menuNewBtn.getTag()) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
    /**
     * Finishes the sync started by the sync button: the progress dialog is hidden first, then the
     * server data for the uploaded ids are applied to the local favourites.
     */
    private com.dalrovex.android.Callback<ServerResponse> syncFavouritesCallback = new com.dalrovex.android.Callback<>() {
		@Override
		public void callback(ServerResponse t) {
			CancelableProgressDialog.hideProgress();
			SettingsFromServer.updateSettings(t.settingsFromServer, getApplicationContext());
			if (t.ex == null) {
				SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Activity.MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putLong("lastRefreshFavouritesList", System.currentTimeMillis());
				ed.apply();
				ServerConnector.getInstance().updateFavourites(favourites, t.stations);
				if (favourites.size() > 0) {
					StationValues.sortBitrates(favourites.values(), currentQuolity);
					showFivourites();
					favouritesChanged();
				} else {
					// With no favourites left, the tab icon takes its empty style and the tab is
					// not opened.
					menuFavouriteIcon.setBackgroundResource(R.drawable.ic_menu_star_d);
				}
			} else {
				new CloseDialog(RadioStationsActivity.this, null).show();
			}
		}
	};

    /**
     * Receives events from the playback service. Custom session events carry song, record and
     * error data; state changes update the play button and then ask the service for its full data
     * and its timer.
     */
    private MediaControllerCompat.Callback mMediaControllerCompatCallback = new MediaControllerCompat.Callback() {
		@Override
		public void onSessionEvent(String event, Bundle extras) {
			super.onSessionEvent(event, extras);
			// songChanged extras use the same keys as the getData result, so both go through
			// parseGetData.
			if ("songChanged".equalsIgnoreCase(event)) {
				parseGetData(extras);
			}
			if ("recordStarted".equalsIgnoreCase(event)) {
				// The service gives the chronometer base for the recording it has just started.
				long recTimeStart = extras.getLong("recTimeStart");
				startRecordChronometer(recTimeStart);
			}
			if ("recordError".equalsIgnoreCase(event)) {
				// The chronometer stops but stays visible, so the next record button press takes
				// the stop branch in onClick.
				if (recTimeChronometer.getVisibility() == View.VISIBLE) {
					recTimeChronometer.stop();
				}
			}
		}

		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			super.onPlaybackStateChanged(state);
			// The button starts as play with tag false; only playing and buffering set the tag
			// true, which playRadio() reads to choose between pause and play.
			playButton.setBackgroundResource(getAttrResId(R.attr.icMediaPlayDrawable));
			playButton.setTag(false);
			if (state != null) {
				switch (state.getState()) {
					// media player is playing
					case PlaybackStateCompat.STATE_PLAYING:
						mCurrentState = PlaybackStateCompat.STATE_PLAYING;
						playButton.setBackgroundResource(getAttrResId(R.attr.icMediaPauseDrawable));
						playButton.setTag(true);
						break;
					// media player stopped
					case PlaybackStateCompat.STATE_STOPPED:
						// A stopped service closes this screen.
						finish();
						break;
					case PlaybackStateCompat.STATE_PAUSED:
						mCurrentState = PlaybackStateCompat.STATE_PAUSED;
						break;
					case PlaybackStateCompat.STATE_BUFFERING:
						mCurrentState = PlaybackStateCompat.STATE_BUFFERING;
						playButton.setBackgroundResource(getAttrResId(R.attr.icMediaProgressDrawable));
						playButton.setTag(true);
						break;
				}
			}

			// Asks the service for its station, song, volume and record data; the Handler binds
			// the result to the looper of the thread running this callback.
			mMediaControllerCompat.sendCommand("getData", null, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					parseGetData(resultData);
				}
			});
			mMediaControllerCompat.sendCommand("getTimer", null, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					// A timer above zero shows the active timer icon; zero or less shows the
					// disabled one.
					timerMin = resultData.getInt("timer");
					if (timerMin > 0) {
						timerBtn.setBackgroundResource(getAttrResId(R.attr.icTimerDrawable));
					} else {
						timerBtn.setBackgroundResource(R.drawable.ic_timer_d);
					}
				}
			});
		}
	};
	private MediaBrowserCompat.ConnectionCallback mMediaBrowserCompatConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
		@Override
		public void onConnected() {
			super.onConnected();
			// The controller is built from the session token, so it can only exist once the
			// browser is connected.
			mMediaControllerCompat = new MediaControllerCompat(RadioStationsActivity.this, mMediaBrowserCompat.getSessionToken());
			mMediaControllerCompat.registerCallback(mMediaControllerCompatCallback);
			MediaControllerCompat.setMediaController(RadioStationsActivity.this, mMediaControllerCompat);
			// Runs the current state through the same callback so the screen matches a service
			// that was already playing before it opened.
			mMediaControllerCompatCallback.onPlaybackStateChanged(mMediaControllerCompat.getPlaybackState());
			// Hides the progress dialog that onResume shows while the controller is missing.
			CancelableProgressDialog.hideProgress();
		}

		@Override
		public void onConnectionFailed() {
			super.onConnectionFailed();
		}

		@Override
		public void onConnectionSuspended() {
			super.onConnectionSuspended();
		}
	};
    /**
     * Sleep timer value last set here or reported by the service; 0 means no timer.
     */
    int timerMin;

    @Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == bufferAutoCheckbox) {
			// Automatic buffering hides the manual slider and resets it to 2; once the slider
			// listener is set, that reset reaches the service through onProgressChanged.
			bufferLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			if (isChecked) {
				bufferingSeekBar.setProgress(2);
			}
		} else if (buttonView == resumePlayAfterLostFocus) {
			if (mMediaControllerCompat != null) {
				Bundle data = new Bundle();
				data.putBoolean("resumePlayAfterLostFocus", isChecked);
				mMediaControllerCompat.sendCommand("setresumePlayAfterLostFocus", data, new ResultReceiver(new Handler()));
			}
		} else if (buttonView == showAudioBarCheckbox) {
			volumeSeekBar.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		} else if (buttonView == pauseOnHeadsetDisconnected) {
			if (mMediaControllerCompat != null) {
				Bundle data = new Bundle();
				data.putBoolean("pauseOnHeadsetDisconnected", isChecked);
				mMediaControllerCompat.sendCommand("setpauseOnHeadsetDisconnected", data, new ResultReceiver(new Handler()));
			}
		} else if (buttonView == shortNotifButton1Checkbox || buttonView == shortNotifButton2Checkbox || buttonView == shortNotifButton3Checkbox || buttonView == shortNotifButton4Checkbox) {
			// At most three notification buttons may be checked. Example: with 1, 2 and 3 checked,
			// checking 4 makes all four true, so 4 is unchecked again; that re-enters this method
			// with isChecked false and sends the three-button state.
			if(shortNotifButton1Checkbox.isChecked() && shortNotifButton2Checkbox.isChecked() && shortNotifButton3Checkbox.isChecked() && shortNotifButton4Checkbox.isChecked() && isChecked) {
				buttonView.setChecked(false);
				return;
			}
			if (mMediaControllerCompat != null) {
				Bundle data = new Bundle();
				data.putBoolean("shortNotifButton1Checkbox", shortNotifButton1Checkbox.isChecked());
				data.putBoolean("shortNotifButton2Checkbox", shortNotifButton2Checkbox.isChecked());
				data.putBoolean("shortNotifButton3Checkbox", shortNotifButton3Checkbox.isChecked());
				data.putBoolean("shortNotifButton4Checkbox", shortNotifButton4Checkbox.isChecked());
				mMediaControllerCompat.sendCommand("shortNotifButton", data, new ResultReceiver(new Handler()));
			}
		} else if (buttonView == equalizerEnabledCheckbox) {
			// The equalizer flag is stored at once because onPause copies useEqualizer from the
			// file rather than from the checkbox.
			SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Activity.MODE_PRIVATE);
			prefs.edit().putBoolean("useEqualizer", equalizerEnabledCheckbox.isChecked()).apply();
			if (equalizerEnabledCheckbox.isChecked()) {
				showEqualizerButton.setVisibility(View.VISIBLE);
				mMediaControllerCompat.sendCommand("equalizerEnabled", null, new ResultReceiver(new Handler()));
			} else {
				showEqualizerButton.setVisibility(View.GONE);
				mMediaControllerCompat.sendCommand("equalizerDisabled", null, new ResultReceiver(new Handler()));
			}
		}
	}

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        if (radioGroup.getId() == R.id.themeRadioGroup) {
            // A theme change restarts the activity: finish triggers onPause, which saves
            // currentTheme, and the new instance applies it in onCreate before its views are
            // built.
            currentTheme = id;
            final Intent intent = new Intent(this, RadioStationsActivity.class);
            finish();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Only the High and Low buttons reorder streams; choosing Custom keeps current stream
            // orders but still redraws and informs the service.
            if (currentQuolity != id) {
                currentQuolity = id;
                if (id == R.id.radioButtonHigh || id == R.id.radioButtonLow) {
                    StationValues.sortBitrates(stationList, id);
                    StationValues.sortBitrates(defstationList.values(), currentQuolity);
                    StationValues.sortBitrates(favourites.values(), currentQuolity);
                    StationValues.sortBitrates(newStationList, currentQuolity);
                }
                adapter.notifyDataSetChanged();
                favouritesChanged();
            }
        }
    }

    /**
     * Builds list rows from stationList. Free builds always show an ad in row 0; the active tab's
     * running request adds a progress row, after the last station for all stations and at the top
     * for favourites and new stations.
     */
    class Adapter extends BaseAdapter implements ListAdapter {
		private RadioStationsActivity m_Activity;
		private LayoutInflater mInflater;
		private ListBitrateOnItemClickListener bitrateItemClickListener;
		public Adapter(RadioStationsActivity activity) {
			super();
			bitrateItemClickListener = new ListBitrateOnItemClickListener();
			m_Activity = activity;
			mInflater = LayoutInflater.from(activity);
		}
		/**
		 * Counts stations plus the ad row and any progress row, minus one for the paid flavor.
		 * Example: a free build with 40 stations while the next page loads gives 40 + 1 + 1 = 42
		 * rows; the paid build gives 41.
		 */
		public int getCount() {
			// stations + ads item (if not paid) + progress item while loading
			return stationList.size()
					+ (1 + (menuAllStationsBtn.getTag() != null
							&& (Boolean) menuAllStationsBtn.getTag()
							&& isGetStationsRequestInProgress ? 1
							: 0)
							+ (menuFavouriteBtn.getTag() != null
							&& (Boolean) menuFavouriteBtn.getTag()
							&& isUpdateFavouritesRequestInProgress ? 1
							: 0)
							+ (menuNewBtn.getTag() != null
							&& (Boolean) menuNewBtn.getTag()
							&& isUpdateNewStationsRequestInProgress ? 1
							: 0) - (Flavors.googleplaypaid.toString()
							.equals(BuildConfig.FLAVOR) ? 1 : 0));

		}
		/**
		 * Rows are looked up by position in stationList, not through getItem or getItemId.
		 */
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Every row inflates one layout holding ad, progress and station sections; getView shows
		 * one of them and hides the rest, so a recycled row must reset each section it may have
		 * shown.
		 */
		class ViewHolder {
			LinearLayout listItem, musicItemLinearLayout, adsItem,
					progressItem;
			TextView adsAppName, adsAppDesc, linkhint, stationName, stationGenre, notRoundClockFlag,
					stationDesc, stationSite, moreDesc, stationNumber;
			Button playBtn, favouriteBtn, editBtn, editNumberButton, bottomFavourite, upFavourite;
			ImageView stationCountry;
			UrlImageView stationImg;
			Spinner bitrateSpinner;
			TextView bitrateText;
			LinearLayout warningLayout;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			final ViewHolder viewHolder;

			// Child views are looked up once per inflated row and kept in its tag; recycled rows
			// reuse them.
			if (convertView == null) {
				rowView = mInflater.inflate(R.layout.music_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.listItem = rowView
						.findViewById(R.id.listItem);
				viewHolder.musicItemLinearLayout = rowView
						.findViewById(R.id.musicItemLinearLayout);
				viewHolder.adsItem = rowView
						.findViewById(R.id.adsItem);
				viewHolder.progressItem = rowView
						.findViewById(R.id.progressItem);
				viewHolder.adsAppName = rowView
						.findViewById(R.id.adsAppName);
				viewHolder.adsAppDesc = rowView
						.findViewById(R.id.adsAppDesc);
				viewHolder.linkhint = rowView
						.findViewById(R.id.linkhint);
				viewHolder.stationName = rowView
						.findViewById(R.id.stationName);
				viewHolder.warningLayout = rowView
						.findViewById(R.id.warningLayout);
				viewHolder.stationGenre = rowView
						.findViewById(R.id.stationGenre);
				viewHolder.notRoundClockFlag = rowView
						.findViewById(R.id.notRoundClock);
				viewHolder.stationDesc = rowView
						.findViewById(R.id.stationDesc);
				viewHolder.stationCountry = rowView
						.findViewById(R.id.stationCountry);
				viewHolder.stationSite = rowView
						.findViewById(R.id.stationSite);
				viewHolder.moreDesc = rowView
						.findViewById(R.id.moreDesc);
				viewHolder.editBtn = rowView
						.findViewById(R.id.editButton1);
				// The edit and favourite buttons call the activity's onClick, which reads the
				// station position from their Bundle tag.
				viewHolder.editBtn.setOnClickListener(m_Activity);
				viewHolder.favouriteBtn = rowView
						.findViewById(R.id.addFavourite);
				viewHolder.favouriteBtn.setOnClickListener(m_Activity);
				viewHolder.bitrateSpinner = rowView
						.findViewById(R.id.bitrate_spinner);
				viewHolder.bitrateText = rowView
						.findViewById(R.id.bitrate_text);
				viewHolder.stationImg = rowView.findViewById(R.id.stationImg);
				viewHolder.stationNumber = rowView.findViewById(R.id.stationNumber);
				viewHolder.editNumberButton = rowView.findViewById(R.id.editNumberButton);
                viewHolder.bottomFavourite = rowView.findViewById(R.id.bottomFavourite);
                viewHolder.upFavourite = rowView.findViewById(R.id.upFavourite);

				rowView.setBackgroundResource(R.drawable.stations_list_item);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}
			
			// Row 0 of a free build is an ad. A new ad is picked only when more than 2 seconds
			// passed since the last change, so quick redraws keep the same ad.
			if (position == 0 && !Flavors.googleplaypaid.toString()
					.equals(BuildConfig.FLAVOR)) {
				boolean changeAdsItem = System.currentTimeMillis()
						- previousAdsTime > 2 * 1000;
				// Server ads are cycled after one built-in promotion. Example with two server ads:
				// state 0 shows a built-in ad and becomes 1; later changes step to 2 (ad 0) and 3
				// (ad 1); from 3 the next change fails the bound check, so a built-in ad shows and
				// the state returns to 1.
				if (SettingsFromServer.getInstance().appAds != null && SettingsFromServer.getInstance().appAds.length > 0
						&& ((previousAdsItemNum == 1 && changeAdsItem)
								|| (previousAdsItemNum >= 2 && !changeAdsItem && previousAdsItemNum - 2 < SettingsFromServer.getInstance().appAds.length) ||
								(previousAdsItemNum >= 2 && changeAdsItem && previousAdsItemNum - 1 < SettingsFromServer.getInstance().appAds.length))) {
					if (changeAdsItem) {
						previousAdsItemNum++;
					}
					AppAds ad = SettingsFromServer.getInstance().appAds[previousAdsItemNum - 2];
					// The main link goes in the row tag and a fallback link in the name tag; the
					// item click handler opens the fallback when no app can open the main one.
					viewHolder.adsItem.setTag(ad.getLink());
					if (ad.getSecondlink() != null) {
						viewHolder.adsAppName.setTag(ad.getSecondlink());
					} else {
						viewHolder.adsAppName.setTag(null);
					}
					if (ad.getLinkhint() != null) {
						viewHolder.linkhint.setText(ad.getLinkhint());
					} else {
						viewHolder.linkhint.setText(R.string.ads_linkhint);
					}
					if (ad.getLinksize() != null) {
						// Sizes and the top margin come from the server as strings and are parsed
						// here; missing ones fall back to 13 sp, 17 sp and a 10 px margin.
						viewHolder.linkhint.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.valueOf(ad.getLinksize()));
					} else {
						viewHolder.linkhint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
					}
					if (ad.getLinkmarginTop() != null) {
						LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(0, Integer.valueOf(ad.getLinkmarginTop()), 0, 0);
						viewHolder.linkhint.setLayoutParams(lp);
					} else {
						LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(0, 10, 0, 0);
						viewHolder.linkhint.setLayoutParams(lp);
					}
					viewHolder.adsAppName.setText(ad.getTitle());
					if (ad.getTitlesize() != null) {
						viewHolder.adsAppName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.valueOf(ad.getTitlesize()));
					} else {
						viewHolder.adsAppName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
					}
					viewHolder.adsAppDesc.setText(ad.getDesc());
					if (ad.getDescsize() != null) {
						viewHolder.adsAppDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.valueOf(ad.getDescsize()));
					} else {
						viewHolder.adsAppDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
					}
					if (ad.getImgurl() != null) {
						viewHolder.stationImg.setDefImage(R.drawable.def_radio_img);
						viewHolder.stationImg.setImage(ad.getImgurl());
						viewHolder.stationImg.setVisibility(View.VISIBLE);
					} else {
						// Without an image URL the picture is cleared and hidden.
						viewHolder.stationImg.setImage(null);
						viewHolder.stationImg.setVisibility(View.GONE);
					}
				} else {
					viewHolder.adsAppDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
					// Without a usable server ad, the parity of the current time picks one of two
					// built-in promotions, and the build flavor decides which links the first one
					// uses.
					if (System.currentTimeMillis() % 2 == 0) {
						if (Flavors.rustore.toString().equals(BuildConfig.FLAVOR)) {
							viewHolder.adsItem.setTag("https://www.rustore.ru/catalog/app/com.example.internetradio.p");
							viewHolder.adsAppName.setTag("https://www.rustore.ru/catalog/app/com.example.internetradio.p");
							viewHolder.linkhint.setText(R.string.ads_linkhint_rustore);
						} else {
							viewHolder.adsItem.setTag("market://details?id=com.example.internetradio.p");
							viewHolder.adsAppName.setTag("https://play.google.com/store/apps/details?id=com.example.internetradio.p");
							viewHolder.linkhint.setText(R.string.ads_linkhint);
						}
						viewHolder.adsAppName.setText(getResources().getString(
								R.string.ads_app_name1));
						viewHolder.adsAppDesc.setText(getResources().getString(
								R.string.ads_app_desc1));
                        viewHolder.stationImg.setDefImage(R.drawable.ic_launcher_new);
                        viewHolder.stationImg.setImage(null);
					} else {
						viewHolder.adsItem.setTag("market://details?id=com.example.alarmclock");
						viewHolder.adsAppName.setTag("https://play.google.com/store/apps/details?id=com.example.alarmclock");
						viewHolder.adsAppName.setText(getResources().getString(
								R.string.ads_app_name2));
						viewHolder.adsAppDesc.setText(getResources().getString(
								R.string.ads_app_desc2));
                        viewHolder.stationImg.setDefImage(R.drawable.ic_launcher_alarmclock);
                        viewHolder.stationImg.setImage(null);
						viewHolder.linkhint.setText(R.string.ads_linkhint);
					}

					viewHolder.linkhint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
					viewHolder.adsAppDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
					viewHolder.adsAppName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
					LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(0, 10, 0, 0);
					viewHolder.linkhint.setLayoutParams(lp);

					// Resets the rotation so the next change moves on to the first server ad.
					previousAdsItemNum = 1;
					viewHolder.stationImg.setVisibility(View.VISIBLE);
				}
				// The time is stamped only on a change, so the 2-second window counts from the
				// last switch.
				if (changeAdsItem) {
					previousAdsTime = System.currentTimeMillis();
				}
				viewHolder.adsItem.setVisibility(View.VISIBLE);
				viewHolder.listItem.setVisibility(View.GONE);
				viewHolder.progressItem.setVisibility(View.GONE);
				viewHolder.musicItemLinearLayout.setBackgroundColor(Color.TRANSPARENT);

				return rowView;
			}

			viewHolder.adsItem.setVisibility(View.GONE);
			viewHolder.listItem.setVisibility(View.VISIBLE);
			viewHolder.musicItemLinearLayout.setBackgroundColor(Color.TRANSPARENT);
			viewHolder.progressItem.setVisibility(View.GONE);

			// pos_ skips the ad row in free builds; pos below also skips a top progress row.
			final int pos_= Flavors.googleplaypaid.toString().equals(BuildConfig.FLAVOR) ? position
					: position - 1;
			// The all-stations progress row sits just after the last station, and only while the
			// list size is a whole number of pages.
			boolean isGetStationsItem = menuAllStationsBtn.getTag() != null
					&& (Boolean) menuAllStationsBtn.getTag()
					&& pos_ == stationList.size()
					&& stationList.size() % countPerRequest == 0;
			boolean isUpdateFavouritesItem = menuFavouriteBtn.getTag() != null
					&& (Boolean) menuFavouriteBtn.getTag()
					&& pos_ == 0
					&& isUpdateFavouritesRequestInProgress;
			boolean isUpdateNewStationsItem = menuNewBtn.getTag() != null
					&& (Boolean) menuNewBtn.getTag()
					&& pos_ == 0
					&& isUpdateNewStationsRequestInProgress;
			if (isGetStationsItem || isUpdateFavouritesItem || isUpdateNewStationsItem) {
				viewHolder.listItem.setVisibility(View.GONE);
				viewHolder.musicItemLinearLayout.setBackgroundColor(Color.TRANSPARENT);
				viewHolder.progressItem.setVisibility(View.VISIBLE);
				ProgressBar progressBarGetList = viewHolder.progressItem.findViewById(R.id.getStationsProgressBar);
				progressBarGetList.getIndeterminateDrawable().setColorFilter(0xffc9fbff, PorterDuff.Mode.MULTIPLY);
				viewHolder.stationImg.setVisibility(View.GONE);
			} else {
				final int pos = menuFavouriteBtn.getTag() != null
						&& (Boolean) menuFavouriteBtn.getTag()
						&& isUpdateFavouritesRequestInProgress
						|| menuNewBtn.getTag() != null
						&& (Boolean) menuNewBtn.getTag()
						&& isUpdateNewStationsRequestInProgress ? pos_ - 1 : pos_;
				// Drawing the last station of a full page asks for the next page. Example: with 40
				// stations, drawing index 39 requests offset 40; if that page brings 25, the size
				// 65 is no longer a multiple of 40 and paging stops.
				if (menuAllStationsBtn.getTag() != null
						&& (Boolean) menuAllStationsBtn.getTag()
						&& !isGetStationsRequestInProgress
						&& pos == stationList.size() - 1
						&& stationList.size() % countPerRequest == 0) {
					getMoreStations();
				}

				viewHolder.stationName.setText(stationList.get(pos).name);

				String genre = stationList.get(pos).genre;
				// A null, empty or single-dash genre hides the genre line.
				if (genre == null || "".equals(stationList.get(pos).genre) || "-".equals(stationList.get(pos).genre)) {
					viewHolder.stationGenre.setVisibility(View.GONE);
					viewHolder.stationGenre.setText(stationList.get(pos).genre);
				} else {
					viewHolder.stationGenre.setText(stationList.get(pos).genre);
					viewHolder.stationGenre.setVisibility(View.VISIBLE);
				}

				if (stationList.get(pos).notRoundClock) {
					viewHolder.notRoundClockFlag.setVisibility(View.VISIBLE);
				} else {
					viewHolder.notRoundClockFlag.setVisibility(View.GONE);
				}

				boolean isWarningForStation = false;
				boolean isUnavailableForStation = false;
				// A stream whose recent failed-check count reaches the server's warning threshold
				// marks the station; reaching the unavailable threshold switches the icon and
				// text.
				if (stationList.get(pos).u_count_last_fail_checks != null) {
					for (int failCount : stationList.get(pos).u_count_last_fail_checks) {
						if (failCount >= SettingsFromServer.getInstance().countLastFailsChecksForWarning) {
							isWarningForStation = true;
						}
						if (failCount >= SettingsFromServer.getInstance().countLastFailsChecksForUnavailable) {
							isUnavailableForStation = true;
						}
					}
				}

				// Stations flagged as not broadcasting round the clock never show the warning.
				if (isWarningForStation && !stationList.get(pos).notRoundClock) {
					viewHolder.warningLayout.setVisibility(View.VISIBLE);
					if (isUnavailableForStation) {
						((ImageView) viewHolder.warningLayout.findViewById(R.id.warningLayoutIcon)).setImageResource(R.drawable.ic_unavailable);
						((TextView) viewHolder.warningLayout.findViewById(R.id.warningLayoutText)).setText(R.string.live_event_cant_replay);
					} else {
						((ImageView) viewHolder.warningLayout.findViewById(R.id.warningLayoutIcon)).setImageResource(R.drawable.ic_warning);
						((TextView) viewHolder.warningLayout.findViewById(R.id.warningLayoutText)).setText(R.string.wfd_weak_network_toast_message);
					}
				} else {
					viewHolder.warningLayout.setVisibility(View.GONE);
				}

				// A description made only of whitespace and dashes counts as empty and is hidden
				// with its more link.
				if (stationList.get(pos).desc == null
						|| "".equals(stationList.get(pos).desc.replaceAll("[\\s-]", ""))) {
					viewHolder.stationDesc.setVisibility(View.GONE);
					viewHolder.moreDesc.setVisibility(View.GONE);
					viewHolder.stationDesc.setText(stationList.get(pos).desc);
				} else {
                    // Descriptions longer than 300 characters on big screens, or 120 otherwise,
                    // are cut and end with three dots, and the more link shows the full text.
                    // Example: a 150-character text on a small screen shows its first 120
                    // characters and the dots.
                    int availableDescLength = Utils.isBigScreen(m_Activity)?300:120;
					if (stationList.get(pos).desc.length() > availableDescLength) {
						viewHolder.moreDesc.setVisibility(View.VISIBLE);
					} else {
						viewHolder.moreDesc.setVisibility(View.GONE);
					}
					String desc = stationList.get(pos).desc;
					if (stationList.get(pos).desc.length() > availableDescLength) {
						desc = stationList.get(pos).desc.substring(0, availableDescLength) + "...";
					}
					viewHolder.stationDesc.setText(desc);
					viewHolder.stationDesc.setVisibility(View.VISIBLE);
				}
                viewHolder.stationImg.setVisibility(View.VISIBLE);
				// A station whose image changed gets its old image cleared once, then the id is
				// reset so later redraws keep the cache.
				if (idOfRefreshedImage == stationList.get(pos).id) {
					viewHolder.stationImg.clearOldImage();
					idOfRefreshedImage = 0;
				}
				viewHolder.stationImg.setDefImage(R.drawable.def_radio_img);
				// The image loads from a path built from the station id, with the default radio
				// picture shown until then.
				viewHolder.stationImg.setImage("/images/i" + stationList.get(pos).id + ".png");
				if (favourites.containsKey(stationList.get(pos).id)) {
					viewHolder.favouriteBtn.setBackgroundResource(getAttrResId(R.attr.listStarFavDrawable));
				} else {
					viewHolder.favouriteBtn.setBackgroundResource(getAttrResId(R.attr.listStarNotFavDrawable));
				}
				if (stationList.get(pos).isMy) {
					viewHolder.editBtn.setVisibility(View.VISIBLE);
				} else {
					viewHolder.editBtn.setVisibility(View.GONE);
				}
				
				// One Bundle tag with the position is shared by the edit and favourite buttons.
				Bundle data = new Bundle();
				data.putInt("pos", pos);
				viewHolder.editBtn.setTag(data);
				viewHolder.favouriteBtn.setTag(data);
				
				if (currentPlyingRadio != null
						&& stationList.get(pos).id == currentPlyingRadio.id) {
					viewHolder.musicItemLinearLayout
							.setBackgroundColor(getAttrData(R.attr.playingRadioBackground));
				} else {
					viewHolder.musicItemLinearLayout
							.setBackgroundColor(Color.TRANSPARENT);
				}
				final TextView stationDescView = viewHolder.stationDesc;
				// A new listener per bind captures this row's position, so a recycled row expands
				// the right description.
				viewHolder.moreDesc.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						stationDescView.setText(stationList.get(pos).desc);
						v.setVisibility(View.GONE);
					}
				});

				// Reorder mode is on while the close-reorder button is visible: number, move-up
				// and move-down controls replace the star and flag, each carrying the position as
				// an Integer tag.
				if (closeReorgBtn.getVisibility() == View.VISIBLE) {
					viewHolder.stationNumber.setVisibility(View.VISIBLE);
					viewHolder.editNumberButton.setVisibility(View.VISIBLE);
					viewHolder.editNumberButton.setTag(pos);
					viewHolder.editNumberButton.setOnClickListener(m_Activity);
					viewHolder.bottomFavourite.setVisibility(View.VISIBLE);
					viewHolder.bottomFavourite.setTag(pos);
					viewHolder.bottomFavourite.setOnClickListener(m_Activity);
					viewHolder.upFavourite.setVisibility(View.VISIBLE);
					viewHolder.upFavourite.setTag(pos);
					viewHolder.upFavourite.setOnClickListener(m_Activity);
					viewHolder.favouriteBtn.setVisibility(View.GONE);
					viewHolder.stationCountry.setVisibility(View.GONE);

					// Shows favouriteOrder, which the move handlers in onClick treat as equal to
					// the row's list position.
					viewHolder.stationNumber.setText("" + stationList.get(pos).favouriteOrder);
				} else {
					viewHolder.stationNumber.setVisibility(View.GONE);
					viewHolder.editNumberButton.setVisibility(View.GONE);
					viewHolder.bottomFavourite.setVisibility(View.GONE);
					viewHolder.upFavourite.setVisibility(View.GONE);
					viewHolder.favouriteBtn.setVisibility(View.VISIBLE);
					// Stations with no country (NO_COUNTRY) show no flag. Column 2 of Countries.countries
					// holds the flag drawable.
					if (stationList.get(pos).country_id != Countries.NO_COUNTRY) {
						viewHolder.stationCountry
								.setImageResource(Countries.countries[stationList.get(pos).country_id][2]);
						viewHolder.stationCountry.setVisibility(View.VISIBLE);
					} else {
						viewHolder.stationCountry.setVisibility(View.GONE);
					}
				}

				// Stations with several streams get a spinner whose labels number streams from 1.
				// Example: bitrates 0 and 128 give 1. 64kbps and 2. 128kbps for a server station,
				// but 1. and 2. 128kbps for one of the user's own.
				if (stationList.get(pos).bitrates.size() > 1) {
					viewHolder.bitrateSpinner.setVisibility(View.VISIBLE);
					viewHolder.bitrateText.setVisibility(View.GONE);

					int number = 1;
					ArrayList<String> bitrates = new ArrayList<>();
					for (int bitrate : stationList.get(pos).bitrates) {
						String label = "" + number + ". ";
						if (!stationList.get(pos).isMy) {
							label = label + (bitrate == 0 ? 64 : bitrate) + "kbps";
						} else {
							if (bitrate != 0) {
								label = label + bitrate + "kbps";
							}
						}
						bitrates.add(label);
						number++;
					}
					ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
							getApplicationContext(), R.layout.countries_spinner_item,
							R.id.country_name, bitrates.toArray(new String[0])) {

						@Override
						public View getDropDownView(int position,
								View rowView, ViewGroup parent) {
							// The open list hides the flag and uses the theme's text and
							// background colors.
							rowView = super
									.getDropDownView(position, rowView, parent);
							View flag = rowView.findViewById(R.id.flag);
							flag.setVisibility(View.GONE);
							TextView tv = rowView
									.findViewById(R.id.country_name);
							tv.setTextColor(getAttrData(R.attr.mainTextColor));
							tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
							parent.setBackgroundColor(getAttrData(R.attr.mainBackgroundColor));

							return rowView;
						}

						@Override
						public View getView(int position, View rowView,
								ViewGroup parent) {

							rowView = super.getView(position, rowView, parent);
							View flag = rowView.findViewById(R.id.flag);
							flag.setVisibility(View.GONE);
							TextView tv = rowView
									.findViewById(R.id.country_name);
							
							LayoutParams lp = new LinearLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
							lp.setMargins(0, 0, 0, 0);
							tv.setLayoutParams(lp);
							
							tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
							rowView.setBackgroundColor(Color.TRANSPARENT);
							tv.setTextColor(getAttrData(R.attr.listGenreTextColor));
							LinearLayout ll = rowView
									.findViewById(R.id.item_layout);
							ll.setPadding(5, 0, 0, 0);
							rowView.findViewById(R.id.high_del).setVisibility(
									View.GONE);
							rowView.findViewById(R.id.low_del).setVisibility(
									View.GONE);


							// station position, read by ListBitrateOnItemClickListener
							rowView.setTag(pos);

							return rowView;
						}
					};

					viewHolder.bitrateSpinner.setAdapter(spinnerArrayAdapter);
					// Selects the entry matching the station's current bitrate; indexOf finds the
					// first stream with that value.
					viewHolder.bitrateSpinner.setSelection(stationList
							.get(pos).bitrates.indexOf(stationList.get(pos).bitrate));
					viewHolder.bitrateSpinner
							.setOnItemSelectedListener(bitrateItemClickListener);
                } else {
					// With one stream or none, the spinner loses its listener and adapter and a
					// text shows the bitrate, left blank when the list is empty or the first
					// bitrate is 0.
					viewHolder.bitrateSpinner.setVisibility(View.GONE);
					viewHolder.bitrateSpinner.setOnItemSelectedListener(null);
					viewHolder.bitrateSpinner.setAdapter(null);
					viewHolder.bitrateText.setVisibility(View.VISIBLE);
					
					String text = "";
					if (stationList.get(pos).bitrates.size() > 0
							&& stationList.get(pos).bitrates.get(0) != 0) {
						text = stationList.get(pos).bitrates.get(0) + "kbps";
					}
					viewHolder.bitrateText.setText(text);
				}

				// Drawing a row in the new-stations tab marks it viewed; past 300 ids the smallest
				// is dropped, then the badge is recounted. Example: adding a 301st id removes the
				// lowest id in the set.
				if (menuNewBtn.getTag() != null && (Boolean) menuNewBtn.getTag()) {
					viewedNewStationsIds.add(stationList.get(pos).id);
					while (viewedNewStationsIds.size() > 300) {
						viewedNewStationsIds.remove(viewedNewStationsIds.first());
					}
					changeNewStationsTabBadge();
				}
			}

			return rowView;
		}
	}

	/**
	 * Switches a station to the chosen stream. The station position comes from the selected view's
	 * tag, set in the spinner adapter's getView; an empty list or an out-of-range position or
	 * stream index is ignored.
	 */
	class ListBitrateOnItemClickListener  implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
								   int position, long id) {
			int pos = (Integer) view.getTag();
			if (stationList == null || stationList.size() == 0 || stationList.size() <= pos) {
				return;
			}
			if (stationList.get(pos).bitrates.size() <= position) {
				return;
			}

			StationValues.changeBitrate(stationList.get(pos), position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}

	/**
	 * Fills the genre spinner from a copy of Genres.genres whose first entry is replaced by the
	 * localized all-genres label, so the shared array is left unchanged.
	 */
	public void updateGenresSpinner() {
		String[] genresWithAll = Arrays.copyOf(Genres.genres, Genres.genres.length);
		genresWithAll[0] = getResources().getString(R.string.all_genres);
		ArrayAdapter<String> genresAdapter = new ArrayAdapter<>(
				RadioStationsActivity.this, R.layout.countries_spinner_item,
				R.id.country_name, genresWithAll) {

			@Override
			public View getDropDownView(int position, View rowView,
										ViewGroup parent) {
				rowView = super.getDropDownView(position, rowView, parent);
				View flag = rowView.findViewById(R.id.flag);
				flag.setVisibility(View.GONE);
				TextView tv = rowView
						.findViewById(R.id.country_name);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
				parent.setBackgroundColor(getAttrData(R.attr.mainBackgroundColor));

				Boolean checked = null;

				CheckBox allItemsCheckbox = rowView.findViewById(R.id.allItemsCheckbox);
				// Entry 0 is styled as the all item, with a checkbox checked only while no genre
				// filter is set.
				if (position == 0) {
					tv.setTextColor(getAttrData(R.attr.topMenuTextColor));
					rowView.setBackgroundColor(getAttrData(R.attr.spinnerAllItemColor));
					allItemsCheckbox.setVisibility(View.VISIBLE);
					checked = currentGenre == 0;
				} else {
					allItemsCheckbox.setVisibility(View.GONE);
					rowView.setBackgroundColor(getAttrData(R.attr.mainBackgroundColor));
					tv.setTextColor(getAttrData(R.attr.mainTextColor));
				}
				if (checked != null) {
					allItemsCheckbox.setChecked(checked);
				}

				return rowView;
			}

			@Override
			public View getView(int position, View rowView,
								ViewGroup parent) {

				// The closed spinner shows plain text in the top menu color, with the flag and
				// delete icons hidden.
				rowView = super.getView(position, rowView, parent);
				View flag = rowView.findViewById(R.id.flag);
				flag.setVisibility(View.GONE);
				TextView tv = rowView
						.findViewById(R.id.country_name);

				rowView.setBackgroundColor(Color.TRANSPARENT);
				tv.setTextColor(getAttrData(R.attr.topMenuTextColor));

				rowView.findViewById(R.id.high_del).setVisibility(View.GONE);
				rowView.findViewById(R.id.low_del).setVisibility(View.GONE);

				LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 0, 0, 0);
				tv.setLayoutParams(lp);
				
				LinearLayout ll = rowView.findViewById(R.id.item_layout);
				ll.setPadding(5, 0, 0, 0);

				return rowView;
			}
		};

		genreSpinner.setAdapter(genresAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the views are inflated with
		// it.
		SharedPreferences prefs_ = getSharedPreferences(APP_PREFERENCES,
				Activity.MODE_PRIVATE);
		if (prefs_.getInt("theme", R.id.radioButtonLight) == R.id.radioButtonLight) {
			currentTheme = R.id.radioButtonLight;
			setTheme(R.style.AppTheme_Light);
		} else if (prefs_.getInt("theme", R.id.radioButtonLight) == R.id.radioButtonSystem) {
			currentTheme = R.id.radioButtonSystem;
			// The system choice follows the night mode flag; when the flag is neither yes nor no,
			// no theme is set here.
			int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			switch (nightModeFlags) {
				case Configuration.UI_MODE_NIGHT_YES:
					setTheme(R.style.AppTheme);
					break;
				case Configuration.UI_MODE_NIGHT_NO:
					setTheme(R.style.AppTheme_Light);
					break;
			}
		} else {
			currentTheme = R.id.radioButtonDark;
			setTheme(R.style.AppTheme);
		}

		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Height in dp decides whether the top buttons can collapse. Example: 1080 px at density
		// 2.625 is about 411 dp, under 500, so the screen counts as small.
		isSmallLandscapeScreen = Math.round(metrics.heightPixels / metrics.density) < 500;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.radio_stations_activity);
		RadioGroup themeRadioGroup = findViewById(R.id.themeRadioGroup);
		// The follow-system theme choice is shown only above API 28.
		if (Build.VERSION.SDK_INT > 28) {
			findViewById(R.id.radioButtonSystem).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.radioButtonSystem).setVisibility(View.GONE);
		}
		themeRadioGroup.check(currentTheme);
		themeRadioGroup.setOnCheckedChangeListener(this);

		SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES,
				Activity.MODE_PRIVATE);
		countryNumber = prefs.getInt("countryNumber", Countries.NO_COUNTRY);

		serverUrlEditText = findViewById(R.id.serverUrl);
		// Non-release builds show a field for overriding the server address; Done copies a
		// non-empty value to both static addresses and hides the keyboard.
		if (SettingsFromServer.getInstance().isReleaseBuild) {
			findViewById(R.id.urlLayout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.urlLayout).setVisibility(View.VISIBLE);
			serverUrlEditText.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) { String url = RadioStationsActivity.this.serverUrlEditText.getEditableText().toString();
                    if (url.length() > 0) {
                        RadioStationsActivity.serviceUrl = url;
                        RadioStationsActivity.serviceUrl1 = url;
                    }
                    serverUrlEditText.clearFocus();
                    InputMethodManager imm = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));
                    imm.hideSoftInputFromWindow(serverUrlEditText.getWindowToken(), 0);
                    return true;
                }
                return false;
            });
			// The saved override is applied at start so requests go to the same server as before.
			String serverUrl_ = prefs.getString("serverUrlEditText", "");
			serverUrlEditText.setText(serverUrl_);
			if (serverUrl_.length() > 0) {
				RadioStationsActivity.serviceUrl = serverUrl_;
				RadioStationsActivity.serviceUrl1 = serverUrl_;
			}
		}

		// The launch intent's extras are handed to the playback service as connection hints.
		mMediaBrowserCompat = new MediaBrowserCompat(RadioStationsActivity.this, new ComponentName(RadioStationsActivity.this, PlayService.class), mMediaBrowserCompatConnectionCallback, getIntent().getExtras());
		previousAdsItemNum = prefs.getInt("previousAdsItemNum", 0);
		previousAdsTime = prefs.getLong("previousAdsTime", 0);

		RadioGroup qualityRG = findViewById(R.id.qualityRadioGroup);
		currentQuolity = prefs.getInt("currentQuolity", R.id.radioButtonLow);
		// A stored quality that is not one of the three quality button ids falls back to Low.
		if (currentQuolity != R.id.radioButtonLow && currentQuolity != R.id.radioButtonHigh && currentQuolity != R.id.radioButtonCustom) {
			currentQuolity = R.id.radioButtonLow;
		}
		qualityRG.check(currentQuolity);
		qualityRG.setOnCheckedChangeListener(this);

		String newStationListJson = prefs.getString("newStationList", "[]");
		// Restores the new stations list and the viewed ids, then puts unviewed stations first,
		// the same order updateNewStationsCallback uses.
		newStationList = new Gson()	.fromJson(newStationListJson, new TypeToken<List<StationValues>>() {}.getType());
		String viewedIdsJson = prefs.getString("viewedNewStationsIds", "[]");
		List<Long> viewedIds = Arrays.asList(new Gson().fromJson(viewedIdsJson, Long[].class));
		viewedNewStationsIds.addAll(viewedIds);
		Collections.sort(newStationList, new Comparator<StationValues>() {
			@Override
			public int compare(StationValues stationValues, StationValues t1) {
				long id = stationValues.id;
				long id1 = t1.id;
				if (!viewedNewStationsIds.contains(id)) {
					id += 10000;
				}
				if (!viewedNewStationsIds.contains(id1)) {
					id1 += 10000;
				}
				return Long.compare(id1, id);
			}
		});

		favourites.clear();
		// Favourites stored as a JSON array get their per-stream lists padded to the number of
		// URLs: scripts and user agents with nulls when empty, failure counts with zeros when
		// empty or of another length.
		if (prefs.contains("favourites")) {
			String favouritesJson = prefs.getString("favourites", null);
			StationValues[] stations = new Gson().fromJson(favouritesJson, StationValues[].class);
			for (StationValues s : stations) {
				favourites.put(s.id, s);
				if (s.dynamicScripts.size() == 0) {
					s.dynamicScripts = new ArrayList<>(Collections.nCopies(s.urls.size(), null));
				}
				if (s.u_count_last_fail_checks.size() == 0 || s.u_count_last_fail_checks.size() != s.urls.size()) {
					s.u_count_last_fail_checks = new ArrayList<>(Collections.nCopies(s.urls.size(), 0));
				}
				if (s.u_user_agents.size() == 0) {
					s.u_user_agents = new ArrayList<>(Collections.nCopies(s.urls.size(), null));
				}
			}
		} else {
			// favourites saved in the older per-key format
			int fav_count = prefs.getInt("favourites_count", 0);
			// Each old favourite i has its own keys; a missing name or URL skips it, and any
			// failure while reading one is logged and skips only that entry.
			if (fav_count > 0) {
				// Dynamic streams are indexed by their id as text so they can be matched with each
				// stream's url_id.
				String dynamicStreamsJson = prefs.getString("dynamicstreams", null);
				HashMap<String, DynamicStream> dynamicStreams = new HashMap<>();
				if (dynamicStreamsJson != null) {
					DynamicStream[] dynamicStreams_ = new Gson().fromJson(dynamicStreamsJson, DynamicStream[].class);
					for (DynamicStream s : dynamicStreams_) {
						dynamicStreams.put("" + s.getId(), s);
					}
				}


				long time = System.currentTimeMillis();
				for (int i = 0; i < fav_count; i++) {
					try {
						StationValues s = new StationValues();
						s.name = prefs.getString("name" + i, null);
						if (s.name == null) {
							continue;
						}
						s.url = prefs.getString("url" + i, null);
						if (s.url == null) {
							continue;
						}
						// The main URL fills index 0 with placeholder bitrate, format, id and
						// script until a matching bitrate entry replaces them.
						s.urls.add(s.url);
						s.bitrates.add(0);
						s.formats.add(null);
						s.streamIds.add(0L);
						s.dynamicScripts.add(null);
						// A missing id becomes i plus the load time, so entries without ids still
						// get distinct keys.
						s.id = prefs.getLong("id" + i, i + time);
						s.genre = prefs.getString("genre" + i, null);
						s.country_id = prefs.getInt("country_id" + i, Countries.NO_COUNTRY);
						s.desc = prefs.getString("desc" + i, null);
						s.site = prefs.getString("site" + i, null);
						s.image = prefs.getString("img" + i, null);
						s.isMy = prefs.getBoolean("isMy" + i, false);
						s.notRoundClock = prefs.getBoolean("notRoundClock" + i, false);
						s.favouriteOrder = prefs.getInt("favouriteOrder" + i, i);

						int bitrate_count = prefs.getInt("bitrates_count" + i, 0);

						s.u_user_agents = new ArrayList<>(Collections.nCopies(bitrate_count, null));
						s.u_count_last_fail_checks = new ArrayList<>(Collections.nCopies(bitrate_count, 0));

						for (int j = 0; j < bitrate_count; j++) {
							// A bitrate stored as text overrides the number: the second
							// space-separated token, with kbps removed, is parsed. Example: 1.
							// 128kbps gives 128; text that fails to parse keeps the numeric value.
							int b = prefs.getInt(i + "bitrate_int" + j, 0);
							String format = prefs.getString(i + "format" + j, null);
							if (prefs.getString(i + "bitrate" + j, null) != null) {
								String bitrate_s = prefs.getString(i + "bitrate" + j, "");
								try {
									b = Integer.parseInt(bitrate_s.split(" ")[1].replace("kbps", "").trim());
								} catch (Exception e) {
									LogWrapper.e("===", "try-catch", e);
								}
							}

							String url = prefs.getString(i + "bitrate_url" + j, null);
							long id = prefs.getLong(i + "url_id" + j, 0);

							// A stream with the main URL updates index 0 and the active stream
							// fields; any other URL is appended as an extra stream.
							if (!s.url.equals(url)) {
								s.urls.add(url);
								s.bitrates.add(b);
								s.formats.add(format);
								s.streamIds.add(id);
								s.dynamicScripts.add(dynamicStreams.containsKey("" + id) ? dynamicStreams.get("" + id) : null);
							} else {
								s.bitrate = b;
								s.bitrates.set(0, b);
								s.format = format;
								s.formats.set(0, format);
								s.urlId = id;
								s.streamIds.set(0, id);
								s.dyncamicScript = dynamicStreams.containsKey("" + id) ? dynamicStreams.get("" + id) : null;
								s.dynamicScripts.set(0, s.dyncamicScript);
							}
						}

						favourites.put(s.id, s);
					} catch (Exception e) {
						LogWrapper.e("===", "try-catch", e);
					}

				}
			}
		}
		// Streams of every favourite are ordered by the restored quality choice.
		StationValues.sortBitrates(favourites.values(), currentQuolity);
		getListView().setSelector(R.drawable.bluesquare_pressed);

		topSpinners = findViewById(R.id.topSpinners);
		countriesSpinner = findViewById(R.id.countries_spinner);
		countriesSpinner.setOnItemSelectedListener(this);
		// Filled below by sortCountriesForSpinner with names in spinner order.
		String[] countryNames = new String[Countries.countries.length];

		// Fills countryRowByPosition and the country names, and returns the spinner position of
		// countryNumber. Position 0 is "all countries".
		int selectedPosition = Countries.sortCountriesForSpinner(countryNumber, this, countryRowByPosition, countryNames, getResources().getString(R.string.all_countries));

		// Application of the Array to the Spinner
		ArrayAdapter<String> countriesAdapter = new ArrayAdapter<>(
                this, R.layout.countries_spinner_item, R.id.country_name, countryNames) {

			@Override
			public View getDropDownView(int position, View rowView,
					ViewGroup parent) {
				// Drop-down rows show a flag for countries and a checkbox for the all-countries
				// entry at position 0.
				LinearLayout ll1 = (LinearLayout) super.getDropDownView(
						position, rowView, parent);
				TextView tv = ll1.findViewById(R.id.country_name);

				View flag = ll1.findViewById(R.id.flag);

				boolean checked = false;

				CheckBox allItemsCheckbox = ll1.findViewById(R.id.allItemsCheckbox);
				if (position != 0) {
					flag.setVisibility(View.VISIBLE);
					// Only real countries have flags. Position 0 has no entry in
					// countryRowByPosition.
					flag.setBackgroundResource(Countries.countries[countryRowByPosition.get(position)][2]);
					allItemsCheckbox.setVisibility(View.GONE);
					ll1.setBackgroundColor(getAttrData(R.attr.mainBackgroundColor));
					tv.setTextColor(getAttrData(R.attr.mainTextColor));
				} else {
					tv.setTextColor(getAttrData(R.attr.topMenuTextColor));
					ll1.setBackgroundColor(getAttrData(R.attr.spinnerAllItemColor));
					allItemsCheckbox.setVisibility(View.VISIBLE);
					flag.setVisibility(View.GONE);
					// The all-countries checkbox is checked only while no country is chosen.
					checked = countryNumber == Countries.NO_COUNTRY;
				}

				if (checked) {
					allItemsCheckbox.setChecked(true);
				} else {
					allItemsCheckbox.setChecked(false);
				}

				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
				parent.setBackgroundColor(getAttrData(R.attr.mainBackgroundColor));

				return (ll1);
			}

			@Override
			public View getView(int position, View rowView,
					ViewGroup parent) {
				LinearLayout ll1 = (LinearLayout) super.getView(position,
						rowView, parent);

				ll1.findViewById(R.id.allItemsCheckbox).setVisibility(View.GONE);

				TextView tv = ll1.findViewById(R.id.country_name);
				ll1.setBackgroundColor(Color.TRANSPARENT);
				tv.setTextColor(getAttrData(R.attr.topMenuTextColor));
				
				LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 0, 0, 0);
				tv.setLayoutParams(lp);
				
				View flag = ll1.findViewById(R.id.flag);
				// The closed spinner shows only a flag for a country and only text for the all
				// entry.
				if (position != 0) {
					flag.setVisibility(View.VISIBLE);
					tv.setVisibility(View.GONE);
					flag.setBackgroundResource(Countries.countries[countryRowByPosition.get(position)][2]);
				} else {
					tv.setVisibility(View.VISIBLE);
					flag.setVisibility(View.GONE);
				}

				ll1.findViewById(R.id.high_del).setVisibility(View.GONE);
				ll1.findViewById(R.id.low_del).setVisibility(View.GONE);
				LinearLayout ll = ll1.findViewById(R.id.item_layout);
				ll.setPadding(5, 0, 0, 0);
				return (ll1);
			}
		};

		countriesSpinner.setAdapter(countriesAdapter);
		// Restores the saved country at the position sortCountriesForSpinner returned.
		countriesSpinner.setSelection(selectedPosition);

		defstationList.clear();

		addBtn = findViewById(R.id.addStationBtn);
		addBtn.setOnClickListener(this);

		reorganizeFavouritesBtn = findViewById(R.id.reorganizeStationList);
		reorganizeFavouritesBtn.setOnClickListener(this);

		closeReorgBtn = findViewById(R.id.closeReorgBtn);
		closeReorgBtn.setOnClickListener(this);

		menuAllIcon = findViewById(R.id.menuAllIcon);
		menuFavouriteIcon = findViewById(R.id.menuFavouriteIcon);
		menuSettingsIcon = findViewById(R.id.menuSettingsIcon);
		menuNewStationsIcon = findViewById(R.id.menuNewStationsIcon);
		menuExitIcon = findViewById(R.id.menuExitIcon);

		menuAllStationsBtn = findViewById(R.id.menu_all_stations);
		menuAllStationsBtn.setOnClickListener(this);
		menuNewBtn = findViewById(R.id.menu_new);
		menuNewBtn.setOnClickListener(this);
		countNewStations = findViewById(R.id.countNewStations);

		menuFavouriteBtn = findViewById(R.id.menu_favourite);
		menuFavouriteBtn.setOnClickListener(this);
		menuSettingsBtn = findViewById(R.id.menu_settings);
		menuSettingsBtn.setOnClickListener(this);
		exitBtn = findViewById(R.id.exitBtn);
		exitBtn.setOnClickListener(this);
		settingsLayout = findViewById(R.id.settingsLayout);

		emailBtn = findViewById(R.id.email);
		emailBtn.setOnClickListener(this);

		syncBtn = findViewById(R.id.sync);
		syncBtn.setOnClickListener(this);
		// Sync needs an account, so its button shows only when an email is stored.
		userEmail = prefs.getString("userEmail", null);
		if (userEmail != null) {
			syncBtn.setVisibility(View.VISIBLE);
		} else {
			syncBtn.setVisibility(View.GONE);
		}
		emailBtn.setText(userEmail != null ? userEmail : getResources().getString(R.string.account_setup_email));

		playBlock = findViewById(R.id.playBlock);
		playButton = findViewById(R.id.playButton);
		playButton.setOnClickListener(this);
		
		recButton = findViewById(R.id.recButton);
		recButton.setOnClickListener(this);
		recTimeChronometer = findViewById(R.id.recordTime);
		recTimeChronometer.setVisibility(View.GONE);

		playName = findViewById(R.id.musicCaption);
		playName.setSelected(true);

		volumeSeekBar = findViewById(R.id.seekBar1);
		volumeSeekBar.setOnSeekBarChangeListener(this);

		findTextView = findViewById(R.id.textFindBtn);
		// Searching from the keyboard clears the cached and shown lists and loads the first page
		// for the typed text.
		findTextView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                stationList.clear();
                defstationList.clear();
                getMoreStations();
                findTextView.clearFocus();
                InputMethodManager imm = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(findTextView.getWindowToken(), 0);
                return true;
            }
            return false;
        });

		findBtn = findViewById(R.id.findBtn);
		findBtn.setOnClickListener(this);

		supportBtn = findViewById(R.id.supBtn);
		supportBtn.setOnClickListener(this);
		lastSupportBtnShowStart = prefs.getLong("lastSupportBtnShowStart", 0);

		closeFindBtn = findViewById(R.id.closeFindBtn);
		closeFindBtn.setOnClickListener(this);

		timerBtn = findViewById(R.id.timerBtn);
		timerBtn.setOnClickListener(this);
		reorganizeFavouritesBtn.setVisibility(View.GONE);

		topButtons = findViewById(R.id.topButtons);
		finderLine = findViewById(R.id.finder_line);
		genreSpinner = findViewById(R.id.genre_spinner);
		genreSpinner.setOnItemSelectedListener(this);

        updateGenresSpinner();

		collapseTopButtonsBtn = findViewById(R.id.collapseTopButtonsBtn);
		collapseTopButtonsBtn.setOnClickListener(this);
		// The collapsed state is restored from its saved tag; collapseTopButtons does nothing on
		// larger screens.
		collapseTopButtonsBtn.setTag(prefs.getString("collapseTopButtonsBtn", null));
		if (collapseTopButtonsBtn.getTag() != null) {
			collapseTopButtons();
		} else {
			expandTopButtons();
		}

		boolean useEqualizer = prefs.getBoolean("useEqualizer", false);

		showEqualizerButton = findViewById(R.id.showEqualizer);
		showEqualizerButton.setOnClickListener(this);
		showEqualizerButton.setVisibility(useEqualizer ? View.VISIBLE : View.GONE);
		showEqualizerButton.setText(prefs.getString("equalizerPresetName", getResources().getString(R.string.custom)));
		// The equalizer checkbox is set before its listener is attached, so restoring it sends no
		// command.
		equalizerEnabledCheckbox = findViewById(R.id.equalizerEnabled);
		equalizerEnabledCheckbox.setChecked(useEqualizer);
		equalizerEnabledCheckbox.setOnCheckedChangeListener(this);

		bufferLayout = findViewById(R.id.bufferLayout);
		boolean auto = prefs.getBoolean("bufferAutoChecked", true);
		bufferLayout.setVisibility(auto ? View.GONE : View.VISIBLE);
		bufferText = findViewById(R.id.bufferText);
		bufferingSeekBar = findViewById(R.id.bufferSeekBar);
		bufferAutoCheckbox = findViewById(R.id.bufferAuto);
        // The buffer checkbox listener is attached first, so restoring a checked state may reset
        // the slider to 2; the saved slider value set below then replaces that.
        bufferAutoCheckbox.setOnCheckedChangeListener(this);
		bufferAutoCheckbox.setChecked(auto);
		int seekValue = prefs.getInt("bufferingSeekBar", 3);
		bufferingSeekBar.setOnSeekBarChangeListener(this);
		bufferingSeekBar.setProgress(seekValue);
		// The label shows the slider value in seconds.
		bufferText.setText(bufferingSeekBar.getProgress() + " "
				+ getResources().getString(R.string.timer_sec));

        boolean focus = prefs.getBoolean("resumePlayAfterLostFocus", true);
        resumePlayAfterLostFocus = findViewById(R.id.resume_after_lost_audio_focus);
        resumePlayAfterLostFocus.setOnCheckedChangeListener(this);
        resumePlayAfterLostFocus.setChecked(focus);

		boolean pause = prefs.getBoolean("pauseOnHeadsetDisconnected", false);
		pauseOnHeadsetDisconnected = findViewById(R.id.pause_on_headset_disconnected);
		pauseOnHeadsetDisconnected.setOnCheckedChangeListener(this);
		pauseOnHeadsetDisconnected.setChecked(pause);

        showAudioBarCheckbox = findViewById(R.id.show_audio_bar);
        showAudioBarCheckbox.setOnCheckedChangeListener(this);
		showAudioBarCheckbox.setChecked(prefs.getBoolean("showAudioBarCheckbox", false));
		volumeSeekBar.setVisibility(showAudioBarCheckbox.isChecked()?View.VISIBLE:View.GONE);

		// When none of the four notification button settings has ever been saved, buttons 2 to 4
		// default to checked and button 1 to unchecked.
		boolean containsCheckboxes = prefs.contains("shortNotifButton1Checkbox") || prefs.contains("shortNotifButton2Checkbox") || prefs.contains("shortNotifButton3Checkbox") || prefs.contains("shortNotifButton4Checkbox");

		shortNotifButton1Checkbox = findViewById(R.id.notif_first_checkbox);
		shortNotifButton1Checkbox.setChecked(prefs.getBoolean("shortNotifButton1Checkbox", false));
		shortNotifButton1Checkbox.setOnCheckedChangeListener(this);

		shortNotifButton2Checkbox = findViewById(R.id.notif_second_checkbox);
		shortNotifButton2Checkbox.setChecked(prefs.getBoolean("shortNotifButton2Checkbox", !containsCheckboxes));
		shortNotifButton2Checkbox.setOnCheckedChangeListener(this);

		shortNotifButton3Checkbox = findViewById(R.id.notif_third_checkbox);
		shortNotifButton3Checkbox.setChecked(prefs.getBoolean("shortNotifButton3Checkbox", !containsCheckboxes));
		shortNotifButton3Checkbox.setOnCheckedChangeListener(this);

		shortNotifButton4Checkbox = findViewById(R.id.notif_forth_checkbox);
		shortNotifButton4Checkbox.setChecked(prefs.getBoolean("shortNotifButton4Checkbox", !containsCheckboxes));
		shortNotifButton4Checkbox.setOnCheckedChangeListener(this);

		// Prepare ListView
		getListView().setSelector(R.drawable.shape_rect_transparent);
		// A zero cache color hint keeps the list from drawing a solid color behind rows while
		// scrolling.
		getListView().setCacheColorHint(0);
		getListView().setVerticalFadingEdgeEnabled(false);

		getListView().setOnItemClickListener(new OnItemClickListener() {
			// Taps on progress rows are ignored. In free builds row 0 opens the ad link; other
			// rows play a station after the same position shifts the adapter uses.
			public void onItemClick(AdapterView<?> av, View v, int pos_, long id) {
				if (v.findViewById(R.id.progressItem) != null
						&& v.findViewById(R.id.progressItem).getVisibility() == View.VISIBLE) {
					return;
				}
				if (!Flavors.googleplaypaid.toString().equals(BuildConfig.FLAVOR)
						&& pos_ == 0) {
					try {
						String tabName = menuFavouriteBtn.getTag() != null
								&& (Boolean) menuFavouriteBtn.getTag() ? "MenuFavourite"
								: "MenuAll";
						// The link is read from the adsItem view found in the activity and logged
						// to analytics with the active tab name.
						Utils.sendActivityEventToAnalytics(mFirebaseAnalytics, tabName, "ads_item", findViewById(R.id.adsItem).getTag().toString());

						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(findViewById(R.id.adsItem).getTag()
											.toString())));
						} catch (ActivityNotFoundException anfe) {
							// When no app can open the main link, the fallback link from the name
							// tag is opened if present.
							if (findViewById(R.id.adsAppName).getTag() != null) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri
										.parse(findViewById(R.id.adsAppName)
												.getTag().toString())));
							}
						}
					} catch (Throwable e) {
						LogWrapper.e("===", "try-catch", e);
					}
				} else {
					// Skips the ad row in free builds, then a top progress row while the active
					// favourites or new-stations request runs.
					final int pos = Flavors.googleplaypaid.toString().equals(BuildConfig.FLAVOR) ? pos_
							: pos_ - 1;
					playRadio(menuFavouriteBtn.getTag() != null
							&& (Boolean) menuFavouriteBtn.getTag()
							&& isUpdateFavouritesRequestInProgress
							|| menuNewBtn.getTag() != null
							&& (Boolean) menuNewBtn.getTag()
							&& isUpdateNewStationsRequestInProgress ? pos - 1 : pos);
				}
			}
		});

		// The adapter is set only after every view it reads exists.
		setListAdapter(adapter = new Adapter(this));

        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        } catch (Throwable ex) {
            LogWrapper.e("===", "try-catch", ex);
            ErrReporter.reportNonFatal(new Exception("Caught in try-catch", ex));
        }

		// Ad setup from the base class, given the main preferences.
		initAd(prefs);
	}

	@Override
	protected void onStart() {
		// Reconnects to the playback service on every start; disconnecting first lets connect
		// begin from a disconnected browser.
		super.onStart();
		mMediaBrowserCompat.disconnect();
        mMediaBrowserCompat.connect();
		// A stations page whose answer was dropped at stop is asked for again.
		if (isGetStationsRequestInProgress) {
			getMoreStations();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Activity.MODE_PRIVATE);
		// Paid builds with favourites open on favourites; otherwise favourites or new stations are
		// rebuilt only when that tab is active.
		if ((Flavors.googleplaypaid.toString().equals(BuildConfig.FLAVOR) && favourites.size() > 0)
				|| (menuFavouriteBtn.getTag() != null
				&& (Boolean) menuFavouriteBtn.getTag()
				)) {
			showFivourites();
		} else if (menuNewBtn.getTag() != null && (Boolean) menuNewBtn.getTag()) {
			showNewStations(true);
		}

		try {
			// The app counts as outdated when the server version exceeds the installed one by more
			// than 0.01. Example: 1.75 against 1.7 differs by 0.05, so it is outdated; a parse
			// failure keeps the previous value.
			isAppLastVersion = Double.parseDouble(SettingsFromServer.getInstance().lastAppVersion)
					- Double.parseDouble(getAppVersionName(this)) > 0.01 ? false : true;
		} catch (Exception e) {
			LogWrapper.e("===", "try-catch", e);
		}

		// uc grows by one in every onPause. The upgrade dialog appears at uc 0, 3, 6 and so on
		// while outdated; otherwise past 35 the rate dialog appears at counts ending in 3 or 9,
		// such as 39 and 43.
		if (prefs.getInt("uc", 0) % 3 == 0 && !isAppLastVersion) {
			new UpgradeAppDialog(this).show();
		} else if (prefs.getInt("uc", 0) > 35 && (prefs.getInt("uc", 0) % 10 == 9 || prefs.getInt("uc", 0) % 10 == 3)) {
			appRateDialog = AppRater.showRateDialog(this);
		}

		// At counts ending in 0 or 5, on Wi-Fi and with a country other than 0, the server is
		// asked about local radio.
		if ((prefs.getInt("uc", 0) % 10 == 0 || prefs.getInt("uc", 0) % 10 == 5) && countryNumber != 0 && Utils.checkWIFIInternetConn(getApplicationContext())) {
			ServerConnector.getInstance().checkLocalRadioAsync(getAppVersionName(this), countryNumber,
                    prefs.getString("APP_INSTALLATION_ID", null));
		}

		if (mMediaControllerCompat == null) {
			CancelableProgressDialog.showProgress(this);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ADD_RADIO_STATION:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();

                    // Builds the station from the add screen's extras; every URL gets a matching
                    // entry in each per-stream list so all lists keep the same length.
                    final StationValues sv = new StationValues();
                    sv.isMy = true;
                    sv.name = extras.getString("name");
                    sv.id = extras.getLong("id", System.currentTimeMillis());

                    final int urlsCount = extras.getInt("urlsCount", 0);
                    JSONArray urls = new JSONArray();
                    JSONArray urlIds = new JSONArray();
                    for (int i = 0; i < urlsCount; i++) {
                        sv.urls.add(extras.getString("url" + i));
                        sv.streamIds.add(extras.getLong("urlid" + i));
                        sv.dynamicScripts.add(null);
                        sv.u_count_last_fail_checks.add(0);
                        sv.u_user_agents.add(null);
                        sv.bitrates.add(0);
                        sv.formats.add(null);

                        urls.put(sv.urls.get(i));
                        urlIds.put(sv.streamIds.get(i));
                    }
                    // The first stream becomes the active one.
                    sv.dyncamicScript = sv.dynamicScripts.get(0);
                    sv.url = sv.urls.get(0);
                    sv.urlId = sv.streamIds.get(0);
                    sv.bitrate = sv.bitrates.get(0);
                    sv.format = sv.formats.get(0);

                    sv.site = extras.getString("site");

                    sv.image = extras.getString("img");
                    sv.desc = extras.getString("desc");
                    int genre_pos = extras.getInt("genre");
                    int country = extras.getInt("countryNumber");

                    sv.country_id = country;
                    // The extra is a position in Genres.genres.
                    sv.genre = Genres.genres[genre_pos];

                    // Empty text fields become null in the station and are left out of the
                    // request.
                    try {
                        JSONObject jsonParam = new JSONObject();
                        jsonParam.put("id", sv.id);
                        if (sv.name != null && !sv.name.equals("")) {
                            jsonParam.put("title", sv.name);
                        } else {
                            sv.name = null;
                        }
                        if (sv.desc != null && !sv.desc.equals("")) {
                            jsonParam.put("desc", sv.desc);
                        } else {
                            sv.desc = null;
                        }
                        // The server gets the genre position plus one, the same shift
                        // getMoreStations uses.
                        jsonParam.put("genre", genre_pos + 1);
                        if (sv.site != null && !sv.site.equals("")) {
                            jsonParam.put("site", sv.site);
                        } else {
                            sv.site = null;
                        }
                        if (sv.image != null && !sv.image.equals("")) {
                            jsonParam.put("img", sv.image);
                        } else {
                            sv.image = null;
                        }
                        jsonParam.put("app", "iradioapp_android");
                        String app_version = "-1";
                        try {
                            app_version = getPackageManager().getPackageInfo(
                                    getPackageName(), 0).versionName;
                        } catch (Exception e) {
                            LogWrapper.e("===", "try-catch", e);
                        }
                        jsonParam.put("v", app_version);
                        jsonParam.put("lang", getApplicationContext().getResources().getConfiguration().locale.getLanguage());
                        jsonParam.put("urls", urls);
                        jsonParam.put("urlIds", urlIds);
                        jsonParam.put("country", country);

                        SharedPreferences prefs = getSharedPreferences(
                                APP_PREFERENCES, Activity.MODE_PRIVATE);

                        jsonParam.put("did", prefs.getString("APP_INSTALLATION_ID", null));

                        if (userEmail != null) {
                            // The email is sent only after conversion by Utils.bytesToString.
                            String emailUser = Utils.bytesToString(userEmail.getBytes(Charset.forName("UTF-8")));
                            jsonParam.put("u", emailUser);
                        }
                        CancelableProgressDialog.showProgress(this);

                        // The station is stored only once the server answers. A JSON answer
                        // replaces the local id and any stream ids it lists by URL; an empty
                        // answer keeps the local id.
                        ServerConnector.getInstance().sendStationToServerAsync(jsonParam.toString(), new com.dalrovex.android.Callback<>() {

                            @Override
                            public void callback(String t) {

                                long oldId = sv.id;
                                if (t != null && t.length() > 0) {
                                    try {
                                        JSONObject json = (JSONObject) new JSONTokener(t).nextValue();

                                        sv.id = json.getLong("id");
                                        JSONObject returnedUrlIds = json.getJSONObject("urlIds");
                                        for (int k = 0; k < sv.urls.size(); k++) {
                                            if (returnedUrlIds.has(sv.urls.get(k))) {
                                                sv.streamIds.set(k, returnedUrlIds.getLong(sv.urls.get(k)));
                                                if (k == 0) {
                                                    sv.urlId = sv.streamIds.get(0);
                                                }
                                            }
                                        }

                                        // If an edited station's image changed, the cached image
                                        // under its old id is deleted and its row is told to
                                        // reload.
                                        if (favourites.get(oldId) != null
                                                && !Utils.equals(favourites.get(oldId).image, sv.image)) {
                                            ImageCache.deleteImageFromCache("/images/i" + oldId + ".png");
                                            idOfRefreshedImage = oldId;
                                        }
                                        // The entry is re-keyed because the map key must equal
                                        // sv.id.
                                        favourites.remove(oldId);
                                        favourites.put(sv.id, sv);
                                        // Signed-in users also upload the whole favourites map;
                                        // the progress dialog closes when that upload answers,
                                        // with an error dialog if it returns no ids.
                                        if (userEmail != null && favourites.size() > 0) {
                                            ServerConnector.getInstance().addFavourites(favourites, getPackageName(), getAppVersionName(getApplicationContext()), userEmail,
                                                    prefs.getString("APP_INSTALLATION_ID", null), ids -> {
                                                        CancelableProgressDialog.hideProgress();
                                                        if (ids == null) {
                                                            new CloseDialog(RadioStationsActivity.this, null).show();
                                                        }
                                                    });
                                        } else {
                                            CancelableProgressDialog.hideProgress();
                                        }
                                    } catch (JSONException e) {
                                        LogWrapper.e("===", "try-catch", e);
                                        if (SettingsFromServer.getInstance().logToACRACaughtErrors) {
                                            ErrReporter.reportNonFatal(new Exception("Caught in try-catch", e));
                                        }
                                        CancelableProgressDialog.hideProgress();
                                    }
                                } else {
                                    favourites.remove(oldId);
                                    favourites.put(sv.id, sv);
                                    CancelableProgressDialog.hideProgress();
                                }
                                // The order is set to the favourites count after the update, so
                                // the station sorts after the others.
                                sv.favouriteOrder = favourites.size();
                                favouritesChanged();
                                menuFavouriteIcon.setBackgroundResource(getAttrResId(R.attr.icMenuStarDrawable));
                                showFivourites();
                            }
                        });
                    } catch (Exception e) {
                        LogWrapper.e("===", "try-catch", e);
                        if (SettingsFromServer.getInstance().logToACRACaughtErrors) {
                            ErrReporter.reportNonFatal(new Exception("Caught in try-catch", e));
                        }
                    }
                }
                break;
            case REQUEST_CODE_EMAIL:
                if (resultCode == RESULT_OK) {
                    // The account picker returns the chosen account's name.
                    String userEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    setEmail(userEmail);
                }
                break;
            case EQUALIZER:
                // The equalizer screen may change the preset; its saved name relabels the button.
                SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Activity.MODE_PRIVATE);
                showEqualizerButton.setText(prefs.getString("equalizerPresetName", getResources().getString(R.string.custom)));
                break;
        }
    }

	/**
	 * Stores the account email in the main preferences and a converted copy in the error-tracking
	 * file, and shows the sync button.
	 */
	private void setEmail(String userEmail) {
		emailBtn.setText(userEmail);
		this.userEmail = userEmail;
		syncBtn.setVisibility(View.VISIBLE);
		SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("userEmail", userEmail);
		ed.commit();
		SharedPreferences prefCrash = getSharedPreferences(APP_PREFERENCES_ERR_TRACK, Activity.MODE_PRIVATE);
		SharedPreferences.Editor edCrash = prefCrash.edit();
		String emailUser = userEmail != null ? Utils.bytesToString(userEmail.getBytes(Charset.forName("UTF-8"))) : null;
		edCrash.putString("userEmail", emailUser).apply();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Responses arriving after the activity stops do not reach it. The favourites and new
		// stations flags are cleared because their callbacks will not run; a stations page still in
		// progress is asked for again in onStart.
		ServerConnector.getInstance().removeCallback(getStationsCallback);
		ServerConnector.getInstance().removeCallback(updateFavouritesCallback);
		ServerConnector.getInstance().removeCallback(syncFavouritesCallback);
		isUpdateFavouritesRequestInProgress = false;
		ServerConnector.getInstance().removeCallback(updateNewStationsCallback);
		isUpdateNewStationsRequestInProgress = false;
		// The callback is removed from the controller set on this activity; the browser
		// disconnects last.
		if (MediaControllerCompat.getMediaController(RadioStationsActivity.this) != null) {
			MediaControllerCompat.getMediaController(RadioStationsActivity.this).unregisterCallback(mMediaControllerCompatCallback);
		}
		mMediaBrowserCompat.disconnect();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Activity.MODE_PRIVATE);
		String currentPlayingRadio = prefs.getString("currentPlyingRadio", null);
		long lastRefreshFavouritesList = prefs.getLong("lastRefreshFavouritesList", 0);
		long lastRefreshNewStationsList = prefs.getLong("lastRefreshNewStationsList", 0);
		String newStationsIds = prefs.getString("newStationsIds", null);
        boolean useEqualizer = prefs.getBoolean("useEqualizer", false);
        String equalizerBands = prefs.getString("equalizerBands", null);
        int equalizerPresetPosition = prefs.getInt("equalizerPresetPosition", 0);
        String equalizerPresetName = prefs.getString("equalizerPresetName", null);
        String currentStationList = prefs.getString("currentStationList", null);
		String APP_INSTALLATION_ID = prefs.getString("APP_INSTALLATION_ID", null);
		int uc = prefs.getInt("uc", 0);
		SharedPreferences.Editor ed = prefs.edit();
		ed.clear();
		// uc counts pauses; onResume and showFivourites schedule prompts by it.
		ed.putInt("uc", uc+1);
		ed.putString("APP_INSTALLATION_ID", APP_INSTALLATION_ID);
		ed.putLong("lastRefreshFavouritesList", lastRefreshFavouritesList);
		ed.putLong("lastRefreshNewStationsList", lastRefreshNewStationsList);
		ed.putString("newStationsIds", newStationsIds);
		ed.putString("viewedNewStationsIds", new Gson().toJson(viewedNewStationsIds.toArray(new Long[0])));
		ed.putInt("previousAdsItemNum", previousAdsItemNum);
		ed.putLong("previousAdsTime", previousAdsTime);
		ed.putLong("lastSupportBtnShowStart", lastSupportBtnShowStart);
        ed.putBoolean("useEqualizer", useEqualizer);
        ed.putString("equalizerPresetName", equalizerPresetName);
        if (equalizerBands != null) {
            ed.putString("equalizerBands", equalizerBands);
        }
        ed.putInt("equalizerPresetPosition", equalizerPresetPosition);
        if (userEmail != null) {
            ed.putString("userEmail", userEmail);
        }
		// Only non-release builds keep the server address override.
		if (!SettingsFromServer.getInstance().isReleaseBuild) {
			ed.putString("serverUrlEditText", serverUrlEditText.getEditableText().toString());
		}
		if (currentPlayingRadio != null) {
			ed.putString("currentPlyingRadio", currentPlayingRadio);
		}
		ed.putString("collapseTopButtonsBtn", collapseTopButtonsBtn.getTag() != null ? collapseTopButtonsBtn.getTag().toString() : null);
		ed.putInt("countryNumber", countryNumber);
		ed.putInt("currentQuolity", currentQuolity);
		ed.putInt("theme", currentTheme);
        ed.putInt("volumeSeekBar", volumeSeekBar.getProgress());
		ed.putInt("bufferingSeekBar", bufferingSeekBar.getProgress());
		ed.putBoolean("bufferAutoChecked", bufferAutoCheckbox.isChecked());
		ed.putBoolean("resumePlayAfterLostFocus", resumePlayAfterLostFocus.isChecked());
		ed.putBoolean("showAudioBarCheckbox", showAudioBarCheckbox.isChecked());
		ed.putBoolean("shortNotifButton1Checkbox", shortNotifButton1Checkbox.isChecked());
		ed.putBoolean("shortNotifButton2Checkbox", shortNotifButton2Checkbox.isChecked());
		ed.putBoolean("shortNotifButton3Checkbox", shortNotifButton3Checkbox.isChecked());
		ed.putBoolean("shortNotifButton4Checkbox", shortNotifButton4Checkbox.isChecked());
		ed.putBoolean("pauseOnHeadsetDisconnected", pauseOnHeadsetDisconnected.isChecked());
        // Favourites are always written as a JSON array, so the older per-key format read in
        // onCreate is gone after the first pause.
        ed.putString("favourites", new Gson().toJson(favourites.values().toArray(new StationValues[0])));
		ed.putString("newStationList", new Gson().toJson(newStationList.toArray(new StationValues[0])));
		ed.putString("currentStationList", currentStationList);
		// The base class adds its own keys before the single commit.
		onPause(ed);
		ed.commit();
		// A rate dialog still open is cancelled when the screen pauses.
		if (appRateDialog != null && appRateDialog.isShowing()) {
			try {
				appRateDialog.cancel();
			} catch (Throwable tt) {
				LogWrapper.e("===", "try-catch", tt);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		|| (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			int volume = volumeSeekBar.getProgress();
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				volume = volume - 10;
			} else {
				volume = volume + 10;
			}
			if (volume < 0) {
				volume = 0;
			}
			if (volume > volumeSeekBar.getMax()) {
				volume = volumeSeekBar.getMax();
			}

            volumeSeekBar.setProgress(volume);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == volumeSeekBar) {
			if (fromUser) {
				Bundle data = new Bundle();
				data.putInt("volume", seekBar.getProgress());
                if (mMediaControllerCompat != null) {
				    mMediaControllerCompat.sendCommand("setVolume", data, new ResultReceiver(new Handler()));
                }
			}
		} else if (seekBar == bufferingSeekBar) {
			bufferText.setText(seekBar.getProgress() + " "
					+ getResources().getString(R.string.timer_sec));
			if (mMediaControllerCompat != null) {
				Bundle data = new Bundle();
				data.putInt("buffering", seekBar.getProgress());
				mMediaControllerCompat.sendCommand("setBuffering", data, new ResultReceiver(new Handler()));
			}
		}
	}

	/**
	 * Pauses through the service and shows the play icon; the false tag tells playRadio() that
	 * nothing is playing.
	 */
	public void stopMusic() {
		if (mMediaControllerCompat != null) {
			mMediaControllerCompat.getTransportControls().pause();
		}
		playButton.setBackgroundResource(getAttrResId(R.attr.icMediaPlayDrawable));
		playButton.setTag(false);
	}

	/**
	 * Toggles: a true tag means playing or buffering, so it pauses; otherwise it plays
	 * currentPlyingRadio.
	 */
	public void playRadio() {
		if (playButton.getTag() != null && (Boolean) playButton.getTag()) {
			playButton.setTag(false);
			stopMusic();
		} else {
			play();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	public void play() {
		// Nothing plays until the media browser has connected.
		if (mMediaControllerCompat == null) {
			return;
		}

		// The station goes as JSON with the current settings, so the service gets them even if no
		// setting command reached it earlier.
		Bundle data = new Bundle();
		data.putString("currentPlyingRadio", new Gson().toJson(currentPlyingRadio));
		data.putBoolean("isAppLastVersion", isAppLastVersion);
		data.putInt("buffering", bufferingSeekBar.getProgress());
		data.putBoolean("resumePlayAfterLostFocus", resumePlayAfterLostFocus.isChecked());
		data.putBoolean("shortNotifButton1Checkbox", shortNotifButton1Checkbox.isChecked());
		data.putBoolean("shortNotifButton2Checkbox", shortNotifButton2Checkbox.isChecked());
		data.putBoolean("shortNotifButton3Checkbox", shortNotifButton3Checkbox.isChecked());
		data.putBoolean("shortNotifButton4Checkbox", shortNotifButton4Checkbox.isChecked());

		String tabName = menuFavouriteBtn.getTag() != null
				&& (Boolean) menuFavouriteBtn.getTag() ? "MenuFavourite"
				: "MenuAll";
		// Recording is offered only for aac, mp3 or ogg streams without a dynamic script.
		if (currentPlyingRadio != null
                && (("aac".equals(currentPlyingRadio.format) || "mp3".equals(currentPlyingRadio.format) || "ogg".equals(currentPlyingRadio.format)) && currentPlyingRadio.dyncamicScript == null)) {
			recButton.setVisibility(View.VISIBLE);
		} else {
			recButton.setVisibility(View.GONE);
		}
		data.putString("tabName", tabName);

        // The saved list is a window around the playing station, taken from the shown list.
        List<StationValues> subList = getSubListForPlayService(stationList);

        SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("currentStationList", new Gson().toJson(subList.toArray(new StationValues[0])));
        ed.apply();

        // The list number lets favouritesChanged know later whether the service plays from
        // favourites.
        if (menuFavouriteBtn.getTag() != null
                && (Boolean) menuFavouriteBtn.getTag()) {
            currentStationListNumber = 1;
        } else if (menuNewBtn.getTag() != null
                && (Boolean) menuNewBtn.getTag()) {
            currentStationListNumber = 2;
        } else {
            currentStationListNumber = 0;
        }
        data.putInt("currentStationListNumber", currentStationListNumber);

		// The media id is fixed. The station and settings travel in the extras.
		mMediaControllerCompat.getTransportControls().playFromMediaId("123", data);
		// The progress icon stays until the service reports a state.
		playBlock.setVisibility(View.VISIBLE);
		playButton.setTag(true);
		playButton.setBackgroundResource(R.drawable.ic_media_progress);

	}

	// window of stations around the playing one, handed to the play service
	private List<StationValues> getSubListForPlayService(List<StationValues> stationList) {
		// Example: a station at 150 gives indexes 50 to 249; at 20 it gives 0 to 219; a station
		// not in the list counts as position 0. The upper end is capped at the list size, and the
		// result is a view of the given list.
		int pos = stationList.indexOf(currentPlyingRadio);
		if (pos == -1) pos = 0;
		int offsetMin = Math.max(pos - 100, 0);
		int offsetMax = Math.min(pos + (offsetMin > 30 ? 100 : 200), stationList.size());
		return stationList.subList(offsetMin, offsetMax);
	}

	public void showToast() {
		// Short centered message that a station cannot be played.
		Toast toast = Toast.makeText(getApplicationContext(), getResources()
				.getString(R.string.can_t_play),
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Applies a bundle from the service: list number, playing station, record state and caption
	 * are applied only when present, while volume is always set.
	 */
	void parseGetData(Bundle data) {
		if (data.containsKey("currentStationListNumber")) {
			currentStationListNumber = data.getInt("currentStationListNumber");
		}
		if (data.getString("currentPlyingRadio") != null) {
			currentPlyingRadio = new Gson().fromJson(data.getString("currentPlyingRadio"), StationValues.class);
		}
        if (currentPlyingRadio != null && (("aac".equals(currentPlyingRadio.format) || "mp3".equals(currentPlyingRadio.format) || "ogg".equals(currentPlyingRadio.format)) && currentPlyingRadio.dyncamicScript == null)) {
            recButton.setVisibility(View.VISIBLE);
        } else {
            recButton.setVisibility(View.GONE);
        }
		// A nonzero record start restarts the chronometer from that base, unless the service also
		// reports a record failure.
		if (data.getLong("recTimeStart") != 0) {
			long recTimeStart = data.getLong("recTimeStart");
			if (!data.getBoolean("recordException")) {
				startRecordChronometer(recTimeStart);
			} else {
				recTimeChronometer.stop();
			}
		}
		if ((currentPlyingRadio != null && currentPlyingRadio.name != null)) {
			playBlock.setVisibility(View.VISIBLE);

			String playNameTmp = currentPlyingRadio.name;
			String songName = data.getString("playSongName");
			// While buffering, the caption becomes, for example, [Buffering 45%] Station - Song,
			// with the percentage left out when absent.
			if (mCurrentState == PlaybackStateCompat.STATE_BUFFERING) {

				String bufferingPercentage = data.getString("getBufferedPercentage");

				playNameTmp = "["
						+ getResources().getString(R.string.buffering)
						+ (bufferingPercentage != null ? (" " + bufferingPercentage + "%") : "")
						+ "] " + currentPlyingRadio.name;

			}
			if (songName != null && songName.trim().length() > 0) {
				playNameTmp = playNameTmp + " - " + songName;
			}
			playName.setText(playNameTmp);
		}
		// A volume of -1 or less means the service has none, and the saved slider value, default
		// 50, is used; a missing key reads as 0.
		int volume = data.getInt("volume") > -1 ? data.getInt("volume")
				: getSharedPreferences(APP_PREFERENCES, Activity.MODE_PRIVATE).getInt("volumeSeekBar", 50);

        volumeSeekBar.setProgress(volume);
	}

	/**
	 * Leaves search mode only if it is open, and reloads the unfiltered first page because the
	 * cache held search results.
	 */
	private void closeFind() {
		if (closeFindBtn.getVisibility() == View.VISIBLE) {
			closeFindBtn.setVisibility(View.GONE);
			findTextView.setVisibility(View.GONE);
			findTextView.setText("");
			defstationList.clear();
			stationList.clear();
			getMoreStations();
		}
	}
	
	/**
	 * Runs only when the service plays from favourites: saves a window of favourites, sorted by
	 * order then name, under currentStationList and sends the currentStationList command with an
	 * empty bundle.
	 */
	void favouritesChanged() {
		if (mMediaControllerCompat != null) {
			if (currentStationListNumber == 1) {
                Bundle data = new Bundle();
                TreeSet<StationValues> sortedFavourites = new TreeSet<>(new Comparator<>() {
					@Override
					public int compare(StationValues stationValues, StationValues t1) {
						if (stationValues.favouriteOrder != t1.favouriteOrder) {
							return stationValues.favouriteOrder - t1.favouriteOrder;
						}
						return stationValues.name.compareTo(t1.name);
					}
				});
				sortedFavourites.addAll(favourites.values());

				List<StationValues> subList = getSubListForPlayService(new ArrayList<>(sortedFavourites));
                SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Activity.MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("currentStationList", new Gson().toJson(subList.toArray(new StationValues[0])));
                ed.apply();
				mMediaControllerCompat.sendCommand("currentStationList", data, new ResultReceiver(new Handler()));
            }
		}
	}

    /**
     * Stores the timer, sets the icon, and sends the value to the service when connected; 0
     * cancels.
     */
    private void setTimerCancel(int timer) {
        timerMin = timer;
        if (timer > 0) {
            timerBtn.setBackgroundResource(getAttrResId(R.attr.icTimerDrawable));
        } else {
            timerBtn.setBackgroundResource(R.drawable.ic_timer_d);
        }
        Bundle data = new Bundle();
        data.putInt("timer", timerMin);
        if (mMediaControllerCompat != null) {
            mMediaControllerCompat.sendCommand("setTimer", data, new ResultReceiver(new Handler()));
        }
    }

	/**
	 * Restarts the chronometer from the given base and switches the button to the stop-recording
	 * icon.
	 */
	private void startRecordChronometer(long recTimeStart) {
		recTimeChronometer.stop();
		recTimeChronometer.setVisibility(View.VISIBLE);
		recTimeChronometer.setBase(recTimeStart);
		recTimeChronometer.start();
		recButton.setBackgroundResource(R.drawable.ic_media_stop_rec);
	}

	/**
	 * Asks the service to record and shows the progress icon until recordStarted arrives; without
	 * a controller it shows an error dialog.
	 */
	private void startRecord() {
		if (mMediaControllerCompat != null) {
			mMediaControllerCompat.sendCommand("startRecord", null, new ResultReceiver(new Handler()));
			recButton.setBackgroundResource(R.drawable.ic_media_progress);
		} else {
			new CloseDialog(RadioStationsActivity.this,
					R.string.unknown_error_message, null).show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the storage request is handled: a grant starts recording, a denial or empty result
		// shows an explanation.
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STOREAGE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRecord();
				}  else {
					new CloseDialog(RadioStationsActivity.this,
							R.string.permission_upload_storage_denied_message, null).show();
				}
				return;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Handles every click the activity listens to, matching the stored view first and then
		// layout ids for list row buttons.
		if (v == timerBtn) {
            final SetTimerDialog dialog = new SetTimerDialog(this);
            dialog.saveBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The timer field text is parsed as an integer.
                    int timer = Integer.parseInt(dialog.timerValue.getText().toString());
                    setTimerCancel(timer);
                    dialog.dismiss();
                }
            });
            dialog.cancelBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTimerCancel(0);
                    dialog.dismiss();
                }
            });
            if (timerMin > 0) {
                dialog.timerValue.setText(""+timerMin);
            }
            dialog.show();
		} else if (v == recButton) {
			// A hidden chronometer and no pending init tag mean nothing is recording, so this
			// press starts one; otherwise it stops recording.
			if (recTimeChronometer.getVisibility() != View.VISIBLE && !"init".equals(recButton.getTag())) {

				// Storage write permission is asked only on API 23 to 28; other versions start at
				// once. The init tag marks a start in progress so another tap takes the stop
				// branch.
				if (Build.VERSION.SDK_INT >= 23
						&& Build.VERSION.SDK_INT < 29) {
						if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
								!= PackageManager.PERMISSION_GRANTED) {
							String[] PERMISSIONS_STORAGE = {
									Manifest.permission.WRITE_EXTERNAL_STORAGE
							};
							// Показать диалоговое окно, запрашивающее разрешение.
							ActivityCompat.requestPermissions(this,
									PERMISSIONS_STORAGE,
									REQUEST_WRITE_EXTERNAL_STOREAGE);
						} else {
							recButton.setTag("init");
							startRecord();
						}
					} else {
						recButton.setTag("init");
						startRecord();
				}

			} else {
				recButton.setTag(null);
				recButton.setBackgroundResource(R.drawable.ic_media_rec);
				recTimeChronometer.stop();
				recTimeChronometer.setVisibility(View.GONE);
				if (mMediaControllerCompat != null) {
					mMediaControllerCompat.sendCommand("stopRecord", null, new ResultReceiver(new Handler()) {
						protected void onReceiveResult(int resultCode, Bundle data) {

							// The service reports a failure or the saved file path, with /Music/
							// as the default path.
							boolean ex = data.getBoolean("recordException", false);
							String path = data.getString("recordFilePath", "/Music/");

							if (ex) {
								new CloseDialog(RadioStationsActivity.this,
										R.string.unknown_error_message, null).show();
							} else {
								String message = String.format(getResources().getString(R.string.filename_has_been_saved), path);
								new CloseDialog(RadioStationsActivity.this,
										message, null).hideTitle().show();
							}
						}
					});
				}
			}
		} else if (v == emailBtn) {
			try {
				// The account picker offers accounts of the two listed types; if it cannot start,
				// a dialog collects an email and a code sent to it.
				Intent intent = AccountPicker.newChooseAccountIntent(new AccountPicker.AccountChooserOptions.Builder()
						.setAllowableAccountsTypes(Arrays.asList("com.google", "com.google.android.legacyimap")).build());
				startActivityForResult(intent, REQUEST_CODE_EMAIL);
			} catch (Throwable th) {

				final EmailDialog dialog = new EmailDialog(RadioStationsActivity.this);
				dialog.show();
				if (userEmail != null) {
					dialog.changeEmail.setVisibility(View.VISIBLE);
					dialog.enterEmail.setVisibility(View.GONE);
				}

				dialog.saveBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						String userEmail = dialog.emailEditText.getEditableText().toString().trim();
						Pattern pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
						Matcher matcher = pattern.matcher(userEmail);
						boolean emailRight = matcher.matches();
						if (emailRight) {
							dialog.enterEmail.setVisibility(View.GONE);
							dialog.enterEmailNote.setVisibility(View.GONE);
							dialog.verifyEmail.setVisibility(View.VISIBLE);
							dialog.emailEditText.setVisibility(View.GONE);
							dialog.verifyEditText.setVisibility(View.VISIBLE);
							dialog.verifyBtn.setVisibility(View.VISIBLE);
							dialog.saveBtn.setVisibility(View.GONE);
							SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Activity.MODE_PRIVATE);
							ServerConnector.getInstance().sendVerifyEmailAsync(getPackageName(),
									getAppVersionName(getApplicationContext()), userEmail,
                                    prefs.getString("APP_INSTALLATION_ID", null));
						} else {
							dialog.wrongEmailNote.setVisibility(View.VISIBLE);
						}
					}
				});
				dialog.verifyBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String verifyCode = dialog.verifyEditText.getEditableText().toString().trim();
						String userEmail = dialog.emailEditText.getEditableText().toString().trim();
						// A blank code shows the wrong-code note without asking the server.
						if (!verifyCode.isBlank()) {
							SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Activity.MODE_PRIVATE);
							ServerConnector.getInstance().sendVerifyCodeAsync(getPackageName(),
									getAppVersionName(getApplicationContext()), userEmail, verifyCode,
                                    prefs.getString("APP_INSTALLATION_ID", null),
									new com.dalrovex.android.Callback<>() {
										@Override
										public void callback(Boolean verified) {
											if (verified) {
												setEmail(userEmail);
												dialog.dismiss();
											} else {
												dialog.wrongCodeNote.setVisibility(View.VISIBLE);
											}
										}
									});
						} else {
							dialog.wrongCodeNote.setVisibility(View.VISIBLE);
						}
					}
				});

			}
		} else if (v == supportBtn) {
			SupportDialog supportDialog = new SupportDialog(this);
			supportDialog.show();
		} else if (v == syncBtn) {
			CancelableProgressDialog.showProgress(this);
			SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Activity.MODE_PRIVATE);
			// Uploads local favourites, then fetches the server's station data for the returned
			// ids; syncFavouritesCallback applies them.
			ServerConnector.getInstance().addFavourites(favourites, getPackageName(),
					getAppVersionName(getApplicationContext()),
					userEmail, prefs.getString("APP_INSTALLATION_ID", null),
					new com.dalrovex.android.Callback<>() {
						@Override
						public void callback(Long[] ids) {
							if (ids != null) {
								ServerConnector.getInstance().getStationsByIds(true, Arrays.asList(ids),
										getPackageName(),
										getAppVersionName(getApplicationContext()),
										userEmail,
										prefs.getString("APP_INSTALLATION_ID", null), syncFavouritesCallback);
							} else {
								CancelableProgressDialog.hideProgress();
								new CloseDialog(RadioStationsActivity.this, null).show();
							}
						}
					});
		} else if (v == collapseTopButtonsBtn) {
			// The collapsed tag switches between the two layouts.
			if ("collapsed".equals(collapseTopButtonsBtn.getTag())) {
				expandTopButtons();
			} else {
				collapseTopButtons();
			}
		} else if (v == closeFindBtn) {
			// Closing search shows the top buttons and rebuilds the active tab; the favourites and
			// all-stations builds also leave search mode through closeFind.
			topButtons.setVisibility(View.VISIBLE);
			if (menuFavouriteBtn.getTag() != null
					&& (Boolean) menuFavouriteBtn.getTag()) {
				showFivourites();
			} else if (menuAllStationsBtn.getTag() != null
					&& (Boolean) menuAllStationsBtn.getTag()) {
				showAllList();
			} else if (menuSettingsBtn.getTag() != null
					&& (Boolean) menuSettingsBtn.getTag()) {
				showSettings();
			} else if (menuNewBtn.getTag() != null && (Boolean) menuNewBtn.getTag()) {
				showNewStations(false);
			}
		} else if (v == findBtn) {
			// The first press opens the search field and hides the other controls; a press while
			// it is open reruns the search.
			if (closeFindBtn.getVisibility() == View.GONE) {
				closeFindBtn.setVisibility(View.VISIBLE);
				findTextView.setVisibility(View.VISIBLE);
				topSpinners.setVisibility(View.GONE);
				topButtons.setVisibility(View.GONE);
				collapseTopButtonsBtn.setVisibility(View.GONE);
				addBtn.setVisibility(View.GONE);
				timerBtn.setVisibility(View.GONE);
				supportBtn.setVisibility(View.GONE);
				reorganizeFavouritesBtn.setVisibility(View.GONE);
			} else {
				stationList.clear();
				defstationList.clear();
				getMoreStations();
			}
		} else if (v == exitBtn) {
			clearMenuColor();
			exitBtn.setBackgroundResource(R.drawable.bottom_line_chosen);
			// Exit pauses, stops the service and closes the screen.
			stopMusic();
			if (mMediaControllerCompat != null) {
				mMediaControllerCompat.getTransportControls().stop();
			}
			finish();
		} else if (v == playButton) {
			playRadio();
		} else if (v.getId() == R.id.addFavourite) {
			final Bundle data = (Bundle) v.getTag();
			final int pos = data.getInt("pos");
			// Adding puts the station last in favourite order and, for signed-in users, uploads
			// the whole map.
			boolean notFavourite = !favourites.containsKey(stationList.get(pos).id);
			if (notFavourite) {
				v.setBackgroundResource(getAttrResId(R.attr.listStarFavDrawable));

				StationValues s = stationList.get(pos);
				s.favouriteOrder = favourites.size();
				favourites.put(stationList.get(pos).id, s);

				if (userEmail != null) {
					SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES,
							Activity.MODE_PRIVATE);
					ServerConnector.getInstance().addFavourites(favourites, getPackageName(),
							getAppVersionName(getApplicationContext()), userEmail,
                            prefs.getString("APP_INSTALLATION_ID", null), null);
				}
                favouritesChanged();
				if (favourites.size() > 0) {
					if (menuFavouriteBtn.getTag() != null
							&& (Boolean) menuFavouriteBtn.getTag()) {
						menuFavouriteIcon.setBackgroundResource(getAttrResId(R.attr.icMenuStarDrawable));
					} else {
						menuFavouriteIcon.setBackgroundResource(getAttrResId(R.attr.icMenuStarDDrawable));
					}
				} else {
					menuFavouriteIcon.setBackgroundResource(R.drawable.ic_menu_star_d);
				}
				v.setTag(data);
				// In the favourites tab the row leaves the shown list at once.
				if (menuFavouriteBtn.getTag() != null
						&& (Boolean) menuFavouriteBtn.getTag()) {
					stationList.remove(pos);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else {
				// Removing asks for confirmation, then renumbers the remaining favourites 0, 1, 2
				// in their current order so orders match list positions again.
				new YesNoDialog(this, new com.dalrovex.android.Callback<>() {
					@Override
					public void callback(String t) {
						v.setBackgroundResource(getAttrResId(R.attr.listStarNotFavDrawable));
						favourites.remove(stationList.get(pos).id);

						TreeSet<StationValues> sortedFavourites = new TreeSet<>(new Comparator<StationValues>() {
							@Override
							public int compare(StationValues stationValues, StationValues t1) {
								if (stationValues.favouriteOrder != t1.favouriteOrder) {
									return stationValues.favouriteOrder - t1.favouriteOrder;
								}
								return stationValues.name.compareTo(t1.name);
							}
						});
						sortedFavourites.addAll(favourites.values());

						int i = 0;
						for (StationValues element : sortedFavourites) {
							element.favouriteOrder = i;
							i++;
						}
						if (userEmail != null) {
							SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES,
									Activity.MODE_PRIVATE);
							// Signed-in users also delete the favourite on the server.
							ServerConnector.getInstance().deleteFavourite(stationList.get(pos).id,
									getPackageName(),
									getAppVersionName(getApplicationContext()), userEmail,
                                    prefs.getString("APP_INSTALLATION_ID", null));
						}
                        favouritesChanged();
                        if (favourites.size() > 0) {
							if (menuFavouriteBtn.getTag() != null
									&& (Boolean) menuFavouriteBtn.getTag()) {
								menuFavouriteIcon.setBackgroundResource(getAttrResId(R.attr.icMenuStarDrawable));
							} else {
								menuFavouriteIcon.setBackgroundResource(getAttrResId(R.attr.icMenuStarDDrawable));
							}

						} else {
							menuFavouriteIcon.setBackgroundResource(R.drawable.ic_menu_star_d);
						}

						v.setTag(data);
						if (menuFavouriteBtn.getTag() != null
								&& (Boolean) menuFavouriteBtn.getTag()) {
							stationList.remove(pos);
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}, null).show();
			}
		} else if (v == menuFavouriteBtn) {
			// Reselecting the active tab does nothing; favourites open only when some exist.
			if (menuFavouriteBtn.getTag() != null
					&& (Boolean) menuFavouriteBtn.getTag()) {
				return;
			}
			if (favourites.size() > 0) {
				// Ad timing from the base class runs before each tab switch.
				setTimerForAd();
				showFivourites();
			}
		} else if (v == menuAllStationsBtn) {
			if (menuAllStationsBtn.getTag() != null
					&& (Boolean) menuAllStationsBtn.getTag()) {
				return;
			}
			setTimerForAd();
			showAllList();
		} else if (v == menuSettingsBtn) {
			if (menuSettingsBtn.getTag() != null
					&& (Boolean) menuSettingsBtn.getTag()) {
				return;
			}
			setTimerForAd();
			showSettings();
		} else if (v == menuNewBtn) {
			if (menuNewBtn.getTag() != null
					&& (Boolean) menuNewBtn.getTag()) {
				return;
			}
			setTimerForAd();
			showNewStations(true);
		} else if (v == addBtn) {
			setTimerForAd();
			startActivityForResult(new Intent(getApplicationContext(), AddRadioStationActivity.class), ADD_RADIO_STATION);
		} else if (v == showEqualizerButton) {
            startActivityForResult(new Intent(getApplicationContext(), EquilizerActivity.class),EQUALIZER);
		} else if (v.getId() == R.id.editButton1) {
			// Editing opens the add screen with the favourite's values under the same keys
			// onActivityResult reads back; a genre not found, or at index 0, is sent as 0.
			Bundle bundle = (Bundle) v.getTag();
			int pos = bundle.getInt("pos");
			StationValues sv = favourites.get(stationList.get(pos).id);
			Intent intent = new Intent(getApplicationContext(), AddRadioStationActivity.class);
			if (sv.name != null) {
				intent.putExtra("name", sv.name);
			}
            intent.putExtra("id", sv.id);

            intent.putExtra("urlsCount", sv.urls.size());
			int i = 0;
			for (String url : sv.urls) {
				intent.putExtra("url" + i, url);
				intent.putExtra("urlid" + i, sv.streamIds.get(i).longValue());
				i++;
			}
			if (sv.site != null) {
				intent.putExtra("site", sv.site);
			}
			if (sv.image != null) {
				intent.putExtra("img", sv.image);
			}
			if (sv.genre != null
					&& Arrays.asList(Genres.genres).indexOf(sv.genre) > 0) {
				intent.putExtra("genre",
						Arrays.asList(Genres.genres).indexOf(sv.genre));
			} else {
				intent.putExtra("genre", 0);
			}
			intent.putExtra("countryNumber", sv.country_id);
			if (sv.desc != null) {
				intent.putExtra("desc", sv.desc);
			}
			startActivityForResult(intent, ADD_RADIO_STATION);
		} else if (v == reorganizeFavouritesBtn) {
			// Reorder mode hides the other controls and shows the close button, whose visibility
			// makes the adapter show move controls.
			addBtn.setVisibility(View.GONE);
			findBtn.setVisibility(View.GONE);
			timerBtn.setVisibility(View.GONE);
			supportBtn.setVisibility(View.GONE);
			reorganizeFavouritesBtn.setVisibility(View.GONE);
			closeReorgBtn.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		} else if (v == closeReorgBtn) {
			// Rebuilding favourites hides the close button and so ends reorder mode.
			showFivourites();
		} else if (v.getId() == R.id.editNumberButton) {
			int pos = (Integer) v.getTag();
            // The dialog is prefilled with the current position; the number entered is the target
            // position.
            final EditorDialog dialog = new EditorDialog(this, ""+pos);
            dialog.saveBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveFavouriteFromPosToPos(pos, Integer.parseInt(dialog.value.getText().toString()));
                    dialog.dismiss();
                }
            });
            dialog.cancelBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
		} else if (v.getId() == R.id.bottomFavourite) {
            int pos = (Integer) v.getTag();
            // Moves one row down or up; moveFavouriteFromPosToPos clamps the target to the list.
            moveFavouriteFromPosToPos(pos, pos+1);
		} else if (v.getId() == R.id.upFavourite) {
            int pos = (Integer) v.getTag();
            moveFavouriteFromPosToPos(pos, pos-1);
		}
	}

    /**
     * On small screens only, puts the top buttons in a 250 by 45 dp box at the right with the main
     * buttons to their left, and marks the button tag collapsed.
     */
    private void collapseTopButtons() {
        if (!isSmallLandscapeScreen) {
            return;
        }
        RelativeLayout.LayoutParams mainButtonsParams = (RelativeLayout.LayoutParams) findViewById(R.id.mainButtons).getLayoutParams();
        mainButtonsParams.addRule(RelativeLayout.LEFT_OF, R.id.topButtons);
        // A rule value of 0 clears the BELOW rule set by expandTopButtons.
        mainButtonsParams.addRule(RelativeLayout.BELOW, 0);
        findViewById(R.id.mainButtons).setLayoutParams(mainButtonsParams);

        RelativeLayout.LayoutParams topButtonsParams = new RelativeLayout.LayoutParams(BitmapUtils.convertDipsToPixels(this, 250), BitmapUtils.convertDipsToPixels(this, 45));
        topButtonsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        topButtonsParams.setMargins(
                BitmapUtils.convertDipsToPixels(this, 3),
                BitmapUtils.convertDipsToPixels(this, 0),
                BitmapUtils.convertDipsToPixels(this, 0),
                BitmapUtils.convertDipsToPixels(this, 0));
        topButtons.setLayoutParams(topButtonsParams);
        topButtons.invalidate();
        topButtons.requestLayout();

        collapseTopButtonsBtn.setTag("collapsed");
        collapseTopButtonsBtn.setBackgroundResource(getAttrResId(R.attr.icExpandDrawable));
    }

    /**
     * Stacks the main buttons below full-width top buttons and clears the tag; unlike collapsing,
     * it runs on every screen size.
     */
    private void expandTopButtons() {
        RelativeLayout.LayoutParams mainButtonsParams = (RelativeLayout.LayoutParams) findViewById(R.id.mainButtons).getLayoutParams();
        mainButtonsParams.addRule(RelativeLayout.LEFT_OF, 0);
        mainButtonsParams.addRule(RelativeLayout.BELOW, R.id.topButtons);
        findViewById(R.id.mainButtons).setLayoutParams(mainButtonsParams);

        RelativeLayout.LayoutParams topButtonsParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        topButtonsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        topButtonsParams.setMargins(
                BitmapUtils.convertDipsToPixels(this, 0),
                BitmapUtils.convertDipsToPixels(this, 0),
                BitmapUtils.convertDipsToPixels(this, 0),
                BitmapUtils.convertDipsToPixels(this, 1));
        topButtons.setLayoutParams(topButtonsParams);
        topButtons.invalidate();
        topButtons.requestLayout();

        collapseTopButtonsBtn.setTag(null);
        collapseTopButtonsBtn.setBackgroundResource(getAttrResId(R.attr.icCollapseDrawable));
    }

    /**
     * Moves a favourite in the favourites list, assuming each row's favouriteOrder equals its
     * position. Example: from 4 to 1 sets it to 1 and raises rows 1 to 3 by one; from 1 to 3 sets
     * it to 3 and lowers rows 3 and 2 by one. The list is then re-sorted by order.
     */
    private void moveFavouriteFromPosToPos(int from, int to) {
        if (to < 0) {
            to = 0;
        }
        if (to > stationList.size() - 1) {
            to = stationList.size() - 1;
        }
        if (from == to) {
            return;
        }

        stationList.get(from).favouriteOrder = to;
        if (to < from) {
            for (int i = to; i < from; i++) {
                stationList.get(i).favouriteOrder++;
            }
        } else {
            for (int i = to; i > from; i--) {
                stationList.get(i).favouriteOrder--;
            }
        }

        TreeSet<StationValues> sortedFavourites = new TreeSet<>(new Comparator<StationValues>() {
            @Override
            public int compare(StationValues stationValues, StationValues t1) {
                if (stationValues.favouriteOrder != t1.favouriteOrder) {
                    return stationValues.favouriteOrder - t1.favouriteOrder;
                }
                return stationValues.name.compareTo(t1.name);
            }
        });
        sortedFavourites.addAll(stationList);
        stationList.clear();
        stationList.addAll(sortedFavourites);
        adapter.notifyDataSetChanged();

        // The service gets the new order if it plays from favourites.
        favouritesChanged();
    }

	/**
	 * Marks every tab inactive with a false tag and resets icons and underlines; callers then mark
	 * their own tab. The favourites icon takes its empty style when there are no favourites.
	 */
	public void clearMenuColor() {
		menuAllStationsBtn.setTag(false);
		menuFavouriteBtn.setTag(false);
		menuSettingsBtn.setTag(false);
		menuNewBtn.setTag(false);
		exitBtn.setTag(false);

		menuAllIcon.setBackgroundResource(getAttrResId(R.attr.icMenuPlayDDrawable));
		if (favourites.size() > 0) {
			menuFavouriteIcon.setBackgroundResource(getAttrResId(R.attr.icMenuStarDDrawable));
		} else {
			menuFavouriteIcon.setBackgroundResource(R.drawable.ic_menu_star_d);
		}
		menuSettingsIcon.setBackgroundResource(getAttrResId(R.attr.icMenuSettingsDDrawable));
		menuNewStationsIcon.setBackgroundResource(getAttrResId(R.attr.icMenuNewStationsDDrawable));
		menuExitIcon.setBackgroundResource(getAttrResId(R.attr.icMenuPowerOffDDrawable));

		menuAllStationsBtn.setBackgroundResource(R.drawable.bottom_line);
		menuFavouriteBtn.setBackgroundResource(R.drawable.bottom_line);
		menuSettingsBtn.setBackgroundResource(R.drawable.bottom_line);
		menuNewBtn.setBackgroundResource(R.drawable.bottom_line);
		exitBtn.setBackgroundResource(R.drawable.bottom_line);
	}

	/**
	 * Resolves a theme attribute to a resource id, used for drawables.
	 */
	private int getAttrResId(int attr) {
		TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(attr, typedValue, true);
		return typedValue.resourceId;
	}

	/**
	 * Resolves a theme attribute to its raw data, used here as a color value.
	 */
	private int getAttrData(int attr) {
		TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(attr, typedValue, true);
		return typedValue.data;
	}

	/**
	 * Shows the all-stations tab from the cached pages without a request of its own.
	 */
	public void showAllList() {
		getListView().setVisibility(View.VISIBLE);
		settingsLayout.setVisibility(View.GONE);
		clearMenuColor();
		menuAllStationsBtn.setTag(true);

		menuAllIcon.setBackgroundResource(getAttrResId(R.attr.icMenuPlayDrawable));
		menuAllStationsBtn.setBackgroundResource(R.drawable.bottom_line_chosen);
		stationList.clear();
		// closeFind runs after stationList is cleared, so when search was open it reloads the
		// first unfiltered page.
		closeFind();
		closeReorgBtn.setVisibility(View.GONE);
		reorganizeFavouritesBtn.setVisibility(View.GONE);
		addBtn.setVisibility(View.VISIBLE);
		findBtn.setVisibility(View.VISIBLE);
		timerBtn.setVisibility(View.VISIBLE);
		supportBtn.setVisibility(View.GONE);
		collapseTopButtonsBtn.setVisibility(isSmallLandscapeScreen ? View.VISIBLE : View.GONE);
		topSpinners.setVisibility(View.VISIBLE);
		genreSpinner.setVisibility(View.VISIBLE);
		finderLine.setVisibility(View.VISIBLE);
		stationList.addAll(defstationList.values());
		// Weight 0 keeps the country spinner at its own width.
		countriesSpinner.setLayoutParams(new LinearLayout.LayoutParams(countriesSpinner.getLayoutParams().width, countriesSpinner.getLayoutParams().height, 0f));
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// Scrolls to the playing station, one row further in free builds for the ad row, or to the
		// top when it is not listed.
		for (int k = 0; k < stationList.size(); k++) {
			if (currentPlyingRadio != null && stationList.get(k).id == currentPlyingRadio.id) {
				int id = Flavors.googleplaypaid.toString().equals(BuildConfig.FLAVOR) ? k
						: k + 1;
				getListView().smoothScrollToPosition(id);
				return;
			}
		}
		getListView().smoothScrollToPosition(0);
	}

	/**
	 * Shows favourites sorted by order then name, and refreshes their server data when the last
	 * refresh is older than the server's interval.
	 */
	public void showFivourites() {
		SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES,
				Activity.MODE_PRIVATE);
		long lastRefreshFavouritesList = prefs.getLong("lastRefreshFavouritesList", 0);
		// Math.abs also triggers a refresh when the clock was set back before the stored time.
		boolean needUpdateFavourites = Math.abs(System.currentTimeMillis() - lastRefreshFavouritesList) > SettingsFromServer.getInstance().updateFavouritesEvery;
		if (needUpdateFavourites) {
			isUpdateFavouritesRequestInProgress = true;
			ServerConnector.getInstance().getStationsByIds(false, favourites.keySet(),
					getPackageName(),
					getAppVersionName(getApplicationContext()), userEmail,
                    prefs.getString("APP_INSTALLATION_ID", null), updateFavouritesCallback);
		}
		getListView().setVisibility(View.VISIBLE);
		settingsLayout.setVisibility(View.GONE);
		closeReorgBtn.setVisibility(View.GONE);
		if (favourites.size() > 1) {
			reorganizeFavouritesBtn.setVisibility(View.VISIBLE);
		}
		timerBtn.setVisibility(View.VISIBLE);
		clearMenuColor();

		menuFavouriteBtn.setTag(true);
		menuFavouriteIcon.setBackgroundResource(getAttrResId(R.attr.icMenuStarDrawable));
		menuFavouriteBtn.setBackgroundResource(R.drawable.bottom_line_chosen);
		addBtn.setVisibility(View.VISIBLE);
		findBtn.setVisibility(View.GONE);
		int uc = prefs.getInt("uc", 0);
		// the support button is shown for 3 days, starting again every 31 days
		boolean needMonthPassed = lastSupportBtnShowStart + (1000L * 60L * 60L * 24L * 31L) < System.currentTimeMillis();
		boolean inShowDays = lastSupportBtnShowStart == 0 || lastSupportBtnShowStart + (1000L * 60L * 60L * 24L * 3L) > System.currentTimeMillis();
		// Only after more than 70 pauses and when the server gives a support link. Example: with a
		// start 2 days ago the button shows; 10 days ago it hides; 32 days ago it shows and the
		// start moves to now.
		if (uc > 70 && (inShowDays || needMonthPassed) && (SettingsFromServer.getInstance().paLink != null || SettingsFromServer.getInstance().yaLink != null)) {
			supportBtn.setVisibility(View.VISIBLE);
			if (needMonthPassed) {
				lastSupportBtnShowStart = System.currentTimeMillis();
			}
		} else {
			supportBtn.setVisibility(View.GONE);
		}
		collapseTopButtonsBtn.setVisibility(isSmallLandscapeScreen ? View.VISIBLE : View.GONE);
		closeFind();
		findViewById(android.R.id.list).setVisibility(View.VISIBLE);
		topSpinners.setVisibility(View.GONE);
		finderLine.setVisibility(View.VISIBLE);
		stationList.clear();
		stationList.addAll(favourites.values());
		TreeSet<StationValues> sortedFavourites = new TreeSet<>(new Comparator<StationValues>() {
			@Override
			public int compare(StationValues stationValues, StationValues t1) {
				if (stationValues.favouriteOrder != t1.favouriteOrder) {
					return stationValues.favouriteOrder - t1.favouriteOrder;
				}
				return stationValues.name.compareTo(t1.name);
			}
		});
		sortedFavourites.addAll(stationList);
		stationList.clear();
		stationList.addAll(sortedFavourites);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		for (int k = 0; k < stationList.size(); k++) {
			if (currentPlyingRadio != null
					&& stationList.get(k).id == currentPlyingRadio.id) {
				int id = Flavors.googleplaypaid.toString().equals(BuildConfig.FLAVOR) ? k
						: k + 1;
				// A top progress row pushes the playing station down one more row.
				id = isUpdateFavouritesRequestInProgress ? id + 1 : id;
				getListView().smoothScrollToPosition(id);
				return;
			}
		}
		getListView().smoothScrollToPosition(0);
	}

    /**
     * Counts stored new station ids not yet viewed. Example: 12 ids with 5 viewed shows 7; when
     * none is left the badge is hidden.
     */
    public void changeNewStationsTabBadge() {
        SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, Activity.MODE_PRIVATE);
        String loadedIds = prefs.getString("newStationsIds", "[]");
        ArrayList<Long> newIds = new ArrayList<>(Arrays.asList(new Gson().fromJson(loadedIds, Long[].class)));
        newIds.removeAll(viewedNewStationsIds);
        if (newIds.isEmpty()) {
            countNewStations.setVisibility(View.GONE);
        } else {
            countNewStations.setVisibility(View.VISIBLE);
            countNewStations.setText(""+newIds.size());
        }
    }

	/**
	 * Shows new stations; a request starts only from a menu tap, when none is running and the list
	 * is empty or older than the server's interval.
	 */
	public void showNewStations(boolean isMenuClicked) {
		SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES,
				Activity.MODE_PRIVATE);
        long lastRefreshNewStationsList = prefs.getLong("lastRefreshNewStationsList", 0);
        boolean needUpdateNewStations = !isUpdateNewStationsRequestInProgress && isMenuClicked &&
                (newStationList.isEmpty() || Math.abs(System.currentTimeMillis() - lastRefreshNewStationsList) > SettingsFromServer.getInstance().updateNewStationsEvery);
        if (needUpdateNewStations) {
            isUpdateNewStationsRequestInProgress = true;
            String loadedIds = prefs.getString("newStationsIds", "[]");
            List<Long> newIds = new Gson().fromJson(loadedIds, new TypeToken<List<Long>>() {}.getType());
            ServerConnector.getInstance().getStationsByIds(false, newIds,
                    getPackageName(),
                    getAppVersionName(getApplicationContext()), userEmail,
                    prefs.getString("APP_INSTALLATION_ID", null), updateNewStationsCallback);
        }

		getListView().setVisibility(View.VISIBLE);
		clearMenuColor();
		closeReorgBtn.setVisibility(View.GONE);

		menuNewBtn.setTag(true);
		menuNewStationsIcon.setBackgroundResource(getAttrResId(R.attr.icMenuNewStationsDrawable));
		menuNewBtn.setBackgroundResource(R.drawable.bottom_line_chosen);
		topSpinners.setVisibility(View.GONE);
		finderLine.setVisibility(View.GONE);
		collapseTopButtonsBtn.setVisibility(isSmallLandscapeScreen ? View.VISIBLE : View.GONE);
		stationList.clear();
        stationList.addAll(newStationList);
		settingsLayout.setVisibility(View.GONE);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		for (int k = 0; k < stationList.size(); k++) {
			if (currentPlyingRadio != null
					&& stationList.get(k).id == currentPlyingRadio.id) {
				int id = Flavors.googleplaypaid.toString().equals(BuildConfig.FLAVOR) ? k
						: k + 1;
				id = isUpdateNewStationsRequestInProgress ? id + 1 : id;
				getListView().smoothScrollToPosition(id);
				return;
			}
		}
		getListView().smoothScrollToPosition(0);
	}

	public void showSettings() {
		getListView().setVisibility(View.GONE);
		clearMenuColor();
		closeReorgBtn.setVisibility(View.GONE);
		menuSettingsBtn.setTag(true);

		menuSettingsIcon.setBackgroundResource(getAttrResId(R.attr.icMenuSettingsDrawable));
		menuSettingsBtn.setBackgroundResource(R.drawable.bottom_line_chosen);
		topSpinners.setVisibility(View.GONE);
		finderLine.setVisibility(View.GONE);
		collapseTopButtonsBtn.setVisibility(isSmallLandscapeScreen ? View.VISIBLE : View.GONE);
		stationList.clear();
		settingsLayout.setVisibility(View.VISIBLE);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Requests the next page; the offset is the number of stations already shown, and the search
	 * text is sent only while the search field is visible.
	 */
	private void getMoreStations() {
		isGetStationsRequestInProgress = true;
		// Redraws first so the progress row appears while the request runs.
		adapter.notifyDataSetChanged();
		String findStr = "";
		if (findTextView.getVisibility() == View.VISIBLE) {
			findStr = findTextView.getEditableText().toString();
		}
		SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES,	Activity.MODE_PRIVATE);
		ServerConnector.getInstance().getStations(countryNumber,
				currentGenre + 1, stationList.size(), findStr,
				getPackageName(),
				getAppVersionName(getApplicationContext()), userEmail,
                prefs.getString("APP_INSTALLATION_ID", null), getStationsCallback);
	}

	@Override
	public void onItemSelected(AdapterView<?> aView, View view, int position,
			long id) {
		if (aView == countriesSpinner) {
            countryNumber = countryRowByPosition.get(position);
            defstationList.clear();
            stationList.clear();
            if (!Flavors.googleplaypaid.toString().equals(BuildConfig.FLAVOR) || (menuAllStationsBtn.getTag() != null
                    && (Boolean)menuAllStationsBtn.getTag()) || favourites.size() == 0) {
                getMoreStations();
                showAllList();
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (stationList.size() > 0) {
                getListView().post(new Runnable() {
                    public void run() {
                        getListView().setSelection(0);
                        View view = getListView().getChildAt(0);
                        if (view != null) {
                            view.requestFocus();
                        }
                    }
                });
            }
        } else if (aView == genreSpinner) {
            // Reselecting the same genre, the initial 0 included, sends no request.
            if (currentGenre == position) return;
            currentGenre = position;

            defstationList.clear();
            stationList.clear();
            getMoreStations();
            if (stationList.size() > 0) {
                getListView().post(new Runnable() {
                    public void run() {
                        getListView().setSelection(0);
                        View view = getListView().getChildAt(0);
                        if (view != null) {
                            view.requestFocus();
                        }
                    }
                });
            }
		}
	}

    @Override
    public void onNothingSelected(AdapterView<?> aView) {
    }
	
	/**
	 * Plays the station at a list position. stopMusic clears the play tag, so playRadio() then
	 * always takes the play branch.
	 */
	private void playRadio(final int pos) {
		stopMusic();
        currentPlyingRadio = stationList.get(pos);
        Utils.incrementPlayCounter(this, stationList.get(pos).id);
        playRadio();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns the installed version name, or -1 when it cannot be read.
	 */
	public static String getAppVersionName(Context context) {
		String app_version = "-1";
		try {
			app_version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			LogWrapper.e("===", "try-catch", e);
		}
		return app_version;
	}

}
