/*
 * Singleton holding the current user's profile in two parallel copies, one for trial mode and one
 * for the regular account. Each mode-dependent accessor asks a fresh TrialState whether the trial
 * is running and picks the matching copy, so the same call can return different data after the
 * trial flag flips. Birthday, sex, username, expiry date and uid are kept through PrefsHandler;
 * zip, canton, ad flags and channel lists are held only in memory, and the uid is also cached in a
 * field.
 */
package ch.sydelin.tvplus.utils;

import ch.sydelin.tvplus.io.PrefsHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UserProfile {

    public static final String USER_ID_TOKEN = "{userid}";
    public static final String TYPE_TOKEN = "{type}";
    
    private static final PrefsHandler prefsHandler = PrefsHandler.getInstance();
    
    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls share one
     * object.
     */
    private static UserProfile profile = null;
    
    /**
     * Each trial and regular pair is selected per call by isTrial; a value written in one mode is
     * not seen in the other.
     */
    private String[] channelUrlLists;
    private String[] channelUrlListsTrial;
    
    private String zip = null;
    private String zipTrial = null;
    private String canton = null;
    private String cantonTrial = null;
    private String uid = null;
    private String uidTrial = null;
    private boolean isAdOn = false;
    private boolean isAdOnTrial = false;
    
    private UserProfile() {}

    public static final synchronized UserProfile getInstance() {
        if (profile == null) {
            profile = new UserProfile();
        }
        return profile;
    }
    
    /**
     * Reads the trial flag from preferences on every call, so mode changes take effect
     * immediately.
     */
    private boolean isTrial() {
        TrialState trialState = TrialState.newInstance();
        return trialState.isTrialRunning();
    }
    
    /**
     * Tells whether Ads should be displayed or not. A premium user can't see Ads.
     * @return true if Ads should be displayed.
     */
    public boolean isAdOn() {
        // The trial flag is checked first, so during a trial isAdOnTrial alone decides and premium
        // status is not consulted.
        return isTrial() ? isAdOnTrial : 
               isPremium() ? false : isAdOn;
    }
    
    public void setAdOn(boolean isOn) {
        if (isTrial()) {
            isAdOnTrial = isOn;
        } else {
            isAdOn = isOn;
        }
    }
    
    public String getFavType() {
        return "0";
    }
    
    public String getLikeType() {
        return "1";
    }
    
    /**
     * @return the first URL in the array of channelUrlLists. 
     * Returns null if there are no streams yet.
     */
    public String getStreamsUrl() {
        String[] urls = getChannelUrlLists();
        return (urls != null && urls.length > 0) ? 
                urls[0] : null;
    }
    
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
    
    public String getUsername() {
        return isTrial() ? 
                prefsHandler.getUsername(true) : 
                prefsHandler.getUsername(false);
    }
    
    public void setBirthday(String birthday) {
        if (isTrial()) {
            prefsHandler.setBirthday(birthday, true);
        } else {
            prefsHandler.setBirthday(birthday, false);
        }
    }
    
    public String getBirthday() {
        return isTrial() ? 
                prefsHandler.getBirthday(true) : 
                prefsHandler.getBirthday(false);
    }
    
    public void setZip(String zip) {
        if (isTrial()) {
            zipTrial = zip;
        } else {
            this.zip = zip;
        }
    }
    
    public String getZip() {
        return isTrial() ? zipTrial : zip;
    }
    
    public void setSex(String sex) {
        if (isTrial()) {
            prefsHandler.setSex(sex, true);
        } else {
            prefsHandler.setSex(sex, false);
        }
    }
    
    public String getSex() {
        return isTrial() ? 
                prefsHandler.getSex(true) : 
                prefsHandler.getSex(false);
    }
    
    /**
     * Updates only the cached field, not preferences, unlike setUID; after clearUID or a new
     * process, getUID reloads from preferences.
     */
    public void setUserId(String uid) {
        if (isTrial()) {
            uidTrial = uid;
        } else {
            this.uid = uid;
        }
    }
    
    public void setCanton(String canton) {
        if (isTrial()) {
            cantonTrial = canton;
        } else {
            this.canton = canton;
        }
    }
    
    public String getCanton() {
        return isTrial() ? cantonTrial : canton;
    }
    
    public void setExpDate(String expDate) {
        if (isTrial()) {
            prefsHandler.setExpDate(expDate, true);
        } else {
            prefsHandler.setExpDate(expDate, false);
        }
    }
    
    private String getExpDate() {
        return isTrial() ? 
                prefsHandler.getExpDate(true) : 
                prefsHandler.getExpDate(false);
    }
    
    /**
     * A missing or unparsable expiry date yields -1 and therefore false; an expiry equal to the
     * current millisecond still counts as premium.
     */
    public boolean isPremium() {
        long NOW = System.currentTimeMillis();
        long expDateL = parseDateToStr(getExpDate());
        return expDateL != -1 && expDateL >= NOW;
    }
    
    private long parseDateToStr(String str) {
        long time = -1;
        try {
            // The '+0000' suffix is matched as literal text and no zone is set on the format, so
            // the fields are read in the default zone; a null input throws inside the try and
            // yields -1.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+0000'"); 
            Date result = sdf.parse(str);  
            time = result.getTime();          
        } catch (Exception e) {}
        return time;
    }
    
    /**
     * Lazily loads the uid for the current mode from preferences and caches it; a null cache means
     * not yet loaded or cleared.
     */
    public synchronized String getUID() {
        if (isTrial()) {
            if (uidTrial == null) {
                uidTrial = prefsHandler.getUID(true);
            }
            return uidTrial;
        } else {
            if (uid == null) {
                uid = prefsHandler.getUID(false);
            }
            return uid;
        }
    }
    
    /**
     * Writes cache and preferences together, so getUID and hasUID agree.
     */
    public synchronized void setUID(String uid) {
        if (isTrial()) {
            this.uidTrial = uid;
            prefsHandler.setUID(uid, true);
        } else {
            this.uid = uid;
            prefsHandler.setUID(uid, false);
        }
    }
    
    public synchronized void setUsername(String username) {
        if (isTrial()) {
            prefsHandler.setUsername(username, true);
        } else {
            prefsHandler.setUsername(username, false);
        }
    }
    
    public synchronized boolean hasUID() {
        return isTrial() ? 
                prefsHandler.hasUID(true) : 
                prefsHandler.hasUID(false);
    }
    
    /**
     * Resetting the cache to null makes the next getUID read preferences again.
     */
    public synchronized void clearUID() {
        if (isTrial()) {
            uidTrial = null;
            prefsHandler.clearUID(true);
        } else {
            uid = null;
            prefsHandler.clearUID(false);
        }
    }

    public void setChannelUrlLists(String[] channelUrlLists) {
        if (isTrial()) {
            channelUrlListsTrial = channelUrlLists;
        } else {
            this.channelUrlLists = channelUrlLists;
        }
    }

    public String[] getChannelUrlLists() {
        return isTrial() ? channelUrlListsTrial : channelUrlLists;
    }
    
    /**
     * Counts calendar years only: someone born in the last month of one year is 1 in the first
     * month of the next; a null birthday or unparsable text gives 0.
     */
    public int getAgeInt() {
        int years = 0;
        if (getBirthday() != null) {
            try {
                // The birthday is expected as year-month-day, a literal T and hour:minute:second,
                // with no zone part.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(sdf.parse(getBirthday()).getTime());
                years = Calendar.getInstance().get(Calendar.YEAR) - date.get(Calendar.YEAR);
            } catch (ParseException e) {}
        }
        return years;
    }
    
    /**
     * Buckets the same year difference: under 16 is a, 16 to 35 b, 36 to 50 c, 51 and up d, so 40
     * gives c. A null or unparsable birthday also gives c.
     */
    public String getAgeChar() {
        String age = "c";
        String birthday = getBirthday();
        try {
            if (birthday != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(sdf.parse(getBirthday()).getTime());
                int years = Calendar.getInstance().get(Calendar.YEAR) - date.get(Calendar.YEAR);
                if (years < 16) {
                    age = "a";
                } else if (years < 36) {
                    age = "b";
                } else if (years < 51) {
                    age = "c";
                } else {
                    age = "d";
                }
            }
        } catch (ParseException e) {}
        return age;
    }
}
