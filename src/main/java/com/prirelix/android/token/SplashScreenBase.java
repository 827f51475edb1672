/*
 * Shows the splash layout, then after getSplashTime milliseconds calls finishAndSwitchToNext on
 * the main thread.
 */
package com.prirelix.android.token;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Shows a content view for a while, then hands over to finishAndSwitchToNext.
 */
public abstract class SplashScreenBase extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentViewResId());
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				// If the screen was closed during the wait, the handover is skipped, so leaving
				// early does not still open the next screen.
				if (!isFinishing()) {
					finishAndSwitchToNext();
				}
			}
		}, getSplashTime());
	}

	protected abstract int getContentViewResId();

	/** @return milliseconds */
	protected abstract int getSplashTime();

	protected abstract void finishAndSwitchToNext();
}
