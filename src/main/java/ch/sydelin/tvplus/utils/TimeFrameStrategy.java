/*
 * Describes single calendar days relative to the current clock, from seven days back to two days
 * ahead, as a start and end Calendar pair. Each constant is an anonymous subclass whose
 * setTimeFrames builds both calendars afresh from System.currentTimeMillis. Every public getter
 * calls setTimeFrames first, so values track the present moment rather than the moment of
 * construction. Results come out as Calendar objects, epoch milliseconds, or locale-formatted date
 * strings built from the start calendar.
 */
package ch.sydelin.tvplus.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public abstract class TimeFrameStrategy {

    /**
     * Applied to a calendar only after its millisecond value has been read, so it does not change
     * what getStartMillis or getEndMillis return.
     */
    private TimeZone UTC = TimeZone.getTimeZone("UTC");
    
    /**
     * Rebuilt by each setTimeFrames call; the shown subclasses assign new Calendar objects, so a
     * reference handed out earlier is not altered by later getter calls.
     */
    protected Calendar start;
    protected Calendar end;
    
    /**
     * Fills start and end at construction, so they are non-null even before any getter runs.
     */
    public TimeFrameStrategy() {
        setTimeFrames();
    }
    
    /**
     * Recomputes first, so a caller holding this strategy across midnight gets the new day's
     * start.
     */
    public Calendar getStart() {
        setTimeFrames();
        return start;
    }
    
    /**
     * The instant is read in the default zone, then the zone of the current start calendar is
     * changed. The next getter call replaces that calendar, so the change never carries over.
     */
    public long getStartMillis() {
        // Because of the recompute, two calls on either side of midnight can return values a full
        // day apart.
        setTimeFrames();
        long time = start.getTimeInMillis();
        start.setTimeZone(UTC);
        return time;
    }
    
    /**
     * Same recompute-then-return order as getStart, yielding the last second of the target day.
     */
    public Calendar getEnd() {
        setTimeFrames();
        return end;
    }
    
    /**
     * Returns the end instant in epoch milliseconds; the zone switch afterwards only touches a
     * calendar the next getter replaces.
     */
    public long getEndMillis() {
        setTimeFrames();
        long time = end.getTimeInMillis();
        end.setTimeZone(UTC);
        return time;
    }
    
    /**
     * EE gives the abbreviated weekday and MMMM the full month name, both in the default locale;
     * dd is the two-digit day of the start calendar.
     */
    public String getDateStr() {
        setTimeFrames();
        SimpleDateFormat dateFormat = new SimpleDateFormat("EE dd. MMMM", Locale.getDefault());
        return dateFormat.format(start.getTime());
    }
    
    /**
     * Formats the start day as two-digit day, two-digit month and four-digit year joined by dots;
     * the end calendar is not used here.
     */
    public String getDateStrShort() {
        setTimeFrames();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        return dateFormat.format(start.getTime());
    }
    
    /**
     * Implementations must assign both start and end, since every getter dereferences them right
     * after this call.
     */
    public abstract void setTimeFrames();

    /**
     * Seven days back; DAY_OF_YEAR subtraction also moves month and year, so from the third day of
     * a year it lands in the previous year.
     */
    public static final TimeFrameStrategy FRAME_SEVEN_DAYS_BEFORE = new TimeFrameStrategy() {
        @Override
        public void setTimeFrames() {
            this.start = Calendar.getInstance();
            this.start.setTimeInMillis(System.currentTimeMillis());
            this.start.add(Calendar.DAY_OF_YEAR, -7);
            this.end = Calendar.getInstance();
            this.end.setTimeInMillis(System.currentTimeMillis());
            this.end.add(Calendar.DAY_OF_YEAR, -7);
            
            // HOUR_OF_DAY is set after HOUR, so Calendar resolves the hour from HOUR_OF_DAY as the
            // most recently set hour field, giving midnight whatever the AM/PM state.
            this.start.set(Calendar.HOUR, 0);
            this.start.set(Calendar.HOUR_OF_DAY, 0);
            this.start.set(Calendar.SECOND, 0);
            this.start.set(Calendar.MINUTE, 0);
            
            // MILLISECOND is never reset, so both bounds keep the current millisecond: at
            // 14:37:12.345 the start is 00:00:00.345 and the end 23:59:59.345 of the target day.
            this.end.set(Calendar.HOUR, 23);
            // This HOUR_OF_DAY assignment supersedes the HOUR value just set and fixes the end
            // hour at 23.
            this.end.set(Calendar.HOUR_OF_DAY, 23);
            this.end.set(Calendar.SECOND, 59);
            this.end.set(Calendar.MINUTE, 59);
        }
    };
    
    /**
     * Shifts both bounds back six days, e.g. from day-of-year 100 to day 94, then widens them to
     * that day's first and last second.
     */
    public static final TimeFrameStrategy FRAME_SIX_DAYS_BEFORE = new TimeFrameStrategy() {
        @Override
        public void setTimeFrames() {
            this.start = Calendar.getInstance();
            this.start.setTimeInMillis(System.currentTimeMillis());
            this.start.add(Calendar.DAY_OF_YEAR, -6);
            this.end = Calendar.getInstance();
            this.end.setTimeInMillis(System.currentTimeMillis());
            this.end.add(Calendar.DAY_OF_YEAR, -6);
            
            this.start.set(Calendar.HOUR, 0);
            this.start.set(Calendar.HOUR_OF_DAY, 0);
            this.start.set(Calendar.SECOND, 0);
            this.start.set(Calendar.MINUTE, 0);
            
            this.end.set(Calendar.HOUR, 23);
            this.end.set(Calendar.HOUR_OF_DAY, 23);
            this.end.set(Calendar.SECOND, 59);
            this.end.set(Calendar.MINUTE, 59);
        }
    };
    
    /**
     * Five days back: from day-of-year 100, start and end both fall on day 95 before the time
     * fields are reset.
     */
    public static final TimeFrameStrategy FRAME_FIVE_DAYS_BEFORE = new TimeFrameStrategy() {
        @Override
        public void setTimeFrames() {
            this.start = Calendar.getInstance();
            this.start.setTimeInMillis(System.currentTimeMillis());
            this.start.add(Calendar.DAY_OF_YEAR, -5);
            this.end = Calendar.getInstance();
            this.end.setTimeInMillis(System.currentTimeMillis());
            this.end.add(Calendar.DAY_OF_YEAR, -5);
            
            this.start.set(Calendar.HOUR, 0);
            this.start.set(Calendar.HOUR_OF_DAY, 0);
            this.start.set(Calendar.SECOND, 0);
            this.start.set(Calendar.MINUTE, 0);
            
            this.end.set(Calendar.HOUR, 23);
            this.end.set(Calendar.HOUR_OF_DAY, 23);
            this.end.set(Calendar.SECOND, 59);
            this.end.set(Calendar.MINUTE, 59);
        }
    };
    
    /**
     * Four days back; like its siblings, only the offset passed to add differs, so changing the
     * window means changing both add calls.
     */
    public static final TimeFrameStrategy FRAME_FOUR_DAYS_BEFORE = new TimeFrameStrategy() {
        @Override
        public void setTimeFrames() {
            this.start = Calendar.getInstance();
            this.start.setTimeInMillis(System.currentTimeMillis());
            this.start.add(Calendar.DAY_OF_YEAR, -4);
            this.end = Calendar.getInstance();
            this.end.setTimeInMillis(System.currentTimeMillis());
            this.end.add(Calendar.DAY_OF_YEAR, -4);
            
            this.start.set(Calendar.HOUR, 0);
            this.start.set(Calendar.HOUR_OF_DAY, 0);
            this.start.set(Calendar.SECOND, 0);
            this.start.set(Calendar.MINUTE, 0);
            
            this.end.set(Calendar.HOUR, 23);
            this.end.set(Calendar.HOUR_OF_DAY, 23);
            this.end.set(Calendar.SECOND, 59);
            this.end.set(Calendar.MINUTE, 59);
        }
    };
    
    /**
     * Three days back; from day-of-year 61 it lands on day 58, with the month field adjusted by
     * the add.
     */
    public static final TimeFrameStrategy FRAME_THREE_DAYS_BEFORE = new TimeFrameStrategy() {
        @Override
        public void setTimeFrames() {
            this.start = Calendar.getInstance();
            this.start.setTimeInMillis(System.currentTimeMillis());
            this.start.add(Calendar.DAY_OF_YEAR, -3);
            this.end = Calendar.getInstance();
            this.end.setTimeInMillis(System.currentTimeMillis());
            this.end.add(Calendar.DAY_OF_YEAR, -3);
            
            this.start.set(Calendar.HOUR, 0);
            this.start.set(Calendar.HOUR_OF_DAY, 0);
            this.start.set(Calendar.SECOND, 0);
            this.start.set(Calendar.MINUTE, 0);
            
            this.end.set(Calendar.HOUR, 23);
            this.end.set(Calendar.HOUR_OF_DAY, 23);
            this.end.set(Calendar.SECOND, 59);
            this.end.set(Calendar.MINUTE, 59);
        }
    };
    
    /**
     * Two days back; start and end are separate Calendar objects, so moving one does not affect
     * the other.
     */
    public static final TimeFrameStrategy FRAME_TWO_DAYS_BEFORE = new TimeFrameStrategy() {
        @Override
        public void setTimeFrames() {
            this.start = Calendar.getInstance();
            this.start.setTimeInMillis(System.currentTimeMillis());
            this.start.add(Calendar.DAY_OF_YEAR, -2);
            this.end = Calendar.getInstance();
            this.end.setTimeInMillis(System.currentTimeMillis());
            this.end.add(Calendar.DAY_OF_YEAR, -2);
            
            this.start.set(Calendar.HOUR, 0);
            this.start.set(Calendar.HOUR_OF_DAY, 0);
            this.start.set(Calendar.SECOND, 0);
            this.start.set(Calendar.MINUTE, 0);
            
            this.end.set(Calendar.HOUR, 23);
            this.end.set(Calendar.HOUR_OF_DAY, 23);
            this.end.set(Calendar.SECOND, 59);
            this.end.set(Calendar.MINUTE, 59);
        }
    };
    
    /**
     * Yesterday: the day is subtracted before the time-of-day fields are overwritten, so the
     * result does not depend on the current hour.
     */
    public static final TimeFrameStrategy FRAME_ONE_DAY_BEFORE = new TimeFrameStrategy() {
        @Override
        public void setTimeFrames() {
            this.start = Calendar.getInstance();
            this.start.setTimeInMillis(System.currentTimeMillis());
            this.start.add(Calendar.DAY_OF_YEAR, -1);
            this.end = Calendar.getInstance();
            this.end.setTimeInMillis(System.currentTimeMillis());
            this.end.add(Calendar.DAY_OF_YEAR, -1);
            
            this.start.set(Calendar.HOUR, 0);
            this.start.set(Calendar.HOUR_OF_DAY, 0);
            this.start.set(Calendar.SECOND, 0);
            this.start.set(Calendar.MINUTE, 0);
            
            this.end.set(Calendar.HOUR, 23);
            this.end.set(Calendar.HOUR_OF_DAY, 23);
            this.end.set(Calendar.SECOND, 59);
            this.end.set(Calendar.MINUTE, 59);
        }
    };
    
    /**
     * No day offset: both bounds stay on today, start at midnight and end at 23:59:59 plus the
     * current millisecond.
     */
    public static final TimeFrameStrategy FRAME_TODAY = new TimeFrameStrategy() {
        @Override
        public void setTimeFrames() {
            this.start = Calendar.getInstance();
            this.start.setTimeInMillis(System.currentTimeMillis());
            this.end = Calendar.getInstance();
            this.end.setTimeInMillis(System.currentTimeMillis());
            
            this.start.set(Calendar.HOUR, 0);
            this.start.set(Calendar.HOUR_OF_DAY, 0);
            this.start.set(Calendar.SECOND, 0);
            this.start.set(Calendar.MINUTE, 0);
            
            this.end.set(Calendar.HOUR, 23);
            this.end.set(Calendar.HOUR_OF_DAY, 23);
            this.end.set(Calendar.SECOND, 59);
            this.end.set(Calendar.MINUTE, 59);
        }
    };
    
    /**
     * Passes TimeZone.getDefault explicitly, the same zone Calendar.getInstance uses, so its
     * bounds match those of FRAME_TODAY.
     */
    public static final TimeFrameStrategy FRAME_TODAY_GMT = new TimeFrameStrategy() {
        @Override
        public void setTimeFrames() {
            this.start = Calendar.getInstance(TimeZone.getDefault());
            this.start.setTimeInMillis(System.currentTimeMillis());
            this.end = Calendar.getInstance(TimeZone.getDefault());
            this.end.setTimeInMillis(System.currentTimeMillis());
            
            this.start.set(Calendar.HOUR, 0);
            this.start.set(Calendar.HOUR_OF_DAY, 0);
            this.start.set(Calendar.SECOND, 0);
            this.start.set(Calendar.MINUTE, 0);
            
            this.end.set(Calendar.HOUR, 23);
            this.end.set(Calendar.HOUR_OF_DAY, 23);
            this.end.set(Calendar.SECOND, 59);
            this.end.set(Calendar.MINUTE, 59);
        }
    };
    
    /**
     * One day ahead; on the last day of a year the add carries into the first day of the next.
     */
    public static final TimeFrameStrategy FRAME_TOMORROW = new TimeFrameStrategy() {
        @Override
        public void setTimeFrames() {
            this.start = Calendar.getInstance();
            this.start.setTimeInMillis(System.currentTimeMillis());
            this.start.add(Calendar.DAY_OF_YEAR, 1);
            this.end = Calendar.getInstance();
            this.end.setTimeInMillis(System.currentTimeMillis());
            this.end.add(Calendar.DAY_OF_YEAR, 1);
            
            this.start.set(Calendar.HOUR, 0);
            this.start.set(Calendar.HOUR_OF_DAY, 0);
            this.start.set(Calendar.SECOND, 0);
            this.start.set(Calendar.MINUTE, 0);
            
            this.end.set(Calendar.HOUR, 23);
            this.end.set(Calendar.HOUR_OF_DAY, 23);
            this.end.set(Calendar.SECOND, 59);
            this.end.set(Calendar.MINUTE, 59);
        }
    };    
    
    /**
     * The default zone is given explicitly, so it behaves as FRAME_TOMORROW does.
     */
    public static final TimeFrameStrategy FRAME_TOMORROW_GMT = new TimeFrameStrategy() {
        @Override
        public void setTimeFrames() {
            this.start = Calendar.getInstance(TimeZone.getDefault());
            this.start.setTimeInMillis(System.currentTimeMillis());
            this.start.add(Calendar.DAY_OF_YEAR, 1);
            this.end = Calendar.getInstance(TimeZone.getDefault());
            this.end.setTimeInMillis(System.currentTimeMillis());
            this.end.add(Calendar.DAY_OF_YEAR, 1);
            
            this.start.set(Calendar.HOUR, 0);
            this.start.set(Calendar.HOUR_OF_DAY, 0);
            this.start.set(Calendar.SECOND, 0);
            this.start.set(Calendar.MINUTE, 0);
            
            this.end.set(Calendar.HOUR, 23);
            this.end.set(Calendar.HOUR_OF_DAY, 23);
            this.end.set(Calendar.SECOND, 59);
            this.end.set(Calendar.MINUTE, 59);
        }
    };
    
    /**
     * Two days ahead: from day-of-year 100 both bounds move to day 102.
     */
    public static final TimeFrameStrategy FRAME_DAY_AFTER_TOMORROW = new TimeFrameStrategy() {
        @Override
        public void setTimeFrames() {
            this.start = Calendar.getInstance();
            this.start.setTimeInMillis(System.currentTimeMillis());
            this.start.add(Calendar.DAY_OF_YEAR, 2);
            this.end = Calendar.getInstance();
            this.end.setTimeInMillis(System.currentTimeMillis());
            this.end.add(Calendar.DAY_OF_YEAR, 2);
            
            this.start.set(Calendar.HOUR, 0);
            this.start.set(Calendar.HOUR_OF_DAY, 0);
            this.start.set(Calendar.SECOND, 0);
            this.start.set(Calendar.MINUTE, 0);
            
            this.end.set(Calendar.HOUR, 23);
            this.end.set(Calendar.HOUR_OF_DAY, 23);
            this.end.set(Calendar.SECOND, 59);
            this.end.set(Calendar.MINUTE, 59);
        }
    };
    
    /**
     * Explicit default zone again, matching FRAME_DAY_AFTER_TOMORROW.
     */
    public static final TimeFrameStrategy FRAME_DAY_AFTER_TOMORROW_GMT = new TimeFrameStrategy() {
        @Override
        public void setTimeFrames() {
            this.start = Calendar.getInstance(TimeZone.getDefault());
            this.start.setTimeInMillis(System.currentTimeMillis());
            this.start.add(Calendar.DAY_OF_YEAR, 2);
            this.end = Calendar.getInstance(TimeZone.getDefault());
            this.end.setTimeInMillis(System.currentTimeMillis());
            this.end.add(Calendar.DAY_OF_YEAR, 2);
            
            this.start.set(Calendar.HOUR, 0);
            this.start.set(Calendar.HOUR_OF_DAY, 0);
            this.start.set(Calendar.SECOND, 0);
            this.start.set(Calendar.MINUTE, 0);
            
            this.end.set(Calendar.HOUR, 23);
            this.end.set(Calendar.HOUR_OF_DAY, 23);
            this.end.set(Calendar.SECOND, 59);
            this.end.set(Calendar.MINUTE, 59);
        }
    };


}
