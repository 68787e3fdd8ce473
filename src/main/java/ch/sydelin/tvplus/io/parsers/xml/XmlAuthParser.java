/*
 * Reads an XML response from a stream and returns the text of the first user_id element, or null
 * when there is none or parsing fails. parse sets up a pull parser without namespace processing,
 * readFeed scans start tags until it reaches user_id, and nextText moves the parser forward to the
 * next text event so getText yields the element's content.
 */
package ch.sydelin.tvplus.io.parsers.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlAuthParser {
  
  private static Logger logger = LoggerFactory.getLogger(XmlAuthParser.class); 
  
  private final String TOKEN_USER_ID = "user_id";
  
  public String parse(InputStream in) throws XmlPullParserException, IOException {        
    String userId = null;
    try {
       XmlPullParser parser = Xml.newPullParser();
       parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
       parser.setInput(in, null);
       parser.nextTag();
       userId = readFeed(parser);            
    }
    catch(Exception e) {
        // Every exception from setup or scanning is logged and swallowed, so the result stays
        // null; only an IOException from closing the stream in finally can leave this method.
        logger.warn("Error parsing Xml", e);
    } finally {
      in.close();
    }
    return userId;
  }
  
  private String readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {           
    parser.require(XmlPullParser.START_TAG, null, null);
    String userId = null;  
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    
        if (parser.getEventType() == XmlPullParser.START_TAG) {           
            if (parser.getName().equals(TOKEN_USER_ID)) {
              nextText(parser);
              userId = parser.getText();
              // Stops at the first match, so any later user_id elements are ignored.
              break;
            }                            
        }                
    }
       
    return userId;
  }
  
  
  private void nextText(XmlPullParser parser) throws XmlPullParserException, IOException {
        boolean isText = false;
        while (isText==false) {
          parser.next();
          isText = parser.getEventType() == XmlPullParser.TEXT;
        }
    }
}
