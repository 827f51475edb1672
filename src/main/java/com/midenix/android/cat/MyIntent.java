/*
 * Defines the intent extra that carries a key's database id between activities, and reads it back
 * to load the matching OTPKey from KeyStore.
 */
package com.midenix.android.cat;

import android.app.Activity;
import android.database.SQLException;
import android.util.Log;

import com.prirelix.android.token.KeyStore;
import com.prirelix.android.token.OTPKey;

class MyIntent {
  static final String TAG = "MyIntent";

  // long extra which contains db key id
  public static final String EXTRA_KEY_ID =
    "com.prirelix.android.cat.key_id";

  public static OTPKey getOTPKeyFromIntent(Activity activity) {
    // A missing extra gives -1, so no lookup is made and null is returned.
    long key_id = activity.getIntent().getLongExtra(EXTRA_KEY_ID, -1);
    OTPKey key = null;

    if(key_id >= 0) {
      KeyStore ks = new KeyStore(MyApp.getAppContext(), new KeyStoreEventsDefault(MyApp.getAppContext()));

      try {
        key = ks.getKey(key_id, DefaultOTPPropsImpl.get());
        // Null is returned both for an id that is not stored and after an SQLException, which is
        // shown as a toast.
        if(key == null) {
          Log.w(TAG, "cannot show details of key id=" + key_id +
            ", because it does not exist.");
        }
      }
      catch (SQLException e) {
        utils.ToastReportException(activity, e);
      }
    }

    return key;
  }
}
