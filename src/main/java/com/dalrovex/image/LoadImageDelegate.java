package com.dalrovex.image;

/**
 * Receives the result of ImageCacheWithThread.getImage on the main thread.
 */
public interface LoadImageDelegate {
	void imageReceived(String url, byte[] data);

	void errorNotify(String url);
}
