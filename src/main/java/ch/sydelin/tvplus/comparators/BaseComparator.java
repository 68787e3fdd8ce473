package ch.sydelin.tvplus.comparators;

import ch.sydelin.tvplus.exceptions.ComparatorErrorExeption;

import com.cylatra.model.dao.StreamInt;

import java.util.Comparator;
import java.util.Hashtable;

/**
 * Sorts streams by a score that each subclass supplies through getIds(). Lower scores come first,
 * and streams without a score go last.
 */
public abstract class BaseComparator implements Comparator<StreamInt> {
	private static Object monitor = new Object(); // Hint: we want a singleton
													// object that allows us to
													// synchronize our access on
													// is = null zones.

	@Override
	public final int compare(StreamInt lhs, StreamInt rhs) {
		int val = -1;
		Double lhsV = getIds().get(lhs.getChannelStreamId());
		Double rhsV = getIds().get(rhs.getChannelStreamId());
		// The reference test covers the case where both scores are null. Equal scores compare as
		// 0, so their relative order is left to the sort.
		if (lhsV == rhsV || (lhsV != null && lhsV.equals(rhsV))) {
			val = 0;
		} else if (lhsV == null) {
			val = 1; // always put unidentified streams at the end
		} else {
			if (rhsV == null) {
				val = -1; // always put unidentified streams at the end
			} else {
				// Smaller values first
				if (lhsV < rhsV) {
					val = -1;
				} else {
					val = 1;
				}
			}
		}
		return val;
	}

	/**
	 * A null or empty score table throws ComparatorErrorExeption.
	 */
	protected void checkIds(Hashtable<String, Double> ids) {
		if (ids == null)
			throw new ComparatorErrorExeption();
		if (ids.size() == 0) {
			throw new ComparatorErrorExeption();
		}
	}

	/**
	 * Every subclass shares this one static lock, so only one table can load at a time.
	 */
	protected Object getMonitor() {
		return monitor;
	}

	protected abstract Hashtable<String, Double> getIds()
			throws ComparatorErrorExeption;

	public abstract void reset();

	public abstract boolean isAvailable();

}
