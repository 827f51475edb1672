/*
 * Turns key store events into long toasts: a formatted database error message or a fixed
 * token-not-found message. The context passed in is used both for resources and to show the
 * toasts.
 */
package com.midenix.android.cat;

import android.content.Context;
import android.database.SQLException;
import android.widget.Toast;

import com.prirelix.android.token.KeyStoreEvents;

public class KeyStoreEventsDefault implements KeyStoreEvents {
	Context m_context;

	public KeyStoreEventsDefault(Context context) {
        m_context = context;
	}

	@Override
	public void onSQLException(SQLException error) {
		String fmt = m_context.getResources().getString(
				R.string.db_error_msg_fmt);
		// The exception is put into the format string through its string form.
		String err_msg = String.format(fmt, error);
		Toast.makeText(m_context, err_msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onTokenNotFound(long token_id) {
		Toast.makeText(m_context, R.string.token_obj_not_found,
				Toast.LENGTH_LONG).show();
	}
}
