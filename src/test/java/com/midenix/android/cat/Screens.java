package com.midenix.android.cat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirelix.android.token.KeyStore;
import com.prirelix.android.token.OTPKey;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** What the screen tests share: the stand-in, waiting for background work, and the key store. */
class Screens {
	/**
	 * One byte per ASCII digit, so 20 bytes, used as the raw key data of stored keys.
	 */
	static final byte[] RFC_KEY = "12345678901234567890".getBytes();

	static void startStandIn() throws Exception {
		// The offset is a static field, so a test that shifted the Date header would otherwise
		// leave it shifted for the next one.
		StandIn.dateOffsetSeconds = 0;
		StandIn.start();
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is wall-clock time, because the app's worker threads run in real time and
		// idling the looper alone does not advance them.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Idling first delivers whatever the worker threads posted back to the main thread, so
			// the condition sees their results.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// fail throws AssertionError, so a caller never returns past a timeout.
		fail("timed out waiting for " + what);
	}

	static KeyStore keyStore() {
		return new KeyStore(RuntimeEnvironment.getApplication(),
				new KeyStoreEventsDefault(RuntimeEnvironment.getApplication()));
	}

	static ArrayList<OTPKey> keys() {
		return keyStore().getAllKeys(DefaultOTPPropsImpl.get());
	}

	static long storeKey(String name, byte[] data) {
		return keyStore().storeNewKey(DefaultOTPPropsImpl.get(), name, data);
	}

	static String text(Activity activity, int id) {
		// A missing id gives a NullPointerException, and a view that is not a TextView gives a
		// ClassCastException.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of every TextView on the screen, one a line. */
	static String allText(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collectText(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	/**
	 * Walks depth-first in child order; Buttons and other TextView subclasses count as text, and
	 * any other leaf adds nothing.
	 */
	static void collectText(View view, StringBuilder sb) {
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		// performClick runs the listener at once; idling then runs what it posted to the main
		// looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each first Back press prompts again once the 2 s of the last prompt are over. */
	static void assertBackPromptsAndLeavesWithinItsWindow(Activity screen) throws Exception {
		// Sleeping 2.5 s before the second and third presses lets the 2 s window lapse, so each
		// must prompt again; the fourth press follows the third at once and must leave.
		for (int prompt = 0; prompt < 3; prompt++) {
			if (prompt > 0) {
				Thread.sleep(2500);
			}
			// Clearing the toasts makes the check see only the toast of this press.
			ShadowToast.reset();
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			assertEquals(screen.getString(R.string.prompt_exit), ShadowToast.getTextOfLatestToast());
		}
		ShadowToast.reset();
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	static void assertStarted(Activity from, Class<?> expected) {
		// getNextStartedActivity removes the intent it returns and gives null if none was started,
		// which then fails here with a NullPointerException.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
	}
}
