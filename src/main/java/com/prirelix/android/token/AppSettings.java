package com.prirelix.android.token;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings kept in SharedPreferences: the app version of the last run, the clock offset
 * in seconds and the sign code of the account web page.
 */
public class AppSettings {
	static final String PREF_NAME = "app_settings";
	static final String APP_VERSION = "app_version";
	static final String TIME_FIX_SECONDS = "time_fix_seconds";
	static final String SIGN_CODE = "sign_code";

	static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** @return null before the first run */
	public static String getAppVersion(Context ctx) {
		return prefs(ctx).getString(APP_VERSION, null);
	}

	public static void setAppVersion(Context ctx, String version) {
		prefs(ctx).edit().putString(APP_VERSION, version).commit();
	}

	public static int getTimeFixSeconds(Context ctx) {
		return prefs(ctx).getInt(TIME_FIX_SECONDS, 0);
	}

	public static void setTimeFixSeconds(Context ctx, int seconds) {
		prefs(ctx).edit().putInt(TIME_FIX_SECONDS, seconds).commit();
	}

	/** @return null until a sign code is set */
	public static String getSignCode(Context ctx) {
		return prefs(ctx).getString(SIGN_CODE, null);
	}

	public static void setSignCode(Context ctx, String sign_code) {
		prefs(ctx).edit().putString(SIGN_CODE, sign_code).commit();
	}
}
