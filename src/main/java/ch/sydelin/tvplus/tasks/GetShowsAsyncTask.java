/*
 * Fetches the current user's favourite or liked show ids from the favourites GET URL held in
 * preferences and stores them through DataFacade. doInBackground fills the URL template, reads the
 * whole response, parses it as comma-separated integers and hands the set to setShows, which picks
 * the DataFacade setter by action. onPostExecute then calls the optional callback. onResult
 * carries no success flag, and it is called the same way whether or not anything was stored.
 */
package ch.sydelin.tvplus.tasks;

import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.utils.AsyncTaskEx;
import ch.sydelin.tvplus.utils.UserProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetShowsAsyncTask extends AsyncTaskEx<Void, Void, Void> {

	private Logger logger = LoggerFactory.getLogger(GetShowsAsyncTask.class);
	private GetShowsCallback callback;
	private FavLikeAction action;

	public GetShowsAsyncTask(FavLikeAction _action, GetShowsCallback callback) {
		this.callback = callback;
		this.action = _action;
	}

	@Override
	protected Void doInBackground(Void... params) {

		InputStream inputStream = null;
		try {
			UserProfile profile = UserProfile.getInstance();
			String userId = profile.getUID();

			// get the favoritesAPI URL
			PrefsHandler prefsHandler = PrefsHandler.getInstance();
			String query = prefsHandler.getFavoritesGetUrl();

			// With no favourites GET URL configured, nothing is fetched and the stored sets stay
			// as they were.
			if (query == null) {
				return null;
			}

			// replace user_id, type
			query = query.replace("{type}", action.getType());
			// Placeholders are replaced literally. A null userId makes String.replace throw
			// NullPointerException, which the catch below logs.
			query = query.replace("{userid}", userId);

			inputStream = HttpHandler.httpGet(query);
			if (inputStream != null) {

				// Lines are joined with no separator, so a body "1,2\n3" becomes "1,23". Decoding
				// uses the platform default charset.
				BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}

				Set<Integer> ret = new HashSet<Integer>();

				// Empty pieces are skipped, so "12,,7" gives {12, 7}. A piece such as " 7" or "x"
				// makes Integer.valueOf throw, and then no set is stored at all.
				String[] vals = sb.toString().split(",");

				for (String val : vals) {
					if (!"".equals(val)) {
						ret.add(Integer.valueOf(val));
					}
				}

				// Reached only when every piece parsed, so the stored set is replaced as a whole.
				setShows(ret);
			}

		} catch (Exception e) {
			logger.info("Error updating favs/likes", e);
		} finally {

			try {

				if (inputStream != null) {
					inputStream.close();
				}

			} catch (IOException e) {
				logger.info("Error closing streams", e);
			}
		}
		return null;
	}

	private void setShows(Set<Integer> vals) {
		// Any action other than FAVOURITES or LIKES stores nothing.
		switch (action) {
		case FAVOURITES:
			DataFacade.getInstance().setFavoriteShows(vals);
			break;
		case LIKES:
			DataFacade.getInstance().setLikeShows(vals);
			break;
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (callback != null) {
			callback.onResult();
		}
	}

	public interface GetShowsCallback {
		public void onResult();
	}

}
