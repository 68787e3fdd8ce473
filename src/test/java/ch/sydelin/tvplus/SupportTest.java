package ch.sydelin.tvplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25: the support mail through the chooser. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

	@Test
	public void supportMailThroughChooser() {
		MainActivity main = MainScreen.start();
		MainScreen.menu(main, 6);
		main.findViewById(R.id.support_button).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "support@tvplus.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(main.getString(R.string.support_email_topic), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
