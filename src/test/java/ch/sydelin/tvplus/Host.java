package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.sydelin.tvplus.auth.vernew.FrontActivity;
import ch.sydelin.tvplus.utils.States;

import com.cylatra.model.dao.StreamInt;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part for all tests, as Android does it for the app: the launcher MainActivity started,
 * each activity the app starts shown with the window focus (the one under it paused and stopped,
 * destroyed if it finished; one that finishes while it starts is not resumed), the back key, the
 * services the app starts, the frame clock; and the user's steps: the login through the landing page
 * and the login screen, taps, the menus.
 */
final class Host {
	private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private static final Map<String, ServiceController<?>> services = new HashMap<>();
	private static int startId;
	private static boolean synced;
	private static Application app;

	private Host() {
	}

	/** Closes what the app shows, then starts it with that activity (MainActivity: the launcher). */
	static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		if (app != RuntimeEnvironment.getApplication()) { // a new test: the last one's activities went with its app
			app = RuntimeEnvironment.getApplication();
			stack.clear();
		}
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

	/** Shows an activity over the shown one (a notification's tap, say). */
	static <T extends Activity> T show(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		ActivityController<? extends Activity> under = stack.peek();
		if (under != null) {
			under.pause();
		}
		c.create().start().postCreate(null);
		if (c.get().isFinishing()) {
			c.stop().destroy();
			return c.get();
		}
		c.resume().visible();
		shadowOf(Looper.getMainLooper()).idleFor(Wait.FRAME); // the first frame attaches the window's views
		c.windowFocusChanged(true);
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

	/** The back key: the shown activity handles it (finishing), the one under it, if any, comes back. */
	static Activity back() {
		ActivityController<? extends Activity> top = stack.pop();
		top.get().onBackPressed();
		top.pause();
		if (!stack.isEmpty()) {
			stack.peek().restart().resume().windowFocusChanged(true);
		}
		top.stop().destroy();
		return stack.isEmpty() ? null : stack.peek().get();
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

	/**
	 * Logs in through the landing page and the login screen; returns the main screen the app opens,
	 * once it picked its channel. From then on frames wait for the clock: time passes only as the
	 * test lets it (else running animations move it on while the test idles).
	 */
	static MainActivity login(String email, String password) {
		return login(start(), email, password);
	}

	static MainActivity login(FrontActivity front, String email, String password) {
		tap(front, R.id.loginButton);
		type(front, R.id.front_email, email);
		type(front, R.id.front_password, password);
		tap(front, R.id.auth_btn);
		MainActivity main = next(MainActivity.class);
		ShadowChoreographer.setPaused(true);
		Wait.until(() -> main.getStream() != null);
		return main;
	}

	/** The demo user (premium in the tests' data) logged in. */
	static MainActivity demo() {
		return login("demo@tvplus.example", "demo1234");
	}

	/** The pre-roll ad shows; the user waits for its skip button (Net.GoogleAdSkipButtonDelay, 5 s) and taps it. */
	static void skipAd(MainActivity main) {
		assertEquals(States.ADS, StateManager.getInstance().getCurrentState());
		advance(6000);
		tap(main, R.id.skipButton);
	}

	/** The native player's renderer reports the stream prepared; returns its MediaPlayer. */
	static MediaPlayer prepared(MainActivity main) {
		Wait.until(() -> shadowOf(main.getVV()).getOnPreparedListener() != null);
		MediaPlayer mp = new MediaPlayer();
		shadowOf(main.getVV()).getOnPreparedListener().onPrepared(mp);
		return mp;
	}

	/** Lets ms of clock time pass in frame steps (animations, delayed posts), with real time for the workers. */
	static void advance(long ms) {
		for (long t = 0; t < ms; t += Wait.FRAME.toMillis()) {
			shadowOf(Looper.getMainLooper()).idleFor(Wait.FRAME);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Runs the services the app started, as the host does: one instance per service, the intents in
	 * order, an IntentService's till it handled them. The first call waits for the data the login asks
	 * for, up to its last service (the likes/favourites sync); then the tasks they started settle.
	 */
	static void runServices() {
		Wait.until(() -> {
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				Intent first = intent;
				ServiceController<?> service = services.computeIfAbsent(first.getComponent().getClassName(), name -> {
					try {
						return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), first).create();
					} catch (ClassNotFoundException e) {
						throw new AssertionError(e);
					}
				});
				int id = ++startId;
				service.withIntent(intent).startCommand(0, id);
				if (service.get() instanceof IntentService) {
					Wait.until(() -> shadowOf(service.get()).getStopSelfId() == id);
				}
				synced |= "likes_favs".equals(intent.getAction());
			}
			return synced;
		});
		advance(5000);
	}

	/** The host stops the app's services, as when it ends the app's process; the next runServices waits for a new sync. */
	static void stopServices() {
		services.values().forEach(ServiceController::destroy);
		services.clear();
		synced = false;
	}

	/** Opens the right menu from the header: its channel list, once loaded (row 0 is the pull header). */
	static ListView openChannelList(MainActivity main) {
		main.findViewById(R.id.menuRightButtonLayout).performClick();
		advance(1500);
		ListView list = (ListView) main.getRightMenu().getView().findViewById(android.R.id.list);
		Wait.until(() -> list.getCount() > 2);
		return list;
	}

	/** The list row of a channel. */
	static int row(ListView list, String channel) {
		for (int pos = 1; pos < list.getCount() - 1; pos++) {
			if (((StreamInt) list.getItemAtPosition(pos)).getChannelStreamId().equals(channel)) {
				return pos;
			}
		}
		throw new AssertionError(channel);
	}

	/** Runs a user action (sort, filter, search) and returns the channel ids the list then loads. */
	static String load(ListView list, Runnable action) {
		int[] changes = { 0 };
		DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		};
		list.getAdapter().registerDataSetObserver(observer);
		action.run();
		Wait.until(() -> changes[0] > 0);
		list.getAdapter().unregisterDataSetObserver(observer);
		StringBuilder ids = new StringBuilder();
		for (int pos = 1; pos < list.getCount() - 1; pos++) { // the last row is the load-more footer
			ids.append(pos > 1 ? "," : "").append(((StreamInt) list.getItemAtPosition(pos)).getChannelStreamId());
		}
		return ids.toString();
	}

	/** Opens the left menu from the header and taps entry pos (1 TV, 2 Tele-Tipps, 3 Favourites, 4 TV guide, 6 Support, 8 Logout). */
	static void menu(MainActivity main, int pos) {
		main.findViewById(R.id.menuLeftButton).performClick();
		advance(1000);
		ListView list = (ListView) main.getLeftMenu().getView().findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(pos), pos, pos);
		advance(1500);
	}
}
