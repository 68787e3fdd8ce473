/*
 * Names each stored preference by a constant whose value field holds its key string. Keys
 * beginning with Net. mostly name URLs and URL templates, with a few intervals, counts and
 * identifiers among them. The two Core. keys are switches, and LastStream and
 * Core.VideoPlayerType2 carry neither prefix.
 */
package ch.sydelin.tvplus.io;

public enum PrefsValue {
	/**
	 * Declaration order fixes ordinal() and the order of values(), so a constant inserted here
	 * shifts the ordinal of every constant after it.
	 */
	NET_EPG_URL_TEMPLATE("Net.EpgUrlTemplate"),
	NET_LOGGING_URL_2("Net.LoggingURL2Param"), 
	NET_SHOW_IMAGE_URL("Net.ShowImageURLTemplate"),
	NET_SHOW_IMAGE_HD_URL("Net.ShowImageHDURLTemplate"),
	NET_SHOW_IMAGE_DETAILS_URL("Net.ShowImageDetailsURLTemplate"),
	NET_SHOW_IMAGE_DETAILS_HD_URL("Net.ShowImageDetailsHDURLTemplate"),
	NET_AUX_URL("Net.AuxUrl"), 
	NET_DETAULT_CHANNEL_LIST_URL("Net.DefaultChannelListURL"), 
	NET_MOST_WATCHED_URL("Net.MostWatchedURL"),
	NET_MOST_WATCHED_UPDATE_INTERVAL("Net.MostWatchedUpdateInterval"),
	NET_MOST_LIKED_URL("Net.MostLikedURL"),
	NET_MOST_LIKED_DELTA_URL("Net.MostLikedDeltaURL"),
	NET_MOST_LIKED_UPDATE_INTERVAL("Net.MostLikedUpdateInterval"),
	NET_GET_USER_TEMPLATE("Net.GetUserUrlTemplate"),
	NET_LOGIN_URL_TEMPLATE("Net.LoginURLTemplate"),
	NET_LOGGING_STARTUP_GIF_URL("Net.LoggingStartupGifURL"),
	NET_NO_EPG_IMAGE_URL("Net.NoEpgImageURL"),
	NET_LOGGING_URL_1_TEMPLATE("Net.LoggingURL1Template"),
	NET_LOGGING_URL_1_PARAM("Net.LoggingURL1Param"),
	NET_LOGGING_URL_2_TEMPLATE("Net.LoggingURL2Template"),
	NET_LOGGING_URL_2_PARAM("Net.LoggingURL2Param"),
	NET_CHROME_CAST_KEY("Net.ChromeCastKey"),
	NET_AKAMAI_MEDIA_ANALYTICS_URL("Net.AkamaiMediaAnalyticsConfigURL"),
	NET_GOOGLE_AD_TAG_URL("Net.GoogleAdTagURL"),
	NET_FAVORITES_GET_URL("Net.FavoritesGetURL"),
	NET_FAVORITES_POST_URL("Net.FavoritesPostURL"),
	NET_GOOGLE_AD_TAG_URL_PHONE_DE("Net.GoogleAdTagURL_Phone_DE"),
	NET_GOOGLE_AD_TAG_URL_PHONE_FR("Net.GoogleAdTagURL_Phone_FR"),
	NET_GOOGLE_AD_TAG_URL_PHONE_IT("Net.GoogleAdTagURL_Phone_IT"),
	NET_GOOGLE_AD_TAG_URL_TABLET_DE("Net.GoogleAdTagURL_Tablet_DE"),
	NET_GOOGLE_AD_TAG_URL_TABLET_FR("Net.GoogleAdTagURL_Tablet_FR"),
	NET_GOOGLE_AD_TAG_URL_TABLET_IT("Net.GoogleAdTagURL_Tablet_IT"),
	NET_GOOGLE_AD_PPID("Net.GoogleAdPPID"),
	NET_GOOGLE_AD_SKIP_BUTTON_DELAY("Net.GoogleAdSkipButtonDelay"),
	NET_KLOGIN_REGISTER_URL("Net.kLoginRegisterURL"),
	NET_PASSWORD_RESEND_URL_TEMPLATE("Net.PasswordResendURLTemplate"),
	NET_REGISTER_URL("Net.RegistrationURLTemplate"),
	NET_TRIAL_REGISTER_URL("Net.TrialRegisterURL"),
	NET_TIME_REFERENCE_URL("Net.TimeReferenceURL"),
	NET_FULL_EPG_DETAILS("Net.FullEpgDetails"),
	/**
	 * The two Core. keys sit between Net. entries; grouping comes from the key prefix only, not
	 * from position in this list.
	 */
	CORE_ENABLE_GOOGLE_AD_LIB("Core.EnableGoogleAdLib"),
	CORE_ENABLE_AKAMAI_LIB("Core.EnableAkamaiLib"),
	/**
	 * Constant names do not always mirror their keys: this one and the next map to the
	 * RegistrationUserNameValidation and RegistrationEmailValidation template keys.
	 */
	NET_PRECHECK_USERNAME("Net.RegistrationUserNameValidationURLTemplate"),
	NET_PRECHECK_EMAIL("Net.RegistrationEmailValidationURLTemplate"),
	NET_LOGGING_STARTUP_GIF_URL_PHONE("Net.LoggingStartupGifURLPhone"),
	NET_LOGGING_STARTUP_GIF_URL_TABLET("Net.LoggingStartupGifURLTablet"),
	NET_CHANNEL_LOGO_URL_TEMPLATE("Net.ChannelLogoURLTemplate"),
	NET_GOOGLE_ANALYTICS_ID("Net.GoogleAnalyticsID"),
	NET_TRIAL_PERIOD_MINUTES("Net.TrialPeriodMinutes"),
	NET_AGBURL_DE("Net.AgbUrlDE"),
	NET_AGBURL_EN("Net.AgbUrlEN"),
	NET_AGBURL_FR("Net.AgbUrlFR"),
	NET_AGBURL_IT("Net.AgbUrlIT"),
	LAST_STREAM("LastStream"),
	VIDEO_PLAYER_TYPE("Core.VideoPlayerType2");

	/**
	 * The key string; name() returns the Java constant name, which differs from it, so code that
	 * needs the key must read this field.
	 */
	public String value;
	
	PrefsValue(String _value) {
		this.value = _value;
	}
}
