/*
 * Shows a programme grid. Channels load in an AsyncTask, their shows are fetched for today's
 * frame, and EpgView draws them. EpgTimeLine, EpgChannelHeader and this fragment follow the grid's
 * scroll through ScrollListener. All three views share PIXELS_PER_MINUTE, so their time axes line
 * up. A now line is placed from the seconds since the tele day began and moves every five seconds
 * and on every scroll; its repeating task is stopped in onDestroyView.
 */
package ch.sydelin.tvplus.states;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ch.sydelin.tvplus.MainActivity;
import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.tvguide.ChannelWithShows;
import ch.sydelin.tvplus.tvguide.DateTools;
import ch.sydelin.tvplus.tvguide.EpgChannelHeader;
import ch.sydelin.tvplus.tvguide.EpgTimeLine;
import ch.sydelin.tvplus.tvguide.EpgView;
import ch.sydelin.tvplus.tvguide.Show;
import ch.sydelin.tvplus.utils.TimeFrameStrategy;

import com.cylatra.model.dao.ChannelInt;
import com.cylatra.model.dao.TVShowInt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TvguideFragment extends AbstractHeaderFragment implements
		EpgView.ScrollListener {
	private ProgressBar progress;

	/**
	 * Passed to the container, the time line and the header so their axes match; updateNowLine
	 * also uses it.
	 */
	private static final int PIXELS_PER_MINUTE = 4;

	private EpgView epgContainer;
	private EpgChannelHeader epgHeader;
	private EpgTimeLine timeLine;
	private View nowLine;
	private Handler nowLineHandler;
	/**
	 * Added before scaling by density, so it is in density-independent units, like the minute
	 * offset.
	 */
	private static final int NOW_LINE_OFFSET_Y = 16;
	/**
	 * The last vertical scroll position from onScroll; it is added after scaling, so it is already
	 * in pixels.
	 */
	private float positionY;
	private float density;

	private static final long NOW_LINE_UPDATE_TIME = 5000;
	/**
	 * Reschedules itself every NOW_LINE_UPDATE_TIME ms. Only removeCallbacksAndMessages on
	 * nowLineHandler stops the chain, as onDestroyView does.
	 */
	private Runnable nowLineUpdateTask = new Runnable() {
		public void run() {
			updateNowLine();
			startNowLineThread();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tvguide, container,
				false);

		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Density converts the now-line offset to pixels, for example 2.0 on an xhdpi screen.
		density = dm.density;

		final LinearLayout body = (LinearLayout) view.findViewById(R.id.body);
		progress = (ProgressBar) view.findViewById(R.id.progressBar);

		epgContainer = (EpgView) view.findViewById(R.id.epgContainer);
		epgContainer.setPixelsPerMinute(PIXELS_PER_MINUTE);
		// The host must be a MainActivity, or this cast throws.
		epgContainer.setOnTvShowInfoListener((MainActivity) getActivity());

		timeLine = (EpgTimeLine) view.findViewById(R.id.epgTimeLine);
		epgContainer.addScrollListener(timeLine);
		timeLine.setPixelsPerMinute(PIXELS_PER_MINUTE);

		epgHeader = (EpgChannelHeader) view.findViewById(R.id.epgChannelBar);
		epgHeader.setPixelsPerMinute(PIXELS_PER_MINUTE);
		epgContainer.addScrollListener(epgHeader);

		// onScroll keeps the now line aligned with the scrolled content.
		epgContainer.addScrollListener(this);
		nowLine = view.findViewById(R.id.epgNowLine);
		nowLineHandler = new Handler();
		// initNowLine needs nowLine and nowLineHandler to be set, which is why it runs after them.
		initNowLine();

		new AsyncTask<Void, Void, ChannelWithShows[]>() {
			protected void onPreExecute() {
				super.onPreExecute();
				body.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
			}

			protected ChannelWithShows[] doInBackground(Void... params) {
				ChannelWithShows[] channelsArr = getData();

				// The first ten channels get their shows here, before the grid is shown. The rest
				// go to a second ShowsLoader that runs while the grid is visible and invalidates
				// it when done. With 25 channels, indices 0 to 9 load here and 10 to 24 later;
				// with exactly 10, the second loader gets an empty array.
				for (int i = 0; i < Math.min(10, channelsArr.length); i++) {
					new ShowsLoader().fetch(channelsArr[i]);
				}

				if (channelsArr.length >= 10) {
					ChannelWithShows[] subChannels = Arrays.copyOfRange(
							channelsArr, 10, channelsArr.length);
					new ShowsLoader().execute(subChannels);
				}

				return channelsArr;
			}

			// Shows set later by the second loader appear through that loader's own invalidate,
			// not here.
			protected void onPostExecute(ChannelWithShows[] result) {
				super.onPostExecute(result);
				List<ChannelWithShows> list = Arrays.asList(result);
				epgContainer.setChannels(list);
				epgHeader.setChannels(list);
				epgContainer.invalidate();
				epgHeader.invalidate();
				progress.setVisibility(View.GONE);
				body.setVisibility(View.VISIBLE);
			}
		}.execute();

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		setHeaderValues(false, false, null, R.drawable.menue_epg_icon, 50, 50,
				getString(R.string.menu_guide));
		headerListener.setButtonLogo(null);
		hideHeaderButton();
	}

	@Override
	public void onDestroyView() {
		// Stops the self-rescheduling now-line task; without this, the runnable would keep posting
		// and updating a view that no longer exists.
		nowLineHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		headerListener.showTitleOnButton(false, null);
	}

	@Override
	public void onRightMenuClick() {
		super.onRightMenuClick();
	}

	// ================================================================================================
	// Current Time Line
	// ================================================================================================

	private void initNowLine() {
		// isToday returns true, so this branch is the one that runs.
		if (isToday()) {
			updateNowLine();
			startNowLineThread();
			nowLine.setVisibility(View.VISIBLE);
		} else {
			nowLineHandler.removeCallbacksAndMessages(null);
			nowLine.setVisibility(View.GONE);
		}
	}

	private void startNowLineThread() {
		nowLineHandler.postDelayed(nowLineUpdateTask, NOW_LINE_UPDATE_TIME);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isToday()) {
			// Scrolls the grid to the current time each time the fragment starts.
			epgContainer.scrollToNow();
		}
	}

	public void onScroll(float posX, float posY) {
		this.positionY = posY;
		updateNowLine();
	}

	protected void updateNowLine() {
		int secondsAfterDayStart = DateTools.getSecondsAfterTeleDateBegin();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nowLine
				.getLayoutParams();
		// Uses integer math. At 3,600 seconds after day start, 3600*4/60 = 240, plus 16 gives 256;
		// at density 2.0 that is 512 px, and then positionY is added. Since seconds*4 is divided
		// by 60, the line moves one unit per 15 seconds.
		final int position = (int) (((secondsAfterDayStart * PIXELS_PER_MINUTE) / 60 + NOW_LINE_OFFSET_Y)
				* density + positionY);
		params.setMargins(0, position, 0, 0);
		nowLine.setLayoutParams(params);
	}

	protected boolean isToday() {
		return true;
	}

	// ================================================================================================
	// Data Preparation
	// ================================================================================================

	private ChannelWithShows[] getData() {
		DataFacade dataFacade = DataFacade.getInstance();
		List<ChannelInt> channels = dataFacade.getTvChannels();
		// The array is sized to the channel count and filled in list order, so the grid follows
		// DataFacade's channel order.
		ChannelWithShows[] arr = new ChannelWithShows[channels.size()];
		int i = 0;

		for (ChannelInt channel : channels) {
			arr[i++] = new ChannelWithShows(channel);
		}

		return arr;
	}

	protected class ShowsLoader extends AsyncTask<ChannelWithShows, Void, Boolean> {

		@Override
		protected Boolean doInBackground(ChannelWithShows... params) {
			// fetch works directly on the given channels; the same method runs synchronously for
			// the first ten.
			fetch(params);
			return true;
		}

		public void fetch(ChannelWithShows... params) {
			DataFacade dataFacade = DataFacade.getInstance();

			// Bounds are in epoch seconds: from is today's frame start plus 5 hours, and to is its
			// end plus 6 hours.
			long from = TimeFrameStrategy.FRAME_TODAY.getStart()
					.getTimeInMillis() / 1000 + 5 * 3600;
			long to = TimeFrameStrategy.FRAME_TODAY.getEnd().getTimeInMillis() / 1000 + 6 * 3600;
			
			// Each channel gets a new list of Show wrappers, which replaces any earlier list.
			for (ChannelWithShows channel : params) {
				Long id = Long.valueOf(channel.getId());
				List<TVShowInt> showsInt = dataFacade.getTVShowsByChannelId(id,
						from, to);
				List<Show> shows = new ArrayList<Show>();
				for (TVShowInt show : showsInt) {
					shows.add(new Show(channel, show));
				}
				channel.setShows(shows);
			}
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// the shows set in the background are drawn now
			epgContainer.invalidate();
		}
	}

}
