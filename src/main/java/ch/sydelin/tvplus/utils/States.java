/*
 * Enumerates the app's screens and tracks the current and previous one across the whole app.
 * Calling notifyAnalytics on a constant makes it current, moves the old current to previous, and
 * sends the matching analytics screen event. Calls on the state that is already current do
 * nothing, and ADS and LOGOUT are neither recorded nor reported. Example: TV then TIPPS leaves
 * previous TV and current TIPPS; a following ADS call changes neither.
 */
package ch.sydelin.tvplus.utils;

import ch.sydelin.tvplus.analytics.AnalyticsReceiver;

public enum States 
{
	TV,
	TIPPS,
	FAVOURITES,
	TVGUIDE,
	TIME_MACHINE,
	SUPPORT,
	EPG_DETAIL,
	ADS,
	LOGOUT,
	LOGIN,
	PASS_RECOVERY,
	REGISTRATION,
	LEFT_MENU,
	RIGHT_MENU,
	LANDING,
	AGB;
	
	/**
	 * These statics are shared by every constant, not held per screen.
	 */
	private static States currState = null;
	private static States prevState = null;
	
	/**
	 * The switch only runs for states other than ADS and LOGOUT, so its ADS and LOGOUT cases are
	 * never reached.
	 */
	public synchronized void notifyAnalytics() 
	{
		if (currState != this) {
			if ((this != ADS) && (this != States.LOGOUT)) {
				prevState = currState;
				currState = this;
				
				switch (this) 
				{
					case TV:
						AnalyticsReceiver.notifyScreenVideo();
						break;
					case TIPPS:
						AnalyticsReceiver.notifyScreenTipps();
						break;
					case FAVOURITES:
						AnalyticsReceiver.notifyScreenFavourites();
						break;
					case TVGUIDE:
						AnalyticsReceiver.notifyScreenTvGuide();
						break;
					case TIME_MACHINE:
						AnalyticsReceiver.notifyScreenTimeMachine();
						break;
					case SUPPORT:
						AnalyticsReceiver.notifyScreenSupport();
						break;
					case EPG_DETAIL:
						AnalyticsReceiver.notifyScreenDetails();
						break;
					case LOGIN:
						AnalyticsReceiver.notifyScreenLogin();
						break;
					case PASS_RECOVERY:
						AnalyticsReceiver.notifyScreenRemindPass();
						break;
					case REGISTRATION:
						AnalyticsReceiver.notifyScreenRegistration();
						break;
					case LEFT_MENU:
						AnalyticsReceiver.notifyScreenLeftMenu();
						break;
					case RIGHT_MENU:
						AnalyticsReceiver.notifyScreenRightMenu();
						break;
					case LANDING:
						AnalyticsReceiver.notifyScreenLanding();
						break;
					case AGB:
						AnalyticsReceiver.notifyScreenAgb();
						break;
						
					case ADS: 
					case LOGOUT:
					default: // no action
				}
			}
		}
	}
	
	public static synchronized States getPrevState() {
		return prevState;
	}
}
