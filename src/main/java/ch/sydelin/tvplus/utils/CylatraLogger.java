/*
 * Builds a query string of network, app, device, user and current-programme details and sends it
 * as two HTTP GET requests to logging URLs taken from preferences. logToServer reads the templates
 * first, then appendSystemInfo, appendUserInfo and appendStreamInfo fill one shared StringBuffer
 * in that order, and the result is spliced into both templates. appendStreamInfo keeps the last
 * channel stream id in static fields across calls, so the channelSwitch value depends on which
 * stream was logged before.
 */
package ch.sydelin.tvplus.utils;

import android.content.pm.PackageManager;
import android.provider.Settings;

import ch.sydelin.tvplus.CylatraApp;
import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.sql.DataFacade;

import com.cylatra.model.dao.ChannelInt;
import com.cylatra.model.dao.StreamInt;
import com.cylatra.model.dao.TVShowInt;

import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CylatraLogger {

	private static Logger logger = LoggerFactory.getLogger(CylatraLogger.class);

	/**
	 * Set by appendStreamInfo when the stream's channel stream id differs from lastChannel, and
	 * only read inside that method.
	 */
	private static boolean channelSwitchSinceLastLog = false;
	/**
	 * Starts empty, so the first logged stream with a non-empty channel stream id counts as a
	 * switch.
	 */
	private static String lastChannel = "";
	/**
	 * Send the log informations to the server.
	 * 
	 * @param stream
	 *            the currently played stream
	 * @param sessionID
	 *            the session id
	 */
	public static void logToServer(final StreamInt stream,
			final String sessionID) {

		// The anonymous BackgroundDialog is created and not stored, its result is ignored and
		// errors are only logged.
		new BackgroundDialog<Void>() {

			@Override
			protected Void loadInBackground() throws Exception {

				StringBuffer sb = new StringBuffer();
				
				String param1 = PrefsHandler.getInstance().getLoggingURLParam1();
				String param2 = PrefsHandler.getInstance().getLoggingURLParam2();
				String url1 = PrefsHandler.getInstance().getLoggingURLTemplate1();
				String url2 = PrefsHandler.getInstance().getLoggingURLTemplate2();
										
				appendSystemInfo(sb, sessionID);
				appendUserInfo(sb);
				appendStreamInfo(sb, stream);

				// Every "%@" in each template is replaced by that template's own prefix parameter
				// followed by the same query string; values are appended as returned, and only the
				// programme title is sanitised.
				url1 = url1.replace("%@", param1 + sb.toString());
				url2 = url2.replace("%@", param2 + sb.toString());
				
				// Each request has its own try block, so a failure on the first server does not
				// stop the request to the second.
				try {					
					InputStream is = HttpHandler.httpGet(url1);
					if (is != null) {
						// The response stream is closed without being read, because only the
						// request itself matters.
						is.close();
					}
				} catch (Exception e) {
					logger.error("Could not log to server 1. Http Error", e);
				}
				try {
					InputStream is = HttpHandler.httpGet(url2);
					if (is != null) {
						is.close();
					}
				} catch (Exception e) {
					logger.error("Could not log to server 2. Http Error", e);
				}

				return null;
			}

			@Override
			protected void onResult(Void b) {
			}

			@Override
			protected void onError(Exception e) {
				logger.error("Could not log to server. Genereal error", e);
			}
		};
	}

	/**
	 * Append the system-info to the log-string. bw, version, orientation,
	 * deviceID, sessionID, device, brand, etc.
	 * 
	 * @param sb
	 *            the StringBuffer of the url
	 */
	private static void appendSystemInfo(StringBuffer sb, String sessionID) {

		sb.append("&bw=");
		sb.append(Util.isWlan() ? "wlan" : "3g");

		// app software version
		sb.append("&version=");
		sb.append(getDisplaySoftwareVersion());
		// app orientation
		sb.append("&orientation=landscape");
		// app device id
		sb.append("&deviceID=");
		sb.append(getDeviceID());
		// Session id
		sb.append("&sessionID=");
		sb.append(sessionID);
		// Device
		sb.append("&device=");
		sb.append(Util.isTabletDevice() ? "AndroidTablet" : "AndroidPhone");
		// Brand
		sb.append("&brand=");
		sb.append(Util.getThemeName());
	}

	/**
	 * Append all kinds of user specific properties
	 * 
	 * @param sb
	 *            the string buffer
	 */
	public static void appendUserInfo(StringBuffer sb) {

		UserProfile user = UserProfile.getInstance();

		sb.append("&userID=");
		sb.append(user.getUID());
		// sex
		sb.append("&sex=");
		sb.append(user.getSex());
		// zip
		sb.append("&zip=");
		sb.append(user.getZip());
		// kanton
		sb.append("&canton=");
		sb.append(user.getCanton());
		// age
		sb.append("&age=");
		sb.append(user.getAgeChar());
		// lang
		sb.append("&lang=");
		sb.append(user.getLanguage());

		if (user.isPremium()) {
			sb.append("&premium=true");
		}

	}

	private static void appendStreamInfo(StringBuffer sb, StreamInt stream) {

		if (stream != null) {

			// Compares before lastChannel is updated; a null stream id never equals the stored
			// string, so it counts as a switch while lastChannel keeps its old value.
			channelSwitchSinceLastLog = !lastChannel.equals(stream
					.getChannelStreamId());

			if (stream.getChannelStreamId() != null) {
				lastChannel = stream.getChannelStreamId();
			}

			// Without a matching channel nothing about the stream is appended, although
			// lastChannel has already been updated.
			ChannelInt channel = DataFacade.getInstance()
					.getTVChannelByUri(stream.getChannelId());

			if (channel != null) {
				sb.append("&channel=");
				sb.append(stream.getChannelStreamId());

				sb.append("&channelGroup=");
				sb.append(channel.getFileUri());

				sb.append("&channelSwitch=");
				sb.append(channelSwitchSinceLastLog ? 1 : 0);

				if (channelSwitchSinceLastLog) {
					channelSwitchSinceLastLog = false;
				}

				List<TVShowInt> shows = DataFacade.getInstance()
						.getCurrentTVShowByChannelId(channel.getId());

				if (shows != null && shows.size() > 0) {
					// Only the first current show is logged.
					TVShowInt show = shows.get(0);

					Long diff = show.getEnd_utc() - show.getStart_utc();
					Long now = System.currentTimeMillis() / 1000;
					// Seconds elapsed since the show started, with now and both show times in UTC
					// seconds.
					Long start = now - show.getStart_utc();

					Long percent = 0L;
					if (diff > 0) {
						// Integer percentage, truncated: a show from 1000 to 4600 with now at 2800
						// gives diff 3600, start 1800 and 180000 / 3600 = 50. Before the start it
						// is negative, after the end above 100, and a zero or negative length
						// leaves 0.
						percent = (start * 100) / diff;
					}

					sb.append("&progID=");
					sb.append(show.getTeleId());
					sb.append("&progPercent=");
					sb.append(percent);

					if (show.getTitle() != null) {
						String title = show.getTitle();
						// Every non-word character becomes an underscore, so "News at 8:00" is
						// sent as "News_at_8_00".
						title = title.replaceAll("\\W", "_");
						sb.append("&progGroupTitle=");
						sb.append(title);
					}
				}
			}
		}
	}

	/**
	 * @return the version name of the app, or an empty string if unknown
	 */
	public static String getDisplaySoftwareVersion() {

		// Stays empty when the package manager cannot find the app's own package.
		String s = "";
		try {
			s = CylatraApp.getCtx().getPackageManager().getPackageInfo(
					CylatraApp.getCtx().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return s;
	}

	/**
	 * @return the android id of the device
	 */
	public static String getDeviceID() {

		return Settings.Secure.getString(CylatraApp.getCtx().getContentResolver(),
				Settings.Secure.ANDROID_ID);

	}
}
