/*
 * Carries analytics signals from anywhere in the app to one shared CylatraAnalyticsObserver
 * through Android broadcasts. The static senders build an Intent with one action constant and, for
 * some actions, extras under the KEY_ constants. onReceive matches the action and passes those
 * extras to the observer method with the same purpose. Sender and branch must agree on both key
 * and extra type: a channel id String, a millisecond long, an age int, a premium boolean, a sex
 * String or a PLAYER value. Each receiver instance fetches the observer singleton once in its
 * constructor, so all instances feed the same state.
 */
package ch.sydelin.tvplus.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.sydelin.tvplus.CylatraApp;

import java.io.Serializable;

/**
 * Routes analytics broadcasts to the shared CylatraAnalyticsObserver, and the static notify methods
 * below are the sending side. An action with no matching branch in onReceive is silently ignored,
 * so every new constant needs both a sender and a branch.
 */
public class AnalyticsReceiver extends BroadcastReceiver {

	/**
	 * Set once from CylatraAnalyticsObserver.getInstance(), so every receiver instance holds the
	 * same object.
	 */
	private final CylatraAnalyticsObserver analyticsObs;

	// TODO Refactor this as enum 
	
	public static final String SET_SCREEN_LOGIN = "com.cylatra.tv.SET_SCREEN_LOGIN";
	/**
	 * onReceive compares these values with equals and runs the first match, so two constants
	 * sharing a value would leave the later branch unreachable.
	 */
	public static final String SET_SCREEN_VIDEO = "com.cylatra.tv.SET_SCREEN_VIDEO";
	public static final String SET_SCREEN_TIME_MACHINE = "com.cylatra.tv.SET_SCREEN_TIME_MACHINE";
	public static final String SET_SCREEN_TV_GUIDE = "com.cylatra.tv.SET_SCREEN_TV_GUIDE";
	public static final String SET_SCREEN_TIPPS = "com.cylatra.tv.SET_SCREEN_TIPPS";
	public static final String SET_SCREEN_FAVOURITES = "com.cylatra.tv.SET_SCREEN_FAVOURITES";
	public static final String SET_SCREEN_SUPPORT = "com.cylatra.tv.SET_SCREEN_SUPPORT";
	public static final String SET_SCREEN_DETAILS = "com.cylatra.tv.SET_SCREEN_DETAILS";
	public static final String SET_SCREEN_REGISTRATION = "com.cylatra.tv.SET_SCREEN_REGISTRATION";
	public static final String SET_SCREEN_REMIND_PASS = "com.cylatra.tv.SET_SCREEN_REMIND_PASS";
	public static final String SET_SCREEN_RIGHT_MENU = "com.cylatra.tv.SET_SCREEN_RIGHT_MENU";
	public static final String SET_SCREEN_LEFT_MENU = "com.cylatra.tv.SET_SCREEN_LEFT_MENU";
	public static final String SET_SCREEN_LANDING = "com.cylatra.tv.SET_SCREEN_LANDING";
	public static final String SET_SCREEN_AGB = "com.cylatra.tv.SET_SCREEN_AGB";

	/**
	 * Of the event actions, only the timing switch, fatal error and current stream actions carry
	 * extras; all three use KEY_CHANNEL_ID, and the timing switch also uses KEY_MILISEC.
	 */
	public static final String SET_TIMING_SWITCH = "com.cylatra.tv.SET_TIMING_SWITCH";
	public static final String SET_EVENT_SKIP_USER = "com.cylatra.tv.SET_EVENT_SKIP_USER";
	public static final String SET_EVENT_LOAD_ERROR = "com.cylatra.tv.SET_EVENT_LOAD_ERROR";
	public static final String SET_EVENT_COMPLETE = "com.cylatra.tv.SET_EVENT_COMPLETE";
	
	public static final String SET_EVENT_ON_STARTED = "com.cylatra.tv.SET_EVENT_ON_STARTED";
	public static final String SET_EVENT_ON_STOPPED = "com.cylatra.tv.SET_EVENT_ON_STOPPED";
	
