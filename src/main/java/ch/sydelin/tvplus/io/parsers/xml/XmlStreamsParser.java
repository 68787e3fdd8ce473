/*
 * Loads the stream list from an XML feed, either fetched from a URL or read from a bundled asset,
 * and reports each stream to a TVItemListener from a background task. doInBackground opens the
 * input, parse reads the root element's published_at attribute and hands the parser to readFeed,
 * which builds a StreamInt each time it meets a url element and passes it to onStream. The
 * listener hears onNewStreamsParsing first, then the streams, then either onXmlParsingCompleted or
 * onFailedParsing. isUpToDate, setLastVersion and getLastVersion compare and store the feed's
 * version time through PrefsHandler, sharing it through the currentVersionDate field.
 */
package ch.sydelin.tvplus.io.parsers.xml;

import android.content.res.AssetManager;
import android.util.Xml;

import ch.sydelin.tvplus.CylatraApp;
import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.model.Stream;
import ch.sydelin.tvplus.model.TVItemListener;
import ch.sydelin.tvplus.utils.AsyncTaskEx;

import com.google.protobuf.InvalidProtocolBufferException;
import com.cylatra.model.dao.StreamInt;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlStreamsParser extends AsyncTaskEx<String, Stream, Boolean> {
	
	private static Logger logger = LoggerFactory.getLogger(XmlStreamsParser.class);
		
	private TVItemListener tvItemListener;

	private TVItemListener.INPUT_TYPE inputType = TVItemListener.INPUT_TYPE.REMOTE;
	
	private final String TOKEN_CHANNEL_GROUP_ID = "channelGroupID";
	private final String TOKEN_CHANNEL = "channel";
	private final String TOKEN_LANGUAGE = "language";
	private final String TOKEN_STREAM_NAME = "name";
	private final String TOKEN_URL = "url";
	private final String TOKEN_HD = "hd";
		
	private final String URL;
	
	/**
	 * Milliseconds of the feed's version time; stays -1 until isUpToDate parses a date.
	 */
	private long currentVersionDate = -1;
	
	private final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	public XmlStreamsParser(TVItemListener channelListener, String url, TVItemListener.INPUT_TYPE inputType) {	
		this.inputType = inputType;
		this.URL = url;
		setChannelListener(channelListener);
	}
		
	private void nextText(XmlPullParser parser) throws XmlPullParserException, IOException {
        boolean isText = false;
        while (isText==false) {
          parser.next();
          isText = parser.getEventType() == XmlPullParser.TEXT;
        }
    }
	
	/**
	 * Parses the date with the device's default locale and time zone, keeps the result in
	 * currentVersionDate, and returns true when the stored version is at least as new, so equal
	 * times count as up to date. A string not matching DATE_FORMAT throws ParseException.
	 */
	protected boolean isUpToDate(String currentVerDate) throws InvalidProtocolBufferException, ParseException {	
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
		Date date = sdf.parse(currentVerDate); 
		this.currentVersionDate = date.getTime();
		long lastVersion = getLastVersion();	
		return (lastVersion>=currentVersionDate) ? true : false;
	}
	
	synchronized void setLastVersion(String currentVerDate) throws ParseException {
		// Writes the currentVersionDate field, not its argument, so the stored value is whatever
		// isUpToDate last parsed on this instance, or -1; local asset input never changes the
		// stored version.
		if(inputType!=TVItemListener.INPUT_TYPE.LOCAL) {
			PrefsHandler prefsHandler = PrefsHandler.getInstance();
			prefsHandler.setLastXmlVersion(currentVersionDate);
		}
	}
	
	synchronized long getLastVersion() {
		PrefsHandler prefsHandler = PrefsHandler.getInstance();
		return prefsHandler.getLastXmlVersion();
	}
		
	private void parse(InputStream in) throws XmlPullParserException, IOException {	
		
		try {
		    XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            String published_at = parser.getAttributeValue(null, "published_at");
            readFeed(parser);
            // Runs only after readFeed returns without error, so a failed parse leaves the stored
            // version unchanged.
            setLastVersion(published_at);
        }
        catch(Exception e) {
            logger.warn("Error parsing xml", e);
            // Every failure is rethrown as IOException so doInBackground reports it through
            // onFailedParsing.
            throw new IOException(e);
        } finally {
            in.close();
        }
	}
	
	private void readFeed(XmlPullParser parser) throws XmlPullParserException, IOException { 
        
	    tvItemListener.onNewStreamsParsing();
	    
		// These values are not reset between channels: a field a channel omits keeps the previous
		// channel's value, and a field placed after url only applies to the next stream.
		String channelGroupID = null; String language = null; String streamName = null;
		String channelStreamId = null;
		boolean isHD  = false;
				
        parser.require(XmlPullParser.START_TAG, null, null);
        while (parser.next() != XmlPullParser.END_DOCUMENT) {                
        	
            if (parser.getEventType() == XmlPullParser.START_TAG) {           
            	
            	String name = parser.getName();
                           
            	if (name.equals(TOKEN_CHANNEL)) {
            				
                	// The first attribute of the channel tag is taken as the stream id.
                	channelStreamId = parser.getAttributeValue(0);
                }
            	else if(name.equals(TOKEN_CHANNEL_GROUP_ID)) {
            			
                	nextText(parser);
                    channelGroupID = parser.getText();
                }
	            else if(name.equals(TOKEN_STREAM_NAME)) {
                    	               			
	            	nextText(parser);
                    streamName = parser.getText();
	            }
	            else if(name.equals(TOKEN_LANGUAGE)) {
                   			
	            	nextText(parser);
                    language = parser.getText();
                }
	            else if(name.equals(TOKEN_HD)) {
                   			
	            	nextText(parser);
                    String tmpIsHD = parser.getText();
                    // Only the exact text true sets HD; any other text, including True, clears it.
                    isHD = ("true".equals(tmpIsHD)) ? true : false;
                }
                else if(name.equals(TOKEN_URL)) {
                
                	nextText(parser);
                	// Each url element emits one stream built from the values read before it; a
                	// url text of X becomes X?bkup=off.
                	String url = parser.getText()+"?bkup=off";
                                    
                    StreamInt stream = new StreamInt();
                    stream.setChannelId(channelGroupID);
                    stream.setName(streamName);
                    stream.setChannelStreamId(channelStreamId);
                    stream.setLanguage(language);
                    stream.setUrl(url);
                    stream.setIsHD(isHD);
                    
                    tvItemListener.onStream(stream);
                }
            }
        }     
    }		
		
	@Override
	protected Boolean doInBackground(String... params) {	
		
		InputStream iStream = null;
		
		if(inputType.equals(TVItemListener.INPUT_TYPE.REMOTE)) {
						
			iStream = HttpHandler.httpGet(URL);
		}
		else if(inputType.equals(TVItemListener.INPUT_TYPE.LOCAL)) {
			
			AssetManager assets = CylatraApp.getCtx().getAssets();
			try {
				iStream = assets.open("mobilefree_de.xml");
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
		try {
			// A parse error or a null stream reports the failure, so the streams read so far are
			// not taken as the whole list.
			parse(iStream);
		} catch (Exception e) {
			tvItemListener.onFailedParsing(String.valueOf(e));
			return false;
		} finally {
			try {
				// The stream was already closed in parse; this second close, and the exception it
				// raises on a null stream, are ignored.
				iStream.close();
			} 
			catch (Exception e) {
			}
		}
		tvItemListener.onXmlParsingCompleted();
		return true;       			
	}
		
	
	public void setChannelListener(TVItemListener channelListener) {
		this.tvItemListener = channelListener;
	}
}
