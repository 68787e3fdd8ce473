package ch.sydelin.tvplus;

import static ch.sydelin.tvplus.Host.tap;
import static ch.sydelin.tvplus.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;

import ch.sydelin.tvplus.auth.vernew.FrontActivity;
import ch.sydelin.tvplus.utils.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J04: sign up on the landing page's form; the mailed password logs in on the password step. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

	@Test
	public void signupThenMailedPasswordLogsIn() {
		FrontActivity front = Host.start();
		tap(front, R.id.signupButton);
		fillForm(front, "neu@tvplus.ch", "8004");
		tap(front, R.id.reg_btn);
		Wait.until(() -> front.findViewById(R.id.subheaderTxt) != null);
		String password = Backend.get().lastMailedPassword("neu@tvplus.ch");
		type(front, R.id.front_password, password);
		tap(front, R.id.auth_btn);
		Host.next(MainActivity.class);
		assertEquals(Backend.get().uidOf("neu@tvplus.ch"), UserProfile.getInstance().getUID());
	}

	/** The birthday picker opened and cancelled: no birthday is chosen, so the form can't be sent. */
	@Test
	public void cancelledBirthdayPickerChoosesNoDate() {
		Backend.get();
		FrontActivity front = Host.launch(FrontActivity.class, null); // the class's sign-up is stored
		tap(front, R.id.signupButton);
		type(front, R.id.front_email, "neu2@tvplus.ch");
		type(front, R.id.front_name, "Neu");
		type(front, R.id.front_post, "8004");
		tap(front, R.id.front_date);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		tap(front, R.id.front_gender);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertFalse(front.findViewById(R.id.reg_btn).isClickable());
	}

	/** E-mail, name, zip; birthday 5 March 1990 and gender "female" through their dialogs. */
	static void fillForm(FrontActivity front, String email, String zip) {
		type(front, R.id.front_email, email);
		type(front, R.id.front_name, "Neu");
		type(front, R.id.front_post, zip);
		tap(front, R.id.front_date);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(1990, 2, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tap(front, R.id.front_gender);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
	}
}
