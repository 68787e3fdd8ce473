package ch.sydelin.tvplus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowChoreographer;

/**
 * Runs the main looper until a condition holds: the app's tasks finish on worker threads. Once
 * frames wait for the clock (Host.login), the clock moves on meanwhile, a frame at a time.
 */
final class Wait {
	/** A frame's step of the clock. */
	static final Duration FRAME = Duration.ofMillis(50);

	private Wait() {
	}

	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			if (ShadowChoreographer.isPaused()) {
				shadowOf(Looper.getMainLooper()).idleFor(FRAME);
			} else {
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 15 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
