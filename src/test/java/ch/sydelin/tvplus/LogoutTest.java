package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import ch.sydelin.tvplus.auth.vernew.FrontActivity;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.utils.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J09: "Log out" in the left menu asks first; cancel keeps the user, OK leads to the sign-in screen. Signing in again needs no channel list. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@Test
	public void leftMenuLogoutAsksThenSignsOut() {
		MainActivity main = Host.login("demo@tvplus.example", "demo1234");
		Host.tap(main, R.id.menuLeftButton);
		ListView menu = (ListView) main.getLeftMenu().getView().findViewById(android.R.id.list);
		int logout = menu.getAdapter().getCount() - 1;

		menu.performItemClick(menu.getAdapter().getView(logout, null, menu), logout, logout);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Wait.until(() -> true);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(UserProfile.getInstance().hasUID());

		menu.performItemClick(menu.getAdapter().getView(logout, null, menu), logout, logout);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FrontActivity front = Host.next(FrontActivity.class);
		assertFalse(UserProfile.getInstance().hasUID());

		// signed in again with the channel list out of reach: the main screen, with the stored channels
		PrefsHandler.getInstance().setPreference("Net.DefaultChannelListURL", "http://127.0.0.1:1/channels/all.xml"); // nothing listens there
		assertEquals("101", Host.login(front, "demo@tvplus.example", "demo1234").getStream().getChannelStreamId());
	}
}
