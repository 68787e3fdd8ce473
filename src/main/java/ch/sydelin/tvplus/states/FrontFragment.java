/*
 * Base class for front screens. It passes navigation, the loading dialog and error dialogs on to a
 * FrontNavigationCallback set through setNaviCallback. onStart marks the trial as not running, and
 * onPause and onStop hide the keyboard and close the loading dialog. The callback must be set
 * before the fragment pauses or stops, or before backClick fires, because these methods call it
 * without a null check.
 */
package ch.sydelin.tvplus.states;

import android.app.Fragment;
import android.view.View;

import ch.sydelin.tvplus.model.FrontNavigationCallback;
import ch.sydelin.tvplus.utils.TrialState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FrontFragment extends Fragment {

    /**
     * The check ignores case and needs a top-level part of 2 to 6 letters after the last dot.
     */
    private static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    private FrontNavigationCallback naviCallback;

    public void setNaviCallback(FrontNavigationCallback naviCallback) {
        this.naviCallback = naviCallback;

    }

    protected View.OnClickListener backClick;

    public FrontFragment(){
        // The callback is fetched at click time, so a callback set after construction is still
        // used.
        backClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNaviCallback().navigateToLogin();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        TrialState.newInstance().setTrialRunning(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        closeLoadingDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
        closeLoadingDialog();
    }

    protected abstract void hideKeyboard();

    protected FrontNavigationCallback getNaviCallback() {
        return naviCallback;
    }

    protected void showLoadingDialog() {
        getNaviCallback().showLoadingDialog();
    }

    protected void closeLoadingDialog() {
        getNaviCallback().closeLoadingDialog();
    }

    protected void displayNetErrDlg() {
        getNaviCallback().displayNetErrDlg();
    }

    protected void displayGenErrDlg() {
        getNaviCallback().displayGenErrDlg();
    }

    /**
     * Validate email with regular expression
     *
     * @param emailStr email string for validation
     * @return true valid email, otherwise false
     */
    protected static boolean validate(String emailStr) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
        // Because the pattern is anchored with ^ and $, find() only succeeds if the whole string
        // matches. A null emailStr makes matcher() throw NullPointerException.
        return matcher.find();
    }
}
