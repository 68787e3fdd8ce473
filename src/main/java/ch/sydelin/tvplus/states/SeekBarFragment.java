/*
 * A footer with a seek bar that tracks the current show. After each layout pass, the bar's
 * position is set from how much of the show has passed. When the user releases the bar, a new
 * start time inside the show is computed and the listener is asked to play from there to the
 * show's end.
 */
package ch.sydelin.tvplus.states;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import ch.sydelin.tvplus.R;

import com.cylatra.model.dao.StreamInt;
import com.cylatra.model.dao.TVShowInt;

public class SeekBarFragment extends FooterFragment implements
		SeekBar.OnSeekBarChangeListener {

	private final long SHOW_START_MAX_SECONDS = 7200l;
	private View layout;
	private SeekBar bar;
	private Handler refreshHndlr = new Handler();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layout = super.onCreateView(inflater, container,
				savedInstanceState);
		// The bar is part of the shared footer layout and is made visible here.
		bar = (SeekBar) layout.findViewById(R.id.bar);

		bar.setVisibility(View.VISIBLE);
		bar.setOnSeekBarChangeListener(this);

		return layout;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		TVShowInt show = getCurrShow();
		if (show != null) {
			StreamInt stream = getChannelListener().getStream();
			// The selected percentage becomes an offset into the show. For a 3600-second show at
			// 25 percent, plus is 900, so playback starts 900 seconds after the show's start.
			int plus = (int) (getShowLength(show) * seekBar.getProgress()) / 100;
			long from = show.getStart_utc() + plus;
			long to = show.getEnd_utc();
			getChannelListener().onStreamSelected(stream, from, to);
		}
	}

	@Override
	protected void onGlobalLayout() {
		TVShowInt show = getCurrShow();
		if (show != null) {

			int progress = getProgressProc(show);

			// A show that has not started yet, or has already ended, gives a value outside 0 to
			// 100, and then the bar is left where it is.
			if (progress >= 0 && progress <= 100) {
				bar.setProgress(progress);
			}
		}
	}

	private long getDeltaSecs(TVShowInt show) {
		// The playback start time cancels out, so the result is the current time minus the show's
		// start, in seconds.
		long plus = (System.currentTimeMillis() / 1000)
				- getChannelListener().getPlaybackStartUtc();
		return getChannelListener().getPlaybackStartUtc()
				- show.getStart_utc() + plus;
	}

	private long getShowLength(TVShowInt show) {
		return show.getEnd_utc() - show.getStart_utc();
	}

	private int getProgressProc(TVShowInt show) {
		// For example, 1800 seconds into a 3600-second show gives 50. A show with zero length
		// makes this long division throw ArithmeticException.
		return (int) Math.floor((getDeltaSecs(show) * 100) / getShowLength(show));
	}
}
