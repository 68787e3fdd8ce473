/*
 * Plays a pre-roll ad through the IMA SDK, then hands control back to the hosting activity so it
 * can play the channel stream. onCreateView builds the ad tag URL from preferences and the user
 * profile and creates the ads loader. onStart attaches a DemoPlayer and requests ads; the loader
 * delivers an AdsManager, whose LOADED event starts the ad and whose STARTED event schedules the
 * skip button. Skip clicks, ad errors, player completion and setup exceptions all go through
 * onComplete, which tears down the ad via stopAd and asks the VideoPlayerCallback activity to show
 * the content URL.
 */
package ch.sydelin.tvplus.video.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.StateManager;
import ch.sydelin.tvplus.analytics.AnalyticsReceiver;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.model.VideoPlayerCallback;
import ch.sydelin.tvplus.states.AbstractHeaderFragment;
import ch.sydelin.tvplus.utils.FontHandler;
import ch.sydelin.tvplus.utils.UserProfile;
import ch.sydelin.tvplus.utils.Util;
import ch.sydelin.tvplus.video.ads.player.DemoPlayer;
import ch.sydelin.tvplus.video.ads.player.TrackingVideoView;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host activity must implement VideoPlayerCallback, because onAttach casts it to that type and
 * the teardown uses it to restore the content view.
 */
