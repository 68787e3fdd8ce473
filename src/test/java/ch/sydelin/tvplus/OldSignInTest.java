/*
 * Walks the old sign-in screen under Robolectric. Each link opens its screen and Back returns to
 * it, the recovery screen mails a password, and that password then signs in. The steps run in
 * order on one screen instance, so each Back has to close the screen it opened. The second test
 * checks only the keyboard type of the recovery field.
 */
package ch.sydelin.tvplus;

import static ch.sydelin.tvplus.Host.next;
import static ch.sydelin.tvplus.Host.tap;
import static ch.sydelin.tvplus.Host.type;
import static org.junit.Assert.assertEquals;

import android.text.InputType;

import ch.sydelin.tvplus.auth.verold.AuthActivity;
import ch.sydelin.tvplus.auth.verold.PasswordRecoveryActivity;
import ch.sydelin.tvplus.auth.verold.RegActivity;
import ch.sydelin.tvplus.utils.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J08: the old sign-in screen when started: registration link, password recovery, login. */
@RunWith(RobolectricTestRunner.class)
public class OldSignInTest {

	@Test
	public void oldScreenLinksAndLogin() {
		Backend.get();
		AuthActivity auth = Host.launch(AuthActivity.class, null);
		tap(auth, R.id.registerBtn);
		next(RegActivity.class);
		Host.back();

		tap(auth, R.id.forgotten_passwd);
		PasswordRecoveryActivity recovery = next(PasswordRecoveryActivity.class);
		type(recovery, R.id.rem_email, "lea@tvplus.ch");
		tap(recovery, R.id.rem_btn);
		// The answer comes asynchronously, so the test waits for the success toast before it reads
		// the mailed password.
		Wait.until(() -> auth.getString(R.string.remind_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("lea2468", Backend.get().lastMailedPassword("lea@tvplus.ch"));
		Host.back();

		type(auth, R.id.auth_username, "lea@tvplus.ch");
		type(auth, R.id.auth_password, "lea2468");
		tap(auth, R.id.auth_btn);
		next(MainActivity.class);
		assertEquals("u2", UserProfile.getInstance().getUID());
	}

	/** The recovery screen's e-mail field asks the keyboard for text. */
	@Test
	public void recoveryFieldAsksForText() {
		Backend.get();
		AuthActivity auth = Host.launch(AuthActivity.class, null);
		tap(auth, R.id.forgotten_passwd);
		PasswordRecoveryActivity recovery = next(PasswordRecoveryActivity.class);
		// Only the plain text class is expected here, with no e-mail variation, unlike the new
		// login screen's e-mail field.
		assertEquals(InputType.TYPE_CLASS_TEXT, LoginTest.keyboard(recovery.findViewById(R.id.rem_email)));
	}
}
