/*
 * Builds sort keys from the user's own channel order, downloaded as JSON from the user URL with
 * the user id put in place of the first "%@". Each entry of the comma-separated
 * profile.channelOrder gets its list position as key, so the first listed channel sorts first. The
 * table is cached statically under the shared base monitor; an empty result falls back to the
 * table saved by reset, and checkIds throws if that is empty too.
 */
package ch.sydelin.tvplus.comparators;

import ch.sydelin.tvplus.exceptions.ComparatorErrorExeption;
import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.StreamCallback;
import ch.sydelin.tvplus.utils.TextUtils;
import ch.sydelin.tvplus.utils.UserProfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySortComparator extends BaseComparator {

	private static Hashtable<String, Double> ids;
	private static Hashtable<String, Double> backup = new Hashtable<String, Double>();
	private static Logger logger = LoggerFactory.getLogger(MySortComparator.class);

	@Override
	protected Hashtable<String, Double> getIds() throws ComparatorErrorExeption {
		synchronized (getMonitor()) {
			if (ids != null)
				return ids;

			ids = new Hashtable<String, Double>();
			UserProfile u = UserProfile.getInstance();
			String sid = u.getUID();
			String myUrl = PrefsHandler.getInstance().getUserURL();
			myUrl = myUrl.replaceFirst("%@", sid);
			HttpHandler.httpGet(myUrl, new StreamCallback() {

				@Override
				public void onStreamAvailable(InputStream iStream) throws IOException {
					try {
						String body = TextUtils.streamToString(iStream);
						JSONObject root = new JSONObject(body);
						JSONObject profile = root.getJSONObject("profile");
						if (profile.has("channelOrder")) {
							String[] chnList = profile.getString("channelOrder").split(",");
							int i = 0;
							for (String chn : chnList) {
								// With channelOrder "a,b,c", a maps to 0.0, b to 1.0 and c to 2.0.
								ids.put(chn, (double) i);
								i++;
							}
						} else {
							ids.clear();
						}
					} catch (JSONException e) {
						logger.info("Error sorting", e);
						ids.clear();
					}
				}

				@Override
				public void onFailed(int httpCode) {
					ids.clear();
				}
			});

			// A missing channelOrder, unparsable JSON or a failed request all leave the table
			// empty, which switches to the backup.
			if (ids.size() == 0)
				ids = backup;
			checkIds(ids);
		}
		return ids;
	}

	@Override
	public void reset() {
		backup = ids;
		ids = null;
	}

	@Override
	public boolean isAvailable() {
		return false;
	}
}
