package ch.sydelin.tvplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import ch.sydelin.tvplus.auth.vernew.FrontActivity;
import ch.sydelin.tvplus.io.PrefsHandler;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

/** Main screen (issue 4): the app's start, login on its sign-in screen, and the host's part for services. */
final class MainScreen {
	private static final Map<String, ServiceController<?>> services = new HashMap<>();
	private static final Duration STEP = Duration.ofMillis(50);
	private static int startId;

	private MainScreen() {
	}

	/** First start: MainActivity without a user opens the sign-in screen, which applies the config. */
	static ActivityController<FrontActivity> start() {
		Backend.get();
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<FrontActivity> front = Robolectric.buildActivity(FrontActivity.class,
				shadowOf(first.get()).getNextStartedActivity()).setup();
		first.pause().stop().destroy();
		Wait.until(() -> !PrefsHandler.getInstance().getAuxUrl().isEmpty());
		return front;
	}

	/** Logs in on the login page; the MainActivity the app then starts is launched and focused until a stream is selected. */
	static ActivityController<MainActivity> login(ActivityController<FrontActivity> front, String email, String password) {
		FrontActivity activity = front.get();
		activity.findViewById(R.id.loginButton).performClick();
		Wait.until(() -> activity.findViewById(R.id.auth_btn) != null);
		((EditText) activity.findViewById(R.id.front_email)).setText(email);
		((EditText) activity.findViewById(R.id.front_password)).setText(password);
		activity.findViewById(R.id.auth_btn).performClick();
		Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		front.pause().stop();
		main.windowFocusChanged(true);
		// from now on frames wait for the clock: time passes only as the test lets it (else running
		// animations move it on while the test idles)
		ShadowChoreographer.setPaused(true);
		until(() -> main.get().getStream() != null);
		return main;
	}

	/** Waits for a condition while the main screen's clock moves on in frame steps. */
	static void until(BooleanSupplier condition) {
		Wait.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(STEP);
			return condition.getAsBoolean();
		});
	}

	/** Lets the given time pass on the main screen's clock, in frame steps. */
	static void idle(int seconds) {
		for (int step = 0; step < seconds * 1000 / STEP.toMillis(); step++) {
			shadowOf(Looper.getMainLooper()).idleFor(STEP);
		}
	}

	/** The demo user (premium) logged in. */
	static ActivityController<MainActivity> demo() {
		return login(start(), "demo@tvplus.example", "demo1234");
	}

	/** Runs the services the app started, as the host does: one instance per service, intents in order. */
	static void runServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			final Intent first = intent;
			ServiceController<?> service = services.computeIfAbsent(first.getComponent().getClassName(), name -> {
				try {
					return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), first).create();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			});
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}
}
