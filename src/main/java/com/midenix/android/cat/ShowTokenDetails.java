/*
 * Shows the name and creation time of the key passed in the launching intent, and re-reads it from
 * the key store each time the screen resumes. If the store has no keys at that point, it opens the
 * new-key screen instead; if only this key is gone, the screen closes.
 */
package com.midenix.android.cat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TextView;

import com.prirelix.android.token.KeyStore;
import com.prirelix.android.token.OTPKey;

public class ShowTokenDetails extends Activity {
	private static final String TAG="ShowTokenDetails";
	/**
	 * Key taken from the intent in onCreate; only its id is used, to look the key up again in
	 * onResume.
	 */
	OTPKey m_key;
	KeyStore ks;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.token_details);
		OTPKey key = MyIntent.getOTPKeyFromIntent(this);
		if (key == null) {
			Log.w(TAG, "cannot show details of key, because it does not exist.");
			finish();
		} else {
			m_key = key;
			ks = new KeyStore(this, new KeyStoreEventsDefault(this));
		}
	}

	/**
	 * Looking the key up again on every resume shows values changed while the screen was hidden.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(ks.getAllKeys(DefaultOTPPropsImpl.get()).size() == 0) {
			Intent intent = new Intent(this, MakeNewKey.class);
			this.startActivity(intent);
		} else {
			OTPKey key = ks.getKey(m_key.getId(), DefaultOTPPropsImpl.get());
			if (key == null) {
				Log.w(TAG, "cannot show details of key, because it does not exist.");
				finish();
				return;
			}
			TextView sn_view = (TextView) findViewById(R.id.sn);
			if (sn_view != null) {
				String name = key.getName("");
				// A null or empty name shows the "unnamed" resource text.
				if ((name == null) || "".equals(name)) {
					name = getResources().getText(R.string.unnamed).toString();
				}
				sn_view.setText(name);
			} else {
				Log.e(TAG, "cannot find view R.id.sn.");
			}
			TextView create_time_view = (TextView) findViewById(R.id.create_time);
			if (create_time_view != null) {
				long create_time = key.getCreateTime();
				// getCreateTime is multiplied by 1000 before formatting as milliseconds, so it is
				// in seconds. The date and time use the device locale's formats.
				String time_str = DateFormat.getTimeFormat(this).format(Long.valueOf(create_time * 1000));
				String date_str = DateFormat.getDateFormat(this).format(Long.valueOf(create_time * 1000));
				create_time_view.setText(date_str + " " + time_str);
			} else {
				Log.e(TAG, "cannot find view R.id.create_time.");
			}
		}
	}	
}
