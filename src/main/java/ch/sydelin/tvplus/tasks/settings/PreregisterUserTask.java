package ch.sydelin.tvplus.tasks.settings;

import ch.sydelin.tvplus.CylatraApp;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.model.RespStatus;
import ch.sydelin.tvplus.utils.AsyncTaskEx;

/**
 * Checks before registration whether an e-mail (execute(email)) or a username
 * (execute(username, null)) is still free; a taken one is published as progress and gives TAKEN.
 * Format: GET Net.RegistrationEmailValidationURLTemplate / ...UserNameValidationURLTemplate
 * ("%@" the value) answers plain text "ok" or "taken".
 */
public class PreregisterUserTask extends AsyncTaskEx<String, PreregisterUserTask.TYPE, RespStatus> {

	public enum TYPE {
		USERNAME, EMAIL
	}

	@Override
	protected RespStatus doInBackground(String... params) {
		if (!CylatraApp.isOnline()) {
			return RespStatus.NO_CONNECTION;
		}
		TYPE type = params.length > 1 ? TYPE.USERNAME : TYPE.EMAIL;
		PrefsHandler prefs = PrefsHandler.getInstance();
		String url = type == TYPE.EMAIL ? prefs.getPrecheckEmail() : prefs.getPrecheckUsername();
		int[] code = new int[1];
		String body = GetUserTask.getText(url.replace("%@", GetUserTask.encode(params[0])), code);
		if (body == null) {
			return GetUserTask.failure(code[0]);
		}
		body = body.trim();
		if ("taken".equals(body)) {
			publishProgress(type);
			return RespStatus.TAKEN;
		}
		return "ok".equals(body) ? RespStatus.OK : RespStatus.GENERAL_ERROR;
	}
}
