/*
 * Asks the server for a trial user id, reusing the last trial uid when one is stored. It saves the
 * trial length the server sends into the preferences, then stores the uid and fills the profile
 * through GetUserTask.loadProfile. The listener gets the final RespStatus on the UI thread.
 */
package ch.sydelin.tvplus.tasks.settings;

import ch.sydelin.tvplus.CylatraApp;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.PrefsValue;
import ch.sydelin.tvplus.model.RespStatus;
import ch.sydelin.tvplus.utils.AsyncTaskEx;
import ch.sydelin.tvplus.utils.TrialState;
import ch.sydelin.tvplus.utils.UserProfile;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers (or, with the last trial uid, continues) a trial user, then loads its profile into the
 * trial slot of UserProfile (the caller sets the trial flag first). Format: GET Net.TrialRegisterURL
 * + "?format=json" [+ "&amp;uid=" last trial uid] answers {"user_id":"..","minutes":"30"}.
 */
public class RegisterTrialUserTask extends AsyncTaskEx<Void, Void, RespStatus> {

	private static Logger logger = LoggerFactory.getLogger(RegisterTrialUserTask.class);

	private final GetUserListener listener;

	public RegisterTrialUserTask(GetUserListener listener) {
		this.listener = listener;
	}

	@Override
	protected RespStatus doInBackground(Void... params) {
		if (!CylatraApp.isOnline()) {
			return RespStatus.NO_CONNECTION;
		}
		PrefsHandler prefs = PrefsHandler.getInstance();
		TrialState trialState = TrialState.newInstance();
		String url = prefs.getTrialRegisterURL();
		if (trialState.hasLastUid()) {
			// The configured URL already carries a query string, so the uid is joined with "&" and
			// URL-encoded.
			url += "&uid=" + GetUserTask.encode(trialState.getLastUid());
		}
		int[] code = new int[1];
		String body = GetUserTask.getText(url, code);
		if (body == null) {
			// A code below 0 gives NO_CONNECTION. Any other failed request gives GENERAL_ERROR.
			return GetUserTask.failure(code[0]);
		}
		String uid;
		try {
			JSONObject json = new JSONObject(body);
			// getString throws when user_id is absent, so such an answer ends as GENERAL_ERROR.
			uid = json.getString("user_id");
			if (json.has("minutes")) {
				// The value is kept as received, for example "30". Without this key, the stored
				// period stays unchanged.
				prefs.setPreference(PrefsValue.NET_TRIAL_PERIOD_MINUTES.value, json.getString("minutes"));
			}
		} catch (Exception e) {
			logger.info("Error parsing trial registration", e);
			return RespStatus.GENERAL_ERROR;
		}
		// The uid is stored before the profile is fetched, so it stays set even when loadProfile
		// returns USER_NOT_FOUND or an error.
		UserProfile.getInstance().setUID(uid);
		return GetUserTask.loadProfile(uid);
	}

	@Override
	protected void onPostExecute(RespStatus result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onResult(result);
		}
	}
}
