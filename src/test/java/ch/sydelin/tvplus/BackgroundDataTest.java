package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

import ch.sydelin.tvplus.auth.vernew.FrontActivity;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.model.TVItemListener;
import ch.sydelin.tvplus.services.ChannelLogosService;
import ch.sydelin.tvplus.tasks.ChnlLogosTask;
import ch.sydelin.tvplus.tasks.StreamsLoader;
import ch.sydelin.tvplus.utils.BmpUtils;

import com.cylatra.model.dao.TVShowInt;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24: the background data the app fetches after the streams: aux, EPG days, likes and favourites, trim, logos. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundDataTest {

	@Test
	public void backgroundDataFillsTheDatabase() throws Exception {
		FrontActivity front = Host.start();
		DataFacade data = DataFacade.getInstance();
		long now = System.currentTimeMillis() / 1000;
		// a show left from ten days ago, and one starting soon that the user marked favourite and
		// liked on another device
		data.addShows(Set.of(new TVShowInt(1L, now - 10 * 86400, now - 10 * 86400 + 3600, "Old", null, null, 0, 1,
				false, false, 0, 0, -1L, 1L, 101L), new TVShowInt(2L, now + 600, now + 1200, "Soon", null, null, 0, 2,
				false, false, null, null, -1L, 1L, 104L)));
		Backend.mark("u1", 2, 0);
		Backend.mark("u1", 2, 1);
		MainActivity main = Host.login(front, "demo@tvplus.example", "demo1234");

		// the services the app started: trim, the EPG of 7 days back to 2 ahead, daily likes, the sync
		Host.runServices();
		Wait.until(() -> {
			TVShowInt show = data.getTVShow(2L);
			return Boolean.TRUE.equals(show.getIsFavorit()) && Boolean.TRUE.equals(show.getIsLiked())
					&& show.getLikeCount() != null;
		});
		assertEquals(0, (int) data.getTVShow(2L).getLikeCount());
		assertNull(data.getTVShow(1L));
		for (int day = -8; day <= 3; day++) {
			var start = LocalDate.now().plusDays(day).atTime(5, 0).atZone(ZoneId.systemDefault());
			int shows = data.getTVShowsByChannelId(101L, start.toEpochSecond(), start.plusDays(1).toEpochSecond()).size();
			assertEquals("day " + day, day < -7 || day > 2 ? 0 : 9, shows);
		}
		SQLiteDatabase db = main.openOrCreateDatabase(main.getString(R.string.db_name), 0, null);
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "CHANNEL_GROUP_INT"));
		assertEquals(6, DatabaseUtils.queryNumEntries(db, "CATEGORY_INT"));
		assertEquals(4, DatabaseUtils.queryNumEntries(db, "CHANNEL_INT"));
		boolean[] done = { false }; // the bundled channel list, loaded over the stored channels, ends too
		new StreamsLoader().start(() -> done[0] = true, null, TVItemListener.INPUT_TYPE.LOCAL);
		Wait.until(() -> done[0]);
		db.close();

		// the daily logo refresh saves the server's logo; NEW_LOGO puts it in the header
		ChannelLogosService.requestChnlLogo("101");
		ImageButton logo = (ImageButton) main.findViewById(R.id.menuRightButtonLogo);
		Host.runServices();
		Wait.until(() -> new File(BmpUtils.getThumbPath("101")).exists()
				&& ((BitmapDrawable) logo.getDrawable()).getBitmap() == ChnlLogosTask.get("101"));
		assertTrue(new File(BmpUtils.getThumbPath("101")).lastModified() > 0);
	}
}
