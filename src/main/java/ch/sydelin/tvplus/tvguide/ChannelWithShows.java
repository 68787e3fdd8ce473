package ch.sydelin.tvplus.tvguide;

import com.cylatra.model.dao.ChannelInt;

import java.util.List;

/**
 * A channel with the shows the guide draws in its column. The list is set by a loader thread
 * and read by the views; it is null until then.
 */
public class ChannelWithShows extends Channel {

	private volatile List<Show> shows;

	public ChannelWithShows(ChannelInt channelInt) {
		super(channelInt);
	}

	public List<Show> getShows() {
		return shows;
	}

	public void setShows(List<Show> shows) {
		this.shows = shows;
	}
}
