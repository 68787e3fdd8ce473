/*
 * Refreshes stored channel data and then programme-guide data, in two stages. refreshAux hands the
 * listener to an AuxParser. The listener turns each parsed record into categories, channel groups
 * and channels, then writes them in batches before executing this task. doInBackground finds which
 * days are still missing and starts an EpgsUpdater, whose fetchEpgData sends the DataService
 * requests, gated by a day stamp kept in PrefsHandler.
 */
package ch.sydelin.tvplus.tasks;

import WPB.WDataEntities.TVChannel;
import WPB.WDataEntities.TVChannelGroup;

import ch.sydelin.tvplus.MainActivity;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.parsers.proto.AuxParser;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.model.TVItemListener;
import ch.sydelin.tvplus.services.DataService;
import ch.sydelin.tvplus.services.DataService.DAY;
import ch.sydelin.tvplus.tasks.StreamsLoader.QueryNeededCallback;
import ch.sydelin.tvplus.utils.AsyncTaskEx;
import ch.sydelin.tvplus.utils.BackgroundDialog;

import com.cylatra.model.dao.CategoryInt;
import com.cylatra.model.dao.ChannelGroupInt;
import com.cylatra.model.dao.ChannelInt;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuxEpgsRefreshAsyncTask extends
		AsyncTaskEx<Void, Void, Void> {

	private DataFacade dataFacade = DataFacade.getInstance();
	private final PrefsHandler prefsHdlr;
	
	/**
	 * State shared by one parse run: records build up across callbacks and are written once on
	 * completion. The sets are then emptied, so a later run starts empty. A record that arrives
	 * twice is kept once, as far as the objects' equality allows.
	 */
	private TVItemListener listener = new TVItemListener() {
		/**
		 * keep the objects in these sets for insertion
		 * once parsing completed, this way we'll keep db-interactions to the minimum.
		 */
		private Set<CategoryInt> catsSet = new HashSet<CategoryInt>();
		private Set<ChannelGroupInt> chGroupsSet = new HashSet<ChannelGroupInt>();
		private Set<ChannelInt> channelsSet = new HashSet<ChannelInt>();

		@Override
		public void onTVChannelGroup(byte[] value) {
			TVChannelGroup tvChannelGroup = dataFacade.tvChannelGroupsFromBytes(value);
			ChannelGroupInt chGroup = dataFacade.channelGroupFromTVchGroup(tvChannelGroup);
			chGroupsSet.add(chGroup);
			// Each group record carries its channels, so channels are gathered here and not
			// through a callback of their own.
			for(TVChannel tvChannel : tvChannelGroup.getTvChannelsList()){
				channelsSet.add(dataFacade.channelFromTVchannel(tvChannel));
			}
		}

		@Override
		public void onTVCategory(byte[] value) {
			catsSet.add(dataFacade.categoryFromBytes(value));
		}

		@Override
		public void onAuxParsingCompleted(Boolean result) {
			if (catsSet.size() > 0)
				dataFacade.addCategories(catsSet);
			if (chGroupsSet.size() > 0)
				dataFacade.addChannelGroups(chGroupsSet);
			if (channelsSet.size() > 0)
				dataFacade.addChannels(channelsSet);

			catsSet.clear();
			channelsSet.clear();
			chGroupsSet.clear();
			
			/* then refresh epgs */
			AuxEpgsRefreshAsyncTask.this.execute();
		}

		@Override
		public void onFailedParsing(String channelId) {
		}
	};
	
	public AuxEpgsRefreshAsyncTask() {
		this.prefsHdlr = PrefsHandler.getInstance();
	}
	
	public void refreshAux() {
		AuxParser auxParser = new AuxParser(listener);
		auxParser.execute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		isQueryNeededByLastTvShow(new QueryNeededCallback() {
			@Override
			public void scheduleQuery(DAY[] days) {
				// A null array means the stored shows already reach far enough, so no updater is
				// started.
				if (days == null)
					return;
				new EpgsUpdater().execute(days);
			}
		});
		return null;
	}

	private void isQueryNeededByLastTvShow(final QueryNeededCallback callback) {
		/*
		 * Decides from the end of the latest stored tv-show which days
		 * still need to be queried.
		 */

		final Calendar NOW = Calendar.getInstance();
		NOW.setTimeInMillis(System.currentTimeMillis());

		final DAY[] allDays = { DAY.TODAY, DAY.TOMORROW, DAY.DAY_AFTER_TMRW,
				DAY.ONE_DAY_BEFORE, DAY.TWO_DAYS_BEFORE, DAY.THREE_DAYS_BEFORE,
				DAY.FOUR_DAYS_BEFORE, DAY.FIVE_DAYS_BEFORE, DAY.SIX_DAYS_BEFORE,
				DAY.SEVEN_DAYS_BEFORE, };

		new BackgroundDialog<Calendar>() {

			@Override
			protected Calendar loadInBackground() throws Exception {
				return DataFacade.getInstance().getLatestTvShowEndUTC();
			}

			@Override
			protected void onResult(Calendar result) {
				if (result == null) {
					// be safe, tell us about the
					// whole week...
					callback.scheduleQuery(allDays);
					return;
				}

				DAY[] resultValue;
				// Day-of-year difference between the end of the latest show and now. Example:
				// today is day 100. An end on day 102 gives 2 and queries tomorrow and the day
				// after. Day 103 gives 3 and queries nothing. Day 101 or 95 falls through to all
				// ten days.
				int diff = result.get(Calendar.DAY_OF_YEAR)
						- NOW.get(Calendar.DAY_OF_YEAR);
				if (diff == 2) {
					resultValue = new DAY[] { DAY.TOMORROW, DAY.DAY_AFTER_TMRW };
				} else if (diff == 3) { // nothing to query
					resultValue = null;
				} else {
					resultValue = allDays;
				}
				callback.scheduleQuery(resultValue);

			}

			@Override
			protected void onError(Exception e) {
				// be safe, tell us about the
				// whole week...
				callback.scheduleQuery(allDays);
			}
		};
	}

	private void updateEpgCheckStamp() {
		prefsHdlr.setLastEpgsCheckDayNr(getDayNr());
	}

	private int getDayNr() {
		return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Returns true at most once per day of year. The first call on a new day stores today's
	 * number, so later calls that day return false.
	 */
	private boolean shouldReloadEpgs() {
		long lastDayNr = prefsHdlr.getLastEpgsCheckDayNr();
		if (lastDayNr == getDayNr())
			return false;
		else{
			updateEpgCheckStamp();
			return true;
		}
	}

	private synchronized void fetchEpgData(DAY[] days) {
		List<ChannelInt> channels = DataFacade.getInstance().getTvChannels();
		List<DAY> daysList = Arrays.asList(days);
		
		// TODAY is only in the list when all days were chosen, so the light request and the screen
		// refresh are skipped when only later days are missing.
		if (daysList.contains(DAY.TODAY)) {
			DataService.requestTodayLiteEpgData();
			MainActivity.onNewEpgAction(); //refresh EPGs
		}
		// The trim and per-day channel requests run only on the first check of a day, while the
		// favourites and likes sync below runs on every call.
		if (shouldReloadEpgs()) {
			DataService.requestTrim();
			for (DAY day : days) 
				DataService.requestChnlsEpgData(channels, day);
		}
		DataService.requestFavsLikesSync();
	}

	/**
	 * Runs fetchEpgData in its own task with the days passed to execute.
	 */
	private class EpgsUpdater extends AsyncTaskEx<DAY, Void, Void> {

		@Override
		protected Void doInBackground(DAY... params) {
			AuxEpgsRefreshAsyncTask.this.fetchEpgData(params);
			return null;
		}
	}

}
