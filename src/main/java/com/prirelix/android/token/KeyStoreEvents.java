package com.prirelix.android.token;

import android.database.SQLException;

/**
 * Receives the errors of a KeyStore: database failures and keys that are not found.
 */
public interface KeyStoreEvents {
	void onSQLException(SQLException error);

	void onTokenNotFound(long token_id);
}
