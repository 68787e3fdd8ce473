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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J17: the left menu's screens, the back key, logout and (during a trial) login; J25: the support mail. */
@RunWith(RobolectricTestRunner.class)
public class LeftMenuTest {

	@Test
	public void menuScreensBackAndLogout() {
		MainActivity main = MenuScreen.start();
		View container = main.findViewById(R.id.state_fragment);
		States[] states = { States.TIPPS, States.FAVOURITES, States.TVGUIDE, null, States.SUPPORT };
		String[] titles = { "Tele-Tipps", "Favourites", "TV guide", null, "Support" };
		for (int pos : new int[] { 2, 3, 4, 6 }) {
			MenuScreen.menu(main, pos);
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
		MenuScreen.menu(main, 1);
		assertEquals(States.TV, StateManager.getInstance().getCurrentState());
		assertEquals(View.INVISIBLE, container.getVisibility());
		MenuScreen.menu(main, 2);
		main.onBackPressed(); // back to TV
		assertEquals(States.TV, StateManager.getInstance().getCurrentState());
		assertFalse(main.isFinishing());
		main.onBackPressed(); // and out
		assertTrue(main.isFinishing());

		// started again later: Log out asks first, then opens the sign-in screen
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MenuScreen.menu(main, 8);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MenuScreen.advance(100);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(FrontActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(UserProfile.getInstance().hasUID());

		// a trial from there: the entry is Login and leaves at once
		FrontActivity front = Robolectric.buildActivity(FrontActivity.class, next).setup().get();
		Wait.until(() -> front.findViewById(R.id.testButton) != null);
		front.findViewById(R.id.testButton).performClick(); // page 1: start a free trial
		Intent[] started = new Intent[1];
		Wait.until(() -> (started[0] = shadowOf(front).getNextStartedActivity()) != null);
		MainActivity trial = Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
		Wait.until(() -> trial.getStream() != null);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		MenuScreen.menu(trial, 8);
		ListView entries = (ListView) trial.getLeftMenu().getView().findViewById(android.R.id.list);
		assertEquals("Log in / Sign up", ((TextView) entries.getChildAt(8).findViewById(R.id.menu_label)).getText());
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog()); // no question
		assertEquals(FrontActivity.class.getName(), shadowOf(trial).getNextStartedActivity().getComponent().getClassName());
		assertFalse(TrialState.newInstance().isTrialRunning());
	}
}
