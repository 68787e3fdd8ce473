package ch.sydelin.tvplus.tvguide;

import java.util.Calendar;

/**
 * The tele day starts at 05:00 local time; before 05:00 the previous day's one still runs.
 */
public class DateTools {

	private static final int TELE_DAY_START_HOUR = 5;

	public static int getSecondsAfterTeleDateBegin() {
		Calendar now = Calendar.getInstance();
		Calendar begin = (Calendar) now.clone();
		begin.set(Calendar.HOUR_OF_DAY, TELE_DAY_START_HOUR);
		begin.set(Calendar.MINUTE, 0);
		begin.set(Calendar.SECOND, 0);
		begin.set(Calendar.MILLISECOND, 0);
		if (now.before(begin)) {
			begin.add(Calendar.DAY_OF_MONTH, -1);
		}
		return (int) ((now.getTimeInMillis() - begin.getTimeInMillis()) / 1000);
	}
}
