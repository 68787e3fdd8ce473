/*
 * Looks up the current show, and the next one when available, for one stream's channel in the
 * background. On completion it reports the result to an EpgCallback, at the highest thread
 * priority during the lookup.
 */
package ch.sydelin.tvplus.tasks;

import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.utils.AsyncTaskEx;

import com.cylatra.model.dao.StreamInt;
import com.cylatra.model.dao.TVShowInt;

import java.util.List;

public class EpgGetTask extends AsyncTaskEx<Void, Void, List<TVShowInt>> {

	private DataFacade dataFacade = DataFacade.getInstance();
	private StreamInt stream;
	private EpgCallback callback;
	
	public EpgGetTask(StreamInt _stream, EpgCallback _callback) {
		this.stream = _stream;
		this.callback = _callback;
	}
	
	public static interface EpgCallback {
		public void onCurrentShow(StreamInt stream, TVShowInt show);
		public void onNextShow(StreamInt stream, TVShowInt show);
		public void onError(StreamInt stream);
	}

	@Override
	protected synchronized List<TVShowInt> doInBackground(Void... params) {
		/* set current thread to max priority */
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		String channelId = this.stream.getChannelId();
		return dataFacade.getCurrentTVShowByChannelStreamId(channelId);
	}

	@Override
	protected void onPostExecute(List<TVShowInt> result) {
		super.onPostExecute(result);
		// A list of one gives only the current show. A list of two gives the next show first, then
		// the current one. Null or any other size is reported as an error. Each branch does
		// nothing without a callback.
		if (result == null) {
			if (this.callback != null) {
				this.callback.onError(this.stream);
			}
		} else if (result.size() == 1) {
			if (this.callback != null) {
				this.callback.onCurrentShow(this.stream, result.get(0));
			}
		} else if (result.size() == 2) {
			if (this.callback != null) {
				this.callback.onNextShow(this.stream, result.get(1));
				this.callback.onCurrentShow(this.stream, result.get(0));
			}
		} else {
			if (this.callback != null) {
				this.callback.onError(this.stream);
			}
		}
	}
}
