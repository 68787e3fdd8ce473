package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.utils.TextUtils;

import com.cylatra.model.dao.TVShowInt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J21: the show detail: description fetched when missing, like/favourite reaching the server, play. */
@RunWith(RobolectricTestRunner.class)
public class ShowDetailTest {

	@Test
	public void detailTogglesAndPlay() {
		MainActivity main = MenuScreen.start();
		DataFacade data = DataFacade.getInstance();
		Wait.until(() -> !data.getCurrentTVShowByChannelStreamId("101").isEmpty());
		TVShowInt show = data.getCurrentTVShowByChannelStreamId("101").get(0);
		assertEquals("", show.getDescription()); // today's first data comes without descriptions
		ListView list = MenuScreen.openChannelList(main);
		list.getChildAt(MenuScreen.row(list, "101")).findViewById(R.id.feedInfoButton).performClick();
		MenuScreen.advance(1000);
		assertEquals(show.getTitle(), text(main, R.id.detail_title));
		assertTrue(text(main, R.id.detail_channel).startsWith("Alpen TV • " + TextUtils.getReadableT(show.getStart_utc())
				+ " - " + TextUtils.getReadableT(show.getEnd_utc())));
		Wait.until(() -> !text(main, R.id.detail_description).isEmpty());
		assertEquals(text(main, R.id.detail_description), data.getTVShow(show.getId()).getDescription()); // kept

		main.findViewById(R.id.detail_like_button_outer).performClick();
		main.findViewById(R.id.detail_fav_button_outer).performClick();
		assertEquals("1", text(main, R.id.detail_like_text_count));
		assertTrue(data.getTVShow(show.getId()).getIsFavorit());
		assertTrue(Backend.get().marks("u1", 1).isEmpty()); // queued until the sync
		MenuScreen.runServices();
		Wait.until(() -> Backend.get().marks("u1", 1).contains(show.getTeleId())
				&& Backend.get().marks("u1", 0).contains(show.getTeleId()));
		main.findViewById(R.id.detail_close).performClick();

		// an ended show (yesterday's) plays as time-shift
		long now = System.currentTimeMillis() / 1000;
		TVShowInt ended = data.getTVShowsByChannelId(102L, now - 30 * 3600, now - 3600).get(0);
		main.onTvShowInfoSelected(ended.getId()); // as the lists' info buttons do
		MenuScreen.advance(1000);
		View play = main.findViewById(R.id.detail_play_show);
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		Wait.until(() -> main.getStream().getChannelStreamId().equals("102"));
		assertTrue(main.getStream().getUrl().endsWith("&start=" + ended.getStart_utc() + "&end=" + ended.getEnd_utc()));
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}
}
