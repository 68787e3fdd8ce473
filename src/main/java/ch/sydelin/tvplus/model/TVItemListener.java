/*
 * Base listener for parsing and loading events. Every callback has an empty default body except
 * onFailedParsing, which subclasses must implement, so a subclass overrides only the events it
 * needs. Raw items arrive as byte arrays, channels and streams as parsed objects, and the
 * completion callbacks carry a Boolean success flag.
 */
package ch.sydelin.tvplus.model;

import android.graphics.Bitmap;

import com.cylatra.model.dao.ChannelInt;
import com.cylatra.model.dao.StreamInt;

import java.util.Hashtable;

public abstract class TVItemListener {

    public void onTVChannelGroup(byte[] byteArray) {};
    public void onTVCategory(byte[] byteArray) {};
    public void onImage(byte[] byteArray) {};
    public void onBitmap(Bitmap bmp, Long chnlId) {};
    /**
     * Receives all channel images at once keyed by String, whereas onBitmap delivers one bitmap
     * with a Long channel id.
     */
    public void onBitmapCompleted(Hashtable<String, Bitmap> channelImages) {};
    public void onTVShow(byte[] byteArray) {};
    public void onFinishedParsing() {};
    public void onTVChannel(ChannelInt chnl) {};
    public void onStream(StreamInt stream) {};

    public void onXmlParsingCompleted() {};
    public void onAuxParsingCompleted(Boolean success) {};
    public void onEpgDataParsingCompleted(Boolean success) {};
    public void onEpgImagesParsingCompleted(Boolean success) {};

    public void onBrokenHttp() {};
    public void onNewStreamsParsing() { };

    public void onFailed() {};
    public abstract void onFailedParsing(String errMsg);

    public static enum INPUT_TYPE { LOCAL, REMOTE };


}
