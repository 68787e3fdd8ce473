package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import ch.sydelin.tvplus.auth.vernew.FrontActivity;
import ch.sydelin.tvplus.utils.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J10: the previous app signed its user in through a WebView, whose cookie store (the database
 * webviewCookiesChromium.db, table cookies) kept the cookie cylatra_uid. On the first start the
 * login screen takes that user id and signs in without typing.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	@Test
	public void firstStartSignsInWithPreviousUid() {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("webviewCookiesChromium.db"), null);
		old.execSQL("CREATE TABLE cookies (creation_utc INTEGER NOT NULL UNIQUE PRIMARY KEY, host_key TEXT NOT NULL,"
				+ " name TEXT NOT NULL, value TEXT NOT NULL, path TEXT NOT NULL, expires_utc INTEGER NOT NULL)");
		ContentValues cookie = new ContentValues();
		cookie.put("creation_utc", 13000000000000000L);
		cookie.put("host_key", ".tvplus.example");
		cookie.put("name", "cylatra_uid");
		cookie.put("value", "u1");
		cookie.put("path", "/");
		cookie.put("expires_utc", 13900000000000000L);
		old.insert("cookies", null, cookie);
		old.close();

		FrontActivity front = Host.start();
		Host.tap(front, R.id.loginButton);
		Host.next(MainActivity.class);
		assertEquals("u1", UserProfile.getInstance().getUID());
	}
}
