package ch.sydelin.tvplus;

import static ch.sydelin.tvplus.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ch.sydelin.tvplus.auth.vernew.FrontActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J05: "password forgotten" on the login screen mails the password of the e-mail typed there. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	@Test
	public void recoveryMailsPassword() {
		FrontActivity front = Host.start();
		tap(front, R.id.loginButton);
		Host.type(front, R.id.front_email, "lea@tvplus.ch");
		tap(front, R.id.passwdRequest);
		tap(front, R.id.req_btn);
		Wait.until(() -> front.getString(R.string.remind_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("lea2468", Backend.get().lastMailedPassword("lea@tvplus.ch"));
	}

	/** Back while the mail is asked for: the answer comes after the screen closed and shows nothing. */
	@Test
	public void backWhileRecoveryRuns() {
		FrontActivity front = Host.start();
		tap(front, R.id.loginButton);
		Host.type(front, R.id.front_email, "demo@tvplus.example");
		tap(front, R.id.passwdRequest);
		front.findViewById(R.id.req_btn).performClick(); // no wait: the answer comes after the back key
		Host.back();
		Wait.until(() -> Backend.get().lastMailedPassword("demo@tvplus.example") != null);
		Host.advance(500);
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
