/*
 * Collects a new account's email, name, postal code, birthday and gender, then registers it in two
 * server steps. Each field is checked when it loses focus, and every text change recomputes
 * whether the signup button is enabled, based on the error labels those checks leave visible.
 * Tapping signup runs all checks and then a preregister task that tests the email. On success it
 * starts a register task, and a successful registration loads streams before the entered values
 * are stored in the navigation callback and the screen moves on. Those stored values are read back
 * into the form on every resume.
 */
package ch.sydelin.tvplus.auth.vernew;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.model.RespStatus;
import ch.sydelin.tvplus.states.FrontFragment;
import ch.sydelin.tvplus.tasks.StreamsLoader.StreamsCallback;
import ch.sydelin.tvplus.tasks.settings.PreregisterUserTask;
import ch.sydelin.tvplus.tasks.settings.RegisterUserTask;
import ch.sydelin.tvplus.utils.FieldValidator;
import ch.sydelin.tvplus.utils.FieldValidator.WatcherCallback;
import ch.sydelin.tvplus.utils.FontHandler;
import ch.sydelin.tvplus.utils.States;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

public class SignupFragment extends FrontFragment {

	private ImageView emailIcon;
	private ImageView nameIcon;
	private ImageView postIcon;
	private ImageView dateIcon;

	private TextView emailErrTxt;
	private TextView nameErrTxt;
	private TextView postErrTxt;
	private TextView dateErrTxt;

	private EditText emailEditTxt;
	private EditText nameEditTxt;
	private EditText postEditTxt;
	private TextView dateEditTxt;
	private TextView genderEditTxt;

	private Button signupBtn;

	private RelativeLayout relativeLayout;

	/**
	 * Gender codes sent to the server. The unknown code marks that no gender has been chosen yet.
	 */
	private final String SEX_UNKOWN = "u";
	private final String SEX_MALE = "m";
	private final String SEX_FEMALE = "f";

	/**
	 * Only ever assigned one of the three constants above, so the reference comparisons in
	 * isSexValid and isGenderValid hold.
	 */
	private String sexChar = SEX_UNKOWN;
	/**
	 * Birthday parts with a 1-based month. The default of 1 January 1900 means no birthday has
	 * been chosen: setBirthdate shows the hint for it and isBirthdayValid treats it as not yet
	 * valid.
	 */
	private int day = 1;
	private int month = 1;
	private int year = 1900;
	/**
	 * Kept in a field so the choice listener inside the gender dialog can dismiss the dialog it
	 * belongs to.
	 */
	private AlertDialog prompt;

	/**
	 * Guards processRegistration against starting a second register task while one is still
	 * running. Every result branch clears it, but after a success it is cleared only once streams
	 * have loaded.
	 */
	private boolean regInProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		relativeLayout = (RelativeLayout) inflater.inflate(
				R.layout.fragment_front_signup, container, false);

