/*
 * Draws the vertical time axis beside the programme grid: 96 labels, one per quarter hour,
 * covering one day that starts at 05:00. Full hours use a larger paint than quarter hours.
 * Vertical scroll events from the grid set an offset that is added to each label's y position,
 * then trigger a redraw.
 */
package ch.sydelin.tvplus.tvguide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import ch.sydelin.tvplus.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EpgTimeLine extends EpgBaseView implements EpgView.ScrollListener {

  public EpgTimeLine(Context context, AttributeSet attrs) {
    super(context, attrs);
    quarterHourPaint.setTextSize(12f * density);
    quarterHourPaint.setColor(getResources().getColor(R.color.epg_timeline_quarterhour));
    fullHourPaint = new Paint();
    fullHourPaint.setTextSize(15f * density);
    fullHourPaint.setColor(getResources().getColor(R.color.epg_timeline_fullhour));

  }

  private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm");
  private Paint paint = new Paint();
  private Paint quarterHourPaint = new Paint();
  private Paint fullHourPaint;
  private static final float OFFSET_Y = 16;
  private float position;


  @Override
  public void onScroll(float posX, float posY) {
    position = posY;
    invalidate();
  }

  @Override
  public void draw(Canvas canvas) {
    drawTimelineBackground(canvas);
    // draw time line, one label per quarter hour
    for (int step = 0; step < 24 * 4; step++) {
      // Every fourth step is a full hour: steps 0, 4 and 8 map to 05:00, 06:00 and 07:00.
      if (step % 4 == 0)
        drawFullHour(step, canvas);
      else
        drawQuarterHour(step, canvas);
    }
  }

  private void drawTimelineBackground(Canvas canvas) {
    paint.setColor(getResources().getColor(R.color.epg_timeline_bg));
    canvas.drawRect(0, 0, getMeasuredWidth(), this.getMeasuredHeight() * density, paint);
  }



  private void drawQuarterHour(int i, Canvas canvas) {
    // Adding 5 starts the axis at 05:00, and wrapping with % 24 ends it at 04:45; e.g. step 6
    // gives hour 6 and minute 30.
    int hour = ((i / 4) + 5) % 24;
    int minute = (i % 4) * 15;
    // Each step is 15 minutes tall; with pixelsPerMinute 2 and density 1, step 4 sits at 16 +
    // 4*15*2 = 136, plus the scroll offset.
    canvas.drawText(getHMStr(hour, minute), 4 * density, OFFSET_Y * density + i * 15 * pixelsPerMinute * density + position, quarterHourPaint);
  }

  private void drawFullHour(int i, Canvas canvas) {
    int hour = ((i / 4) + 5) % 24;
    canvas.drawText(getHMStr(hour, 0), 4 * density, OFFSET_Y * density + i * 15 * pixelsPerMinute * density + position, fullHourPaint);
  }

  private String getHMStr(int hour, int minute) {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    return DATE_FORMAT.format(cal.getTime());
  }
}
