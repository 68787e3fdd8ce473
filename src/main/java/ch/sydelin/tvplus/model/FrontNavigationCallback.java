/*
 * Callback contract through which front-end screens ask their host to show or close a loading
 * dialog, show network or general error dialogs, navigate to other screens, remember the last
 * values entered for language, Plz, name, email, birthday and gender, hide the keyboard and load
 * streams.
 */
package ch.sydelin.tvplus.model;

import android.widget.EditText;

import ch.sydelin.tvplus.tasks.StreamsLoader;

public interface FrontNavigationCallback {

    void showLoadingDialog();
    void closeLoadingDialog();
    void displayNetErrDlg();
    void displayGenErrDlg();

    void navigateToLogin();
    void navigateToSignup();
    void navigateToSignupPost();
    void navigateToPassword();
    void navigateToTerms();
    void navigateToVideoActivity();
    void navigateToTest();
    void setLastLang(String lang);
    String getLastLang();
    void setLastPlz(String plz);
    String getLastPlz();
    void setLastName(String name);
    String getLastName();

    String getLastUsedEmail();
    void setLastUsedEmail(String email);

    /**
     * The birthday is stored as three separate ints and read back one field at a time through the
     * three getters below.
     */
    void setLastBirthday(int day, int month, int year);
    int getLastBirthdayDay();
    int getLastBirthdayMonth();
    int getLastBirthdayYear();

    void setLastGender(int resIdx);
    int getLastGender();

    /**
     * Varargs, so any number of input fields, including none, can be passed.
     */
    void hideKeyboard(EditText... ets);

    /**
     * Results arrive through the given callback rather than as a return value.
     */
    void loadStreams(StreamsLoader.StreamsCallback callback);
}
