package com.prirelix.android.token;

import android.content.Context;

/**
 * Makes the key exchange URL from a format string resource whose first placeholder takes the
 * sub path and whose second takes the query string.
 */
public class UriMakerByFmt {
	final String m_fmt;

	public UriMakerByFmt(Context context, int fmt_res_id) {
		m_fmt = context.getString(fmt_res_id);
	}

	public String makeUri(String sub_path, String query) {
		return String.format(m_fmt, sub_path, query);
	}
}
