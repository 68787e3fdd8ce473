package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.video.player.Player;

import com.cylatra.tv.utils.SampleMediaInfo;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J26: casting the playing channel with the route button, a channel picked while casting, back to the native player. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

	@Test
	public void castsCurrentChannelFollowsSwitchAndResumesLocally() {
		MainActivity main = Host.demo();
		pick(main, "104");
		// The native player only starts once its prepared listener fires. The title prefix shows
		// that the cast media info already describes channel 104.
		Host.prepared(main);
		VideoView video = main.getVV();
		Wait.until(() -> video.isPlaying()
				&& SampleMediaInfo.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE).startsWith("Globe News: "));

		ViewGroup indicators = (ViewGroup) main.findViewById(R.id.indicators);
		// The route button is taken to be the indicators' last child, so adding an indicator after
		// it would break this lookup.
		View route = indicators.getChildAt(indicators.getChildCount() - 1);
		route.performClick();
		// Picks the first route the chooser dialog lists, which is the device the rest of the test
		// checks.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		CastDevice device = MediaRouter.getInstance(main).getSelectedRoute().getDevice();
		// Three seconds of frames and delayed posts let the app load the media onto the connected
		// device.
		Host.advance(3000);
		assertCasting(device, "104", "Globe News");
		assertFalse(video.isPlaying());
		assertEquals(Player.CHROME_CAST, PrefsHandler.getInstance().getPlayerType());

		device.suspendConnection(1);
		assertEquals(main.getString(R.string.connection_temp_lost), ShadowToast.getTextOfLatestToast());
		device.recoverConnection();
		assertEquals(main.getString(R.string.connection_recovered), ShadowToast.getTextOfLatestToast());

		// a channel picked while casting plays on the device
		pick(main, "102");
		Host.advance(3000);
		assertCasting(device, "102", "Léman Télé");
		device.pause(); // paused from the TV: the next channel picked plays all the same
		pick(main, "103");
		Host.advance(3000);
		assertCasting(device, "103", "Ticino Uno");

		// A second tap deselects the route, so the player must be prepared again before it plays.
		route.performClick();
		assertNull(MediaRouter.getInstance(main).getSelectedRoute());
		Host.prepared(main);
		assertTrue(video.isPlaying());
		// The resumed URL is channel 103, the last channel picked while casting, not the 104 that
		// played before.
		assertEquals(Backend.get().getBaseUrl() + "live/103.m3u8?bkup=off", shadowOf(video).getVideoURIString());
		assertEquals("103", main.getStream().getChannelStreamId());
		assertEquals(Player.NATIVE, PrefsHandler.getInstance().getPlayerType());

		// the main screen closed: the cast player it made listens no more
		Host.back();
		assertTrue(((Set<?>) ReflectionHelpers.getField(main.getVCM(), "mConsumers")).isEmpty());
	}

	private static void pick(MainActivity main, String channel) {
		ListView list = Host.openChannelList(main);
		// Host.row skips the pull header at position 0, so the position passed here is the
		// channel's real list position.
		list.performItemClick(null, Host.row(list, channel), 0);
		Host.advance(1000);
	}

	/** The device plays the channel's stream with its current show of the stand-in's schedule. */
	private static void assertCasting(CastDevice device, String channel, String name) {
		MediaInfo media = device.getMediaInfo();
		// The expected show comes from today's EPG file, as the app's data does; before 05:00 this
		// is the day's first show.
		Backend.Show show = Backend.nowInTodaysFile(channel);
		assertEquals(Backend.get().getBaseUrl() + "live/" + channel + ".m3u8?bkup=off", media.getContentId());
		assertEquals(name + ": " + show.title, media.getMetadata().getString(MediaMetadata.KEY_TITLE));
		assertEquals(show.subtitle, media.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
		assertTrue(media.getMetadata().getImages().get(0).getUrl().toString().endsWith("/" + show.id + ".png"));
		assertTrue(device.isPlaying());
	}
}
