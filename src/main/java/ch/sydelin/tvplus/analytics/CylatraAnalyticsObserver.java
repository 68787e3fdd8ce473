/*
 * Turns app-level analytics calls into calls on the AnalyticsObserver base: each screen method
 * passes a fixed screen name to setScreen, and updateDimensions maps a user profile, the network
 * state and the device form to dimension values. One instance is created on first use from the
 * application context and the analytics id held in preferences, and every caller of getInstance
 * shares it.
 */
package ch.sydelin.tvplus.analytics;

import android.content.Context;

import ch.sydelin.tvplus.CylatraApp;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.utils.Util;

class CylatraAnalyticsObserver extends AnalyticsObserver {

	private static CylatraAnalyticsObserver instance;

	private CylatraAnalyticsObserver(Context ctx, String googleAnalyticsId) {
		super(ctx, googleAnalyticsId);
	}

	/**
	 * Being synchronized, this creates only one instance even when first called from several
	 * threads at once; the id is read from PrefsHandler only on that first call.
	 */
	public static synchronized CylatraAnalyticsObserver getInstance() {
		if (instance == null) {
			Context ctx = CylatraApp.getCtx();
			PrefsHandler prefsHdlr = PrefsHandler.getInstance();
			instance = new CylatraAnalyticsObserver(ctx, prefsHdlr.getGoogleAnalyticsId());
		}
		return instance;
	}



	/**
	 * Screen tracking
	 */

	public void setScreenLogin() {
		setScreen("Login");
	}

	public void setScreenVideo() {
		// The reported names differ from the method names; for example, the video screen is
		// reported as TVOverlay and the right menu as Channellist.
		setScreen("TVOverlay");
	}

	public void setScreenTimeMachine() {
	}

	public void setScreenTvGuide() {
		setScreen("TvGuide");
	}

	public void setScreenTipps() {
		setScreen("TeleTipps");
	}

	public void setScreenFavourites() {
		setScreen("Favorites");
	}

	public void setScreenSupport() {
		setScreen("Support");
	}

	public void setScreenDetails() {
		setScreen("ShowDetail");
	}

	public void setScreenAgb() {
		setScreen("AGB");
	}

	public void setScreenRegistration() {
		setScreen("Registration");
	}

	public void setScreenRemindPass() {
		setScreen("PasswordRecovery");
	}

	public void setScreenRightMenu() {
		setScreen("Channellist");
	}

	public void setScreenLeftMenu() {
		setScreen("Menu");
	}

	public void setScreenLanding() {
		setScreen("Landing");
	}
	
	public void updateDimensions(int ageInt, boolean isPremium, String sex) {
		// Nothing is set unless the age is positive. Example: age 34, isPremium true and sex "F"
		// give PREMIUM, FEMALE and age "34", followed by the connection and device types.
		if (ageInt > 0) {
			setDimPremium(isPremium ? ACC_TYPE.PREMIUM : ACC_TYPE.FREE);
			
			if ("m".equalsIgnoreCase(sex)) {
				setDimGender(GEN.MALE);
			}
			else if ("f".equalsIgnoreCase(sex)) {
				setDimGender(GEN.FEMALE);
			}
			else {
				setDimGender(GEN.UNKNOWN);
			}
			
			setDimAge(String.valueOf(ageInt));
			
			// WLAN is checked first, so any connection that is neither WLAN nor unknown counts as
			// cellular.
			if (Util.isWlan()) {
				setDimConnectionType(CONN_TYPE.WIFI);
			}
			else if(Util.isConnUnknown()) {
				setDimConnectionType(CONN_TYPE.UNKNOWN);
			}
			else {
				setDimConnectionType(CONN_TYPE.CELLULAR);
			}
			
			if(Util.isTabletDevice()) {
				setDimDeviceType(DEVICE.TABLET);
			}
			else {
				setDimDeviceType(DEVICE.PHONE);
			}
		}
	}
	
}
