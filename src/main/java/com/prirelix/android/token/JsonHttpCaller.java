package com.prirelix.android.token;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * GETs a URL and reads its answer as a JSON object, after fixResponse has had its say.
 */
public class JsonHttpCaller {
	static final String TAG = "JsonHttpCaller";
	static final int TIMEOUT_MS = 10000;

	protected String getUserAgent() {
		return "Android";
	}

	/** @return the text to parse as JSON */
	protected String fixResponse(String result) {
		return result;
	}

	/** @return the body of a GET of the URL, as UTF-8 text */
	static String get(String url, String user_agent) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		conn.setRequestProperty("User-Agent", user_agent);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/** @return the answer, or null on any failure */
	public JSONObject safe_call(String url) {
		try {
			return new JSONObject(fixResponse(get(url, getUserAgent())));
		} catch (Exception e) {
			Log.e(TAG, "call failed: " + url, e);
			return null;
		}
	}
}
