package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.sydelin.tvplus.tvguide.DateTools;
import ch.sydelin.tvplus.utils.States;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20: the TV guide grid from 05:00 with the now line; a tapped show opens its detail. */
@RunWith(RobolectricTestRunner.class)
public class TvGuideTest {

	@Test
	public void gridNowLineAndTap() {
		MainActivity main = Host.demo();
		Host.runServices();
		Host.menu(main, 4);
		Wait.until(() -> main.findViewById(R.id.body).getVisibility() == View.VISIBLE);
		View grid = main.findViewById(R.id.epgContainer);
		View nowLine = main.findViewById(R.id.epgNowLine);
		float density = main.getResources().getDisplayMetrics().density;
		// scrolled to now: the line is 16 dp below the top (before 05:00 the grid's day is still ahead)
		int nowY = ((ViewGroup.MarginLayoutParams) nowLine.getLayoutParams()).topMargin;
		assertEquals(View.VISIBLE, nowLine.getVisibility());
		assertEquals((Math.min(DateTools.getSecondsAfterTeleDateBegin(), 0) * 4 / 60 + 16) * density, nowY, 2 * density);
		nowY = Math.max(nowY, 0);

		// a tap on the now line in each column opens the show running (or starting) there
		for (int column = 0; column < 2; column++) {
			float x = column * 128 * density + 10; // columns of 120 dp and 8 dp apart
			grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, nowY + 1, 0));
			grid.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, nowY + 1, 0));
			grid.draw(new Canvas( // the next frame: the grid handles taps when it draws
					Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
			Host.advance(1000);
			assertEquals(States.EPG_DETAIL, StateManager.getInstance().getCurrentState());
			String title = ((TextView) main.findViewById(R.id.detail_title)).getText().toString();
			String channel = String.valueOf(101 + column);
			Backend.Show now = Backend.now(channel);
			assertTrue(title, title.equals(now.title) || title.equals(Backend.show(channel, now.end).title));
			main.findViewById(R.id.detail_close).performClick();
			Host.advance(500);
			assertEquals(States.TVGUIDE, StateManager.getInstance().getCurrentState());
		}

		// once the guide is left, its now line is no longer moved
		Host.menu(main, 1);
		assertEquals(States.TV, StateManager.getInstance().getCurrentState());
		((ViewGroup.MarginLayoutParams) nowLine.getLayoutParams()).topMargin = -12345;
		Host.advance(6000);
		assertEquals(-12345, ((ViewGroup.MarginLayoutParams) nowLine.getLayoutParams()).topMargin);
	}
}
