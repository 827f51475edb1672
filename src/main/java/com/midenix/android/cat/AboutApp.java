package com.midenix.android.cat;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the app's name, version and details.
 */
public class AboutApp extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
