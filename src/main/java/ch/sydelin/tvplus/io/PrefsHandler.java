/*
 * Keeps app settings and account data in one private Android SharedPreferences file, whose name
 * comes from a string resource, behind a single lazily created instance. Account fields (key,
 * username, sex, expiry date, birthday) are stored under a base token, with "_trial" appended when
 * the trial flag is set, so regular and trial values live side by side. Server-provided URLs and
 * options are read by PrefsValue keys, with fallbacks that are mostly empty strings. Every write
 * goes through an Editor and commit(), so it reaches storage before the setter returns. Version
 * numbers and day numbers are stored as longs, with -1 meaning "not set".
 */
package ch.sydelin.tvplus.io;

import android.content.Context;
import android.content.SharedPreferences;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.CylatraApp;
import ch.sydelin.tvplus.tasks.StreamsGetTask;
import ch.sydelin.tvplus.video.player.Player;

/**
 * Every caller shares the one object from getInstance(); the private constructor blocks direct
 * creation, so all reads and writes go to the same preference file.
 */
public class PrefsHandler {

	// //////////////////////////////////////////////////////////////////////////////
	// Variables
	// //////////////////////////////////////////////////////////////////////////////

	private final String TOKEN_TRIAL = "_trial";
	/**
	 * Token values are the literal preference keys on disk; renaming one makes previously saved
	 * values unreachable, because nothing migrates them.
	 */
	private final String TOKEN_AUX_VERSION_ID = "AUX_VERSION_ID";
	private final String TOKEN_XML_VERSION_ID = "XML_VERSION_ID";
	private final String TOKEN_LOGOS_CHECK_DAY_NR = "LOGOS_CHECK_DAY_NR";
	private final String TOKEN_EPG_CHECK_DAY_NR = "EPG_CHECK_DAY_NR";
	private final String TOKEN_HAS_UPGRADE_COOKIE = "HAS_UPGRADE_COOKIE";
	private final String TOKEN_KEY = "KEY";
	private final String TOKEN_USERNAME = "USERNAME";
	private final String TOKEN_SEX = "SEX";
	private final String TOKEN_EXP_DATE = "EXP_DATE";
	private final String TOKEN_TRIAL_EXP_SUM = "TRIAL_EXP_SUM";
	private final String TOKEN_TRIAL_RUNNING = "TRIAL_RUNNING";
	private final String TOKEN_TRIAL_LAST_UID = "TRIAL_LAST_UID";
	private final String TOKEN_BIRTHDAY = "BIRTHDAY";
	private final String TOKEN_LAST_SORT_ID = "lastSortId";
	private final String TOKEN_LAST_FLTR_EN = "filter_en";
	private final String TOKEN_LAST_FLTR_DE = "filter_de";
	private final String TOKEN_LAST_FLTR_FR = "filter_fr";
	private final String TOKEN_LAST_FLTR_IT = "filter_it";
	private final String TOKEN_LAST_FLTR_OTH = "filter_oth";

	/**
	 * Stays null until the first getInstance() call; after that it is never reset.
	 */
	private static PrefsHandler instance = null;

	/**
	 * The context is read once, when the single instance is built, so CylatraApp.getCtx() must
	 * already return a context before the first getInstance() call; a null here makes every later
	 * preference access fail.
	 */
	private final Context ctx = CylatraApp.getCtx();

	// //////////////////////////////////////////////////////////////////////////////
	// Constructors & Getter
	// //////////////////////////////////////////////////////////////////////////////

	private PrefsHandler() {
	}

