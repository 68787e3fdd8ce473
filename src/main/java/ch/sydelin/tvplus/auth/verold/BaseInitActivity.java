package ch.sydelin.tvplus.auth.verold;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import ch.sydelin.tvplus.MainActivity;
import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.analytics.AnalyticsReceiver;
import ch.sydelin.tvplus.model.TVItemListener;
import ch.sydelin.tvplus.tasks.PingStatsAsyncTask;
import ch.sydelin.tvplus.tasks.StreamsLoader;
import ch.sydelin.tvplus.utils.AlertDialog;
import ch.sydelin.tvplus.utils.UserProfile;

/**
 * this class will try to handle some basic views operations
 * 
 */
abstract class BaseInitActivity extends Activity {

	/**
	 * manager for input keyboard
	 */
	private InputMethodManager inputMethodManager;

	/**
	 * The input method manager is fetched once here, and hideKeyboard relies on it, so subclasses
	 * must call super.onCreate before hiding the keyboard.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initialize the active vars
		this.inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	public void onResume() {
		super.onResume();

		// stat view
		final UserProfile currentUser = UserProfile.getInstance();
		// On every resume the dimensions are pushed before notifyStarted, using the current
		// profile's age, premium flag and sex.
		AnalyticsReceiver.updateDimensions(currentUser.getAgeInt(), currentUser.isPremium(), currentUser.getSex());
		AnalyticsReceiver.notifyStarted();
	}

	/**
	 * a simple timer which will dissmiss a dialog after a certain delay
	 * 
	 * @param delay
	 *            the time after the dialog will dissapear
	 * @param d
	 *            the dialog
	 */
	protected void timerDelayRemoveDialog(long delay, final Dialog d) {
		// A delay is scheduled only for a dialog that is already showing; a dialog shown later is
		// not dismissed by this call.
		if (d.isShowing()) {
			// The Handler binds to the calling thread's Looper, so call this from the UI thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The dialog is checked again because it may have been dismissed during the
					// delay.
					if (d != null && d.isShowing()) {
						d.dismiss();
					}
				}
			}, delay);
		}
	}

	/**
	 * navigates to a new activity
	 */
	protected final void navigateToVideoActivity() {
		final Intent intent = new Intent(this, MainActivity.class);
		// If MainActivity is already in the task, the activities above it are finished instead of
		// stacking a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	/**
	 * load streams in a new thread
	 * 
	 * @param preloadListener
	 */
	protected void loadStreams(StreamsLoader.StreamsCallback preloadListener) {
		final StreamsLoader loader = new StreamsLoader();
		loader.start(preloadListener, null, TVItemListener.INPUT_TYPE.REMOTE);
	}

	protected void pingStats() {
		PingStatsAsyncTask pingStatsTask = new PingStatsAsyncTask();
		pingStatsTask.execute();
	}

	/**
	 * hide keyboard
	 * 
	 * @param componentsToHide
	 */
	protected void hideKeyboard(EditText... componentsToHide) {
		// remove keyboard if from view
		for (final EditText c : componentsToHide) {
			// Each field is wrapped on its own, so one failing call does not stop the remaining
			// fields; failures are ignored.
			try {
				inputMethodManager.hideSoftInputFromWindow(c.getWindowToken(), 0);
			} catch (Exception e) {

			}
		}

		// This runs even when the per-field calls failed.
		try {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} catch (Exception e1) {

		}
	}

	/**
	 * displays a warning message when no internet active, unless the screen is finishing
	 */
	protected void displayNetErrDlg() {
		// a screen that was left shows no dialog
		if (isFinishing()) {
			return;
		}
		final String dlgTitle = getString(R.string.error);
		final String dlgMsg = getString(R.string.no_internet_available);
		final int[] dlgBtns = { android.R.string.ok };
		AlertDialog.displayDialog(this, dlgTitle, dlgMsg, dlgBtns).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
				// on home button
				stopAnalytics();
				break;
			}
		}
		// This always falls through to super, so default key handling is kept.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		stopAnalytics();
	}

	/**
	 * stops analytics
	 */
	private void stopAnalytics() {
		// stop the analytic
		AnalyticsReceiver.notifyStopped();
	}

}
