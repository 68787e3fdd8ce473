/*
 * Lets a caller ask the player to show a URL, toggle a progress indicator, and get the custom
 * video view.
 */
package ch.sydelin.tvplus.model;

import ch.sydelin.tvplus.video.VideoViewCustom;

public interface VideoPlayerCallback {

    void showVideo(String url);
    void setProgressVisibility(boolean isVisible);
    VideoViewCustom getVV();
}
