// Stand-in for the TV back end's content (see TvServer): channels, channel lists, the programme
// schedule, pages and seed users, read from stubs/server/data/tvdata.txt and the record files a caller
// adds (a later user of the same uid replaces an earlier one); builds the AUX and EPG
// files (framing of io/parsers/proto/AbstractParser), the channel list XML and placeholder PNGs.
package ch.sydelin.tvplus.stubserver;

import WPB.WDataEntities;
import WPB.WFileFormat;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

class TvData {

	/** A TV day starts at 05:00; the EPG has shows from 7 days back to 7 days ahead. */
	static final int DAY_START_HOUR = 5;
	static final int EPG_DAYS = 7;

	static class Channel {
		int id, index, group;
		String name, shortName, lang;
		boolean hd;
		final List<Show> shows = new ArrayList<Show>();
	}

	static class Show {
		int offset; // minutes after 05:00
		String title, subtitle, description;
		int tipp, category;
	}

	final Map<Integer, String> groups = new LinkedHashMap<Integer, String>();
	final Map<Integer, Integer> categories = new LinkedHashMap<Integer, Integer>();
	final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
	final List<Channel> byIndex = new ArrayList<Channel>();
	final Map<String, String[]> lists = new LinkedHashMap<String, String[]>();
	final Map<String, String> pages = new LinkedHashMap<String, String>();
	final List<String[]> users = new ArrayList<String[]>();
	final long version;
	final ZoneId zone = ZoneId.systemDefault();

