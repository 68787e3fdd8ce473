/*
 * Downloads one day of programme data for one channel and feeds each show record to the listener.
 * A caller picks the day with one of the setUrl day methods, which store the channel and build the
 * URL from PrefsHandler's EPG template, or sets a full URL with setUrl. getUrl returns that value
 * when the base class starts the request. parseBody reads as many length-prefixed show records as
 * the header counted. A 404 is reported together with the channel, and any other failure code goes
 * to onBrokenHttp.
 */
package ch.sydelin.tvplus.io.parsers.proto;

import WPB.WFileFormat;

import android.widget.TextView;

import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.model.TVItemListener;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class EpgDataParser extends AbstractParser {

	/**
	 * Null until a setUrl method runs; getUrl returns it unchanged.
	 */
	private String url_epg = null;
	private int showsCount = 0;
	private String channelUri = null;
	private TextView epgTxt;
	
	public EpgDataParser(TVItemListener messageListener) {
		super(messageListener);
	}

	@Override
	protected void parseHeader(WFileFormat.DataFileHeader dfa) throws IOException {
		if (dfa.getType() == WFileFormat.DataFileHeader.Type.EPGData) {
			ByteString headerData = dfa.getHeaderData();
			byte[] hDataBytes = headerData.toByteArray();
			WFileFormat.EPGDataFileHeader edfh = WFileFormat.EPGDataFileHeader.parseFrom(hDataBytes);
			showsCount = edfh.getShowsCount();
		}
	}
	
	@Override
	protected void parseBody(InputStream iStream, int i) throws IOException {
		// With no listener, the body is left unread and onFinishedParsing is not called.
		if (getTVitemListener() != null) {
			byte[] buf = new byte[4];
			buf[0] = (byte)i;
			buf[1] = (byte)iStream.read();
			buf[2] = (byte)iStream.read();
			buf[3] = (byte)iStream.read();

			for (int j = 0; j < showsCount; j++) {
				int objSize = parseInt(buf);
				try {
					// A size over 10000, a failed read or a listener call that throws is logged
					// for that show only; the loop then reads the next 4 bytes as the following
					// size prefix.
					if (objSize > 10000) {
						throw new IllegalStateException();
					}
					buf = read(iStream, objSize);
					getTVitemListener().onTVShow(buf);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				buf = new byte[4];
				fill(iStream, buf);
			}
			getTVitemListener().onFinishedParsing();
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		getTVitemListener().onEpgDataParsingCompleted(result);
	}
	
	/**
	 * channelUri is stored before generateUrl runs because generateUrl reads the field;
	 * Calendar.add carries over months and years, so one day before the first of a month is the
	 * last day of the month before.
	 */
	public void setUrlOneDayBefore(String channelUri) {
		this.channelUri = channelUri;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.DAY_OF_YEAR, -1);
		
		url_epg = generateUrl(cal);
	}

	public void setUrlTwoDaysBefore(String channelUri) {
		this.channelUri = channelUri;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.DAY_OF_YEAR, -2);
		
		url_epg = generateUrl(cal);
	}

	public void setUrlThreeDaysBefore(String channelUri) {
		this.channelUri = channelUri;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.DAY_OF_YEAR, -3);
		
		url_epg = generateUrl(cal);
	}

	public void setUrlFourDaysBefore(String channelUri) {
		this.channelUri = channelUri;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.DAY_OF_YEAR, -4);
		
		url_epg = generateUrl(cal);
	}

	public void setUrlFiveDaysBefore(String channelUri) {
		this.channelUri = channelUri;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.DAY_OF_YEAR, -5);
		
		url_epg = generateUrl(cal);
	}

	public void setUrlSixDaysBefore(String channelUri) {
		this.channelUri = channelUri;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.DAY_OF_YEAR, -6);
		
		url_epg = generateUrl(cal);
	}

	public void setUrlSevenDaysBefore(String channelUri) {
		this.channelUri = channelUri;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.DAY_OF_YEAR, -7);
		
		url_epg = generateUrl(cal);
	}

	public void setUrlToday(String channelUri) {
		this.channelUri = channelUri;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		
		url_epg = generateUrl(cal);
	}
	
	public void setUrlTomorrow(String channelUri) {
		this.channelUri = channelUri;
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.DAY_OF_YEAR, 1);
		
		url_epg = generateUrl(cal);
	}
	
	public void setUrlTheDayAfterTomorrow(String channelUri){
		this.channelUri = channelUri;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.DAY_OF_YEAR, 2);
		
		url_epg = generateUrl(cal);	
	
	}
	
	private String generateUrl(Calendar cal) {
		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		int monthNumber = cal.get(Calendar.MONTH)+1;
		int year = cal.get(Calendar.YEAR);
		
		String url = PrefsHandler.getInstance().getEPGURL();
		// Fills the first %@ with year/month/day and the second with the channel URI. MONTH is
		// zero-based, hence the +1, and no zero padding is added, so day 5 of January becomes
		// year/1/5. A null channel becomes the text null.
		return url.replaceFirst("%@", year+"/"+monthNumber+"/"+dayOfMonth).replaceFirst("%@", channelUri+"");
	}

	public void setUrl(String url) {
		url_epg = url;
	}
	
	@Override
	public String getUrl() {
		return url_epg;
	}

	/**
	 * Only stored and returned; nothing in this class reads it.
	 */
	public void setTextView(TextView epgTxt) {
		this.epgTxt = epgTxt;
	}
	
	public TextView getTextView() {
		return epgTxt;
	}

	@Override
	public void onFailed(int httpCode) {
		// channelUri is null here if only setUrl(String) was used, since that setter leaves it
		// unset.
		if (httpCode == 404) {
			getTVitemListener().onFailedParsing(channelUri);
		} else {
			getTVitemListener().onBrokenHttp();
		}
	}
}
