package ch.sydelin.tvplus.tvguide;

import android.content.Context;
import android.graphics.Bitmap;

import ch.sydelin.tvplus.utils.BmpUtils;

import com.cylatra.model.dao.ChannelInt;

/**
 * Represents a TV channel.
 * 
 */
public class Channel {

  /**
   * Id, name, short name, language and toString all read channelInt, so it must not be null.
   */
  protected ChannelInt channelInt;

  protected Channel(ChannelInt channelInt) {
    this.channelInt = channelInt;
  }

  /**
   * The wrapped id is rendered as a decimal string.
   */
  public String getId() {
    return String.valueOf(channelInt.getId());
  }

  public boolean isEnabled() {
    return true;
  }

  public String getLanguage() {
    return channelInt.getLanguage();
  }

  public String getLogoURL() {
    // Dummy Placeholder
    return "http://resources.example/logos/80x27px/rtl.png";
  }

  public String getName() {
    return channelInt.getDisplayName();
  }

  /**
   * Every channel reports position 0, so position cannot be used to order channels.
   */
  public int getPosition() {
    return 0;
  }

  public String getShortName() {
    return channelInt.getShortName();
  }

  public boolean isVisible() {
    return true;
  }
  
  /**
   * @return the original logo url String
   */
  public  String getLogoURLOriginal() {
     // dummy placeholder
    return "http://resources.example/logos/80x27px/rtl.png";
  
  }
  /**
   * Get the logo from the assets.
   * @return the logo bitmap
   */
  public Bitmap getLogo(final Context context) {
    // Dummy placeholder
    return BmpUtils.getBitmapFromAsset("rtl");
} 

  @Override
  public String toString() {
    return channelInt.toString();
  }

}
