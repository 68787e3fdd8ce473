package ch.sydelin.tvplus;

import ch.sydelin.tvplus.stubserver.TvServer;

/**
 * The back-end stand-in, started once per test JVM on the port the bundled config names.
 * Each test class runs in a JVM of its own (pom: reuseForks=false).
 */
final class Backend {
	private static TvServer server;

	private Backend() {
	}

	static synchronized TvServer get() {
		if (server == null) {
			try {
				server = new TvServer(TvServer.DEFAULT_PORT).start();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}
}
