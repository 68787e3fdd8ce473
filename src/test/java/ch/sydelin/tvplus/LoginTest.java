package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
}
