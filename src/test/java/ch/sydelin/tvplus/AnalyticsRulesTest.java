/*
 * Checks the analytics rules with Robolectric. The first test drives AnalyticsReceiver's static
 * notifications and compares the hits recorded by the GA tracker: screen dimensions, the watch
 * events with their metric and the package of dimension broadcasts. The second test stores two
 * channels and one current show, logs streams to the server and checks the query fields that end
 * each ping.
 */
package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import ch.sydelin.tvplus.analytics.AnalyticsReceiver;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.utils.CylatraLogger;

import com.cylatra.model.dao.ChannelInt;
import com.cylatra.model.dao.StreamInt;
import com.cylatra.model.dao.TVShowInt;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J27's rules: user dimensions, watch time per stream, the stream fields of the usage pings. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsRulesTest {

	@Test
	public void dimensionsNeedAnAgeAndWatchTimeIsReportedPerStream() throws Exception {
		Tracker ga = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()) // as the app's start sets it up
				.getTracker(PrefsHandler.getInstance().getGoogleAnalyticsId());
		Host.start();
		Host.back(); // the sign-in screen is left: the app's session stops
		Wait.until(() -> true);
		// Hits made during start and sign-in are counted so the sublist below holds only this
		// test's hits.
		int before = ga.getHits().size();
		// Age 0: the next screen hit carries no dimensions (cd3 null).
		AnalyticsReceiver.updateDimensions(0, true, "m");
		AnalyticsReceiver.notifyScreenVideo();
		// Age 40, premium, and sex "x", which the tracker reports as Unknown.
		AnalyticsReceiver.updateDimensions(40, true, "x");
		AnalyticsReceiver.notifyScreenTvGuide();
		AnalyticsReceiver.notifyStarted();
		// A repeated start yields a single App Start event.
		AnalyticsReceiver.notifyStarted();
		AnalyticsReceiver.notifyCurrentStream("101");
		AnalyticsReceiver.notifyIncrStreamBreaks();
		AnalyticsReceiver.notifyIncrStreamBreaks();
		AnalyticsReceiver.notifyCurrentStream("102");
		Wait.until(() -> true);
		// Two minutes pass on the main looper while 102 is the current stream, before the stop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		// the app stops, then starts again on another channel
		AnalyticsReceiver.notifyStopped();
		AnalyticsReceiver.notifyStarted();
		AnalyticsReceiver.notifyCurrentStream("103");
		AnalyticsReceiver.notifyStopped();
		Wait.until(() -> true);
		// If no dimension broadcast was recorded, this loop asserts nothing.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (AnalyticsReceiver.UPDATE_DIMENSIONS.equals(sent.getAction())) { // the user's age, sex and premium stay in the app
				assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.getPackage());
			}
		}

		List<Map<String, String>> hits = ga.getHits().subList(before, ga.getHits().size());
		assertEquals(Arrays.asList("TVOverlay", null), Arrays.asList(hits.get(0).get("&cd"), hits.get(0).get("&cd3")));
		assertEquals(Arrays.asList("TvGuide", "Premium", "Unknown", "40"), Arrays.asList(hits.get(1).get("&cd"),
				hits.get(1).get("&cd1"), hits.get(1).get("&cd2"), hits.get(1).get("&cd3")));
		List<String> events = new ArrayList<String>();
		// Hits from index 2 on are events; the "Interaction " prefix is cut, and a missing label
		// or metric prints as "null".
		for (Map<String, String> hit : hits.subList(2, hits.size())) {
			events.add(hit.get("&ea").replace("Interaction ", "") + " " + hit.get("&el") + " " + hit.get("&cm3"));
		}
		assertEquals(Arrays.asList("App Start null null", "Watch Channel 101 2", "Watch Channel 102 2",
				"Watch Channel 102 0", "App Start null 0", "Watch Channel 103 0"), events);
	}

	@Test
	public void pingsNameTheChannelAndItsCurrentShow() throws Exception {
		Host.start();
		// In seconds; the show spans 30 minutes before to 30 after now, so progPercent is 50.
		long now = System.currentTimeMillis() / 1000;
		DataFacade data = DataFacade.getInstance();
		data.addChannels(Arrays.asList(new ChannelInt(101L, "Alpen TV", "ALPEN", "101", "de", null),
				new ChannelInt(102L, "Léman Télé", "LEMAN", "102", "fr", null)));
		data.addShows(Collections.singletonList(new TVShowInt(1L, now - 1800, now + 1800, "News 20:00", "",
				"", 0, 4711, false, false, 0, 0, 5L, 1L, 101L)));
		StreamInt alpen = new StreamInt(1L, "101", "Alpen TV", "101", "de", "http://x/101.m3u8", false);
		StreamInt leman = new StreamInt(2L, "102", "Léman Télé", "102", "fr", "http://x/102.m3u8", false);
		// alpen is logged twice, then leman: a first log of a channel gives channelSwitch=1, a
		// repeat gives 0.
		for (StreamInt stream : Arrays.asList(alpen, alpen, leman)) {
			int sent = Backend.get().pings().size();
			CylatraLogger.logToServer(stream, "s1");
			// Each log sends two pings, so pings 0, 2 and 4 are the first ping of each log.
			Wait.until(() -> Backend.get().pings().size() == sent + 2);
		}
		List<String> pings = Backend.get().pings();
		assertTrue(pings.get(0).endsWith(
				"&channel=101&channelGroup=101&channelSwitch=1&progID=4711&progPercent=50&progGroupTitle=News_20_00"));
		assertTrue(pings.get(2).endsWith("&channel=101&channelGroup=101&channelSwitch=0&progID=4711&progPercent=50"
				+ "&progGroupTitle=News_20_00"));
		// Channel 102 has no show, so its ping ends without prog fields.
		assertTrue(pings.get(4).endsWith("&channel=102&channelGroup=102&channelSwitch=1"));
	}
}
