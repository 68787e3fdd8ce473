/*
 * Shows a password-reminder form for an email address and sends the reminder request in the
 * background. Each edit of the address clears the error label and re-runs validate, which sets the
 * request button's drawable and whether it can be clicked. onResume puts the last used email into
 * the field, and that runs the same validation. A click hides the keyboard, shows the loading
 * dialog and starts PasswdRecoveryUserTask. The recoveryInProgress flag lets only one request run
 * at a time, and the task's result closes the dialog and becomes a toast or an error dialog.
 */
package ch.sydelin.tvplus.auth.vernew;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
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
import ch.sydelin.tvplus.model.RespStatus;
import ch.sydelin.tvplus.states.FrontFragment;
import ch.sydelin.tvplus.tasks.settings.PasswdRecoveryUserTask;
import ch.sydelin.tvplus.utils.FontHandler;
import ch.sydelin.tvplus.utils.States;

public class PasswordFragment extends FrontFragment {

	private Button reqBtn;

	private RelativeLayout relativeLayout;

	private EditText emailEditTxt;

	private boolean recoveryInProgress;

	/**
	 * Reads the field at click time, so the request carries whatever text passed validation last;
	 * the loading dialog opened here is closed in remindPasswd's onPostExecute.
	 */
	private View.OnClickListener reqClick = new View.OnClickListener() {
		public void onClick(View v) {
			hideKeyboard();
			showLoadingDialog();

			String emailStr = emailEditTxt.getText().toString();
			remindPasswd(emailStr);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		relativeLayout = (RelativeLayout) inflater.inflate(
				R.layout.fragment_front_password, container, false);
		relativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hideKeyboard();
			}
		});

		TextView headerTxt = (TextView) relativeLayout
				.findViewById(R.id.headerTxt);
		headerTxt.setTypeface(FontHandler.getTFBold());

		TextView passwdReqTxt = (TextView) relativeLayout
				.findViewById(R.id.passwdRequest);
		passwdReqTxt.setTypeface(FontHandler.getTFBold());

		relativeLayout.findViewById(R.id.body).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						emailEditTxt.requestFocus();
					}
				});

		emailEditTxt = (EditText) relativeLayout
				.findViewById(R.id.front_email);
		emailEditTxt.setTypeface(FontHandler.getTFRoman());
		// Combining the text class with the email variation asks the input method for an
		// email-style keyboard.
		emailEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// editTextFocusListener and txtValidator are declared further down, but field initializers
		// run when the fragment is constructed, so both are non-null here.
		emailEditTxt.setOnFocusChangeListener(editTextFocusListener);
		emailEditTxt.addTextChangedListener(txtValidator);

		TextView emailErrTxt = (TextView) relativeLayout
				.findViewById(R.id.front_email_err);
		emailErrTxt.setTypeface(FontHandler.getTFRoman());

		reqBtn = (Button) relativeLayout.findViewById(R.id.req_btn);
		reqBtn.setTypeface(FontHandler.getTFBold());
		// setOnClickListener also makes the button clickable; isEmailValid turns that off again
		// whenever the text fails validation.
		reqBtn.setOnClickListener(reqClick);

		ImageView backButton = (ImageView) relativeLayout
				.findViewById(R.id.backButton);
		backButton.setOnClickListener(backClick);

		return relativeLayout;
	}

	/**
	 * Maps the flag to VISIBLE or GONE; GONE removes the error label from the layout instead of
	 * leaving empty space.
	 */
	private void reportUserNotFound(boolean visible) {
		int visibility = View.GONE;
		if (visible) {
			visibility = View.VISIBLE;
		}
		relativeLayout.findViewById(R.id.front_email_err).setVisibility(
				visibility);
	}

	@Override
	public void onResume() {
		super.onResume();
		States.PASS_RECOVERY.notifyAnalytics();

		String email = getNaviCallback().getLastUsedEmail();
		// setText fires txtValidator, so the prefilled address is validated and the button state
		// is set as soon as the screen resumes.
		emailEditTxt.setText(email);
	}

	private void remindPasswd(String emailStr) {
		// A second click while a request is pending starts no second task.
		if (!recoveryInProgress) {
			recoveryInProgress = true;
			new PasswdRecoveryUserTask() {
				@Override
				protected void onPostExecute(RespStatus result) {
					super.onPostExecute(result);
					// Cleared before the activity check, so a request that finishes after the
					// screen was left still allows a later one.
					recoveryInProgress = false;
					closeLoadingDialog();
					// Once the screen has been left, the fragment has no activity to show a result on.
					if (getActivity() == null) {
						return;
					}

					// OK, USER_NOT_FOUND and FAILED each show their own toast, NO_CONNECTION and
					// GENERAL_ERROR open dialogs, and any other status only closes the loading
					// dialog.
					if (result == RespStatus.OK) {
						Toast.makeText(getActivity(), R.string.remind_ok,
								Toast.LENGTH_LONG).show();
					} else if (result == RespStatus.USER_NOT_FOUND) {
						Toast.makeText(getActivity(),
								R.string.remind_not_found, Toast.LENGTH_LONG)
								.show();
					} else if (result == RespStatus.FAILED) {
						Toast.makeText(getActivity(), R.string.remind_failed,
								Toast.LENGTH_LONG).show();
					} else if (result == RespStatus.NO_CONNECTION) {
						displayNetErrDlg();
					} else if (result == RespStatus.GENERAL_ERROR) {
						displayGenErrDlg();
					}
				}
			}.execute(emailStr);
		}
	}

	private View.OnFocusChangeListener editTextFocusListener = new View.OnFocusChangeListener() {

		@Override
		synchronized public void onFocusChange(View view, boolean hasFocus) {
			View background = null;
			// Only the email field has a background to swap; any other view leaves background null
			// and nothing changes.
			if (view == emailEditTxt) {
				background = relativeLayout.findViewById(R.id.emailBg);
			}

			if (background != null) {
				background
						.setBackgroundResource(hasFocus ? R.drawable.front_textfield_up
								: R.drawable.front_textfield_down);
			}

		}

	};

	/**
	 * validate's result is both returned and applied to the button: passing text gets the signup
	 * drawable and stays clickable, failing text gets the login drawable and cannot be clicked, so
	 * reqClick cannot fire.
	 */
	protected boolean isEmailValid(String txt) {
		boolean ret = true;
		if (validate(txt)) {
			reqBtn.setBackgroundResource(R.drawable.front_signup_button);
			reqBtn.setClickable(true);
		} else {
			reqBtn.setBackgroundResource(R.drawable.front_login_button);
			reqBtn.setClickable(false);
			ret = false;
		}
		return ret;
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
			// Any edit hides the not-found label first, then the full current text is validated
			// again.
			reportUserNotFound(false);
			String email = emailEditTxt.getText().toString();
			isEmailValid(email);
		}
	};

	@Override
	public void hideKeyboard() {
		// Passes the email field to the navigation callback, which hides the keyboard for that
		// view.
		getNaviCallback().hideKeyboard(emailEditTxt);
	}
}
