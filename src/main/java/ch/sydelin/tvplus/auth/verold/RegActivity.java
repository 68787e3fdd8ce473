/*
 * Collects the fields of a registration form and checks them on the device before submitting.
 * onCreate looks up every view, sets fonts and input types, and wires the listeners. The country
 * spinner stores the chosen position in an IntHolder, and the background hides the keyboard. The
 * register button runs validationPassed, which calls all five field checks so every faulty field
 * is marked, and only when all pass shows the loading dialog and calls proceedToPreregister.
 * Leaving the username field with a well-formed name starts a PreregisterUserTask, whose progress
 * updates can mark the name as taken. onPause and onStop close the loading dialog, and the
 * top-left button goes to a start screen that depends on the theme.
 */
package ch.sydelin.tvplus.auth.verold;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.auth.vernew.FrontActivity;
import ch.sydelin.tvplus.model.RespStatus;
import ch.sydelin.tvplus.tasks.settings.PreregisterUserTask;
import ch.sydelin.tvplus.utils.FontHandler;
import ch.sydelin.tvplus.utils.States;
import ch.sydelin.tvplus.utils.Util;

import java.text.SimpleDateFormat;

public class RegActivity extends BaseInitActivity {

	private ProgressDialog dialog;

	private TextView headerTxt = null;
	private RadioButton genderFemCheckbox = null;
	private EditText nameEdit = null;
	private EditText surnameEdit = null;
	private EditText usernameEdit = null;
	private EditText emailEdit = null;

	private EditText passEdit = null;
	private EditText passConfEdit = null;

	private EditText plzEdit = null;
	private EditText ortEdit = null;

	private Spinner countrySpinner = null;

	private EditText streetEdit = null;
	private EditText streetNrEdit = null;
	private EditText addressSufixEdit = null;

	private EditText birthdayDayEdit = null;
	private EditText birthdayMonthEdit = null;
	private EditText birthdayYearEdit = null;

	private CheckBox newsletterCheckbox = null;

	/**
	 * Set to true by processRegistration the first time it runs while the flag is false.
	 */
	private boolean regInProgress;

	private Button registerBtn = null;

	private ImageView topLeftBtn = null;

	/**
	 * Mutable holder for an int; country keeps the spinner's last selected position in val, which
	 * is 0 until a selection is reported.
	 */
	class IntHolder {
		public int val;
	}

	private IntHolder country = new IntHolder();

	// Form validation...
	private TextView usernameErr = null;
	/**
	 * The error labels are shown with VISIBLE by their check and hidden with GONE when the field
	 * passes; usernameErr and emailErr get their text set by the code, while passErr, plzErr and
	 * birthdayErr keep their layout text.
	 */
	private TextView emailErr = null;
	private TextView passErr = null;

