/*
 * Supplies most-watched sort keys fetched by GetMostWatched, cached in a static table under the
 * shared base monitor until reset. If a fetch returns an empty table, the backup is used, and
 * checkIds throws if that is empty too.
 */
package ch.sydelin.tvplus.comparators;

import ch.sydelin.tvplus.tasks.GetMostWatched;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MostWatchedSortComparator extends BaseComparator {

	private static Hashtable<String, Double> ids;
	private static Logger logger = LoggerFactory.getLogger(MostWatchedSortComparator.class);
	private static Hashtable<String, Double> backup = new Hashtable<String, Double>();

	protected synchronized Hashtable<String, Double> getIds() {
		synchronized (getMonitor()) {
			if (ids != null)
				return ids;
			ids = new Hashtable<String, Double>();
			ids = new GetMostWatched().fetch();
			if(ids.size()==0)
				ids=backup;
			checkIds(ids);
		}
		return ids;
	}

	@Override
	public void reset() {
		// Keeps the last table so an empty fetch after reset can fall back to it.
		backup = ids;
		ids = null;
	}

	@Override
	public boolean isAvailable() {
		return ids != null && ids.size() > 0;
	}
}