	public static final String SET_EVENT_FATAL_ERROR = "com.cylatra.tv.SET_EVENT_FATAL_ERROR";
	public static final String SET_EVENT_CURRENT_STREAM = "com.cylatra.tv.SET_EVENT_CURRENT_STREAM";
	public static final String SET_INCR_STREAM_BREAKS = "com.cylatra.tv.SET_INCR_STREAM_BREAKS";

	/**
	 * The updateDimensions sender below limits this action to receivers in the app's own package.
	 */
	public static final String UPDATE_DIMENSIONS = "com.cylatra.tv.UPDATE_DIMENSIONS";
	
	/**
	 * The value lacks the SET_ prefix that the constant name has, but sender and receiver both use
	 * the constant, so they still match.
	 */
	public static final String SET_PLAYER_TYPE = "com.cylatra.tv.PLAYER_TYPE";

	public static final String KEY_CHANNEL_ID = "channelId";
	/**
	 * Read with a default of 0, so a timing broadcast without this extra reports 0 ms.
	 */
	public static final String KEY_MILISEC = "milisec";
	
	// Profile dimensions
	public static final String KEY_AGE = "age";
	/**
	 * The age, premium flag and sex extras travel together in UPDATE_DIMENSIONS; a missing age is
	 * read as 0, and the observer then skips every dimension update.
	 */
	public static final String KEY_IS_PREMIUM = "isPremium";
	public static final String KEY_SEX = "sex";
	
	/**
	 * Holds a Serializable that onReceive casts back to PLAYER.
	 */
	public static final String KEY_PLAYER_TYPE = "playerType";

	public AnalyticsReceiver() {
		super();
		// Creates the observer singleton here if it does not exist yet, which needs CylatraApp's
		// context and PrefsHandler to be available.
		analyticsObs = CylatraAnalyticsObserver.getInstance();
	}



