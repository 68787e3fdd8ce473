/*
 * Reports a fetched stream list with a selected index, or a failure.
 */
package ch.sydelin.tvplus.model;

import com.cylatra.model.dao.StreamInt;

import java.util.List;

public interface StreamsFetchedListener {

    void onStreamsFetched(List<StreamInt> streams, int selIdx);
    void onFailed();
}
