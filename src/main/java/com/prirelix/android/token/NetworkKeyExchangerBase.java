package com.prirelix.android.token;

import android.content.Context;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Thread that asks the token server for a new key. The server answers with three lines, "OK", the
 * key's serial name and the key in hex, which handleOkServerResponse takes; any other answer is a
 * message for displaySvrError. A network failure goes to the listener's onErrorMessage, and
 * onKeyWorkerDone always comes last.
 */
public abstract class NetworkKeyExchangerBase extends Thread {
	public interface KeyExchangeEventListener {
		void onErrorMessage(String err_msg);

		void saveNewKeyData(String key_name, byte[] key_data);

		void onKeyWorkerDone();
	}

	protected KeyExchangeEventListener m_event_listener;
	UriMakerByFmt m_uri_maker;
	volatile boolean m_abort = false;
	byte[] m_one_time_cipher_key;

	public NetworkKeyExchangerBase(KeyExchangeEventListener event_listener) {
		m_event_listener = event_listener;
	}

	public void setUriMaker(UriMakerByFmt uri_maker) {
		m_uri_maker = uri_maker;
	}

	/** After an abort, the answer is dropped; onKeyWorkerDone still comes. */
	public void requestAbort() {
		m_abort = true;
	}

	/** @return this exchange's random AES key, the same on every call */
	protected synchronized byte[] get_one_time_cipher_key() {
		if (m_one_time_cipher_key == null) {
			m_one_time_cipher_key = new byte[16];
			new SecureRandom().nextBytes(m_one_time_cipher_key);
		}
		return m_one_time_cipher_key;
	}

	protected void saveKeyIfNonNull(String name, byte[] key) {
		if (key != null && !m_abort) {
			m_event_listener.saveNewKeyData(name, key);
		}
	}

	protected abstract String get_query_string() throws IOException;

	protected abstract String getUrlSubPath();

	protected abstract boolean handleOkServerResponse(String msg, String name);

	protected abstract void displaySvrError(String text);

	public abstract void reportNewKeySucceeded(Context context, long key_id, String key_name);

	@Override
	public void run() {
		try {
			String body = JsonHttpCaller.get(
					m_uri_maker.makeUri(getUrlSubPath(), get_query_string()), "Android").trim();
			String[] lines = body.split("\r?\n");
			if (!m_abort) {
				if (lines.length == 3 && "OK".equals(lines[0].trim())) {
					handleOkServerResponse(lines[2].trim(), lines[1].trim());
				} else {
					displaySvrError(body);
				}
			}
		} catch (IOException e) {
			if (!m_abort) {
				m_event_listener.onErrorMessage(e.toString());
			}
		} finally {
			m_event_listener.onKeyWorkerDone();
		}
	}
}
