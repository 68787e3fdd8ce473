/*
 * Turns the most-watched values into shares of the largest, rounded to one decimal. Example: a→-3
 * and b→-5 become 0.6 and 1.0. If every value is zero, the division yields NaN.
 */
package ch.sydelin.tvplus.tasks;

import java.util.Enumeration;
import java.util.Hashtable;

public class GetMostWatchedStat extends GetMostWatched {

	@Override
	protected Hashtable<String, Double> doInBackground(Void... params) {
		Hashtable<String, Double> ids = super.doInBackground(params);
		Enumeration<String> keys = ids.keys();
		Double max = 0.0;
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			ids.put(key, Math.abs(ids.get(key)));
			double d = ids.get(key);
			if (d > max)
				max = d;
		}
		keys = ids.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			Double val = ids.get(key);
			ids.put(key, round(val/max,1));
		}
		return ids;
	}
	
	/**
	 * With places 1 the factor is 10, so 0.56 becomes 5.6, rounds to 6 and returns 0.6.
	 */
	public static double round(double value, int places) {
	    if (places < 0) throw new IllegalArgumentException();

	    long factor = (long) Math.pow(10, places);
	    value = value * factor;
	    long tmp = Math.round(value);
	    return (double) tmp / factor;
	}
	
}
