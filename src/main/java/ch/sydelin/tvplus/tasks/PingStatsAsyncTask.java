/*
 * Sends one GET to a startup logging URL from preferences, choosing the tablet or the phone URL by
 * device type. The response is ignored, and any exception is only logged as an error.
 */
package ch.sydelin.tvplus.tasks;

import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.utils.AsyncTaskEx;
import ch.sydelin.tvplus.utils.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingStatsAsyncTask extends AsyncTaskEx<Void, Void, Void> {

	protected Logger logger = LoggerFactory.getLogger(PingStatsAsyncTask.class);

	@Override
	protected Void doInBackground(Void... params) {

		try {
			PrefsHandler prefs = PrefsHandler.getInstance();
			boolean isTablet = Util.isTabletDevice();

			// get url for phone or tablet app version
			String url;
			if (isTablet) {
				url = prefs.getLoggingStartupGifURLTablet();
			} else {
				url = prefs.getLoggingStartupGifURLPhone();
			}
			HttpHandler.httpGet(url);
		} catch (Exception e) {
			logger.error("exception calling stats url", e);
		}
		return null;
	}

}
