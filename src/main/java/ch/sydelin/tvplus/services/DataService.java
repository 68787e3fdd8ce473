/*
 * Handles EPG downloads, cleanup of stored shows and pictures, and the favourites/likes sync, one
 * intent at a time on the IntentService worker thread. The static request methods build intents
 * with an action and extras, and onHandleIntent passes each one to processEpgReq. For a fetch,
 * processEpgReq points an EpgDataParser at one channel and day, starts it and then waits on the
 * service's monitor. The parser reports back through tvItemListener, which writes shows to
 * DataFacade in batches and calls process() to wake the waiting thread. The static blacklist is
 * shared by every instance, and fetches for a URI in it return at once.
 */
package ch.sydelin.tvplus.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import ch.sydelin.tvplus.CylatraApp;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.parsers.proto.EpgDataParser;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.model.TVItemListener;
import ch.sydelin.tvplus.tasks.GetGlobalFavLikeAsyncTask;
import ch.sydelin.tvplus.utils.BmpUtils;
import ch.sydelin.tvplus.utils.TimeFrameStrategy;

import com.cylatra.model.dao.ChannelInt;
import com.cylatra.model.dao.TVShowInt;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DataService extends IntentService {

  private static final String ACTION_FETCH       = "fetch";
  private static final String ACTION_FETCH_LITE  = "fetch_lite";
  private static final String ACTION_TRIM        = "trim";
  private static final String ACTION_FAVS        = "likes_favs";
  private static final String PARAM_EPG_URI      = "epg_uri";
  private static final String PARAM_CH_ID        = "ch_id";
  private static final String PARAM_IMG_ID       = "img_id";
  private static final String PARAM_DAY          = "day";
  /**
   * Milliseconds the listener sleeps after a broken HTTP report before it wakes the waiting
   * request, so a dropped connection ends the current fetch after about 5 s.
   */
  private final int           BROKEN_HTTP_INTERVAL        = 5000;
  /**
   * Static, so instances created by requestTodayLiteEpgData share it with the service. It only
   * grows: ids added by onFailedParsing stay until the process ends.
   */
  private static final Set<String> blacklist              = Collections.synchronizedSet(new HashSet<String>());  

  /**
   * Ten days, from seven days back to the day after tomorrow. The value travels as a Serializable
   * intent extra, and processEpgReq maps it to the matching EpgDataParser URL setter.
   */
  public static enum DAY {
    SEVEN_DAYS_BEFORE,
    SIX_DAYS_BEFORE,
    FIVE_DAYS_BEFORE,
    FOUR_DAYS_BEFORE,
    THREE_DAYS_BEFORE,
    TWO_DAYS_BEFORE,
    ONE_DAY_BEFORE,
    TODAY,
    TOMORROW,
    DAY_AFTER_TMRW;
    
    /**
     * Delegates to the TimeFrameStrategy frame of the same day. Every constant has a case, so the
     * 0 default is only returned if a constant is added without one.
     */
    public long getStartMillis() {
      long startMillis = 0;
      switch(this) {
        case SEVEN_DAYS_BEFORE:    startMillis = TimeFrameStrategy.FRAME_SEVEN_DAYS_BEFORE.getStartMillis(); break;
        case SIX_DAYS_BEFORE:      startMillis = TimeFrameStrategy.FRAME_SIX_DAYS_BEFORE.getStartMillis();   break;
        case FIVE_DAYS_BEFORE:     startMillis = TimeFrameStrategy.FRAME_FIVE_DAYS_BEFORE.getStartMillis();  break;
        case FOUR_DAYS_BEFORE:     startMillis = TimeFrameStrategy.FRAME_FOUR_DAYS_BEFORE.getStartMillis();  break;
        case THREE_DAYS_BEFORE:    startMillis = TimeFrameStrategy.FRAME_THREE_DAYS_BEFORE.getStartMillis(); break;
        case TWO_DAYS_BEFORE:      startMillis = TimeFrameStrategy.FRAME_TWO_DAYS_BEFORE.getStartMillis();   break;
        case ONE_DAY_BEFORE:       startMillis = TimeFrameStrategy.FRAME_ONE_DAY_BEFORE.getStartMillis();    break;
        case TODAY:                startMillis = TimeFrameStrategy.FRAME_TODAY.getStartMillis();             break;
        case TOMORROW:             startMillis = TimeFrameStrategy.FRAME_TOMORROW.getStartMillis();          break;
        case DAY_AFTER_TMRW:       startMillis = TimeFrameStrategy.FRAME_DAY_AFTER_TOMORROW.getStartMillis(); break;
      }
      
      return startMillis;
    }
    
    public long getEndMillis() {
      long endMillis = 0;
      switch(this) {
        case SEVEN_DAYS_BEFORE:    endMillis = TimeFrameStrategy.FRAME_SEVEN_DAYS_BEFORE.getEndMillis();      break;
        case SIX_DAYS_BEFORE:      endMillis = TimeFrameStrategy.FRAME_SIX_DAYS_BEFORE.getEndMillis();        break;
        case FIVE_DAYS_BEFORE:     endMillis = TimeFrameStrategy.FRAME_FIVE_DAYS_BEFORE.getEndMillis();       break;
        case FOUR_DAYS_BEFORE:     endMillis = TimeFrameStrategy.FRAME_FOUR_DAYS_BEFORE.getEndMillis();       break;
        case THREE_DAYS_BEFORE:    endMillis = TimeFrameStrategy.FRAME_THREE_DAYS_BEFORE.getEndMillis();      break;
        case TWO_DAYS_BEFORE:      endMillis = TimeFrameStrategy.FRAME_TWO_DAYS_BEFORE.getEndMillis();        break;
        case ONE_DAY_BEFORE:       endMillis = TimeFrameStrategy.FRAME_ONE_DAY_BEFORE.getEndMillis();         break;
        case TODAY:                endMillis = TimeFrameStrategy.FRAME_TODAY.getEndMillis();                  break;
        case TOMORROW:             endMillis = TimeFrameStrategy.FRAME_TOMORROW.getEndMillis();               break;
        case DAY_AFTER_TMRW:       endMillis = TimeFrameStrategy.FRAME_DAY_AFTER_TOMORROW.getEndMillis(); break;
      }
      
      return endMillis;
    }
    
    /**
     * Returns a readable label instead of the constant name; valueOf still works on the name, not
     * on this text.
     */
    @Override
    public String toString() {
      String stringRep = null;
      switch(this) {
        case SEVEN_DAYS_BEFORE:    stringRep = "seven days before"; break;
        case SIX_DAYS_BEFORE:      stringRep = "six days before";   break;
        case FIVE_DAYS_BEFORE:     stringRep = "five days before";  break;
        case FOUR_DAYS_BEFORE:     stringRep = "four days before";  break;
        case THREE_DAYS_BEFORE:    stringRep = "three days before"; break;
        case TWO_DAYS_BEFORE:      stringRep = "two days before";   break;
        case ONE_DAY_BEFORE:       stringRep = "one day before";    break;
        case TODAY:                stringRep = "today";             break;
        case TOMORROW:             stringRep = "tomorrow";          break;
        case DAY_AFTER_TMRW:       stringRep = "day after tomorrow"; break;
      }
      
      return stringRep;
    }
  };

  /**
   * Set again from the intent on each non-lite fetch and kept after it, so the value belongs to
   * the most recent request only.
   */
  private String chUri;
  
  private DAY day;
  
  private final DataFacade              dataFacade;
  
  private final PrefsHandler            prefsHandler;

  /**
   * One listener per service instance; its show buffer carries over between requests handled by
   * the same instance.
   */
  private final TVItemListener tvItemListener = new TVItemListener() {

    private Set<TVShowInt> tvShows = new HashSet<TVShowInt>();

    @Override
    public void onEpgDataParsingCompleted(Boolean complete) {
      process();
    }

    @Override
    public void onTVShow(byte[] obj) {
    	// Bytes that DataFacade cannot turn into a show yield null and are dropped without
    	// affecting the batch.
    	TVShowInt tvShow = dataFacade.showFromBytes(obj);
    	if (tvShow != null) {
	      tvShows.add(tvShow);
	      // Being a HashSet, equal shows count once; the batch is written at the 501st distinct
	      // show, keeping memory bounded on large feeds.
	      if (tvShows.size() > 500) {
	        insertShows();
	      }
    	}
    }

    private void insertShows() {
    	dataFacade.addShows(tvShows);
      // A new set replaces the one given to addShows instead of clearing it, so this listener
      // never changes the set it handed over.
      tvShows = null;
      tvShows = new HashSet<TVShowInt>();
    }

    // Writes whatever is left below the batch size. It does not wake the waiting request; that is
    // left to onEpgDataParsingCompleted.
    @Override
    public void onFinishedParsing() {
      if (tvShows.size() > 0)
        insertShows();
    }

    @Override
    public synchronized void onFailedParsing(String chnlId) {
      blacklist.add(chnlId);
      process();
    }

    @Override
    public synchronized void onBrokenHttp() {
      // Blocks the calling thread for BROKEN_HTTP_INTERVAL; an interrupt just shortens the pause.
      // No retry is made here, the waiting request simply ends.
      try {
        Thread.sleep(BROKEN_HTTP_INTERVAL);
      } catch (InterruptedException e) {
      }
      process();
    }
  };

  /**
   * Android needs a public no-argument constructor to create the service; the name given to super
   * names the worker thread.
   */
  public DataService() {
    super("EpgService");
    dataFacade = DataFacade.getInstance();
    prefsHandler = PrefsHandler.getInstance();
  }

  @Override
  protected synchronized void onHandleIntent(Intent intent) {
    processEpgReq(intent);
  }

  private synchronized void processEpgReq(Intent intent) {
    if (intent != null) {
      // Created for every action, but only the fetch branches configure and run it.
      final EpgDataParser epgParser = new EpgDataParser(tvItemListener);
      if (intent.getAction().equals(ACTION_TRIM)) {
        try {
          dataFacade.trimTVShows();
          Set<String> validImgIds = dataFacade.getAllUsedImageIds();
          BmpUtils.trimUnusedPictures(validImgIds);
        } catch (Throwable e) {
          e.printStackTrace();
        }        
      } else if (intent.getAction().equals(ACTION_FAVS)) {
    	  startFavLikeSync();
    	  
      } else {
        if (intent.getAction().equals(ACTION_FETCH_LITE)) {
          // The lite fetch uses a fixed path for today and skips the day extra and the blacklist
          // check.
          epgParser.setUrlToday("allchannellite");
        } else {
          day = (DAY) intent.getSerializableExtra(PARAM_DAY);
          chUri = intent.getStringExtra(PARAM_EPG_URI);
          // A blacklisted URI returns before the parser runs, so no wait takes place for it.
          if (blacklist.contains(chUri)) {
        	  return;
          }

          switch (day) {
            case SEVEN_DAYS_BEFORE:  epgParser.setUrlSevenDaysBefore(chUri); break;
            case SIX_DAYS_BEFORE:    epgParser.setUrlSixDaysBefore(chUri);   break;
            case FIVE_DAYS_BEFORE:   epgParser.setUrlFiveDaysBefore(chUri);  break;
            case FOUR_DAYS_BEFORE:   epgParser.setUrlFourDaysBefore(chUri);  break;
            case THREE_DAYS_BEFORE:  epgParser.setUrlThreeDaysBefore(chUri); break;
            case TWO_DAYS_BEFORE:    epgParser.setUrlTwoDaysBefore(chUri);   break;
            case ONE_DAY_BEFORE:     epgParser.setUrlOneDayBefore(chUri);    break;
            case TODAY:              epgParser.setUrlToday(chUri);           break;
            case TOMORROW:           epgParser.setUrlTomorrow(chUri);        break;
            case DAY_AFTER_TMRW:     epgParser.setUrlTheDayAfterTomorrow(chUri); break;
          }
        }
        // processEpgReq already holds this monitor, so a process() call from another thread blocks
        // until wait() releases it and its notify cannot be lost. Any exception, interrupts
        // included, ends the wait silently, and the request is then treated as done.
        epgParser.execute();
        // blocks until a parser callback calls process()
        synchronized (this) {
        	try { 
        		this.wait(); 
        	} catch (Exception e) {
        	} 
        }
      }
    }
  }
  
  /**
   * Wakes a single thread waiting on this instance; for the service only its worker thread waits
   * here.
   */
  private synchronized void process() {
    this.notify();
  }

  public static synchronized boolean isBLacklisted(String chnlUri) {
    return blacklist.contains(chnlUri);
  }
  
  /**
   * The global most-liked download runs at most once per 05:30 period, while FavLikeService is
   * started on every call; an already running service is not created again.
   */
  private void startFavLikeSync() {
	  if (needsNewLikeUpdate()) {
		  new GetGlobalFavLikeAsyncTask(prefsHandler.getMostLikedAllURL(), false, null).execute();
	  }
	  
	  Intent i = new Intent(this, FavLikeService.class);
	  this.startService(i);
	  
  }

  private boolean needsNewLikeUpdate() {
	  boolean needsUpdate = true;

	  String timestamp = prefsHandler.getLikesTimeStamp();
	  // Minute precision is enough, since the stored value is always a 05:30 with zero seconds and
	  // parses back to the same instant.
	  SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
	  Calendar compare = Calendar.getInstance();
	  compare.setTimeInMillis(System.currentTimeMillis());
	  // HOUR_OF_DAY is set last, so it decides the hour. compare is the latest 05:30 local time
	  // passed: today's, or yesterday's before 05:30.
	  compare.set(Calendar.HOUR, 5);
	  compare.set(Calendar.HOUR_OF_DAY, 5);
	  compare.set(Calendar.SECOND, 0);
	  compare.set(Calendar.MINUTE, 30);
	  compare.set(Calendar.MILLISECOND, 0);
	  if (compare.getTimeInMillis() > System.currentTimeMillis()) {
		  compare.add(Calendar.DAY_OF_YEAR, -1);
	  }
	  
	  try {
	  
		  // The latest 05:30 is always stored, before the old value is checked. A call at 04:00
		  // therefore counts for the day before, and a later call at 09:00 still updates.
		  prefsHandler.setLikesTimeStamp(sdf.format(compare.getTime()));
		  Calendar date = Calendar.getInstance();
		  if (timestamp != null) {
			  date.setTimeInMillis(sdf.parse(timestamp).getTime());
			  // Updates only when the stored time is before the latest 05:30. An earlier 05:30 means
			  // update; the latest means skip. No stored value or an unparsable one leaves
			  // needsUpdate true.
			  if (!compare.after(date)) {
				  needsUpdate = false;
			  }
		  } 
	  } catch (Exception e) {}
	  
	  return needsUpdate;
}

/**
 * One intent per channel; the IntentService queues them and handles them one after another on its
 * single worker thread.
 */
public static void requestChnlsEpgData(List<ChannelInt> tvChannels, DAY day) {
	for (ChannelInt chnl : tvChannels) {
		requestChnlEpgData(chnl, day);
	}
  }

  private static void requestChnlEpgData(ChannelInt tvChannel, DAY day) {
    final String channelUri = tvChannel.getFileUri();
    final Long chId = tvChannel.getId().longValue();
    final Integer imgId = tvChannel.getImageId().intValue();
    requestChnlEpgData(channelUri, chId, imgId, day);
  }

  private static void requestChnlEpgData(String channelUri, Long chId, Integer imgId, DAY day) {
    final Context ctx = CylatraApp.getCtx();
    Intent i = new Intent(ctx, DataService.class);
    i.setAction(ACTION_FETCH);
    i.putExtra(PARAM_EPG_URI, channelUri);
    i.putExtra(PARAM_CH_ID, chId);
    i.putExtra(PARAM_IMG_ID, imgId);
    i.putExtra(PARAM_DAY, day);

    ctx.startService(i);
  }

  /**
   * Does not start the service: it runs processEpgReq on the caller's thread in a new instance, so
   * the caller blocks until a parser callback calls process().
   */
  public static void requestTodayLiteEpgData() {
    final Context ctx = CylatraApp.getCtx();
    Intent i = new Intent(ctx, DataService.class);
    i.setAction(ACTION_FETCH_LITE);
    i.putExtra(PARAM_DAY, DAY.TODAY);
    DataService eds = new DataService();
    eds.processEpgReq(i);
  }

  /**
   * Queued like fetches, so trimming never runs at the same time as a fetch handled by the
   * service.
   */
  public static void requestTrim() {
    final Context ctx = CylatraApp.getCtx();
    Intent i = new Intent(ctx, DataService.class);
    i.setAction(ACTION_TRIM);
    ctx.startService(i);
  }
  
  public static void requestFavsLikesSync() {
	  final Context ctx = CylatraApp.getCtx();
	  Intent i = new Intent(ctx, DataService.class);
	  i.setAction(ACTION_FAVS);
	  ctx.startService(i);
  }
}
