package com.cylatra.tv.widgets;

/**
 * Mini controller of a cast session; only its listener contract is used (IMiniController).
 */
public class MiniController {

    public interface OnMiniControllerChangedListener {
    }
}
