package ch.sydelin.tvplus.tvguide;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Error log of the guide package.
 */
public class Debug {

	private static final Logger logger = LoggerFactory.getLogger(Debug.class);

	public static void e(String msg, Throwable t) {
		logger.error(msg, t);
	}
}
