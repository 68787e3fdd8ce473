// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android): there is no queue to
// dispatch; it keeps the dispatch period and counts dispatch requests.
package com.google.analytics.tracking.android;

public class GAServiceManager {

	private static final GAServiceManager instance = new GAServiceManager();

	private int dispatchPeriod;
	private int dispatchCount;

	public static GAServiceManager getInstance() {
		return instance;
	}

	public synchronized void setLocalDispatchPeriod(int seconds) {
		dispatchPeriod = seconds;
	}

	public synchronized void dispatchLocalHits() {
		dispatchCount++;
	}

	public synchronized int getLocalDispatchPeriod() {
		return dispatchPeriod;
	}

	public synchronized int getDispatchCount() {
		return dispatchCount;
	}
}
