package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import ch.sydelin.tvplus.io.parsers.xml.XmlNormalOrderParser;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: the sort orders of the channel list, from the server's data. */
@RunWith(RobolectricTestRunner.class)
public class SortTest {

	@Test
	public void ordersFollowServerData() {
		MainActivity main = Host.demo();
		Host.runServices();
		ListView list = Host.openChannelList(main);
		View menu = main.getRightMenu().getView();
		list.getChildAt(Host.row(list, "103")).findViewById(R.id.feedInfoButton).performClick();
		Host.advance(1000);
		main.findViewById(R.id.detail_like_button_outer).performClick(); // demo likes the show on 103
		main.findViewById(R.id.detail_close).performClick();

		// nothing watched yet: most watched falls back to most liked
		assertEquals("103,101,102,104", sort(list, menu, R.id.most_watched));
		assertEquals("104,101,103,102", sort(list, menu, R.id.my_order)); // profile channelOrder
		assertEquals("102,101,103,104", sort(list, menu, R.id.normal_order)); // lists all + sport
		assertEquals("103,101,102,104", sort(list, menu, R.id.most_liked));
		for (String ch : new String[] { "104", "102", "104" }) {
			list.performItemClick(null, Host.row(list, ch), 0);
			Host.advance(1000);
			list = Host.openChannelList(main);
		}
		Wait.until(() -> Backend.get().pings().stream().filter(p -> p.startsWith("/log/1")).count() >= 3);
		assertEquals("104,102,101,103", sort(list, menu, R.id.most_watched));
	}

	/** A channel list that cannot be fetched adds nothing to the normal order's scores. */
	@Test
	public void missingListAddsNothing() {
		String base = Backend.get().getBaseUrl() + "channels/";
		AtomicReference<Hashtable<String, Double>> scores = new AtomicReference<>();
		XmlNormalOrderParser parser = new XmlNormalOrderParser();
		parser.setXmlNormalOrderParserListener(scores::set);
		parser.execute(base + "all.xml", base + "gone.xml", base + "sport.xml");
		Wait.until(() -> scores.get() != null);
		assertEquals(Map.of("101", 2.0, "102", 1.0, "103", 2.0, "104", 4.0), scores.get()); // all + sport
	}

	private static String sort(ListView list, View menu, int button) {
		menu.findViewById(R.id.sort).performClick();
		return Host.load(list, menu.findViewById(button)::performClick);
	}
}
