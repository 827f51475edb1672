/*
 * Chooses the screen that follows the splash animation. The guiding screen opens when the stored
 * app version differs from this build's version. Otherwise the welcome screen opens when there are
 * no keys, or the OTP screen when there are.
 */
package com.midenix.android.cat;

import android.content.Intent;

import com.prirelix.android.token.AppSettings;
import com.prirelix.android.token.KeyStore;
import com.prirelix.android.token.SplashScreenBase;

// this class only takes care of the UI(animation) part.
public class SplashScreen extends SplashScreenBase {
	
	@Override
	protected int getContentViewResId() {
		return R.layout.splash;
	}

	/**
	 * The duration is read from an integer resource so it can change without code changes.
	 */
	@Override
	protected int getSplashTime() {
		return getResources().getInteger(R.integer.splash_screen_time);
	}	
	
	@Override
	protected void finishAndSwitchToNext() {

		// if app is installed the first time, or
		// the version of the software has been changed, the guiding screen will be started,
		// next time will start the welcome screen or the OTP screen directly.
		// getAppVersion() may return null, if this is the first time to run this app.
		String version = AppSettings.getAppVersion(this);
		// The old stored version is read first, then the current one is saved, so the next launch
		// compares against this build.
		String app_version = getResources().getString(R.string.app_version);
		AppSettings.setAppVersion(this, app_version);
		KeyStore ks = new KeyStore(this, new KeyStoreEventsDefault(this));

		// equalsIgnoreCase returns false for null, so a first run with no stored version always
		// opens the guiding screen.
		if (!app_version.equalsIgnoreCase(version)) {
			Intent intent = new Intent(this, GuidingScreen.class);
			startActivity(intent);
		} else {
			if (ks.getAllKeys(DefaultOTPPropsImpl.get()).size() == 0) {
				Intent intent = new Intent(this, WelcomeApp.class);
				startActivity(intent);
			} else {
				Intent otp_intent = new Intent(this, ShowOTP.class);
				startActivity(otp_intent);
			}
		}
		// The splash finishes after starting the next screen, so Back does not return to it.
		finish();
	}

}
