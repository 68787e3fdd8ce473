/*
 * Adds or removes one show for the current user in the favourites or likes list on the server.
 * doInBackground sends user_id, tele_id and type to the favourites POST URL, as a DELETE when
 * isDelete is set and as a POST otherwise. onPostExecute passes the Boolean result to the optional
 * callback.
 */
package ch.sydelin.tvplus.tasks;

import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.utils.AsyncTaskEx;
import ch.sydelin.tvplus.utils.UserProfile;

import java.util.HashMap;

public class SetShowAsyncTask extends AsyncTaskEx<Void, Void, Boolean> {

	private SetShowCallback callback;
	private FavLikeAction action;
	private Integer teleId;
	private boolean isDelete;

	public SetShowAsyncTask(Integer _teleId, FavLikeAction action, boolean _isDelete, SetShowCallback callback) {
		this.callback = callback;
		this.action = action;
		this.teleId = _teleId;
		this.isDelete = _isDelete;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		// true if successful, else false

		try {
			UserProfile profile = UserProfile.getInstance();

			PrefsHandler prefsHandler = PrefsHandler.getInstance();

			String url = prefsHandler.getFavoritesPostUrl();

			HashMap<String, String> postParams = new HashMap<String, String>();
			postParams.put("user_id", profile.getUID());
			// String concatenation turns a null teleId into "null" instead of throwing.
			postParams.put("tele_id", "" + teleId);
			postParams.put("type", action.getType());
			// Both branches send the same parameter map. Only the HTTP method differs.
			if (isDelete) {
				HttpHandler.httpDelete(url, postParams);
			} else {
				HttpHandler.httpPost(url, postParams);
			}

		} catch (Exception e) {
			// Any exception yields false. The request calls' return values are not inspected, so
			// true means only that no exception was thrown.
			return false;
		}
		return true;

	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (callback != null) {
			callback.onComplete(result);
		}
	}

	public interface SetShowCallback {
		public void onComplete(boolean success);
	}
}
