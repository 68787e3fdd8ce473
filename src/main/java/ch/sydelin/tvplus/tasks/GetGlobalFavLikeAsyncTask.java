/*
 * Downloads global like counts, hands them to DataFacade, then notifies a callback. Unless
 * updating, stored counts are reset before the download, and the update flag is passed on with the
 * parsed table.
 */
package ch.sydelin.tvplus.tasks;

import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.StreamCallback;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.utils.AsyncTaskEx;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetGlobalFavLikeAsyncTask extends AsyncTaskEx<Void, Void, Void> {

	private DataFacade dataFacade = DataFacade.getInstance();
	private String url;
	private boolean update;
	private Logger logger = LoggerFactory
			.getLogger(GetGlobalFavLikeAsyncTask.class);

	private GetGlobalFavLikeCallback callback;

	public static interface GetGlobalFavLikeCallback {
		public void onResult();
	}

	public GetGlobalFavLikeAsyncTask(String _url, boolean _update,
			GetGlobalFavLikeCallback callback) {
		this.callback = callback;
		this.url = _url;
		this.update = _update;
	}

	@Override
	protected Void doInBackground(Void... params) {

		if (!this.update) {
			this.dataFacade.resetLikesCount();
		}

		HttpHandler.httpGet(url, new StreamCallback() {

			@Override
			public void onStreamAvailable(InputStream iStream)
					throws IOException {
				StringBuilder current = new StringBuilder();
				Hashtable<Integer, Integer> teleIdToCount = new Hashtable<Integer, Integer>();

				int value = 0;
				// Reads one byte at a time, treats each as a character and cuts the text at
				// commas; the last record needs no trailing comma.
				while ((value = iStream.read()) != -1) {
					char c = (char) value;
					if (c == ',') {
						add(teleIdToCount, current.toString());
						current = new StringBuilder();
					} else
						current.append(c);
				}
				if (current.length() > 0) {
					add(teleIdToCount, current.toString());
				}

				dataFacade.setLikesCountToShow(teleIdToCount, update);
				return;
			}

			private void add(Hashtable<Integer, Integer> teleIdToCount,
					String snippet) {
				try {
					// Each record is id|field|count, and the middle field is not used. Example:
					// "12|a|5,34|b|7" gives 12→5 and 34→7. A repeated id keeps its last count. A
					// record with an empty id, a missing field or a non-number is dropped.
					String[] arr = snippet.split("\\|");
					if (!"".equals(arr[0])) {
						Integer teleId = Integer.valueOf(arr[0]);
						Integer count = Integer.valueOf(arr[2]);
						teleIdToCount.put(teleId, count);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailed(int httpCode) {
				return;
			}
		});

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (callback != null) {
			callback.onResult();
		}
	}

}
