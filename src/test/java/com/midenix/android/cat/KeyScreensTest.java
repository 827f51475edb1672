/*
 * Drives the key screens under Robolectric: ShowOTP's code, countdown and progress bar, its
 * challenge and password prompts and its buttons, the token list with its context and options
 * menus, the details, name, OTP options and password screens, and the delete and warning dialogs.
 * Keys are put in the store with Screens.storeKey, and expected codes come from the stored key at
 * the corrected time through otpNow, so screen text is checked against the key itself. ShowOTP
 * screens are kept in m_otp_screens so tearDown can detach them from KeyStore and finish them.
 */
package com.midenix.android.cat;

import static com.midenix.android.cat.Screens.assertStarted;
import static com.midenix.android.cat.Screens.keyStore;
import static com.midenix.android.cat.Screens.storeKey;
import static com.midenix.android.cat.Screens.text;
import static com.midenix.android.cat.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.prirelix.android.token.AppSettings;
import com.prirelix.android.token.KeyStore;
import com.prirelix.android.token.OTPKey;
import com.prirelix.android.token.Passwords;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyScreensTest {
	/**
	 * Every ShowOTP built through showOTP(), or added by hand, so tearDown can unregister it as a
	 * key change listener.
	 */
	final ArrayList<ShowOTP> m_otp_screens = new ArrayList<ShowOTP>();

	@Before
	public void setUp() {
		// Remembered passwords are dropped so no test starts with a key already unlocked by an
		// earlier one.
		Passwords.forget();
	}

	@After
	public void tearDown() {
		for (ShowOTP screen : m_otp_screens) {
			KeyStore.unregisterKeyChangeListener(screen);
			screen.finish();
		}
	}

	ShowOTP showOTP() {
		ShowOTP screen = Robolectric.buildActivity(ShowOTP.class).setup().get();
		m_otp_screens.add(screen);
		return screen;
	}

	static OTPKey key(long id) {
		// Reads the key back from the store with the default OTP properties, so values a screen
		// has just saved are seen.
		return keyStore().getKey(id, DefaultOTPPropsImpl.get());
	}

	/**
	 * The code the key gives now, using the corrected clock that the screens use; a null challenge
	 * gives the time-only code.
	 */
	static String otpNow(long id, byte[] challenge) throws Exception {
		return key(id).makeOTP(challenge,
				OTPKey.effectiveCurrentOTPTime(RuntimeEnvironment.getApplication()), null);
	}

	/**
	 * Starts a screen for one key, passing its id under EXTRA_KEY_ID.
	 */
	static <T extends Activity> T open(Class<T> screen, long key_id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra(MyIntent.EXTRA_KEY_ID, key_id);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Looks the field up in either a dialog or an activity, so one helper fills both.
	 */
	static void type(Object in, int id, String text) {
		EditText field = (EditText) (in instanceof Dialog ? ((Dialog) in).findViewById(id)
				: ((Activity) in).findViewById(id));
		field.setText(text);
	}

	@Test
	public void showOTPShowsTheSelectedKeyAndRefreshesWhenTheSliceRunsOut() throws Exception {
		long id = storeKey("MX1", Screens.RFC_KEY);
		// The token clock stands 40 s into a minute: 10 s into a 30 s slice, 40 s into a 60 s one.
		AppSettings.setTimeFixSeconds(RuntimeEnvironment.getApplication(),
				(int) Math.floorMod(40 - System.currentTimeMillis() / 1000, 60));
		ActivityController<ShowOTP> opened = Robolectric.buildActivity(ShowOTP.class).setup();
		ShowOTP screen = opened.get();
		m_otp_screens.add(screen);
		assertEquals(otpNow(id, null), text(screen, R.id.otp_textview));
		assertEquals("Serial: MX1", text(screen, R.id.using_key_info_text));
		// Seconds left in the 30 s slice; with the clock at second 40 this is about 20, far from a
		// slice edge, so code and countdown stay put while read. The shown number is parsed from
		// its digits and may differ by one second.
		long left = 30 - OTPKey.effectiveCurrentOTPTime(RuntimeEnvironment.getApplication()) % 30;
		int shown = Integer.parseInt(text(screen, R.id.otp_refresh_time).replaceAll("\\D", ""));
		assertTrue(shown + " for " + left, Math.abs(left - shown) <= 1);

		// With 60 s slices the clock is 40 s into the slice, so about 20 s are left; the pause and
		// resume let the screen show the new options.
		key(id).updateOtpOptions(RuntimeEnvironment.getApplication(), null, false, 6, 60, "0123456789");
		opened.pause().resume();
		left = 60 - OTPKey.effectiveCurrentOTPTime(RuntimeEnvironment.getApplication()) % 60;
		shown = Integer.parseInt(text(screen, R.id.otp_refresh_time).replaceAll("\\D", ""));
		assertTrue(shown + " for " + left, Math.abs(left - shown) <= 1);
		ProgressBar bar = (ProgressBar) screen.findViewById(R.id.otp_ttl_pb);
		assertEquals(60, bar.getMax());
		// The bar counts seconds used: max 60, progress 60 minus the seconds left, within one.
		assertEquals(60 - shown, bar.getProgress(), 1);

		// A 2 s slice makes the code change within the wait, which checks the refresh itself.
		key(id).updateOtpOptions(RuntimeEnvironment.getApplication(), null, false, 6, 2, "0123456789");
		ShowOTP short_slice = showOTP();
		String first = text(short_slice, R.id.otp_textview);
		waitFor("a new OTP", () -> !text(short_slice, R.id.otp_textview).equals(first));
		assertEquals(otpNow(id, null), text(short_slice, R.id.otp_textview));
	}

	@Test
	public void showOTPWithoutKeyOpensMakeNewKey() {
		ShowOTP screen = showOTP();
		// With no key stored, ShowOTP starts MakeNewKey.
		assertStarted(screen, MakeNewKey.class);
		// After this key change notice, the key info shows the not-available text.
		screen.onKeyChanged(3, 4711);
		assertEquals(screen.getString(R.string.using_key_info_na), text(screen, R.id.using_key_info_text));
	}

	@Test
	public void challengeKeyShowsItsOTPOnceAChallengeIsEntered() throws Exception {
		long id = storeKey("MX1", Screens.RFC_KEY);
		// Challenge mode makes ShowOTP ask for a challenge before it can show a code.
		key(id).updateOtpOptions(RuntimeEnvironment.getApplication(), null, true, 6, 30, "0123456789");
		ShowOTP screen = showOTP();
		Dialog dlg = ShadowDialog.getLatestDialog();
		type(dlg, R.id.challenge_edittext, "4711");
		// button1 is the dialog's positive button and button2 its negative one; the typed
		// challenge is used as its bytes.
		dlg.findViewById(android.R.id.button1).performClick();
		waitFor("the challenge OTP", () -> text(screen, R.id.otp_textview).matches("\\d{6}"));
		assertEquals(otpNow(id, "4711".getBytes()), text(screen, R.id.otp_textview));

		ShowOTP cancelled = showOTP();
		// Cancelling the challenge leaves the message that a challenge is needed instead of a
		// code.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
		waitFor("the challenge message", () -> text(cancelled, R.id.otp_textview)
				.equals(cancelled.getString(R.string.otp_na_need_challenge)));
	}

	@Test
	public void protectedKeyAsksItsPasswordAgainUntilItIsRight() throws Exception {
		long id = storeKey("MX1", Screens.RFC_KEY);
		key(id).encryptByPassword(RuntimeEnvironment.getApplication(), null, "secret");
		// The password is forgotten after encrypting, so ShowOTP must ask for it and shows no code
		// yet.
		Passwords.forget();
		ShowOTP screen = showOTP();
		assertEquals(screen.getString(R.string.otp_na), text(screen, R.id.otp_textview));
		Dialog dlg = ShadowDialog.getLatestDialog();
		type(dlg, R.id.key_password, "wrong");
		dlg.findViewById(android.R.id.button1).performClick();
		waitFor("the error toast", () -> screen.getString(R.string.key_password_error)
				.equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password gives the error toast and leaves the dialog open for another try.
		assertTrue(dlg.isShowing());
		type(dlg, R.id.key_password, "secret");
		dlg.findViewById(android.R.id.button1).performClick();
		waitFor("the OTP", () -> text(screen, R.id.otp_textview).matches("\\d{6}"));
		assertEquals(otpNow(id, null), text(screen, R.id.otp_textview));
	}

	@Test
	public void listTokensSelectsAKeyForShowOTPAndOpensItsDetails() throws Exception {
		storeKey("MX1", Screens.RFC_KEY);
		// An unnamed key is listed by its id as "#<id>".
		long second = storeKey(null, "another key 12345678".getBytes());
		ListTokens list = Robolectric.buildActivity(ListTokens.class).setup().get();
		// Detaching the list from KeyStore keeps the key deletion later in this test from reaching
		// it.
		KeyStore.unregisterKeyChangeListener(list);
		ListView view = list.getListView();
		assertEquals(2, view.getAdapter().getCount());
		assertEquals("#" + second, view.getAdapter().getItem(1).toString());
		// Picking a row finishes the list and makes that key the one the next ShowOTP shows.
		shadowOf(view).performItemClick(1);
		assertTrue(list.isFinishing());
		ShowOTP screen = showOTP();
		assertEquals(otpNow(second, null), text(screen, R.id.otp_textview));

		final AdapterView.AdapterContextMenuInfo info =
				new AdapterView.AdapterContextMenuInfo(view, 1, second);
		// The menu item carries the AdapterContextMenuInfo for row 1 with id second, as a
		// long-press on that row would attach.
		list.onContextItemSelected(new RoboMenuItem(R.id.details) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		Intent details = shadowOf(list).getNextStartedActivity();
		assertEquals(ShowTokenDetails.class.getName(), details.getComponent().getClassName());
		ActivityController<ShowTokenDetails> opened = Robolectric.buildActivity(ShowTokenDetails.class, details).setup();
		Activity shown = opened.get();
		assertEquals(shown.getString(R.string.unnamed), text(shown, R.id.sn));
		assertFalse(text(shown, R.id.create_time).isEmpty());
		// Deleting the shown key and resuming makes the details screen finish.
		keyStore().deleteKeyData(second);
		opened.pause().resume();
		assertTrue(shown.isFinishing());

		shadowOf(list).clickMenuItem(R.id._new);
		assertStarted(list, MakeNewKey.class);
		shadowOf(list).clickMenuItem(R.id.help);
		assertStarted(list, HelpApp.class);
	}

	@Test
	public void showOTPButtonsOpenClockAccountCentreAndMenuAndBackTwiceLeaves() throws Exception {
		storeKey("MX1", Screens.RFC_KEY);
		ShowOTP screen = showOTP();
		// Each button is checked by the activity it starts; the more button opens the options
		// menu.
		Screens.click(screen, R.id.time_fix_btn);
		assertStarted(screen, FixTime.class);
		Screens.click(screen, R.id.account_center_btn);
		assertStarted(screen, AccountList.class);
		Screens.click(screen, R.id.more_btn);
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.about) != null);
		Screens.assertBackPromptsAndLeavesWithinItsWindow(screen);
	}

	@Test
	public void setTokenNameRefusesABlankName() {
		long id = storeKey("MX1", Screens.RFC_KEY);
		SetTokenName screen = open(SetTokenName.class, id);
		assertEquals("MX1", text(screen, R.id.key_name_edittext));
		// A name of only spaces disables OK; a padded name is saved trimmed.
		type(screen, R.id.key_name_edittext, "   ");
		assertFalse(screen.findViewById(android.R.id.button1).isEnabled());
		type(screen, R.id.key_name_edittext, " Main ");
		Screens.click(screen, android.R.id.button1);
		assertTrue(screen.isFinishing());
		assertEquals("Main", key(id).getRealName());
	}

	@Test
	public void setOTPOptionsSavesAndRestoresTheDefaults() {
		long id = storeKey("MX1", Screens.RFC_KEY);
		SetOTPOptions screen = open(SetOTPOptions.class, id);
		((Spinner) screen.findViewById(R.id.otp_len_spinner)).setSelection(1);
		((Spinner) screen.findViewById(R.id.otp_slice_spinner)).setSelection(1);
		((Spinner) screen.findViewById(R.id.otp_chars_spinner)).setSelection(1);
		((CheckBox) screen.findViewById(R.id.otp_cha_checkbox)).setChecked(true);
		Screens.click(screen, android.R.id.button1);
		OTPKey key = key(id);
		assertEquals(8, key.getOtpLen());
		assertEquals(60, key.getTimeSlice());
		assertEquals(screen.getResources().getStringArray(R.array.otp_chars_values)[1],
				key.getOtpChars());
		assertTrue(key.inChallengeMode());

		SetOTPOptions again = open(SetOTPOptions.class, id);
		// Reopening shows the saved choice; button2 then puts the length and slice spinners back
		// to position 0 and unchecks challenge mode.
		assertEquals(1, ((Spinner) again.findViewById(R.id.otp_len_spinner)).getSelectedItemPosition());
		Screens.click(again, android.R.id.button2);
		assertEquals(0, ((Spinner) again.findViewById(R.id.otp_len_spinner)).getSelectedItemPosition());
		assertEquals(0, ((Spinner) again.findViewById(R.id.otp_slice_spinner)).getSelectedItemPosition());
		assertFalse(((CheckBox) again.findViewById(R.id.otp_cha_checkbox)).isChecked());
	}

	@Test
	public void setKeyPasswordSetsAndClearsThePassword() throws Exception {
		long id = storeKey("MX1", Screens.RFC_KEY);
		SetKeyPassword screen = open(SetKeyPassword.class, id);
		type(screen, R.id.key_password, "pw");
		// Mismatched entries keep OK disabled.
		type(screen, R.id.key_password2, "px");
		assertFalse(screen.findViewById(android.R.id.button1).isEnabled());
		type(screen, R.id.key_password2, "pw");
		Screens.click(screen, android.R.id.button1);
		assertEquals(screen.getString(R.string.encrypt_key_successfully), ShadowToast.getTextOfLatestToast());
		SetKeyPassword clear = open(SetKeyPassword.class, id);
		// Opening again and pressing OK with the fields left empty clears the password.
		Screens.click(clear, android.R.id.button1);
		assertEquals(screen.getString(R.string.clear_key_password_successfully),
				ShadowToast.getTextOfLatestToast());
		Passwords.forget();
		// After forgetting, the key still counts as decrypted without a prompt, which shows no
		// password remains on it.
		assertTrue(key(id).hasBeenDecrypted(RuntimeEnvironment.getApplication(), false));
	}

	@Test
	public void deleteAndWarningDialogsActOnlyAfterTheirCheckbox() {
		long selected = storeKey("MX0", Screens.RFC_KEY);
		long id = storeKey("MX1", Screens.RFC_KEY);
		// A plain activity hosts the dialogs, and runs counts how often the callback is called.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] runs = new int[1];
		Runnable count = () -> runs[0]++;
		DeleteKeyDlg delete = new DeleteKeyDlg(host, id, R.layout.delete_key_dialog, count);
		delete.show();
		// OK stays disabled until the continue checkbox is ticked.
		assertFalse(delete.findViewById(android.R.id.button1).isEnabled());
		delete.findViewById(R.id.continue_checkbox).performClick();
		delete.findViewById(android.R.id.button1).performClick();
		assertEquals("Key #" + id + " (MX1) deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, runs[0]);
		// Only the chosen key is deleted; the other one remains as the first and only key.
		assertEquals(selected, Screens.keys().get(0).getId());
		assertEquals(1, Screens.keys().size());

		// WarningDlg takes the same layout and checkbox rule and runs the callback on OK.
		WarningDlg warning = new WarningDlg(host, R.layout.delete_key_dialog, count);
		warning.show();
		assertFalse(warning.findViewById(android.R.id.button1).isEnabled());
		warning.findViewById(R.id.continue_checkbox).performClick();
		warning.findViewById(android.R.id.button1).performClick();
		assertEquals(2, runs[0]);
	}
}
