/*
 * Callbacks a channel screen uses to report a chosen stream or show, switch the screen state, and
 * ask for the current stream and playback start time.
 */
package ch.sydelin.tvplus.model;

import android.os.Bundle;

import ch.sydelin.tvplus.utils.States;

import com.cylatra.model.dao.StreamInt;
import com.cylatra.model.dao.TVShowInt;

public interface ChannelListener {

    void onStreamSelected(StreamInt stream);

    void onStreamSelected(StreamInt stream, long startUtc, long endUtc);

    void onShowSelected(TVShowInt show);

    void onTvShowInfoSelected(Long showId);

    void setState(States screen, Bundle requestData, boolean storeState);

    long getPlaybackStartUtc();

    StreamInt getStream();
}
