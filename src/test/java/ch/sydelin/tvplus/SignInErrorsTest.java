/*
 * Drives the new and old sign-in screens into their failure paths under Robolectric and checks
 * what each one shows: toasts, error labels, an error dialog and the already-registered question.
 * Each test on the new screen starts from Host.start. Server answers arrive asynchronously, so the
 * tests wait with Wait.until, mostly through the toast helper at the end. The last test presses
 * Back before the password answer arrives, then advances the clock to check that the late answer
 * shows no toast.
 */
package ch.sydelin.tvplus;

import static ch.sydelin.tvplus.Host.tap;
import static ch.sydelin.tvplus.Host.text;
import static ch.sydelin.tvplus.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import ch.sydelin.tvplus.auth.vernew.FrontActivity;
import ch.sydelin.tvplus.auth.verold.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The sign-in screens' error paths (J02, J08: wrong password; J05: unknown e-mail; J04: taken e-mail,
 * the form's own check and the fields the server refuses): each is shown on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInErrorsTest {

	@Test
	public void wrongPasswordIsMarked() {
		FrontActivity front = Host.start();
		tap(front, R.id.loginButton);
		type(front, R.id.front_email, "demo@tvplus.example");
		type(front, R.id.front_password, "wrong");
		tap(front, R.id.auth_btn);
		toast(front, R.string.auth_failed);
		assertEquals(View.VISIBLE, front.findViewById(R.id.front_email_err).getVisibility());
		assertEquals(View.VISIBLE, front.findViewById(R.id.front_pass_err).getVisibility());

		AuthActivity auth = Host.launch(AuthActivity.class, null);
		type(auth, R.id.auth_username, "demo@tvplus.example");
		type(auth, R.id.auth_password, "wrong");
		tap(auth, R.id.auth_btn);
		toast(auth, R.string.auth_failed);
		// The old screen reports the same failure twice, with the toast and with a dialog titled
		// with the error string.
		assertEquals(auth.getString(R.string.error), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void recoveryOfUnknownEmail() {
		FrontActivity front = Host.start();
		tap(front, R.id.loginButton);
		tap(front, R.id.passwdRequest);
		type(front, R.id.front_email, "nobody@tvplus.ch");
		tap(front, R.id.req_btn);
		// An unknown address gets its own not-found toast instead of the success text.
		toast(front, R.string.remind_not_found);
	}

	@Test
	public void signupChecksEmailAndServerFields() {
		FrontActivity front = Host.start();
		tap(front, R.id.signupButton);
		front.findViewById(R.id.front_email).requestFocus();
		type(front, R.id.front_email, "lea@tvplus.ch");
		// Focus enters the e-mail field before typing and leaves it for the name field afterwards.
		// No button is tapped before the server's answer is awaited.
		front.findViewById(R.id.front_name).requestFocus();
		// the server's answer marks the field, then asks (the start's loading dialog is an AlertDialog too)
		Wait.until(() -> front.getString(R.string.reg_email_taken).equals(text(front, R.id.front_email_err)));
		AlertDialog query = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The e-mail address lea@tvplus.ch is already registered. Do you want to log in?",
				shadowOf(query).getMessage().toString());
		query.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tap(front, R.id.signUpTxt);

		SignupTest.fillForm(front, "neu@tvplus", "12");
		tap(front, R.id.reg_btn);
		// The address lacking a domain suffix is refused by the form itself, so the error is
		// asserted right after the tap, with no wait.
		assertEquals(front.getString(R.string.reg_failed_email), text(front, R.id.front_email_err));
		front.findViewById(R.id.front_email).requestFocus();
		type(front, R.id.front_email, "neu@tvplus.ch");
		front.findViewById(R.id.front_name).requestFocus();
		tap(front, R.id.reg_btn);
		Wait.until(() -> front.findViewById(R.id.front_post_err).getVisibility() == View.VISIBLE);
		// The refusal shows in front_post_err, and the address still has no user id, so nothing
		// was registered.
		assertNull(Backend.get().uidOf("neu@tvplus.ch"));
		assertNull(front.findViewById(R.id.subheaderTxt));
	}

	/** Back while a wrong password is checked: the answer comes after the screen closed and shows nothing. */
	@Test
	public void backWhileWrongPasswordIsChecked() {
		FrontActivity front = Host.start();
		tap(front, R.id.loginButton);
		type(front, R.id.front_email, "demo@tvplus.example");
		type(front, R.id.front_password, "wrong");
		front.findViewById(R.id.auth_btn).performClick(); // no wait: the answer comes after the back key
		Host.back();
		// The clock advance gives the late answer time to arrive after the screen closed; any
		// toast it showed would fail the null check.
		Host.advance(3000);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	private static void toast(Activity a, int stringId) {
		// Matches the exact string resource, so a leftover toast with different text from an
		// earlier step does not end the wait.
		Wait.until(() -> a.getString(stringId).equals(ShadowToast.getTextOfLatestToast()));
	}
}
