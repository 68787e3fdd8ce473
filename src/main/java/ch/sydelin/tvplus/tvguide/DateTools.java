package ch.sydelin.tvplus.tvguide;

import java.util.Calendar;

/**
 * The EPG grid starts at 05:00 of today, as EpgView counts it.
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
		return (int) ((now.getTimeInMillis() - begin.getTimeInMillis()) / 1000);
	}
}
