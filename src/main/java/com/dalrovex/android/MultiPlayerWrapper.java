/*
 * Adapts the aacdecoder MultiPlayer so decoded audio goes to a PCMFeedWrapper and stream
 * connections get 5-second timeouts and a validity check. openConnection returns a connection once
 * it yields an HTTP response code, or header fields for other connection types. An http: URL that
 * yields neither is closed and retried with the icy scheme, and any other URL then fails with
 * IOException.
 */
package com.dalrovex.android;

import android.util.Log;

import com.spoledge.aacdecoder.Decoder;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PCMFeed;
import com.spoledge.aacdecoder.PlayerCallback;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class MultiPlayerWrapper extends MultiPlayer {

	private static final String LOG = "MultiPlayerWrapper";

	public MultiPlayerWrapper(PlayerCallback playerCallback,
			int internalBufferCapacityMs, int internalDecodingCapacityMs) {
		super(playerCallback, internalBufferCapacityMs,
				internalDecodingCapacityMs);
	}

	@Override
	protected PCMFeed createPCMFeed(Decoder.Info info) {
		// The feed buffer holds audioBufferCapacityMs of audio at the stream's sample rate and
		// channel count.
		int bufSizeInBytes = PCMFeed.msToBytes(this.audioBufferCapacityMs,
				info.getSampleRate(), info.getChannels());
		return new PCMFeedWrapper(info.getSampleRate(), info.getChannels(),
				bufSizeInBytes, this.playerCallback);
	}

	@Override
	protected URLConnection openConnection(String url) throws IOException {
		// Retries once more as an ICY url when an http url gives no valid response
		while (true) {
			URL urlObj = new URL(url);
			final URLConnection conn = urlObj.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);

			prepareConnection(conn); // callback method

			conn.connect();

			boolean invalid = false;

			try {
				if (conn instanceof HttpURLConnection) {
					int code = -1;
					HttpURLConnection http = (HttpURLConnection) conn;
					try {
						// getResponseCode gives -1 when the reply is not valid HTTP; any other
						// code, error statuses included, is accepted.
						code = http.getResponseCode();
						if (code != -1)
							return conn;

						if (!responseCodeCheckEnabled) {
							Log.w(LOG, "No response code, but ignoring - for url " + url);
							return conn;
						}

						Log.w(LOG, "No response code for url " + url);
					} catch (Exception e) {
						Log.w(LOG, "Invalid response code for url "
								+ url + " - " + e);
					}
					invalid = true;
				} else // other than HttpURLConnection
				{
					final Map<String, java.util.List<String>> headers = conn
							.getHeaderFields();
					if (headers != null) {
						return conn;
					}

					Log.w(LOG, "No header fields in response for url "
							+ url);

					invalid = true;
				}

				if (invalid) {
					if (!url.startsWith("http:")) {
						throw new IOException(
								"Invalid response - no response code / headers detected");
					}

					url = "icy" + url.substring(4);
					Log.i(LOG,
							"Trying to re-connect as ICY url " + url);
				}
			} catch (Throwable t) {
				if (conn instanceof HttpURLConnection) {
					try {
						((HttpURLConnection) conn).disconnect();
					} catch (Throwable ignored) {
					}
				}
				throw t;
			}

			// Reached only after an invalid http: reply, so the old connection is closed before
			// the ICY attempt.
			if (conn instanceof HttpURLConnection) {
				try {
					((HttpURLConnection) conn).disconnect();
				} catch (Throwable e) {
				}
			}
		}
	}
}
