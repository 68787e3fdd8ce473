package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ch.sydelin.tvplus.auth.vernew.FrontActivity;

import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sign-in steps as a user takes them, with the host's part: each activity the app starts is started
 * and gets the window focus; the one under it is paused and stopped (destroyed if it finished) and
 * comes back on the back key.
 */
final class SignInScreens {
	private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

	private SignInScreens() {
	}

	/** Closes what the app shows, then starts it with that activity (MainActivity: the launcher). */
	static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		for (boolean top = true; !stack.isEmpty(); top = false) {
			(top ? stack.pop().pause().stop() : stack.pop()).destroy();
		}
		return show(cls, intent);
	}

	static MainActivity launch(Intent intent) {
		return launch(MainActivity.class, intent);
	}

	/** Launches the app with no stored user; returns the sign-in screen it opens. */
	static FrontActivity start() {
		Backend.get();
		launch(null);
		return next(FrontActivity.class);
	}

	/** Shows the activity the app starts next (the last, if several), of that class. */
	static <T extends Activity> T next(Class<T> cls) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent[] next = new Intent[1];
		Wait.until(() -> (next[0] = app.getNextStartedActivity()) != null);
		for (Intent later; (later = app.getNextStartedActivity()) != null;) {
			next[0] = later;
		}
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		return show(cls, next[0]);
	}

	private static <T extends Activity> T show(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		ActivityController<? extends Activity> under = stack.peek();
		if (under != null) {
			under.pause();
		}
		c.setup();
		if (!c.get().isFinishing()) {
			c.windowFocusChanged(true);
		}
		if (under != null) {
			under.stop();
			if (under.get().isFinishing()) {
				stack.pop().destroy();
			}
		}
		stack.push(c);
		Wait.until(() -> !loading(c.get()));
		return c.get();
	}

	/** The back key: the shown activity handles it (finishing), the one under it comes back. */
	static Activity back() {
		ActivityController<? extends Activity> top = stack.pop();
		top.get().onBackPressed();
		top.pause();
		stack.peek().restart().resume().windowFocusChanged(true);
		top.stop().destroy();
		return stack.peek().get();
	}

	/** True while the activity shows a dialog (the loading dialog, say). */
	static boolean loading(Activity a) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Taps a shown, clickable view once it is there, and lets the app handle it. */
	static void tap(Activity a, int id) {
		Wait.until(() -> a.findViewById(id) != null && a.findViewById(id).isShown());
		View v = a.findViewById(id);
		assertTrue(v.isClickable() && v.isEnabled());
		v.performClick();
		Wait.until(() -> true);
	}

	/** Logs in through the landing page and the login screen; returns the main screen the app opens. */
	static MainActivity login(String email, String password) {
		FrontActivity front = start();
		tap(front, R.id.loginButton);
		type(front, R.id.front_email, email);
		type(front, R.id.front_password, password);
		tap(front, R.id.auth_btn);
		return next(MainActivity.class);
	}
}
