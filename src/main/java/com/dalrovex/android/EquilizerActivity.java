/*
 * Shows an equalizer screen whose seek bars and preset spinner control the equalizer of
 * PlayService. On start a MediaBrowserCompat connects to the service; once connected, the
 * "getEqualizerInfo" reply fills the band and preset fields through refreshEqualizerInfo, and
 * setupEqualizerFxAndUI builds one seek bar row per band plus the spinner. Changes are saved in
 * the shared preferences, as a JSON array of seek bar values and a spinner position, and the
 * service is told with "equalizerSettingsChanged", whose reply refreshes the fields. The UI is
 * built only inside that first reply, so the fields are filled before it reads them.
 */
package com.dalrovex.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dalrovex.internetradio.R;
import com.dalrovex.internetradio.RadioStationsActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EquilizerActivity
		extends Activity {

	/**
	 * Band and preset data last read by refreshEqualizerInfo, from the service's reply or from a
	 * local Equalizer; the arrays are indexed by band number, and the two levels bound every band
	 * in millibels, as the Equalizer API reports them.
	 */
	int[] getCenterFreq;
	int[] getBandLevel;
	String[] getPresetName;
	int getNumberOfPresets;
	int getNumberOfBands;
	int lowerEqualizerBandLevel;
	int upperEqualizerBandLevel;
	private Button closeBtn;

	/**
	 * Created in onCreate and connected again in each onStart; the controller below exists only
	 * after onConnected, so the spinner and seek bar commands depend on a connection having been
	 * made.
	 */
	private MediaBrowserCompat mMediaBrowserCompat;
	MediaControllerCompat mMediaControllerCompat;

	private Spinner equalizerPresetSpinner;
	private LinearLayout mLinearLayout;


	private MediaControllerCompat.Callback mMediaControllerCompatCallback =
			new MediaControllerCompat.Callback() {
				@Override
				public void onSessionEvent(String event, Bundle extras) {
					super.onSessionEvent(event, extras);
				}
			};

	private MediaBrowserCompat.ConnectionCallback mMediaBrowserCompatConnectionCallback =
			new MediaBrowserCompat.ConnectionCallback() {
				@Override
				public void onConnected() {
					super.onConnected();
					// The session token is only usable once connected, which is why the controller
					// is built here rather than in onCreate.
					mMediaControllerCompat = new MediaControllerCompat(EquilizerActivity.this,
							mMediaBrowserCompat.getSessionToken());
					mMediaControllerCompat.registerCallback(mMediaControllerCompatCallback);
					MediaControllerCompat.setMediaController(EquilizerActivity.this,
							mMediaControllerCompat);
					// The UI is built only after this reply arrives; a null reply bundle makes
					// refreshEqualizerInfo fall back to probing a local equalizer.
					mMediaControllerCompat.sendCommand("getEqualizerInfo", null,
							new ResultReceiver(new Handler()) {
								@Override
								protected void onReceiveResult(
										int resultCode, Bundle resultData) {
									refreshEqualizerInfo(resultData);
									setupEqualizerFxAndUI();
								}
							}
					);
				}

				@Override
				public void onConnectionSuspended() {
					super.onConnectionSuspended();
				}

				@Override
				public void onConnectionFailed() {
					super.onConnectionFailed();
				}
			};

	/**
	 * With a bundle, fields come from its keys, and a missing key reads as 0 or null. Without one,
	 * a silent raw clip is played so a MediaPlayer audio session exists, an Equalizer is attached
	 * to it, the saved settings are applied, the same values are read back and both objects are
	 * released.
	 */
	private void refreshEqualizerInfo(Bundle bundle) {
		if (bundle != null) {
			getNumberOfPresets = bundle.getInt("getNumberOfPresets");
			getPresetName = new String[getNumberOfPresets];
			for (short i = 0; i < getNumberOfPresets; i++) {
				getPresetName[i] = bundle.getString("getPresetName" + i);
			}
			getNumberOfBands = bundle.getInt("getNumberOfBands");
			getCenterFreq = new int[getNumberOfBands];
			getBandLevel = new int[getNumberOfBands];
			for (short i = 0; i < getNumberOfBands; i++) {
				getCenterFreq[i] = bundle.getInt("getCenterFreq" + i);
				getBandLevel[i] = bundle.getInt("getBandLevel" + i);
			}
			lowerEqualizerBandLevel = bundle.getInt("lowerEqualizerBandLevel");
			upperEqualizerBandLevel = bundle.getInt("upperEqualizerBandLevel");
		} else {
			MediaPlayer mMediaPlayer =
					MediaPlayer.create(getApplicationContext(), R.raw.minute_of_silence);
			mMediaPlayer.start();
			final Equalizer mEqualizer =
					new Equalizer(1000, mMediaPlayer.getAudioSessionId());
			mEqualizer.setEnabled(true);
			SharedPreferences prefs =
					getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, MODE_PRIVATE);
			// Position 0 is the spinner's custom entry; any other position p selects device preset
			// p - 1, because the custom entry comes first in the spinner list.
			int position = prefs.getInt("equalizerPresetPosition", 0);
			if (position == 0) {
				// The saved array holds seek bar progress values, which are offsets from the
				// lowest level; a missing or shorter array gives 1500 for the uncovered bands.
				// Adding the lower bound turns progress back into a level, e.g. progress 1500 with
				// a range starting at -1500 gives 0 mB.
				int[] mEqualizerBands = new Gson().fromJson(
						prefs.getString("equalizerBands", null), int[].class);
				for (short i = 0; i < mEqualizer.getNumberOfBands(); i++) {
					int value;
					if (mEqualizerBands != null && mEqualizerBands.length > i) {
						value = mEqualizerBands[i];
					} else {
						value = 1500;
					}
					short mLowerEqualizerBandLevel = mEqualizer.getBandLevelRange()[0];
					if (value != 1500) {
						mEqualizer.setBandLevel(i,
								(short) (value + mLowerEqualizerBandLevel));
					} else {
						mEqualizer.setBandLevel(i,
								(short) (value + mLowerEqualizerBandLevel));
					}
				}
			} else {
				mEqualizer.usePreset((short) (position - 1));
			}

			getNumberOfPresets = mEqualizer.getNumberOfPresets();
			getPresetName = new String[getNumberOfPresets];
			for (short i = 0; i < getNumberOfPresets; i++) {
				getPresetName[i] = mEqualizer.getPresetName(i);
			}
			getNumberOfBands = mEqualizer.getNumberOfBands();
			getCenterFreq = new int[getNumberOfBands];
			getBandLevel = new int[getNumberOfBands];
			for (short i = 0; i < getNumberOfBands; i++) {
				getCenterFreq[i] = mEqualizer.getCenterFreq(i);
				getBandLevel[i] = mEqualizer.getBandLevel(i);
			}
			lowerEqualizerBandLevel = mEqualizer.getBandLevelRange()[0];
			upperEqualizerBandLevel = mEqualizer.getBandLevelRange()[1];
			// The probe equalizer and player are released once their values are copied, so no
			// audio session stays open.
			mEqualizer.release();
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the inflated views use it.
		// The stored value is the id of a radio button, with the light one as default; the system
		// choice follows the night-mode bits of the current configuration.
		SharedPreferences settings =
				getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, MODE_PRIVATE);
		if (settings.getInt("theme", R.id.radioButtonLight) == R.id.radioButtonLight) {
			setTheme(R.style.AppTheme_Light);
		} else if (settings.getInt("theme", R.id.radioButtonLight) == R.id.radioButtonSystem) {
			switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
				case Configuration.UI_MODE_NIGHT_YES:
					setTheme(R.style.AppTheme);
					break;
				case Configuration.UI_MODE_NIGHT_NO:
					setTheme(R.style.AppTheme_Light);
					break;
			}
		} else {
			setTheme(R.style.AppTheme);
		}
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_equilizer);

		equalizerPresetSpinner = findViewById(R.id.spinner);


		closeBtn = findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setResult(Activity.RESULT_OK);
						finish();
					}
				});
		// Hardware volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The intent's extras are passed to the browser as root hints for the connection to
		// PlayService.
		mMediaBrowserCompat = new MediaBrowserCompat(this,
				new ComponentName(this, PlayService.class), mMediaBrowserCompatConnectionCallback,
				getIntent().getExtras());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Disconnecting first means connect is always called on a disconnected browser, even when
		// onStart runs again.
		mMediaBrowserCompat.disconnect();
		mMediaBrowserCompat.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The controller is only set once onConnected has run, so the check covers a stop that
		// happens before the connection completed.
		if (MediaControllerCompat.getMediaController(EquilizerActivity.this) != null) {
			MediaControllerCompat.getMediaController(EquilizerActivity.this)
					.unregisterCallback(mMediaControllerCompatCallback);
		}
		mMediaBrowserCompat.disconnect();
	}

	/**
	 * Fills the spinner with a custom entry followed by the getNumberOfPresets preset names, so
	 * position p maps to preset p - 1 as in refreshEqualizerInfo, then restores the saved
	 * position.
	 */
	private void setupPresetSpinner() {
		final List<String> equalizerPresetNames = new ArrayList<>();
		ArrayAdapter<String> presetAdapter = new ArrayAdapter<String>(this,
				R.layout.countries_spinner_item, R.id.country_name, equalizerPresetNames) {
			// Both overrides reuse the country spinner item layout, hiding its flag (and, for the
			// closed view, its two delete views) and taking colors from theme attributes so the
			// text follows the current theme.
			@Override
			public View getDropDownView(
					int position, View convertView, @NonNull ViewGroup parent) {
				View row = super.getDropDownView(position, convertView, parent);
				LinearLayout lView = (LinearLayout) row;

				View viewFlag = lView.findViewById(R.id.flag);
				viewFlag.setVisibility(View.GONE);

				TextView textViewCountries = lView.findViewById(R.id.country_name);
				textViewCountries.setTextColor(getAttrData(R.attr.mainTextColor));
				textViewCountries.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

				parent.setBackgroundColor(getAttrData(R.attr.mainBackgroundColor));
				return row;
			}

			@Override
			public View getView(int position, View convertView, @NonNull ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				LinearLayout lView = (LinearLayout) view;
				lView.findViewById(R.id.flag).setVisibility(View.GONE);
				TextView textViewCountries = lView.findViewById(R.id.country_name);
				lView.setBackgroundColor(Color.TRANSPARENT);
				textViewCountries.setTextColor(
						getAttrData(R.attr.listGenreTextColor));
				lView.findViewById(R.id.high_del).setVisibility(View.GONE);
				lView.findViewById(R.id.low_del).setVisibility(View.GONE);
				textViewCountries.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				return view;
			}
		};
		equalizerPresetNames.add(getResources().getString(R.string.custom));
		for (short i = 0; i < getNumberOfPresets; i++) {
			equalizerPresetNames.add(getPresetName[i]);
		}
		equalizerPresetSpinner.setAdapter(presetAdapter);
		final SharedPreferences prefs =
				getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
		int equalizerPresetPosition = prefs.getInt("equalizerPresetPosition", 0);
		equalizerPresetSpinner.setSelection(equalizerPresetPosition);
		equalizerPresetSpinner.setOnItemSelectedListener(
				new OnItemSelectedListener() {

					@Override
					public void onItemSelected(
							AdapterView<?> parent, View view, int position, long id) {
						// The position and the shown name are both stored; the service is then
						// asked to reapply its settings, and its reply moves each bar, found by
						// the band index it was given as id, to its level minus the lower bound.
						prefs.edit()
								.putInt("equalizerPresetPosition", position)
								.apply();
						prefs.edit()
								.putString(
										"equalizerPresetName", equalizerPresetNames.get(position))
								.apply();
						mMediaControllerCompat.sendCommand("equalizerSettingsChanged", null,
								new ResultReceiver(new Handler()) {
									@Override
									protected void onReceiveResult(
											int resultCode, Bundle resultData) {
										super.onReceiveResult(resultCode, resultData);
										refreshEqualizerInfo(resultData);
										// For example, a level of 300 mB with a lower bound of
										// -1500 sets progress 1800.
										for (short i = 0; i < getNumberOfBands; i++) {
											((SeekBar) findViewById(i)).setProgress(
													getBandLevel[i] - lowerEqualizerBandLevel);
										}
									}
								}
						);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * Resolves a theme attribute to the resource id it refers to, following references.
	 */
	private int getAttrResId(int attr) {
		TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(attr, typedValue, true);
		return typedValue.resourceId;
	}

	/**
	 * Returns the resolved raw data, which for a color attribute is the ARGB value used for the
	 * spinner's text and background.
	 */
	private int getAttrData(int attr) {
		TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(attr, typedValue, true);
		return typedValue.data;
	}

	/**
	 * Adds one seek bar row per band to the layout, in place of the rows of an earlier connection.
	 */
	private void setupEqualizerFxAndUI() {
		mLinearLayout = findViewById(R.id.linearLayoutEqual);
		mLinearLayout.removeAllViews();
		final short mNumberFrequencyBands = (short) getNumberOfBands;
		for (short i = 0; i < mNumberFrequencyBands; i++) {
			final int seek_id = i;
			final LinearLayout seekBarRowLayout = (LinearLayout) LayoutInflater.from(
					EquilizerActivity.this).inflate(
					R.layout.equalizer_seekbar, null);
			SeekBar seekBar = seekBarRowLayout.findViewById(R.id.seekbar);
			TextView lowerEqualizerBandLevelTextView =
					seekBarRowLayout.findViewById(R.id.lower);
			TextView upperEqualizerBandLevelTextView =
					seekBarRowLayout.findViewById(R.id.upper);
			TextView equalizerBandFrequencyTextView =
					seekBarRowLayout.findViewById(R.id.frequency);
			// Center frequencies come in milliHertz and levels in millibels, so dividing by 1000
			// and 100 gives Hz and dB; e.g. 60000 shows as 60 Hz and -1500 as -15 dB, with integer
			// division dropping fractions.
			equalizerBandFrequencyTextView.setText((getCenterFreq[i] / 1000) + " Hz");
			lowerEqualizerBandLevelTextView.setText(lowerEqualizerBandLevel / 100 + " dB");
			upperEqualizerBandLevelTextView.setText(upperEqualizerBandLevel / 100 + " dB");
			// Each bar's id is its band index, which lets the spinner's reply handler look it up
			// with findViewById(i).
			seekBar.setId(i);
			// Progress runs from 0 to upper minus lower, e.g. 3000 for a -1500..1500 mB range, so
			// progress plus lower is the band level.
			seekBar.setMax(upperEqualizerBandLevel - lowerEqualizerBandLevel);
			final SharedPreferences prefs =
					getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
			int[] mEqualizerBands = new Gson().fromJson(
					prefs.getString("equalizerBands", null), int[].class);
			int value;
			if (mEqualizerBands != null && mEqualizerBands.length > i) {
				value = mEqualizerBands[i];
			} else {
				value = 1500;
			}
			// The bar shows the saved progress rather than the level the service reported, and
			// getBandLevel is overwritten to match; bands with no saved value get 1500.
			seekBar.setProgress(value);
			getBandLevel[i] = (short) (
					value + lowerEqualizerBandLevel);
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(
								SeekBar seekBar, int progress, boolean fromUser) {
							// The whole array is read back on each change so values saved by the
							// other bars are kept when this band's entry is written.
							int[] mEqualizerBands_ =
									new int[mNumberFrequencyBands];
							if (prefs.contains("equalizerBands")) {
								mEqualizerBands_ = new Gson().fromJson(
										prefs.getString(
												"equalizerBands", null),
										int[].class);
							} else {
								Arrays.fill(mEqualizerBands_, 1500);
							}

							// The array is saved and the service notified only when the user changed
							// this band's value; a preset shown on the bars leaves it as it was.
							if (fromUser && mEqualizerBands_[seek_id] != seekBar.getProgress()) {
								mEqualizerBands_[seek_id] =
										seekBar.getProgress();
								prefs.edit()
										.putString("equalizerBands",
												new Gson().toJson(mEqualizerBands_))
										.apply();
								mMediaControllerCompat.sendCommand("equalizerSettingsChanged", null,
										new ResultReceiver(new Handler()) {
											@Override
											protected void onReceiveResult(
													int resultCode, Bundle resultData) {
												super.onReceiveResult(resultCode, resultData);
												refreshEqualizerInfo(resultData);
											}
										}
								);
							}

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							// Touching a bar switches to custom settings: position 0 is saved and
							// the spinner moves to the custom entry, which fires the spinner's
							// listener when the selection actually changes.
							prefs.edit()
									.putInt("equalizerPresetPosition", 0)
									.apply();
							equalizerPresetSpinner.setSelection(0);
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
			mLinearLayout.addView(seekBarRowLayout);
			setupPresetSpinner();
		}
	}
}
