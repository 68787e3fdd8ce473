package ch.sydelin.tvplus.tvguide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ch.sydelin.tvplus.utils.Util;

/**
 * abstract base class for epg-views like <code>TimeLine</code> or <code>ChannelHeader</code>. 
 * 
 * these views share some elements like density, pixels per minute and column width 
 *
 */
public abstract class EpgBaseView extends View {

  public EpgBaseView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Density is read once here. Subclasses multiply their unscaled sizes by it.
    density = Util.getDensity();
  }

  protected float density;
  /**
   * Stays 0 until setPixelsPerMinute is called, so time-based offsets collapse to 0 before that.
   */
  protected int pixelsPerMinute;
  protected static final int COLUMN_MARGIN_X = 8;
  private static final int COLUMN_WIDTH_PHONE = 120;
  private static final int COLUMN_WIDTH_TABLET = 180;


  public void setPixelsPerMinute(int pixelsPerMinute) {
    this.pixelsPerMinute = pixelsPerMinute;
  }

  /**
   * Returns unscaled units that callers multiply by density. For example, a tablet at density 2
   * gets 180 * 2 = 360 px.
   */
  protected int getColumnWidth() {
    return Util.isTabletDevice() ? COLUMN_WIDTH_TABLET : COLUMN_WIDTH_PHONE;
  }



}