public class AdsFragment extends AbstractHeaderFragment implements
		AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener,
		TrackingVideoView.CompleteCallback {

	protected Logger logger = LoggerFactory.getLogger(AdsFragment.class);
	private UserProfile profile = UserProfile.getInstance();
	
	protected View layout;

    protected String[] defaultTagUrls;
    protected String tagUrl;
    protected String contentUrl;
    protected String channelStreamId;

    protected VideoPlayerCallback listener;
    protected FrameLayout videoHolder;
    protected DemoPlayer videoPlayer;

    protected ImaSdkFactory sdkFactory;
    protected AdsLoader adsLoader;
    protected AdsManager adsManager;
    protected ViewGroup companionView;

    protected AdDisplayContainer container;
    protected ImaSdkSettings sdkSettings;

    protected Button skipButton;
    protected Runnable runnable;
    protected Handler skipButtonHandler;
    private ProgressBar progress;

    protected boolean resumePlayback = false;
    /**
     * Makes stopAd run its teardown only once per visible period; it is set after teardown and
     * cleared again in onResume.
     */
    private boolean isStopped = false;
    
    protected boolean contentStarted = false;
    protected boolean isAdPlaying;
    protected boolean isAdStarted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	layout = inflater.inflate(R.layout.fragment_ads, null);
		Bundle args = getArguments();
		contentUrl = null;
		if (args != null) {
			contentUrl = args.getString("channel_url");
			channelStreamId = args.getString("channel_stream_id");
		}

		// Without a channel URL both values become empty strings, so showVideo gets "" and the
		// custom params carry an empty channel.
		if (contentUrl == null) {
			contentUrl = "";
			channelStreamId = "";
		}

		try {
			tagUrl = getAdsUrl();

			progress = (ProgressBar) layout.findViewById(R.id.progressBarAds);
			progress.setProgress(0);

			// The tag's "[timestamp]" placeholder gets the current epoch milliseconds;
			// Timestamp.getTime() returns the same value as System.currentTimeMillis().
			tagUrl = tagUrl.replace("[timestamp]",
					"" + new Timestamp(System.currentTimeMillis()).getTime());

			// Appending with "&" relies on the preference URL already containing a query string.
			tagUrl = tagUrl + "&cust_params=" + getCustomParams();

			skipButton = (Button) layout.findViewById(R.id.skipButton);
			skipButton.setTypeface(FontHandler.getTFRoman());
			skipButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsReceiver.notifyEventSkipUser();
					onComplete();
				}
			});

			skipButton.setVisibility(View.GONE);

			// The Handler binds to the looper of the thread running onCreateView, so the delayed
			// runnable changes the button on that thread.
			skipButtonHandler = new Handler();
			runnable = new Runnable() {
				@Override
				public void run() {
					skipButton.setVisibility(View.VISIBLE);
				}
			};

			contentStarted = false;
			isAdPlaying = false;
			isAdStarted = false;

			sdkFactory = ImaSdkFactory.getInstance();
			createAdsLoader();
		} catch (Exception e) {
			logger.info("ads start failed", e);
			onComplete();
		}

		return layout;
	}
	
	/**
	 * French and Italian get their own tag URLs, and every other language falls back to the German
	 * one; for example, "en" on a phone returns the German phone URL.
	 */
	public String getAdsUrl() {
		PrefsHandler prefs = PrefsHandler.getInstance();
		String language = profile.getLanguage();
		boolean isTablet = Util.isTabletDevice();
		if ("fr".equals(language)) {
			return (isTablet) ? prefs.getGoogleAdsURLTabletFr() : prefs.getGoogleAdsURLPhoneFr();
		} else if ("it".equals(language)) {
			return (isTablet) ? prefs.getGoogleAdsURLTabletIt() : prefs.getGoogleAdsURLPhoneIt();
		} else {
			return (isTablet) ? prefs.getGoogleAdsURLTabletDe() : prefs.getGoogleAdsURLPhoneDe();
		}
	}
    
    public void setProgressVisibility(boolean isVisible) {
    	progress.setVisibility((isVisible) ? View.VISIBLE : View.GONE);
    }
    
    private String getCustomParams() {
    	String result = "";
    	result += "sex=" + profile.getSex();
    	result += "&age=" + profile.getAgeInt();
    	result += "&plz=" + profile.getZip();
    	result += "&premium=" + ((profile.isPremium()) ? "true" : "false");
    	result += "&canton=" + profile.getCanton();
    	result += "&username=" + profile.getUsername();
    	result += "&channel=" + channelStreamId;
    	
    	// escaped so the whole list stays a single cust_params value
    	result = result.replaceAll("=", "%3D").replaceAll("&", "%26").replaceAll(",", "%2C");
    	// For example, "sex=m&age=30" becomes "sex%3Dm%26age%3D30". The profile values themselves
    	// are not encoded further, except that commas become %2C.
    	return result;
    }

    @Override
	public void onDetach() {
    	if (skipButton != null) {
    		skipButton.setVisibility(View.GONE);
    	}
    	super.onDetach();
	}
    
    /**
     * Runs on every onStart: the first call creates the player and registers this fragment for its
     * completion, later calls reuse it and stop the previous ad. It also hides the activity's own
     * video view while the ad is shown.
     */
    protected void initUi() {
        videoHolder = (FrameLayout) layout.findViewById(R.id.videoHolder);

        if (videoPlayer == null) {
            videoPlayer = new DemoPlayer(getActivity());
            videoPlayer.setCompletionCallback(this);
            videoHolder.addView(videoPlayer);
        } else {
        	videoPlayer.stopAd();
        }
        listener.getVV().setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
        	setProgressVisibility(true);
        	initUi();
            requestAd();
        } catch (Exception e) {
			logger.info("ads start failed", e);
			onComplete();
        }
    }
    
    @Override
    public synchronized void onResume() {
    	super.onResume();

        if (videoPlayer != null) {
        	videoPlayer.restorePosition();
            if (resumePlayback) {
                videoPlayer.playAd();
            }
        }
        
        isStopped = false;
    }

    @Override
    public synchronized void onPause() {
    	stopAd();
    	super.onPause();
    }

    protected void createAdsLoader() {
        adsLoader = sdkFactory.createAdsLoader(getActivity(), getImaSdkSettings());
        adsLoader.addAdErrorListener(this);
        adsLoader.addAdsLoadedListener(this);
    }

    /**
     * Created lazily and cached, so the language is read from the profile only the first time.
     */
    protected ImaSdkSettings getImaSdkSettings() {
        if (sdkSettings == null) {
            sdkSettings = sdkFactory.createImaSdkSettings();
            final String lang = profile.getLanguage();
            sdkSettings.setLanguage(lang);
        }
        return sdkSettings;
    }

    protected void playVideo() {
        log("Playing video");
        videoPlayer.playContent("");
        contentStarted = true;
    }

    /**
     * Does nothing unless an ad is between STARTED and COMPLETED; isAdPlaying follows the PAUSED
     * and RESUMED events to choose between pause and resume.
     */
    protected void pauseResumeAd() {
        if (isAdStarted) {
            if (isAdPlaying) {
                log("Pausing video");
                videoPlayer.pauseAd();
            } else {
                log("Resuming video");
                videoPlayer.resumeAd();
            }
        }
    }

    /**
     * The display container uses videoPlayer for playback and its UI container for ad overlays, so
     * initUi must have run first. The companion slot list is empty.
     */
    protected AdsRequest buildAdsRequest() {
        container = sdkFactory.createAdDisplayContainer();
        container.setPlayer(videoPlayer);
        container.setAdContainer(videoPlayer.getUiContainer());

        log("Requesting ads");

        final AdsRequest request = sdkFactory.createAdsRequest();
        request.setAdTagUrl(tagUrl);

        final ArrayList<CompanionAdSlot> companionAdSlots = new ArrayList<CompanionAdSlot>();
        container.setCompanionSlots(companionAdSlots);

        request.setAdDisplayContainer(container);

        return request;
    }

    @Override
    public void onComplete() {
    	// Teardown runs before the activity is asked to play the content.
    	stopAd();
		this.listener.showVideo(this.contentUrl);
    }
    
    private void stopAd() {
    	if (!isStopped) {
    		// A setup failure in onCreateView can leave the progress bar and skip button unset.
    		if (progress != null) setProgressVisibility(false);
    		// Resets resumePlayback, so a later onResume only restores the saved position and does
    		// not restart the ad.
    		if (skipButton != null) skipButton.setVisibility(View.GONE);
    		resumePlayback = false;
            if (adsLoader != null) {
                adsLoader.contentComplete();
            }
            if (videoPlayer != null) {
				try {
					if (videoPlayer != null) {
						videoPlayer.stopAd();
						videoPlayer.clearPosition();
					}
				} catch (Exception e) {
					logger.info("exception by closing ads player", e);
				}
			}

			// Hides this fragment and makes the activity's own video view visible again, undoing
			// what initUi hid.
			StateManager.getInstance().hide(getFragmentManager());
			listener.getVV().setVisibility(View.VISIBLE);
			isStopped = true;
    	}
    }

    protected void requestAd() {
        // Returns at once; the result arrives later through onAdsManagerLoaded or onAdError.
        adsLoader.requestAds(buildAdsRequest());
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
		// Load or playback errors count as a load error in analytics, then fall through to the
		// content just as a finished ad does.
		setProgressVisibility(false);
        log("Ad Error: " + adErrorEvent.getError().getMessage() + "\n");
        AnalyticsReceiver.notifyEventLoadError();
		onComplete();
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        log("Ads loaded!");
        adsManager = adsManagerLoadedEvent.getAdsManager();
        adsManager.addAdErrorListener(this);
        adsManager.addAdEventListener(this);

        log("Calling init.");
        // init leads the manager to fire LOADED, which onAdEvent answers by calling start.
        adsManager.init();
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        log("Event:" + adEvent.getType());

        switch (adEvent.getType()) {
		case LOADED:
			log("Calling start.");
			skipButton.setVisibility(View.GONE);
			adsManager.start();
			break;
		case STARTED:
			setProgressVisibility(false);
			if (skipButtonHandler != null) {
				// The skip delay is rounded to whole seconds before conversion; for example, 4.6
				// becomes 5 and then 5000 ms.
				skipButtonHandler.postDelayed(runnable, Math.round(PrefsHandler.getInstance().getSkipButtonDelay().floatValue()) * 1000);
			}
			isAdStarted = true;
			isAdPlaying = true;
			break;
		case PAUSED:
			isAdPlaying = false;
			break;
		case RESUMED:
			isAdPlaying = true;
			break;
		case COMPLETED:
			// Once the ad completes, the skip button is shown right away instead of waiting for
			// the delay.
			skipButton.setVisibility(View.VISIBLE);
			isAdStarted = false;
			isAdPlaying = false;
			break;
		case CONTENT_RESUME_REQUESTED:
			// Only reports completion to analytics; the switch to content goes through onComplete
			// instead.
			AnalyticsReceiver.notifyEventComplete();
			break;
		default:
			break;
		}
    }

    protected void log(String message) {
        logger.info("ads: " + message);
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
        try {
			// The listener is set here, before onCreateView and onStart run, so later calls to it
			// are not null.
			listener = (VideoPlayerCallback) activity;
			if (skipButton != null) {
				skipButton.setVisibility(View.VISIBLE);
			}
		} catch (final ClassCastException e) {
            // A host that does not implement the callback fails at attach time with a message
            // naming the activity.
            throw new ClassCastException(activity.toString() + " must implement AdsVideoCallback");
        }
    }

}
