/*
 * Keeps each country's station-list changes that are still to be applied (stations and streams to
 * add, streams to remove) in caller-owned maps, saved in a SharedPreferences file named after the
 * app's version code. refreshStationList loads the saved changes, asks the service for changes
 * since the country's last update, and folds them into copies of the maps on a background thread.
 * On the main thread it then replaces the caller's maps and saves them with a new update time.
 * saveUpdatesToPrefs and readUpdatesFromPrefs flatten and rebuild the maps as numbered keys
 * prefixed by the country number, and removeLastUpdatePrefsIfNeed clears files of older version
 * codes.
 */
package com.dalrovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dalrovex.internetradio.RadioStationsActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateStationsUtil {

	/**
	 * Returns 0 when the package lookup fails, after reporting it silently; the prefs file name
	 * then ends in _0.
	 */
	public static int getCurrentVersionCode(Context context) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			ACRA.getErrorReporter().handleSilentException(
					new Exception("Caught in try-catch", e));
		}

		return versionCode;
	}

	/**
	 * The done flag lives in the current version's file and defaults to true, so cleanup runs once
	 * per version code. Example: with version code 5 the files for codes 4 down to 0 are cleared,
	 * plus the _1_3 file.
	 */
	public static void removeLastUpdatePrefsIfNeed(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"APP_PREFERENCES_UPDATE_" + getCurrentVersionCode(context),
				Context.MODE_PRIVATE);

		boolean isNeedRemoveLastUpdates = pref.getBoolean(
				"isNeedRemoveLastUpdates", true);

		if (isNeedRemoveLastUpdates) {
			for (int i = getCurrentVersionCode(context) - 1; i >= 0; i--) {
				try {
					// A failure on one file is ignored so the rest still get cleared.
					context.getSharedPreferences(
							"APP_PREFERENCES_UPDATE_" + i, Context.MODE_PRIVATE)
							.edit().clear().commit();
				} catch (Exception e) {

				}
			}
			try {
				context.getSharedPreferences("APP_PREFERENCES_UPDATE_1_3",
						Context.MODE_PRIVATE).edit().clear().commit();
			} catch (Exception e) {

			}
			pref.edit().putBoolean("isNeedRemoveLastUpdates", false).commit();
		}
	}

	public static void refreshStationList(final Context context,
			final int countryNumber,
			final HashMap<Long, StationValues> stationsToAdd,
			final HashMap<Long, HashMap<Long, StreamValues>> streamsToAdd,
			final HashMap<Long, TreeSet<Long>> streamsToRemove,
			final Callback callback) {
		CancelableProgressDialog.showProgress(context);

		SharedPreferences prefs = context.getSharedPreferences(
				"APP_PREFERENCES_UPDATE_" + getCurrentVersionCode(context),
				Context.MODE_PRIVATE);

		// Never updated means counting from the release time. Each country keeps its own time.
		long lastDateUpdate = prefs.getLong(countryNumber + "lastDateUpdate",
				RadioStationsActivity.APP_PREFERENCES_RELEASE_TIME);

		// Receives the last update time and country number as strings and yields null on any
		// failure.
		AsyncTask<String, Void, DataHolder> t = new AsyncTask<String, Void, DataHolder>() {
			@Override
			protected DataHolder doInBackground(String... params) {
				// params: lastDateUpdate, countryNumber

				DataHolder data = new DataHolder();

				try {
					String url = RadioStationsActivity.serviceUrl
							+ "/getupdatedstations";

					String v = "-1";
					try {
						v = context
								.getPackageManager()
								.getPackageInfo(context.getPackageName(), 0).versionName;
					} catch (Exception e) {
						e.printStackTrace();
					}
					// v is the app's version name, or -1 if it can't be read.
					url += "?lastDateUpdate=" + params[0] + "&countryId="
							+ params[1] + "&v=" + v;

					String json = UrlConnectionTask.get(url);

					// Starts from copies of the caller's outer maps, which readUpdatesFromPrefs
					// filled just before the task ran, so new changes merge with saved ones.
					HashMap<Long, StationValues> mStations = new HashMap<Long, StationValues>(
							stationsToAdd);
					HashMap<Long, HashMap<Long, StreamValues>> mStreams = new HashMap<Long, HashMap<Long, StreamValues>>(
							streamsToAdd);

					HashMap<Long, TreeSet<Long>> mStreamsToRemove = new HashMap<Long, TreeSet<Long>>(
							streamsToRemove);

					// The reply must be a JSON array of station objects; any other shape throws
					// and the whole update is dropped.
					JSONArray ja = (JSONArray) new JSONTokener(json)
							.nextValue();

					for (int i = 0; i < ja.length(); i++) {
						JSONObject station = (JSONObject) ja.get(i);

						StationValues sv = new StationValues();

						sv.id = station.getLong("id");
						sv.name = station.getString("name");

						if (station.has("desc") && !station.isNull("desc")) {
							sv.desc = station.getString("desc");
						} else {
							sv.desc = "";
						}

						if (station.has("genre") && !station.isNull("genre")) {
							// Example: genre 3 maps to genres[2]; 0 or a value past the table
							// length falls back to genres[0].
							int genreId = station.getInt("genre");
							// Genre ids start at 1, so id 1 is genres[0]. Without a known genre
							// the first entry is used.
							sv.genre = (genreId >= 1 && genreId <= Genres.genres.length)
									? Genres.genres[genreId - 1] : Genres.genres[0];
						} else {
							sv.genre = Genres.genres[0];
						}

						if (station.has("rating")
								&& !station.isNull("rating")) {
							sv.rating = station.getInt("rating");
						} else {
							sv.rating = -1;
						}

						// Without a site the field is left unassigned, unlike desc and rating.
						if (station.has("site") && !station.isNull("site")) {
							sv.site = station.getString("site");
						}

						// Streams come as parallel arrays read at the same index j; urls sets the
						// count, so a shorter companion array throws.
						JSONArray urlArray = station.getJSONArray("urls");
						JSONArray bitratesArray = station
								.getJSONArray("bitrates");
						JSONArray formatsArray = station.getJSONArray("formats");
						JSONArray statusesArray = station
								.getJSONArray("statuses");
						JSONArray dateCreates = station
								.getJSONArray("dateCreates");
						JSONArray uIdArray = station.getJSONArray("uIds");

						for (int j = 0; j < urlArray.length(); j++) {
							StreamValues stv = new StreamValues();
							stv.id = uIdArray.getLong(j);
							stv.dateCreate = new Date(dateCreates.getLong(j));
							stv.format = formatsArray.getString(j);
							stv.status = statusesArray.getInt(j);
							stv.url = urlArray.getString(j);
							stv.bitrate = bitratesArray.getInt(j);

							// Status 2 adds the stream, replaces the station's values with this
							// latest copy and cancels a pending removal. Example: station 7
							// pending removal of {3, 4} plus a status-2 stream 3 leaves {4}; an
							// emptied set drops the station's entry.
							if (stv.status == 2) { // add new stream
								mStations.put(sv.id, sv);
								if (!mStreams.containsKey(sv.id)) {
									mStreams.put(sv.id,
											new HashMap<Long, StreamValues>());
								}
								mStreams.get(sv.id).put(stv.id, stv);

								// remove from to remove stream list
								// if exist
								if (mStreamsToRemove.containsKey(sv.id)) {
									mStreamsToRemove.get(sv.id).remove(stv.id);
									if (mStreamsToRemove.get(sv.id).size() == 0) {
										mStreamsToRemove.remove(sv.id);
									}
								}

							} else if (stv.status == 1) { // remove stream
								// Status 1 queues the removal and undoes a pending addition; a
								// station left with no streams to add is dropped from both add
								// maps. Other statuses are ignored.
								if (!mStreamsToRemove.containsKey(sv.id)) {
									mStreamsToRemove.put(sv.id,
											new TreeSet<Long>());
								}
								mStreamsToRemove.get(sv.id).add(stv.id);

								// remove from to add stations values and
								// streams list if exist
								if (mStations.containsKey(sv.id)) {
									mStreams.get(sv.id).remove(stv.id);
									if (mStreams.get(sv.id).size() == 0) {
										mStations.remove(sv.id);
										mStreams.remove(sv.id);
									}
								}
							}
						}
					}

					data.stationsToAdd = mStations;
					data.streamsToAdd = mStreams;
					data.streamsToRemove = mStreamsToRemove;

				} catch (Exception e) {
					// No data: the pending changes and the last update time stay as they were.
					data = null;
					try {
						ACRA.getErrorReporter().handleSilentException(
								new Exception("Caught in try-catch", e));
						e.printStackTrace();
					} catch (Exception ex) {
						ACRA.getErrorReporter().handleSilentException(
								new Exception("Caught in try-catch", ex));
						ex.printStackTrace();
					}
				}

				return data;
			}

			@Override
			protected void onPostExecute(DataHolder data) {

				// On failure the caller's maps keep what readUpdatesFromPrefs loaded; either way
				// the callback runs, always with null.
				if (data != null) {
					stationsToAdd.clear();
					streamsToAdd.clear();
					streamsToRemove.clear();

					stationsToAdd.putAll(data.stationsToAdd);
					streamsToAdd.putAll(data.streamsToAdd);
					streamsToRemove.putAll(data.streamsToRemove);

					// Saving also stamps the country's last update time with now.
					saveUpdatesToPrefs(context, countryNumber, stationsToAdd,
							streamsToAdd, streamsToRemove);
				}
				if (callback != null) {
					callback.callback(null);
				}
			}
		};

		// Fetches only when the stored time is more than 10 seconds from now in either direction;
		// otherwise no request is made and the callback is not called.
		if (Math.abs(lastDateUpdate - new Date().getTime()) > 10000) {
			readUpdatesFromPrefs(context, countryNumber, stationsToAdd,
					streamsToAdd, streamsToRemove);
			t.execute(lastDateUpdate + "", countryNumber + "");

		} else {
			CancelableProgressDialog.hideProgress();
		}
	}

	/**
	 * Result of the background step; the task returns null instead of a holder when fetching or
	 * parsing fails.
	 */
	static class DataHolder {
		HashMap<Long, StationValues> stationsToAdd = new HashMap<Long, StationValues>();
		HashMap<Long, HashMap<Long, StreamValues>> streamsToAdd = new HashMap<Long, HashMap<Long, StreamValues>>();

		HashMap<Long, TreeSet<Long>> streamsToRemove = new HashMap<Long, TreeSet<Long>>();
	}

	/**
	 * Drops this country's keys (the country number followed by a non-digit) before its data is
	 * written; the other countries' entries and the remove flag stay.
	 */
	public static void saveUpdatesToPrefs(Context context, int countryNumber,
			HashMap<Long, StationValues> stationsToAdd,
			HashMap<Long, HashMap<Long, StreamValues>> streamsToAdd,
			HashMap<Long, TreeSet<Long>> streamsToRemove) {
		SharedPreferences prefs = context.getSharedPreferences(
				"APP_PREFERENCES_UPDATE_" + getCurrentVersionCode(context),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		for (String key : prefs.getAll().keySet()) {
			// Example: for country 1, keys 1sv.id0 and 1_0stv.url2 match, while 12sv.id0 does not
			// because its second character is a digit.
			if (key.matches(countryNumber + "\\D.*")) {
				editor.remove(key);
			}
		}
		editor.putLong(countryNumber + "lastDateUpdate", new Date().getTime());

		// Stations are numbered i in iteration order and their streams k under the prefix
		// country_i, which ties streams to their station. Every station here needs a stream map in
		// streamsToAdd.
		editor.putInt(countryNumber + "stationsToAddsize", stationsToAdd.size());
		int i = 0;
		for (StationValues station : stationsToAdd.values()) {
			editor.putLong(countryNumber + "sv.id" + i, station.id);
			editor.putString(countryNumber + "sv.name" + i, station.name);
			editor.putString(countryNumber + "sv.desc" + i, station.desc);
			editor.putString(countryNumber + "sv.genre" + i, station.genre);
			editor.putInt(countryNumber + "sv.rating" + i, station.rating);
			editor.putString(countryNumber + "sv.site" + i, station.site);

			editor.putInt(countryNumber + "streamsToAddsize" + i, streamsToAdd
					.get(station.id).size());
			int k = 0;
			for (StreamValues stream : streamsToAdd.get(station.id).values()) {
				editor.putLong(countryNumber + "_" + i + "stv.id" + k,
						stream.id);
				editor.putLong(countryNumber + "_" + i + "stv.dateCreate" + k,
						stream.dateCreate.getTime());
				editor.putString(countryNumber + "_" + i + "stv.format" + k,
						stream.format);
				editor.putInt(countryNumber + "_" + i + "stv.status" + k,
						stream.status);
				editor.putString(countryNumber + "_" + i + "stv.url" + k,
						stream.url);
				editor.putInt(countryNumber + "_" + i + "stv.bitrate" + k,
						stream.bitrate);

				k++;
			}

			i++;
		}

		// Removal entries use their own numbering with rem_ keys; this count is of stations, not
		// streams.
		editor.putInt(countryNumber + "stationsToRemovesize",
				streamsToRemove.size());
		i = 0;
		for (Map.Entry<Long, TreeSet<Long>> streamsToRemoveData : streamsToRemove
				.entrySet()) {
			editor.putLong(countryNumber + "rem_sv.id" + i,
					streamsToRemoveData.getKey());
			editor.putInt(countryNumber + "_" + i + "streamsToRemovesize",
					streamsToRemoveData.getValue().size());
			int k = 0;
			for (long streamId : streamsToRemoveData.getValue()) {
				editor.putLong(countryNumber + "_" + i + "rem_stv.id" + k,
						streamId);
				k++;
			}
			i++;
		}

		editor.commit();
	}

	public static void readUpdatesFromPrefs(Context context,
			int countryNumber, HashMap<Long, StationValues> stationsToAdd,
			HashMap<Long, HashMap<Long, StreamValues>> streamsToAdd,
			HashMap<Long, TreeSet<Long>> streamsToRemove) {
		try {
			// Cleared first, so the maps end up holding only this country's saved changes, or
			// nothing.
			stationsToAdd.clear();
			streamsToAdd.clear();
			streamsToRemove.clear();

			SharedPreferences prefs = context.getSharedPreferences(
					"APP_PREFERENCES_UPDATE_" + getCurrentVersionCode(context),
					Context.MODE_PRIVATE);

			int stationsToAddSize = prefs.getInt(countryNumber
					+ "stationsToAddsize", 0);
			for (int i = 0; i < stationsToAddSize; i++) {
				StationValues station = new StationValues();
				station.id = prefs.getLong(countryNumber + "sv.id" + i, 0);
				station.name = prefs.getString(countryNumber + "sv.name" + i,
						null);
				station.desc = prefs.getString(countryNumber + "sv.desc" + i,
						"");
				station.genre = prefs.getString(countryNumber + "sv.genre" + i,
						"");
				station.rating = prefs.getInt(countryNumber + "sv.rating" + i,
						-1);
				station.site = prefs.getString(countryNumber + "sv.site" + i,
						"");

				// A missing id or name means incomplete saved data; throwing sends control to the
				// catch, which empties all three maps.
				if (station.id == 0 || station.name == null) {
					throw new Exception("ERROR READ UPDATES");
				}

				int streamsToAddSize = prefs.getInt(countryNumber
						+ "streamsToAddsize" + i, 0);

				stationsToAdd.put(station.id, station);

				for (int k = 0; k < streamsToAddSize; k++) {
					StreamValues stream = new StreamValues();
					stream.id = prefs.getLong(countryNumber + "_" + i
							+ "stv.id" + k, 0);
					stream.dateCreate = new Date(prefs.getLong(countryNumber
							+ "_" + i + "stv.dateCreate" + k, 0));
					stream.format = prefs.getString(countryNumber + "_" + i
							+ "stv.format" + k, null);
					stream.status = prefs.getInt(countryNumber + "_" + i
							+ "stv.status" + k, 0);
					stream.url = prefs.getString(countryNumber + "_" + i
							+ "stv.url" + k, null);
					stream.bitrate = prefs.getInt(countryNumber + "_" + i
							+ "stv.bitrate" + k, 0);

					// A zero date counts as missing, so the raw long is checked rather than the
					// Date built from it.
					if (stream.id == 0
							|| prefs.getLong(countryNumber + "_" + i
									+ "stv.dateCreate" + k, 0) == 0
							|| stream.url == null || stream.format == null) {
						throw new Exception("ERROR READ UPDATES URL");
					}

					// A station saved with zero streams gets no entry in streamsToAdd.
					if (!streamsToAdd.containsKey(station.id)) {
						streamsToAdd.put(station.id,
								new HashMap<Long, StreamValues>());
					}
					streamsToAdd.get(station.id).put(stream.id, stream);
				}
			}

			int stationsToRemoveSize = prefs.getInt(countryNumber
					+ "stationsToRemovesize", 0);
			// Removal entries are not validated; a missing id or stream id reads as 0.
			for (int i = 0; i < stationsToRemoveSize; i++) {
				long stationId = prefs.getLong(countryNumber + "rem_sv.id" + i,
						0);
				streamsToRemove.put(stationId, new TreeSet<Long>());

				int streamsToRemovetSize = prefs.getInt(countryNumber + "_" + i
						+ "streamsToRemovesize", 0);
				for (int k = 0; k < streamsToRemovetSize; k++) {
					streamsToRemove.get(stationId).add(
							prefs.getLong(countryNumber + "_" + i
									+ "rem_stv.id" + k, 0));
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			// Clears partial results so callers never see a half-read set of changes.
			stationsToAdd.clear();
			streamsToAdd.clear();
			streamsToRemove.clear();

			ACRA.getErrorReporter().handleSilentException(
					new Exception("Caught in try-catch", e));
		}
	}
}
