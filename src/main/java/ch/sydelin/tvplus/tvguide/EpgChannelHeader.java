/*
 * Draws the row of channel names above the programme grid, one fixed-width column per channel. It
 * listens for grid scroll events, keeps the horizontal offset and redraws, so the names shift
 * sideways in step with the grid. setChannels only swaps the list that onDraw walks and does not
 * itself trigger a redraw.
 */
package ch.sydelin.tvplus.tvguide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import ch.sydelin.tvplus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * View to display the channel headers on top of the EpgView.
 * 
 * 
 */
public class EpgChannelHeader extends EpgBaseView implements EpgView.ScrollListener {

  /**
   * Starts empty so onDraw works before setChannels is called. Passing null later makes onDraw
   * throw.
   */
  private List<ChannelWithShows> channels = new ArrayList<ChannelWithShows>();
  private Paint paint;
  private static final int MARGIN_LEFT = 32;
  private float position;

  public EpgChannelHeader(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint = new Paint();
  }


  public void setChannels(List<ChannelWithShows> channels) {
    this.channels = channels;
  }

  @Override
  public void onScroll(float posX, float posY) {
    // Only the horizontal offset is used here; vertical scrolling leaves the header unchanged.
    position = posX;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    drawChannelHeaderBackground(canvas);
    for (int column = 0; column < channels.size(); column++) {
      drawOneChannelHeader(canvas, column);
    }
    super.onDraw(canvas);
  }

  private void drawChannelHeaderBackground(Canvas canvas) {
    paint.setColor(getResources().getColor(R.color.epg_channel_header));
    canvas.drawRect(0, 0, getMeasuredWidth(), this.getMeasuredHeight() * density, paint);
  }

  private void drawOneChannelHeader(Canvas canvas, int column) {
    // Column offsets are in dp before density scaling; on a phone (width 120, margin 8), column 2
    // starts at 2*128+32 = 288.
    float posX = column * (getColumnWidth() + COLUMN_MARGIN_X) + MARGIN_LEFT;
    Channel channel = channels.get(column);

    TextPaint textPaint = new TextPaint();
    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(12f * density);
    textPaint.setTextAlign(Paint.Align.CENTER);
    StaticLayout layout = new StaticLayout(channel.getName(), textPaint, (int) (getColumnWidth() * density), Layout.Alignment.ALIGN_NORMAL, 1.3f, 0.0f, false);

    canvas.save();
    // The text paint centres each line on the origin, so the origin moves to the column's middle
    // (288+60 dp in the phone example), plus the scroll offset, and 4 dp down.
    canvas.translate((position + posX * density) + getColumnWidth() * density / 2f, 4 * density);
    layout.draw(canvas);
    canvas.restore();

  }
}
