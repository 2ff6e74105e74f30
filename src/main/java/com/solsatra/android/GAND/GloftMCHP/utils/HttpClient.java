/*
 * Keeps at most one HTTP connection. getInputStream first disconnects the previous connection and
 * close releases the current one, so each stream must be read before the next call.
 */
package com.solsatra.android.GAND.GloftMCHP.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
	private HttpURLConnection mConnection;

	/**
	 * Opens a GET on the address. A missing file throws FileNotFoundException, a network fault
	 * an IOException or SocketException.
	 */
	public InputStream getInputStream(String url) throws IOException {
		close();
		mConnection = (HttpURLConnection) new URL(url).openConnection();
		return mConnection.getInputStream();
	}

	public void close() {
		if (mConnection != null) {
			mConnection.disconnect();
			mConnection = null;
		}
	}
}
