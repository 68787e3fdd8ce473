package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import ch.sydelin.tvplus.io.sql.DataFacade;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** J22: the footer's seek bar plays the current show from the chosen point (start and end in the URL). */
@RunWith(RobolectricTestRunner.class)
public class SeekTest {

	@Test
	public void seekPlaysCurrentShowFromThereAndLivePickPlaysLive() {
		MainActivity main = Host.demo();
		ShadowVideoView video = shadowOf(main.getVV());
		Backend.Show show = Backend.nowInTodaysFile("101");
		Wait.until(() -> video.getVideoURIString() != null && Host.text(main, R.id.current_show_txt).equals(show.title));
		String live = video.getVideoURIString();

		// the shown channel's EPG asked for again: nothing to fetch, the footer stays as it is
		Host.advance(1000);
		main.getFooter().fetchEpgs(main.getStream(), false);
		Host.advance(500);
		assertEquals(View.VISIBLE, ((View) main.findViewById(R.id.preview).getParent()).getVisibility());
		assertEquals(show.title, Host.text(main, R.id.current_show_txt));

		long length = show.end - show.start;
		SeekBar bar = (SeekBar) main.findViewById(R.id.bar);
		assertEquals(View.VISIBLE, bar.getVisibility());

		// a seek to the middle, then one to a quarter: one window in the URL each time
		bar.setProgress(50);
		main.getFooter().onStopTrackingTouch(bar);
		assertEquals(live + "&start=" + (show.start + length / 2) + "&end=" + show.end,
				video.getVideoURIString());
		bar.setProgress(25);
		main.getFooter().onStopTrackingTouch(bar);
		assertEquals(live + "&start=" + (show.start + length / 4) + "&end=" + show.end,
				video.getVideoURIString());

		// picking another channel, then this one again, plays them live
		main.onStreamSelected(DataFacade.getInstance().getStreamIntById("102"));
		assertEquals(Backend.get().getBaseUrl() + "live/102.m3u8?bkup=off", video.getVideoURIString());
		main.onStreamSelected(DataFacade.getInstance().getStreamIntById("101"));
		assertEquals(live, video.getVideoURIString());
		Wait.until(() -> Host.text(main, R.id.current_show_txt).equals(show.title));
		Host.advance(500);

		// a late EPG reply for the channel before is not taken as this channel's show: no seek in it
		main.getFooter().fetchEpgs(DataFacade.getInstance().getStreamIntById("102"), true);
		Host.advance(1000);
		main.getFooter().onStopTrackingTouch(bar);
		assertEquals(live, video.getVideoURIString());
	}
}
