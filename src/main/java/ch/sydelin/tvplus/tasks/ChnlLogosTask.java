/*
 * Keeps channel logos in a static in-memory table shared by all instances. The background pass
 * loads each uncached logo from local storage through BmpUtils, or asks ChannelLogosService for it
 * when none is stored. onLogoReceived later puts the stored image into the same table, and get
 * reads from it. Once per day of year the pass also schedules a delayed re-request of every logo,
 * and when it finishes it notifies MainActivity.
 */
package ch.sydelin.tvplus.tasks;

import android.graphics.Bitmap;

import ch.sydelin.tvplus.MainActivity;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.model.ChannelIdThumbPair;
import ch.sydelin.tvplus.services.ChannelLogosService;
import ch.sydelin.tvplus.utils.AsyncTaskEx;
import ch.sydelin.tvplus.utils.BmpUtils;

import com.cylatra.model.dao.StreamInt;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChnlLogosTask extends
		AsyncTaskEx<Void, ChannelIdThumbPair, Void> {
	/**
	 * 180000 ms, so the daily re-request starts three minutes after the pass.
	 */
	private final long REFRESH_LOGOS_DELAY = 3 * 60 * 1000;

	private PrefsHandler prefsHdlr;
	private static final Hashtable<String, Bitmap> imageCache = new Hashtable<String, Bitmap>();
	private List<StreamInt> streams;

	public ChnlLogosTask(List<StreamInt> feeds) {
		this.streams = feeds;
		prefsHdlr = PrefsHandler.getInstance();
	}

	private void updateCheckStamp() {
		prefsHdlr.setLastLogosCheckDayNr(getDayNr());
	}

	private int getDayNr() {
		return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
	}

	@Override
	protected synchronized Void doInBackground(Void... params) {
		if (streams == null)
			return null;
		for (StreamInt feed : streams) {
			String channelId = feed.getChannelStreamId();
			// A logo missing on disk is requested but not cached, so the next pass checks the disk
			// again; get returns null until onLogoReceived finds it.
			if (!imageCache.containsKey(channelId)) {// not added to the map
				Bitmap thumb = readThumb(channelId);
				if (thumb != null) {
					add(channelId, thumb);
				} else {
					ChannelLogosService.requestChnlLogo(channelId);
				}
			}
		}

		// once every day
		long lastDayNr = prefsHdlr.getLastLogosCheckDayNr();
		if (lastDayNr != getDayNr()) {
			updateCheckStamp();
			refreshLogos();
		}
		return null;

	}

	private void refreshLogos() {
		Timer timer = new Timer();
		// The timer thread reads the streams list only after the delay, so it uses the list as it
		// stands at that later time.
		timer.schedule(new TimerTask() { // reload channel-logos once, after a delay
					@Override
					public void run() {
						for (StreamInt feed : streams) {
							String channelId = feed.getChannelStreamId();
							ChannelLogosService.requestChnlLogo(channelId);
						}
					}
				}, REFRESH_LOGOS_DELAY);
	}

	private static Bitmap readThumb(String channelId) {
		return BmpUtils.readThumb(channelId);
	}

	private static void add(String channelId, Bitmap thumb) {
		imageCache.put(channelId, thumb);
	}

	public static Bitmap get(String channelId) {
		return imageCache.get(channelId);
	}

	public static void onLogoReceived(String channelId) {
		Bitmap thumb = readThumb(channelId);
		// Hashtable does not accept null values
		if (thumb != null) {
			add(channelId, thumb);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		MainActivity.onNewLogoAction();
	}
}
