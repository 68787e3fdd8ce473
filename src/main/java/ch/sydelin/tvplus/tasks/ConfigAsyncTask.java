/*
 * Loads app settings from a URL, a file or a given stream, writes them into PrefsHandler and
 * reports success through ConfigCallback. With decoding on, the input is a JSON envelope: its
 * "data" is checked against the SHA-512 hex digest in "hash" and then Base64-decoded. With
 * decoding off, the input is the config text itself. The config holds a "configs" array of
 * entries, each with a minimum version and a settings object, applied in order.
 */
package ch.sydelin.tvplus.tasks;

import ch.sydelin.tvplus.CylatraApp;
import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.utils.AsyncTaskEx;
import ch.sydelin.tvplus.utils.Base64;
import ch.sydelin.tvplus.utils.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigAsyncTask extends AsyncTaskEx<Void, Void, Boolean> {
	private static Logger logger = LoggerFactory
			.getLogger(ConfigAsyncTask.class);
	private File file;
	private String url;
	private InputStream inputStream; 
	private ConfigType configType;
	private boolean needsDecode = true;
	
	/**
	 * Each constructor picks the source through configType, and doInBackground reads only the
	 * field that matches it.
	 */
	public ConfigAsyncTask(File _file, boolean _needsDecode, ConfigCallback _callback) {
		this.file = _file;
		this.configType = ConfigType.FILE;
		this.callback = _callback;
		this.needsDecode = _needsDecode;
	}
	
	public ConfigAsyncTask(InputStream _is, boolean _needsDecode, ConfigCallback _callback) {
		this.inputStream = _is;
		this.configType = ConfigType.INPUT_STREAM;
		this.callback = _callback;
		this.needsDecode = _needsDecode;
	}

	public ConfigAsyncTask(String _url, boolean _needsDecode, ConfigCallback _callback) {
		this.url = _url;
		this.configType = ConfigType.INTERNET;
		this.callback = _callback;
		this.needsDecode = _needsDecode;
	}

	ConfigCallback callback;

	public static interface ConfigCallback {
		public void onResult(boolean success);
	}

	enum ConfigType {
		FILE, INTERNET, INPUT_STREAM;
	}

	@Override
	protected synchronized Boolean doInBackground(Void... params) {
		InputStream stream = null;
		try {
			if (configType == ConfigType.INTERNET) {
				stream = HttpHandler.httpGet(url);
			} else if (configType == ConfigType.FILE) {
				stream = new FileInputStream(file);
			} else {
				stream = inputStream;
			}

			String text;
			if (needsDecode) {
				JSONObject json = new JSONObject(TextUtils.toString(stream));

				String hash = json.optString("hash");
				String data = json.optString("data");

				String privateKey = "YOUR_CONFIG_PRIVATE_KEY";
				
				// The digest covers data with the key appended. A mismatch fails the whole load
				// before any setting is written, and so does an absent hash, which optString reads
				// as an empty string.
				byte[] myHash = DigestUtils.sha512(data + privateKey);
				String myHashString = bytesToHex(myHash);

				if (!hash.equals(myHashString)) {
					logger.error("Error getting new config. Data-area corrupt.");
					return false;
				}
				byte[] base64data = Base64.decode(data);

				text = new String(base64data, "UTF-8");
			} else {
				text = TextUtils.toString(stream);
			}
			
			PrefsHandler prefs = PrefsHandler.getInstance();

			JSONObject config = new JSONObject(text);

			int verCode = CylatraApp.getVerCode();

			JSONArray configs = config.getJSONArray("configs");

			/* apply the configs in order until one needs a newer app version */
			if (configs == null) {
				logger.error("Error getting new config. No configs found.");				return false;
			} else {
				
				// Entries are read in array order and stop at the first whose minVersion exceeds
				// the app's version code. Example: version code 12 and entries with 10, 12, 13, 11
				// apply the first two and never reach the fourth. A key set by two applied entries
				// keeps the later value.
				for (int i = 0; i < configs.length(); i++) {
					JSONObject versionSet = configs.getJSONObject(i);
					String minVersion = versionSet.optString("minVersion", "0");
					try {
						JSONObject settings = versionSet.optJSONObject("settings");
						float thisVersion = Float.parseFloat(minVersion);
						if (thisVersion > verCode) {
							break;
						}
						Iterator<String> keys = settings.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							String preference = settings.optString(key);
							prefs.setPreference(key, preference);
						}
					} catch (Exception e) {
						continue;
					}
				}
			}
			
		} catch (Exception e) {
			logger.info("error parsing config", e);
			return false;
		} finally {
			// The stream is closed on every path, including a stream handed to the constructor.
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e) {
					logger.info("Error closing stream", e);
				}
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (callback != null) {
			callback.onResult(result);
		}
	}
	
	final protected static char[] hexArray = "0123456789abcdef".toCharArray();
	/**
	 * Lower-case hex with two characters per byte, matching the hash text exactly. For example,
	 * the byte -1 masks to 255 and becomes "ff".
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}

}
