package ch.sydelin.tvplus;

import static ch.sydelin.tvplus.Host.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ch.sydelin.tvplus.auth.vernew.FrontActivity;
import ch.sydelin.tvplus.utils.NotificationFactory;
import ch.sydelin.tvplus.utils.States;
import ch.sydelin.tvplus.utils.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J03: after a login the app starts with the stored user id, signed in without a screen: a
 * reminder's channel_id picks the channel, the next start plays that last channel; a user id the
 * server refuses leads to the sign-in screen. A user without premium gets the ad before each
 * channel a reminder starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturningUserTest {

	@Test
	public void storedUserSignsInSilently() {
		Host.login("demo@tvplus.example", "demo1234");

		plays(launch(new Intent().putExtra(NotificationFactory.CHANNEL_ID, 104L)), "104");
		plays(launch(null), "104");

		UserProfile.getInstance().setUID("u404");
		launch(null);
		Host.next(FrontActivity.class);
	}

	@Test
	public void reminderShowsAdThenItsChannel() {
		MainActivity main = Host.login("lea@tvplus.ch", "lea2468"); // as shipped: no premium, ads on
		adThenPlays(main, main.getStream().getChannelStreamId()); // the app's singletons keep the class's last channel
		adThenPlays(launch(new Intent().putExtra(NotificationFactory.CHANNEL_ID, 102L)), "102");
		adThenPlays(launch(new Intent().putExtra(NotificationFactory.CHANNEL_ID, 103L)), "103");
	}

	private static void adThenPlays(MainActivity main, String channel) {
		// the ad comes once the user check (ads on) and the stream list have answered
		Wait.until(() -> StateManager.getInstance().getCurrentState() == States.ADS);
		Host.skipAd(main);
		plays(main, channel);
	}

	private static void plays(MainActivity main, String channel) {
		Wait.until(() -> main.getStream() != null && channel.equals(main.getStream().getChannelStreamId())
				&& main.getStream().getUrl().equals(shadowOf(main.getVideoView()).getVideoURIString()));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
