/*
 * Checks, against the StandIn time source, how the app's saved clock correction is made and used:
 * network correction on FixTime after a warning, a failed sync that keeps the old value, manual
 * correction by time picker, the welcome screen's own correction, and the token clocks on FixTime
 * and ShowOTP that add the correction to device time. Tests read the saved correction through
 * offset(), and tearDown puts StandIn's static switches back.
 */
package com.midenix.android.cat;

import static com.midenix.android.cat.Screens.text;
import static com.midenix.android.cat.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.prirelix.android.token.AppSettings;
import com.prirelix.android.token.KeyStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {
	Context m_ctx;
	ShowOTP m_otp;

	@Before
	public void setUp() throws Exception {
		Screens.startStandIn();
		m_ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// StandIn's settings are static, so they are reset here or the next test would start with
		// a skewed or unreachable time source.
		StandIn.dateOffsetSeconds = 0;
		StandIn.timeServersUp = true;
		if (m_otp != null) {
			KeyStore.unregisterKeyChangeListener(m_otp);
			m_otp.finish();
		}
	}

	/**
	 * The correction in seconds that the app has saved, read back from AppSettings.
	 */
	int offset() {
		return AppSettings.getTimeFixSeconds(m_ctx);
	}

	static void waitForToast(int text_id) {
		waitFor("the toast", () -> RuntimeEnvironment.getApplication().getString(text_id)
				.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void networkCorrectionAsksFirstThenSavesTheOffsetThatTheClocksShow() throws Exception {
		// The time source runs 300 s ahead of the device clock, so a saved correction near 300 is
		// expected.
		StandIn.dateOffsetSeconds = 300;
		FixTime screen = Robolectric.buildActivity(FixTime.class).setup().get();
		Screens.click(screen, R.id.auto_time_fix_btn);
		// The first click only shows the network warning; nothing is saved before it is confirmed.
		assertEquals(0, offset());
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.warn_this_op_need_network),
				shadowOf(warning).getMessage().toString());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.time_fix_success);
		// A range rather than exactly 300 allows for seconds passing and rounding during the sync.
		assertTrue(offset() + "", offset() >= 298 && offset() <= 301);
		Calendar token = Calendar.getInstance();
		token.add(Calendar.SECOND, offset());
		String shown = text(screen, R.id.cur_token_time);
		// The screen's label may not have ticked yet, so the minute before is accepted too: at
		// 10:00:00 with a label last drawn at 09:59, "09 : 59" passes.
		token.add(Calendar.MINUTE, -1);
		String before = utils.padNum(token.get(Calendar.HOUR_OF_DAY)) + " : "
				+ utils.padNum(token.get(Calendar.MINUTE));
		token.add(Calendar.MINUTE, 1);
		assertTrue(shown, shown.equals(utils.padNum(token.get(Calendar.HOUR_OF_DAY)) + " : "
				+ utils.padNum(token.get(Calendar.MINUTE))) || shown.equals(before));

		int corrected = offset();
		// With the time servers down, the sync ends with the no-result toast and the earlier
		// correction must stay.
		StandIn.timeServersUp = false;
		Screens.click(screen, R.id.auto_time_fix_btn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.web_sync_no_result);
		assertEquals(corrected, offset());

		Screens.storeKey("MX1", Screens.RFC_KEY);
		m_otp = Robolectric.buildActivity(ShowOTP.class).setup().get();
		// ShowOTP prints its clock with seconds, so it is checked to within 3 s of device time
		// plus the correction.
		String clock = text(m_otp, R.id.cur_token_time).replace("Token time: ", "");
		long shown_ms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(clock).getTime();
		assertEquals(System.currentTimeMillis() + offset() * 1000L, shown_ms, 3000);
	}

	@Test
	public void clockAdvancesAndManualCorrectionSavesThePickedTimeAsTheOffset() throws Exception {
		// The token clock stands at second 58, so its minute turns within two seconds.
		Calendar token = Calendar.getInstance();
		// Example: at device second 13 the correction is 45, so the token clock reads second 58 of
		// the same minute; since the correction never moves it out of that minute, device time
		// plus one minute names the token clock's next minute.
		AppSettings.setTimeFixSeconds(m_ctx, 58 - token.get(Calendar.SECOND));
		token.add(Calendar.MINUTE, 1);
		String next_minute = utils.padNum(token.get(Calendar.HOUR_OF_DAY)) + " : "
				+ utils.padNum(token.get(Calendar.MINUTE));
		ActivityController<FixTime> opened = Robolectric.buildActivity(FixTime.class).setup();
		FixTime screen = opened.get();
		waitFor("the next minute", () -> next_minute.equals(text(screen, R.id.cur_token_time)));

		Screens.click(screen, R.id.manual_time_fix_btn);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		Calendar target = Calendar.getInstance();
		target.add(Calendar.HOUR_OF_DAY, 2);
		picker.updateTime(target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Compared modulo a day and within 60 s, because the picker keeps only hour and minute and
		// two hours ahead may cross midnight, where floorMod turns -79200 into 7200.
		assertEquals(7200, Math.floorMod(offset(), 86400), 60);
		assertEquals(utils.padNum(target.get(Calendar.HOUR_OF_DAY)) + " : "
				+ utils.padNum(target.get(Calendar.MINUTE)), text(screen, R.id.cur_token_time));

		// The label updater thread must end once the screen is destroyed, which is checked within
		// 3 s.
		Thread ticker = screen.m_date_time_updater;
		opened.pause().stop().destroy();
		ticker.join(3000);
		assertFalse(ticker.isAlive());
	}

	@Test
	public void welcomeAppCorrectsTheClockAfterItsFirstToken() {
		// WelcomeApp should correct the clock by about 120 s on its own after getting its first
		// token.
		StandIn.dateOffsetSeconds = 120;
		Robolectric.buildActivity(WelcomeApp.class).setup();
		waitForToast(R.string.time_fix_success);
		assertTrue(offset() + "", offset() >= 118 && offset() <= 121);
	}

	@Test
	public void welcomeAppKeepsTheOffsetWhenTheTimeServerIsUnreachable() {
		StandIn.timeServersUp = false;
		AppSettings.setTimeFixSeconds(m_ctx, 42);
		Robolectric.buildActivity(WelcomeApp.class).setup();
		waitForToast(R.string.connection_timeout);
		// The key is still stored although the time sync failed, and the saved 42 s is kept.
		assertEquals(1, Screens.keys().size());
		assertEquals(42, offset());
	}
}
