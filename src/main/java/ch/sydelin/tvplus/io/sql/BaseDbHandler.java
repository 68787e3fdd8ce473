/*
 * Opens the app's database once and hands out one shared DaoSession to the handler classes.
 * getSession builds the session on first use under the class lock; createSession checks a
 * preference cookie and, on a run without it, deletes the database named by old_db_name and erases
 * the stored XML and aux versions before opening the database named by db_name.
 */
package ch.sydelin.tvplus.io.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.CylatraApp;
import ch.sydelin.tvplus.io.PrefsHandler;

import com.cylatra.model.dao.DaoMaster;
import com.cylatra.model.dao.DaoSession;

class BaseDbHandler {
    private static DaoMaster.DevOpenHelper helper; 
    private static SQLiteDatabase db;
    private static DaoMaster daoMaster;
    protected static DaoSession daoSession;
    private static PrefsHandler prefsHandler = PrefsHandler.getInstance();
    
    protected static synchronized DaoSession getSession() {
        if (daoSession == null) {
            daoSession = createSession();
        }
        return daoSession;
    }
    
    private static synchronized DaoSession createSession(){
     
        Context ctx = CylatraApp.getCtx();
        
        String oldDbName = ctx.getResources().getString(R.string.old_db_name);
        String dbName = ctx.getResources().getString(R.string.db_name);
        
        boolean upgrade = shouldUpgrade();
        if(upgrade) {
            ctx.deleteDatabase(oldDbName);
            //on upgrade, reset the stored xml and aux versions
            prefsHandler.eraseLastXmlVersion();
            prefsHandler.eraseLastAuxVersion();
        }
         
        helper = new DaoMaster.DevOpenHelper(ctx, dbName, null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
         
        return daoMaster.newSession();
    }
    
    private static boolean shouldUpgrade() {
        boolean upgrade;
        // The cookie is set before true is returned, so the delete and version reset happen once,
        // until the preferences lose the cookie.
        if(prefsHandler.hasUpgraedeCookie()) {                
            upgrade  = false;
        } else {
            prefsHandler.setUpgradeCookie();
            upgrade = true;
        }
        return upgrade;
    }
}
