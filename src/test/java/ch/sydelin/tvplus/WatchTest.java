package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static ch.sydelin.tvplus.Host.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.tasks.ChnlLogosTask;
import ch.sydelin.tvplus.utils.States;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** J11: the demo user (premium in the tests' data) logs in and watches the first channel with header, footer and mute indicator. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {

	@Test
	public void channelPlaysWithHeaderFooterAndMute() {
		MainActivity main = Host.demo();
		ShadowVideoView video = shadowOf(main.getVV());
		Wait.until(() -> video.getVideoURIString() != null);
		assertEquals(Backend.get().getBaseUrl() + "live/101.m3u8?bkup=off", video.getVideoURIString());
		assertEquals(States.TV, StateManager.getInstance().getCurrentState());
		video.getOnPreparedListener().onPrepared(new MediaPlayer());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// the footer shows the now and next shows of the EPG the app fetched (with the show's image),
		// the header the channel logo
		Backend.Show now = Backend.nowInTodaysFile("101");
		Backend.Show next = Backend.show("101", now.end);
		SimpleDateFormat time = new SimpleDateFormat("HH:mm");
		boolean inFile = next.id / 10000 == now.id / 10000; // ids start with the TV day: after the day's last show, none
		String nextTitle = inFile ? next.title : "", nextTime = inFile ? time.format(new Date(next.start * 1000)) : "";
		Wait.until(() -> text(main, R.id.current_show_txt).equals(now.title)
				&& Long.valueOf(now.id).equals(main.findViewById(R.id.preview).getTag())
				&& text(main, R.id.current_show_tim).equals(time.format(new Date(now.start * 1000)))
				&& text(main, R.id.next_show_txt).equals(nextTitle) && text(main, R.id.next_show_tim).equals(nextTime));
		assertNotNull(((BitmapDrawable) ((ImageView) main.findViewById(R.id.preview)).getDrawable()).getBitmap());
		ImageButton logo = (ImageButton) main.findViewById(R.id.menuRightButtonLogo);
		assertSame(ChnlLogosTask.get("101"), ((BitmapDrawable) logo.getDrawable()).getBitmap());

		// header and footer hide 10 s after they were shown; a tap shows them, the next hides them
		Host.advance(11000);
		assertPanels(main, View.GONE);
		main.findViewById(R.id.slidingPanel).performClick();
		Host.advance(9000);
		assertPanels(main, View.VISIBLE);
		Host.advance(2000);
		assertPanels(main, View.GONE);
		main.findViewById(R.id.slidingPanel).performClick();
		Host.advance(1000);
		assertPanels(main, View.VISIBLE);
		main.findViewById(R.id.slidingPanel).performClick();
		Host.advance(1000);
		assertPanels(main, View.GONE);

		AudioManager audio = (AudioManager) main.getSystemService(MainActivity.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		main.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
		Host.advance(1000);
		assertEquals(View.VISIBLE, main.findViewById(R.id.muteIndicator).getVisibility());
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		main.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
		Host.advance(1000);
		assertEquals(View.GONE, main.findViewById(R.id.muteIndicator).getVisibility());

		// while no stream is selected, the loaded streams' broadcast plays the pick (the last channel)
		// and a picked channel plays
		main.setStream(null);
		main.sendBroadcast(new Intent("com.cylatra.STREAMS_LOADED_ACTION"));
		Host.advance(500);
		assertEquals("101", main.getStream().getChannelStreamId());
		main.setStream(null);
		main.onStreamSelected(DataFacade.getInstance().getStreamIntById("102"));
		assertEquals(Backend.get().getBaseUrl() + "live/102.m3u8?bkup=off", video.getVideoURIString());
		// another channel picked, and the app left while it still prepares: stopped, nothing left to start it
		main.onStreamSelected(DataFacade.getInstance().getStreamIntByFileUri("103"));
		Wait.until(() -> video.getVideoURIString().contains("/103."));
		Host.back();
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
		assertNull(video.getOnPreparedListener());
	}

	private static void assertPanels(MainActivity main, int visibility) {
		assertEquals(visibility, main.findViewById(R.id.headerPanel).getVisibility());
		assertEquals(visibility, main.findViewById(R.id.footerPanel).getVisibility());
	}
}
