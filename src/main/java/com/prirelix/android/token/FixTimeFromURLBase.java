/*
 * Measures the offset between a server's clock and the device clock in the background, stores it
 * for OTP time, then reports to every observer on the UI thread with the URL as data. Add
 * observers before execute, since onPostExecute walks the list once.
 */
package com.prirelix.android.token;

import android.os.AsyncTask;

import com.midenix.android.cat.MyApp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Run with a URL: takes the server's Date header less the device clock as the clock offset, saves
 * it with AppSettings and tells the observers, with the URL as their data.
 */
public class FixTimeFromURLBase extends AsyncTask<String, Void, Integer> {
	public interface FixTimeObserver {
		void notifyFixTimeFinished(Object data, Integer result);

		void notifyFixTimeFailed(Object data, Throwable tb);
	}

	final ArrayList<FixTimeObserver> m_observers = new ArrayList<FixTimeObserver>();
	String m_url;
	Throwable m_error;

	public void addObserver(FixTimeObserver observer) {
		m_observers.add(observer);
	}

	@Override
	protected Integer doInBackground(String... urls) {
		m_url = urls[0];
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(m_url).openConnection();
			conn.setRequestMethod("HEAD");
			conn.setConnectTimeout(JsonHttpCaller.TIMEOUT_MS);
			conn.setReadTimeout(JsonHttpCaller.TIMEOUT_MS);
			// Yields 0 when the Date header is missing or unparseable, and that case becomes an
			// IOException below.
			long date = conn.getHeaderFieldDate("Date", 0);
			conn.disconnect();
			if (date == 0) {
				throw new IOException("no Date header from " + m_url);
			}
			// Integer division truncates toward zero: a server time of 90,000 ms against a device
			// time of 30,500 ms gives 59 seconds, and a negative result means the device is ahead.
			return Integer.valueOf((int) ((date - System.currentTimeMillis()) / 1000));
		} catch (IOException e) {
			m_error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Integer seconds) {
		if (seconds != null) {
			// The offset is saved before observers run, so any of them that reads OTP time already
			// sees the new value.
			AppSettings.setTimeFixSeconds(MyApp.getAppContext(), seconds);
		}
		for (FixTimeObserver observer : m_observers) {
			if (seconds != null) {
				observer.notifyFixTimeFinished(m_url, seconds);
			} else {
				observer.notifyFixTimeFailed(m_url, m_error);
			}
		}
	}
}
