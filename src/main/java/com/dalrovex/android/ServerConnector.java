/*
 * Runs the app's backend requests on a pool of three threads and delivers their results on the
 * main thread through Callback objects. Most calls send one GET or POST, log any failure and, when
 * the server setting allows it, report it as a non-fatal error. getStations and getStationsByIds
 * also keep a timed response cache and merge identical requests: the first caller starts the
 * network job, later callers with the same key join its waiting list, and a main-thread step fills
 * the cache and notifies every live waiter. callbacks and requestCache are plain HashMaps changed
 * without locks, both by the calling thread and inside posts to the main thread. updateFavourites
 * and its two helpers rebuild a favourites map from a fresh server station list.
 */
package com.dalrovex.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.dalrovex.internetradio.RadioStationsActivity;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServerConnector {
    /**
     * Single shared instance, created when the class loads; getInstance hands out this object, so
     * the cache and waiting lists are shared by all callers.
     */
    private  static ServerConnector instance = new ServerConnector();
    /**
     * Maps a request key to the callbacks waiting for that request; the presence of a key means a
     * request for it is in flight. Weak references keep this map from holding a callback reachable
     * on its own.
     */
    private Map<String, List<WeakReference<Callback>>> callbacks=new HashMap<>();
    /**
     * Maps a request key to its last successful response and the System.currentTimeMillis() value
     * at which it was stored; an entry younger than serverConnectorRequestCacheTime is served
     * without a network call.
     */
    private final Map<String, Pair<ServerResponse, Long>> requestCache = new HashMap<>();
    /**
     * At most three requests run at the same time; any further tasks wait in the pool's queue.
     */
    private final Executor executor = Executors.newFixedThreadPool(3);
    /**
     * Posting through this handler is what puts every callback on the main (UI) thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ServerConnector getInstance(){
        return instance;
    }

    /**
     * Downloads the text of the stream's site and runs the stream's script function on it to
     * produce a playable URL. Any exception leaves the URL null. The callback is always posted,
     * with no null check, unlike the other methods that accept one.
     */
    public void getUrlsFromSite(final Context context, final DynamicStream dynamicStream, final Callback callback) {
        executor.execute(() -> {
            String url = null;
            try {
                String site = Utils.getText(dynamicStream.getSite());
                url = Utils.executeJS(context, dynamicStream.getFunc(), site);
            } catch (Exception e) {
                // This failure goes to the error reporter only when the server setting enables it;
                // it is not logged otherwise.
                if(SettingsFromServer.getInstance().logToACRACaughtErrors){
                    Exception ex=new Exception("Caught in try-catch urlId=" + dynamicStream.id, e);
                    ErrReporter.reportNonFatal(ex);
                }
            }
            // The lambda below may capture only an effectively final variable, and url is
            // reassigned inside the try block.
            final String finalUrl = url;
            handler.post(() -> callback.callback(finalUrl));
        });
    }

    /**
     * Sends a GET to the statistics host and ignores the reply. userId is sent as UTF-8 bytes
     * converted by Utils.bytesToString rather than URL-encoded; a null userId throws inside the
     * try block and lands in the Throwable handler.
     */
    public void sendVerifyEmailAsync(String packageName, String vname, String userId, String deviceId) {
        executor.execute(() -> {
            try {
                UrlConnectionTask.get(SettingsFromServer.getInstance().urlForRadioStatistics + "/se?pn="
                        + Utils.encodeUtf8Silent(packageName)
                        + "&v=" + Utils.encodeUtf8Silent(vname)
                        +"&did=" + deviceId
                        + "&u=" + Utils.bytesToString(userId.getBytes(Charset.forName("UTF-8")))
                );
            } catch (java.lang.Throwable ex) {
                // The handler catches Throwable, so errors as well as exceptions stop here and
                // never leave the pool thread.
                if(SettingsFromServer.getInstance().logToACRACaughtErrors){
                    Exception ex2=new Exception("Caught in try-catch", ex);
                    ErrReporter.reportNonFatal(ex2);
                }
                LogWrapper.e("===", "try-catch", ex);
            }
        });
    }

    /**
     * Sends the user's verification code and reports whether the server accepted it. The callback
     * is optional; when given it receives true only for a reply body of exactly "1".
     */
    public void sendVerifyCodeAsync(String packageName, String vname, String userId, String verCode, String deviceId, Callback<Boolean> callback) {
        executor.execute(() -> {
            String res = null;
            try {
                res = UrlConnectionTask.get(SettingsFromServer.getInstance().urlForRadioStatistics + "/ve?pn="
                        + Utils.encodeUtf8Silent(packageName)
                        + "&v=" + Utils.encodeUtf8Silent(vname)
                        +"&did=" + deviceId
                        + "&u=" + Utils.bytesToString(userId.getBytes(Charset.forName("UTF-8")))
                        + "&vercode=" + verCode
                );
            } catch (java.lang.Throwable ex) {
                if(SettingsFromServer.getInstance().logToACRACaughtErrors){
                    Exception ex2=new Exception("Caught in try-catch", ex);
                    ErrReporter.reportNonFatal(ex2);
                }
                LogWrapper.e("===", "try-catch", ex);
            }
            if (callback != null) {
                // Calling equals on the literal copes with a null res after a failed request,
                // which yields false.
                boolean verified = "1".equals(res);
                handler.post(() -> callback.callback(verified));
            }
        });
    }

    /**
     * Reports a play event: radio id, stream id, song title and time. A null userId only drops the
     * u parameter instead of throwing, unlike the verification calls.
     */
    public void sendStatisticsToServerAsync(final long radioId, final long urlId, final String songTitle, final long time, String packageName, String vname, String userId, String deviceId) {
        executor.execute(() -> {
            try {
                UrlConnectionTask.get(SettingsFromServer.getInstance().urlForRadioStatistics + "/addstat?"
                        + "rid=" + radioId
                        + "&ruid=" + urlId
                        + "&s=" + Utils.encodeUtf8Silent(songTitle)
                        + "&t=" + time
                        + "&pn=" + Utils.encodeUtf8Silent(packageName)
                        + "&v=" + Utils.encodeUtf8Silent(vname)
                        +"&did=" + deviceId
                        + (userId != null ? "&u=" + Utils.bytesToString(userId.getBytes(Charset.forName("UTF-8"))) : ""));
            } catch (java.lang.Throwable ex) {
                if(SettingsFromServer.getInstance().logToACRACaughtErrors){
                    Exception ex2=new Exception("Caught in try-catch", ex);
                    ErrReporter.reportNonFatal(ex2);
                }
                LogWrapper.e("===", "try-catch", ex);
            }
        });
    }

    /**
     * Tells the service host that the device id changed from oldDeviceId to the new one. Unlike
     * the statistics calls, it uses RadioStationsActivity.serviceUrl as host; the reply is
     * ignored.
     */
    public void sendDeviceUniqueIdChanged(String newDeviuceId, String oldDeviceId, String userId, String packageName, String vname) {
        executor.execute(() -> {
            try {
                UrlConnectionTask.get(RadioStationsActivity.serviceUrl + "/dui_changed?"
                        + "n=" + Utils.encodeUtf8Silent(newDeviuceId)
                        + "&o=" + Utils.encodeUtf8Silent(oldDeviceId)
                        + "&pn=" + Utils.encodeUtf8Silent(packageName)
                        + "&v=" + Utils.encodeUtf8Silent(vname)
                        + (userId != null ? "&u=" + Utils.bytesToString(userId.getBytes(Charset.forName("UTF-8"))) : ""));
            } catch (java.lang.Throwable ex) {
                if(SettingsFromServer.getInstance().logToACRACaughtErrors){
                    Exception ex2=new Exception("Caught in try-catch", ex);
                    ErrReporter.reportNonFatal(ex2);
                }
                LogWrapper.e("===", "try-catch", ex);
            }
        });
    }

    /**
     * POSTs the station string as the request body to /addstation. The optional callback receives
     * the raw reply body, or null when the request failed.
     */
    public void sendStationToServerAsync(final String station, final Callback<String> callback) {
        executor.execute(() -> {
            String respString = null;
            try {
                respString = UrlConnectionTask.post(RadioStationsActivity.serviceUrl + "/addstation", station);
            } catch (java.lang.Throwable ex) {
                if(SettingsFromServer.getInstance().logToACRACaughtErrors){
                    Exception ex2=new Exception("Caught in try-catch", ex);
                    ErrReporter.reportNonFatal(ex2);
                }
                LogWrapper.e("===", "try-catch", ex);
            }
            if (callback != null) {
                String finalRespString = respString;
                handler.post(() -> callback.callback(finalRespString));
            }
        });
    }

    /**
     * Asks the service to increment the listener count of one radio; the reply is ignored and
     * failures are only logged and maybe reported.
     */
    public void sendIncrementTopRadioListenersToServerAsync(long radio_id, String deviceId) {
        executor.execute(() -> {
            try {
                UrlConnectionTask.get(RadioStationsActivity.serviceUrl + "/incrementtoplistener?radio_id=" + radio_id +"&did=" + Utils.encodeUtf8Silent(deviceId));
            } catch (java.lang.Throwable ex) {
                if(SettingsFromServer.getInstance().logToACRACaughtErrors){
                    Exception ex2=new Exception("Caught in try-catch", ex);
                    ErrReporter.reportNonFatal(ex2);
                }
                LogWrapper.e("===", "try-catch", ex);
            }
        });
    }

    /**
     * Fetches the settings for this package and device. web is a path with no host and goes to
     * UrlConnectionTask.getSafe. The optional callback receives the parsed ServerResponse, or one
     * whose only set field is ex when the request or parsing failed.
     */
    public void getSettingsFromServer(Context context, String packageName, String userId, String deviceId, Callback<ServerResponse> callback){
        executor.execute(() -> {
            String web = "/settingsFromServer?"
                    + "package=" + Utils.encodeUtf8Silent(packageName)
                    +"&did=" + Utils.encodeUtf8Silent(deviceId)
                    + (userId != null ? "&u=" + Utils.bytesToString(userId.getBytes(Charset.forName("UTF-8"))) : "");
            String res = null;
            ServerResponse serverResponse = null;
            try {
                res = UrlConnectionTask.getSafe(web);
            } catch (Exception ex) {
                LogWrapper.e("===", "try-catch", ex);
                if(SettingsFromServer.getInstance().logToACRACaughtErrors){
                    Exception ex2=new Exception("Caught in try-catch " + web, ex);
                    ErrReporter.reportNonFatal(ex2);
                }
                // A non-null response here makes the parse step below skip itself, and ex tells
                // the callback what went wrong.
                serverResponse = new ServerResponse(null, null, ex);
            }
            if (serverResponse == null) {
                try {
                    // Gson fills ServerResponse's public fields by name from the reply; for a null
                    // res Gson returns null, and that null is what the callback receives.
                    serverResponse = new Gson().fromJson(res, ServerResponse.class);
                } catch (Exception ex) {
                    LogWrapper.e("===", "try-catch", ex);
                    // Parse failures are reported whatever the setting says, with the raw reply
                    // attached for diagnosis.
                    Exception ex2=new Exception("Caught in try-catch " + web + " resp:"+ res, ex);
                    ErrReporter.reportNonFatal(ex2);
                    serverResponse = new ServerResponse(null, null, ex);
                }
            }
            if (callback != null) {
                ServerResponse finalServerResponse = serverResponse;
                handler.post(() -> callback.callback(finalServerResponse));
            }
        });
    }

    /**
     * Asks the service for one local station of the country to check, probes its URL with
     * Utils.checkUrl, and POSTs the outcome to /updatelocalradiostate. Nothing goes back to the
     * caller, and every error, including a bad reply, is only logged.
     */
    public void checkLocalRadioAsync(final String vname, final int countryId, String deviceId) {
        executor.execute(() -> {
            try {
                JSONTokener tokener;
                String url = null;
                String format = null;
                Long id = null;
                int bitrate = 0;
                int count = 0;

                String res = UrlConnectionTask.get(RadioStationsActivity.serviceUrl + "/getlocalradioforcheck?countryId=" + countryId
                                + "&v=" + Utils.encodeUtf8Silent(vname)
                                + "&did=" + Utils.encodeUtf8Silent(deviceId)
                );
                tokener = new JSONTokener(res);
                // The cast expects the reply to be a JSON object; any other JSON value throws
                // ClassCastException, which the Throwable handler catches.
                JSONObject localRadio = (JSONObject) tokener.nextValue();

                // Each field is read only when present and not JSON null, so missing keys keep the
                // defaults set above (null for url, format and id, 0 for the counts).
                if (localRadio.has("url") && localRadio.isNull("url") == false) {
                    url = localRadio.getString("url");
                }
                if (localRadio.has("format") && localRadio.isNull("format") == false) {
                    format = localRadio.getString("format");
                }
                if (localRadio.has("id") && localRadio.isNull("id") == false) {
                    id = localRadio.getLong("id");
                }
                if (localRadio.has("bitrate") && localRadio.isNull("bitrate") == false) {
                    bitrate = localRadio.getInt("bitrate");
                }
                if (localRadio.has("countlastfailchecks") && localRadio.isNull("countlastfailchecks") == false) {
                    count = localRadio.getInt("countlastfailchecks");
                }

                // Without a URL there is nothing to probe, and no state update is sent.
                if (url == null) return;

                // A non-null result counts as a working stream below, and it doubles as the format
                // when the server gave none.
                String headers = Utils.checkUrl(url);

                JSONObject data = new JSONObject();

                data.put("url", url);
                // When id is null, JSONObject.put removes the key instead of storing a value, so
                // the POSTed body has no id.
                data.put("id", id);
                data.put("bitrate", bitrate);
                data.put("countlastfailchecks", count);
                data.put("v", vname);

                String web = RadioStationsActivity.serviceUrl + "/updatelocalradiostate";

                // The server's format wins; otherwise the probe result is sent, and if that is
                // null too the key is left out.
                if (format != null) {
                    data.put("format", format);
                } else {
                    data.put("format", headers);
                }
                data.put("did", Utils.encodeUtf8Silent(deviceId));

                // iswork is added only for a working stream, so its absence in the body marks a
                // failed check.
                if (headers != null) {
                    data.put("iswork", true);
                }

                UrlConnectionTask.post(web, data.toString());
            } catch (java.lang.Throwable ex) {
                LogWrapper.e("===", "try-catch", ex);
            }
        });
    }

    /**
     * Uploads all favourites as three parallel arrays built in one pass over the map, so index i
     * of ids, isMy and order always describes the same station. Each step runs only if the one
     * before succeeded. The optional callback receives the Long[] parsed from the reply, or null
     * after any failure.
     */
    public void addFavourites(HashMap<Long, StationValues> favourites, String packageName, String vname, String userId, String deviceId, Callback<Long[]> addFavouritesCallback) {
        executor.execute(() -> {
            JSONObject sendData = new JSONObject();
            Exception ex = null;
            String res = null;
            try {
                JSONArray arr = new JSONArray();
                JSONArray arrIsMy = new JSONArray();
                JSONArray arrOrd = new JSONArray();
                for (Map.Entry<Long, StationValues> sv : favourites.entrySet()) {
                    arr.put(sv.getKey());
                    arrIsMy.put(sv.getValue().isMy);
                    arrOrd.put(sv.getValue().favouriteOrder);
                }
                sendData.put("ids", arr);
                sendData.put("isMy", arrIsMy);
                sendData.put("order", arrOrd);
                sendData.put("v", vname);
                sendData.put("package", packageName);
                // A null userId throws here, which skips the upload and hands the callback null.
                sendData.put("u", Utils.bytesToString(userId.getBytes(Charset.forName("UTF-8"))));
                sendData.put("did", Utils.encodeUtf8Silent(deviceId));
            } catch (Exception ex2) {
                // Keeping the first failure in ex makes the later steps skip themselves.
                ex = ex2;
                LogWrapper.e("===", "try-catch", ex);
                Exception ex3=new Exception("Caught in try-catch " + sendData.toString(), ex);
                ErrReporter.reportNonFatal(ex3);
            }
            if (ex == null) {
                try {
                    res = UrlConnectionTask.post(RadioStationsActivity.serviceUrl + "/addFavouritesForUser", sendData.toString());
                } catch (Exception ex4) {
                    ex = ex4;
                    LogWrapper.e("===", "try-catch", ex);
                    if(SettingsFromServer.getInstance().logToACRACaughtErrors){
                        Exception ex2 = new Exception("Caught in try-catch " + sendData.toString(), ex);
                        ErrReporter.reportNonFatal(ex2);
                    }
                }
            }
            Long[] ids = null;
            if (ex == null) {
                try {
                    // For example, a reply of [5,9] becomes the array {5, 9}; a body that is not a
                    // JSON array of numbers leaves ids null.
                    ids = new Gson().fromJson(res, Long[].class);
                } catch (Exception e3) {
                    LogWrapper.e("===", "try-catch", e3);
                    Exception ex2 = new Exception("Caught in try-catch " + sendData.toString() + " resp:" + res, e3);
                    ErrReporter.reportNonFatal(ex2);
                }
            }
            if (addFavouritesCallback != null) {
                Long[] finalIds = ids;
                handler.post(() -> addFavouritesCallback.callback(finalIds));
            }
        });
    }

    /**
     * Asks the service to remove one favourite for this user. A failure while building the body
     * returns before any request is sent; the reply is ignored.
     */
    public void deleteFavourite(long deletedFavoriteId, String packageName, String vname, String userId, String deviceId) {
        executor.execute(() -> {
            JSONObject sendData = new JSONObject();
            try {
                sendData.put("id",deletedFavoriteId);

                sendData.put("v", vname);
                sendData.put("package", packageName);
                sendData.put("u", Utils.bytesToString(userId.getBytes(Charset.forName("UTF-8"))));
                sendData.put("did", Utils.encodeUtf8Silent(deviceId));
            } catch (Exception ex) {
                LogWrapper.e("===", "try-catch", ex);
                Exception ex2=new Exception("Caught in try-catch " + sendData.toString(), ex);
                ErrReporter.reportNonFatal(ex2);
                return;
            }
            try {
                UrlConnectionTask.post(RadioStationsActivity.serviceUrl + "/deleteFavouriteForUser", sendData.toString());
            } catch (Exception ex) {
                LogWrapper.e("===", "try-catch", ex);
                if(SettingsFromServer.getInstance().logToACRACaughtErrors){
                    Exception ex2=new Exception("Caught in try-catch " + sendData.toString(), ex);
                    ErrReporter.reportNonFatal(ex2);
                }
            }
        });
    }

    /**
     * Removes this callback, compared by identity, from every waiting list, so a callback waits on
     * at most one pending request. Entries whose callback was already collected are left in the
     * lists.
     */
    public void removeCallback(Callback<ServerResponse> callback){
        for(List<WeakReference<Callback>> list:callbacks.values()){
            for(Iterator<WeakReference<Callback>> i=list.iterator();i.hasNext();){
                Callback registered = i.next().get();
                if(registered != null && registered == callback)
                    i.remove();
            }
        }
    }

    /**
     * The full query path is the key for both the cache and the waiting lists, so calls with
     * identical arguments share one network job. The order of checks is: fresh cache hit, request
     * already in flight, then a new request.
     */
    public void getStations(int countryId, int tagId, int order, String keywords, String packageName, String vname, String userId, String deviceId, final Callback<ServerResponse> callback){
        String serviceUrl = "/m/s?"
                + "p=a"
                + "&o=" + order
                + "&g=" + tagId
                + "&c=" + countryId

                + "&n=" + Utils.encodeUtf8Silent(keywords)
                + "&pn=" + Utils.encodeUtf8Silent(packageName)
                + "&v=" + Utils.encodeUtf8Silent(vname)

                + "&co=" + RadioStationsActivity.countPerRequest
                + "&lang=" + Utils.encodeUtf8Silent(Locale.getDefault().getLanguage())

                +"&did=" + Utils.encodeUtf8Silent(deviceId)

                + (userId != null ? "&u=" + Utils.bytesToString(userId.getBytes(Charset.forName("UTF-8"))) : "");
        // For example, with a cache time of 60000 ms, a response stored 30000 ms ago is reused;
        // one stored 61000 ms ago fails this test, is removed below and fetched again.
        if(    requestCache.containsKey(serviceUrl)
                && (System.currentTimeMillis() - requestCache.get(serviceUrl).second) < SettingsFromServer.getInstance().serverConnectorRequestCacheTime){
            // Even a cache hit is delivered by a post, so the callback always runs later on the
            // main thread, never inside this call.
            handler.post(() -> callback.callback(requestCache.get(serviceUrl).first));
            return;
        }
        // Drops a stale entry, so only a fresh success can fill the slot again.
        requestCache.remove(serviceUrl);
        // A request with this key is already running: if this callback already waits on it,
        // nothing changes; otherwise the callback leaves any older waiting list and joins this
        // one, and no new network job starts.
        if(callbacks.containsKey(serviceUrl)){
            for(WeakReference<Callback> c : callbacks.get(serviceUrl)){
                if(c.get() == callback) return;
            }
            removeCallback(callback);
            callbacks.get(serviceUrl).add(new WeakReference<>(callback));
            return;
        } else {
            // Detaching from an older pending request means only the latest request made with this
            // callback will call it.
            removeCallback(callback);
        }
        // The caller becomes the first waiter, and the new key marks the request as in flight
        // until the completion step removes it.
        List<WeakReference<Callback>> l=new LinkedList<>();
        l.add(new WeakReference<>(callback));
        callbacks.put(serviceUrl, l);

        executor.execute(() -> {
            String res = null;
            ServerResponse serverResponse = null;
            try {
                res = UrlConnectionTask.getSafe(serviceUrl);
            } catch (Exception ex) {
                LogWrapper.e("===", "try-catch", ex);
                if(SettingsFromServer.getInstance().logToACRACaughtErrors){
                    Exception ex2=new Exception("Caught in try-catch " + serviceUrl, ex);
                    ErrReporter.reportNonFatal(ex2);
                }
                serverResponse = new ServerResponse(null, null, ex);
            }
            if (serverResponse == null) {
                try {
                    serverResponse = new Gson().fromJson(res, ServerResponse.class);

                    // The server sends parallel per-station lists (urls, bitrates, formats, u_ids,
                    // user agents, scripts); index 0 of each becomes the current stream, and
                    // streamIds points at the same list as u_ids. An empty list, missing stations
                    // or a null parse result throws, and the catch turns the whole reply into an
                    // error response.
                    for(int i=0;i<serverResponse.stations.length;i++){
                        serverResponse.stations[i].streamIds=serverResponse.stations[i].u_ids;
                        serverResponse.stations[i].url=serverResponse.stations[i].urls.get(0);
                        serverResponse.stations[i].bitrate=serverResponse.stations[i].bitrates.get(0);
                        serverResponse.stations[i].format=serverResponse.stations[i].formats.get(0);
                        serverResponse.stations[i].urlId=serverResponse.stations[i].u_ids.get(0);
                        serverResponse.stations[i].user_agent=serverResponse.stations[i].u_user_agents.get(0);
                        serverResponse.stations[i].dyncamicScript=serverResponse.stations[i].dynamicScripts.get(0);
                    }
                } catch (Exception ex) {
                    LogWrapper.e("===", "try-catch", ex);
                    Exception ex2=new Exception("Caught in try-catch " + serviceUrl + " resp:" + res, ex);
                    ErrReporter.reportNonFatal(ex2);
                    serverResponse = new ServerResponse(null, null, ex);
                }
            }
            ServerResponse finalServerResponse = serverResponse;
            // The cache and waiting lists are updated inside this main-thread post. Only responses
            // without ex are cached, so an error reaches the waiters but the next call fetches
            // again.
            handler.post(() -> {
                if(finalServerResponse != null && finalServerResponse.ex == null)
                    requestCache.put(serviceUrl, new Pair<>(finalServerResponse, System.currentTimeMillis()));
                if(callbacks.containsKey(serviceUrl)) {
                    Callback waitingCallback;
                    // Every waiter whose callback still exists receives the same response object;
                    // cleared references are just dropped. Removing the key afterwards lets the
                    // next call start a fresh request.
                    for (Iterator<WeakReference<Callback>> i = callbacks.get(serviceUrl).iterator(); i.hasNext(); ) {
                        if((waitingCallback = i.next().get()) != null)
                            waitingCallback.callback(finalServerResponse);
                        i.remove();
                    }
                    callbacks.remove(serviceUrl);
                }
            });
        });
    }

    public void getStationsByIds(boolean localRadio, Collection<Long> ids, String packageName, String vname, String userId, String deviceId, final Callback<ServerResponse> callback){
        // The key holds localRadio, userId and ids.toString() but not the package, version or
        // device id. For example, true, "u1" and a list [3, 7] give "/getStationsByIdstrueu1[3,
        // 7]"; the same ids in another order produce another key.
        String serviceUrl = "/getStationsByIds"+localRadio+userId+ids.toString();
        if(    requestCache.containsKey(serviceUrl)
                && (System.currentTimeMillis() - requestCache.get(serviceUrl).second) < SettingsFromServer.getInstance().serverConnectorRequestCacheTime){
            // Unlike getStations, a null callback is allowed on a cache hit.
            if (callback != null)
                handler.post(() -> callback.callback(requestCache.get(serviceUrl).first));
            return;
        }
        requestCache.remove(serviceUrl);
        if(callbacks.containsKey(serviceUrl)){
            for(WeakReference<Callback> c : callbacks.get(serviceUrl)){
                if(c.get() == callback) return;
            }
            removeCallback(callback);
            callbacks.get(serviceUrl).add(new WeakReference<>(callback));
            return;
        } else {
            removeCallback(callback);
        }
        List<WeakReference<Callback>> l=new LinkedList<>();
        l.add(new WeakReference<>(callback));
        callbacks.put(serviceUrl, l);


        executor.execute(() -> {
            JSONObject sendData = new JSONObject();
            ServerResponse serverResponse = null;
            String res = null;
            try {
                sendData.put("ids", new JSONArray(ids));
                sendData.put("v", vname);
                sendData.put("package", packageName);
                sendData.put("lang", Utils.encodeUtf8Silent(Locale.getDefault().getLanguage()));
                sendData.put("did", Utils.encodeUtf8Silent(deviceId));
                // u is sent only for local radio requests that have a user, although userId is
                // part of the key in every case.
                if (localRadio && userId != null) {
                    sendData.put("u", Utils.bytesToString(userId.getBytes(Charset.forName("UTF-8"))));
                }
            } catch (Exception ex) {
                LogWrapper.e("===", "try-catch", ex);
                Exception ex2 = new Exception("Caught in try-catch " + sendData.toString(), ex);
                ErrReporter.reportNonFatal(ex2);
                serverResponse = new ServerResponse(null, null, ex);
            }
            if (serverResponse == null) {
                try {
                    // POSTs the JSON body to a path with no host through
                    // UrlConnectionTask.postSafe.
                    res = UrlConnectionTask.postSafe("/getStationsByIds", sendData.toString());
                } catch (Exception ex) {
                    LogWrapper.e("===", "try-catch", ex);
                    if(SettingsFromServer.getInstance().logToACRACaughtErrors) {
                        Exception ex2 = new Exception("Caught in try-catch " + sendData.toString(), ex);
                        ErrReporter.reportNonFatal(ex2);
                    }
                    serverResponse = new ServerResponse(null, null, ex);
                }
            }
            if (serverResponse == null) {
                try {
                    serverResponse = new Gson().fromJson(res, ServerResponse.class);
                    // streamIds shares the u_ids list, as in getStations.
                    for (StationValues s : serverResponse.stations) s.streamIds = s.u_ids;
                }catch (Exception ex) {
                    // serverResponse stays null on this path, so waiters receive null rather than
                    // a response carrying ex, and nothing is cached.
                    LogWrapper.e("===", "try-catch", ex);
                    Exception ex2 = new Exception("Caught in try-catch " + sendData.toString() + " resp:" + res, ex);
                    ErrReporter.reportNonFatal(ex2);
                }
            }
            ServerResponse finalServerResponse = serverResponse;
            // Same completion as in getStations: cache the result if it has no ex, then notify and
            // clear the waiters for this key.
            handler.post(() -> {
                if (finalServerResponse != null && finalServerResponse.ex == null)
                    requestCache.put(serviceUrl, new Pair<>(finalServerResponse, System.currentTimeMillis()));
                if (callbacks.containsKey(serviceUrl)) {
                    Callback waitingCallback;
                    for (Iterator<WeakReference<Callback>> i = callbacks.get(serviceUrl).iterator(); i.hasNext(); ) {
                        if ((waitingCallback = i.next().get()) != null)
                            waitingCallback.callback(finalServerResponse);
                        i.remove();
                    }
                    callbacks.remove(serviceUrl);
                }
            });
        });
    }

    /**
     * Rebuilds the favourites map in place from the server's stations. A favourite that is not the
     * user's own is replaced by the server station whose id equals its id or lists it in oldIds,
     * and that station inherits its order and chosen stream. An own station with the same id keeps
     * its object and gets fresh stream data. Other server stations are added unless an own station
     * holds one of their old ids. Own stations are always kept; other favourites without a server
     * match are dropped.
     */
    public void updateFavourites(HashMap<Long, StationValues> oldStationValuesMap, StationValues[] serverStationValuesList) {
        Map<Long, StationValues> newFavourites = new HashMap<>();
        for (StationValues s : serverStationValuesList) {
            boolean needAdd=true;
            for (StationValues stationValues : oldStationValuesMap.values()) {
                // The test groups as (different id and not one of s's old ids) or own station;
                // both cases stay in this branch and never replace the old entry. Falling through
                // means a non-own favourite matches s.
                if (stationValues.id != s.id && (s.oldIds == null || !s.oldIds.contains(stationValues.id)) || stationValues.isMy) {
                    // The user's object is kept under its id, which equals s.id, so the check
                    // after the loop will not add s as well.
                    if(stationValues.id == s.id && stationValues.isMy) {
                        updateMyStation(stationValues, s);
                        newFavourites.put(stationValues.id, stationValues);
                        continue;
                    }
                    // a user's own station already took over one of the server station's old ids
                    if(s.oldIds != null && s.oldIds.contains(stationValues.id)) needAdd=false;
                    continue;
                }
                // The old entry is dropped: s goes in under its own, possibly new, id and takes
                // over the favourite's order and stream.
                newFavourites.put(s.id, s);
                updateStation(stationValues, s);
            }
            if(needAdd && !newFavourites.containsKey(s.id)){
                newFavourites.put(s.id, s);
            }
        }
        // Own stations whose id no server station carries are kept unchanged.
        for (StationValues stationValues : oldStationValuesMap.values()) {
            if(!stationValues.isMy) continue;
            if(!newFavourites.containsKey(stationValues.id)){
                newFavourites.put(stationValues.id, stationValues);
            }
        }
        // Clearing and refilling the same map object lets every holder of that map see the new
        // favourites.
        oldStationValuesMap.clear();
        oldStationValuesMap.putAll(newFavourites);
    }

    /**
     * Copies the favourite's order onto the server station and picks the server stream closest to
     * the one the user had: first the same stream id, then a bitrate differing by less than 7,
     * then by less than 20, and otherwise index 0. For example, a favourite bitrate of 128 against
     * [96, 120, 320] fails the first bitrate pass (8 is not below 7) and picks index 1 in the
     * second. The lists are read as parallel, bounded by urls.size().
     */
    private static void updateStation(StationValues favouriteStation, StationValues serverStation) {
        serverStation.favouriteOrder = favouriteStation.favouriteOrder;
        boolean urlIsChanged = false;
        int j2 = 0;
        while (true) {
            if (j2 >= serverStation.urls.size()) {
                break;
            } else if (favouriteStation.urlId == serverStation.streamIds.get(j2)) {
                StationValues.changeBitrate(serverStation, j2);
                urlIsChanged = true;
                break;
            } else {
                j2++;
            }
        }
        if (!urlIsChanged) {
            int j3 = 0;
            while (true) {
                if (j3 >= serverStation.urls.size()) {
                    break;
                } else if (Math.abs(serverStation.bitrates.get(j3) - favouriteStation.bitrate) < 7) {
                    StationValues.changeBitrate(serverStation, j3);
                    urlIsChanged = true;
                    break;
                } else {
                    j3++;
                }
            }
        }
        if (!urlIsChanged) {
            int j4 = 0;
            while (true) {
                if (j4 >= serverStation.urls.size()) {
                    break;
                } else if (Math.abs(serverStation.bitrates.get(j4) - favouriteStation.bitrate) < 20) {
                    StationValues.changeBitrate(serverStation, j4);
                    urlIsChanged = true;
                    break;
                } else {
                    j4++;
                }
            }
        }
        if (!urlIsChanged) {
            StationValues.changeBitrate(serverStation, 0);
        }
    }


    // copies stream data from the server station for every url the favourite station already has
    private static void updateMyStation(StationValues favouriteStation, StationValues serverStation) {
        // Own stations are matched by URL string, not by stream id: each favourite URL found on
        // the server takes that index's bitrate (null becomes 0), format, stream id and user
        // agent, keeping the favourite's own list order.
        for (int i = 0; i < favouriteStation.urls.size(); i++) {
            for (int j = 0; j < serverStation.urls.size(); j++) {

                if(serverStation.urls.get(j).equals(favouriteStation.urls.get(i))){
                    favouriteStation.bitrates.set(i, serverStation.bitrates.get(j) != null ? serverStation.bitrates.get(j) : 0);
                    favouriteStation.formats.set(i, serverStation.formats.get(j));
                    favouriteStation.streamIds.set(i, serverStation.streamIds.get(j));
                    favouriteStation.u_user_agents.set(i, serverStation.u_user_agents.get(j));

                    // When the matched URL is also the stream currently selected, the
                    // current-stream fields are refreshed as well.
                    if(serverStation.urls.get(j).equals(favouriteStation.url)){
                        favouriteStation.bitrate = serverStation.bitrates.get(j);
                        favouriteStation.urlId = serverStation.streamIds.get(j);
                        favouriteStation.format = serverStation.formats.get(j);
                        favouriteStation.user_agent = serverStation.u_user_agents.get(j);
                    }
                }
            }
        }
    }
}
