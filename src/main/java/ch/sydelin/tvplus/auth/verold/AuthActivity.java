/*
 * Login screen. onCreate binds the views and sets their fonts. Each onStart loads configuration
 * behind a progress dialog: on first start the bundled asset comes first, then the remote file,
 * otherwise the remote file alone. onStart also wires the buttons, and on first start it marks
 * that start done and tries to reuse a UID from an earlier install. processAuth starts a
 * GetUserTask guarded by the static authInProgress flag. onResult handles the returned status: OK
 * loads streams and then opens the video activity, and the error statuses clear the flag, close
 * the dialog and show a message. Several methods are synchronized on the activity, and the upgrade
 * task locks the same monitor.
 */
package ch.sydelin.tvplus.auth.verold;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.UpgradeManager;
import ch.sydelin.tvplus.model.RespStatus;
import ch.sydelin.tvplus.tasks.ConfigAsyncTask;
import ch.sydelin.tvplus.tasks.StreamsLoader;
import ch.sydelin.tvplus.tasks.settings.GetUserListener;
import ch.sydelin.tvplus.tasks.settings.GetUserTask;
import ch.sydelin.tvplus.utils.AlertDialog;
import ch.sydelin.tvplus.utils.AsyncTaskEx;
import ch.sydelin.tvplus.utils.FontHandler;
import ch.sydelin.tvplus.utils.States;
import ch.sydelin.tvplus.utils.UserProfile;
import ch.sydelin.tvplus.utils.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthActivity extends BaseInitActivity implements GetUserListener {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private EditText loginEditTxt;
	private EditText passEditTxt;
	private Button loginBtn;
	private ProgressDialog dialog;
	private TextView headerTxt;
	private TextView regQuestionTxt;
	
	private Button registerBtn;
	private TextView remindPasswd;


	private final UserProfile profile = UserProfile.getInstance();
	private final PrefsHandler prefs = PrefsHandler.getInstance();

	/**
	 * Static, so the guard holds across activity instances. processAuth sets it, and onResult
	 * clears it for OK (after streams load), FAILED, USER_NOT_FOUND, NO_CONNECTION and
	 * GENERAL_ERROR.
	 */
	private static boolean authInProgress = false;
	
    @Override
	protected synchronized void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_auth);

		// init views
    	final RelativeLayout authBg = (RelativeLayout) findViewById(R.id.auth_background);
    	// Tapping the background closes the soft keyboard for both fields.
    	authBg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hideKeyboard();				
			}
		});
		regQuestionTxt = (TextView)findViewById(R.id.register_qustion);
		regQuestionTxt.setTypeface(FontHandler.getTFBold());
		headerTxt = (TextView) findViewById(R.id.headerText);
		headerTxt.setTypeface(FontHandler.getTFBold());
		

		// login
		loginEditTxt = (EditText) findViewById(R.id.auth_username);
	    loginEditTxt.setTypeface(FontHandler.getTFRoman());
	    loginEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    
		passEditTxt = (EditText) findViewById(R.id.auth_password);
		passEditTxt.setTypeface(FontHandler.getTFRoman());
		
		loginBtn = (Button)findViewById(R.id.auth_btn);
		loginBtn.setTypeface(FontHandler.getTFBold());		
		
		// registration
		registerBtn = (Button)findViewById(R.id.registerBtn);
		registerBtn.setTypeface(FontHandler.getTFBold());
		
		remindPasswd = (TextView)findViewById(R.id.forgotten_passwd);
		remindPasswd.setTypeface(FontHandler.getTFRoman());
    }

	/**
	 * The dialog opened here is closed in the final callback of each path, or in the catch block.
	 * On first start the remote load follows the asset load whatever the asset result was.
	 */
	private void loadConfig() {
		showLoadingDialog();
        if (prefs.isFirstStart()) {
            try {
                final String confName = getString(R.string.config_name);
                // getAssets().open can throw before the task starts; the catch then logs and
                // closes the dialog.
                new ConfigAsyncTask(getAssets().open(confName), false, new ConfigAsyncTask.ConfigCallback()
                {
                    @Override
                    public void onResult(boolean success) {
                        loadRemoteConfig(new ConfigAsyncTask.ConfigCallback()
                        {
                            @Override
                            public void onResult(boolean success) {
                                closeLoadingDialog();
                            }
                        });
                    }
                }).execute();
            } catch (Exception e) {
                logger.error("Error at the first launch", e);
                closeLoadingDialog();
            }
        } else {
            loadRemoteConfig(new ConfigAsyncTask.ConfigCallback()
            {
                @Override
                public void onResult(boolean success) {
                    closeLoadingDialog();
                }
            });
        }
	}

	private void loadRemoteConfig(ConfigAsyncTask.ConfigCallback callback) {
        // The URL is the CONFIG_URL string, then the package name, then ".json"; for a package a.b
        // it ends in "a.b.json".
        final String configUrl = new StringBuilder(getString(R.string.CONFIG_URL))
                .append(getPackageName()).append(".json").toString();
        new ConfigAsyncTask(configUrl, true, callback).execute();
	}

	@Override
    public synchronized void onStart() {
    	super.onStart();

    	// This runs on every start, so returning to the screen reloads the remote config.
    	loadConfig();
    	// --- setup buttons actions ------------------------------------------
    	
        // auth button
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before the credentials are sent. onResult closes it on the error statuses,
                // and on OK the app moves on to the video activity.
                showLoadingDialog();
                final String loginStr = loginEditTxt.getText().toString();
                final String passStr = passEditTxt.getText().toString();
                processAuth(loginStr, passStr);
            }
        });
    	
        // register button
        registerBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// The Sydelin theme opens the registration URL in a browser. Other themes use
    			// RegActivity.
    			if (Util.isSydelinTheme()) {
    				String url = prefs.getRegisterURL();
    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    				startActivity(browserIntent);
    			} else {
    			    navigateToRegActivity();
    			}
    		}
    	});      	
        
     	remindPasswd.setOnClickListener(new View.OnClickListener() {			
 			@Override
 			public void onClick(View v) {
 				navigateToPasswdReq();				
 			}
 		});
        
        // This check comes after loadConfig in the same call and setFirstStart comes after it.
        // loadConfig therefore still sees a first start and loads the bundled asset, and later
        // starts skip both.
        if (prefs.isFirstStart()) {

        	prefs.setFirstStart();
        	
        	// retrieve credentials from the old app, if any
        	startWithOldCredentials();
        }
    }

	@Override
    public void onResume() {
    	super.onResume();
    	States.LOGIN.notifyAnalytics();
    }
    
	/**
	 * Reads a UID from the previous install in the background and stores it in the profile even
	 * when it is null. A non-null UID triggers processAuth with null login and password. Otherwise
	 * the loading dialog is closed.
	 */
	public void startWithOldCredentials() {
    		
		new AsyncTaskEx<Void, Void, Boolean>()  {

			@Override
			protected Boolean doInBackground(Void... params) {
			    // Uses the same monitor as the synchronized lifecycle methods and processAuth, so
			    // this work waits until onStart has returned.
			    synchronized (AuthActivity.this)
			    {
                    try {
                        final UpgradeManager upgradeMgr = new UpgradeManager();
                        final String uid = upgradeMgr.getPreviousUid();
                        profile.setUID(uid);
                        upgradeMgr.close();
                        return uid != null;
                    } catch (Exception e) {
                        logger.error("Error at the first launch", e);
                        return false;
                    }			        
			    }
			}

			@Override
			protected void onPostExecute(Boolean result) {
			    synchronized (AuthActivity.this)
			    {
        			super.onPostExecute(result);
        			if (result) {
        				// Empty credentials here, unlike the login button; the UID was set on the
        				// profile just before.
        				processAuth(null, null);
        			} else {
        				closeLoadingDialog();
        			}
			    }
			}        		
        }.execute();      	
    }
    
	@Override
	public void onResult(RespStatus result) {
		switch (result) {
		case OK:
			loadStreams(new StreamsLoader.StreamsCallback() {
				@Override
				public void onCompleted() {
					// The flag stays set until streams finish loading, so login clicks made
					// meanwhile are ignored by processAuth.
					authInProgress = false;
					navigateToVideoActivity();
				}
			});
			break;
		case FAILED:
		case USER_NOT_FOUND:
			authInProgress = false;
			closeLoadingDialog();
			// Both an alert dialog and a toast report the failed login.
			reportUserNotFound(true);
			
			Toast.makeText(AuthActivity.this, R.string.auth_failed, Toast.LENGTH_LONG).show();
			break;
		case NO_CONNECTION:
			authInProgress = false;
			closeLoadingDialog();
			displayNetErrDlg();
			break;
		case GENERAL_ERROR:
			authInProgress = false;
			closeLoadingDialog();			
			displayGenErrDlg();
			break;
		// Any other status only closes the dialog.
		default:
			closeLoadingDialog();
		}
	}

	private void hideKeyboard() {
		hideKeyboard(loginEditTxt, passEditTxt);
	}

	@Override
	public void onPause() {
		// The keyboard is hidden while the fields are still attached, before the superclass pause.
		hideKeyboard();
		super.onPause();
	}

	@Override
    protected synchronized void onStop() {
		super.onStop();
	}

	public void navigateToRegActivity() {
	    final Intent intent = new Intent(this, RegActivity.class);
	    startActivity(intent);
	}
	
	public void navigateToPasswdReq() {
	    final Intent intent = new Intent(this, PasswordRecoveryActivity.class);
	    startActivity(intent);
	}

	/**
	 * Reuses a dialog that is already showing, so clicking login during a config load does not
	 * stack a second dialog.
	 */
	private synchronized void showLoadingDialog() {
		if (dialog == null || !dialog.isShowing()) {
			dialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, the activity finishes and the task is sent to the
		// background instead of revealing a screen below.
		finish();
		moveTaskToBack(true);
	}
	
	private void reportUserNotFound(boolean visible) {
		// a screen that was left shows no dialog
		if (isFinishing()) {
			return;
		}
		final String dlgTitle = getString(R.string.error);
		final String dlgMsg = getString(R.string.auth_failed);
		final int[] dlgBtns = {android.R.string.ok};
		AlertDialog.displayDialog(this, dlgTitle, dlgMsg, dlgBtns).show();
	}
	
	/**
	 * While authInProgress is set, a call only hides the keyboard. Only the first caller starts a
	 * GetUserTask, whose result arrives in onResult.
	 */
	public synchronized void processAuth(String login, String pass) {
		hideKeyboard();        
        if (!authInProgress) {
        	authInProgress = true;
        	new GetUserTask(this).execute(login, pass);
        }
	}

	/**
	 * dialog is null until the first showLoadingDialog, and cancel is skipped when nothing is
	 * showing.
	 */
	private void closeLoadingDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
	}

	public void displayGenErrDlg() {
		// a screen that was left shows no dialog
		if (isFinishing()) {
			return;
		}
		final String dlgTitle = getString(R.string.error);
		final String dlgMsg = getString(R.string.reg_failed);
		final int[] dlgBtns = {android.R.string.ok};
		AlertDialog.displayDialog(this, dlgTitle, dlgMsg, dlgBtns).show();
	}
}
