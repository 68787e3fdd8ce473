/*
 * Reports a fetched channel list, or a failure with no details.
 */
package ch.sydelin.tvplus.model;

import com.cylatra.model.dao.ChannelInt;

import java.util.List;

public interface TVChannelFetchedListener {

    void onChannelsFetched(List<ChannelInt> channels);
    void onFailed();
}
