package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.utils.TextUtils;

import com.akamai.android.analytics.AnalyticsPlugin;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J27: a session of a user without premium as GA, Akamai and the server's usage logs see it. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Test
	public void sessionReachesAnalyticsAndServer() throws Exception {
		Tracker ga = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()) // as the app's start sets it up
				.getTracker(PrefsHandler.getInstance().getGoogleAnalyticsId());
		MainActivity main = Host.login("lea@tvplus.ch", "lea2468");
		String channel = main.getStream().getChannelId();

		// the pre-roll ad is skipped, then the channel plays, then the player fails
		Host.skipAd(main);
		MediaPlayer player = Host.prepared(main);
		Wait.until(() -> AnalyticsPlugin.getEvents().contains("sessionInit"));
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(Arrays.asList("sessionInit", "error:MEDIA_ERROR_UNKNOWN", "playEnd:Play_End_Detected"),
				AnalyticsPlugin.getEvents());

		// switching the channel logs it to the server
		Wait.until(() -> DataFacade.getInstance().getTVChannelByUri("102") != null);
		main.onStreamSelected(DataFacade.getInstance().getStreamIntByFileUri("102"));
		Wait.until(() -> Backend.get().pings().size() == 4);
		Host.back(); // the app is left
		Wait.until(() -> true);

		List<String> hits = new ArrayList<String>();
		for (Map<String, String> hit : ga.getHits()) {
			String name = hit.get(hit.containsKey("&ea") ? "&ea" : hit.containsKey("&utv") ? "&utv" : "&cd");
			String label = hit.containsKey("&utl") ? hit.get("&utl") : hit.get("&el");
			hits.add(name + " " + label + " " + hit.get("&cd1") + hit.get("&cd2") + hit.get("&cd3"));
		}
		// the session starts on the sign-in screens, before the user is known; lea is born 1992-08-20
		String dims = " FreeFemale" + Period.between(LocalDate.of(1992, 8, 20), LocalDate.now()).getYears();
		String none = " nullnullnull";
		assertEquals(Arrays.asList("TVOverlay null" + none, "Interaction App Start null" + none, "Landing null" + none,
				"Login null" + none, "TVOverlay null" + none, "Ad Finish Skip user" + dims, "Channel Switch " + channel + dims,
				"Fatal Error " + channel + dims, "Login null" + dims, "Interaction Watch Channel " + channel + dims), hits);
		assertEquals(2, GAServiceManager.getInstance().getDispatchCount()); // each MainActivity's stop: the launcher's, the app left

		List<String> pings = Backend.get().pings();
		String uid = "&userID=u2&"; // lea
		assertTrue(pings.get(0).startsWith("/log/1?src=app&") && pings.get(0).contains(uid));
		assertEquals(pings.get(0).replace("/log/1", "/log/2"), pings.get(1));
		assertTrue(pings.get(2).startsWith("/log/1?") && pings.get(2).contains("&channel=102&channelGroup=102&channelSwitch=1&progID="));
		String mostWatched = TextUtils.toString(HttpHandler.httpGet(PrefsHandler.getInstance().getMostWatchedURL()));
		assertEquals("102=1", mostWatched);
	}
}
