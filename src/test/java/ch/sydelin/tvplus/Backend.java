package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;

import ch.sydelin.tvplus.stubserver.TvServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * The back-end stand-in, started once per test JVM on the port the bundled config names, with the
 * tests' own data (src/test/resources/premium-demo.txt) after the shipped one; and what its data
 * says, for the tests' expected values. Each test class runs in a JVM of its own (pom: reuseForks=false).
 */
final class Backend {
	private static TvServer server;

	/** A show of the stand-in's schedule: its id (also its tele id and image id), texts and times (epoch seconds). */
	static final class Show {
		long id, start, end;
		String title, subtitle;
	}

	private Backend() {
	}

	static synchronized TvServer get() {
		if (server == null) {
			try {
				server = new TvServer(TvServer.DEFAULT_PORT, Paths.get(""),
						Paths.get("src/test/resources/premium-demo.txt")).start();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/** The show on a channel at a time, from stubs/server/data/tvdata.txt: TV days run from 05:00. */
	static Show show(String channel, long time) {
		List<String> channels = new ArrayList<>();
		List<String[]> shows = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(Paths.get("stubs/server/data/tvdata.txt"))) {
				String[] f = line.split("\\|");
				if (f[0].equals("channel")) {
					channels.add(f[1]);
				} else if (f[0].equals("show") && f[1].equals(channel)) {
					shows.add(f);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		LocalDate day = LocalDateTime.ofInstant(Instant.ofEpochSecond(time), ZoneId.systemDefault()).minusHours(5)
				.toLocalDate();
		for (int slot = 0;; slot++) {
			Show s = new Show();
			s.start = start(day, shows, slot);
			s.end = start(day, shows, slot + 1);
			if (time < s.end) {
				s.id = day.toEpochDay() * 10000 + channels.indexOf(channel) * 100 + slot;
				s.title = shows.get(slot)[3];
				s.subtitle = shows.get(slot)[4];
				return s;
			}
		}
	}

	/** A slot's start; after the last show comes the next day's 05:00. */
	private static long start(LocalDate day, List<String[]> shows, int slot) {
		int minutes = 24 * 60;
		if (slot < shows.size()) {
			String[] hhmm = shows.get(slot)[2].split(":");
			minutes = (Integer.parseInt(hhmm[0]) * 60 + Integer.parseInt(hhmm[1]) + 19 * 60) % (24 * 60); // after 05:00
		}
		return day.atTime(5, 0).plusMinutes(minutes).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	/** The show running now on a channel. */
	static Show now(String channel) {
		return show(channel, System.currentTimeMillis() / 1000);
	}

	/**
	 * The show on now in the EPG file of today's date, the app's first data after a login: its TV day
	 * runs from 05:00, so before 05:00 it is the day's first show.
	 */
	static Show nowInTodaysFile(String channel) {
		long dayStart = LocalDate.now().atTime(5, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
		return show(channel, Math.max(System.currentTimeMillis() / 1000, dayStart));
	}

	/** Marks a show for a user on the server, as another device does (type 0 favourite, 1 like). */
	static void mark(String uid, long teleId, int type) {
		try {
			HttpURLConnection post = (HttpURLConnection) new URL(get().getBaseUrl() + "favorites").openConnection();
			post.setDoOutput(true);
			post.getOutputStream().write(("user_id=" + uid + "&tele_id=" + teleId + "&type=" + type).getBytes());
			assertEquals(200, post.getResponseCode());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
