package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ch.sydelin.tvplus.auth.vernew.FrontActivity;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.model.TVItemListener;
import ch.sydelin.tvplus.tasks.StreamsLoader;
import ch.sydelin.tvplus.utils.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J02: e-mail and password on the login screen; the main screen plays the first channel. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void loginPlaysFirstChannel() {
		MainActivity main = Host.login("demo@tvplus.example", "demo1234");
		assertEquals("u1", UserProfile.getInstance().getUID());
		assertTrue(UserProfile.getInstance().isPremium());
		assertEquals("101", main.getStream().getChannelStreamId());
		Wait.until(() -> main.getStream().getUrl().equals(shadowOf(main.getVideoView()).getVideoURIString()));
	}

	/** The channel list out of reach: the login still opens the main screen, with the bundled channels. */
	@Test
	public void loginWithoutChannelList() {
		FrontActivity front = Host.start();
		PrefsHandler.getInstance().setPreference("Net.DefaultChannelListURL", "http://127.0.0.1:1/channels/all.xml"); // nothing listens there
		MainActivity main = Host.login(front, "demo@tvplus.example", "demo1234");
		assertEquals("101", main.getStream().getChannelStreamId());

		boolean[] done = { false }; // the bundled list again, over the stored channels: the load ends
		new StreamsLoader().start(() -> done[0] = true, null, TVItemListener.INPUT_TYPE.LOCAL);
		Wait.until(() -> done[0]);
	}
}