		// A tap on the background outside the form body closes the soft keyboard.
		relativeLayout.setOnClickListener(new OnClickListener() {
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

		TextView header1 = (TextView) relativeLayout.findViewById(R.id.header1);
		header1.setTypeface(FontHandler.getTFBold());

		LinearLayout bodyLayout = (LinearLayout) relativeLayout
				.findViewById(R.id.body);
		bodyLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prevent parent relative layout click handler
			}
		});

		// Each row container forwards taps to setFieldsDown, so tapping anywhere in a row
		// highlights and focuses its field.
		relativeLayout.findViewById(R.id.emailBody).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						setFieldsDown(emailEditTxt);
					}
				});

		emailEditTxt = (EditText) relativeLayout.findViewById(R.id.front_email);
		emailEditTxt.setTypeface(FontHandler.getTFRoman());
		emailEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailEditTxt.addTextChangedListener(signupBtnWatcher);
		emailIcon = (ImageView) relativeLayout.findViewById(R.id.email_icon);
		emailErrTxt = (TextView) relativeLayout
				.findViewById(R.id.front_email_err);
		emailErrTxt.setTypeface(FontHandler.getTFRoman());
		View bg = relativeLayout.findViewById(R.id.emailBg);
		// Runs the local email check when focus leaves the field. If that check passes, it also
		// asks the server whether the address is free. The local result is returned at once, and
		// the server's answer updates the icon and error label later.
		emailEditTxt.setOnFocusChangeListener(new FieldValidator(emailIcon,
				R.drawable.front_icon_letter, R.drawable.front_icon_letter_error, bg,
				emailErrTxt, new WatcherCallback() {
					@Override
					public boolean isValid() {
						boolean isValid = isEmailValid();
						if (isValid) {
							PreregisterUserTask task = new PreregisterUserTask() {
								@Override
								protected void onPostExecute(RespStatus status) {
									super.onPostExecute(status);
									switch (status) {
									case OK :
										emailIcon.setImageResource(R.drawable.front_icon_letter);
										emailErrTxt.setVisibility(View.GONE);
									break;
									// An address that is already registered is flagged and the
									// user is offered a switch to the login screen.
									case TAKEN :
										emailIcon.setImageResource(R.drawable.front_icon_letter_error);
										emailErrTxt.setText(R.string.reg_email_taken);
										emailErrTxt.setVisibility(View.VISIBLE);
										String emailStr = emailEditTxt.getText().toString();
										usernameTakenQuery(emailStr);
									break;
									case GENERAL_ERROR :
										displayGenErrDlg();
									break;
									case NO_CONNECTION :
										displayNetErrDlg();
									break;
									}
								}
							};
							// Runs asynchronously; its result is handled in onPostExecute on the
							// UI thread.
							task.execute(getTxt(emailEditTxt));
						}
						return isValid;
					}
				}));



		relativeLayout.findViewById(R.id.nameBody).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						setFieldsDown(nameEditTxt);
					}
				});

		nameEditTxt = (EditText) relativeLayout.findViewById(R.id.front_name);
		nameEditTxt.setTypeface(FontHandler.getTFRoman());
		nameEditTxt.addTextChangedListener(signupBtnWatcher);
		nameIcon = (ImageView) relativeLayout.findViewById(R.id.name_icon);
		nameErrTxt = (TextView) relativeLayout
				.findViewById(R.id.front_name_err);
		nameErrTxt.setTypeface(FontHandler.getTFRoman());
		bg = relativeLayout.findViewById(R.id.nameBg);
		nameEditTxt.setOnFocusChangeListener(new FieldValidator(nameIcon,
				R.drawable.front_icon_name, R.drawable.front_icon_name_error, bg, nameErrTxt,
				new WatcherCallback() {
					@Override
					public boolean isValid() {
						return isNameValid();
					}
				}));

		relativeLayout.findViewById(R.id.postBody).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						setFieldsDown(postEditTxt);
					}
				});

		postEditTxt = (EditText) relativeLayout.findViewById(R.id.front_post);
		postEditTxt.setTypeface(FontHandler.getTFRoman());
		postEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		postEditTxt.addTextChangedListener(signupBtnWatcher);
		postIcon = (ImageView) relativeLayout.findViewById(R.id.post_icon);
		postErrTxt = (TextView) relativeLayout
				.findViewById(R.id.front_post_err);
		postErrTxt.setTypeface(FontHandler.getTFRoman());
		bg = relativeLayout.findViewById(R.id.postBg);
		postEditTxt.setOnFocusChangeListener(new FieldValidator(postIcon,
				R.drawable.front_icon_house, R.drawable.front_icon_house_error, bg, postErrTxt,
				new WatcherCallback() {
					@Override
					public boolean isValid() {
						return isPlzValid();
					}
				}));

		// The date and gender rows have no keyboard input. A tap on the row is turned into a click
		// on the field, which opens that field's picker dialog.
		relativeLayout.findViewById(R.id.dateBody).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						setFieldsDown(dateEditTxt);
						dateEditTxt.performClick();
					}
				});

		dateEditTxt = (TextView) relativeLayout.findViewById(R.id.front_date);
		dateEditTxt.setTypeface(FontHandler.getTFRoman());
		dateEditTxt.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		dateEditTxt.addTextChangedListener(signupBtnWatcher);
		// Only the background is toggled here; the date field has no FieldValidator because
		// isBirthdayValid runs after a date is picked.
		dateEditTxt.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				setBirthdayTextFieldUp(hasFocus);
			}
		});
		dateIcon = (ImageView) relativeLayout.findViewById(R.id.date_icon);
		dateErrTxt = (TextView) relativeLayout
				.findViewById(R.id.front_date_err);
		dateErrTxt.setTypeface(FontHandler.getTFRoman());
		dateEditTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setFieldsDown(dateEditTxt);
                // If the birthday still holds the empty year, the picker opens on 1990 instead of
                // 1900, and the birthday stays empty until a date is set. Day and month stay as
                // they are, so with the defaults it opens on 1 Jan 1990.
                int pickerYear = year;
                if (pickerYear == 1900) {
                    pickerYear = 1990;
                }
                DatePickerDialog dpd = new DatePickerDialog(getActivity(),
                		new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            	// The picker reports a 0-based month, while the fields keep it
                            	// 1-based. Picking 5 March 1992 gives monthOfYear 2, so month
                            	// becomes 3 and the field shows "05-03-1992".
                            	int displayMonth = monthOfYear + 1;
                            	dateEditTxt.setText(new StringBuilder(String.format("%02d", dayOfMonth))
                                        .append("-").append(String.format("%02d", displayMonth)).append("-")
                                        .append(year));
                            	// The fields are written before isBirthdayValid and updSignupBtn
                            	// run, because both read them rather than the displayed text.
                            	day = dayOfMonth;
                                month = displayMonth;
                                SignupFragment.this.year = year;
                                isBirthdayValid();
                                updSignupBtn();
                            }
                        }, pickerYear, month-1, day);
                dpd.show();

            }
        });

		relativeLayout.findViewById(R.id.genderBody).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						setFieldsDown(genderEditTxt);
						genderEditTxt.performClick();
					}
				});

		genderEditTxt = (TextView) relativeLayout
				.findViewById(R.id.front_gender);
		genderEditTxt.setTypeface(FontHandler.getTFRoman());
		genderEditTxt.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		genderEditTxt.addTextChangedListener(signupBtnWatcher);
		genderEditTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFieldsDown(genderEditTxt);
				// The item order fixes the index that setGender receives: 0 is female and 1 is
				// male. The dialog always opens with female preselected, whatever the current
				// choice.
				final CharSequence[] items = {
						getString(R.string.front_gender_female),
						getString(R.string.front_gender_male) };
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(getString(R.string.front_gender_hint));
				builder.setSingleChoiceItems(items, 0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int item) {
								setGender(item);
								prompt.dismiss();
							}
						});
				// Dismissing the dialog, whether after a choice or by cancelling, leaves the
				// gender field as the highlighted one.
				builder.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setFieldsDown(genderEditTxt);
					}
				});
				prompt = builder.create();
				prompt.show();
			}
		});

		signupBtn = (Button) relativeLayout.findViewById(R.id.reg_btn);
		signupBtn.setTypeface(FontHandler.getTFBold());
		signupBtn.setOnClickListener(signupClick);

		TextView termsTxt = (TextView) relativeLayout
				.findViewById(R.id.termsTxt);
		termsTxt.setTypeface(FontHandler.getTFRoman());
		termsTxt.setOnClickListener(termsClick);

		TextView loginTxt = (TextView) relativeLayout
				.findViewById(R.id.loginTxt);
		loginTxt.setTypeface(FontHandler.getTFBold());
		loginTxt.setOnClickListener(loginClick);

		return relativeLayout;
	}

	private void setEmailTextFieldUp(boolean isUp){
		View bg = relativeLayout.findViewById(R.id.emailBg);
		bg.setBackgroundResource(isUp ? R.drawable.front_textfield_up : R.drawable.front_textfield_down);
	}

	private void setNameTextFieldUp(boolean isUp){
		View bg = relativeLayout.findViewById(R.id.nameBg);
		bg.setBackgroundResource(isUp ? R.drawable.front_textfield_up : R.drawable.front_textfield_down);
	}

	private void setPostTextFieldUp(boolean isUp){
		View bg = relativeLayout.findViewById(R.id.postBg);
		bg.setBackgroundResource(isUp ? R.drawable.front_textfield_up : R.drawable.front_textfield_down);
	}

	private void setBirthdayTextFieldUp(boolean isUp){
		View bg = relativeLayout.findViewById(R.id.dateBg);
		bg.setBackgroundResource(isUp ? R.drawable.front_textfield_up : R.drawable.front_textfield_down);
	}

	private void setGenderTextFieldUp(boolean isUp){
		View bg = relativeLayout.findViewById(R.id.genderBg);
		bg.setBackgroundResource(isUp ? R.drawable.front_textfield_up : R.drawable.front_textfield_down);
	}

	private void showKeyboard(EditText editTxt){
		InputMethodManager manager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.showSoftInput(editTxt, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Raises the background of the given field and lowers all the others. The three text inputs
	 * also take focus and open the soft keyboard. Date and gender take focus but close the
	 * keyboard, because they open dialogs instead. Passing any other view lowers every field.
	 */
	private void setFieldsDown(View nextFocused){
		if (emailEditTxt == nextFocused){
			setEmailTextFieldUp(true);
			emailEditTxt.requestFocus();
			showKeyboard(emailEditTxt);
		} else {
			setEmailTextFieldUp(false);
		}
		if (nameEditTxt == nextFocused){
			setNameTextFieldUp(true);
			nameEditTxt.requestFocus();
			showKeyboard(nameEditTxt);
		} else {
			setNameTextFieldUp(false);
		}
		if (postEditTxt == nextFocused){
			setPostTextFieldUp(true);
			postEditTxt.requestFocus();
			showKeyboard(postEditTxt);
		} else {
			setPostTextFieldUp(false);
		}
		if (dateEditTxt == nextFocused){
			setBirthdayTextFieldUp(true);
			dateEditTxt.requestFocus();
			hideKeyboard();
		} else {
			setBirthdayTextFieldUp(false);
		}
		if (genderEditTxt == nextFocused){
			setGenderTextFieldUp(true);
			genderEditTxt.requestFocus();
			hideKeyboard();
		} else {
			setGenderTextFieldUp(false);
		}
	}

	/**
	 * Shows the birthday as dd-MM-yyyy, so 7, 11, 1985 becomes "07-11-1985". The unset default, or
	 * any 1 January with a year up to 1900, shows the hint instead.
	 */
	private void setBirthdate(int day, int month, int year){
		if (day == 1 && month == 1 && year <= 1900) {
			dateEditTxt.setText(getString(R.string.front_date_hint));
        } else {
        	dateEditTxt.setText(new StringBuilder(String.format("%02d", day))
            .append("-").append(String.format("%02d", month)).append("-")
            .append(year));
        }
	}

	/**
	 * Maps a dialog index or stored gender to the code and label: 0 is female, 1 is male and -1
	 * resets to the hint. Any other value leaves the current gender as it is, but the button state
	 * is still recomputed.
	 */
	private void setGender(int item){
		switch (item) {
		case 0:
			sexChar = SEX_FEMALE;
			genderEditTxt.setText(getString(R.string.front_gender_female));
			break;
		case 1:
			sexChar = SEX_MALE;
			genderEditTxt
					.setText(getString(R.string.front_gender_male));
			break;
		case -1:
			sexChar = SEX_UNKOWN;
			genderEditTxt.setText(getString(R.string.front_gender_hint));
			break;
		}
		updSignupBtn();
	}

	
	/**
	 * The button is made unclickable while the form looks incomplete. When it is clicked, every
	 * check runs again so each faulty field shows its error. The loading dialog opened here is
	 * closed by whichever task branch ends the attempt.
	 */
	private OnClickListener signupClick = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (validationPassed()) {
				showLoadingDialog();
				proceedToPreregister();
			}
		}
	};

	private OnClickListener loginClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			getNaviCallback().navigateToLogin();
		}
	};

	private OnClickListener backClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			getNaviCallback().navigateToTest();
		}
	};

	private OnClickListener termsClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			getNaviCallback().navigateToTerms();
		}
	};

	/**
	 * Runs on every resume and overwrites the form with the last values held by the navigation
	 * callback. Each setText fires signupBtnWatcher, and setGender also recomputes the button, so
	 * the final updSignupBtn sees the complete restored state.
	 */
	@Override
	public void onResume() {

		super.onResume();

		States.REGISTRATION.notifyAnalytics();

		String email = getNaviCallback().getLastUsedEmail();
		emailEditTxt.setText(email);

		String name = getNaviCallback().getLastName();
		nameEditTxt.setText(name);

		day = getNaviCallback().getLastBirthdayDay();
		month = getNaviCallback().getLastBirthdayMonth();
		year = getNaviCallback().getLastBirthdayYear();
		setBirthdate(day, month, year);

		String post = getNaviCallback().getLastPlz();
		postEditTxt.setText(post);

		int gender = getNaviCallback().getLastGender();
		setGender(gender);
		updSignupBtn();

	}

	/**
	 * Only the three keyboard inputs are passed, since date and gender never open the keyboard.
	 */
	@Override
	public void hideKeyboard() {
		getNaviCallback().hideKeyboard(emailEditTxt, nameEditTxt, postEditTxt);
	}

	/**
	 * Second, server-side step of signup: checks the email again before registering. OK goes on to
	 * registration with the loading dialog still open. Every other status closes the dialog and
	 * shows its own message.
	 */
	private void proceedToPreregister() {
		PreregisterUserTask task = new PreregisterUserTask() {
			@Override
			protected void onProgressUpdate(PreregisterUserTask.TYPE... values) {
				super.onProgressUpdate(values);
				// Progress reports from the task: EMAIL marks the address as taken, and any other
				// type clears the email error.
				switch (values[0]) {
				case EMAIL:
					emailIcon.setImageResource(R.drawable.front_icon_letter_error);
					emailErrTxt.setText(R.string.reg_email_taken);
					emailErrTxt.setVisibility(View.VISIBLE);
					break;
				default:
					emailIcon.setImageResource(R.drawable.front_icon_letter);
					emailErrTxt.setVisibility(View.GONE);
					break;
				}
			}

			@Override
			protected void onPostExecute(RespStatus status) {
				super.onPostExecute(status);

				switch (status) {
				// The server gets the birthday as yyyy-MM-dd with zero padding, so year 1992,
				// month 3, day 5 gives "1992-03-05". The field itself shows dd-MM-yyyy.
				case OK:
					String birthday = new StringBuilder().append(year).append("-")
							.append(String.format("%02d", month)).append("-")
							.append(String.format("%02d", day)).toString();

					// Only German, English and French are passed on; any other device language,
					// for example "it", is sent as "de".
					String lang = Locale.getDefault().getLanguage().toLowerCase();

					String[] langs = { "de", "en", "fr" };
					if (!Arrays.asList(langs).contains(lang)) {
						lang = "de";
					}

					processRegistration(sexChar, getTxt(emailEditTxt),
							getTxt(nameEditTxt), getTxt(postEditTxt), birthday,
							lang);
					break;

				case TAKEN:
					closeLoadingDialog();
					emailIcon.setImageResource(R.drawable.front_icon_letter_error);
					emailErrTxt.setText(R.string.reg_email_taken);
					emailErrTxt.setVisibility(View.VISIBLE);
					String emailStr = emailEditTxt.getText().toString();
					usernameTakenQuery(emailStr);
					break;
					
				case GENERAL_ERROR:
					closeLoadingDialog();
					displayGenErrDlg();
					break;

				case NO_CONNECTION:
					closeLoadingDialog();
					displayNetErrDlg();
					break;

				// Statuses not listed above only close the loading dialog.
				default: closeLoadingDialog();
				}
			}
		};
		task.execute(getTxt(emailEditTxt));
	}

	/**
	 * Local email check through validate, which sets the icon and the format error message. The
	 * "taken" message comes only from the server replies elsewhere.
	 */
	private boolean isEmailValid() {
		boolean valid = false;
		String txt = getTxt(emailEditTxt);
		if (validate(txt)) {
			valid = true;
			emailIcon.setImageResource(R.drawable.front_icon_letter);
			emailErrTxt.setVisibility(View.GONE);
		} else {
			emailIcon.setImageResource(R.drawable.front_icon_letter_error);
			emailErrTxt.setText(R.string.reg_failed_email);
			emailErrTxt.setVisibility(View.VISIBLE);
		}
		return valid;
	}

	/**
	 * A name of at least one character passes; the error label keeps whatever text the layout gave
	 * it.
	 */
	private boolean isNameValid() {
		boolean valid = false;
		if (getTxt(nameEditTxt).length() < 1) {
			nameIcon.setImageResource(R.drawable.front_icon_name_error);
			nameErrTxt.setVisibility(View.VISIBLE);
		} else {
			nameIcon.setImageResource(R.drawable.front_icon_name);
			nameErrTxt.setVisibility(View.GONE);
			valid = true;
		}
		return valid;
	}

	private boolean isSexValid() {
		return sexChar != SEX_UNKOWN;
	}

	/**
	 * An unset birthday returns false without touching the icon or label, so no error shows before
	 * a date is picked. Any other date is rebuilt as an unpadded string such as "1992-3-5" and
	 * parsed. A parse failure shows the date error.
	 */
	private boolean isBirthdayValid() {
		boolean valid = false;
		try {
			if (day != 1 || month != 1 || year > 1900) {
		        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		        f.parse(new StringBuilder().append(year).append("-").append(month).append("-").append(day).toString());
				dateIcon.setImageResource(R.drawable.front_icon_date);
				dateErrTxt.setVisibility(View.GONE);
				valid = true;
			}
		} catch (Exception ex) {
			dateIcon.setImageResource(R.drawable.front_icon_date_error);
			dateErrTxt.setVisibility(View.VISIBLE);
		}
		return valid;
	}

	private boolean isGenderValid() {
		return sexChar != SEX_UNKOWN;
	}

	/**
	 * An empty postal code throws to reach the shared error branch; any non-empty text passes.
	 */
	private boolean isPlzValid() {
		boolean valid = false;
		try {

			if (getTxt(postEditTxt).length() < 1)
				throw new Exception();

			postIcon.setImageResource(R.drawable.front_icon_house);
			postErrTxt.setVisibility(View.GONE);
			valid = true;

		} catch (Exception ex) {
			postIcon.setImageResource(R.drawable.front_icon_house_error);
			postErrTxt.setVisibility(View.VISIBLE);
		}
		return valid;
	}

	/**
	 * Every check runs without stopping at the first failure, so each faulty field shows its error
	 * in the same pass.
	 */
	private boolean validationPassed() {
		boolean failed = false;
		if (!isEmailValid())
			failed = true;
		if (!isNameValid())
			failed = true;
		if (!isBirthdayValid())
			failed = true;
		if (!isSexValid())
			failed = true;
		if (!isPlzValid())
			failed = true;
		return !failed;
	}

	boolean isAlphanumeric(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c < 0x30 || (c >= 0x3a && c <= 0x40) || (c > 0x5a && c <= 0x60)
					|| c > 0x7a) {
				return false;
			}
		}
		return true;
	}

	public String getTxt(EditText editTxt) {
		return editTxt.getText().toString();
	}

	/**
	 * A field counts as invalid when its text is empty or its error label is showing. The label
	 * reflects the last validation run, not the current text.
	 */
	private boolean isNotValid(EditText editTxt, TextView errTxt) {
		return isVisible(errTxt) || editTxt.getText().toString().length() == 0;
	}

	private boolean isVisible(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	/**
	 * Decides whether the form looks complete, using cheap checks that mostly read the state left
	 * by earlier validation. Email, name and post are not revalidated here, so the button reflects
	 * their last check plus whether they are empty.
	 */
	private synchronized void updSignupBtn() {
		boolean emailOK = !isNotValid(emailEditTxt, emailErrTxt);
		boolean nameOK = !isNotValid(nameEditTxt, nameErrTxt);
		boolean postOK = !isNotValid(postEditTxt, postErrTxt);
		// Short-circuit order matters: while the date error is visible, isBirthdayValid is not
		// called. onDateSet therefore runs it before this check, so picking a corrected date
		// clears the label first.
		boolean dateOK = !isVisible(dateErrTxt) && isBirthdayValid();
		boolean genderOK = isGenderValid();

		if (emailOK && nameOK && postOK && dateOK && genderOK) {
			signupBtn
					.setBackgroundResource(R.drawable.front_signup_button);
			signupBtn.setClickable(true);
		} else {
			signupBtn.setBackgroundResource(R.drawable.front_login_button);
			signupBtn.setClickable(false);
		}
	}

	/**
	 * Attached to every field, including the date and gender labels, so any text change recomputes
	 * the button state.
	 */
	private TextWatcher signupBtnWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updSignupBtn();
		}
	};

	/**
	 * Third step of signup, reached only after preregistration returns OK. The arguments are
	 * passed to the task in the order email, name, plz, birthday, gender, lang.
	 */
	private synchronized void processRegistration(final String gender,
			final String email, final String name, final String plz,
			final String birthday, final String lang) {
		if (!regInProgress) {
			regInProgress = true;
			new RegisterUserTask() {
				@Override
				protected void onProgressUpdate(Integer... values) {
					super.onProgressUpdate(values);
					// Progress codes from the register task flag single fields: 0 is email, 1 is
					// name, 2 is post and 3 is the birthday. Other codes are ignored.
					switch (values[0]) {
					case 0:
						emailIcon.setImageResource(R.drawable.front_icon_letter_error);
						emailErrTxt.setText(R.string.reg_failed_email);
						emailErrTxt.setVisibility(View.VISIBLE);
						break;
					case 1:
						nameIcon.setImageResource(R.drawable.front_icon_name_error);
						nameErrTxt.setVisibility(View.VISIBLE);
						break;
					case 2:
						postIcon.setImageResource(R.drawable.front_icon_house_error);
						postErrTxt.setVisibility(View.VISIBLE);
						break;
					case 3:
						dateIcon.setImageResource(R.drawable.front_icon_date_error);
						dateErrTxt.setVisibility(View.VISIBLE);
						break;
					}
				}
	
				@Override
				protected void onPostExecute(RespStatus result) {
					super.onPostExecute(result);
					// On success the form values are stored only after streams have loaded, just
					// before moving to the post-signup screen.
					if (result == RespStatus.OK) {
						getNaviCallback().loadStreams(
								new StreamsCallback() {
									@Override
									public void onCompleted() {
										regInProgress = false;
										getNaviCallback().setLastUsedEmail(email);
										getNaviCallback().setLastName(name);
										// Stored as a dialog index so setGender can restore it on
										// resume. Any code other than female is stored as 1, which
										// is male.
										getNaviCallback().setLastGender(
												gender.equals(SEX_FEMALE) ? 0 : 1);
										getNaviCallback().setLastLang(lang);
										getNaviCallback().setLastPlz(plz);
										getNaviCallback().setLastBirthday(year, month, day);
										getNaviCallback().navigateToSignupPost();
									}
								});
					} else if (result == RespStatus.FAILED) {
						regInProgress = false;
						closeLoadingDialog();
						// a screen that was left shows no toast
						if (getActivity() != null) {
							Toast.makeText(getActivity(), R.string.reg_failed,
									Toast.LENGTH_LONG).show();
						}
					} else if (result == RespStatus.ERROR) {
						regInProgress = false;
						closeLoadingDialog();
					} else if (result == RespStatus.NO_CONNECTION) {
						regInProgress = false;
						closeLoadingDialog();
						displayNetErrDlg();
					} else {
						regInProgress = false;
						closeLoadingDialog();
						displayGenErrDlg();
					}
				}
			}.execute(email, name, plz, birthday, gender, lang);
		}
	}

	/**
	 * Asks whether to log in with an address that is already registered. "%@" in the message
	 * resource is replaced by the email. The positive button opens login, and the negative one
	 * only closes the dialog.
	 */
	protected void usernameTakenQuery(final String email) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					getNaviCallback().navigateToLogin();
					break;
				}
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.front_signup_username_query).replace("%@", email))
		.setPositiveButton(R.string.front_signup_btn_login, dialogClickListener)
		.setNegativeButton(R.string.front_signup_btn_cancel, dialogClickListener).show();
	}
}
