package ch.sydelin.tvplus;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application. It keeps the application context for the singletons (PrefsHandler,
 * UserProfile, DataFacade, ...) that read it once, when they are built.
 */
public class CylatraApp extends Application {

	private static Logger logger = LoggerFactory.getLogger(CylatraApp.class);

	/**
	 * The app's key, appended to the registration and password recovery URLs.
	 */
	private static final String API_KEY = "tvplus-android";

	private static Context ctx;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Set before anything else: receivers declared in the manifest may be built before
		// onCreate, and their singletons read getCtx() once.
		ctx = this;
	}

	public static Context getCtx() {
		return ctx;
	}

	public static AssetManager getAssetManager() {
		return ctx.getAssets();
	}

	/**
	 * @return the versionCode of the installed package, 0 if it cannot be read
	 */
	public static int getVerCode() {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			logger.error("Package info not found", e);
			return 0;
		}
	}

	public static String getApiKey() {
		return API_KEY;
	}

	/**
	 * True while the active network is connected.
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}
}
