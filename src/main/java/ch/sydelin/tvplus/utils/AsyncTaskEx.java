/*
 * Runs background work with AsyncTask's callback API on a shared pool. execute moves the task from
 * PENDING to RUNNING once and calls onPreExecute. It then wraps doInBackground in a FutureTask on
 * the pool, whose done hook collects the result or failure and posts it to the main looper. The
 * volatile cancelled flag links cancel, done, publishProgress and the posted delivery, which sets
 * FINISHED whether or not onPostExecute ran.
 */
package ch.sydelin.tvplus.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AsyncTask's API on a parallel pool. Tasks may wait for other tasks, so every task gets a thread
 * of its own (cached pool) instead of a serial queue. onPreExecute runs on the thread that calls
 * execute; progress and the result are delivered on the main looper. After cancel the result is
 * dropped and onPostExecute is not called.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	private static final Logger logger = LoggerFactory.getLogger(AsyncTaskEx.class);

	/**
	 * The cached pool makes a thread when none is idle and reuses idle ones; daemon threads keep
	 * no process alive, and names count up from "AsyncTaskEx #1".
	 */
	private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncTaskEx #" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Volatile because execute, the pool thread and the main looper all read it.
	 */
	private volatile Status status = Status.PENDING;
	private volatile boolean cancelled;
	/**
	 * Null until execute, so a cancel before execute only sets the flag and returns true; the task
	 * still runs later, but its result is dropped.
	 */
	private FutureTask<Result> future;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	@SafeVarargs
	public final AsyncTaskEx<Params, Progress, Result> execute(final Params... params) {
		// Check and set under one lock, so of two racing execute calls the second throws, e.g.
		// "Task already RUNNING".
		synchronized (this) {
			if (status != Status.PENDING) {
				throw new IllegalStateException("Task already " + status);
			}
			status = Status.RUNNING;
		}
		onPreExecute();
		future = new FutureTask<Result>(() -> doInBackground(params)) {
			@Override
			protected void done() {
				// Stays null on cancel or failure; a result is still posted so that status reaches
				// FINISHED.
				Result result = null;
				try {
					// get on a cancelled FutureTask throws CancellationException, which these
					// catches do not handle.
					if (!isCancelled()) {
						result = get();
					}
				} catch (InterruptedException e) {
					AsyncTaskEx.this.cancelled = true;
				} catch (ExecutionException e) {
					// getCause is the exception thrown by doInBackground.
					logger.error("doInBackground failed in " + AsyncTaskEx.this.getClass().getName(), e.getCause());
					AsyncTaskEx.this.cancelled = true;
				}
				postResult(result);
			}
		};
		POOL.execute(future);
		return this;
	}

	private void postResult(final Result result) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Checked at delivery, so a cancel between done and this run still suppresses
				// onPostExecute.
				if (!cancelled) {
					onPostExecute(result);
				}
				status = Status.FINISHED;
			}
		});
	}

	@SafeVarargs
	protected final void publishProgress(final Progress... values) {
		// Only stops new posts; progress already posted before cancel still reaches
		// onProgressUpdate.
		if (cancelled) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onProgressUpdate(values);
			}
		});
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		FutureTask<Result> f = future;
		// False when the future has already completed; the flag is set anyway, so a pending
		// delivery is still dropped.
		return f == null || f.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	public final Status getStatus() {
		return status;
	}
}
