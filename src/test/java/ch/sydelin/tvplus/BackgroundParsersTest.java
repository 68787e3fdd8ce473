package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.parsers.proto.AuxParser;
import ch.sydelin.tvplus.io.parsers.proto.EpgDataParser;
import ch.sydelin.tvplus.model.TVItemListener;
import ch.sydelin.tvplus.services.DataService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24's files: an aux file of the stored version is not read again; an empty EPG day still completes; lengths split across reads still frame the records. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundParsersTest {

	@Test
	public void auxVersionAndEmptyEpgDay() throws Exception {
		Host.start();
		assertEquals(8, new Events().aux());
		assertEquals(0, new Events().aux());
		PrefsHandler.getInstance().eraseLastAuxVersion();
		assertEquals(8, new Events().aux());

		assertEquals(9, new Events().epg(parser -> parser.setUrlToday("101")));
		assertEquals(0, new Events().epg(parser -> parser.setUrl(Backend.get().getBaseUrl() + "epg/2000/1/1/101.bin")));
		assertFalse(DataService.isBLacklisted("101"));

		// a length prefix split across reads, as a network stream delivers it, still frames every record
		PrefsHandler.getInstance().eraseLastAuxVersion();
		Events aux = new Events();
		new AuxParser(aux).onStreamAvailable(trickle(PrefsHandler.getInstance().getAuxUrl()));
		assertEquals(8, aux.items.get());
		Events epg = new Events();
		EpgDataParser parser = new EpgDataParser(epg);
		parser.setUrlToday("101");
		parser.onStreamAvailable(trickle(parser.getUrl()));
		assertEquals(9, epg.items.get());
	}

	/** The file at the URL, handed out at most two bytes per read. */
	private static InputStream trickle(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new ByteArrayInputStream(in.readAllBytes()) {
				@Override
				public synchronized int read(byte[] b, int off, int len) {
					return super.read(b, off, Math.min(len, 2));
				}
			};
		}
	}

	/** Counts the groups, categories or shows a parse delivers, until it reports completion. */
	private static final class Events extends TVItemListener {
		private final AtomicInteger items = new AtomicInteger();
		private volatile boolean completed;

		int aux() {
			new AuxParser(this).execute();
			Wait.until(() -> completed);
			return items.get();
		}

		int epg(java.util.function.Consumer<EpgDataParser> url) {
			EpgDataParser parser = new EpgDataParser(this);
			url.accept(parser);
			parser.execute();
			Wait.until(() -> completed);
			return items.get();
		}

		@Override
		public void onTVChannelGroup(byte[] bytes) {
			items.incrementAndGet();
		}

		@Override
		public void onTVCategory(byte[] bytes) {
			items.incrementAndGet();
		}

		@Override
		public void onTVShow(byte[] bytes) {
			items.incrementAndGet();
		}

		@Override
		public void onAuxParsingCompleted(Boolean success) {
			completed = true;
		}

		@Override
		public void onEpgDataParsingCompleted(Boolean success) {
			completed = true;
		}

		@Override
		public void onFailedParsing(String channel) {
		}
	}
}
