package ch.sydelin.tvplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import ch.sydelin.tvplus.auth.vernew.FrontActivity;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.sql.DataFacade;

import com.cylatra.model.dao.StreamInt;
import com.cylatra.model.dao.TVShowInt;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Issue 5 helpers: the demo user's main screen, its menus, the host's part for services, time passing. */
final class MenuScreen {
	private MenuScreen() {
	}

	/** App start -> sign-in screen -> login as demo -> the MainActivity it starts. */
	static MainActivity start() {
		Backend.get();
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		FrontActivity front = Robolectric.buildActivity(FrontActivity.class,
				shadowOf(first).getNextStartedActivity()).setup().get();
		Wait.until(() -> !PrefsHandler.getInstance().getStreamsURL().isEmpty());
		front.findViewById(R.id.loginButton).performClick();
		Wait.until(() -> front.findViewById(R.id.auth_btn) != null);
		((EditText) front.findViewById(R.id.front_email)).setText("demo@tvplus.example");
		((EditText) front.findViewById(R.id.front_password)).setText("demo1234");
		front.findViewById(R.id.auth_btn).performClick();
		Intent[] next = new Intent[1];
		Wait.until(() -> (next[0] = shadowOf(front).getNextStartedActivity()) != null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		Wait.until(() -> main.getStream() != null);
		return main;
	}

	/** Once the data pipeline asked for its last service: runs each started service (IntentServices to their end). */
	static void runServices() {
		Wait.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
				.anyMatch(i -> "likes_favs".equals(i.getAction())));
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Service s = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class), intent).create().startCommand(0, 1).get();
				if (s instanceof IntentService) {
					Wait.until(() -> shadowOf(s).isStoppedBySelf());
				}
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		advance(5000); // the tasks they started settle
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

	/** The show (latest start) that lies in the window the favourites/likes sync rewrites: from 2 h ago to 05:00 after today. */
	static TVShowInt showInSyncWindow() {
		long now = System.currentTimeMillis() / 1000;
		long end = LocalDate.now().plusDays(1).atTime(4, 59, 59).atZone(ZoneId.systemDefault()).toEpochSecond();
		TVShowInt latest = null;
		for (long channel = 101; channel <= 104; channel++) {
			for (TVShowInt show : DataFacade.getInstance().getTVShowsByChannelId(channel, now - 7195, end)) {
				latest = latest == null || show.getStart_utc() > latest.getStart_utc() ? show : latest;
			}
		}
		return latest;
	}

	/** Lets ms of main-looper time pass (animations, delayed posts), with real time for the workers. */
	static void advance(long ms) {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
