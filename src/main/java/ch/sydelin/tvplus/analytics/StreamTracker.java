/*
 * Reports how long a stream has been tracked by reposting itself on a Handler every two minutes
 * until stop is called. start posts the first tick; subclasses supply notifyAnalytics for each
 * tick and onStop for the final length.
 */
package ch.sydelin.tvplus.analytics;

import android.os.Handler;

//every two minutes executes a runnable
abstract class StreamTracker implements Runnable {

	private long TWO_MIN = 2 * 60 * 1000;
	private Handler hdlr = new Handler();
	private boolean stopped = false;

	// millisec
	private long start = System.currentTimeMillis();

	public synchronized void start() {
		start = System.currentTimeMillis();
		hdlr.postDelayed(this, TWO_MIN);
	}

	@Override
	public synchronized void run() {
		if (!stopped) {
			notifyAnalytics(getLifeLength());
			// Restarting resets start, so each tick reports about 120 seconds rather than a
			// running total.
			start();
		}
	}

	public synchronized void stop() {
		onStop(getLifeLength());
		stopped = true;
	}

	private int getLifeLength() {
		return (int) ((System.currentTimeMillis() - start) / 1000);
	}

	public abstract void notifyAnalytics(int lifeLength);

	public abstract void onStop(int lifeLength);

}
