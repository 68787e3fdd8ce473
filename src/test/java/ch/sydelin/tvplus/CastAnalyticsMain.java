package ch.sydelin.tvplus;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.VideoView;

import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.model.RespStatus;
import ch.sydelin.tvplus.tasks.ConfigAsyncTask;
import ch.sydelin.tvplus.tasks.settings.GetUserTask;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A returning user as an earlier run left the app (the bundled config applied, signed in with
 * GetUserTask, which stores the uid), then the launcher activity as the host starts it.
 */
final class CastAnalyticsMain {
	/**
	 * The app's GA tracker. Its id is read once, when the host builds the manifest's analytics
	 * receiver at the app's start: here before the config is applied, so the default id.
	 */
	private static String gaId;

	private CastAnalyticsMain() {
	}

	static Tracker ga() {
		return GoogleAnalytics.getInstance(CylatraApp.getCtx()).getTracker(gaId);
	}

	/** The bundled config applied, as the first start does. */
	static void configured() throws Exception {
		Backend.get();
		if (gaId == null) {
			gaId = PrefsHandler.getInstance().getGoogleAnalyticsId();
		}
		final boolean[] done = { false };
		new ConfigAsyncTask(CylatraApp.getAssetManager().open(CylatraApp.getCtx().getString(R.string.config_name)),
				false, ok -> done[0] = true).execute();
		Wait.until(() -> done[0]);
	}

	/** Signed in, MainActivity started and focused as the host does, its channel playing. */
	static ActivityController<MainActivity> playing(String email, String password) throws Exception {
		ActivityController<MainActivity> main = started(email, password);
		play(main.get());
		return main;
	}

	static ActivityController<MainActivity> started(String email, String password) throws Exception {
		configured();
		final RespStatus[] signedIn = { null };
		new GetUserTask(result -> signedIn[0] = result).execute(email, password);
		Wait.until(() -> signedIn[0] == RespStatus.OK);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.windowFocusChanged(true);
		return main;
	}

	/** The native player's renderer reports the stream prepared; returns its MediaPlayer. */
	static MediaPlayer play(MainActivity main) {
		VideoView video = main.getVV();
		Wait.until(() -> shadowOf(video).getOnPreparedListener() != null);
		MediaPlayer mp = new MediaPlayer();
		shadowOf(video).getOnPreparedListener().onPrepared(mp);
		return mp;
	}
}
