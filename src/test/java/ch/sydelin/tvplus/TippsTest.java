/*
 * Logs in as the demo user, runs the services, opens menu entry 2, and checks its list for today
 * and the next two days. Day 0 keeps the default date, so options[0] is never clicked; later days
 * are chosen through the header's date menu. Each pass waits until the list shows that day, then
 * checks every item's date, the joined titles and the header label.
 */
package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.cylatra.model.dao.TVShowInt;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18: Tele-Tipps of today, tomorrow and the day after, chosen in the header. */
@RunWith(RobolectricTestRunner.class)
public class TippsTest {

	@Test
	public void tippsOfThreeDays() {
		MainActivity main = Host.demo();
		Host.runServices();
		Host.menu(main, 2);
		ListView list = (ListView) main.findViewById(R.id.state_fragment).findViewById(android.R.id.list);
		TextView button = (TextView) main.findViewById(R.id.menuRightButtonLabel);
		int[] options = { 0, R.id.tomorrow_option, R.id.the_day_after_tomorrow_option };
		for (int day = 0; day < 3; day++) {
			if (day > 0) {
				main.findViewById(R.id.menuRightButtonLayout).performClick(); // the date menu
				main.findViewById(options[day]).performClick();
			}
			// the day's highlights of the server's schedule: German channels first, then French, English, Italian
			Calendar cal = Calendar.getInstance();
			// Adding days of the year rolls over the year end, e.g. 31 December plus 1 gives 1
			// January of the next year.
			cal.add(Calendar.DAY_OF_YEAR, day);
			String date = new SimpleDateFormat("dd.MM.yyyy").format(cal.getTime());
			// Waiting on the first item's date keeps the previous day's list from being checked.
			Wait.until(() -> list.getCount() > 0 && date.equals(dateOf(list.getItemAtPosition(0))));
			StringBuilder titles = new StringBuilder();
			for (int pos = 0; pos < list.getCount(); pos++) {
				assertEquals(date, dateOf(list.getItemAtPosition(pos)));
				// Each title is followed by a comma, so the expected string ends with one.
				titles.append(((TVShowInt) list.getItemAtPosition(pos)).getTitle()).append(',');
			}
			assertEquals("Tagesschau,Der Bergkrimi,Le 19h30,Cinéma: La Fuite,World Tonight,Late Movie,"
					+ "Calcio: Lugano - Zurigo,Film: Il Lago,", titles.toString());
			// The label reads "Today", then "Tomorrow", then the formatted date itself on the
			// third day.
			assertEquals(new String[] { "Today", "Tomorrow", date }[day], button.getText().toString());
		}
	}

	private static String dateOf(Object show) {
		// Start times are in seconds and are multiplied to milliseconds, then formatted in the
		// default time zone, like the expected date.
		return new SimpleDateFormat("dd.MM.yyyy").format(new Date(((TVShowInt) show).getStart_utc() * 1000));
	}
}
