package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;

import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.tasks.FavLikeAction;
import ch.sydelin.tvplus.tasks.SetShowAsyncTask;

import com.cylatra.model.dao.TVShowInt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: favourite shows, synced with the server; long-press selects, the header button deletes. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	@Test
	public void favouritesFromServerSelectAndDelete() {
		MainActivity main = MenuScreen.start();
		MenuScreen.runServices();
		TVShowInt show = MenuScreen.showInSyncWindow();
		// marked as favourite on another device
		new SetShowAsyncTask(show.getTeleId(), FavLikeAction.FAVOURITES, false, null).execute();
		Wait.until(() -> Backend.get().marks("u1", 0).contains(show.getTeleId()));

		MenuScreen.menu(main, 3);
		ListView list = (ListView) main.findViewById(R.id.state_fragment).findViewById(android.R.id.list);
		Wait.until(() -> list.getChildCount() == 1);
		assertEquals(show.getId(), ((TVShowInt) list.getItemAtPosition(0)).getId());
		View delete = main.findViewById(R.id.menuRightButtonLayout);
		assertEquals(View.GONE, delete.getVisibility());
		list.getChildAt(0).performLongClick();
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		Wait.until(() -> main.findViewById(R.id.noFavsMessage).getVisibility() == View.VISIBLE);
		assertFalse(DataFacade.getInstance().getTVShow(show.getId()).getIsFavorit());

		MenuScreen.menu(main, 3); // opened again: the removal reaches the server
		Wait.until(() -> Backend.get().marks("u1", 0).isEmpty());
	}
}
