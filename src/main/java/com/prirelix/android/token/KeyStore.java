/*
 * Keeps OTP keys in a SQLite table, opening and closing the database inside each call, and keeps
 * the selected key id in preferences the caller passes. Each successful add, delete, update or
 * selection is sent to one static listener list shared by all instances, on the calling thread.
 * SQL errors are caught and passed to the KeyStoreEvents, and the method then falls back to an
 * empty list, -1 or false.
 */
package com.prirelix.android.token;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The keys in SQLite, the selected key in the caller's preferences, and change events to the
 * registered listeners. Database errors go to the KeyStoreEvents given at construction.
 */
public class KeyStore {
	/** what: 1 = key added, 2 = key deleted, 3 = selected key changed, 4 = key changed. */
	public interface KeyChangeListener {
		void onKeyChanged(int what, long key_id);
	}

	static final String DB_NAME = "keys.db";
	static final String TABLE = "keys";
	static final String SELECTED_KEY_ID = "selected_key_id";
	static final String[] COLUMNS = { "id", "name", "data", "create_time", "time_slice",
			"otp_len", "otp_chars", "cha_mode", "encrypted" };

	/**
	 * Copy-on-write iteration runs over a snapshot, so a listener may unregister itself while
	 * notifyKeyChanged is running.
	 */
	static final CopyOnWriteArrayList<KeyChangeListener> s_listeners =
			new CopyOnWriteArrayList<KeyChangeListener>();

	static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " name TEXT, data BLOB NOT NULL, create_time INTEGER NOT NULL,"
					+ " time_slice INTEGER NOT NULL, otp_len INTEGER NOT NULL,"
					+ " otp_chars TEXT NOT NULL, cha_mode INTEGER NOT NULL,"
					+ " encrypted INTEGER NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	final Context m_context;
	final KeyStoreEvents m_events;

	public KeyStore(Context context, KeyStoreEvents events) {
		m_context = context;
		m_events = events;
	}

	public static void registerKeyChangeListener(KeyChangeListener listener) {
		// addIfAbsent stops a listener from being registered twice and then getting each event
		// twice.
		s_listeners.addIfAbsent(listener);
	}

	public static void unregisterKeyChangeListener(KeyChangeListener listener) {
		s_listeners.remove(listener);
	}

	static void notifyKeyChanged(int what, long key_id) {
		for (KeyChangeListener listener : s_listeners) {
			listener.onKeyChanged(what, key_id);
		}
	}

	public static void setSelectedKeyId(SharedPreferences settings, long key_id) {
		// The id is committed before the event, so listeners that read the preferences see the new
		// selection; the id is not checked against the table.
		settings.edit().putLong(SELECTED_KEY_ID, key_id).commit();
		notifyKeyChanged(3, key_id);
	}

	SQLiteDatabase open() {
		return new DbHelper(m_context).getWritableDatabase();
	}

	ArrayList<OTPKey> query(String selection, String[] args) {
		ArrayList<OTPKey> keys = new ArrayList<OTPKey>();
		try {
			SQLiteDatabase db = open();
			// Ordering by id makes the first key the earliest inserted one.
			Cursor c = db.query(TABLE, COLUMNS, selection, args, null, null, "id");
			try {
				while (c.moveToNext()) {
					// Columns are read by index in COLUMNS order, so the array and these reads
					// must change together.
					keys.add(new OTPKey(c.getLong(0), c.getString(1), c.getBlob(2), c.getLong(3),
							c.getInt(4), c.getInt(5), c.getString(6), c.getInt(7) != 0,
							c.getInt(8) != 0));
				}
			} finally {
				c.close();
				db.close();
			}
		} catch (SQLException e) {
			// After a SQL error, the keys read before it, usually none, are still returned.
			m_events.onSQLException(e);
		}
		return keys;
	}

	public ArrayList<OTPKey> getAllKeys(DefaultOTPProps props) {
		return query(null, null);
	}

	OTPKey findKey(long key_id) {
		ArrayList<OTPKey> keys = query("id = ?", new String[] { Long.toString(key_id) });
		return keys.isEmpty() ? null : keys.get(0);
	}

	/** @return the key, or null when there is none with that id */
	public OTPKey getKey(long key_id, DefaultOTPProps props) {
		OTPKey key = findKey(key_id);
		if (key == null) {
			m_events.onTokenNotFound(key_id);
		}
		return key;
	}

	/** @return the selected key, else the first key, else null */
	public OTPKey getCurrentKey(SharedPreferences settings, DefaultOTPProps props) {
		// -1 is the default when nothing was selected; AUTOINCREMENT ids start at 1, so it matches
		// no row and the first key is used, as also happens after the selected key is deleted.
		OTPKey key = findKey(settings.getLong(SELECTED_KEY_ID, -1));
		if (key == null) {
			ArrayList<OTPKey> keys = getAllKeys(props);
			if (!keys.isEmpty()) {
				key = keys.get(0);
			}
		}
		return key;
	}

	/** @return the id of the new key, or -1 */
	public long storeNewKey(DefaultOTPProps props, String name, byte[] key_data) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("data", key_data);
		values.put("create_time", System.currentTimeMillis() / 1000);
		values.put("time_slice", props.getTimeSlice());
		values.put("otp_len", props.getOtpLen());
		values.put("otp_chars", props.getOtpChars());
		values.put("cha_mode", props.getChaMode() ? 1 : 0);
		values.put("encrypted", 0);
		long key_id = -1;
		try {
			SQLiteDatabase db = open();
			try {
				// insertOrThrow reports a failed insert as SQLException, so key_id stays -1 and no
				// event goes out.
				key_id = db.insertOrThrow(TABLE, null, values);
			} finally {
				db.close();
			}
		} catch (SQLException e) {
			m_events.onSQLException(e);
		}
		if (key_id != -1) {
			notifyKeyChanged(1, key_id);
		}
		return key_id;
	}

	boolean updateKey(long key_id, ContentValues values) {
		int rows = 0;
		try {
			SQLiteDatabase db = open();
			try {
				rows = db.update(TABLE, values, "id = ?", new String[] { Long.toString(key_id) });
			} finally {
				db.close();
			}
		} catch (SQLException e) {
			m_events.onSQLException(e);
		}
		// Zero rows covers both an unknown id and a SQL error; unlike deleteKeyData, this path
		// raises no onTokenNotFound.
		if (rows == 0) {
			return false;
		}
		notifyKeyChanged(4, key_id);
		return true;
	}

	public boolean deleteKeyData(long key_id) {
		int rows = 0;
		try {
			SQLiteDatabase db = open();
			try {
				rows = db.delete(TABLE, "id = ?", new String[] { Long.toString(key_id) });
			} finally {
				db.close();
			}
		} catch (SQLException e) {
			m_events.onSQLException(e);
		}
		if (rows == 0) {
			m_events.onTokenNotFound(key_id);
			return false;
		}
		// The selected id in preferences is left as it is; getCurrentKey falls back to the first
		// key.
		notifyKeyChanged(2, key_id);
		return true;
	}
}
