/*
 * Static helpers that the app calls directly, holding no state of their own. They cover a
 * screen-width check, validation of two-digit hour and minute strings, network checks (Wi-Fi
 * state, probing a live stream, fetching page text, reading an HTTP status), and running a
 * JavaScript function through Rhino. They also keep per-station play counters in preferences with
 * a one-time report to the server, send analytics events, check for Google Play services and do
 * small conversions. Network methods block the calling thread for up to their timeouts, or longer
 * while a stream is being probed.
 */
package com.dalrovex.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Display;

import com.dalrovex.internetradio.RadioStationsActivity;
import com.faendir.rhino_android.RhinoAndroidHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class Utils
{
    /**
     * Null-tolerant equality: true for the same reference (including two nulls), otherwise
     * delegates to obj1.equals, so a null obj1 with a non-null obj2 gives false.
     */
    public static boolean equals(Object obj1, Object obj2) 
    {
        return (obj1 == obj2) || (obj1 != null && obj1.equals(obj2));
    }

    /**
     * Converts the default display's pixel width to dp and treats 600 dp or more as big; for
     * example 1080 px at density 2.625 is about 411 dp, so the result is false.
     */
    public static boolean isBigScreen(Activity activity) {
        boolean isBigScreen = true;

        float density = activity.getResources().getDisplayMetrics().density;
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        float dpWidth = width / density;

        if (dpWidth < 600)
        {
            isBigScreen = false;
        }

        return isBigScreen;
    }

    /**
     * Checks a two-character hour digit by digit: a first digit above 2, or a 2 followed by a
     * digit above 3, fails, so "23" passes and "24" fails. Input that is not exactly two
     * characters long returns true without any check.
     */
    public static boolean isValidHours(String value)
    {
        boolean result = true;

        if (value != null && value.length() != 0 && value.length() == 2)
        {
            int first;
            int second;
            try
            {
                // Each character is parsed on its own, so a non-digit throws NumberFormatException
                // and the method returns false.
                first = Integer.parseInt(value.substring(0, 1));
                second = Integer.parseInt(value.substring(1, 2));
            }
            catch (Exception e)
            {
                LogWrapper.e("===", "try-catch", e);
                result = false;
                return result;
            }
            if ((first > 2) || (first == 2 && second > 3))
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Only the first character is parsed and compared with 5, so "59" passes and "60" fails. A
     * first character that is not a digit returns false.
     */
    public static boolean isValidMinutes(String value)
    {
        boolean result = true;

        if (value != null && value.length() != 0 && value.length() == 2)
        {
            try
            {
                int first = Integer.parseInt(value.substring(0, 1));
                if ((first > 5))
                {
                    result = false;
                }
            }
            catch (Exception e)
            {
                LogWrapper.e("===", "try-catch", e);
                result = false;
            }
        }
        return result;
    }

    /**
     * True only when the connectivity service exists, Wi-Fi network info exists and it reports
     * connected; every other case falls through to false.
     */
    public static boolean checkWIFIInternetConn(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null)
                if (info.isConnected())
                    return true;

        }


        return false;
    }



    /**
     * Probes a stream URL. The response headers come back as text only once more than 10000 bytes
     * have arrived over more than 30 seconds. End of stream or any throwable returns null. With a
     * 2-second read timeout, a stream that stalls fails at the next read.
     */
    public static String checkUrl(String url)
    {
        InputStream stm = null;

        try {
            URL radioURLServer = new URL(url);

            URLConnection urlConnection = radioURLServer.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(2000);

            stm = urlConnection.getInputStream();

            Map<String, List<String>> headerFields = urlConnection.getHeaderFields();

            // Timing starts after the input stream is open, so connection time does not count
            // toward the 30 seconds.
            long startTime = System.currentTimeMillis();
            int downloadedContentLength = 0;

            // the stream counts as working only if it keeps delivering data for more than 30 seconds and 10000 bytes
            while (true)
            {
                int oneByte = stm.read();
                if (oneByte == -1)
                    return null;

                downloadedContentLength++;

                long curTime = System.currentTimeMillis();
                // Both limits must be passed together: 50000 bytes after 10 s keeps reading, and
                // so do 5000 bytes after 40 s.
                if ((curTime - startTime) > 30000 && downloadedContentLength > 10000)
                    return headerFields == null ? null : headerFields.toString();
            }
        }
        catch (Throwable e)
        {
            return null;
        }
        finally {
            // Close errors are only logged, so they never replace the value already being
            // returned.
            try {
                if (stm != null)
                    stm.close();
            } catch (Exception e) {
                LogWrapper.e("===", "try-catch", e);
            }
        }
    }


    /**
     * Returns the whole body joined into one string. readLine strips line terminators and lines
     * are appended with no separator, so line breaks are lost. IOExceptions reach the caller, and
     * the reader is closed either way.
     */
    public static String getText(String url) throws IOException
    {

        BufferedReader reader = null;

        try {
            URL siteIn = new URL(url);
            URLConnection urlConnection = siteIn.openConnection();

            urlConnection.setConnectTimeout(4000);
            urlConnection.setReadTimeout(4000);
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");

            // No charset is given, so bytes are decoded with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder builder = new StringBuilder();

            String nextLine;
            while ((nextLine = reader.readLine()) != null)
                builder.append(nextLine);

            return builder.toString();
        }
        finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
                LogWrapper.e("===", "try-catch", e);
            }
        }
    }


    /**
     * Returns the HTTP status code, or -1 on any exception, including the ClassCastException
     * thrown when the URL does not open an HttpURLConnection.
     */
    public static int getResponseCode(String url)
    {
        HttpURLConnection urlConnection = null;
        try {
            URL siteIn = new URL(url);
            urlConnection = (HttpURLConnection)siteIn.openConnection();
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(3000);
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
            urlConnection.connect();

            return urlConnection.getResponseCode();

        }
        catch (Exception e) {
            LogWrapper.e("===", "try-catch", e);
            return -1;
        }
        finally
        {
            if (urlConnection != null)
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    LogWrapper.e("===", "try-catch", e);
                }
        }
    }

    /**
     * Evaluates js in a fresh scope, calls its global function ff with code as the single
     * argument, and returns the result converted to a string. Nothing persists between calls
     * because each call builds a new helper, context and scope.
     */
    public static String executeJS(Context ctx, String js, String code)
    {
        RhinoAndroidHelper androidHelper = new RhinoAndroidHelper(ctx);
        org.mozilla.javascript.Context rhino = androidHelper.enterContext();
        try {
            // Level -1 selects Rhino's interpreted mode, so no classes are generated for the
            // script.
            rhino.setOptimizationLevel(-1);
            Scriptable scope = rhino.initStandardObjects();


            rhino.evaluateString(scope, js, "JavaScript", 1, null);

            // the script is expected to define a function ff taking one argument
            Object functionArgs[] = { code };
            // If the script defines no ff, scope.get returns Scriptable.NOT_FOUND and the cast
            // throws ClassCastException to the caller.
            Function function = (Function) scope.get("ff", scope);
            Object result = function.call(rhino, scope, scope, functionArgs);

            return org.mozilla.javascript.Context.toString(result);
        } finally {
            // leaves the context that enterContext bound to this thread
            org.mozilla.javascript.Context.exit();
        }
    }


    /**
     * Keeps a per-station play count under "count"+id in the statistics preferences. On the first
     * play past 15 (the 16th), an asynchronous report is sent with the installation ID, which may
     * be null. The "sentToServer"+id flag then stops any later report for that station.
     */
    public static void incrementPlayCounter(Context ctx, long radioStationID)
    {
        SharedPreferences appPreferences = ctx.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES_PERSISTENT_STATISTIC,
                Context.MODE_PRIVATE);

        int counter = appPreferences.getInt("count" + radioStationID, 0) + 1;

        boolean successfullySent = appPreferences.getBoolean("sentToServer" + radioStationID, false);

        SharedPreferences.Editor pEditor = appPreferences.edit();

        if (counter > 15 && !successfullySent)
        {
            ServerConnector.getInstance().sendIncrementTopRadioListenersToServerAsync(radioStationID,
                    ctx.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE).getString("APP_INSTALLATION_ID", null));

            // The flag is written in the same commit as the counter, right after the send is
            // started.
            pEditor.putBoolean("sentToServer" + radioStationID, true);
        }


        pEditor.putInt("count" + radioStationID, counter);
        // commit writes synchronously, so the new count is on disk before the method returns.
        pEditor.commit();
    }




    /**
     * Logs an analytics event named by action, carrying the station name cut to 55 characters, the
     * content type and an extend_session flag. It also sets the same user property on every call.
     * Any throwable is logged and never reaches the caller.
     */
    public static void sendActivityEventToAnalytics(FirebaseAnalytics firebaseAnalytics, String contentType, String action, String radioStationName)
    {
        try
        {
            final int MAX_EVER_STORED_LEN = 55;

            if (radioStationName != null && radioStationName.length() > MAX_EVER_STORED_LEN)
                radioStationName = radioStationName.substring(0, MAX_EVER_STORED_LEN);

            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putLong("extend_session", 1L);

            analyticsBundle.putString("item_name", radioStationName);
            analyticsBundle.putString("content_type", contentType);

            firebaseAnalytics.setUserProperty("market", "rustore");
            firebaseAnalytics.logEvent(action, analyticsBundle);
        }
        catch (Throwable t)
        {
            LogWrapper.e("===", "try-catch", t);
        }
    }


    /**
     * True only for ConnectionResult.SUCCESS; any other status gives false. An exception is
     * logged, reported as non-fatal and also gives false.
     */
    public static boolean isGooglePlayServicesAvailable(Context ctx)
    {
        try {
            final GoogleApiAvailability gmsApiAvailability = GoogleApiAvailability.getInstance();
            final int result = gmsApiAvailability.isGooglePlayServicesAvailable(ctx);

            if (result == ConnectionResult.SUCCESS)
                return true;
            else
                return false;
        }
        catch (Exception e)
        {
            LogWrapper.e("===", "try-catch", e);

            ErrReporter.reportNonFatal(new Exception("Caught in try-catch", e));

            return false;
        }
    }



    public static void sendEMail(Context context, String mime, String address, String subject, String body, String ccAddress, String bccAddress,
                                 String attachmentPath)
    {

    }


    /**
     * Copies the list into an int array in iteration order, unboxing each element; a null element
     * throws NullPointerException.
     */
    static int[] toIntArray(List<Integer> list)
    {
    int[] ret = new int[list.size()];
    int i = 0;
    for (Integer e : list)
        ret[i++] = e;
    return ret;
    }

    /**
     * URL form-encodes text as UTF-8, so spaces become "+". Null is returned as null. If encoding
     * fails, the unencoded text is returned, and the error is reported only when the server
     * setting asks for it.
     */
    static String encodeUtf8Silent(String text)
    {
        if (text == null)
            return text;

        String result = text;
        try {
            result = URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            LogWrapper.e("===", "try-catch", e);

            if (SettingsFromServer.getInstance().logToACRACaughtErrors)
            {
                ErrReporter.reportNonFatal(new Exception("Caught in try-catch", e));
            }
        }

        return result;
    }


    /**
     * Joins the signed byte values with hyphens; for example {1, -2, 3} gives "1--2-3", because a
     * byte of 0xFE prints as -2. message[0] is read unconditionally, so the array must not be
     * empty.
     */
    public static String bytesToString(byte[] message)
    {
        String msg = ""+message[0];

        for (int i=1; i<message.length; i++)
            msg += "-"+message[i];

        return msg;
    }
}
