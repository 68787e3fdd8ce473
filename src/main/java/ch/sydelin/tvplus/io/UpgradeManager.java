/*
 * Reads a cylatra_uid value from the cookies table of an existing SQLite file named
 * webviewCookiesChromium.db in the app's database directory. The constructor checks for the file
 * and opens it once, getPreviousUid queries through that handle, and close releases it, so calls
 * must follow that order. When the file is absent, nothing is opened or created.
 */
package ch.sydelin.tvplus.io;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ch.sydelin.tvplus.CylatraApp;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeManager {

	private Logger logger = LoggerFactory.getLogger(UpgradeManager.class);
	private static final String DATABASE_NAME = "webviewCookiesChromium.db";
	private static final String TABLE_NAME = "cookies";
	private static final int DATABASE_VERSION = 12;
	private boolean dbExists = false;
	private DatabaseOpenHelper openHelper;
	private SQLiteDatabase db;

	public UpgradeManager() {
		Context ctx = CylatraApp.getCtx();
		File dbFile = ctx.getDatabasePath(DATABASE_NAME);
		// Checking first keeps SQLiteOpenHelper from creating an empty database when none exists.
		dbExists = dbFile.exists();
		if (dbExists) {
			try {
					openHelper = new DatabaseOpenHelper(ctx);
					db = openHelper.getWritableDatabase();
			} catch (Exception e) {
				// Any failure to open leaves db null, which getPreviousUid and close both treat as
				// nothing to read or close.
				logger.error("old uid not retrievable", e);
			}
		}
	}
	
	/**
	 * Returns the value of the first row named cylatra_uid. Returns null when the file is absent,
	 * opening failed, no row matches, or the query throws.
	 */
	public String getPreviousUid() {
		String uid = null;
		if (dbExists) {
			if (db != null && db.isOpen()) {
				try {
					String buildSQL = "SELECT value FROM " + TABLE_NAME + " WHERE name='cylatra_uid'";
					Cursor c =  db.rawQuery(buildSQL, null);
					if (c.getCount() > 0) {
						c.moveToFirst();
						uid = c.getString(0);
					}
					c.close();
				} catch (Exception e) {
					logger.error("old uid not retrievable", e);
					return null;
				}
			}
		}
		return uid;
	}

	/**
	 * Its empty onCreate and onUpgrade let the helper open the file at version 12 without changing
	 * any table.
	 */
	private class DatabaseOpenHelper extends SQLiteOpenHelper {

		/**
		 * Constructor.
		 * 
		 * @param aContext
		 *            Reference to an Application or Activity context.
		 */
		public DatabaseOpenHelper(Context aContext) {
			super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {}

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {}
	}
	
	public void close() {
		if (dbExists) {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
	
}
