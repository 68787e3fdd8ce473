package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.cylatra.model.dao.TVShowInt;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18: Tele-Tipps of today, tomorrow and the day after, chosen in the header. */
@RunWith(RobolectricTestRunner.class)
public class TippsTest {

	/** The day's highlights of the server's schedule, German channels first, then French, English, Italian. */
	private static final String TIPPS = "Tagesschau,Der Bergkrimi,Le 19h30,Cinéma: La Fuite,World Tonight,Late Movie,"
			+ "Calcio: Lugano - Zurigo,Film: Il Lago";

	@Test
	public void tippsOfThreeDays() {
		MainActivity main = MainScreen.start();
		MainScreen.runServices();
		MainScreen.menu(main, 2);
		ListView list = (ListView) main.findViewById(R.id.state_fragment).findViewById(android.R.id.list);
		assertTipps(list, 0);
		TextView button = (TextView) main.findViewById(R.id.menuRightButtonLabel);
		assertEquals("Today", button.getText().toString());

		int[] options = { R.id.tomorrow_option, R.id.the_day_after_tomorrow_option };
		for (int day = 1; day <= 2; day++) {
			main.findViewById(R.id.menuRightButtonLayout).performClick(); // the date menu
			main.findViewById(options[day - 1]).performClick();
			assertTipps(list, day);
		}
		assertTrue(button.getText().toString().startsWith(String.format("%02d.", LocalDate.now().plusDays(2).getDayOfMonth())));
	}

	private static void assertTipps(ListView list, int day) {
		LocalDate date = LocalDate.now().plusDays(day);
		Wait.until(() -> list.getCount() > 0 && date.equals(dateOf((TVShowInt) list.getItemAtPosition(0))));
		StringBuilder titles = new StringBuilder();
		for (int pos = 0; pos < list.getCount(); pos++) {
			TVShowInt show = (TVShowInt) list.getItemAtPosition(pos);
			assertEquals(date, dateOf(show));
			titles.append(pos > 0 ? "," : "").append(show.getTitle());
		}
		assertEquals(TIPPS, titles.toString());
	}

	private static LocalDate dateOf(TVShowInt show) {
		return Instant.ofEpochSecond(show.getStart_utc()).atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
