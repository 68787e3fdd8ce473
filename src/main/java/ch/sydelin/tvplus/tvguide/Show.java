package ch.sydelin.tvplus.tvguide;

import ch.sydelin.tvplus.utils.BmpUtils;

import com.cylatra.model.dao.TVShowInt;

public class Show {
	private TVShowInt tvShowInt;
	private Channel channel;

	public Show(Channel channel, TVShowInt showRecord)
	{
		this.channel = channel;
		this.tvShowInt = showRecord;
	}

	/**
	 * @return the duration in seconds
	 */
	public long getDuration() {
		// For example, start 1000 and end 4600 give 3600 s. A negative value is possible if the
		// end comes before the start.
		return tvShowInt.getEnd_utc()  - tvShowInt.getStart_utc() ;
	}


	public long getId() {
		return tvShowInt.getId();
	}

	public long getChannelID(){
		return tvShowInt.getChannelId();
	}
	
	public Channel getChannel() {
		return channel;
	}

	/**
	 * @return the show beginning UNIX timestamp
	 */
	public long getFrom() {
		return tvShowInt.getStart_utc();
	}

	/**
	 * @return the scheduled UNIX timestamp of the end of the show
	 */
	public long getTo() {
		return tvShowInt.getEnd_utc();
	}


	public boolean hasDescription()
	{
		return tvShowInt.getDescription() != null;
	}


	/**
	 * Returns null when the image id is -1. Otherwise the "%@" placeholder in the URL template is
	 * replaced with the id.
	 */
	public String getImage() {
		String url = null;
		long imgId = getImageId();
        if (imgId != -1) 
        {
        	url = BmpUtils.getImageUrl(false);
        	url = url.replace("%@", String.valueOf(imgId));
        } 
        return url;
	}
	
	public long getImageId(){ return tvShowInt.getImageId(); }

	public String getTitle(){ return tvShowInt.getTitle(); }

	public String getSubTitle() {
		return tvShowInt.getSubTitle();
	}
	
	public String getDescription() {
		return tvShowInt.getDescription();
	}
	
	/**
	 * @return true if show is currently running on TV
	 */
	public boolean isLive()
	{
		// Seconds. The start is exclusive and the end inclusive, so at the exact end second the
		// show still counts as live.
		long now = System.currentTimeMillis()/1000;
		return (now > this.getFrom() && (now <= this.getTo()));
	}
}
