package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.sydelin.tvplus.auth.vernew.FrontActivity;
import ch.sydelin.tvplus.utils.States;
import ch.sydelin.tvplus.utils.TrialState;
import ch.sydelin.tvplus.utils.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J17: the left menu's screens, the back key, logout and (during a trial) login; J25: the support mail. */
@RunWith(RobolectricTestRunner.class)
public class LeftMenuTest {

	@Test
	public void menuScreensBackAndLogout() {
		MainActivity main = Host.demo();
		View container = main.findViewById(R.id.state_fragment);
		States[] states = { States.TIPPS, States.FAVOURITES, States.TVGUIDE, null, States.SUPPORT };
		String[] titles = { "Tele-Tipps", "Favourites", "TV guide", null, "Support" };
		for (int pos : new int[] { 2, 3, 4, 6 }) {
			Host.menu(main, pos);
			assertEquals(states[pos - 2], StateManager.getInstance().getCurrentState());
			assertEquals(container, StateManager.getInstance().getCurrentStateFragment().getView().getParent());
			assertEquals(View.VISIBLE, container.getVisibility());
			assertEquals(titles[pos - 2], ((TextView) main.findViewById(R.id.headerTitle)).getText().toString());
		}
		main.findViewById(R.id.support_button).performClick(); // J25: the support mail through the chooser
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " message/rfc822 support@tvplus.example", mail.getAction() + " "
				+ mail.getType() + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		Host.menu(main, 1);
		assertEquals(States.TV, StateManager.getInstance().getCurrentState());
		assertEquals(View.INVISIBLE, container.getVisibility());
		Host.menu(main, 2);
		main.onBackPressed(); // back to TV
		assertEquals(States.TV, StateManager.getInstance().getCurrentState());
		assertFalse(main.isFinishing());
		Host.back(); // and out (to the sign-in screen under it)
		assertTrue(main.isFinishing());

		// started again later: Log out asks first, then opens the sign-in screen
		main = Host.launch(null);
		Host.menu(main, 8);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.advance(100);
		FrontActivity front = Host.next(FrontActivity.class);
		assertFalse(UserProfile.getInstance().hasUID());

		// a trial from there: the entry is Login and leaves at once
		Host.tap(front, R.id.testButton); // page 1: start a free trial
		MainActivity trial = Host.next(MainActivity.class);
		Wait.until(() -> trial.getStream() != null);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		Host.menu(trial, 8);
		ListView entries = (ListView) trial.getLeftMenu().getView().findViewById(android.R.id.list);
		assertEquals("Log in / Sign up", ((TextView) entries.getChildAt(8).findViewById(R.id.menu_label)).getText());
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog()); // no question
		Host.next(FrontActivity.class);
		assertFalse(TrialState.newInstance().isTrialRunning());
	}
}
