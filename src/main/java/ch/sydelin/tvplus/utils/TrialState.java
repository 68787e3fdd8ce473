/*
 * Tracks a timed trial whose state lives in PrefsHandler: a running flag, a last uid, a configured
 * period in minutes and the milliseconds used so far. benchmark adds wall-clock time elapsed since
 * this instance's previous benchmark to the stored sum, and the status checks derive whole minutes
 * left from that sum.
 */
package ch.sydelin.tvplus.utils;

import ch.sydelin.tvplus.io.PrefsHandler;

public class TrialState {

    /**
     * Zero means no reference point yet; getStamp then takes the current time, so the first
     * benchmark on a new instance adds nothing.
     */
    private long stamp = 0;
    private final PrefsHandler prefsHandler = PrefsHandler.getInstance();
    
    private TrialState() {}
    
    public static TrialState newInstance() {
        return new TrialState();
    }
    
    public boolean isTrialRunning() {
        return prefsHandler.isTrialRunning();
    }
    
    public boolean hasLastUid() {
        return !TextUtils.VOID_STRING.equals(getLastUid());
    }
    
    public void setLastUid(String uid) {
        prefsHandler.setTrialLastUid(uid);
    }
    
    public String getLastUid() {
        return prefsHandler.getTrialLastUid();
    }
    
    public void eraseLastUid() {
        prefsHandler.setTrialLastUid(TextUtils.VOID_STRING);
    }
    
    public void setTrialRunning(boolean trialRunning) {
        prefsHandler.setTrialRunning(trialRunning);
    }
    
    public long getPendingMinutes() {
        long expTrial = prefsHandler.getTrialExpSum();
        long TOTAL_TIME = getTotalTrialTime();
        // Integer division truncates: a 30-minute period with 90,500 ms used gives 1,709,500 /
        // 60,000 = 28.
        long leftMinutes = (long) Math.floor((TOTAL_TIME - expTrial) / (60 * 1000));
        return leftMinutes;
    }
    
    private long getTotalTrialTime() {
        return getTotalMinutes() * 60 * 1000;
    }
    
    private long getTotalMinutes() {
        return Integer.valueOf(prefsHandler.getTrialPeriodMinutes());
    }
    
    public void benchmark() {
        long delta = getNow() - getStamp();
        long saved = prefsHandler.getTrialExpSum();
        prefsHandler.setTrialExpSum(saved + delta);
        setStamp(getNow());
    }
    
    private void setStamp(long stamp) {
        this.stamp = stamp;
    }
    
    private long getStamp() {
        if (stamp == 0) {
            stamp = getNow();
        }
        return stamp;
    }
    
    public void resetTrialDuration() {
        prefsHandler.setTrialExpSum(0);
    }
    
    private long getNow() {
        return System.currentTimeMillis();
    }
    
    public boolean isTrialStartedButNotFinished() {
        long pendingMins = getPendingMinutes();
        long totalMins = getTotalMinutes();
        return (pendingMins < totalMins) && (pendingMins > 0);
    }
    
    public boolean isTrialFinished() {
        return getPendingMinutes() <= 0;
    }

    /**
     * Any use of at least 1 ms drops pending below the total, as 1,799,999 / 60,000 is 29 of 30,
     * so this holds for a stored sum of 0.
     */
    public boolean isTrialNotUsed() {
        long pendingMins = getPendingMinutes();
        long totalMins = getTotalMinutes();
        return pendingMins == totalMins;
    }
}
