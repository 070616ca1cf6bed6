/*
 * Builds a form for creating or editing a radio station (name, description, site, image, genre,
 * country and up to ten stream URLs) and hands the result back to the caller as extras on a result
 * Intent. It also connects to PlayService through MediaBrowserCompat, so any entered URL can be
 * test-played, and it mirrors the service's playback state and volume on a play button and a seek
 * bar. onCreate applies the theme and binds the ten URL rows into parallel lists that are linked
 * by integer tags. It then fills the fields from saved state or from the launching Intent and
 * builds the genre and country spinners. onResume starts the browser connection, onConnected
 * creates the controller, and onClick then either saves, cancels, adds or deletes URL rows, or
 * drives playback.
 */
package com.dalrovex.internetradio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrovex.android.Countries;
import com.dalrovex.android.Genres;
import com.dalrovex.android.PlayService;
import com.dalrovex.android.StationValues;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own click and seek-bar listener; one onClick handles every button by comparing the
 * clicked view against the stored button references.
 */
public class AddRadioStationActivity extends Activity implements
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    private Button saveBtn;
    private Button cancelBtn;
    private Button testPlayBtn1;
    private Button testPlayBtn2;
    private Button testPlayBtn3;
    private Button testPlayBtn4;
    private Button testPlayBtn5;
    private Button testPlayBtn6;
    private Button testPlayBtn7;
    private Button testPlayBtn8;
    private Button testPlayBtn9;
    private Button testPlayBtn10;
    private Button addUrl;
    private EditText stationNameEditText;
    private EditText stationDescEditText;
    private EditText stationImgEditText;
    private EditText stationSiteEditText;
    private Spinner stationGenreSpinner;
    private Spinner countriesSpinner;
    /**
     * Row index into Countries.countries, read from preferences (default Countries.NO_COUNTRY) and
     * overridden by a "countryNumber" Intent extra; it only chooses the spinner's initial
     * selection, while save converts the spinner position back through countryRowByPosition.
     */
    int countryNumber;
    private EditText stationURLEditText1;
    private EditText stationURLEditText2;
    private EditText stationURLEditText3;
    private EditText stationURLEditText4;
    private EditText stationURLEditText5;
    private EditText stationURLEditText6;
    private EditText stationURLEditText7;
    private EditText stationURLEditText8;
    private EditText stationURLEditText9;
    private EditText stationURLEditText10;

    private LinearLayout URLLayout1;
    private LinearLayout URLLayout2;
    private LinearLayout URLLayout3;
    private LinearLayout URLLayout4;
    private LinearLayout URLLayout5;
    private LinearLayout URLLayout6;
    private LinearLayout URLLayout7;
    private LinearLayout URLLayout8;
    private LinearLayout URLLayout9;
    private LinearLayout URLLayout10;

    /**
     * urlsToAddList, layoutsToAddList and btnsTestPlay are parallel: index i in each refers to URL
     * row i (0 to 9); btnsDelete starts at row 1, so its entry j belongs to row j+1 and its tag
     * carries that row index.
     */
    ArrayList<EditText> urlsToAddList;
    ArrayList<LinearLayout> layoutsToAddList;
    ArrayList<Button> btnsTestPlay;
    ArrayList<Button> btnsDelete;
    /**
     * Zero marks a station with no id yet; save then assigns the current time in milliseconds.
     */
    private long stationId;

    /**
     * Spinner position to Countries.countries row, filled by Countries.sortCountriesForSpinner and
     * read by both country adapters and by save.
     */
    HashMap<Integer, Integer> countryRowByPosition = new HashMap<>();

    /**
     * Station being test-played: built from a test-play button's row, or decoded from the
     * service's "getData" reply.
     */
    private StationValues currentPlyingRadio;
    /**
     * Every state change first resets the button to the play icon with tag false, so states not
     * handled below leave it showing play; tag true means playback is active or starting, and
     * playRadio reads it to decide between pausing and playing.
     */
    private MediaControllerCompat.Callback mMediaControllerCompatCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            playButton.setBackgroundResource(getAttrResId(R.attr.icMediaPlayDrawable));
            playButton.setTag(false);

            if (state != null) {
                switch (state.getState()) {
                    case PlaybackStateCompat.STATE_BUFFERING: {
                        mCurrentState = PlaybackStateCompat.STATE_BUFFERING;
                        playButton.setBackgroundResource(getAttrResId(R.attr.icMediaProgressDrawable));
                        playButton.setTag(true);
                        break;
                    }
                    case PlaybackStateCompat.STATE_PLAYING: {
                        mCurrentState = PlaybackStateCompat.STATE_PLAYING;
                        playButton.setBackgroundResource(getAttrResId(R.attr.icMediaPauseDrawable));
                        playButton.setTag(true);
                        break;
                    }
                    case PlaybackStateCompat.STATE_PAUSED: {
                        mCurrentState = PlaybackStateCompat.STATE_PAUSED;
                        break;
                    }
                    case PlaybackStateCompat.STATE_STOPPED: {
                        // A stopped session closes this screen, unlike a pause.
                        finish();
                        break;
                    }
                }
            }
            // After each state change the service is asked for its current station (JSON under
            // "currentPlyingRadio") and volume, so the caption and seek bar follow playback
            // started elsewhere.
            mMediaControllerCompat.sendCommand("getData", null, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultData.getString("currentPlyingRadio") != null)
                        currentPlyingRadio = new Gson().fromJson(resultData.getString("currentPlyingRadio"), StationValues.class);
                    if ((currentPlyingRadio != null) && (currentPlyingRadio.name != null)) {
                        playName.setText(currentPlyingRadio.name);
                        playBlock.setVisibility(View.VISIBLE);
                    }
                    // A negative "volume" in the reply falls back to the saved "volumeSeekBar"
                    // preference, or 50 if that is unset; for example, -1 with no preference sets
                    // the bar to 50.
                    int volume = -1;
                    if ((resultData.getInt("volume")) > -1)
                        volume = resultData.getInt("volume");
                    else volume = getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE).getInt("volumeSeekBar", 50);
                    // If this changes the progress, onProgressChanged fires and sends the value
                    // back to the service as "setVolume".
                    volumeSeekBar.setProgress(volume);
                }
            });
        }
    };
    /**
     * Stays null until onConnected, so play and onProgressChanged check it before use.
     */
    MediaControllerCompat mMediaControllerCompat;
    private int mCurrentState;
    private SeekBar volumeSeekBar;
    private MediaBrowserCompat mMediaBrowserCompat;
    private LinearLayout playBlock;
    private TextView playName;
    private Button playButton;

    /**
     * onConnected builds the controller from the session token and registers the state callback.
     * It attaches the controller to the activity, which is where onPause looks it up, and then
     * runs the callback once with the current state so the UI matches before any change arrives.
     */
    private MediaBrowserCompat.ConnectionCallback mMediaBrowserCompatConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();
            MediaSessionCompat.Token token = mMediaBrowserCompat.getSessionToken();
            mMediaControllerCompat = new MediaControllerCompat(AddRadioStationActivity.this, token);
            mMediaControllerCompat.registerCallback(mMediaControllerCompatCallback);
            MediaControllerCompat.setMediaController(AddRadioStationActivity.this, mMediaControllerCompat);
            mMediaControllerCompatCallback.onPlaybackStateChanged(mMediaControllerCompat.getPlaybackState());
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
     * The theme must be applied before super.onCreate and setContentView. The "theme" preference
     * stores a radio button id: light gives AppTheme_Light, system follows night mode, and any
     * other stored id gives AppTheme.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences.getInt("theme", R.id.radioButtonLight) == R.id.radioButtonLight)
            setTheme(R.style.AppTheme_Light);
        else if (sharedPreferences.getInt("theme", R.id.radioButtonLight) == R.id.radioButtonSystem) {
            // An undefined night mode matches neither case, so no setTheme call is made and the
            // manifest theme stays.
            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    setTheme(R.style.AppTheme);
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    setTheme(R.style.AppTheme_Light);
                    break;
            }
        } else setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_radio_station_activity);
        urlsToAddList = new ArrayList();
        layoutsToAddList = new ArrayList();
        btnsTestPlay = new ArrayList();
        btnsDelete = new ArrayList();

        saveBtn = findViewById(R.id.saveBtn);
        saveBtn.setOnClickListener(this);
        cancelBtn = findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(this);

        playName = findViewById(R.id.musicCaption);
        playBlock = findViewById(R.id.playBlock);
        playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(this);
        volumeSeekBar = findViewById(R.id.seekBar1);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        // The volume bar is hidden unless the "showAudioBarCheckbox" preference is set, but it
        // still works underneath for the volume keys.
        volumeSeekBar.setVisibility(sharedPreferences.getBoolean("showAudioBarCheckbox", false) ? View.VISIBLE : View.GONE);

        countryNumber = sharedPreferences.getInt("countryNumber", Countries.NO_COUNTRY);
        // The launching Intent's extras are passed as root hints; the connection itself only
        // starts in onResume.
        mMediaBrowserCompat = new MediaBrowserCompat(this,
                new ComponentName(this, PlayService.class),
                mMediaBrowserCompatConnectionCallback,
                getIntent().getExtras());

        // Each row is added to its list in row order, so list index equals row number minus one;
        // the delete buttons start at row 2 because row 1 has none.
        URLLayout1 = findViewById(R.id.addUrlLayout1);
        layoutsToAddList.add(URLLayout1);
        addUrl = findViewById(R.id.addUrl);
        addUrl.setOnClickListener(this);
        stationURLEditText1 = findViewById(R.id.stationURLEditText1);
        urlsToAddList.add(stationURLEditText1);
        testPlayBtn1 = findViewById(R.id.testPlay1);
        btnsTestPlay.add(testPlayBtn1);
        URLLayout2 = findViewById(R.id.addUrlLayout2);
        layoutsToAddList.add(URLLayout2);
        Button deleteUrl2 = findViewById(R.id.deleteUrl2);
        btnsDelete.add(deleteUrl2);
        URLLayout3 = findViewById(R.id.addUrlLayout3);
        layoutsToAddList.add(URLLayout3);
        Button deleteUrl3 = findViewById(R.id.deleteUrl3);
        btnsDelete.add(deleteUrl3);
        URLLayout4 = findViewById(R.id.addUrlLayout4);
        layoutsToAddList.add(URLLayout4);
        Button deleteUrl4 = findViewById(R.id.deleteUrl4);
        btnsDelete.add(deleteUrl4);
        URLLayout5 = findViewById(R.id.addUrlLayout5);
        layoutsToAddList.add(URLLayout5);
        Button deleteUrl5 = findViewById(R.id.deleteUrl5);
        btnsDelete.add(deleteUrl5);
        URLLayout6 = findViewById(R.id.addUrlLayout6);
        layoutsToAddList.add(URLLayout6);
        Button deleteUrl6 = findViewById(R.id.deleteUrl6);
        btnsDelete.add(deleteUrl6);
        URLLayout7 = findViewById(R.id.addUrlLayout7);
        layoutsToAddList.add(URLLayout7);
        Button deleteUrl7 = findViewById(R.id.deleteUrl7);
        btnsDelete.add(deleteUrl7);
        URLLayout8 = findViewById(R.id.addUrlLayout8);
        layoutsToAddList.add(URLLayout8);
        Button deleteUrl8 = findViewById(R.id.deleteUrl8);
        btnsDelete.add(deleteUrl8);
        URLLayout9 = findViewById(R.id.addUrlLayout9);
        layoutsToAddList.add(URLLayout9);
        Button deleteUrl9 = findViewById(R.id.deleteUrl9);
        btnsDelete.add(deleteUrl9);
        URLLayout10 = findViewById(R.id.addUrlLayout10);
        layoutsToAddList.add(URLLayout10);
        Button deleteUrl10 = findViewById(R.id.deleteUrl10);
        btnsDelete.add(deleteUrl10);
        stationURLEditText2 = findViewById(R.id.stationURLEditText2);
        urlsToAddList.add(stationURLEditText2);
        testPlayBtn2 = findViewById(R.id.testPlay2);
        btnsTestPlay.add(testPlayBtn2);
        stationURLEditText3 = findViewById(R.id.stationURLEditText3);
        urlsToAddList.add(stationURLEditText3);
        testPlayBtn3 = findViewById(R.id.testPlay3);
        btnsTestPlay.add(testPlayBtn3);
        stationURLEditText4 = findViewById(R.id.stationURLEditText4);
        urlsToAddList.add(stationURLEditText4);
        testPlayBtn4 = findViewById(R.id.testPlay4);
        btnsTestPlay.add(testPlayBtn4);
        stationURLEditText5 = findViewById(R.id.stationURLEditText5);
        urlsToAddList.add(stationURLEditText5);
        testPlayBtn5 = findViewById(R.id.testPlay5);
        btnsTestPlay.add(testPlayBtn5);
        stationURLEditText6 = findViewById(R.id.stationURLEditText6);
        urlsToAddList.add(stationURLEditText6);
        testPlayBtn6 = findViewById(R.id.testPlay6);
        btnsTestPlay.add(testPlayBtn6);
        stationURLEditText7 = findViewById(R.id.stationURLEditText7);
        urlsToAddList.add(stationURLEditText7);
        testPlayBtn7 = findViewById(R.id.testPlay7);
        btnsTestPlay.add(testPlayBtn7);
        stationURLEditText8 = findViewById(R.id.stationURLEditText8);
        urlsToAddList.add(stationURLEditText8);
        testPlayBtn8 = findViewById(R.id.testPlay8);
        btnsTestPlay.add(testPlayBtn8);
        stationURLEditText9 = findViewById(R.id.stationURLEditText9);
        urlsToAddList.add(stationURLEditText9);
        testPlayBtn9 = findViewById(R.id.testPlay9);
        btnsTestPlay.add(testPlayBtn9);
        stationURLEditText10 = findViewById(R.id.stationURLEditText10);
        urlsToAddList.add(stationURLEditText10);
        testPlayBtn10 = findViewById(R.id.testPlay10);
        btnsTestPlay.add(testPlayBtn10);
        // Each URL field's tag holds its Long id, and 0L means none yet; save casts the tag to
        // long, so it must always be a Long.
        for (EditText et : urlsToAddList) {
            et.setTag(0L);
        }
        // Layout tags 0 to 9 are indexes into urlsToAddList, which addOneMoreUrl and
        // onSaveInstanceState use to find a row's field.
        int count = 0;
        for (LinearLayout ll : layoutsToAddList) {
            ll.setTag(count++);
        }
        count = 0;
        // A test-play button's tag is its row index; onClick uses it to read that row's URL.
        for (Button btn : btnsTestPlay) {
            btn.setOnClickListener(this);
            btn.setTag(count++);
        }
        // delete buttons exist only from the second URL row on
        count = 1;
        // deleteUrl2 gets tag 1 and deleteUrl10 gets tag 9, matching the row index in both
        // urlsToAddList and layoutsToAddList.
        for (Button btn : btnsDelete) {
            btn.setOnClickListener(this);
            btn.setTag(count++);
        }

        stationNameEditText = findViewById(R.id.stationNameEditText);
        stationDescEditText = findViewById(R.id.stationDescEditText);
        stationSiteEditText = findViewById(R.id.stationSiteEditText);
        stationImgEditText = findViewById(R.id.stationImgEditText);
        stationGenreSpinner = findViewById(R.id.stationGenreSpinner);
        // Genre spinner reuses the country row layout with the flag hidden; the selected position
        // is an index into Genres.genres and is saved as "genre".
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.countries_spinner_item, R.id.country_name, Genres.genres) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                LinearLayout layout = (LinearLayout) view;
                layout.findViewById(R.id.flag).setVisibility(View.GONE);
                TextView textView1 = layout.findViewById(R.id.country_name);
                // Colors are resolved from this activity's theme through getAttrData rather than
                // taken from the adapter's application context.
                textView1.setTextColor(getAttrData(R.attr.mainTextColor));
                textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                parent.setBackgroundColor(getAttrData(R.attr.mainBackgroundColor));
                return view;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                LinearLayout linear = (LinearLayout) view;
                linear.findViewById(R.id.flag).setVisibility(View.GONE);
                TextView textView1 = linear.findViewById(R.id.country_name);
                linear.setBackgroundColor(Color.TRANSPARENT);
                textView1.setTextColor(getAttrData(R.attr.listGenreTextColor));
                // The closed spinner view also hides the row's two delete icons.
                linear.findViewById(R.id.high_del).setVisibility(View.GONE);
                linear.findViewById(R.id.low_del).setVisibility(View.GONE);
                textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                return view;
            }
        };

        stationGenreSpinner.setAdapter(adapter);
        int urlCount = 0;
        // Saved state takes priority over the Intent, and this branch restores only the station id
        // and URL rows. Row 0 is filled directly and the rest go through addOneMoreUrl; for
        // example, etCount 3 puts et0 in row 0 and et1 and et2 in the first two hidden rows.
        if (savedInstanceState != null) {
            stationId = savedInstanceState.getLong("stationId", 0L);
            urlCount = savedInstanceState.getInt("etCount", 0);
            urlsToAddList.get(0).setText(savedInstanceState.getString("et0"));
            urlsToAddList.get(0).setTag(savedInstanceState.getLong("etid0"));
            for (int i = 1; i < urlCount; i++) {
                addOneMoreUrl(savedInstanceState.getString("et" + i), savedInstanceState.getLong("etid" + i));
            }
        } else {
            // The extra keys match those written by save (id, name, url0…, urlid0…, urlsCount,
            // desc, site, img, genre, countryNumber), so a saved result can be passed back in for
            // editing.
            if ((getIntent() != null) && (getIntent().getExtras() != null)) {
                countryNumber = getIntent().getExtras().getInt("countryNumber", countryNumber);
                stationId = getIntent().getExtras().getLong("id", 0L);
                stationNameEditText.setText(getIntent().getExtras().getString("name"));
                urlsToAddList.get(0).setText(getIntent().getExtras().getString("url0"));
                // A missing "urlid0" reads as 0, which is the same as the "no id yet" tag.
                urlsToAddList.get(0).setTag(getIntent().getExtras().getLong("urlid0"));
                // Missing "urlsCount" reads as 0, which skips the loop and leaves only row 0.
                urlCount = getIntent().getExtras().getInt("urlsCount");
                for (int i = 1; i < urlCount; i++) {
                    addOneMoreUrl(getIntent().getExtras().getString("url" + i), getIntent().getExtras().getLong("urlid" + i));
                }
                stationDescEditText.setText(getIntent().getExtras().getString("desc"));
                stationSiteEditText.setText(getIntent().getExtras().getString("site"));
                stationImgEditText.setText(getIntent().getExtras().getString("img"));
                stationGenreSpinner.setSelection(getIntent().getExtras().getInt("genre"));
            }
        }
        countriesSpinner = findViewById(R.id.stationCountrySpinner);
        // Sized to every Countries.countries row, the same length the sort fills.
        String[] countryNames = new String[Countries.countries.length];
        // Fills countryNames and the position-to-country map. The returned position is then selected.
        int selectedPosition = Countries.sortCountriesForSpinner(countryNumber, this, countryRowByPosition, countryNames, "");
        // Country spinner shows names in the sorted order, with a flag for every position except
        // 0.
        adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.countries_spinner_item, R.id.country_name, countryNames) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                LinearLayout layout = (LinearLayout) view;
                TextView textView = layout.findViewById(R.id.country_name);
                View flagView = layout.findViewById(R.id.flag);
                // Position 0 has no country in countryRowByPosition lookups, so it shows no flag.
                // Every other position maps to a Countries.countries row, whose column 2 is a flag
                // drawable.
                if (position != 0) {
                    flagView.setVisibility(View.VISIBLE);
                    flagView.setBackgroundResource(Countries.countries[countryRowByPosition.get(position)][2]);
                } else {
                    flagView.setVisibility(View.GONE);
                }

                textView.setTextColor(getAttrData(R.attr.mainTextColor));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                parent.setBackgroundColor(getAttrData(R.attr.mainBackgroundColor));
                return view;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                LinearLayout linear = (LinearLayout) view;
                // The closed view hides the checkbox and delete icons and narrows the left
                // padding.
                linear.findViewById(R.id.allItemsCheckbox).setVisibility(View.GONE);
                TextView textView = linear.findViewById(R.id.country_name);
                linear.setBackgroundColor(Color.TRANSPARENT);
                textView.setTextColor(getAttrData(R.attr.listGenreTextColor));
                View flagView = linear.findViewById(R.id.flag);
                if (position != 0) {
                    flagView.setVisibility(View.VISIBLE);
                    flagView.setBackgroundResource(Countries.countries[countryRowByPosition.get(position)][2]);
                } else {
                    flagView.setVisibility(View.GONE);
                }
                linear.findViewById(R.id.high_del).setVisibility(View.GONE);
                linear.findViewById(R.id.low_del).setVisibility(View.GONE);
                linear.findViewById(R.id.item_layout).setPadding(5, 0, 0, 0);
                return view;
            }
        };
        countriesSpinner.setAdapter(adapter);
        countriesSpinner.setSelection(selectedPosition);
    }

    /**
     * Resolves a theme attribute, following references, to a resource id; used for the play, pause
     * and progress drawables.
     */
    private int getAttrResId(int attrId) {
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(attrId, outValue, true);
        return outValue.resourceId;
    }

    /**
     * Resolves a theme attribute to its raw data, which for a color attribute is the color int.
     */
    private int getAttrData(int attrId) {
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(attrId, outValue, true);
        return outValue.data;
    }

    /**
     * Handles every button in this screen. Save first needs a non-blank trimmed name and at least
     * one non-blank URL; if either is missing it shows a toast and returns without a result.
     */
    @Override
    public void onClick(View view) {
        int urlCount = 0;
        if (view == saveBtn) {
            if (stationNameEditText.getEditableText().toString().trim().length() == 0) {
                Toast toast = Toast.makeText(this, getResources().getString(R.string.enter_name), Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            Intent i = new Intent();
            // Blank rows are skipped and the rest are numbered without gaps; for example, rows
            // "a", blank, "b" give url0=a, url1=b and urlsCount 2.
            for (EditText url : urlsToAddList) {
                if (url.getEditableText().toString().trim().length() == 0) continue;
                i.putExtra("url" + urlCount, url.getEditableText().toString().trim());
                long urlId = (long) url.getTag();
                // urlCount is incremented only after this key is built, so urlidN pairs with urlN
                // above; a URL without a positive id gets the current time.
                i.putExtra("urlid" + urlCount++, urlId > 0 ? urlId : System.currentTimeMillis());
            }
            if (urlCount == 0) {
                Toast toast = Toast.makeText(this, getResources().getString(R.string.enter_url), Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            i.putExtra("urlsCount", urlCount);
            // A new station gets its id here, and saving again in the same instance reuses it.
            if (stationId == 0)
                stationId = System.currentTimeMillis();
            i.putExtra("id", stationId);
            i.putExtra("name", stationNameEditText.getEditableText().toString().trim());
            i.putExtra("site", stationSiteEditText.getEditableText().toString().trim());
            i.putExtra("img", stationImgEditText.getEditableText().toString().trim());
            i.putExtra("desc", stationDescEditText.getEditableText().toString().trim());
            i.putExtra("genre", stationGenreSpinner.getSelectedItemPosition());
            // The spinner position is turned back into a Countries.countries row before it is
            // returned.
            i.putExtra("countryNumber", countryRowByPosition.get(countriesSpinner.getSelectedItemPosition()));
            setResult(RESULT_OK, i);
            finish();
        } else if (view == cancelBtn) {
            finish();
        } else if (view == addUrl) {
            addOneMoreUrl(null, System.currentTimeMillis());
        } else if (view == playButton) {
            playRadio();
        }
        // Runs after the if-chain because test-play and delete buttons fall through it. stopMusic
        // sets the play tag to false, so the following playRadio always takes the play branch with
        // the newly built station.
        for (Button btn : btnsTestPlay) {
            if (view == btn) {
                stopMusic();
                currentPlyingRadio = new StationValues();
                currentPlyingRadio.name = stationNameEditText.getEditableText().toString();
                currentPlyingRadio.url = urlsToAddList.get((int) view.getTag()).getEditableText().toString();
                playRadio();
            }
        }
        for (Button btn : btnsDelete) {
            if (view == btn) {
                // Clearing the text makes save skip the row, and hiding it lets addOneMoreUrl
                // reuse it; the old id tag is overwritten when the row is reused.
                urlsToAddList.get((int) view.getTag()).setText("");
                layoutsToAddList.get((int) view.getTag()).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs a non-null currentPlyingRadio, and does nothing until a controller is connected.
     * mMediaControllerCompat is only assigned in onConnected. The station travels to the service
     * as JSON under "currentPlyingRadio".
     */
    public void play() {
        if (mMediaControllerCompat == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("currentPlyingRadio", new Gson().toJson(currentPlyingRadio));
        // The media id is fixed; the service receives the station itself in the extras bundle.
        mMediaControllerCompat.getTransportControls().playFromMediaId("123", bundle);
        playBlock.setVisibility(View.VISIBLE);
        playName.setText(currentPlyingRadio.name);
        // The button shows progress at once; the state callback replaces it once the service
        // reports buffering or playing.
        playButton.setTag(true);
        playButton.setBackgroundResource(getAttrResId(R.attr.icMediaProgressDrawable));
    }

    /**
     * Sends pause rather than stop; the state callback closes this screen on STATE_STOPPED.
     */
    public void stopMusic() {
        if (mMediaControllerCompat != null) {
            mMediaControllerCompat.getTransportControls().pause();
        }
        playButton.setBackgroundResource(getAttrResId(R.attr.icMediaPlayDrawable));
        playButton.setTag(false);
    }

    /**
     * Toggles on the button tag: true pauses, while false or a tag never set starts play.
     */
    public void playRadio() {
        if ((playButton.getTag() != null) && ((boolean) playButton.getTag())) {
            playButton.setTag(false);
            stopMusic();
        } else {
            play();
        }
    }

    /**
     * MediaBrowserCompat.connect is only valid on a disconnected browser, so any earlier
     * connection is dropped first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMediaBrowserCompat.disconnect();
        mMediaBrowserCompat.connect();
    }

    /**
     * Removes the state callback from the controller attached in onConnected before disconnecting,
     * so no updates reach a paused screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (MediaControllerCompat.getMediaController(AddRadioStationActivity.this) != null) {
            MediaControllerCompat.getMediaController(AddRadioStationActivity.this)
                    .unregisterCallback(mMediaControllerCompatCallback);
        }
        mMediaBrowserCompat.disconnect();
    }

    /**
     * Shows the first hidden row in list order, fills its text when url is non-null and always
     * sets its id tag; with all ten rows visible nothing happens. For example, with rows 0 to 2
     * visible, row 3 is shown.
     */
    private void addOneMoreUrl(String url, long urlId) {
        for (LinearLayout ll : layoutsToAddList) {
            if (ll.getVisibility() == View.GONE) {
                ll.setVisibility(View.VISIBLE);
                if (url != null)
                    urlsToAddList.get((int) ll.getTag()).setText(url);
                urlsToAddList.get((int) ll.getTag()).setTag(urlId);
                break;
            }
        }
    }

    /**
     * Writes the visible rows in list order without gaps, blank ones included; for example,
     * visible rows 0 and 4 become et0 and et1 with etCount 2, and onCreate later puts et1 into row
     * 1.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("stationId", stationId);
        int count = 0;
        for (LinearLayout ll : layoutsToAddList) {
            if (ll.getVisibility() == View.VISIBLE) {
                outState.putString("et" + count, urlsToAddList.get((int) ll.getTag()).getEditableText().toString());
                outState.putLong("etid" + count, (long) urlsToAddList.get((int) ll.getTag()).getTag());
                count++;
            }
        }
        outState.putInt("etCount", count);
    }

    /**
     * Volume keys move the seek bar by 10, clamped between 0 and its maximum; with a maximum of
     * 100, 95 plus 10 becomes 100. Returning true marks the key handled, and other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) && (keyCode != KeyEvent.KEYCODE_VOLUME_UP)) {
            return super.onKeyDown(keyCode, event);
        }
        int progress = volumeSeekBar.getProgress();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            progress -= 10;
        } else {
            progress += 10;
        }
        if (progress < 0) {
            progress = 0;
        }
        if (progress > volumeSeekBar.getMax()) {
            progress = volumeSeekBar.getMax();
        }
        volumeSeekBar.setProgress(progress);
        return true;
    }

    /**
     * Sends every change, whether from the user, the volume keys or the service reply, to the
     * service as "setVolume"; changes are dropped while no controller is connected.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Bundle bundle = new Bundle();
        bundle.putInt("volume", seekBar.getProgress());
        if (mMediaControllerCompat != null) {
            mMediaControllerCompat.sendCommand("setVolume", bundle, new ResultReceiver(new Handler()));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Centered short toast with the can't-play message.
     */
    public void showToast() {
        Toast toast = Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.can_t_play), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
