package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import ch.sydelin.tvplus.utils.States;
import ch.sydelin.tvplus.utils.TrialState;
import ch.sydelin.tvplus.utils.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** J13: a user without premium sees the pre-roll ad, may skip it after the configured delay, then the channel plays. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {

	@Test
	public void userWithoutPremiumSeesAdFirst() {
		MainActivity main = Host.login("lea@tvplus.ch", "lea2468"); // as shipped: no premium, ads on

		assertEquals(States.ADS, StateManager.getInstance().getCurrentState());
		Wait.until(() -> main.findViewById(R.id.videoHolder) != null
				&& main.findViewById(R.id.progressBarAds).getVisibility() == View.GONE);
		ShadowVideoView ad = shadowOf((VideoView) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.videoHolder)).getChildAt(0)).getChildAt(0));
		assertTrue(ad.getVideoPath(), ad.getVideoPath().startsWith(Backend.get().getBaseUrl() + "ads/tag?"));
		assertTrue(ad.getVideoPath(), ad.getVideoPath().contains("premium%3Dfalse"));
		assertEquals(ShadowVideoView.START, ad.getCurrentVideoState());
		assertEquals(View.GONE, main.getVV().getVisibility());

		// the skip button shows after Net.GoogleAdSkipButtonDelay (5 s); skipping plays the channel
		View skip = main.findViewById(R.id.skipButton);
		Host.advance(4000);
		assertEquals(View.GONE, skip.getVisibility());
		Host.advance(2000);
		assertEquals(View.VISIBLE, skip.getVisibility());
		skip.performClick();
		Host.advance(1000);
		assertEquals(States.TV, StateManager.getInstance().getCurrentState());
		assertEquals(View.VISIBLE, main.getVV().getVisibility());
		assertEquals(main.getStream().getUrl(), shadowOf(main.getVV()).getVideoURIString());

		// the rule behind it: premium hides ads; during a trial the trial account's own flag decides
		UserProfile profile = UserProfile.getInstance();
		profile.setAdOn(true);
		assertTrue(profile.isAdOn());
		profile.setExpDate("2099-12-31T00:00:00+0000");
		assertFalse(profile.isAdOn());
		TrialState trial = TrialState.newInstance();
		trial.setTrialRunning(true);
		assertFalse(profile.isAdOn());
		profile.setAdOn(true);
		assertTrue(profile.isAdOn());
		trial.setTrialRunning(false);
		assertFalse(profile.isAdOn());
	}
}
