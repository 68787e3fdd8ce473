package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.services.FavLikeService;

import com.cylatra.model.dao.TVShowInt;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J23: favourite shows give reminders; a tap opens that channel. Then the reminder texts. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	@Test
	public void remindersOfFavourites() {
		MainActivity main = Host.demo();
		Host.runServices(); // the reminder service runs from here, a pass every minute
		Backend.Show show = Backend.now("104");
		String channel = "104";
		main.onTvShowInfoSelected(show.id);
		Host.advance(1000);
		main.findViewById(R.id.detail_fav_button_outer).performClick();
		main.findViewById(R.id.detail_close).performClick();
		assertEquals("101", main.getStream().getChannelStreamId()); // goes on watching 101
		Notification reminder = null;
		for (long end = System.currentTimeMillis() + 75000; reminder == null && System.currentTimeMillis() < end;) {
			Host.advance(1000); // till the next pass
			reminder = find(main, show.title + channel);
		}
		// the app was closed (its services ended, the database stays); the tap clears the reminder and
		// starts the app again the same day: it syncs again, and the new reminder service posts at once
		Host.stopServices();
		((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		MainActivity opened = Host.show(MainActivity.class, shadowOf(reminder.contentIntent).getSavedIntent());
		Wait.until(() -> opened.getStream().getChannelStreamId().equals(channel));
		Host.runServices();
		Wait.until(() -> find(main, show.title + channel) != null);

		// texts: starts in, on now with minutes left, ending now, over; none for old or not favourite shows
		long now = System.currentTimeMillis() / 1000, h = 3600;
		DataFacade.getInstance().addShows(Arrays.asList(show(1, now + 30 * h + 30, now + 31 * h, true),
				show(2, now - 3 * h, now + 1230, true), show(3, now - 3 * h, now + 20, true),
				show(4, now - 3 * h, now - 600, true), show(5, now - 16 * h, now - 15 * h, true),
				show(6, now - 3 * h, now + h, false)));
		Robolectric.buildService(FavLikeService.class).create(); // started again: a pass at once
		String[] texts = { "Starts in 1801 min", "On now, 21 min left", "Ending now", "Already over" };
		for (int i = 0; i < 4; i++) {
			String title = "R" + (i + 1) + "101";
			Wait.until(() -> find(main, title) != null);
			assertEquals(texts[i], find(main, title).extras.getString(Notification.EXTRA_TEXT));
		}
		assertNull(find(main, "R5101"));
		assertNull(find(main, "R6101"));
	}

	private static TVShowInt show(long id, long start, long end, boolean favourite) {
		return new TVShowInt(id, start, end, "R" + id, "", "", 0, (int) id, favourite, false, 0, 0, -1L, 1L, 101L);
	}

	private static Notification find(Context ctx, String title) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications().stream()
				.filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElse(null);
	}
}
