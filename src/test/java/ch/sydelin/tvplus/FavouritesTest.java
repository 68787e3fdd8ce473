package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;

import ch.sydelin.tvplus.io.sql.DataFacade;

import com.cylatra.model.dao.TVShowInt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: favourite shows, synced with the server; long-press selects, the header button deletes. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	@Test
	public void favouritesFromServerSelectAndDelete() {
		MainActivity main = Host.demo();
		Host.runServices();
		// the next show on 101 (the favourites sync covers 2 h ago to 05:00 after today), marked as
		// favourite on another device
		Backend.Show show = Backend.show("101", Backend.now("101").end);
		Backend.mark("u1", show.id, 0);

		Host.menu(main, 3);
		ListView list = (ListView) main.findViewById(R.id.state_fragment).findViewById(android.R.id.list);
		Wait.until(() -> list.getChildCount() == 1);
		assertEquals(show.id, (long) ((TVShowInt) list.getItemAtPosition(0)).getId());
		View delete = main.findViewById(R.id.menuRightButtonLayout);
		assertEquals(View.GONE, delete.getVisibility());
		list.getChildAt(0).performLongClick();
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		Wait.until(() -> main.findViewById(R.id.noFavsMessage).getVisibility() == View.VISIBLE);
		assertFalse(DataFacade.getInstance().getTVShow(show.id).getIsFavorit());

		Host.menu(main, 3); // opened again: the removal reaches the server
		Wait.until(() -> Backend.get().marks("u1", 0).isEmpty());
	}
}
