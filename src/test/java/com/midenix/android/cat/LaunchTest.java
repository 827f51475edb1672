/*
 * Checks where the app goes after the splash screen and the guide: the guide on a first run or a
 * changed stored version, WelcomeApp when no key is stored, ShowOTP when one is, and the help and
 * about screens from ShowOTP's menu. splash() runs the splash for its configured time and returns
 * it so the activity it started can be checked.
 */
package com.midenix.android.cat;

import static com.midenix.android.cat.Screens.assertStarted;
import static com.midenix.android.cat.Screens.storeKey;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.prirelix.android.token.AppSettings;
import com.prirelix.android.token.KeyStore;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	ShowOTP m_show_otp;

	@After
	public void tearDown() {
		if (m_show_otp != null) {
			KeyStore.unregisterKeyChangeListener(m_show_otp);
			m_show_otp.finish();
		}
	}

	Activity splash() {
		ActivityController<SplashScreen> c = Robolectric.buildActivity(SplashScreen.class).setup();
		// The main looper is advanced by splash_screen_time so the splash's delayed hand-off runs
		// and the screen finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				c.get().getResources().getInteger(R.integer.splash_screen_time)));
		assertTrue(c.get().isFinishing());
		return c.get();
	}

	@Test
	public void firstRunAndChangedVersionOpenTheGuide() {
		assertStarted(splash(), GuidingScreen.class);
		// A stored version that differs from app_version is treated like a first run.
		AppSettings.setAppVersion(RuntimeEnvironment.getApplication(), "0.9");
		assertStarted(splash(), GuidingScreen.class);
	}

	@Test
	public void sameVersionOpensWelcomeWithoutKeyAndOTPWithOne() {
		// Storing the current app_version skips the guide, so the splash picks its screen by
		// whether a key exists.
		AppSettings.setAppVersion(RuntimeEnvironment.getApplication(),
				RuntimeEnvironment.getApplication().getString(R.string.app_version));
		assertStarted(splash(), WelcomeApp.class);
		storeKey("MX1", Screens.RFC_KEY);
		assertStarted(splash(), ShowOTP.class);
	}

	@Test
	public void guideLeadsToTheScreenThatTheSplashWouldOpen() {
		GuidingScreen guide = Robolectric.buildActivity(GuidingScreen.class).setup().get();
		// The current page is clicked before OK; the guide then starts the same screen the splash
		// would.
		guide.m_pager.getCurrentView().performClick();
		Screens.click(guide, android.R.id.button1);
		assertStarted(guide, WelcomeApp.class);
		storeKey("MX1", Screens.RFC_KEY);
		guide = Robolectric.buildActivity(GuidingScreen.class).setup().get();
		guide.m_pager.getCurrentView().performClick();
		Screens.click(guide, android.R.id.button1);
		assertStarted(guide, ShowOTP.class);
	}

	@Test
	public void helpAndAboutOpenFromTheMenuAndShowTheirText() {
		storeKey("MX1", Screens.RFC_KEY);
		// Kept in m_show_otp so tearDown detaches it from KeyStore and finishes it.
		m_show_otp = Robolectric.buildActivity(ShowOTP.class).setup().get();
		shadowOf(m_show_otp).clickMenuItem(R.id.help);
		assertStarted(m_show_otp, HelpApp.class);
		shadowOf(m_show_otp).clickMenuItem(R.id.about);
		assertStarted(m_show_otp, AboutApp.class);
		Activity help = Robolectric.buildActivity(HelpApp.class).setup().get();
		assertTrue(Screens.allText(help).contains(help.getString(R.string.help_info)));
		Activity about = Robolectric.buildActivity(AboutApp.class).setup().get();
		assertTrue(Screens.allText(about).contains(about.getString(R.string.about_app_details)));
	}
}
