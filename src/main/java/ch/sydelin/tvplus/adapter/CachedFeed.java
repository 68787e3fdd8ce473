package ch.sydelin.tvplus.adapter;

/**
 * Per-channel EPG snapshot: holders for the current and next show, plus the current show's start
 * and end. Until a setter runs, the text getters return null and getCurrId returns -1.
 */
class CachedFeed {

    // --------------------------------------------------
    // # -------------------  MEMBERS ------------------
    // --------------------------------------------------

    private ViewHolder currentHolder = null;
    private ViewHolder nextHolder    = null;
    /**
     * Both stay 0 until the current show is known. setDiagram reads 0 as "no times yet".
     * isOutdated compares them against seconds.
     */
    private long startUtc            = 0;
    private long endUtc              = 0;

    // --------------------------------------------------
    // # ------------- (RE-)SETTERS / GETTERS ----------
    // --------------------------------------------------

    public void setCurrentHolder(final ViewHolder currentHolder) {
        this.currentHolder = currentHolder;
    }

    public void setNextHolder(final ViewHolder nextHolder) {
        this.nextHolder = nextHolder;
    }

    public long getStartUtc() {
        return startUtc;
    }

    public void setStartUtc(final long startUtc) {
        this.startUtc = startUtc;
    }

    public long getEndUtc() {
        return endUtc;
    }

    public void setEndUtc(final long endUtc) {
        this.endUtc = endUtc;
    }

    public String getCurrentTim() {
        return currentHolder == null ? null : currentHolder.tim;
    }

    public String getCurrTxt() {
        return currentHolder == null ? null : currentHolder.txt;
    }

    public String getNxtTim() {
        return nextHolder == null ? null : nextHolder.tim;
    }

    public String getNxtTxt() {
        return nextHolder == null ? null : nextHolder.txt;
    }

    public Long getCurrId() {
        return currentHolder == null ? Long.valueOf(-1L) : currentHolder.id;
    }

    // --------------------------------------------------
    // # --------------------- METHODS -----------------
    // --------------------------------------------------

    /**
     * Checks whether the cached feed information are outdated (with respect to the given time stamp)!
     *
     * @param now The current time stamp
     *
     * @return <code>true</code> if cached fed information are outdated, otherwise <code>false</code>
     */
    public boolean isOutdated(long now) {
        // True when now lies outside [start, end]. While both are still 0, any positive now counts
        // as outdated (0 < now).
        return (getEndUtc() < now || getStartUtc() > now);
    }


    /**
     * Checks whether the feed information holds any content!
     *
     * @return Returns <code>true</code> if <strong>both of</strong> {@link #currentHolder} and {@link
     *         #nextHolder} are set, otherwise returns <code>false</code>.
     */
    public boolean isComplete() {
        // The two holders are filled by separate EPG callbacks, so a feed counts as complete only
        // after both have arrived.
        if (currentHolder != null && nextHolder != null) {
            return true;
        }

        return false;
    }
}// class CachedFeed
