package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import ch.sydelin.tvplus.auth.vernew.FrontActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J01: the launcher activity with no stored user ends on the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startWithoutUserShowsLandingPager() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(FrontActivity.class.getName(), next.getComponent().getClassName());

		FrontActivity front = Robolectric.buildActivity(FrontActivity.class, next).setup().get();
		Wait.until(() -> front.findViewById(R.id.pager) != null);
		ViewPager pager = (ViewPager) front.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		for (int page = 0; page < 3; page++) {
			pager.setCurrentItem(page, false);
			Wait.until(() -> pager.getChildCount() > 0);
		}
		assertTrue(pager.getChildCount() >= 2);
		assertTrue(front.findViewById(R.id.loginButton).isShown());
		assertTrue(front.findViewById(R.id.signupButton).isShown());
	}
}
