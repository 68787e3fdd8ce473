package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.video.player.Player;

import com.cylatra.model.dao.StreamInt;
import com.cylatra.model.dao.TVShowInt;
import com.cylatra.tv.utils.SampleMediaInfo;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J26: casting the playing channel with the route button, and back to the native player. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

	@Test
	public void castsCurrentChannelAndResumesLocally() throws Exception {
		MainActivity main = CastAnalyticsMain.playing("demo@tvplus.example", "demo1234").get();
		StreamInt stream = main.getStream();
		Wait.until(() -> !SampleMediaInfo.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE).isEmpty());
		VideoView video = main.getVV();
		assertTrue(video.isPlaying());

		ViewGroup indicators = (ViewGroup) main.findViewById(R.id.indicators);
		View route = indicators.getChildAt(indicators.getChildCount() - 1);
		route.performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		CastDevice device = MediaRouter.getInstance(main).getSelectedRoute().getDevice();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		MediaInfo media = device.getMediaInfo();
		assertEquals(stream.getUrl(), media.getContentId());
		DataFacade data = DataFacade.getInstance();
		TVShowInt show = data.getCurrentTVShowByChannelId(data.getTVChannelByUri(stream.getChannelId()).getId()).get(0);
		assertEquals(stream.getName() + ": " + show.getTitle(), media.getMetadata().getString(MediaMetadata.KEY_TITLE));
		assertEquals(show.getSubTitle(), media.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
		assertTrue(media.getMetadata().getImages().get(0).getUrl().toString().endsWith("/" + show.getImageId() + ".png"));
		assertTrue(device.isPlaying());
		assertFalse(video.isPlaying());
		assertEquals(Player.CHROME_CAST, PrefsHandler.getInstance().getPlayerType());

		device.suspendConnection(1);
		assertEquals(main.getString(R.string.connection_temp_lost), ShadowToast.getTextOfLatestToast());
		device.recoverConnection();
		assertEquals(main.getString(R.string.connection_recovered), ShadowToast.getTextOfLatestToast());

		route.performClick();
		assertNull(MediaRouter.getInstance(main).getSelectedRoute());
		CastAnalyticsMain.play(main);
		assertTrue(video.isPlaying());
		assertEquals(stream.getUrl(), shadowOf(video).getVideoURIString());
		assertEquals(stream, main.getStream());
		assertEquals(Player.NATIVE, PrefsHandler.getInstance().getPlayerType());
	}
}
