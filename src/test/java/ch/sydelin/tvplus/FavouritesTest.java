package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;

import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.services.DataService;

import com.cylatra.model.dao.TVShowInt;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: favourite shows, synced with the server; long-press selects, the header button deletes. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	@Test
	public void favouritesFromServerSelectAndDelete() {
		MainActivity main = Host.demo();
		Host.runServices();
		Backend.Show show = showInSyncWindow(); // marked as favourite on another device
		Backend.mark("u1", show.id, 0);

		Host.menu(main, 3);
		ListView list = (ListView) main.findViewById(R.id.state_fragment).findViewById(android.R.id.list);
		Wait.until(() -> list.getChildCount() == 1);
		assertEquals(show.id, (long) ((TVShowInt) list.getItemAtPosition(0)).getId());
		View delete = main.findViewById(R.id.menuRightButtonLayout);
		assertEquals(View.GONE, delete.getVisibility());
		list.getChildAt(0).performLongClick();
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		Wait.until(() -> main.findViewById(R.id.noFavsMessage).getVisibility() == View.VISIBLE);
		assertFalse(DataFacade.getInstance().getTVShow(show.id).getIsFavorit());

		Host.menu(main, 3); // opened again: the removal reaches the server
		Wait.until(() -> Backend.get().marks("u1", 0).isEmpty());

		// marked again while sending fails (no server reached): it stays pending and the next sync sends it
		PrefsHandler prefs = PrefsHandler.getInstance();
		String post = prefs.getFavoritesPostUrl();
		prefs.setPreference("Net.FavoritesPostURL", "http://127.0.0.1:1/favorites"); // nothing listens there
		main.onTvShowInfoSelected(show.id);
		Host.advance(1000);
		main.findViewById(R.id.detail_fav_button_outer).performClick();
		main.findViewById(R.id.detail_close).performClick();

		Host.menu(main, 3); // the list syncs: sending the favourite fails
		ListView again = (ListView) main.findViewById(R.id.state_fragment).findViewById(android.R.id.list);
		Wait.until(() -> again.getChildCount() == 1);
		Host.advance(1000);
		prefs.setPreference("Net.FavoritesPostURL", post);
		Host.menu(main, 3); // opened again: the favourite reaches the server
		Wait.until(() -> Backend.get().marks("u1", 0).contains((int) show.id));
	}

	/** The sync's days are the device's local days, as the day files and the sync window are. */
	@Test
	public void syncDayIsTheLocalDay() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
		try {
			ZonedDateTime start = LocalDate.now().atStartOfDay(ZoneId.systemDefault());
			assertEquals(start.toEpochSecond(), DataService.DAY.TODAY.getStartMillis() / 1000);
			assertEquals(start.plusDays(1).minusSeconds(1).toEpochSecond(), DataService.DAY.TODAY.getEndMillis() / 1000);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** A show of the stand-in's schedule that the favourites sync rewrites: wholly within 2 h ago to 04:59:59 after today. */
	private static Backend.Show showInSyncWindow() {
		long now = System.currentTimeMillis() / 1000;
		long end = LocalDate.now().plusDays(1).atTime(4, 59, 59).atZone(ZoneId.systemDefault()).toEpochSecond();
		for (String channel : new String[] { "101", "102", "103", "104" }) {
			for (Backend.Show s = Backend.now(channel); s.end <= end; s = Backend.show(channel, s.end)) {
				if (s.start >= now - 7195) {
					return s;
				}
			}
		}
		throw new AssertionError("no show in the sync window");
	}
}
