/*
 * Lets a user ask for a password reminder for an email address and reports the result. The button
 * listener, set in onStart, shows a blocking progress dialog and passes the typed text to
 * remindPasswd. remindPasswd starts a PasswdRecoveryUserTask only while the recoveryInProgress
 * flag is clear. The task's onPostExecute clears the flag, closes the dialog and turns the
 * RespStatus into a toast or an error dialog. The dialog field is shared by the click handler and
 * closeLoadingDialog, which onPause and onStop also call. The top-left button returns to a start
 * screen that depends on the theme.
 */
package ch.sydelin.tvplus.auth.verold;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.auth.vernew.FrontActivity;
import ch.sydelin.tvplus.model.RespStatus;
import ch.sydelin.tvplus.tasks.settings.PasswdRecoveryUserTask;
import ch.sydelin.tvplus.utils.AlertDialog;
import ch.sydelin.tvplus.utils.FontHandler;
import ch.sydelin.tvplus.utils.States;
import ch.sydelin.tvplus.utils.Util;

public class PasswordRecoveryActivity extends BaseInitActivity {

	private TextView headerRemindTxt;
	private EditText emailRemEditTxt;
	private Button remBtn;

	private ProgressDialog dialog;

	private ImageView topLeftBtn = null;

	/**
	 * Set before a request starts and cleared in the task's onPostExecute, so a second tap while a
	 * request is pending starts no new task.
	 */
	private boolean recoveryInProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_remind_pass);
		
		final RelativeLayout remBg = (RelativeLayout)findViewById(R.id.rem_background);
		remBg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				hideKeyboard();				
			}
		});

		headerRemindTxt = (TextView) findViewById(R.id.headerRemindText);
		headerRemindTxt.setTypeface(FontHandler.getTFBold());

		emailRemEditTxt = (EditText) findViewById(R.id.rem_email);
		emailRemEditTxt.setTypeface(FontHandler.getTFRoman());
		emailRemEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		remBtn = (Button) findViewById(R.id.rem_btn);
		remBtn.setTypeface(FontHandler.getTFBold());

	}

	@Override
	public void onStart() {
		super.onStart();
		// Listeners are set here rather than in onCreate, so they are set again on each start; the
		// views they use were looked up in onCreate.
		remBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Indeterminate, with an empty title; closeLoadingDialog closes it when the task
				// finishes or the screen pauses or stops.
				dialog = ProgressDialog.show(PasswordRecoveryActivity.this, "", getString(R.string.loading), true);
				// The text is passed as typed, untrimmed and unchecked here; an empty field is
				// sent as an empty string.
				String emailStr = emailRemEditTxt.getText().toString();
				remindPasswd(emailStr);

			}
		});

		topLeftBtn = (ImageView) findViewById(R.id.menuLeftButton);
		topLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateToAuth();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		States.PASS_RECOVERY.notifyAnalytics();
	}

	/**
	 * Remind password
	 * 
	 * @param emailStr
	 *            the user email to remind to
	 */
	private void remindPasswd(final String emailStr) {
		if (!recoveryInProgress) {
			recoveryInProgress = true;
			final PasswdRecoveryUserTask passwdRecoveryUserTask = new PasswdRecoveryUserTask() {
				@Override
				protected void onPostExecute(RespStatus result) {
					super.onPostExecute(result);
					// Cleared first, so the button can start a new request whatever the result
					// was.
					recoveryInProgress = false;
					closeLoadingDialog();
					// Each of the five statuses listed gets its own message; any other value,
					// including null, only closes the dialog and shows nothing.
					if (result == RespStatus.OK) {
						// Toast
						Toast.makeText(PasswordRecoveryActivity.this, R.string.remind_ok, Toast.LENGTH_LONG).show();
					} else if (result == RespStatus.USER_NOT_FOUND) {
						// Toast
						Toast.makeText(PasswordRecoveryActivity.this, R.string.remind_not_found, Toast.LENGTH_LONG).show();
					} else if (result == RespStatus.FAILED) {
						// Toast
						Toast.makeText(PasswordRecoveryActivity.this, R.string.remind_failed, Toast.LENGTH_LONG).show();
					} else if (result == RespStatus.NO_CONNECTION) {
						// network issue warning
						displayNetErrDlg();
					} else if (result == RespStatus.GENERAL_ERROR) {
						// error
						displayGenErrDlg();
					}
				}
			};
			// The email is the task's single parameter; an AsyncTask instance can run only once,
			// so a new one is built for each request.
			passwdRecoveryUserTask.execute(emailStr);
		}
	}

	/**
	 * hide keyboard
	 */
	private void hideKeyboard() {
		// Hides the soft keyboard for the email field, the only text field here; the background
		// click listener and onPause call this.
		super.hideKeyboard(emailRemEditTxt);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The request is not cancelled here, so its result may still produce a toast after the
		// screen is left, or a dialog while the screen is not finished.
		closeLoadingDialog();
		hideKeyboard();
	}

	@Override
	protected void onStop() {
		super.onStop();
		closeLoadingDialog();
	}

	/**
	 * switch to registration screen
	 */
	public void navigateToRegActivity() {
		Intent intent = new Intent(PasswordRecoveryActivity.this, RegActivity.class);
		startActivity(intent);
	}

	/**
	 * switch to start screen
	 */
	public void navigateToAuth() {
		// the start screen depends on the theme
		final Class<?> c = Util.isSydelinTheme() ? AuthActivity.class : FrontActivity.class;
		// Under the theme check the start screen is AuthActivity, otherwise FrontActivity; no
		// clear-top flag is added, so this screen stays on the back stack below it.
		Intent intent = new Intent(PasswordRecoveryActivity.this, c);
		startActivity(intent);
	}

	private void closeLoadingDialog() {
		// dialog is null before the first tap; with the isShowing check, onPause, onStop and
		// onPostExecute can each call this after the dialog is already gone without effect.
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
	}

	public void displayGenErrDlg() {
		// a screen that was left shows no dialog
		if (isFinishing()) {
			return;
		}
		// set dialog message
		final String dlgTitle = getString(R.string.error);
		// The message reuses the registration-failure string; it is shown for
		// RespStatus.GENERAL_ERROR.
		final String dlgMsg = getString(R.string.reg_failed);
		final int[] dlgBtns = { android.R.string.ok };
		AlertDialog.displayDialog(this, dlgTitle, dlgMsg, dlgBtns).show();
	}

}
