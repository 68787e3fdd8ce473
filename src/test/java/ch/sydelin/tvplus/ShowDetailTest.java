/*
 * Opens a show's detail from the channel list and checks its header, its description fetched after
 * opening, and the like and favourite toggles, which reach the server only once the services run.
 * It then opens details directly by show id. An ended show and a running show each play as a time
 * window on their channel, and a detail whose id has no stored show survives a favourites
 * broadcast. All steps share one MainActivity and one DataFacade, so each part starts from the
 * state the earlier parts left.
 */
package ch.sydelin.tvplus;

import static ch.sydelin.tvplus.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.utils.IntentAction;
import ch.sydelin.tvplus.utils.States;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J21: the show detail: description fetched when missing, like/favourite reaching the server, play. */
@RunWith(RobolectricTestRunner.class)
public class ShowDetailTest {

	@Test
	public void detailTogglesAndPlay() {
		MainActivity main = Host.demo();
		DataFacade data = DataFacade.getInstance();
		Backend.Show show = Backend.nowInTodaysFile("101");
		Wait.until(() -> data.getTVShow(show.id) != null);
		assertEquals("", data.getTVShow(show.id).getDescription()); // today's first data comes without descriptions
		ListView list = Host.openChannelList(main);
		list.getChildAt(Host.row(list, "101")).findViewById(R.id.feedInfoButton).performClick();
		Host.advance(1000);
		assertEquals(show.title, text(main, R.id.detail_title));
		SimpleDateFormat time = new SimpleDateFormat("HH:mm");
		// Show times are in seconds, hence the multiplication by 1000 before formatting them as
		// local hours and minutes after the channel name.
		assertTrue(text(main, R.id.detail_channel).startsWith("Alpen TV • " + time.format(new Date(show.start * 1000))
				+ " - " + time.format(new Date(show.end * 1000))));
		Wait.until(() -> !text(main, R.id.detail_description).isEmpty());
		assertEquals(text(main, R.id.detail_description), data.getTVShow(show.id).getDescription()); // kept

		main.findViewById(R.id.detail_like_button_outer).performClick();
		main.findViewById(R.id.detail_fav_button_outer).performClick();
		assertEquals("1", text(main, R.id.detail_like_text_count));
		assertTrue(data.getTVShow(show.id).getIsFavorit());
		// Neither kind of mark exists on the server for this user until Host.runServices starts
		// the sync. The wait below then needs both kinds to hold the show id.
		assertTrue(Backend.get().marks("u1", 1).isEmpty()); // queued until the sync
		Host.runServices();
		Wait.until(() -> Backend.get().marks("u1", 1).contains((int) show.id)
				&& Backend.get().marks("u1", 0).contains((int) show.id));
		main.findViewById(R.id.detail_close).performClick();

		// an ended show (yesterday's) plays as time-shift
		long now = System.currentTimeMillis() / 1000;
		Backend.Show ended = Backend.show("102", now - 24 * 3600);
		main.onTvShowInfoSelected(ended.id); // as the lists' info buttons do
		Host.advance(1000);
		View play = main.findViewById(R.id.detail_play_show);
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		Wait.until(() -> main.getStream().getChannelStreamId().equals("102"));
		// Yesterday's show plays with its own start and end appended to the stream URL, both in
		// seconds.
		assertTrue(main.getStream().getUrl().endsWith("&start=" + ended.start + "&end=" + ended.end));

		// a running show plays from its start
		Backend.Show running = Backend.now("103");
		main.onTvShowInfoSelected(running.id);
		Host.advance(1000);
		assertEquals(View.VISIBLE, main.findViewById(R.id.detail_play_show).getVisibility());
		main.findViewById(R.id.detail_play_show).performClick();
		Wait.until(() -> main.getStream().getChannelStreamId().equals("103"));
		assertTrue(main.getStream().getUrl().endsWith("&start=" + running.start + "&end=" + running.end));

		// the detail of a show not (or no longer) stored stays open when the favourites change
		main.onTvShowInfoSelected(1L);
		Host.advance(1000);
		main.sendBroadcast(new Intent(IntentAction.FAVS_UPDATED.name()));
		Host.advance(500);
		// If the favourites broadcast had closed the detail, the current state would no longer be
		// EPG_DETAIL.
		assertEquals(States.EPG_DETAIL, StateManager.getInstance().getCurrentState());
	}

}
