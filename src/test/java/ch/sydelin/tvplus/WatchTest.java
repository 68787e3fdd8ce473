package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.tasks.ChnlLogosTask;
import ch.sydelin.tvplus.utils.States;
import ch.sydelin.tvplus.utils.TextUtils;

import com.cylatra.model.dao.TVShowInt;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** J11: the (premium) demo user logs in and watches the first channel with header, footer and mute indicator. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {

	@Test
	public void channelPlaysWithHeaderFooterAndMute() {
		MainActivity main = MainScreen.demo().get();
		ShadowVideoView video = shadowOf(main.getVV());
		MainScreen.until(() -> video.getVideoURIString() != null);
		assertEquals(Backend.get().getBaseUrl() + "live/101.m3u8?bkup=off", video.getVideoURIString());
		assertEquals(States.TV, StateManager.getInstance().getCurrentState());
		video.getOnPreparedListener().onPrepared(new MediaPlayer());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// the footer shows the now and next shows of the EPG the app fetched (with the show's image),
		// the header the channel logo
		MainScreen.until(() -> {
			List<TVShowInt> shows = DataFacade.getInstance().getCurrentTVShowByChannelStreamId("101");
			TVShowInt next = shows.size() > 1 ? shows.get(1) : null;
			return shows.size() > 0 && text(main, R.id.current_show_txt).equals(shows.get(0).getTitle())
					&& shows.get(0).getImageId().equals(main.findViewById(R.id.preview).getTag())
					&& text(main, R.id.current_show_tim).equals(TextUtils.getReadableT(shows.get(0).getStart_utc()))
					&& text(main, R.id.next_show_txt).equals(next == null ? "" : next.getTitle())
					&& text(main, R.id.next_show_tim).equals(next == null ? "" : TextUtils.getReadableT(next.getStart_utc()));
		});
		assertNotNull(((BitmapDrawable) ((ImageView) main.findViewById(R.id.preview)).getDrawable()).getBitmap());
		ImageButton logo = (ImageButton) main.findViewById(R.id.menuRightButtonLogo);
		assertSame(ChnlLogosTask.get("101"), ((BitmapDrawable) logo.getDrawable()).getBitmap());

		// header and footer hide 10 s after they were shown; a tap shows them, the next hides them
		MainScreen.idle(11);
		assertPanels(main, View.GONE);
		main.findViewById(R.id.slidingPanel).performClick();
		MainScreen.idle(9);
		assertPanels(main, View.VISIBLE);
		MainScreen.idle(2);
		assertPanels(main, View.GONE);
		main.findViewById(R.id.slidingPanel).performClick();
		MainScreen.idle(1);
		assertPanels(main, View.VISIBLE);
		main.findViewById(R.id.slidingPanel).performClick();
		MainScreen.idle(1);
		assertPanels(main, View.GONE);

		AudioManager audio = (AudioManager) main.getSystemService(MainActivity.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		main.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
		MainScreen.idle(1);
		assertEquals(View.VISIBLE, main.findViewById(R.id.muteIndicator).getVisibility());
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		main.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
		MainScreen.idle(1);
		assertEquals(View.GONE, main.findViewById(R.id.muteIndicator).getVisibility());
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static void assertPanels(MainActivity main, int visibility) {
		assertEquals(visibility, main.findViewById(R.id.headerPanel).getVisibility());
		assertEquals(visibility, main.findViewById(R.id.footerPanel).getVisibility());
	}
}
