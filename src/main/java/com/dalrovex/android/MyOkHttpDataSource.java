/*
 * Streams HTTP response bodies for ExoPlayer through OkHttp. open sends a blocking GET with the
 * spec's headers, a Range header and an optional User-Agent. It keeps the Response and its
 * BufferedSource and sets bytesRemaining. read pulls bytes from that source and counts them down.
 * close releases the response and reports the end of the transfer once for each open that
 * succeeded. Factory gives every new instance the same client and user agent.
 */
package com.dalrovex.android;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.HttpUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;

/**
 * ExoPlayer DataSource that reads a GET response over a given OkHttpClient (PlayService passes
 * one that accepts any certificate).
 */
public class MyOkHttpDataSource extends BaseDataSource {

	public static class Factory implements DataSource.Factory {
		private final OkHttpClient client;
		private String userAgent;

		public Factory(OkHttpClient client) {
			this.client = client;
		}

		public Factory setUserAgent(String userAgent) {
			this.userAgent = userAgent;
			return this;
		}

		@Override
		public DataSource createDataSource() {
			return new MyOkHttpDataSource(client, userAgent);
		}
	}

	private final OkHttpClient client;
	private final String userAgent;
	private Response response;
	private BufferedSource source;
	private long bytesRemaining;
	private boolean opened;

	private MyOkHttpDataSource(OkHttpClient client, String userAgent) {
		// true marks this source as a network source for the transfer listeners of BaseDataSource.
		super(true);
		this.client = client;
		this.userAgent = userAgent;
	}

	@Override
	public long open(DataSpec dataSpec) throws IOException {
		transferInitializing(dataSpec);
		Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
		for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet())
			builder.header(header.getKey(), header.getValue());
		// Null when position is 0 and length is unset, so no Range header is sent then. Position
		// 1000 with an unset length gives bytes=1000-.
		String range = HttpUtil.buildRangeRequestHeader(dataSpec.position, dataSpec.length);
		if (range != null)
			builder.header("Range", range);
		if (userAgent != null)
			builder.header("User-Agent", userAgent);

		// execute() blocks the calling thread until the response headers arrive, so open must not
		// run on the main thread.
		response = client.newCall(builder.build()).execute();
		ResponseBody body = response.body();
		if (!response.isSuccessful() || body == null) {
			int code = response.code();
			String message = response.message();
			Map<String, List<String>> headers = response.headers().toMultimap();
			// The response is released before throwing so its connection is not held. The
			// exception carries an empty body.
			closeResponse();
			throw new HttpDataSource.InvalidResponseCodeException(code, message, null, headers, dataSpec, new byte[0]);
		}
		source = body.source();
		// A server that ignores Range answers 200 from the start: skip up to the position.
		long skipped = response.code() == HttpURLConnection.HTTP_OK ? dataSpec.position : 0;
		try {
			// Example: position 5000 answered with 200 skips 5000 bytes, while the same request
			// answered with 206 skips nothing. If the skip fails, the response is closed before
			// the exception is rethrown.
			source.skip(skipped);
		} catch (IOException e) {
			closeResponse();
			throw e;
		}
		// A requested length wins over the body length. Otherwise a content length of 8000 with
		// 5000 skipped leaves 3000, and an unknown length of -1 becomes LENGTH_UNSET.
		long contentLength = body.contentLength();
		if (dataSpec.length != C.LENGTH_UNSET)
			bytesRemaining = dataSpec.length;
		else
			bytesRemaining = contentLength == -1 ? C.LENGTH_UNSET : contentLength - skipped;

		// Set only after every failure path above has passed, so close calls transferEnded only
		// for opens that reached transferStarted.
		opened = true;
		transferStarted(dataSpec);
		return bytesRemaining;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (length == 0)
			return 0;
		if (bytesRemaining == 0)
			return C.RESULT_END_OF_INPUT;
		// The cast cannot overflow because the minimum is at most length, an int. Example: 100
		// bytes remaining and a 4096-byte request reads 100.
		int toRead = bytesRemaining == C.LENGTH_UNSET ? length : (int) Math.min(length, bytesRemaining);
		int read = source.read(buffer, offset, toRead);
		// okio returns -1 when the body is exhausted, which can come before bytesRemaining reaches
		// 0 if the server sent fewer bytes.
		if (read == -1)
			return C.RESULT_END_OF_INPUT;
		if (bytesRemaining != C.LENGTH_UNSET)
			bytesRemaining -= read;
		bytesTransferred(read);
		return read;
	}

	@Nullable
	@Override
	public Uri getUri() {
		// The URL of the request that produced this response, which after redirects is the last
		// one OkHttp followed.
		return response == null ? null : Uri.parse(response.request().url().toString());
	}

	@Override
	public Map<String, List<String>> getResponseHeaders() {
		// ExoPlayer reads the icy-* headers here to find stream titles.
		return response == null ? Collections.emptyMap() : response.headers().toMultimap();
	}

	@Override
	public void close() {
		closeResponse();
		if (opened) {
			opened = false;
			transferEnded();
		}
	}

	/**
	 * Shared by the failure paths of open and by close. Because of the null checks, calling it
	 * again does nothing.
	 */
	private void closeResponse() {
		if (response != null) {
			response.close();
			response = null;
		}
		source = null;
	}
}
