package com.dalrovex.image;

import android.os.Handler;
import android.os.Looper;

import com.dalrovex.android.LogWrapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs ImageCache.getImage (disk cache, else download and store) on a small shared pool and
 * answers the delegate on the main thread.
 */
public class ImageCacheWithThread {

	// Daemon threads, so a pending load never keeps the process alive.
	private static final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "ImageCacheWithThread");
		t.setDaemon(true);
		return t;
	});

	public static void getImage(final String url, final LoadImageDelegate delegate) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				byte[] data = null;
				try {
					data = ImageCache.getImage(url);
				} catch (Throwable t) {
					LogWrapper.e("===", "try-catch", t);
				}
				final byte[] result = data;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (result != null)
							delegate.imageReceived(url, result);
						else
							delegate.errorNotify(url);
					}
				});
			}
		});
	}
}
