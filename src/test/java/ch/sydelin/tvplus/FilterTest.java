package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.sql.DataFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: the language filter and the text search narrow the channel list. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

	@Test
	public void languageFilterAndSearch() {
		MainActivity main = Host.demo();
		Wait.until(() -> !DataFacade.getInstance().getCurrentTVShowByChannelStreamId("102").isEmpty());
		ListView list = Host.openChannelList(main);
		View menu = main.getRightMenu().getView();
		menu.findViewById(R.id.filter).performClick();
		assertEquals("101,103,104", tap(list, menu, R.id.french_providers_row));
		assertEquals("101,104", tap(list, menu, R.id.italian_providers_row));
		assertFalse(PrefsHandler.getInstance().isLastFilterFr()); // the choice is kept

		// the search finds channel names and the shows on now, within the filter
		assertEquals("104", search(list, menu, "globe"));
		assertEquals("", search(list, menu, Backend.nowInTodaysFile("102").title));
		assertEquals("102", tap(list, menu, R.id.french_providers_row));
		assertEquals("101,102,104", tap(list, menu, R.id.search_button_layout)); // clear

		// "other" stands for the languages beyond de/fr/en/it (none here); no language on shows all
		tap(list, menu, R.id.german_providers_row);
		tap(list, menu, R.id.french_providers_row);
		assertEquals("", tap(list, menu, R.id.english_providers_row));
		assertEquals("101,102,103,104", tap(list, menu, R.id.other_providers_row));
	}

	private static String tap(ListView list, View menu, int id) {
		return Host.load(list, menu.findViewById(id)::performClick);
	}

	private static String search(ListView list, View menu, String text) {
		EditText field = (EditText) menu.findViewById(R.id.searchField);
		field.setText(text);
		return Host.load(list, () -> field.onEditorAction(EditorInfo.IME_ACTION_SEARCH));
	}
}
