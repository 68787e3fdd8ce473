/*
 * Downloads comma-separated id=value pairs from the most-watched URL in preferences and returns
 * them as a table of negated numbers. fetch can also be called directly, outside a background run.
 */
package ch.sydelin.tvplus.tasks;

import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.StreamCallback;
import ch.sydelin.tvplus.utils.AsyncTaskEx;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetMostWatched extends AsyncTaskEx<Void, Void, Hashtable<String, Double>> {

	private static Logger logger = LoggerFactory.getLogger(GetMostWatched.class);

	@Override
	protected Hashtable<String, Double> doInBackground(Void... params) {
		
		return fetch();
		
	}

	public Hashtable<String, Double> fetch() {
		final Hashtable<String,Double> ids = new Hashtable<String,Double>();
		
		String url = PrefsHandler.getInstance().getMostWatchedURL();
		
		HttpHandler.httpGet(url, new StreamCallback() {

			@Override
			public void onStreamAvailable(InputStream iStream) throws IOException {
				StringBuilder current = new StringBuilder();
				
				int value = 0;
				while ((value = iStream.read()) != -1) {
					char c = (char)value;
					if (c == ',') {
						add(current.toString());
						current = new StringBuilder();
					}
					else
						current.append(c);
				}
				if (current.length() > 0) {
					add(current.toString());
				}
				return;
			}

			private void add(String snippet) throws IOException {
				String[] arr = snippet.split("=");
				try {
					// Values are stored negated, so "a=3,b=5" gives a→-3.0 and b→-5.0. A pair
					// without '=' or with a non-number empties the whole table.
					ids.put(arr[0], -Double.valueOf(arr[1]));
				} catch (Exception e) {
					logger.info("Error getting most-watched", e);
					ids.clear();
					// Ends the read, so no later entry is added to the cleared table.
					throw new IOException(e);
				}
			}

			@Override
			public void onFailed(int httpCode) {
				// An HTTP failure returns an empty table.
				ids.clear();
				return;
			}
		});
		
		return ids;
	}
}
