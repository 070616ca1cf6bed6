/*
 * Keeps one process-wide settings object whose field initializers give the defaults, replaced by
 * the JSON copy stored in shared preferences when one exists. initInstance must run before
 * getInstance returns anything but null, and it builds the object only on its first call.
 * updateSettings writes a new object to storage and then swaps it in, so later getInstance calls
 * see it.
 */
package com.dalrovex.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrovex.internetradio.BuildConfig;
import com.dalrovex.internetradio.InternetRadio;
import com.dalrovex.internetradio.RadioStationsActivity;
import com.google.gson.Gson;

public class SettingsFromServer {
    static SettingsFromServer instance;
    public static String APP_PREFERENCES = "SETTINGS_PREFERENCES_SHARE";


    /**
     * The product is computed in int: 1000 * 60 * 30 = 1,800,000, far below the int limit.
     */
    public int pba = 1000 * 60 * 30;
    public int pbay = 1000 * 60 * 30;
    /**
     * Picks between two fixed values by build flavor: the first when the flavor string equals the
     * appgallery constant, the second for any other flavor.
     */
    public String aServices = BuildConfig.FLAVOR.equals(InternetRadio.Flavors.appgallery.toString()) ? "hy" : "ghy";
    public int countLastFailsChecksForWarning = 1;
    public int countLastFailsChecksForUnavailable = 3;
    public String lastAppVersion = "-1";
    public boolean isReleaseBuild = true;
    public String acrariumUrl = "http://203.0.113.1:8080/report";
    public boolean logToACRACaughtErrors = false;
    public boolean logToACRACaughtAdErrors = true;
    /**
     * 1000 * 60 * 60 * 3 = 10,800,000 is worked out in int before widening to long, so a much
     * larger factor here could overflow before the widening.
     */
    public long updateFavouritesEvery = 1000 * 60 * 60 * 3;
    public long updateNewStationsEvery = 1000 * 60 * 60;
    public long serverConnectorRequestCacheTime = 1000 * 60 * 3;
    public String urlForRadioStatistics = RadioStationsActivity.serviceUrl;
    public boolean isNeedSendRadioStatistics = true;
    public long sendRadioStatisticsAfter = 1000 * 7;
    public long sendRadioStatisticsEvery = 1000 * 60;
    public long checkPlayerBufferingEvery = 5000;
    public String yaLink;
    public String paLink;
    public AppAds[] appAds;


    public static void initInstance(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // Only the first call builds the instance; later calls keep it even if the stored JSON has
        // changed since.
        if (SettingsFromServer.instance == null) {

            if (sharedPreferences.contains("settingsFromServer")) {
                // Gson builds the object through the class's no-argument constructor, so fields
                // absent from the stored JSON keep their initializer defaults.
                SettingsFromServer.instance = new Gson().fromJson(sharedPreferences.getString("settingsFromServer", null), SettingsFromServer.class);
            } else
                SettingsFromServer.instance = new SettingsFromServer();
        }
    }

    public static SettingsFromServer getInstance() {
        return SettingsFromServer.instance;
    }

    public static void updateSettings(SettingsFromServer settingsFromServer, Context context) {
        if (settingsFromServer != null) {

            SharedPreferences sharedPreferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Clearing first removes every other key in this preferences file, leaving only the
            // new JSON.
            editor.clear();
            editor.putString("settingsFromServer", new Gson().toJson(settingsFromServer));
            // commit writes synchronously, so the JSON is stored before the in-memory instance
            // changes.
            editor.commit();

            instance = settingsFromServer;



        }
    }
}
