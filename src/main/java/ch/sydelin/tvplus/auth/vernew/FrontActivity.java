/*
 * Runs the sign-in and sign-up flow as a series of fragments that take turns in R.id.subcontent,
 * starting with the test fragment. Each fragment gets this activity as its FrontNavigationCallback
 * and uses it to switch screens, show and close one shared progress dialog, hide the keyboard,
 * show error dialogs and load streams. Form values such as email, name, gender, language, postal
 * code and birthday are kept in activity fields, so they outlive the fragment that set them. On
 * every start the activity shows the loading dialog and loads configuration: on a first start it
 * loads the bundled asset config and then the remote one, otherwise only the remote one.
 */
package ch.sydelin.tvplus.auth.vernew;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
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
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.model.FrontNavigationCallback;
import ch.sydelin.tvplus.model.TVItemListener;
import ch.sydelin.tvplus.tasks.ConfigAsyncTask;
import ch.sydelin.tvplus.tasks.StreamsLoader;
import ch.sydelin.tvplus.utils.AlertDialog;
import ch.sydelin.tvplus.utils.UserProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrontActivity extends Activity implements FrontNavigationCallback {
    private InputMethodManager inputMethodManager;

    /**
     * The single progress dialog used by showLoadingDialog and closeLoadingDialog; a new instance
     * replaces it each time one is shown.
     */
    private ProgressDialog dialog;

    /**
     * Values entered in one fragment are kept here because fragments are replaced, not stacked;
     * the strings are empty until a setter runs.
     */
    private String lastUsedEmail = "";

    private String lastUsedName = "";

    /**
     * Stays -1 until setLastGender is called.
     */
    private int lastUsedGender = -1;

    private String lastUsedLang = "";

    private String lastUsedPlz = "";

    /**
     * The birthday reads as year 1900, month 1, day 1 until setLastBirthday is called.
     */
    private int lastYear = 1900;

    private int lastMonth = 1;

    private int lastDay = 1;

    private final PrefsHandler prefs = PrefsHandler.getInstance();

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_front);

        // Stored once here and used by hideKeyboard for each EditText passed to it.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // The test fragment is the first one shown; later screens are reached only through the
        // navigateTo* callbacks.
        navigateToTest();
    }

    /**
     * Loads an available streams from the service
     *
     * @param preloadListener Completion callback
     */
    @Override
    public void loadStreams(StreamsLoader.StreamsCallback preloadListener) {
        StreamsLoader loader = new StreamsLoader();
        // Each call creates a new loader, and completion is reported through preloadListener;
        // LoginFragment uses it to move on after a successful login.
        loader.start(preloadListener, null, TVItemListener.INPUT_TYPE.REMOTE);
    }

    /**
     * Display progress dialog
     */
    @Override
    public synchronized void showLoadingDialog() {
        // A new dialog is created only when none is showing, so repeated calls from fragments and
        // onStart don't stack dialogs; a dialog that was cancelled or dismissed gets replaced.
        if (dialog == null || !dialog.isShowing()) {
            dialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
            // Each new dialog is dismissed after 20000 ms (20 s), even if closeLoadingDialog is
            // never reached, for example when a config callback never fires.
            timerDelayRemoveDialog(20000, dialog);
        }
    }

    /**
     * Close progress dialog
     */
    @Override
    public synchronized void closeLoadingDialog() {
        // Does nothing when no dialog was ever shown (null) or it is already closed, so lifecycle
        // methods and callbacks can all call it without checking.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * init test fragment
     *
     * @return
     */
    protected Fragment getFragmentTest() {
        // Each getFragment* method builds a new fragment instance and gives it this activity as
        // its navigation callback, so the state of an earlier instance is never reused.
        final TestFragment tFragment = new TestFragment();
        tFragment.setNaviCallback(this);
        return tFragment;
    }

    /**
     * init login fragment
     *
     * @return
     */
    protected Fragment getFragmentLogin() {
        final LoginFragment tFragment = new LoginFragment();
        tFragment.setNaviCallback(this);

        return tFragment;
    }

    /**
     * init signUp Post fragment
     *
     * @return
     */
    protected Fragment getFragmentSignupPost() {
        final SignupPostFragment tFragment = new SignupPostFragment();
        tFragment.setNaviCallback(this);

        return tFragment;
    }

    /**
     * init signupFragment
     */
    protected Fragment getFragmentSignup() {
        final SignupFragment tFragment = new SignupFragment();
        tFragment.setNaviCallback(this);

        return tFragment;
    }

    /**
     * init termsFrgament
     *
     * @return
     */
    protected Fragment getFragmentTerms() {
        final TermsFragment tFragment = new TermsFragment();
        tFragment.setNaviCallback(this);

        return tFragment;
    }

    /**
     * init passwordFragment
     *
     * @return
     */
    protected Fragment getFragmentPassword() {
        final PasswordFragment tFragment = new PasswordFragment();
        tFragment.setNaviCallback(this);

        return tFragment;
    }

    /**
     * Send analytics data
     */
    @Override
    public void onResume() {
        super.onResume();

        UserProfile profile = UserProfile.getInstance();
        // The profile's age, premium flag and sex are passed to analytics before notifyStarted is
        // called.
        AnalyticsReceiver.updateDimensions(
                profile.getAgeInt(),
                profile.isPremium(),
                profile.getSex()
        );
        AnalyticsReceiver.notifyStarted();
    }

    /**
     * Close progress dialog and hide soft keyboard
     */
    @Override
    public void onPause() {
        // Closes the dialog so it does not outlive the visible screen; hideKeyboard gets no
        // EditTexts here, so only the window's soft input mode is changed.
        closeLoadingDialog();
        hideKeyboard();
        super.onPause();
    }

    /**
     * Close a dlg with delay
     * @param time delay
     * @param d dialog
     */
    protected void timerDelayRemoveDialog(long time, final Dialog d) {
        // new Handler() binds to the looper of the calling thread, so this must run on a thread
        // with a looper. The Runnable dismisses the dialog captured as d, not the field, so a
        // dialog created later is left alone.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (d != null)
                    d.dismiss();
            }
        }, time);
    }

    /**
     * Hide soft keyboard for desired edittexts
     *
     * @param components editTexts assigned to keyboard
     */
    @Override
    public void hideKeyboard(EditText... components) {
        // A failure for one field is swallowed, so the remaining fields and the window mode below
        // are still handled.
        for (EditText c : components) {
            try {
                inputMethodManager.hideSoftInputFromWindow(c.getWindowToken(), 0);
            } catch (Exception e) {
                // nothing to do
            }
        }

        try {
            // After the listed fields, the whole window is told to keep the soft keyboard hidden.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
            // nothing to do
        }
    }

    /**
     * Display network error dialog, unless the screen is finishing
     */
    @Override
    public void displayNetErrDlg() {
        // a screen that was left shows no dialog
        if (isFinishing()) {
            return;
        }
        String dlgTitle = getString(R.string.error);
        String dlgMsg = getString(R.string.no_internet_available);
        // The dialog gets a single OK button; displayGenErrDlg builds its dialog the same way,
        // with only a different message.
        int[] dlgBtns = new int[]{android.R.string.ok};
        AlertDialog.displayDialog(this, dlgTitle, dlgMsg, dlgBtns).show();
    }

    /**
     * Display general error dialog, unless the screen is finishing
     */
    @Override
    public void displayGenErrDlg() {
        // a screen that was left shows no dialog
        if (isFinishing()) {
            return;
        }
        String dlgTitle = getString(R.string.error);
        String dlgMsg = getString(R.string.reg_failed);
        int[] dlgBtns = new int[]{android.R.string.ok};
        AlertDialog.displayDialog(this, dlgTitle, dlgMsg, dlgBtns).show();
    }

    /**
     * Catch hardware keys pressed and take necessary actions accordingly
     *
     * @param keyCode key id
     * @param event event
     * @return true if event was processed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only HOME stops analytics here; every key event, handled or not, is still passed to
        // super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME: {
                    stopAnalytics();
                    break;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected synchronized void onStop() {
        // Also closes the dialog when the activity stops; this is synchronized on the same monitor
        // as showLoadingDialog and closeLoadingDialog.
        closeLoadingDialog();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back stops analytics, finishes this activity and moves the whole task to the back.
        super.onBackPressed();
        stopAnalytics();
        finish();
        moveTaskToBack(true);
    }

    private void stopAnalytics() {
        AnalyticsReceiver.notifyStopped();
    }

    /**
     * navigate to videoActivity
     */
    @Override
    public final void navigateToVideoActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity in the task; this
        // activity itself is not finished here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    @Override
    public void navigateToLogin() {
        navigate(getFragmentLogin());
    }

    @Override
    public void navigateToSignupPost() {
        navigate(getFragmentSignupPost());
    }

    /**
     * navigate to Terms and Conditions - fragment
     */
    @Override
    public void navigateToTerms() {
        navigate(getFragmentTerms());
    }

    /**
     * navigate to password - fragment
     */
    @Override
    public void navigateToPassword() {
        navigate(getFragmentPassword());
    }

    /**
     * navigate to test - fragment
     */
    @Override
    public void navigateToTest() {
        navigate(getFragmentTest());
    }

    /**
     * navigate to signup fragment
     */
    @Override
    public void navigateToSignup() {
        navigate(getFragmentSignup());
    }

    /**
     * Replaces the current sub-content fragment
     * @param fragment
     */
    private void navigate(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces whatever fragment occupies R.id.subcontent. Nothing is added to the back stack,
        // so Back leaves the activity instead of returning to the previous fragment.
        fragmentTransaction.replace(R.id.subcontent, fragment);
        // commitAllowingStateLoss lets the async callbacks navigate even after the activity state
        // has been saved, which commit() would reject with an IllegalStateException.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Shown on every start; it is closed by the remote config callback or by the exception
        // path below.
        showLoadingDialog();

        // LoginFragment.onStart calls setFirstStart when this flag is set.
        if (prefs.isFirstStart()) {
            try {
                String confName = getString(R.string.config_name);
                (new ConfigAsyncTask(getAssets().open(confName), false, new ConfigAsyncTask.ConfigCallback() {
                    @Override
                    public void onResult(boolean success) {
                        loadRemoteConfig(new ConfigAsyncTask.ConfigCallback() {
                            @Override
                            public void onResult(boolean success) {
                                closeLoadingDialog();
                            }
                        });
                    }
                })).execute();
            } catch (Exception e) {
                // If opening or starting the asset config throws, the remote load is skipped and
                // the dialog is closed at once.
                logger.error("Error at the first launch", e);
                closeLoadingDialog();
            }
        } else {
            loadRemoteConfig(new ConfigAsyncTask.ConfigCallback() {
                @Override
                public void onResult(boolean success) {
                    closeLoadingDialog();
                }
            });
        }
    }

    private void loadRemoteConfig(ConfigAsyncTask.ConfigCallback callback) {
        // The URL is the CONFIG_URL string followed by the package name and ".json"; for a package
        // named a.b it ends in "a.b.json".
        String configUrl = getString(R.string.CONFIG_URL) + getPackageName() + ".json";
        (new ConfigAsyncTask(configUrl, true, callback)).execute();
    }

    @Override
    public void setLastUsedEmail(String lastUsedEmail) {
        this.lastUsedEmail = lastUsedEmail;
    }

    @Override
    public String getLastUsedEmail() {
        return lastUsedEmail;
    }


    @Override
    public void setLastName(String name) {
        lastUsedName = name;
    }


    @Override
    public String getLastName() {
        return lastUsedName;
    }

    @Override
    public void setLastGender(int gender) {
        lastUsedGender = gender;
    }

    @Override
    public int getLastGender() {
        return lastUsedGender;
    }

    @Override
    public void setLastLang(String lang) {
        lastUsedLang = lang;
    }

    @Override
    public String getLastLang() {
        return lastUsedLang;
    }

    @Override
    public void setLastPlz(String plz) {
        lastUsedPlz = plz;
    }

    @Override
    public String getLastPlz() {
        return lastUsedPlz;
    }

    /**
     * Year, month and day are always replaced together and stored exactly as given, with no
     * checks.
     */
    @Override
    public void setLastBirthday(int year, int month, int day) {
        lastYear = year;
        lastMonth = month;
        lastDay = day;
    }

    @Override
    public int getLastBirthdayYear() {
        return lastYear;
    }

    @Override
    public int getLastBirthdayMonth() {
        return lastMonth;
    }

    @Override
    public int getLastBirthdayDay() {
        return lastDay;
    }
}
