/*
 * Starts a stub server over a temporary copy of the bundled config with every quoted "30" turned
 * into "45", plus the stub TV data, launches without a stored user, and checks the landing pager
 * and the stored prefs. It then fetches the server's signed config, swaps in base64 data for a
 * "50" variant while keeping the other fields, replaces the server with a bare HTTP server on the
 * same port that answers only the app's config path and counts requests, and starts again.
 */
package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import ch.sydelin.tvplus.auth.vernew.FrontActivity;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.stubserver.TvServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J01: the launcher activity with no stored user ends on the sign-in screen; the first start applies
 * the bundled config, then the server's (here it differs: a 45 minutes trial), and a remote config
 * whose hash does not match its data is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startWithoutUserShowsLandingPager() throws Exception {
		// The path is relative, so the test must run from the project root.
		String config = new String(Files.readAllBytes(Paths.get("src/main/assets/config.json")), StandardCharsets.UTF_8);
		Path dir = Files.createTempDirectory("tvserver");
		Files.createDirectories(dir.resolve("src/main/assets"));
		Files.write(dir.resolve("src/main/assets/config.json"), config.replace("\"30\"", "\"45\"").getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(dir.resolve("stubs/server/data"));
		Files.copy(Paths.get("stubs/server/data/tvdata.txt"), dir.resolve("stubs/server/data/tvdata.txt"));
		// The server is rooted at the temporary directory, so it serves the altered copy rather
		// than the repository's files.
		TvServer server = new TvServer(TvServer.DEFAULT_PORT, dir).start();

		Host.launch(null);
		FrontActivity front = Host.next(FrontActivity.class);
		Wait.until(() -> front.findViewById(R.id.pager) != null);
		ViewPager pager = (ViewPager) front.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		// Each page is made current without smooth scrolling, and the wait lets its view be
		// created before moving on.
		for (int page = 0; page < 3; page++) {
			pager.setCurrentItem(page, false);
			Wait.until(() -> pager.getChildCount() > 0);
		}
		assertTrue(pager.getChildCount() >= 2);
		assertTrue(front.findViewById(R.id.loginButton).isShown());
		assertTrue(front.findViewById(R.id.signupButton).isShown());
		PrefsHandler prefs = PrefsHandler.getInstance();
		assertEquals("http://127.0.0.1:8077/aux.bin", prefs.getAuxUrl());
		assertEquals("45", prefs.getTrialPeriodMinutes());

		// the server's config with other data under its hash: refused on the next start
		JSONObject signed = new JSONObject(new String(new URL(server.getBaseUrl() + "config/x.json").openStream()
				.readAllBytes(), StandardCharsets.UTF_8));
		// Only the data field changes; the hash and any other fields stay those of the served
		// response, so they no longer match the data.
		signed.put("data", Base64.getEncoder().encodeToString(config.replace("\"30\"", "\"50\"").getBytes(StandardCharsets.UTF_8)));
		byte[] tampered = signed.toString().getBytes(StandardCharsets.UTF_8);
		// The stub server must release the port before the replacement binds to the same address.
		server.stop();
		AtomicInteger asked = new AtomicInteger();
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", TvServer.DEFAULT_PORT), 0);
		// The app requests this path, not the config/x.json fetched above; any other path gets a
		// 404.
		other.createContext("/config/ch.sydelin.tvplus.json", ex -> {
			asked.incrementAndGet();
			ex.sendResponseHeaders(200, tampered.length);
			ex.getResponseBody().write(tampered);
			ex.close();
		});
		other.start();
		Host.tap(front, R.id.loginButton); // the login screen ends the first start
		Host.launch(null);
		Host.next(FrontActivity.class);
		// One request shows the second start did fetch the remote config; the unchanged 45 shows
		// its altered data was not applied.
		assertEquals(1, asked.get());
		assertEquals("45", prefs.getTrialPeriodMinutes());
		other.stop(0);
	}
}