	private TextView plzErr = null;
	private TextView birthdayErr = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_registration);

		headerTxt = (TextView) findViewById(R.id.headerRegText);
		headerTxt.setTypeface(FontHandler.getTFBold());

		genderFemCheckbox = (RadioButton) findViewById(R.id.radio_genderFem);
		genderFemCheckbox.setTypeface(FontHandler.getTFRoman());

		nameEdit = (EditText) findViewById(R.id.edit_text_name);
		nameEdit.setTypeface(FontHandler.getTFRoman());
		nameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		surnameEdit = (EditText) findViewById(R.id.edit_text_surname);
		surnameEdit.setTypeface(FontHandler.getTFRoman());
		surnameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		usernameEdit = (EditText) findViewById(R.id.edit_text_username);
		usernameEdit.setTypeface(FontHandler.getTFRoman());
		// Runs the remote username precheck each time this field loses focus.
		usernameEdit.setOnFocusChangeListener(usernamePrecheckListener);
		usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		emailEdit = (EditText) findViewById(R.id.edit_text_email);
		emailEdit.setTypeface(FontHandler.getTFRoman());
		// When this field loses focus the email check runs, which marks the field or clears its
		// error state.
		emailEdit.setOnFocusChangeListener(emailPrecheckListener);
		emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		passEdit = (EditText) findViewById(R.id.edit_text_password);
		passEdit.setTypeface(FontHandler.getTFRoman());

		passConfEdit = (EditText) findViewById(R.id.edit_text_password_conf);
		passConfEdit.setTypeface(FontHandler.getTFRoman());

		plzEdit = (EditText) findViewById(R.id.edit_text_plz);
		plzEdit.setTypeface(FontHandler.getTFRoman());

		ortEdit = (EditText) findViewById(R.id.edit_text_ort);
		ortEdit.setTypeface(FontHandler.getTFRoman());
		ortEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		countrySpinner = (Spinner) findViewById(R.id.spinner_country);
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The spinner's first child shows the selected item and is restyled on every
				// selection; getChildAt returns null when the spinner has no children, hence the
				// check.
				final TextView v = (TextView) parent.getChildAt(0);
				if (v != null) {
					v.setTypeface(FontHandler.getTFRoman());
					v.setTextColor(Color.WHITE);

				}
				// Stores the position, not the item value; position 0 is also the default of val.
				country.val = pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		streetEdit = (EditText) findViewById(R.id.edit_text_street);
		streetEdit.setTypeface(FontHandler.getTFRoman());
		streetEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		streetNrEdit = (EditText) findViewById(R.id.edit_text_street_nr);
		streetNrEdit.setTypeface(FontHandler.getTFRoman());
		streetNrEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		addressSufixEdit = (EditText) findViewById(R.id.edit_text_address_sufix);
		addressSufixEdit.setTypeface(FontHandler.getTFRoman());
		addressSufixEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		birthdayDayEdit = (EditText) findViewById(R.id.edit_text_birthday_day);
		birthdayDayEdit.setTypeface(FontHandler.getTFRoman());
		birthdayMonthEdit = (EditText) findViewById(R.id.edit_text_birthday_month);
		birthdayMonthEdit.setTypeface(FontHandler.getTFRoman());
		birthdayYearEdit = (EditText) findViewById(R.id.edit_text_birthday_year);
		birthdayYearEdit.setTypeface(FontHandler.getTFRoman());

		newsletterCheckbox = (CheckBox) findViewById(R.id.check_newsletter);
		newsletterCheckbox.setTypeface(FontHandler.getTFRoman());

		usernameErr = (TextView) findViewById(R.id.edit_text_username_err);
		usernameErr.setTypeface(FontHandler.getTFRoman());

		emailErr = (TextView) findViewById(R.id.edit_text_email_err);
		emailErr.setTypeface(FontHandler.getTFRoman());

		passErr = (TextView) findViewById(R.id.edit_text_pass_err);
		passErr.setTypeface(FontHandler.getTFRoman());

		plzErr = (TextView) findViewById(R.id.edit_text_plz_err);
		plzErr.setTypeface(FontHandler.getTFRoman());

		birthdayErr = (TextView) findViewById(R.id.edit_text_birthday_err);
		birthdayErr.setTypeface(FontHandler.getTFRoman());

		registerBtn = (Button) findViewById(R.id.registerBtn);
		registerBtn.setTypeface(FontHandler.getTFRoman());

		final RelativeLayout regBg = (RelativeLayout) findViewById(R.id.reg_background);
		regBg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hideKeyboard();
			}
		});

		registerBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The loading dialog and the next step happen only when every check passes;
				// otherwise the fields marked by the checks stay as they are on screen.
				if (validationPassed()) {
					showLoadingDialog();
					proceedToPreregister();
				}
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

	/**
	 * hide keyboard
	 */
	private void hideKeyboard() {
		// Every text field of the form is passed, so the keyboard is hidden whichever one has
		// focus; the base method then sets the window's soft input mode to always hidden.
		super.hideKeyboard(nameEdit, surnameEdit, usernameEdit, emailEdit, passEdit, passConfEdit, plzEdit, ortEdit, streetEdit, streetNrEdit, addressSufixEdit, birthdayDayEdit, birthdayMonthEdit,
				birthdayYearEdit);
	}

	private void proceedToPreregister() {

	}

	private boolean isUsernameValid() {
		// Needs at least 4 characters, all ASCII letters or digits: "ab12" passes, while "abc"
		// fails on length and "ab_1" fails on the underscore.
		if (getTxt(usernameEdit).length() < 4 || !isAlphanumeric(getTxt(usernameEdit))) {
			usernameEdit.setBackgroundResource(R.drawable.textfield_error);
			usernameErr.setText(R.string.reg_failed_username);
			usernameErr.setVisibility(View.VISIBLE);
			return false;
		} else {
			usernameEdit.setBackgroundResource(R.drawable.textfield);
			usernameErr.setVisibility(View.GONE);
		}
		return true;
	}

	private boolean isEmailValid() {
		if (getTxt(emailEdit).length() <= 4 || getTxt(emailEdit).indexOf('@') <= -1 || getTxt(emailEdit).indexOf('.') <= -1) {
			emailEdit.setBackgroundResource(R.drawable.textfield_error);
			emailErr.setText(R.string.reg_failed_email);
			emailErr.setVisibility(View.VISIBLE);
			return false;
		} else {
			emailEdit.setBackgroundResource(R.drawable.textfield);
			emailErr.setVisibility(View.GONE);

		}
		return true;
	}

	private boolean isPasswdValid() {
		// Needs at least 6 characters and an exact, case-sensitive match with the confirmation
		// field; only passEdit's background is changed.
		if (getTxt(passEdit).length() < 6 || !getTxt(passEdit).equals(getTxt(passConfEdit))) {
			passEdit.setBackgroundResource(R.drawable.textfield_error);
			passErr.setVisibility(View.VISIBLE);
			return false;
		} else {
			passEdit.setBackgroundResource(R.drawable.textfield);
			passErr.setVisibility(View.GONE);
		}
		return true;
	}

	private boolean isBirthdayValid() {
		// A SimpleDateFormat is lenient by default, so parse does not reject a day past the
		// month's end: 2001-2-31 parses, rolling over to 3 March.
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// Empty or non-numeric text, including text with spaces, makes parseInt throw, and the
			// catch below turns that into the error state.
			final int day = Integer.parseInt(getTxt(birthdayDayEdit));
			final int month = Integer.parseInt(getTxt(birthdayMonthEdit));
			final int year = Integer.parseInt(getTxt(birthdayYearEdit));
			// The year must be 1900 or later, with no upper bound; for example day 15, month 7,
			// year 1985 passes this test.
			if (day > 0 && day < 32 && month > 0 && month < 13 && year > 1899) {
				formatter.parse(year + "-" + month + "-" + day);
				birthdayErr.setVisibility(View.GONE);
				birthdayDayEdit.setBackgroundResource(R.drawable.textfield);
				birthdayMonthEdit.setBackgroundResource(R.drawable.textfield);
				birthdayYearEdit.setBackgroundResource(R.drawable.textfield);
			} else {
				// Thrown so that out-of-range values take the same error path, in the catch, as
				// unparsable ones.
				throw new IllegalArgumentException();
			}
		} catch (Exception e) {
			birthdayDayEdit.setBackgroundResource(R.drawable.textfield_error);
			birthdayMonthEdit.setBackgroundResource(R.drawable.textfield_error);
			birthdayYearEdit.setBackgroundResource(R.drawable.textfield_error);
			birthdayErr.setVisibility(View.VISIBLE);
			return false;
		}
		return true;
	}

	private boolean isPlzValid() {
		try {
			// valueOf only checks that the text is a decimal int: "8000" and "-5" pass, while
			// "80a0" and "" throw.
			Integer.valueOf(getTxt(plzEdit));
			if (getTxt(plzEdit).length() == 0) {
				throw new Exception();
			}
			// Unlike the other checks, this one leaves plzEdit's background unchanged and only
			// toggles plzErr.
			plzErr.setVisibility(View.GONE);
		} catch (Exception e) {
			plzErr.setVisibility(View.VISIBLE);
			return false;
		}
		return true;
	}

	/**
	 * Form Validation
	 * 
	 * @return true if username, email, password, birthday, plz... are ok
	 */
	private boolean validationPassed() {
		// Each check runs even after an earlier one fails, so a single click marks every faulty
		// field.
		boolean validationFailed = false;
		if (!isUsernameValid()) {
			validationFailed = true;
		}
		if (!isEmailValid()) {
			validationFailed = true;
		}
		if (!isPasswdValid()) {
			validationFailed = true;
		}
		if (!isBirthdayValid()) {
			validationFailed = true;
		}
		if (!isPlzValid()) {
			validationFailed = true;
		}
		return !validationFailed;
	}

	boolean isAlphanumeric(String str) {
		// Plain ASCII ranges, so accented letters such as 'é' and whitespace fail; an empty string
		// returns true, so the caller checks length separately.
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z')) {
				return false;
			}
		}
		return true;
	}

	public String getTxt(EditText editTxt) {
		// The field is read afresh on each call, so each check sees the current content.
		return editTxt.getText().toString();
	}

	private View.OnFocusChangeListener usernamePrecheckListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// isUsernameValid also updates the field's marks, and only a well-formed name is sent;
			// a new task is built on each focus loss because an AsyncTask can run only once.
			if (!hasFocus && isUsernameValid()) {
				final PreregisterUserTask preregisterUserTask = new PreregisterUserTask() {

					@Override
					protected void onPostExecute(RespStatus result) {
						super.onPostExecute(result);
					}

					// A progress value of TYPE.USERNAME marks the name as taken, overriding the
					// marks isUsernameValid has just cleared; other values change nothing.
					protected void onProgressUpdate(TYPE... values) {
						super.onProgressUpdate(values);
						if (values[0] == TYPE.USERNAME) {
							usernameEdit.setBackgroundResource(R.drawable.textfield_error);
							usernameErr.setText(R.string.reg_username_taken);
							usernameErr.setVisibility(View.VISIBLE);
						}
					}

				};

				// Two parameters are passed: the username and null.
				preregisterUserTask.execute(getTxt(usernameEdit), null);
			}
		}
	};

	private View.OnFocusChangeListener emailPrecheckListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus && !isEmailValid()) {
			}
		}
	};

	/**
	 * Synchronized on the activity; once regInProgress is true, a further call changes nothing.
	 */
	private synchronized void processRegistration(String gender, String name, String surname, String username, String email, String pass, String plz, String city, String country, String street,
			String streetNr, String addressSufix, String birthday, String lang, String newsletter, String phone) {

		if (!regInProgress) {
			regInProgress = true;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		States.REGISTRATION.notifyAnalytics();
	}

	@Override
	public void onPause() {
		super.onPause();
		closeLoadingDialog();
		hideKeyboard();
	}

	@Override
	protected void onStop() {
		super.onStop();
		closeLoadingDialog();
	}

	/**
	 * switch to start screen
	 */
	public void navigateToAuth() {
		// the start screen depends on the theme
		final Class<?> c = Util.isSydelinTheme() ? AuthActivity.class : FrontActivity.class;
		// Under the theme check the start screen is AuthActivity, otherwise FrontActivity; this
		// screen stays on the back stack below it.
		Intent intent = new Intent(RegActivity.this, c);
		startActivity(intent);
	}

	private void showLoadingDialog() {
		// Indeterminate, with an empty title; the field keeps only the most recent dialog, which
		// is the one closeLoadingDialog acts on.
		dialog = ProgressDialog.show(RegActivity.this, "", getString(R.string.loading), true);
	}

	private void closeLoadingDialog() {
		// dialog is null until validation first passes, hence the null check before isShowing.
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
	}
}