	TvData(Path file, Path... more) throws IOException {
		version = Files.getLastModifiedTime(file).toMillis() / 1000;
		List<String> lines = new ArrayList<String>(Files.readAllLines(file, StandardCharsets.UTF_8));
		for (Path extra : more) {
			lines.addAll(Files.readAllLines(extra, StandardCharsets.UTF_8));
		}
		for (String line : lines) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "group":
				groups.put(Integer.valueOf(f[1]), f[2]);
				break;
			case "category":
				categories.put(Integer.valueOf(f[1]), Integer.valueOf(f[2]));
				break;
			case "channel":
				Channel c = new Channel();
				c.id = Integer.parseInt(f[1]);
				c.name = f[2];
				c.shortName = f[3];
				c.lang = f[4];
				c.hd = Boolean.parseBoolean(f[5]);
				c.group = Integer.parseInt(f[6]);
				c.index = byIndex.size();
				channels.put(f[1], c);
				byIndex.add(c);
				break;
			case "list":
				lists.put(f[1], f[2].split(","));
				break;
			case "show":
				Show s = new Show();
				int minutes = Integer.parseInt(f[2].substring(0, 2)) * 60 + Integer.parseInt(f[2].substring(3));
				s.offset = (minutes - DAY_START_HOUR * 60 + 1440) % 1440;
				s.title = f[3];
				s.subtitle = f[4];
				s.tipp = Integer.parseInt(f[5]);
				s.category = Integer.parseInt(f[6]);
				s.description = f[7];
				channels.get(f[1]).shows.add(s);
				break;
			case "page":
				pages.put(f[1], f[2]);
				break;
			case "user":
				users.add(f);
				break;
			default:
				throw new IOException("unknown record: " + line);
			}
		}
	}

	// ---------------------------------------------------------------- shows

	/** Show id (also its tele id and image id): TV day (epoch day) * 10000 + channel index * 100 + slot. */
	static int showId(LocalDate day, Channel c, int slot) {
		return (int) (day.toEpochDay() * 10000 + c.index * 100 + slot);
	}

	/** The channel of a show id in the EPG window, or null. */
	Channel channelOf(int showId) {
		int index = showId / 100 % 100;
		boolean inWindow = Math.abs(showId / 10000 - tvToday().toEpochDay()) <= EPG_DAYS;
		Channel c = inWindow && index < byIndex.size() ? byIndex.get(index) : null;
		return c != null && showId % 100 < c.shows.size() ? c : null;
	}

	Show showOf(int showId) {
		Channel c = channelOf(showId);
		return c == null ? null : c.shows.get(showId % 100);
	}

	long startUtc(LocalDate day, Channel c, int slot) {
		int offset = slot < c.shows.size() ? c.shows.get(slot).offset : 1440;
		return day.atTime(DAY_START_HOUR, 0).plusMinutes(offset).atZone(zone).toEpochSecond();
	}

	/** The TV day now runs in (before 05:00 it is yesterday's). */
	LocalDate tvToday() {
		return java.time.LocalDateTime.now(zone).minusHours(DAY_START_HOUR).toLocalDate();
	}

	// ---------------------------------------------------------------- binary files

	byte[] auxFile() throws IOException {
		List<MessageLite> records = new ArrayList<MessageLite>();
		for (Map.Entry<Integer, String> g : groups.entrySet()) {
			WDataEntities.TVChannelGroup.Builder gb = WDataEntities.TVChannelGroup.newBuilder()
					.setId(g.getKey()).setName(g.getValue());
			for (Channel c : byIndex) {
				if (c.group == g.getKey()) {
					gb.addTvChannels(WDataEntities.TVChannel.newBuilder().setId(c.id).setDisplayName(c.name)
							.setShortName(c.shortName).setFileUri(String.valueOf(c.id)).setLanguage(c.lang)
							.addImageIds(c.id));
				}
			}
			records.add(gb.build());
		}
		for (Map.Entry<Integer, Integer> cat : categories.entrySet()) {
			records.add(WDataEntities.TVCategory.newBuilder().setId(cat.getKey()).setParentId(cat.getValue()).build());
		}
		ByteString header = WFileFormat.AuxDataFileHeader.newBuilder().setVersion(version)
				.setChannelGroupsCount(groups.size()).setCategoriesCount(categories.size()).build().toByteString();
		return frame(WFileFormat.DataFileHeader.Type.AuxData, header, records);
	}

	/**
	 * EPG file of the TV day for the channel uri or, for "allchannellite", all channels without
	 * descriptions; null for an unknown channel; no shows for a day outside the EPG window.
	 */
	byte[] epgFile(LocalDate day, String uri) throws IOException {
		boolean lite = "allchannellite".equals(uri);
		if (!lite && !channels.containsKey(uri)) {
			return null;
		}
		List<MessageLite> records = new ArrayList<MessageLite>();
		long fromToday = day == null ? Long.MAX_VALUE : Math.abs(day.toEpochDay() - tvToday().toEpochDay());
		if (fromToday <= EPG_DAYS) {
			for (Channel c : lite ? byIndex : List.of(channels.get(uri))) {
				for (int slot = 0; slot < c.shows.size(); slot++) {
					Show s = c.shows.get(slot);
					int id = showId(day, c, slot);
					WDataEntities.TVShow.Builder b = WDataEntities.TVShow.newBuilder().setId(id)
							.setStartUtc(startUtc(day, c, slot)).setEndUtc(startUtc(day, c, slot + 1))
							.setTitle(s.title).setSubtitle(s.subtitle).setTeleTipp(s.tipp).setTeleUri(id)
							.addImageIds(id).setCategoryId(s.category).setChannelId(c.id);
					if (!lite) {
						b.setDescription(s.description);
					}
					records.add(b.build());
				}
			}
		}
		ByteString header = WFileFormat.EPGDataFileHeader.newBuilder().setShowsCount(records.size()).build()
				.toByteString();
		return frame(WFileFormat.DataFileHeader.Type.EPGData, header, records);
	}

	/** 4 bytes "WPB1", uint32 LE header length, DataFileHeader, then uint32 LE length + message per record. */
	private static byte[] frame(WFileFormat.DataFileHeader.Type type, ByteString headerData, List<MessageLite> records)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("WPB1".getBytes(StandardCharsets.US_ASCII));
		writeRecord(out, WFileFormat.DataFileHeader.newBuilder().setType(type).setHeaderData(headerData).build());
		for (MessageLite m : records) {
			writeRecord(out, m);
		}
		return out.toByteArray();
	}

	private static void writeRecord(ByteArrayOutputStream out, MessageLite m) throws IOException {
		byte[] b = m.toByteArray();
		out.write(new byte[] { (byte) b.length, (byte) (b.length >>> 8), (byte) (b.length >>> 16), (byte) (b.length >>> 24) });
		out.write(b);
	}

	// ---------------------------------------------------------------- channel lists

	/** A channel list: every field of every channel, url last, stream URLs without a query. */
	String channelListXml(String name, String base) {
		String[] ids = lists.get(name);
		if (ids == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><channels>");
		for (String id : ids) {
			Channel c = channels.get(id);
			sb.append("<channel id=\"").append(id).append("\"><channelGroupID>").append(id)
					.append("</channelGroupID><name>").append(xml(c.name)).append("</name><language>").append(c.lang)
					.append("</language><hd>").append(c.hd).append("</hd><url>").append(base).append("live/")
					.append(id).append(".m3u8</url></channel>");
		}
		return sb.append("</channels>").toString();
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- images

	private static final String[] DIGITS = { "111101101101111", "010110010010111", "111001111100111",
			"111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
			"111101111101111", "111101111001111" };

	/** A placeholder image (format "png" or "gif"): colours derived from the seed, the label's digits in white. */
	static byte[] image(String format, int seed, int w, int h, String label) throws IOException {
		System.setProperty("java.awt.headless", "true");
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((seed * 0.618034f) % 1f, 0.6f, 0.75f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.getHSBColor((seed * 0.618034f + 0.5f) % 1f, 0.5f, 0.4f));
		g.fillRect(0, h * 3 / 4, w, h / 4);
		int px = Math.max(1, Math.min(w / (label.length() * 4 + 1), h / 10));
		int x = (w - px * (label.length() * 4 - 1)) / 2, y = (h - px * 5) / 2;
		g.setColor(Color.WHITE);
		for (char ch : label.toCharArray()) {
			String bits = DIGITS[ch - '0'];
			for (int i = 0; i < 15; i++) {
				if (bits.charAt(i) == '1') {
					g.fillRect(x + (i % 3) * px, y + (i / 3) * px, px, px);
				}
			}
			x += 4 * px;
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}
}
