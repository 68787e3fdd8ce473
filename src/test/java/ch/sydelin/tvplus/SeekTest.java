package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.sydelin.tvplus.io.sql.DataFacade;

import com.cylatra.model.dao.TVShowInt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** J22: the footer's seek bar plays the current show from the chosen point (start and end in the URL). */
@RunWith(RobolectricTestRunner.class)
public class SeekTest {

	@Test
	public void seekPlaysCurrentShowFromThereAndLivePickPlaysLive() {
		MainActivity main = MainScreen.demo().get();
		ShadowVideoView video = shadowOf(main.getVV());
		TextView current = (TextView) main.findViewById(R.id.current_show_txt);
		MainScreen.until(() -> video.getVideoURIString() != null && !DataFacade.getInstance()
				.getCurrentTVShowByChannelStreamId("101").isEmpty() && current.getText().toString().equals(
						DataFacade.getInstance().getCurrentTVShowByChannelStreamId("101").get(0).getTitle()));
		String live = video.getVideoURIString();
		TVShowInt show = DataFacade.getInstance().getCurrentTVShowByChannelStreamId("101").get(0);
		long length = show.getEnd_utc() - show.getStart_utc();
		SeekBar bar = (SeekBar) main.findViewById(R.id.bar);
		assertEquals(View.VISIBLE, bar.getVisibility());

		// a seek to the middle, then one to a quarter: one window in the URL each time
		bar.setProgress(50);
		main.getFooter().onStopTrackingTouch(bar);
		assertEquals(live + "&start=" + (show.getStart_utc() + length / 2) + "&end=" + show.getEnd_utc(),
				video.getVideoURIString());
		bar.setProgress(25);
		main.getFooter().onStopTrackingTouch(bar);
		assertEquals(live + "&start=" + (show.getStart_utc() + length / 4) + "&end=" + show.getEnd_utc(),
				video.getVideoURIString());

		// picking another channel, then this one again, plays them live
		main.onStreamSelected(DataFacade.getInstance().getStreamIntById("102"));
		assertEquals(Backend.get().getBaseUrl() + "live/102.m3u8?bkup=off", video.getVideoURIString());
		main.onStreamSelected(DataFacade.getInstance().getStreamIntById("101"));
		assertEquals(live, video.getVideoURIString());
	}
}
