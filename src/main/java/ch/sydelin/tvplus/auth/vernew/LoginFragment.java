/*
 * Drives the email-and-password login screen shown inside FrontActivity. A text watcher enables
 * the sign-in button once the email is longer than 3 characters and the password longer than 2.
 * Clicking it shows the loading dialog and calls processAuth, which starts a GetUserTask unless a
 * request is already running. The task's status comes back in onResult: OK loads streams and then
 * opens the video activity, while failures clear the in-progress flag, close the dialog and show
 * an error. On a first start the fragment instead looks up a uid left by an earlier installation
 * and, if one exists, authenticates with null credentials.
 */
package ch.sydelin.tvplus.auth.vernew;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class LoginFragment extends FrontFragment implements GetUserListener {
    /**
     * Root view inflated in onCreateView; the focus listener looks up the field backgrounds inside
     * it.
     */
    private RelativeLayout relativeLayout;

    private EditText emailEditTxt;

    private EditText passEditTxt;
    private TextView emailErrTxt;
    private TextView passErrTxt;
    private ImageView emailIcon;
    private ImageView passIcon;

    private Button authBtn;

    private Logger logger = LoggerFactory.getLogger(getClass());

    private final UserProfile profile = UserProfile.getInstance();

    // guards against concurrent auth requests
    private static boolean authInProgress;

    private final PrefsHandler prefs = PrefsHandler.getInstance();


    public LoginFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        relativeLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_front_login, container, false);

        // A tap anywhere on the background outside the fields hides the keyboard.
        relativeLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                hideKeyboard();
            }
        });

        // back button
        ImageView backButton = (ImageView) this.relativeLayout.findViewById(R.id.backButton);
        backButton.setOnClickListener(backClick);

        // header
        TextView headerTxt = (TextView) this.relativeLayout.findViewById(R.id.headerTxt);
        headerTxt.setTypeface(FontHandler.getTFBold());

        // emailtxt
        this.relativeLayout.findViewById(R.id.emailBody).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the area around a field moves focus into it; the password body below
                // works the same way.
                emailEditTxt.requestFocus();
            }
        });

        this.emailEditTxt = (EditText) this.relativeLayout.findViewById(R.id.front_email);
        this.emailEditTxt.setTypeface(FontHandler.getTFRoman());
        this.emailEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Both fields share one focus listener and one text watcher, so a change in either field
        // updates the error state and the button.
        this.emailEditTxt.setOnFocusChangeListener(editTextFocusListener);
        this.emailEditTxt.addTextChangedListener(txtValidator);
        this.emailErrTxt = (TextView) this.relativeLayout.findViewById(R.id.front_email_err);
        this.emailErrTxt.setTypeface(FontHandler.getTFRoman());
        this.emailIcon = (ImageView) this.relativeLayout.findViewById(R.id.email_icon);

        // passwordtxt
        this.relativeLayout.findViewById(R.id.passwordBody).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                passEditTxt.requestFocus();
            }
        });

        this.passEditTxt = (EditText) this.relativeLayout.findViewById(R.id.front_password);
        this.passEditTxt.setTypeface(FontHandler.getTFRoman());
        this.passEditTxt.setOnFocusChangeListener(editTextFocusListener);
        this.passEditTxt.addTextChangedListener(txtValidator);
        this.passErrTxt = (TextView) this.relativeLayout.findViewById(R.id.front_pass_err);
        this.passErrTxt.setTypeface(FontHandler.getTFRoman());
        this.passIcon = (ImageView) this.relativeLayout.findViewById(R.id.password_icon);

        // password request
        TextView passwordReq = (TextView) this.relativeLayout.findViewById(R.id.passwdRequest);
        passwordReq.setTypeface(FontHandler.getTFBold());
        passwordReq.setOnClickListener(passwordClick);

        // signup button
        TextView signUpTxt = (TextView) this.relativeLayout.findViewById(R.id.signUpTxt);
        signUpTxt.setTypeface(FontHandler.getTFBold());
        signUpTxt.setOnClickListener(signupClick);

        // sign-in button
        authBtn = (Button) this.relativeLayout.findViewById(R.id.auth_btn);
        authBtn.setTypeface(FontHandler.getTFBold());
        // After this, whether the button can be clicked is controlled only by txtValidator, and
        // only once some text changes.
        authBtn.setOnClickListener(authClick);

        return this.relativeLayout;
    }

    /**
     * setup focus listener
     */
    private View.OnFocusChangeListener editTextFocusListener = new View.OnFocusChangeListener() {
        @Override
        public synchronized void onFocusChange(View v, boolean hasFocus) {
            View background = null;
            // The field is matched by reference; a view that is neither field leaves every
            // background unchanged.
            if (v == emailEditTxt) {
                background = relativeLayout.findViewById(R.id.emailBg);
            } else if (v == passEditTxt) {
                background = relativeLayout.findViewById(R.id.passwordBg);
            }
            if (background != null) {
                // The focused field gets the "up" background and a field that loses focus gets the
                // "down" one.
                background.setBackgroundResource(hasFocus ?
                        R.drawable.front_textfield_up : R.drawable.front_textfield_down);
            }
        }
    };

    /**
     * setup textwatcher
     */
    private TextWatcher txtValidator = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit in either field hides the error markers from a failed login.
            reportUserNotFound(false); // clear error state

            // enable auth button only for long enough email and password
            if (emailEditTxt.getText().length() > 3 && passEditTxt.getText().length() > 2) {
                authBtn.setBackgroundResource(R.drawable.front_signup_button);
                authBtn.setClickable(true);

            } else {
                authBtn.setBackgroundResource(R.drawable.front_login_button);
                authBtn.setClickable(false);
            }
        }
    };

    /**
     * setup password click
     */
    private OnClickListener passwordClick = new OnClickListener() {

        public void onClick(View v) {
            // The typed email is stored in the activity before navigating, so it is still
            // available through getLastUsedEmail after this fragment is replaced.
            getNaviCallback().setLastUsedEmail(emailEditTxt.getText().toString());
            getNaviCallback().navigateToPassword();
        }
    };

    /**
     * setup back click
     */
    private OnClickListener backClick = new OnClickListener() {

        public void onClick(View v) {
            getNaviCallback().navigateToTest();
        }
    };

    /**
     * setup sign up click
     */
    private OnClickListener signupClick = new OnClickListener() {

        public void onClick(View v) {
            getNaviCallback().navigateToSignup();
        }
    };

    /**
     * setup authentication click
     */
    private OnClickListener authClick = new OnClickListener() {

        public void onClick(View v) {
            // The dialog is shown before processAuth; if a request is already running, processAuth
            // starts nothing and the dialog from that request stays open.
            showLoadingDialog();
            String loginStr = emailEditTxt.getText().toString();
            String passStr = passEditTxt.getText().toString();
            processAuth(loginStr, passStr);
        }
    };

    /**
     * This states when fragment starts or restart
     */
    @Override
    public void onStart() {
        super.onStart();

        // The flag is handled only once: it is cleared, and then the old credentials are tried.
        if (prefs.isFirstStart()) {
            prefs.setFirstStart();
            startWithOldCredentials();
        }
    }

    /**
     * Notify analytics
     */
    @Override
    public void onResume() {
        super.onResume();

        States.LOGIN.notifyAnalytics();
    }

    /**
     * Hide keyboard
     */
    @Override
    public void hideKeyboard() {
        getNaviCallback().hideKeyboard(this.emailEditTxt, this.passEditTxt);
    }

    /**
     * Tries to authenticate with the uid left by a previous installation
     */
    public void startWithOldCredentials() {
        new AsyncTaskEx<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Both background work and result handling lock on the fragment, the same monitor
                // that the synchronized processAuth uses.
                synchronized (LoginFragment.this) {
                    try {

                        UpgradeManager upgradeMgr = new UpgradeManager();
                        String uid = upgradeMgr.getPreviousUid();
                        // The uid goes into the profile even when it is null.
                        profile.setUID(uid);

                        upgradeMgr.close();

                        if (uid != null)
                            return true;
                    } catch (Exception e) {
                        logger.error("Error at the first launch", e);
                    }
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                synchronized (LoginFragment.this) {
                    super.onPostExecute(result);

                    if (result)
                        processAuth(null, null);
                    else
                        closeLoadingDialog();
                }

            }

        }.execute();
    }

    /**
     * This states show the callback status (result)
     *
     * @param result status (result)
     */
    @Override
    public void onResult(RespStatus result) {
        switch (result) {
            case OK: {
                // On OK the in-progress flag stays set and the dialog stays open until streams are
                // loaded; only then is the flag cleared and MainActivity started.
                getNaviCallback().loadStreams(new StreamsLoader.StreamsCallback() {
                    @Override
                    public void onCompleted() {
                        authInProgress = false;
                        getNaviCallback().navigateToVideoActivity();
                    }
                });
                break;
            }
            case FAILED:
            // FAILED and USER_NOT_FOUND are handled the same way: the flag is cleared, the error
            // markers are shown and a toast is displayed.
            case USER_NOT_FOUND: {
                authInProgress = false;
                closeLoadingDialog();
                reportUserNotFound(true);
                // a screen that was left shows no toast
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.auth_failed, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case NO_CONNECTION: {
                // Each error case clears the flag before closing the dialog, so the next click can
                // start a new request.
                authInProgress = false;
                closeLoadingDialog();
                displayNetErrDlg();
                break;
            }
            case GENERAL_ERROR: {
                authInProgress = false;
                closeLoadingDialog();
                displayGenErrDlg();
                break;
            }
            default: {
                closeLoadingDialog();
            }
        }
    }

    /**
     * This states when user is not found
     *
     * @param visible (bool)
     */
    private void reportUserNotFound(boolean visible) {
        // GONE is used instead of INVISIBLE, so the hidden error texts take no layout space.
        int visibleState = visible ? View.VISIBLE : View.GONE;

        this.emailErrTxt.setVisibility(visibleState);
        this.passErrTxt.setVisibility(visibleState);

        // The icons switch between their normal and error drawables together with the error texts.
        this.emailIcon.setImageResource(
                visible ? R.drawable.front_icon_letter_error : R.drawable.front_icon_letter);
        this.passIcon.setImageResource(
                visible ? R.drawable.front_icon_lock_error : R.drawable.front_icon_lock);
    }

    /**
     * This states process authentication
     *
     * @param login
     * @param pass
     */
    public synchronized void processAuth(String login, String pass) {
        // The keyboard is hidden on every call, even when the request is not started.
        hideKeyboard();

        // authInProgress is static, so the lock is shared by all LoginFragment instances; a new
        // instance created by navigateToLogin still sees a request started by an earlier one.
        if (!authInProgress) {
            authInProgress = true;

            // This fragment is the task's listener, so its result arrives in onResult; login and
            // pass are passed as the task's varargs.
            new GetUserTask(this).execute(login, pass);
        }
    }
}
