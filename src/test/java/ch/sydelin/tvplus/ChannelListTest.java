package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import ch.sydelin.tvplus.ui.slideoutmenu.RightMenuFragment;
import ch.sydelin.tvplus.utils.States;

import com.cylatra.model.dao.StreamInt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** J14: the right menu's channel list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class ChannelListTest {

	@Test
	public void rowsSwitchInfoAndRefresh() {
		MainActivity main = Host.demo();
		Host.runServices();
		ListView list = Host.openChannelList(main);
		assertEquals(6, list.getCount()); // 4 channels, pull header and load-more footer
		for (int pos = 1; pos <= 4; pos++) {
			View row = list.getChildAt(pos);
			String channel = ((StreamInt) list.getItemAtPosition(pos)).getChannelStreamId();
			Backend.Show now = Backend.now(channel);
			assertEquals(now.title, text(row, R.id.fe_current_show_txt));
			assertEquals(Backend.show(channel, now.end).title, text(row, R.id.fe_next_show_txt));
			assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.channelLogo)).getDrawable()).getBitmap());
			assertEquals(View.VISIBLE, row.findViewById(R.id.watchedPart).getVisibility());
		}

		list.performItemClick(list.getChildAt(3), 3, 3); // switches (the server counts it watched)
		Wait.until(() -> Backend.get().pings().stream().anyMatch(p -> p.startsWith("/log/1") && p.contains("channel=103")));
		assertEquals("103", main.getStream().getChannelStreamId());

		// by itself: the statistics (every minute) fill the watched bar of 103
		list = Host.openChannelList(main);
		assertEquals(0f, weight(list.getChildAt(3)), 0f);
		Host.advance(60000); // the menu has closed meanwhile; opened again it shows the minute's statistics
		ListView reopened = Host.openChannelList(main);
		Wait.until(() -> weight(reopened.getChildAt(3)) == 1f);
		list = reopened;
		assertEquals(0f, weight(list.getChildAt(2)), 0f);

		// pulled down: the header asks to release, then the refresh ends
		TextView head = (TextView) list.findViewById(R.id.headertext);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 700, 0));
		Host.advance(100);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, 710, 0));
		assertEquals(main.getString(R.string.xlistview_release_to_refresh), head.getText().toString());
		list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, 710, 0));
		Host.advance(1000);
		assertEquals(main.getString(R.string.xlistview_pull_to_refresh), head.getText().toString());

		String title = text(list.getChildAt(2), R.id.fe_current_show_txt);
		list.getChildAt(2).findViewById(R.id.feedInfoButton).performClick(); // the info button
		Host.advance(1000);
		assertEquals(States.EPG_DETAIL, StateManager.getInstance().getCurrentState());
		assertEquals(title, text(main.findViewById(R.id.state_fragment_fullscreen), R.id.detail_title));

		// the list's timed refreshes (screen, statistics) pause while another app is shown, and run once again after
		assertEquals(2, menuRefreshes());
		Host.show(Activity.class, null);
		assertEquals(0, menuRefreshes());
		Host.back();
		Host.show(Activity.class, null);
		Host.back();
		assertEquals(2, menuRefreshes());
	}

	/** The refresh runs the right menu has queued on the main thread. */
	private static int menuRefreshes() {
		MessageQueue queue = Looper.getMainLooper().getQueue();
		int n = 0;
		synchronized (queue) {
			for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
				n += m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == RightMenuFragment.class ? 1 : 0;
			}
		}
		return n;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static float weight(View row) {
		return ((TableLayout.LayoutParams) row.findViewById(R.id.watchedPart).getLayoutParams()).weight;
	}
}
