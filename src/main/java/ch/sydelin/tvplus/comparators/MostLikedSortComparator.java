/*
 * Builds a table from stream URI to sort key out of the local database's channel URI map and
 * per-channel like counts, so channels with more likes sort first. The table is cached in a static
 * field, built under the shared base monitor and kept until reset clears it.
 */
package ch.sydelin.tvplus.comparators;

import ch.sydelin.tvplus.io.sql.DataFacade;

import java.util.Enumeration;
import java.util.Hashtable;

public class MostLikedSortComparator extends BaseComparator {
	private static Hashtable<String, Double> ids;

	protected Hashtable<String, Double> getIds() {
		synchronized (getMonitor()) {
			if (ids != null)
				return ids;

			DataFacade appDb = DataFacade.getInstance();
			Hashtable<Long, String> uris = appDb.getChannelIdToUri();
			Hashtable<Integer, Integer> likesId = appDb
					.getTVShowsLikesByChannelId();

			Enumeration<Long> channelIds = uris.keys();
			Long channelId;
			ids = new Hashtable<String, Double>();
			String uri;
			Integer likes;
			while (channelIds.hasMoreElements()) {
				channelId = channelIds.nextElement();
				uri = uris.get(channelId);
				// The Long key is unboxed and narrowed to int because the likes table is keyed by
				// Integer.
				likes = likesId.get((int) (long) channelId);
				if (likes != null) {
					// Likes are negated because compare puts smaller values first: 12 likes gives
					// -12.0, ahead of 3 likes at -3.0, and channels without likes get 0.0 after
					// both.
					ids.put(uri, -(double) likes);
				} else {
					ids.put(uri, (double) 0);
				}
			}
		}
		return ids;
	}

	@Override
	public void reset() {
		ids = null;
	}

	@Override
	public boolean isAvailable() {
		return ids != null && ids.size() > 0;
	}
}
