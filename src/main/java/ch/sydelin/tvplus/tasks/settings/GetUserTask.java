package ch.sydelin.tvplus.tasks.settings;

import ch.sydelin.tvplus.CylatraApp;
import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.StreamCallback;
import ch.sydelin.tvplus.io.parsers.xml.XmlAuthParser;
import ch.sydelin.tvplus.model.RespStatus;
import ch.sydelin.tvplus.utils.AsyncTaskEx;
import ch.sydelin.tvplus.utils.TextUtils;
import ch.sydelin.tvplus.utils.UserProfile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs a user in and fills UserProfile. Format: GET Net.LoginURLTemplate (first "%@" the e-mail,
 * second the password) answers XML with &lt;user_id&gt; (none: unknown user); then GET
 * Net.GetUserUrlTemplate ("%@" the uid, "&amp;format=json" appended) answers {"profile":{...}}
 * (404: unknown uid). execute(null, null) skips the login and uses the stored uid.
 */
public class GetUserTask extends AsyncTaskEx<String, Void, RespStatus> {

	private static Logger logger = LoggerFactory.getLogger(GetUserTask.class);

	private final GetUserListener listener;

	public GetUserTask(GetUserListener listener) {
		this.listener = listener;
	}

	@Override
	protected RespStatus doInBackground(String... params) {
		if (!CylatraApp.isOnline()) {
			return RespStatus.NO_CONNECTION;
		}
		String login = params.length > 0 ? params[0] : null;
		String uid;
		if (login == null) {
			uid = UserProfile.getInstance().getUID();
		} else {
			String pass = params.length > 1 && params[1] != null ? params[1] : "";
			String url = PrefsHandler.getInstance().getAuthURL()
					.replaceFirst("%@", Matcher.quoteReplacement(encode(login)))
					.replaceFirst("%@", Matcher.quoteReplacement(encode(pass)));
			int[] code = new int[1];
			String body = getText(url, code);
			if (body == null) {
				return failure(code[0]);
			}
			try {
				uid = new XmlAuthParser().parse(new ByteArrayInputStream(body.getBytes("UTF-8")));
			} catch (Exception e) {
				logger.info("Error parsing login", e);
				return RespStatus.GENERAL_ERROR;
			}
		}
		if (uid == null || uid.length() == 0) {
			return RespStatus.USER_NOT_FOUND;
		}
		return loadProfile(uid);
	}

	@Override
	protected void onPostExecute(RespStatus result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onResult(result);
		}
	}

	/**
	 * Fetches the profile of uid and stores it in UserProfile (the trial or the normal slot, as
	 * the trial flag says). Profile keys: username, birthday (yyyy-MM-dd'T'HH:mm:ss), zip, sex,
	 * canton, expDate (yyyy-MM-dd'T'HH:mm:ss+0000, premium until then), ads, channelUrlLists
	 * (array of channel list URLs) and channelOrder (read by MySortComparator).
	 */
	static RespStatus loadProfile(String uid) {
		int[] code = new int[1];
		String url = PrefsHandler.getInstance().getUserURL()
				.replaceFirst("%@", Matcher.quoteReplacement(encode(uid)));
		String body = getText(url, code);
		if (body == null) {
			return code[0] == 404 ? RespStatus.USER_NOT_FOUND : failure(code[0]);
		}
		try {
			JSONObject p = new JSONObject(body).getJSONObject("profile");
			UserProfile profile = UserProfile.getInstance();
			profile.setUID(uid);
			profile.setUsername(text(p, "username"));
			profile.setBirthday(text(p, "birthday"));
			profile.setZip(text(p, "zip"));
			profile.setSex(text(p, "sex"));
			profile.setCanton(text(p, "canton"));
			profile.setExpDate(text(p, "expDate"));
			profile.setAdOn(p.optBoolean("ads", true));
			JSONArray lists = p.optJSONArray("channelUrlLists");
			String[] urls = new String[lists == null ? 0 : lists.length()];
			for (int i = 0; i < urls.length; i++) {
				urls[i] = lists.getString(i);
			}
			profile.setChannelUrlLists(urls);
			return RespStatus.OK;
		} catch (Exception e) {
			logger.info("Error parsing profile", e);
			return RespStatus.GENERAL_ERROR;
		}
	}

	private static String text(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	/**
	 * GETs url and returns the body, or null with the HTTP code (below 0: no connection) in code[0].
	 */
	static String getText(String url, final int[] code) {
		final String[] body = new String[1];
		HttpHandler.httpGet(url, collect(body, code));
		return body[0];
	}

	/**
	 * A callback that keeps the answer's text in body[0], or the HTTP code of a failure in code[0].
	 */
	static StreamCallback collect(final String[] body, final int[] code) {
		return new StreamCallback() {
			@Override
			public void onStreamAvailable(InputStream iStream) throws IOException {
				body[0] = TextUtils.streamToString(iStream);
			}

			@Override
			public void onFailed(int httpCode) {
				code[0] = httpCode;
			}
		};
	}

	static RespStatus failure(int httpCode) {
		return httpCode < 0 ? RespStatus.NO_CONNECTION : RespStatus.GENERAL_ERROR;
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