	/**
	 * Static synchronized, so the null check and the assignment happen under the class lock and
	 * two threads cannot each build an instance.
	 */
	public final static synchronized PrefsHandler getInstance() {
		if (instance == null)
			instance = new PrefsHandler();
		return instance;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Prefs
	// //////////////////////////////////////////////////////////////////////////////

	private SharedPreferences getPrefs() {
		// Looks the file up on every call instead of caching it; Android hands back the same
		// SharedPreferences object for the same name, so values written through one call are seen
		// by the next.
		return ctx.getSharedPreferences(
				ctx.getString(R.string.preference_file_key),
				Context.MODE_PRIVATE);
	}

	/**
	 * Stores any long under the given token; commit() blocks until the write finishes, and its
	 * success flag is ignored.
	 */
	public final synchronized void setLastVersion(String TOKEN, long version) {
		SharedPreferences sharedPref = getPrefs();
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong(TOKEN, version);
		editor.commit();
	}

	/**
	 * Removes the key completely, so a later getLastVersion(TOKEN) falls back to -1.
	 */
	public final synchronized void eraseLastVersion(String TOKEN) {
		SharedPreferences sharedPref = getPrefs();
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove(TOKEN);
		editor.commit();
	}

	/**
	 * @param valueToken
	 * @return last Version of value or -1 if default is set!
	 */
	public final synchronized long getLastVersion(String valueToken) {
		return getPrefs().getLong(valueToken, -1);
	}

	/**
	 * The int is widened to long and stored with putLong, so it must be read back with getLong;
	 * reading the key with getInt would throw ClassCastException.
	 */
	public final synchronized void setLastLogosCheckDayNr(int dayNr) {
		setLastVersion(TOKEN_LOGOS_CHECK_DAY_NR, dayNr);
	}

	/**
	 * Returns -1 if no check day was ever saved, so any real day number compares as different.
	 */
	public final synchronized long getLastLogosCheckDayNr() {
		return getPrefs().getLong(TOKEN_LOGOS_CHECK_DAY_NR, -1);
	}

	public final synchronized void setLastEpgsCheckDayNr(int dayNr) {
		setLastVersion(TOKEN_EPG_CHECK_DAY_NR, dayNr);
	}

	public final synchronized long getLastEpgsCheckDayNr() {
		return getPrefs().getLong(TOKEN_EPG_CHECK_DAY_NR, -1);
	}

	public void setLastAuxVersion(long version) {
		setLastVersion(TOKEN_AUX_VERSION_ID, version);
	}

	public long getLastAuxVersion() {
		return getLastVersion(TOKEN_AUX_VERSION_ID);
	}

	/**
	 * Writes -1 instead of removing the key; getLastAuxVersion() returns -1 either way, so the
	 * outcome matches eraseLastXmlVersion(), which removes its key.
	 */
	public void eraseLastAuxVersion() {
		setLastVersion(TOKEN_AUX_VERSION_ID, -1);
	}

	public void eraseLastXmlVersion() {
		eraseLastVersion(TOKEN_XML_VERSION_ID);
	}

	public void setLastXmlVersion(long version) {
		setLastVersion(TOKEN_XML_VERSION_ID, version);
	}

	public long getLastXmlVersion() {
		return getLastVersion(TOKEN_XML_VERSION_ID);
	}

	public final synchronized String getThumbsUrl() {
		return getStringValue(PrefsValue.NET_CHANNEL_LOGO_URL_TEMPLATE.value, "");
	}

	public final synchronized String getAgbUrlEn() {
		return getStringValue(PrefsValue.NET_AGBURL_EN.value, "");
	}

	public final synchronized String getAgbUrlDe() {
		return getStringValue(PrefsValue.NET_AGBURL_DE.value, "");
	}

	public final synchronized String getAgbUrlFr() {
		return getStringValue(PrefsValue.NET_AGBURL_FR.value, "");
	}

	public final synchronized String getAgbUrlIt() {
		// The Italian terms URL falls back to the German one. getAgbUrlDe() is called first to
		// build the default, so when neither is stored the result is "".
		return getStringValue(PrefsValue.NET_AGBURL_IT.value, getAgbUrlDe());
	}

	public final synchronized String getGoogleAnalyticsId() {
		// Returns a fixed default id whenever the server has not supplied one.
		return getStringValue(PrefsValue.NET_GOOGLE_ANALYTICS_ID.value, "UA-00000000-0");
	}

	public final synchronized String getTrialPeriodMinutes() {
		// Returned as text, not a number; callers must parse it. The default "600" is used until a
		// value is stored.
		String periodMins = getStringValue(PrefsValue.NET_TRIAL_PERIOD_MINUTES.value, "600");
		return periodMins;
	}

	public void setUID(String key, boolean isTrial) {
		SharedPreferences sharedPref = getPrefs();
		SharedPreferences.Editor editor = sharedPref.edit();
		// The key becomes "KEY" for a regular account and "KEY_trial" for a trial, e.g.
		// setUID("x", true) writes "KEY_trial" = "x" and leaves "KEY" untouched.
		editor.putString(TOKEN_KEY + (isTrial ? TOKEN_TRIAL : ""), key);
		editor.commit();
	}

	public void setUsername(String user, boolean isTrial) {
		SharedPreferences sharedPref = getPrefs();
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(TOKEN_USERNAME + (isTrial ? TOKEN_TRIAL : ""), user);
		editor.commit();
	}

	public void setSex(String sex, boolean isTrial) {
		SharedPreferences sharedPref = getPrefs();
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(TOKEN_SEX + (isTrial ? TOKEN_TRIAL : ""), sex);
		editor.commit();
	}

	public void setExpDate(String date, boolean isTrial) {
		SharedPreferences sharedPref = getPrefs();
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(TOKEN_EXP_DATE + (isTrial ? TOKEN_TRIAL : ""), date);
		editor.commit();
	}

	public final synchronized String getExpDate(boolean isTrial) {
		SharedPreferences sharedPref = getPrefs();
		// null means no expiry date was stored for this account kind.
		return sharedPref.getString(TOKEN_EXP_DATE + (isTrial ? TOKEN_TRIAL : ""), null);
	}

	public synchronized void setTrialExpSum(long expTrial) {
		SharedPreferences sharedPref = getPrefs();
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong(TOKEN_TRIAL_EXP_SUM, expTrial);
		editor.commit();
	}

	public synchronized long getTrialExpSum() {
		// Unlike the version getters, this defaults to 0 when nothing was saved.
		return getPrefs().getLong(TOKEN_TRIAL_EXP_SUM, 0);
	}

	public String getTrialLastUid() {
		// Empty string, not null, when no trial uid was saved.
		return getStringValue(TOKEN_TRIAL_LAST_UID, "");
	}

	public void setTrialLastUid(String uid) {
		SharedPreferences sharedPref = getPrefs();
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putString(TOKEN_TRIAL_LAST_UID, uid);
		edit.commit();
	}

	public boolean isTrialRunning() {
		// false until setTrialRunning(true) has been committed.
		return getBooleanValue(TOKEN_TRIAL_RUNNING, false);
	}

	public void setTrialRunning(boolean trialRunning) {
		SharedPreferences sharedPref = getPrefs();
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putBoolean(TOKEN_TRIAL_RUNNING, trialRunning);
		edit.commit();
	}

	public final synchronized String getSex(boolean isTrial) {
		SharedPreferences sharedPref = getPrefs();
		return sharedPref.getString(TOKEN_SEX + (isTrial ? TOKEN_TRIAL : ""), null);
	}

	public void setBirthday(String birthday, boolean isTrial) {
		SharedPreferences sharedPref = getPrefs();
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(TOKEN_BIRTHDAY + (isTrial ? TOKEN_TRIAL : ""), birthday);
		editor.commit();
	}

	public final synchronized String getBirthday(boolean isTrial) {
		SharedPreferences sharedPref = getPrefs();
		return sharedPref.getString(TOKEN_BIRTHDAY + (isTrial ? TOKEN_TRIAL : ""), null);
	}

	public final synchronized String getUID(boolean isTrial) {
		SharedPreferences sharedPref = getPrefs();
		return sharedPref.getString(TOKEN_KEY + (isTrial ? TOKEN_TRIAL : ""), null);
	}

	public final synchronized String getUsername(boolean isTrial) {
		SharedPreferences sharedPref = getPrefs();
		return sharedPref.getString(TOKEN_USERNAME + (isTrial ? TOKEN_TRIAL : ""), null);
	}

	/**
	 * Removes only the key matching isTrial; the other account kind keeps its key.
	 */
	public final synchronized void clearUID(boolean isTrial) {
		SharedPreferences sharedPref = getPrefs();
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove(TOKEN_KEY + (isTrial ? TOKEN_TRIAL : ""));
		editor.commit();
	}

	/**
	 * Removes only the plain "USERNAME" key; a trial username saved as "USERNAME_trial" stays in
	 * place.
	 */
	public final synchronized void clearUsername() {
		SharedPreferences sharedPref = getPrefs();
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove(TOKEN_USERNAME);
		editor.commit();
	}

	public final synchronized boolean hasUID(boolean isTrial) {
		// true as soon as any string is stored, including an empty one; only a missing key gives
		// false.
		return getUID(isTrial) != null;
	}

	public String getLikesTimeStamp() {
		SharedPreferences sharedPref = getPrefs();
		// The key name is taken from a string resource, not a token constant, so changing that
		// resource moves where the timestamp is stored.
		return sharedPref.getString(ctx.getString(R.string.PREFS_LIKES_TIMESTAMP), null);
	}

	public void setLikesTimeStamp(String timestamp) {
		SharedPreferences sharedPref = getPrefs();
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putString(ctx.getString(R.string.PREFS_LIKES_TIMESTAMP), timestamp);
		edit.commit();
	}

	public float getCurrentConfigVersion() {
		SharedPreferences sharedPref = getPrefs();
		float dVers = 1;
		// Defaults to 1 when no version was saved; the stored value has to be a float, or getFloat
		// throws ClassCastException.
		return sharedPref.getFloat(ctx.getString(R.string.CONFIG_VERSTION), dVers);
	}

	public void setPreference(String pref, String value) {
		if (PrefsValue.NET_MOST_WATCHED_UPDATE_INTERVAL.equals(pref)
				|| PrefsValue.NET_MOST_LIKED_UPDATE_INTERVAL.equals(pref)
				|| PrefsValue.NET_GOOGLE_AD_SKIP_BUTTON_DELAY.equals(pref)) {
			try {
				setPreference(pref, Float.parseFloat(value));
			} catch (Exception e) {

			}
		} else {

			// Stores the raw text; reading the same key with getFloatValue or getIntValue would
			// throw ClassCastException, because SharedPreferences keeps the type it was written
			// with.
			SharedPreferences sharedPref = getPrefs();
			SharedPreferences.Editor edit = sharedPref.edit();
			edit.putString(pref, value);
			edit.commit();
		}
	}

	/**
	 * The int, boolean and float overloads follow the same pattern; each key must later be read
	 * with the getter of the type it was written with.
	 */
	public void setPreference(String key, int value) {
		SharedPreferences sharedPref = getPrefs();
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	public void setPreference(String pref, boolean value) {
		SharedPreferences sharedPref = getPrefs();
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putBoolean(pref, value);
		edit.commit();
	}

	public void setPreference(String key, float value) {
		SharedPreferences sharedPref = getPrefs();
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putFloat(key, value);
		edit.commit();
	}

	/**
	 * Returns defaultValue only when the key is absent; a null default is allowed and is passed
	 * through, as getLastStream() relies on.
	 */
	public String getStringValue(String pref, String defaultValue) {
		SharedPreferences sharedPref = getPrefs();
		return sharedPref.getString(pref, defaultValue);
	}

	public float getFloatValue(String key, float defaultValue) {
		SharedPreferences sharedPref = getPrefs();
		return sharedPref.getFloat(key, defaultValue);
	}

	public int getIntValue(String key, int defaultValue) {
		SharedPreferences sharedPref = getPrefs();
		return sharedPref.getInt(key, defaultValue);
	}

	public boolean getBooleanValue(String pref, boolean defaultValue) {
		SharedPreferences sharedPref = getPrefs();
		return sharedPref.getBoolean(pref, defaultValue);
	}

	public String getFavoritesGetUrl() {
		return getStringValue(PrefsValue.NET_FAVORITES_GET_URL.value, "");
	}

	public String getFavoritesPostUrl() {
		return getStringValue(PrefsValue.NET_FAVORITES_POST_URL.value, "");
	}

	public String getMostWatchedURL() {
		return getStringValue(PrefsValue.NET_MOST_WATCHED_URL.value, "");
	}

	public String getPingStatsUrl() {
		return getStringValue(PrefsValue.NET_LOGGING_STARTUP_GIF_URL.value, "");
	}

	public String getNoEpgImageUrl() {
		return getStringValue(PrefsValue.NET_NO_EPG_IMAGE_URL.value, "");

	}

	public String getUserURL() {
		// Appends "&format=json", so the stored template is expected to already carry a query
		// string; with nothing stored the result is just "&format=json".
		return getStringValue(PrefsValue.NET_GET_USER_TEMPLATE.value, "")
				+ "&format=json";
	}

	public String getAuxUrl() {
		return getStringValue(PrefsValue.NET_AUX_URL.value, "");
	}

	public String getEPGURL() {
		return getStringValue(PrefsValue.NET_EPG_URL_TEMPLATE.value, "");
	}

	public String getStreamsURL() {
		return getStringValue(PrefsValue.NET_DETAULT_CHANNEL_LIST_URL.value, "");
	}

	public String getMostLikesDeltaURL() {
		return getStringValue(PrefsValue.NET_MOST_LIKED_DELTA_URL.value, "");
	}

	public String getAuthURL() {
		return getStringValue(PrefsValue.NET_LOGIN_URL_TEMPLATE.value, "");
	}

	public String getRecoveryURL() {
		// Appends the API key straight to the end of the stored template, so the template must end
		// where the key belongs, e.g. with a parameter name and "=".
		return getStringValue(PrefsValue.NET_PASSWORD_RESEND_URL_TEMPLATE.value, "")
				+ CylatraApp.getApiKey();
	}

	public String getRegisterURL() {
		return getStringValue(PrefsValue.NET_KLOGIN_REGISTER_URL.value, "");
	}

	public String getRegURL() {
		// Same construction as getRecoveryURL(): stored template followed directly by the API key.
		return getStringValue(PrefsValue.NET_REGISTER_URL.value, "")
				+ CylatraApp.getApiKey();
	}

	public String getTVShowsDescURL() {
		return getStringValue(PrefsValue.NET_FULL_EPG_DETAILS.value, "");
	}

	public String getImagesURL() {
		return getStringValue(PrefsValue.NET_SHOW_IMAGE_URL.value, "");
	}

	public String getMostLikedAllURL() {
		return getStringValue(PrefsValue.NET_MOST_LIKED_URL.value, "");
	}

	public boolean isFirstStart() {
		// Reads 0 both when the key is missing and before setFirstStart(), so a fresh install
		// counts as a first start; once 1 is written this stays false.
		return getIntValue("IS_FIRST_START", 0) == 0;
	}

	public void setFirstStart() {
		setPreference("IS_FIRST_START", 1);
	}

	public String getPrecheckUsername() {
		return getStringValue(PrefsValue.NET_PRECHECK_USERNAME.value, "");
	}

	public String getPrecheckEmail() {
		return getStringValue(PrefsValue.NET_PRECHECK_EMAIL.value, "");
	}

	public String getLoggingStartupGifURLPhone() {
		return getStringValue(PrefsValue.NET_LOGGING_STARTUP_GIF_URL_PHONE.value, "");
	}

	public String getLoggingStartupGifURLTablet() {
		return getStringValue(PrefsValue.NET_LOGGING_STARTUP_GIF_URL_TABLET.value, "");
	}

	public String getGoogleAdsURLPhoneDe() {
		return getStringValue(PrefsValue.NET_GOOGLE_AD_TAG_URL_PHONE_DE.value, "");
	}

	public String getGoogleAdsURLPhoneFr() {
		return getStringValue(PrefsValue.NET_GOOGLE_AD_TAG_URL_PHONE_FR.value, "");
	}

	public String getGoogleAdsURLPhoneIt() {
		return getStringValue(PrefsValue.NET_GOOGLE_AD_TAG_URL_PHONE_IT.value, "");
	}

	public String getGoogleAdsURLTabletDe() {
		return getStringValue(PrefsValue.NET_GOOGLE_AD_TAG_URL_TABLET_DE.value, "");
	}

	public String getGoogleAdsURLTabletFr() {
		return getStringValue(PrefsValue.NET_GOOGLE_AD_TAG_URL_TABLET_FR.value, "");
	}

	public String getGoogleAdsURLTabletIt() {
		return getStringValue(PrefsValue.NET_GOOGLE_AD_TAG_URL_TABLET_IT.value, "");
	}

	public String getLoggingURLTemplate1() {
		return getStringValue(PrefsValue.NET_LOGGING_URL_1_TEMPLATE.value, "");
	}

	public String getTrialRegisterURL() {
		// Appends "?format=json", so unlike getUserURL() the stored URL should carry no query
		// string of its own.
		String url = getStringValue(PrefsValue.NET_TRIAL_REGISTER_URL.value, "")
				+ "?format=json";
		return url;
	}

	public String getTimeReferenceURL() {
		return getStringValue(PrefsValue.NET_TIME_REFERENCE_URL.value, "");
	}

	public String getLoggingURLParam1() {
		return getStringValue(PrefsValue.NET_LOGGING_URL_1_PARAM.value, "");
	}

	public String getLoggingURLTemplate2() {
		return getStringValue(PrefsValue.NET_LOGGING_URL_2_TEMPLATE.value, "");
	}

	public String getLoggingURLParam2() {
		return getStringValue(PrefsValue.NET_LOGGING_URL_2_PARAM.value, "");
	}

	public String getLastStream() {
		// null when no stream was ever saved, so callers must check before using it.
		return getStringValue(PrefsValue.LAST_STREAM.value, null);
	}

	public void setLastStream(String stream) {
		setPreference(PrefsValue.LAST_STREAM.value, stream);
	}

	public String getImagesHDURL() {
		return getStringValue(PrefsValue.NET_SHOW_IMAGE_HD_URL.value, "");
	}

	public String getImagesDetailsHDURL() {
		return getStringValue(PrefsValue.NET_SHOW_IMAGE_DETAILS_HD_URL.value, "");
	}

	public String getImagesDetailsURL() {
		return getStringValue(PrefsValue.NET_SHOW_IMAGE_DETAILS_URL.value, "");
	}

	public String getAkamaiConfigURL() {
		return getStringValue(PrefsValue.NET_AKAMAI_MEDIA_ANALYTICS_URL.value, "");
	}

	public String getChromeCastKey() {
		// Falls back to a fixed key string when none is stored.
		return getStringValue(PrefsValue.NET_CHROME_CAST_KEY.value, "CC1AD845");
	}

	/**
	 * Reads the delay as text and parses it. The default "15.0f" parses to 15.0 because
	 * Float.parseFloat accepts a trailing f. Unparsable text, or a key stored as a float
	 * (getString then throws ClassCastException), ends in the catch and returns 15.0.
	 */
	public Float getSkipButtonDelay() {
		try {
			return Float.parseFloat(getStringValue(
					PrefsValue.NET_GOOGLE_AD_SKIP_BUTTON_DELAY.value, "15.0f"));
		} catch (Exception e) {
			return 15.0f;
		}
	}

	public void setPlayerType(int videoPlayer) {
		setPreference(PrefsValue.VIDEO_PLAYER_TYPE.value, videoPlayer);
	}

	public int getPlayerType() {
		// Player.NATIVE is used until a player type is saved.
		return getIntValue(PrefsValue.VIDEO_PLAYER_TYPE.value, Player.NATIVE);
	}

	public void setLastSortId(int lastSortType) {
		setPreference(TOKEN_LAST_SORT_ID, lastSortType);
	}

	public int getLastSortId() {
		// Defaults to the id of the MOST_WATCHED order until a sort is chosen.
		return getIntValue(TOKEN_LAST_SORT_ID, StreamsGetTask.ORDER.MOST_WATCHED.getId());
	}

	public void setLastFilterEn(boolean val) {
		setPreference(TOKEN_LAST_FLTR_EN, val);
	}

	public void setLastFilterDe(boolean val) {
		setPreference(TOKEN_LAST_FLTR_DE, val);
	}

	public void setLastFilterFr(boolean val) {
		setPreference(TOKEN_LAST_FLTR_FR, val);
	}

	public void setLastFilterIt(boolean val) {
		setPreference(TOKEN_LAST_FLTR_IT, val);
	}

	public void setLastFilterOth(boolean val) {
		setPreference(TOKEN_LAST_FLTR_OTH, val);
	}

	public boolean isLastFilterEn() {
		// Each language filter reads true until it is explicitly set to false.
		return getBooleanValue(TOKEN_LAST_FLTR_EN, true);
	}

	public boolean isLastFilterDe() {
		return getBooleanValue(TOKEN_LAST_FLTR_DE, true);
	}

	public boolean isLastFilterFr() {
		return getBooleanValue(TOKEN_LAST_FLTR_FR, true);
	}

	public boolean isLastFilterIt() {
		return getBooleanValue(TOKEN_LAST_FLTR_IT, true);
	}

	public boolean isLastFilterOth() {
		return getBooleanValue(TOKEN_LAST_FLTR_OTH, true);
	}

	/**
	 * false until setUpgradeCookie() runs; no method in this class writes it back to false.
	 */
	public boolean hasUpgraedeCookie() {
		return getBooleanValue(TOKEN_HAS_UPGRADE_COOKIE, false);
	}

	public void setUpgradeCookie() {
		setPreference(TOKEN_HAS_UPGRADE_COOKIE, true);
	}
}
