/*
 * Keeps a disk cache of image bytes and fills it from the network on a miss. Each href maps to one
 * file in a shared folder under a temp path. getImage reads that file first; on a miss it
 * downloads the href from the primary service base URL, falls back to the second base, and writes
 * any non-empty result back to disk. The folder path is static state shared by every method. It is
 * set lazily from java.io.tmpdir unless setSystemTempPath was called before first use.
 */
package com.dalrovex.image;

import com.dalrovex.android.LogWrapper;
import com.dalrovex.internetradio.RadioStationsActivity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ImageCache {

	/**
	 * Cache folder shared by all static methods; null until setSystemTempPath runs or getTempPath
	 * first falls back to java.io.tmpdir.
	 */
	protected static String tempPath;

	public static void setSystemTempPath(String path) {
		// Every cached file lives in an InternetRadioCache subfolder; mkdirs creates missing
		// parents and does nothing if the folder exists.
		tempPath = path + File.separator + "InternetRadioCache";
		File folder = new File(tempPath);
		folder.mkdirs();

	}

	/**
	 * Flattens the href into one file name by percent-escaping slash, colon, question mark and
	 * dot, so "logos/a.png" becomes "logos%2Fa%2Epng" and stays directly inside the cache folder.
	 */
	private static String getCacheFileName(String href) {
		return href.replace("/", "%2F").replace(":", "%3A").replace("?", "%3F")
				.replace(".", "%2E");
	}

	public static String getTempPath() {
		if (tempPath == null)
			setSystemTempPath(System.getProperty("java.io.tmpdir"));
		return tempPath;
	}

	public static void deleteImageFromCache(String href) {
		String cacheFileName = getCacheFileName(href);
		try {
			File cacheFile = new File(getTempPath() + File.separator
					+ cacheFileName);
			// A missing file already means the entry is gone, so there is nothing to delete.
			if (cacheFile.exists() == false)
				return;

			cacheFile.delete();
		} catch (Exception e) {
			LogWrapper.e("===","try-catch",e);
		}
	}

	public static byte[] getCachedImage(String href) {
		String cacheFileName = getCacheFileName(href);
		byte[] res = null;
		if (cacheFileName == null)
			return null;
		try {
			File cacheFile = new File(getTempPath() + File.separator
					+ cacheFileName);
			if (cacheFile.exists() == false)
				return null;
			int nsize = (int) cacheFile.length();
			// A zero-length file counts as a miss, which matches cacheImage never writing empty
			// images.
			if (nsize == 0)
				return null;
			FileInputStream fis = new FileInputStream(cacheFile);
			res = new byte[nsize];
			fis.read(res, 0, nsize);
			fis.close();

		} catch (FileNotFoundException e) {
			LogWrapper.e("===","try-catch",e);
		} catch (IOException e) {
			LogWrapper.e("===","try-catch",e);
		}
		return res;
	}

	public static byte[] getImage(String href) {
		if (href == null)
			return null;
		// Checks disk first; only a miss goes to the network, and only a non-null download is
		// stored.
		byte[] image = getCachedImage(href);
		if (image != null)
			return image;
		image = loadFromUrlSafe(href);
		if (image != null) {
			cacheImage(image, href);
		}

		return image;
	}

	public static void cacheImage(byte[] image, String href) {
		if (image == null || href == null)
			return;
		int nsize = image.length;
		if (nsize == 0)
			return;
		BufferedOutputStream bos = null;
		try {
			File cacheFile = new File(getTempPath() + File.separator
					+ getCacheFileName(href));
			// An existing entry is overwritten, because FileOutputStream truncates the file before
			// writing.
			cacheFile.createNewFile();
			bos = new BufferedOutputStream(new FileOutputStream(cacheFile));
			bos.write(image);
			bos.flush();
		} catch (IOException e) {
			LogWrapper.e("===","try-catch",e);
			 
		} catch (Throwable ex) {
			LogWrapper.e("===","try-catch",ex);
			 
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					LogWrapper.e("===","try-catch",e);
				}
			}
		}
	}

	public static byte[] loadFromUrlSafe(String href) {
		byte[] res = null;
		try {
			// The href is relative to the primary service base; any exception retries once on the
			// second base, and a second failure is logged and yields null.
			res = loadFromUrl(
					RadioStationsActivity.serviceUrl + href);
		} catch (Exception ex) {
			try {
				res = loadFromUrl(
						RadioStationsActivity.serviceUrl1 + href);
			} catch (Exception ex1) {
				res = null;
				LogWrapper.e("===","try-catch",ex1);
			}
		}
		return res;
	}

	public static byte[] loadFromUrl(final String url) throws IOException {

		byte[] arrData = null;
		ByteArrayOutputStream bout = null;
		URLConnection jCon = null;
		InputStream in = null;
		InputStream errorStream = null;
		try {
			jCon = new URL(url).openConnection();
			jCon.setConnectTimeout(10000);
			jCon.setReadTimeout(10000);
			jCon.setUseCaches(true);
			in = jCon.getInputStream();
			bout = new ByteArrayOutputStream();
			// First reads the chunks that available() reports, then reads single bytes until -1,
			// because available() can be 0 before the stream has ended.
			int avail = in.available();
			while (avail > 0) {
				byte[] bufIn = new byte[avail];
				int read = in.read(bufIn);
				bout.write(bufIn, 0, Math.max(read, 0));
				avail = in.available();
			}
			int ib = in.read();
			while (ib != -1) {
				bout.write(ib);
				ib = in.read();
			}
			arrData = bout.toByteArray();
		} finally {
			if (jCon != null) {
				try {
					// drain the error stream so the connection can be released
					errorStream = ((HttpURLConnection) jCon).getErrorStream();
					if (errorStream != null) {
						int avail = errorStream.available();
						while (avail > 0) {
							byte[] bufIn = new byte[avail];
							errorStream.read(bufIn);
							avail = errorStream.available();
						}
					}
				} catch (IOException e) {
					LogWrapper.e("===","try-catch",e);
				} finally {
					if (errorStream != null) {
						try {
							errorStream.close();
						} catch (IOException e) {
							LogWrapper.e("===","try-catch",e);
						}
					}
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogWrapper.e("===","try-catch",e);
				}
			}
			if (bout != null) {
				try {
					bout.close();
				} catch (IOException e) {
					LogWrapper.e("===","try-catch",e);
				}
			}
		}
		return arrData;
	}
}
