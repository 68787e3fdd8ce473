package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import ch.sydelin.tvplus.auth.vernew.FrontActivity;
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

	/**
	 * The login screen takes the landing pager's place with its pages (none is left behind), and its
	 * e-mail field asks the keyboard for an e-mail address's text.
	 */
	@Test
	public void loginScreenReplacesLandingPagesAndAsksForEmailText() {
		Backend.get();
		FrontActivity front = Host.launch(FrontActivity.class, null); // the class's login is stored
		Host.tap(front, R.id.loginButton);
		assertEquals(1, front.getFragmentManager().getFragments().size());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, keyboard(front.findViewById(R.id.front_email)));
	}

	/** The input class and variation a field gives the keyboard. */
	static int keyboard(View field) {
		EditorInfo info = new EditorInfo();
		field.onCreateInputConnection(info);
		return info.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
	}
}
