/*
 * Pairs a channel id string with its thumbnail bitmap; both are set once in the constructor and
 * only read afterwards through the getters.
 */
package ch.sydelin.tvplus.model;

import android.graphics.Bitmap;

public class ChannelIdThumbPair {

    private String channelId;
    private Bitmap thumb;

    public ChannelIdThumbPair(String channelId, Bitmap thumb) {
        this.channelId = channelId;
        this.thumb = thumb;
    }

    public String getChannelId() {
        return channelId;
    }

    public Bitmap getThumb() {
        return thumb;
    }
}
