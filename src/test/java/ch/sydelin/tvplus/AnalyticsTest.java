package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.model.RespStatus;
import ch.sydelin.tvplus.tasks.settings.RegisterUserTask;
import ch.sydelin.tvplus.utils.States;
import ch.sydelin.tvplus.utils.TextUtils;
import ch.sydelin.tvplus.utils.UserProfile;

import com.akamai.android.analytics.AnalyticsPlugin;
import com.google.analytics.tracking.android.GAServiceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J27: a session of a user without premium as GA, Akamai and the server's usage logs see it. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Test
	public void sessionReachesAnalyticsAndServer() throws Exception {
		CastAnalyticsMain.configured();
		String email = "ada@tvplus.example";
		RespStatus[] registered = { null };
		new RegisterUserTask() {
			@Override
			protected void onPostExecute(RespStatus result) {
				registered[0] = result;
			}
		}.execute(email, "Ada", "8001", "1990-01-01", "f", "de");
		Wait.until(() -> registered[0] == RespStatus.OK);
		ActivityController<MainActivity> controller = CastAnalyticsMain.started(email, Backend.get().lastMailedPassword(email));
		MainActivity main = controller.get();
		String channel = main.getStream().getChannelId();

		// the pre-roll ad is skipped, then the channel plays, then the player fails
		Wait.until(() -> StateManager.getInstance().getCurrentState() == States.ADS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		main.findViewById(R.id.skipButton).performClick();
		MediaPlayer player = CastAnalyticsMain.play(main);
		Wait.until(() -> AnalyticsPlugin.getEvents().contains("sessionInit"));
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(Arrays.asList("sessionInit", "error:MEDIA_ERROR_UNKNOWN", "playEnd:Play_End_Detected"),
				AnalyticsPlugin.getEvents());

		// switching the channel logs it to the server
		Wait.until(() -> DataFacade.getInstance().getTVChannelByUri("102") != null);
		main.onStreamSelected(DataFacade.getInstance().getStreamIntByFileUri("102"));
		Wait.until(() -> Backend.get().pings().size() == 4);
		controller.pause().stop();
		Wait.until(() -> true);

		List<String> hits = new ArrayList<String>();
		for (Map<String, String> hit : CastAnalyticsMain.ga().getHits()) {
			String name = hit.get(hit.containsKey("&ea") ? "&ea" : hit.containsKey("&utv") ? "&utv" : "&cd");
			String label = hit.containsKey("&utl") ? hit.get("&utl") : hit.get("&el");
			hits.add(name + " " + label + " " + hit.get("&cd1") + hit.get("&cd2") + hit.get("&cd3"));
		}
		String dims = " FreeFemale" + UserProfile.getInstance().getAgeInt();
		assertEquals(Arrays.asList("TVOverlay null nullnullnull", "Interaction App Start null" + dims,
				"Ad Finish Skip user" + dims, "Channel Switch " + channel + dims, "Fatal Error " + channel + dims,
				"Interaction Watch Channel " + channel + dims), hits);
		assertEquals(1, GAServiceManager.getInstance().getDispatchCount());

		List<String> pings = Backend.get().pings();
		String uid = "&userID=" + UserProfile.getInstance().getUID() + "&";
		assertTrue(pings.get(0).startsWith("/log/1?src=app&") && pings.get(0).contains(uid));
		assertEquals(pings.get(0).replace("/log/1", "/log/2"), pings.get(1));
		assertTrue(pings.get(2).startsWith("/log/1?") && pings.get(2).contains("&channel=102&channelGroup=102&channelSwitch=1&progID="));
		String mostWatched = TextUtils.toString(HttpHandler.httpGet(PrefsHandler.getInstance().getMostWatchedURL()));
		assertEquals("102=1", mostWatched);
	}
}
