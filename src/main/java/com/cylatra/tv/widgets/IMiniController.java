/*
 * Abstracts the mini playback controller so callers can set its visibility, change listener, icon,
 * title, subtitle and playback state without depending on one widget.
 */
package com.cylatra.tv.widgets;

import android.net.Uri;

public interface IMiniController {
    public void setVisibility(int visibility);
    public boolean isVisible();
    public void setOnMiniControllerChangedListener(MiniController.OnMiniControllerChangedListener controllerChangedListener);
    public void setIcon(Uri uri);
    public void setTitle(String title);
    public void setSubTitle(String title);
    public void setPlaybackStatus(int state);
}
