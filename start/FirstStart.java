/*
 * The app's start, for this machine: runs the launcher activity (SplashScreen) under Robolectric
 * against the stand-ins of stubs/, walks a first start as a user does (splash, guide, welcome
 * screen with its new token, then the app opened again on the OTP screen) and prints what each
 * screen shows. Run it with the command in README.md.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.midenix.android.cat.GuidingScreen;
import com.midenix.android.cat.R;
import com.midenix.android.cat.SplashScreen;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class FirstStart {
	static void show(String screen, Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		System.out.println("== " + screen + " (" + activity.getClass().getSimpleName() + ")" + sb);
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append("\n   ").append(((TextView) view).getText().toString().replace("\n", "\n   "));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		} else if (view.getContentDescription() != null) {
			sb.append("\n   [").append(view.getContentDescription()).append(']');
		}
	}

	/** The splash, for its time; returns the screen it opens. */
	static Intent splash() {
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		show("Splash", splash);
		shadowOf(Looper.getMainLooper()).idleFor(
				Duration.ofMillis(splash.getResources().getInteger(R.integer.splash_screen_time)));
		return shadowOf(splash).getNextStartedActivity();
	}

	static Activity open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static void waitUntil(Activity activity, int view_id) throws Exception {
		for (int i = 0; i < 500 && activity.findViewById(view_id).getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void walk() throws Exception {
		StandIn.start();
		GuidingScreen guide = (GuidingScreen) open(splash());
		show("Guide, page 1", guide);
		((ViewFlipper) guide.findViewById(R.id.guiding_pager)).getCurrentView().performClick();
		show("Guide, last page", guide);
		guide.findViewById(android.R.id.button1).performClick();
		Activity welcome = open(shadowOf(guide).getNextStartedActivity());
		waitUntil(welcome, R.id.binding_area);
		show("Welcome, with the new token", welcome);
		welcome.finish();

		System.out.println("== the app is opened again");
		Activity otp = open(splash());
		show("OTP", otp);
		otp.finish();
		StandIn.stop();
	}
}
