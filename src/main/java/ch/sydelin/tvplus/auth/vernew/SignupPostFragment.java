/*
 * Shows the password step of a login for the email the navigation callback last used, and runs
 * authentication through GetUserTask. The request button is enabled once the password has more
 * than two characters. On the first app start, onStart looks up a UID with UpgradeManager in the
 * background and, if it finds one, authenticates without login or password. Both paths meet in
 * processAuth, where a static flag lets only one request run at a time. onResult clears that flag
 * and turns the status into navigation, an error label, a toast or a dialog.
 */
package ch.sydelin.tvplus.auth.vernew;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.UpgradeManager;
import ch.sydelin.tvplus.model.RespStatus;
import ch.sydelin.tvplus.states.FrontFragment;
import ch.sydelin.tvplus.tasks.StreamsLoader;
import ch.sydelin.tvplus.tasks.settings.GetUserListener;
import ch.sydelin.tvplus.tasks.settings.GetUserTask;
import ch.sydelin.tvplus.utils.AsyncTaskEx;
import ch.sydelin.tvplus.utils.FontHandler;
import ch.sydelin.tvplus.utils.States;
import ch.sydelin.tvplus.utils.UserProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignupPostFragment extends FrontFragment implements
		GetUserListener {

	private RelativeLayout relativeLayout;

	private EditText passEditTxt;

	private TextView passErrTxt;

	private ImageView passIcon;

	/**
	 * Static, so it is shared by every instance of this fragment: a request pending from one
	 * instance blocks processAuth in any other until onResult clears it.
	 */
	private static boolean authInProgress;

	private Button authBtn;

	private Logger logger = LoggerFactory.getLogger(getClass());

	private final UserProfile profile = UserProfile.getInstance();

	private final PrefsHandler prefs = PrefsHandler.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		relativeLayout = (RelativeLayout) inflater.inflate(
				R.layout.fragment_front_signup_post, container, false);

		relativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hideKeyboard();
			}
		});

		ImageView backButton = (ImageView) relativeLayout
				.findViewById(R.id.backButton);
		backButton.setOnClickListener(backClick);

		TextView headerTxt = (TextView) relativeLayout
				.findViewById(R.id.headerTxt);
		headerTxt.setTypeface(FontHandler.getTFBold());

		relativeLayout.findViewById(R.id.passwordBody).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						passEditTxt.requestFocus();
					}
				});

		TextView subheader = (TextView) relativeLayout
				.findViewById(R.id.subheaderTxt);
		String str = getString(R.string.front_signup_post_subheader);
		str = str.replace("%@", getNaviCallback().getLastUsedEmail());
		subheader.setText(str);

		passEditTxt = (EditText) relativeLayout
				.findViewById(R.id.front_password);
		passEditTxt.setTypeface(FontHandler.getTFRoman());
		// The listeners used here are fields declared further down; their initializers run when
		// the fragment is constructed, so they are already set.
		passEditTxt.setOnFocusChangeListener(editTextFocusListener);
		passEditTxt.addTextChangedListener(txtValidator);

		passErrTxt = (TextView) relativeLayout
				.findViewById(R.id.front_pass_err);
		passErrTxt.setTypeface(FontHandler.getTFRoman());

		passIcon = (ImageView) relativeLayout.findViewById(R.id.password_icon);

		TextView resendPassTxt = (TextView) relativeLayout
				.findViewById(R.id.resendPassTxt);
		resendPassTxt.setTypeface(FontHandler.getTFBold());
		// The resend text opens the password-reminder screen.
		resendPassTxt.setOnClickListener(passwordClick);

		authBtn = (Button) relativeLayout.findViewById(R.id.auth_btn);
		authBtn.setTypeface(FontHandler.getTFBold());
		authBtn.setOnClickListener(authClick);

		return relativeLayout;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (prefs.isFirstStart()) {
			// The first-start mark is set before the background lookup starts, whatever its
			// outcome.
			prefs.setFirstStart();
			startWithOldCredentials();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		States.LOGIN.notifyAnalytics();
	}

	@Override
	public void hideKeyboard() {
		getNaviCallback().hideKeyboard(passEditTxt);
	}

	public void startWithOldCredentials() {
		new AsyncTaskEx<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				// Locks the fragment, the same monitor that the synchronized processAuth uses.
				synchronized (SignupPostFragment.this) {
					Boolean ret = false;
					try {
						final UpgradeManager upgradeMgr = new UpgradeManager();
						String uid = upgradeMgr.getPreviousUid();
						// The UID is stored in the profile even when it is null; only the returned
						// flag tells whether one was found.
						profile.setUID(uid);
						upgradeMgr.close();
						ret = uid != null;
					} catch (Exception e) {
						logger.error("Error at the first launch", e);
						ret = false;
					}
					return ret;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				synchronized (SignupPostFragment.this) {
					super.onPostExecute(result);
					if (result) {
						// Null login and password are passed to GetUserTask after the profile's
						// UID was set from UpgradeManager.getPreviousUid().
						processAuth(null, null);
					} else {
						closeLoadingDialog();
					}
				}
			}
		}.execute();
	}

	private View.OnClickListener passwordClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			getNaviCallback().navigateToPassword();
		}
	};

	private View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// This screen's back action returns to the signup screen.
			getNaviCallback().navigateToSignup();
		}
	};

	private View.OnClickListener authClick = new View.OnClickListener() {
		public void onClick(View v) {
			showLoadingDialog();

			// The login comes from the navigation callback, because this screen has only a
			// password field.
			String loginStr = getNaviCallback().getLastUsedEmail();
			String passStr = passEditTxt.getText().toString();
			processAuth(loginStr, passStr);
		}
	};

	@Override
	public void onResult(RespStatus result) {
		// Called with GetUserTask's result, for which this fragment is the listener.
		switch (result) {
		case OK: {
			getNaviCallback().loadStreams(new StreamsLoader.StreamsCallback() {
				@Override
				public void onCompleted() {
					// For OK the flag is cleared only once streams have loaded, so no new request
					// can start while they load.
					authInProgress = false;
					getNaviCallback().navigateToVideoActivity();
				}
			});
		}
			break;
		case FAILED:
		case USER_NOT_FOUND:
			authInProgress = false;
			closeLoadingDialog();
			// Shows the error label and the error lock icon; the next edit of the password hides
			// both again.
			reportUserNotFound(true);
			// a screen that was left shows no toast
			if (getActivity() != null) {
				Toast.makeText(getActivity(), R.string.auth_failed,
						Toast.LENGTH_LONG).show();
			}
			break;
		case NO_CONNECTION: {
			authInProgress = false;
			closeLoadingDialog();
			displayNetErrDlg();
		}
			break;
		case GENERAL_ERROR: {
			authInProgress = false;
			closeLoadingDialog();
			displayGenErrDlg();
		}
			break;

		// Any other status only closes the loading dialog and leaves authInProgress unchanged.
		default:
			closeLoadingDialog();
			break;
		}
	}

	private void reportUserNotFound(boolean visible) {
		// One flag drives both the label visibility and the lock icon, so the two stay in step.
		int visibleState = visible ? View.VISIBLE : View.GONE;
		passErrTxt.setVisibility(visibleState);
		passIcon.setImageResource(visible ? R.drawable.front_icon_lock_error
				: R.drawable.front_icon_lock);
	}

	private TextWatcher txtValidator = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void afterTextChanged(Editable arg0) {
			reportUserNotFound(false);
			// Three or more characters enable the button: "abc" makes it clickable, "ab" does not.
			if (passEditTxt.getText().length() > 2) {
				authBtn.setBackgroundResource(R.drawable.front_signup_button);
				authBtn.setClickable(true);
			} else {
				authBtn.setBackgroundResource(R.drawable.front_login_button);
				authBtn.setClickable(false);
			}
		}
	};

	private View.OnFocusChangeListener editTextFocusListener = new View.OnFocusChangeListener() {

		@Override
		synchronized public void onFocusChange(View view, boolean hasFocus) {
			View background = null;
			if (view == passEditTxt) {
				background = relativeLayout.findViewById(R.id.passwordBg);
			}

			if (background != null) {
				background
						.setBackgroundResource(hasFocus ? R.drawable.front_textfield_up
								: R.drawable.front_textfield_down);
			}

		}

	};

	/**
	 * Synchronized on the fragment, as startWithOldCredentials is, so the flag check and the set
	 * happen under the same lock; the keyboard is hidden even when a request is already pending.
	 */
	synchronized public void processAuth(String login, String pass) {
		hideKeyboard();
		if (!authInProgress) {
			authInProgress = true;
			(new GetUserTask(SignupPostFragment.this)).execute(login, pass);
		}
	}
}
