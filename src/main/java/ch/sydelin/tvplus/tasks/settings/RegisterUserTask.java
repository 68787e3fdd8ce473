package ch.sydelin.tvplus.tasks.settings;

import ch.sydelin.tvplus.CylatraApp;
import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.model.RespStatus;
import ch.sydelin.tvplus.utils.AsyncTaskEx;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers a user: execute(email, name, plz, birthday, gender, lang); the server mails the
 * password. Each field the server rejects is published as progress (0 email, 1 name, 2 plz,
 * 3 birthday) and gives ERROR. Format: form POST email, name, zip, birthday, sex, lang to
 * Net.RegistrationURLTemplate + api key answers 200/201 {"user_id":".."} or 422
 * {"errors":["email","name","zip","birthday"]}.
 */
public class RegisterUserTask extends AsyncTaskEx<String, Integer, RespStatus> {

	private static Logger logger = LoggerFactory.getLogger(RegisterUserTask.class);

	private static final List<String> FIELDS = Arrays.asList("email", "name", "zip", "birthday");

	@Override
	protected RespStatus doInBackground(String... params) {
		if (!CylatraApp.isOnline()) {
			return RespStatus.NO_CONNECTION;
		}
		String[] keys = { "email", "name", "zip", "birthday", "sex", "lang" };
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			form.append(i == 0 ? "" : "&").append(keys[i]).append('=')
					.append(GetUserTask.encode(params[i] == null ? "" : params[i]));
		}
		final String[] body = new String[1];
		final int[] code = new int[1];
		HttpHandler.httpPost(PrefsHandler.getInstance().getRegURL(), form.toString(),
				"application/x-www-form-urlencoded", GetUserTask.collect(body, code));
		if (body[0] == null) {
			return code[0] < 0 ? RespStatus.NO_CONNECTION : RespStatus.FAILED;
		}
		try {
			JSONObject json = new JSONObject(body[0]);
			JSONArray errors = json.optJSONArray("errors");
			if (errors == null || errors.length() == 0) {
				return json.has("user_id") ? RespStatus.OK : RespStatus.FAILED;
			}
			for (int i = 0; i < errors.length(); i++) {
				int field = FIELDS.indexOf(errors.getString(i));
				if (field >= 0) {
					publishProgress(field);
				}
			}
			return RespStatus.ERROR;
		} catch (Exception e) {
			logger.info("Error parsing registration", e);
			return RespStatus.GENERAL_ERROR;
		}
	}
}
