package ch.sydelin.tvplus;

import static ch.sydelin.tvplus.Host.next;
import static ch.sydelin.tvplus.Host.tap;
import static ch.sydelin.tvplus.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import ch.sydelin.tvplus.auth.vernew.FrontActivity;
import ch.sydelin.tvplus.utils.TrialState;
import ch.sydelin.tvplus.utils.UserProfile;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * J07: the trial from the landing page (page 01) through the warning, a pause and "continue"
 * (page 02) to its end (logout, page 03). TrialState's clock is Robolectric's, moved by idling the
 * main looper, which runs the trial panel's checks (once a minute).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ch.sydelin.tvplus.utils.TrialState")
public class TrialTest {

	@Test
	public void trialWarnsContinuesAndEnds() {
		FrontActivity front = Host.start();
		tap(front, R.id.testButton);
		MainActivity main = next(MainActivity.class);
		ShadowChoreographer.setPaused(true); // as after a login: frames wait for the clock (a marquee would move it on)
		String uid = UserProfile.getInstance().getUID();
		assertTrue(Backend.get().trialUids().contains(uid));
		assertTrue(main.getTrial().isAdded());
		View panel = main.findViewById(R.id.headerTrialPanelLayout);
		idle(Duration.ofSeconds(5)); // a trial has ads: the pre-roll's skip button shows
		tap(main, R.id.skipButton);

		idle(Duration.ofMinutes(19));
		assertEquals(View.GONE, panel.getVisibility());
		for (int s = 0; s < 60 && panel.getVisibility() != View.VISIBLE; s++) {
			idle(Duration.ofSeconds(1));
		}
		assertEquals("Your free trial ends in 10 minutes.", text(main, R.id.infoText));
		idle(Duration.ofSeconds(1)); // the panels slide in with it

		tap(main, R.id.trialButton);
		front = next(FrontActivity.class);
		long left = TrialState.newInstance().getPendingMinutes();
		assertEquals("Welcome back! Your free trial has " + left + " minutes left.", text(front, R.id.welcomeTxtBody));
		tap(front, R.id.testButton);
		next(MainActivity.class);
		assertEquals(uid, UserProfile.getInstance().getUID());

		for (long m = 0; m < left + 2; m++) { // a minute at a time: the check runs once a minute, on the time summed up at the one before
			idle(Duration.ofMinutes(1));
		}
		FrontActivity end = next(FrontActivity.class);
		assertFalse(TrialState.newInstance().isTrialRunning());
		Wait.until(() -> ((ViewGroup) end.findViewById(R.id.pager)).getChildCount() > 1);
		assertTrue(TrialState.newInstance().isTrialFinished());
		assertNull(end.findViewById(R.id.testButton));
	}

	private static void idle(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}
}
