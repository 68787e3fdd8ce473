package ch.sydelin.tvplus.tasks.settings;

import ch.sydelin.tvplus.CylatraApp;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.model.RespStatus;
import ch.sydelin.tvplus.utils.AsyncTaskEx;

/**
 * Asks the server to mail the password of execute(email) again. Format: GET
 * Net.PasswordResendURLTemplate ("%@" the e-mail) + api key answers plain text "ok" or
 * "not_found" (USER_NOT_FOUND).
 */
public class PasswdRecoveryUserTask extends AsyncTaskEx<String, Void, RespStatus> {

	@Override
	protected RespStatus doInBackground(String... params) {
		if (!CylatraApp.isOnline()) {
			return RespStatus.NO_CONNECTION;
		}
		String url = PrefsHandler.getInstance().getRecoveryURL()
				.replace("%@", GetUserTask.encode(params[0] == null ? "" : params[0]));
		int[] code = new int[1];
		String body = GetUserTask.getText(url, code);
		if (body == null) {
			return code[0] < 0 ? RespStatus.NO_CONNECTION : RespStatus.FAILED;
		}
		body = body.trim();
		return "ok".equals(body) ? RespStatus.OK
				: "not_found".equals(body) ? RespStatus.USER_NOT_FOUND : RespStatus.FAILED;
	}
}
