/*
 * Robolectric tests of the account screens and their helpers. setUp starts StandIn and downloads
 * one key, whose name serves as the token serial. Tests then bind passports with an OTP from that
 * key and the code StandIn.lastSmsCode gives, drive the screens, and check toasts, started screens
 * and stored preferences. The screen a test opens is finished in tearDown.
 */
package com.midenix.android.cat;

import static com.midenix.android.cat.Screens.assertStarted;
import static com.midenix.android.cat.Screens.text;
import static com.midenix.android.cat.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.prirelix.android.token.NetworkKeyExchangerBase;
import com.prirelix.android.token.OTPKey;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	Context m_ctx;
	OTPKey m_key;
	String m_sn;
	Activity m_screen;

	@Before
	public void setUp() throws Exception {
		Screens.startStandIn();
		m_ctx = RuntimeEnvironment.getApplication();
		// Calling run() rather than start() keeps the download on the test thread, so the key is
		// stored before keys() is read.
		new DownloadKeyWorker(m_ctx, null, new NetworkKeyExchangerBase.KeyExchangeEventListener() {
			public void onErrorMessage(String err_msg) {
			}

			public void saveNewKeyData(String key_name, byte[] key_data) {
				Screens.storeKey(key_name, key_data);
			}

			public void onKeyWorkerDone() {
			}
		}).run();
		m_key = Screens.keys().get(0);
		// An unnamed key gives an empty serial.
		m_sn = m_key.getName("");
	}

	@After
	public void tearDown() {
		if (m_screen != null) {
			m_screen.finish();
		}
	}

	static String passport() {
		// The nanoTime suffix makes each passport distinct, so bindings left by earlier tests or
		// runs do not collide.
		return "player" + System.nanoTime();
	}

	<T extends Activity> T open(Class<T> screen, String passport) {
		// A null passport is still put in as an extra; refer "2" is the same value the account
		// list sends to the binding screen.
		Intent intent = new Intent(m_ctx, screen).putExtra("passport", passport).putExtra("refer", "2");
		// setup() takes the activity through create, start and resume before it is returned.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		m_screen = activity;
		return activity;
	}

	void bind(String passport) throws Exception {
		KingsoftHttpCaller kc = new KingsoftHttpCaller();
		// An SMS code is requested first so that lastSmsCode has one for this passport.
		kc.getSMSCode(m_ctx, passport);
		// No challenge is passed, so this relies on the downloaded key not being in challenge
		// mode; otherwise makeOTP throws NeedChallenge.
		String otp = m_key.makeOTP(null, OTPKey.effectiveCurrentOTPTime(m_ctx), null);
		JSONObject result = kc.bind(m_ctx, passport, m_sn, otp, StandIn.lastSmsCode(passport), "2");
		assertNotNull(result.getString("ok"));
	}

	static void waitForToast(String text) {
		waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void bindingNeedsAPassportAndTheRightSmsCodeThenShowsTheGames() {
		String passport = passport();
		BindingApp screen = open(BindingApp.class, null);
		Screens.click(screen, R.id.get_sms_code);
		// This is read without waiting: an empty passport is refused at once, before any request.
		assertEquals(screen.getString(R.string.passport_should_not_be_null), ShadowToast.getTextOfLatestToast());
		type(screen, R.id.et_passport, passport);
		Screens.click(screen, R.id.get_sms_code);
		waitForToast(screen.getString(R.string.check_sms_patiently));
		// A wrong code must be refused before the right one is accepted on the same screen.
		type(screen, R.id.et_sms_code, "wrong");
		Screens.click(screen, R.id.btn_binding);
		waitForToast("The SMS code is wrong.");
		type(screen, R.id.et_sms_code, StandIn.lastSmsCode(passport));
		Screens.click(screen, R.id.btn_binding);
		waitFor("the games", () -> screen.findViewById(R.id.binded_game_view).getVisibility() == View.VISIBLE);
		assertEquals("\nJade Realm\nSword Coast Online", text(screen, R.id.txt_binded_games));
		assertTrue(StandIn.passportsOf(m_sn).contains(passport));
		Screens.click(screen, R.id.btn_bind_done);
		assertStarted(screen, ShowOTP.class);
	}

	@Test
	public void aRecreatedBindingOrUnbindScreenLeavesNoCooldownThreadBehind() throws Exception {
		Intent intent = new Intent(m_ctx, UnbindApp.class).putExtra("passport", passport());
		ActivityController<UnbindApp> unbind = Robolectric.buildActivity(UnbindApp.class, intent).setup();
		ActivityController<BindingApp> binding = Robolectric.buildActivity(BindingApp.class).setup();
		// The cooldown threads of the first instances are kept here, since recreate replaces the
		// activities.
		Thread[] old = { unbind.get().btn_updater, binding.get().btn_updater };
		unbind.recreate();
		binding.recreate();
		unbind.get().finish();
		binding.get().finish();
		for (Thread thread : old) {
			// Each old thread gets up to 3 seconds to end after its screen is gone.
			thread.join(3000);
			assertFalse(thread.isAlive());
		}
	}

	@Test
	public void unbindWithTheRightCodeTakesThePassportOffTheAccountList() throws Exception {
		// The passport to remove holds an '&', and a second bound passport must remain as the
		// list's only entry.
		String gone = passport() + "&rose";
		String kept = passport();
		bind(gone);
		bind(kept);
		UnbindApp screen = open(UnbindApp.class, gone);
		assertEquals(gone, text(screen, R.id.txt_passport));
		Screens.click(screen, R.id.get_sms_code);
		waitForToast(screen.getString(R.string.check_sms_patiently));
		type(screen, R.id.et_sms_code, StandIn.lastSmsCode(gone));
		Screens.click(screen, R.id.btn_unbind);
		waitFor("the unbinding", () -> screen.isFinishing());
		assertEquals("Token " + m_sn + " is unbound.", ShadowToast.getTextOfLatestToast());
		AccountList list = open(AccountList.class, null);
		waitFor("the list", () -> list.getListAdapter().getCount() == 1);
		assertEquals(kept, list.getListAdapter().getItem(0));
	}

	@Test
	public void accountListShowsTheBoundPassportsAndOpensTheWebManager() throws Exception {
		String passport = passport();
		bind(passport);
		AccountList list = open(AccountList.class, null);
		waitFor("the list", () -> list.getListAdapter().getCount() == 1);
		assertEquals(passport, text(list, R.id.passport));
		// Tapping the row opens the web manager for that passport, and the add view opens binding
		// with refer "2".
		shadowOf(list.getListView()).performItemClick(0);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(AccountWebManager.class.getName(), next.getComponent().getClassName());
		assertEquals(passport, next.getStringExtra("passport"));
		Screens.click(list, R.id.add_new_view);
		next = shadowOf(list).getNextStartedActivity();
		assertEquals(BindingApp.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("refer"));
	}

	@Test
	public void accountWebManagerLoadsThePageWithAnAcceptedSsid() throws Exception {
		String passport = passport();
		AccountWebManager screen = open(AccountWebManager.class, passport);
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		waitFor("the page", () -> shadowOf(web).getLastLoadedUrl() != null);
		// The loaded URL is fetched directly, to check that the page really names the passport.
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<title>Account " + passport + "</title>"));
		}
		Screens.click(screen, R.id.unbind_btn);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(UnbindApp.class.getName(), next.getComponent().getClassName());
		assertEquals(passport, next.getStringExtra("passport"));
		// By the end, the passport is also the default user.
		assertEquals(passport, UserManager.getDefaultUser(m_ctx));
	}

	@Test
	public void accountDetailsShowsThePassportAndTheSerial() {
		AccountDetails screen = open(AccountDetails.class, "player1");
		assertEquals("Passport: player1", text(screen, R.id.passport_text));
		assertEquals("Token serial: " + m_sn, text(screen, R.id.sn_text));
		Screens.click(screen, R.id.to_unbind);
		assertStarted(screen, UnbindApp.class);
	}

	@Test
	public void userInfoIsKeptInBase64AndSignInsExpireAfterTheExpiredPeriod() {
		long now = System.currentTimeMillis() / 1000;
		String info = "{\"lastLogin\":" + now + "}";
		UserManager.saveUserInfo(m_ctx, "fresh", info);
		// A sign-in from 31 days ago counts as expired while one from now is still valid, so only
		// "fresh" is in the login list and an unknown user is not logged in.
		UserManager.saveUserInfo(m_ctx, "stale", "{\"lastLogin\":" + (now - 31 * 24 * 3600) + "}");
		// Stored values are the Base64 of the JSON text, which getUserInfo decodes.
		assertEquals(com.prirelix.android.token.utils.encodeBase64String(info),
				m_ctx.getSharedPreferences(UserManager.PREF_NAME, 0).getString("fresh", null));
		assertEquals(info, UserManager.getUserInfo(m_ctx, "fresh"));
		assertTrue(UserManager.isLogin(m_ctx, "fresh"));
		assertFalse(UserManager.isLogin(m_ctx, "stale"));
		assertFalse(UserManager.isLogin(m_ctx, "nobody"));
		assertEquals("[fresh]", UserManager.getLoginUserList(m_ctx).toString());
		// The "legacy" entry is written as plain text, not Base64, and read twice, so the first
		// read and any later read must return the same text.
		m_ctx.getSharedPreferences(UserManager.PREF_NAME, 0).edit().putString("legacy", info).commit();
		m_ctx.getSharedPreferences(UserManager.PREF_BINDING, 0).edit().putString("legacy", "MX1,MX2").commit();
		for (int read = 0; read < 2; read++) {
			assertEquals(info, UserManager.getUserInfo(m_ctx, "legacy"));
			assertEquals("MX1,MX2", UserManager.getUserBinding(m_ctx, "legacy"));
		}

		UserManager.setUserBinding(m_ctx, "fresh", "MX1,MX2");
		assertEquals("MX1,MX2", UserManager.getUserBinding(m_ctx, "fresh"));
		// A login protect that was never set reads as "false".
		assertEquals("false", UserManager.getLoginProtect(m_ctx, "fresh"));
		UserManager.setLoginProtect(m_ctx, "fresh", "true");
		assertEquals("true", UserManager.getLoginProtect(m_ctx, "fresh"));
	}

	@Test
	public void serverMessagesAreTranslated() {
		assertEquals("The SMS code is wrong.", MsgTranslator.transKsCode(m_ctx, "1003"));
		// "77" is not in the code array, so transKsCode appends it to the last message, giving
		// "Error code: 77".
		assertEquals("Error code: 77", MsgTranslator.transKsCode(m_ctx, "77"));
		String[] pool = { "CODE", "INVALID_CODE" };
		// Both pool entries occur in the lowercased text, so the longer "INVALID_CODE" wins; with
		// no match, "-1" comes back.
		assertEquals("INVALID_CODE", MsgTranslator.findNearest("ERROR invalid_code", pool));
		assertEquals("-1", MsgTranslator.findNearest("ERROR", pool));
	}
}