	/**
	 * Runs only the first branch whose constant equals the action. Because synchronized locks the
	 * receiver instance, two calls on the same instance cannot interleave. Numeric and boolean
	 * extras are read with defaults, so a missing one becomes 0 or false rather than an error.
	 */
	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(SET_TIMING_SWITCH)) {
			String channelId = intent.getStringExtra(KEY_CHANNEL_ID);
			Long milisec = intent.getLongExtra(KEY_MILISEC, 0);
			analyticsObs.setTimingSwitch(milisec, channelId);
		} else if (action.equals(SET_EVENT_SKIP_USER)) {
			analyticsObs.setEventSkipUser();
		} else if (action.equals(SET_EVENT_LOAD_ERROR)) {
			analyticsObs.setEventLoadError();
		} else if (action.equals(SET_EVENT_COMPLETE)) {
			analyticsObs.setEventComplete();
		} else if (action.equals(SET_EVENT_ON_STARTED)) {
			analyticsObs.onStarted();
		} else if (action.equals(SET_EVENT_ON_STOPPED)) {
			analyticsObs.onStopped();
		} else if (action.equals(SET_EVENT_FATAL_ERROR)) {
			// The channel id is forwarded as read, so an intent without it passes null to the
			// observer.
			String channelId = intent.getStringExtra(KEY_CHANNEL_ID);
			analyticsObs.setEventFatalError(channelId);
		} else if (action.equals(SET_EVENT_CURRENT_STREAM)) {
			String channelId = intent.getStringExtra(KEY_CHANNEL_ID);
			analyticsObs.setCurrentStream(channelId);
		} else if (action.equals(SET_INCR_STREAM_BREAKS)) {
			analyticsObs.incrStreamBreaks();
		} else if (action.equals(UPDATE_DIMENSIONS)) {
			// Example: a broadcast without KEY_AGE gives ageInt 0, and the observer's ageInt > 0
			// check then drops the premium and sex values as well.
			Integer ageInt = intent.getIntExtra(KEY_AGE, 0);
			Boolean isPremium = intent.getBooleanExtra(KEY_IS_PREMIUM, false);
			// A null or unrecognised sex leads to GEN.UNKNOWN in the observer, because
			// "m".equalsIgnoreCase(null) is false.
			String sex = intent.getStringExtra(KEY_SEX);
			analyticsObs.updateDimensions(ageInt, isPremium, sex);
		} else if (action.equals(SET_PLAYER_TYPE)) {
			// The sender must have put a PLAYER, since any other Serializable throws
			// ClassCastException here; a missing extra yields null.
			PLAYER playerType = (PLAYER) intent.getSerializableExtra(KEY_PLAYER_TYPE);
			analyticsObs.setDimPlayerType(playerType);
		} else if (action.equals(SET_SCREEN_LOGIN)) {
			analyticsObs.setScreenLogin();
		} else if (action.equals(SET_SCREEN_VIDEO)) {
			analyticsObs.setScreenVideo();
		} else if (action.equals(SET_SCREEN_TIME_MACHINE)) {
			analyticsObs.setScreenTimeMachine();
		} else if (action.equals(SET_SCREEN_TV_GUIDE)) {
			analyticsObs.setScreenTvGuide();
		} else if (action.equals(SET_SCREEN_TIPPS)) {
			analyticsObs.setScreenTipps();
		} else if (action.equals(SET_SCREEN_FAVOURITES)) {
			analyticsObs.setScreenFavourites();
		} else if (action.equals(SET_SCREEN_SUPPORT)) {
			analyticsObs.setScreenSupport();
		} else if (action.equals(SET_SCREEN_DETAILS)) {
			analyticsObs.setScreenDetails();
		} else if (action.equals(SET_SCREEN_REGISTRATION)) {
			analyticsObs.setScreenRegistration();
		} else if (action.equals(SET_SCREEN_REMIND_PASS)) {
			analyticsObs.setScreenRemindPass();
		} else if (action.equals(SET_SCREEN_RIGHT_MENU)) {
			analyticsObs.setScreenRightMenu();
		} else if (action.equals(SET_SCREEN_LEFT_MENU)) {
			analyticsObs.setScreenLeftMenu();
		} else if (action.equals(SET_SCREEN_LANDING)) {
			analyticsObs.setScreenLanding();
		} else if (action.equals(SET_SCREEN_AGB)) {
			analyticsObs.setScreenAgb();
		}
	}
	
	/**
	 * Each notify method sends a broadcast that carries only an action. It reaches every receiver
	 * registered for that action. The application context from CylatraApp lets callers send without
	 * an Activity.
	 */
	public static void notifyScreenLogin() {
		Intent intent = new Intent();
		intent.setAction(AnalyticsReceiver.SET_SCREEN_LOGIN);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyScreenVideo() {
		Intent intent = new Intent();
		intent.setAction(AnalyticsReceiver.SET_SCREEN_VIDEO);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyScreenTimeMachine() {
		Intent intent = new Intent();
		intent.setAction(AnalyticsReceiver.SET_SCREEN_TIME_MACHINE);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyScreenTvGuide() {
		Intent intent = new Intent();
		intent.setAction(AnalyticsReceiver.SET_SCREEN_TV_GUIDE);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyScreenTipps() {
		Intent intent = new Intent();
		intent.setAction(AnalyticsReceiver.SET_SCREEN_TIPPS);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyScreenFavourites() {
		Intent intent = new Intent();
		intent.setAction(AnalyticsReceiver.SET_SCREEN_FAVOURITES);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyScreenSupport() {
		Intent intent = new Intent();
		intent.setAction(AnalyticsReceiver.SET_SCREEN_SUPPORT);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyScreenDetails() {
		Intent intent = new Intent();
		intent.setAction(AnalyticsReceiver.SET_SCREEN_DETAILS);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyScreenRegistration() {
		Intent intent = new Intent();
		intent.setAction(AnalyticsReceiver.SET_SCREEN_REGISTRATION);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyScreenRemindPass() {
		Intent intent = new Intent();
		intent.setAction(AnalyticsReceiver.SET_SCREEN_REMIND_PASS);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyScreenRightMenu() {
		Intent intent = new Intent();
		intent.setAction(AnalyticsReceiver.SET_SCREEN_RIGHT_MENU);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyScreenLeftMenu() {
		Intent intent = new Intent();
		intent.setAction(AnalyticsReceiver.SET_SCREEN_LEFT_MENU);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyScreenLanding() {
		Intent intent = new Intent();
		intent.setAction(AnalyticsReceiver.SET_SCREEN_LANDING);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyScreenAgb() {
		Intent intent = new Intent();
		intent.setAction(AnalyticsReceiver.SET_SCREEN_AGB);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	/**
	 * Puts both extras read by the SET_TIMING_SWITCH branch, which passes them to setTimingSwitch
	 * in reverse order, milliseconds first.
	 */
	public static void notifyTimingSwitch(String channelId, Long milisec) {
		Intent intent = new Intent();
		intent.setAction(SET_TIMING_SWITCH);
		intent.putExtra(KEY_CHANNEL_ID, channelId);
		intent.putExtra(KEY_MILISEC, milisec);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyEventSkipUser() {
		Intent intent = new Intent();
		intent.setAction(SET_EVENT_SKIP_USER);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyEventLoadError() {
		Intent intent = new Intent();
		intent.setAction(SET_EVENT_LOAD_ERROR);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyEventComplete() {
		Intent intent = new Intent();
		intent.setAction(SET_EVENT_COMPLETE);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	/**
	 * Reaches the observer's onStarted through the SET_EVENT_ON_STARTED branch; notifyStopped
	 * reaches onStopped the same way.
	 */
	public static void notifyStarted() {
		Intent intent = new Intent();
		intent.setAction(SET_EVENT_ON_STARTED);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyStopped() {
		Intent intent = new Intent();
		intent.setAction(SET_EVENT_ON_STOPPED);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	/**
	 * Uses KEY_CHANNEL_ID, the key that the fatal error, current stream and timing branches all
	 * read.
	 */
	public static void notifyEventFatalError(String channelId) {
		Intent intent = new Intent();
		intent.setAction(SET_EVENT_FATAL_ERROR);
		intent.putExtra(KEY_CHANNEL_ID, channelId);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyCurrentStream(String channelId) {
		Intent intent = new Intent();
		intent.setAction(SET_EVENT_CURRENT_STREAM);
		intent.putExtra(KEY_CHANNEL_ID, channelId);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	public static void notifyIncrStreamBreaks() {
		Intent intent = new Intent();
		intent.setAction(SET_INCR_STREAM_BREAKS);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}

	/**
	 * Has the same name and parameters as the observer's updateDimensions, but only broadcasts;
	 * the observer method runs when onReceive handles the intent.
	 */
	public static void updateDimensions(int ageInt, boolean isPremium, String sex) {
		Intent intent = new Intent();
		intent.setAction(UPDATE_DIMENSIONS);
		intent.putExtra(KEY_AGE, ageInt);
		intent.putExtra(KEY_IS_PREMIUM, isPremium);
		intent.putExtra(KEY_SEX, sex);
		Context ctx = CylatraApp.getCtx();
		// Setting the package limits delivery to receivers inside this app; the other senders
		// leave the package unset.
		intent.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(intent);
	}



	/**
	 * Accepts any Serializable, but callers should pass a PLAYER value because onReceive casts the
	 * extra to PLAYER.
	 */
	public static void notifyPlayerType(Serializable playerType) {
		Intent intent = new Intent();
		intent.setAction(SET_PLAYER_TYPE);
		intent.putExtra(KEY_PLAYER_TYPE, playerType);
		Context ctx = CylatraApp.getCtx();
		ctx.sendBroadcast(intent);
	}



}
