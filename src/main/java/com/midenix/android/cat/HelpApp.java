/*
 * Displays the help layout as this activity's whole screen, with no other behavior.
 */
package com.midenix.android.cat;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the help text.
 */
public class HelpApp extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
