/*
 * Checks how keys are made: WelcomeApp downloading a first key from StandIn, MakeNewKey on its
 * own, by activation code and by the offline handshake, plus the error, retry and close paths of
 * the download. Keys are found by name with keyNamed and compared by their code at the fixed time
 * 59 through otpAt59, so two keys holding the same secret give equal codes whatever the clock
 * reads.
 */
package com.midenix.android.cat;

import static com.midenix.android.cat.Screens.assertStarted;
import static com.midenix.android.cat.Screens.keys;
import static com.midenix.android.cat.Screens.storeKey;
import static com.midenix.android.cat.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prirelix.android.token.OTPKey;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NewKeyTest {
	@Before
	public void setUp() throws Exception {
		Screens.startStandIn();
	}

	static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	static OTPKey keyNamed(String name) {
		for (OTPKey key : keys()) {
			// A null name matches a key that has no name; the first match is returned, or null if
			// none.
			if (name == null ? key.getRealName() == null : name.equals(key.getRealName())) {
				return key;
			}
		}
		return null;
	}

	static String otpAt59(OTPKey key) throws Exception {
		return key.makeOTP(null, 59, null);
	}

	/** MakeNewKey's chooser, then the given method's dialog. */
	static Dialog chooseMethod(int item) {
		// Opening MakeNewKey shows the chooser of methods; the click picks one, and idle runs what
		// it posts.
		Robolectric.buildActivity(MakeNewKey.class).setup();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		// Item 0 shows one more dialog first, which is confirmed with its positive button.
		if (item == 0) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
					.performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void firstStartStoresOneKeyAndOffersTheBinding() {
		WelcomeApp welcome = Robolectric.buildActivity(WelcomeApp.class).setup().get();
		waitFor("the binding offer", () -> shown(welcome.findViewById(R.id.binding_area)));
		assertEquals(1, keys().size());
		// The stored key is named MX followed by ten digits.
		assertTrue(keys().get(0).getName("").matches("MX\\d{10}"));
		assertFalse(shown(welcome.findViewById(R.id.error_area)));
		Screens.click(welcome, R.id.btn_binding);
		assertStarted(welcome, BindingApp.class);
	}

	@Test
	public void unreachableServerShowsTheErrorAreaAndReactivateTriesAgain() throws Exception {
		// With StandIn stopped the download is refused, so no key is stored and the error area
		// shows; finally starts it again for later tests.
		StandIn.stop();
		try {
			WelcomeApp welcome = Robolectric.buildActivity(WelcomeApp.class).setup().get();
			waitFor("the error area", () -> shown(welcome.findViewById(R.id.error_area)));
			assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
			assertTrue(keys().isEmpty());
			StandIn.start();
			Screens.click(welcome, R.id.btn_reactivate);
			waitFor("the binding offer", () -> shown(welcome.findViewById(R.id.binding_area)));
			assertEquals(1, keys().size());
		} finally {
			StandIn.start();
		}
	}

	@Test
	public void closingTheWelcomeScreenDuringTheDownloadDropsItsDialogAndItsAnswer() throws Exception {
		StandIn.stop();
		// A bare socket takes StandIn's port, accepts the download and never answers, so the
		// request stays pending; address reuse lets it bind the port just freed, and the 15 s
		// timeout keeps accept from hanging.
		try (ServerSocket server = new ServerSocket()) {
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), StandIn.PORT));
			server.setSoTimeout(15000);
			ActivityController<WelcomeApp> welcome = Robolectric.buildActivity(WelcomeApp.class).setup();
			Socket download = server.accept();
			Dialog loading = ShadowDialog.getLatestDialog();
			// Destroying the screen mid-download must dismiss the loading dialog.
			welcome.pause().stop().destroy();
			assertFalse(loading.isShowing());
			// Closing both sockets ends the download; the DownloadKeyWorker threads are joined so
			// their answer has come back before the checks.
			server.close();
			download.close();
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread instanceof DownloadKeyWorker) {
					thread.join(15000);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The destroyed screen drops that answer: no toast and no error area.
			assertNull(ShadowToast.getTextOfLatestToast());
			assertFalse(shown(welcome.get().findViewById(R.id.error_area)));
		} finally {
			StandIn.start();
		}
	}

	@Test
	public void makeNewKeyStoresAKeyAndFinishesWithTheSavedKeyToast() throws Exception {
		MakeNewKey screen = Robolectric.buildActivity(MakeNewKey.class).setup().get();
		// MakeNewKey finishes on its own once the key is stored.
		waitFor("the new key", () -> screen.isFinishing());
		String name = keys().get(0).getRealName();
		waitFor("the toast", () -> ("Key " + name + " saved.").equals(ShadowToast.getTextOfLatestToast()));
		Screens.assertBackPromptsAndLeavesWithinItsWindow(screen);
	}

	@Test
	public void activationCodeStoresTheServersKeyAndAnUnknownCodeShowsItsMessage()
			throws Exception {
		String[] known = StandIn.ACTIVATION_CODES.get("20261218");
		Dialog dlg = chooseMethod(0);
		((EditText) dlg.findViewById(R.id.auth_code)).setText("20261218");
		dlg.findViewById(R.id.buttonOK).performClick();
		waitFor("the key of the code", () -> keyNamed(known[0]) != null);
		// The listed hex key is stored as a reference; equal codes at time 59 show the code
		// delivered that same secret.
		long ref = storeKey("ref", utils.HexAscToBytes(known[1]));
		assertEquals(otpAt59(Screens.keyStore().getKey(ref, null)), otpAt59(keyNamed(known[0])));
		waitFor("the report", () -> ShadowToast.getTextOfLatestToast().endsWith("(" + known[0] + ") saved."));

		Dialog unknown = chooseMethod(0);
		((EditText) unknown.findViewById(R.id.auth_code)).setText("999");
		unknown.findViewById(R.id.buttonOK).performClick();
		waitFor("the message", () -> unknown.getContext().getString(R.string.invalid_code_msg)
				.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void offlineHandshakeStoresTheKeyThatBothSidesCompute() throws Exception {
		Dialog dlg = chooseMethod(1);
		EditText num1 = (EditText) dlg.findViewById(R.id.svr_handshake_num1);
		EditText num2 = (EditText) dlg.findViewById(R.id.svr_handshake_num2);
		View ok = dlg.findViewById(android.R.id.button1);
		// These entries leave OK disabled.
		num1.setText("+12");
		num2.setText("34");
		assertFalse(ok.isEnabled());
		num1.setText("12a");
		assertFalse(ok.isEnabled());

		// The phone's number is shown with spaces, which are removed before use.
		String mine = ((TextView) dlg.findViewById(R.id.mobile_handshake_num)).getText()
				.toString().replace(" ", "");
		BigInteger p = new BigInteger(dlg.getContext().getString(R.string.ka_p));
		BigInteger g = new BigInteger(dlg.getContext().getString(R.string.ka_g));
		// The test plays the server: a random exponent y gives its number g^y mod p, and the
		// shared secret is the phone's number raised to y mod p.
		BigInteger y = new BigInteger(100, new SecureRandom());
		String server = g.modPow(y, p).toString();
		byte[] secret = new BigInteger(mine).modPow(y, p).toByteArray();
		// The expected key is the MD5 of secret then server number, followed by the MD5 of secret
		// then phone number, 32 bytes in all.
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		for (String seed : new String[] { server, mine }) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(secret);
			expected.write(md5.digest(seed.getBytes("utf-8")));
		}
		// The server number is typed in two halves, 40 digits as 20 and 20, with an odd digit
		// going to the second field.
		num1.setText(server.substring(0, server.length() / 2));
		num2.setText(server.substring(server.length() / 2));
		assertTrue(ok.isEnabled());
		ok.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		long ref = storeKey("ref", expected.toByteArray());
		// The handshake key is stored without a name, so keyNamed(null) finds it.
		assertEquals(otpAt59(Screens.keyStore().getKey(ref, null)), otpAt59(keyNamed(null)));
	}
}
