/*
 * Keeps favourites, likes and their notifications current while the service lives. Each timer tick
 * posts its work to a Handler bound to the thread that created the service. The sync pass starts
 * three asynchronous tasks and broadcasts FAVS_UPDATED or LIKES_UPDATED when their results arrive.
 * The notification pass reads upcoming favourite shows from DataFacade and shows one notification
 * per show.
 */
package ch.sydelin.tvplus.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.tasks.FavLikeAction;
import ch.sydelin.tvplus.tasks.GetGlobalFavLikeAsyncTask;
import ch.sydelin.tvplus.tasks.GetShowsAsyncTask;
import ch.sydelin.tvplus.utils.IntentAction;
import ch.sydelin.tvplus.utils.NotificationFactory;

import com.cylatra.model.dao.TVShowInt;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Two repeating timers: a favourites and likes sync every five minutes and a notification pass
 * every minute. Both start immediately and end when the service is destroyed.
 */
public class FavLikeService extends Service {

	private final int FIVE_MINUTES = 5*60*1000;
	private Handler syncHandler = new Handler();
	private Timer syncTimer = null;
	private final int ONE_MINUTE = 1*60*1000;
	private Handler notiHandler = new Handler();
	private Timer notiTimer = null;
	
	/**
	 * A delay of 0 makes both passes run as soon as the service is created.
	 */
	@Override
	public synchronized void onCreate() {
		if (syncTimer != null) {
			syncTimer.cancel();
		} else {
			syncTimer = new Timer();
		}
		syncTimer.scheduleAtFixedRate(new SyncTimerTask(), 0, FIVE_MINUTES);
		if (notiTimer != null) {
			notiTimer.cancel();
		} else {
			notiTimer = new Timer();
		}
		notiTimer.scheduleAtFixedRate(new NotificationTimerTask(), 0, ONE_MINUTE);
	}

	@Override
	public synchronized void onDestroy() {
		// Stops further ticks; runnables already posted to the handlers still run.
		syncTimer.cancel();
		notiTimer.cancel();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	class NotificationTimerTask extends TimerTask {

		@Override
		public void run() {
			notiHandler.post(new Runnable() {
		          public void run() { notifyFavs(); }
			});
		}

		/**
		 * Each show gets one of four texts. A start 90 s ahead gives the before text with 2; a
		 * running show ending in 600 s gives the after text with 10; an end within 60 s either way
		 * gives now; an end more than 60 s past gives missed.
		 */
		private void notifyFavs() {
			// Favourite shows starting no earlier than 15 * 60 * 60 seconds ago are considered on each pass.
			List<TVShowInt> shows = DataFacade.getInstance().getNextFavouriteShows(15);
			String notificationBefore, notificationNow, notificationAfter, notificationMissed;
			notificationBefore = getString(R.string.notification_before);
			notificationNow = getString(R.string.notification_now);
			notificationAfter = getString(R.string.notification_after);
			notificationMissed = getString(R.string.notification_missed);
			Calendar now = Calendar.getInstance();
			for (TVShowInt show : shows) {
				long NOW = now.getTimeInMillis() / 1000L;
				float secsBefore = show.getStart_utc() - NOW;
				float secsRemaining = show.getEnd_utc() - NOW;
				String time;
				if (secsBefore > 0) {
					// Rounds up to whole minutes: 90 s gives 2 minutes, 300 s gives 5.
					int mins = (int)Math.ceil(secsBefore / 60f);
					time = notificationBefore.replace("%@", "" + mins);
				} else if (secsRemaining > 60) {
					int mins = (int)Math.ceil(secsRemaining / 60f);
					time = notificationAfter.replace("%@", "" + mins);
				} else if (Math.abs(secsRemaining) <= 60){
					time = notificationNow;
				} else {
					time = notificationMissed;
				}
				// Title plus channel id forms the first argument, so equal titles on different
				// channels stay apart.
				NotificationFactory.Notification notification = NotificationFactory.newInstance(show.getTitle() + show.getChannelId(), time, show.getId(), show.getChannelId(), String.valueOf(show.getImageId()));
				notification.show();
			}
		}
	}
	
	class SyncTimerTask extends TimerTask {

		@Override
		public void run() {
			syncHandler.post(new Runnable() {
		          public void run() { startSync(); }
			});
		}
		
		/**
		 * The three tasks run independently, with no order between them; only the favourites and
		 * likes tasks broadcast when they finish.
		 */
		public void startSync() {
			new GetShowsAsyncTask(FavLikeAction.FAVOURITES, new GetShowsAsyncTask.GetShowsCallback() { public void onResult() {
				Intent i = new Intent(IntentAction.FAVS_UPDATED.name());
				sendBroadcast(i);
			
			} }).execute();
			new GetShowsAsyncTask(FavLikeAction.LIKES, new GetShowsAsyncTask.GetShowsCallback() { public void onResult() {
				Intent i = new Intent(IntentAction.LIKES_UPDATED.name());
				sendBroadcast(i);
			
			} }).execute();			
			// Unlike DataService, which fetches the full list, this requests the delta URL with
			// the flag set to true.
			new GetGlobalFavLikeAsyncTask(PrefsHandler.getInstance().getMostLikesDeltaURL(), true, null).execute();
		}
	}

}
