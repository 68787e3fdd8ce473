package ch.sydelin.tvplus.adapter;

import java.util.Hashtable;

/**
 * Process-wide map from channel uri to CachedFeed. It outlives single adapter instances.
 */
public class FeedCache {
    /**
     * The single feed cache instance.
     */
    private static FeedCache instance = null;

    /**
     * Storage for all cached feed instances!
     */
    private final Hashtable<String, CachedFeed> cachedFeeds = new Hashtable<>();

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static final synchronized FeedCache getInstance() {

        if (instance == null) {
            instance = new FeedCache();
        }

        return instance;
    }

    /**
     * Adds a new feed to the cache.
     *
     * @param chUri
     * @param cFeed
     */
    public void put(final String chUri, final CachedFeed cFeed) {
        this.cachedFeeds.put(chUri, cFeed);
    }

    public CachedFeed get(final String chUri) {
        return this.cachedFeeds.get(chUri);
    }

    /**
     * This removes one entry whose value equals feed. CachedFeed does not override equals, so that
     * is the entry holding this exact instance.
     */
    public void remove(final CachedFeed feed) {
        // Feeds are stored as values, so remove the entry holding the given feed
        this.cachedFeeds.values().remove(feed);
    }
}
