/*
 * Fetches several XML channel lists in the background and sums, for each channel id, its positions
 * across those lists. For each URL, parseUrl hands the HTTP response to parse and readFeed, which
 * fill the shared ids vector; doInBackground then adds each id's index in that vector to its
 * running total in chnlsToCnts. The finished table goes to the listener in onPostExecute, so
 * setXmlNormalOrderParserListener has to be called before the task completes.
 */
package ch.sydelin.tvplus.io.parsers.xml;

import android.util.Xml;

import ch.sydelin.tvplus.io.HttpHandler;
import ch.sydelin.tvplus.io.StreamCallback;
import ch.sydelin.tvplus.model.Stream;
import ch.sydelin.tvplus.utils.AsyncTaskEx;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlNormalOrderParser extends AsyncTaskEx<String, Stream, Hashtable<String, Double>> {
	
	private static Logger logger = LoggerFactory.getLogger(XmlNormalOrderParser.class); 
	
	private Vector<String> ids;
	
	private XmlNormalOrderParserListener listener;
	
	private final String TOKEN_CHANNEL = "channel";
	
	private Hashtable<String, Double> chnlsToCnts = new Hashtable<String, Double>();

	
	private void parse(InputStream in) throws XmlPullParserException, IOException {		
		try {
		    XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            readFeed(parser);
        }
        catch(Exception e) {
            logger.warn("Error Normal Parsing Xml", e);
        } finally {
            in.close();
        }
	}	
		
	private void readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
		
		ids = new Vector<String>();
		parser.require(XmlPullParser.START_TAG, null, null);
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals(TOKEN_CHANNEL)) {
                	
                	// Takes the first attribute of each channel tag as its id; an id already seen
                	// is skipped, so every id keeps the index of its first appearance in this
                	// list.
                	String chStreamId = parser.getAttributeValue(0);
                	if(!ids.contains(chStreamId))
                		ids.add(chStreamId);					
				}
            }
        }
	}

	@Override
	protected Hashtable<String, Double> doInBackground(String... params) {
		
		try {
			chnlsToCnts = new Hashtable<String, Double>();
			
			for(String urlStr : params) {
				// Emptied for each URL, so a fetch or parse that fails before readFeed adds nothing.
				ids = new Vector<String>();
				parseUrl(urlStr);
									
				// Lists [a, b] then [b, a] give a = 0 + 1 = 1 and b = 1 + 0 = 1, while a channel
				// found in only one list gets just its index there.
				for(int j=0; j<ids.size(); j++) {
					String el = ids.elementAt(j);
					if(chnlsToCnts.containsKey(el))
						chnlsToCnts.put(el,chnlsToCnts.get(el)+Integer.valueOf(j).doubleValue());
					else
						chnlsToCnts.put(el,Integer.valueOf(j).doubleValue());				
				}				
			}
			return chnlsToCnts;
		}
		catch (Exception e) {
			
		}
		// Any exception from the loop yields null, which onPostExecute passes on to the listener
		// as is.
		return null;       			
	}
	
	private void parseUrl(String url) {
		HttpHandler.httpGet(url, new StreamCallback() {
			
			@Override
			public void onStreamAvailable(InputStream iStream) throws IOException {
				try {
					parse(iStream);
				}
				catch(XmlPullParserException e) {
					logger.warn("Error parsing Xml", e);
				}		
			}
				
			// An HTTP failure does nothing here, so the ids emptied for that URL stay empty.
			@Override
			public void onFailed(int httpCode) {
							
			}
		});
	}
		
	@Override
	protected void onPostExecute(Hashtable<String, Double> result) {
		super.onPostExecute(result);
		
		listener.onCompleted(result);
	}
	
	public void setXmlNormalOrderParserListener(XmlNormalOrderParserListener listener) {
		this.listener = listener;
	}
		
	public interface XmlNormalOrderParserListener {	
		
		public void onCompleted(Hashtable<String, Double> chnlsToCnts);						
	}
}
