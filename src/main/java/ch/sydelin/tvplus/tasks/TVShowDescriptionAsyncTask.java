package ch.sydelin.tvplus.tasks;

import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.utils.AsyncTaskEx;
import ch.sydelin.tvplus.utils.TextUtils;

import java.io.InputStream;

/**
 * Loads the full description of one show as plain text from the Net.FullEpgDetails URL, whose
 * "%@" is replaced by the show id. The callback runs on the UI thread, and only if the request
 * succeeded; storing the text is left to the caller.
 */
public class TVShowDescriptionAsyncTask extends AsyncTaskEx<Void, Void, String> {

	private final Long showId;
	private final TVShowDescriptionCallback callback;

	public TVShowDescriptionAsyncTask(Long showId, TVShowDescriptionCallback callback) {
		this.showId = showId;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		String url = PrefsHandler.getInstance().getTVShowsDescURL().replace("%@", String.valueOf(showId));
		InputStream iStream = HttpHandler.httpGet(url);
		// toString closes the stream
		return iStream == null ? null : TextUtils.toString(iStream);
	}

	@Override
	protected void onPostExecute(String desc) {
		if (desc != null && callback != null) {
			callback.onDescription(desc);
		}
	}

	public interface TVShowDescriptionCallback {
		public void onDescription(String desc);
	}
}
