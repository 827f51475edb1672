package com.midenix.android.cat;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the code that has none, and loads the default OTP
 * options at start.
 */
public class MyApp extends Application {
	private static Context s_context;

	@Override
	public void onCreate() {
		super.onCreate();
		s_context = getApplicationContext();
		DefaultOTPPropsImpl.setContext(this);
	}

	public static Context getAppContext() {
		return s_context;
	}
}
