/*
 * Header panel that counts down a running trial. onStart saves the user's UID as the last trial
 * UID and starts a check loop on a Handler: the first check runs at once, then one runs every
 * minute. At ten or fewer pending minutes the check shows the panel with the remaining time and
 * wakes the screen through the callback. Below one minute it logs out and stops the loop. onStop
 * sets the handler to null so no further check is scheduled. The button logs out and opens a login
 * activity.
 */
package ch.sydelin.tvplus.auth.vernew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.auth.verold.AuthActivity;
import ch.sydelin.tvplus.utils.TrialState;
import ch.sydelin.tvplus.utils.UserProfile;
import ch.sydelin.tvplus.utils.Util;
import ch.sydelin.tvplus.video.player.Player;

public class TrialFragment extends Fragment {

	private LinearLayout relativeLayout;
	private LinearLayout panel;
	private TextView infoTxt;
	
	/**
	 * Milliseconds in a minute (60 * 1000 = 60000); this is the delay between checks.
	 */
	private int ONE_MINUTE = 60 * 1000;
	/**
	 * The panel appears once pendingMinutes is at or below this value.
	 */
	private int NOTIFICATION_TRESH_MINS = 10;

	/**
	 * Trial info label (with a %@ string to be replaced with the remaining time
	 */
	private static String trialInfo;
	

	private Player.ActivityCallback callback;

	/**
	 * Handle to schedule future execution of some runnable in the UI Thread
	 */
	private Handler refreshHandler;

	private View.OnClickListener trialClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Logs out with false, unlike the automatic logout in runTrialCheck, then opens the
			// login screen.
			callback.logout(false);
			navigateToAuth();			
		}
	};

	private TrialState trialState;
	
	/**
	 * TrialFragment must be created with a Player callback through which it
	 * wakes the screen and logs out.
	 * 
	 * @param callback A not null callback
	 */
	public TrialFragment(Player.ActivityCallback callback) {
		trialState = TrialState.newInstance();
		this.callback = callback;
		refreshHandler = new Handler();
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Loaded when the fragment is attached because getString needs an attached activity. The
		// field is static, so all instances share the last loaded text.
		trialInfo = getString(R.string.trial_info);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		relativeLayout = (LinearLayout) inflater.inflate(R.layout.header_trial, container, false);
		
		panel = (LinearLayout) relativeLayout.findViewById(R.id.headerTrialPanelLayout);
		panel.setVisibility(View.GONE);
		
		RelativeLayout trialBtn = (RelativeLayout) relativeLayout.findViewById(R.id.trialButton);
		trialBtn.setOnClickListener(trialClick);
		
		return relativeLayout;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// onStop sets the handler to null, so a new one is needed here or the loop could not start
		// again after a stop.
		refreshHandler = new Handler();
    	if (trialState.isTrialRunning()) {
    		updLastTrialUid();
    		startRefreshLoop(0);
    	}
	}
	
	/**
	 * Save the current UID as the starter for the next trial
	 * 
	 * @see TrialState
	 */
	private void updLastTrialUid() {
		final UserProfile profile = UserProfile.getInstance();
		trialState.setLastUid(profile.getUID());
	}
		
	@Override
	public synchronized void onStop() {
        super.onStop();
        // stop scheduling further checks
        refreshHandler = null;	        
	}

	/**
	 * Synchronized with onStop, so the null check and the post see the same handler. A check
	 * already posted still runs once after onStop, but it finds the handler null and posts no
	 * follow-up.
	 */
	private synchronized void startRefreshLoop(final long delay) {
        if (refreshHandler != null) {
            trialState.benchmark();
            refreshHandler.postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    // runTrialCheck returns false only after logging out, which ends the loop.
                    // Otherwise the next check is scheduled one minute later.
                    if (runTrialCheck()) {
                        startRefreshLoop(ONE_MINUTE);
                    }
                }
            }, delay);
        }
	}
	
	private boolean runTrialCheck() {
		final long pendingMinutes = trialState.getPendingMinutes();
		
		// Examples: 15 pending minutes changes nothing and returns true. 7 shows the panel with 7
		// and keeps looping. 0 shows 0, logs out with true and returns false.
		if (pendingMinutes <= NOTIFICATION_TRESH_MINS) {
			// display panel & timer
			panel.setVisibility(View.VISIBLE);
			
			callback.pressScreen();
			infoTxt = (TextView) relativeLayout.findViewById(R.id.infoText);
			// replaceFirst reads "%@" as a regex, but it contains no special characters, so it
			// matches literally. Only the first occurrence is replaced with the minute count.
			String str = trialInfo.replaceFirst("%@", String.valueOf(pendingMinutes));
			infoTxt.setText(str);
			
			if (pendingMinutes < 1) {
				// logout
				callback.logout(true);
				return false;
			}
		}
		
		
		return true;
	}	

	
	public final void navigateToAuth() {
		Class<?> loginClass;
		// The theme check decides which activity is the login screen: AuthActivity or
		// FrontActivity.
		if (Util.isSydelinTheme()) {
			loginClass = AuthActivity.class;
		} else {
			loginClass = FrontActivity.class;
		}
		final Intent intent = new Intent(getActivity(), loginClass);
		// CLEAR_TOP removes the activities that sit above an existing instance of the target in
		// the task, so going back does not return to the player.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
}
