/*
 * Hosts the TV player screen. It picks a playback engine, plays the selected channel stream, and
 * lays sliding menus, header and footer panels and state fragments over the video. Stream picks
 * from menus or the EPG go through onStreamSelected into showStream, which sends a new stream to
 * the fullscreen ADS state while the profile's ad flag is set; otherwise showVideo starts it on
 * the current Player. The player field is swapped by playback, lifecycle and cast callbacks, so
 * those paths synchronize on the activity. Sizes and views are set by init and resize in onCreate,
 * and UiReceiver is registered in onStart and removed in onStop.
 */
package ch.sydelin.tvplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.MediaRouteButton;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ch.sydelin.tvplus.analytics.AnalyticsReceiver;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.model.ChannelListener;
import ch.sydelin.tvplus.model.OnTvShowInfoListener;
import ch.sydelin.tvplus.model.VideoPlayerCallback;
import ch.sydelin.tvplus.states.AbstractHeaderFragment;
import ch.sydelin.tvplus.states.EPGDetailFragment;
import ch.sydelin.tvplus.tasks.ChnlLogosTask;
import ch.sydelin.tvplus.ui.slideoutmenu.CollapseAnimation;
import ch.sydelin.tvplus.ui.slideoutmenu.ExpandAnimation;
import ch.sydelin.tvplus.utils.MessageDialogFragment;
import ch.sydelin.tvplus.utils.Screen;
import ch.sydelin.tvplus.utils.States;
import ch.sydelin.tvplus.utils.TrialState;
import ch.sydelin.tvplus.utils.Util;
import ch.sydelin.tvplus.utils.CylatraLogger;
import ch.sydelin.tvplus.video.VideoViewCustom;
import ch.sydelin.tvplus.video.player.ChromeCastPlayer;
import ch.sydelin.tvplus.video.player.CustomPlayer;
import ch.sydelin.tvplus.video.player.NativePlayer;
import ch.sydelin.tvplus.video.player.Player;

import com.cylatra.model.dao.ChannelInt;
import com.cylatra.model.dao.StreamInt;
import com.cylatra.model.dao.TVShowInt;
import com.cylatra.tv.cast.VideoCastManager;
import com.cylatra.tv.utils.SampleMediaInfo;
import com.cylatra.tv.utils.Utils;

public class MainActivity extends BaseActivity implements ChannelListener, OnTvShowInfoListener,
		VideoPlayerCallback {

	public static final String FLAG_TV_CHANNEL_URL = "channel_url";
	public static final String FLAG_TV_CHANNEL_STREAM_ID = "channel_stream_id";
	/**
	 * Delay in milliseconds (10 s) before HiderRunnable slides the header and footer away once the
	 * footer has been shown.
	 */
	private static final long PANELS_HIDE_INT = 10000;
	/**
	 * Upper bound in milliseconds on the loading spinner after showVideo; a delayed hideProgress
	 * hides it even when the player reports no start or buffering event.
	 */
	private final long PROGRESS_DURATION = 6000;
	/**
	 * Shares of the screen width for the right and left menus on tablets; animateLeft and
	 * animateRight pass these same values to the sliding content panel's animations on every
	 * device.
	 */
	private final float TABLET_PROC_MENU_WIDTH_RIGHT = 0.6f;
	private final float TABLET_PROC_MENU_WIDTH_LEFT = 0.4f;

	private FrameLayout fullscreenLayout, subscreenLayout, rightMenuPanel, leftMenuPanel;
	private final StateManager stateMgr;
	private Handler hiderHndlr;
	private RelativeLayout headerPanel, footerPanel, trialPanel;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	private FrameLayout screenView, panelContent;
	/**
	 * isHeaderPanelAnimating is shared by header and footer slides, since both use the same
	 * animation factories; pressScreen drops taps while it is true.
	 */
	private boolean isExpandedLeft, isExpandedRight, isHeaderPanelAnimating = false;
	private int widthPixels;
	private int leftPanelWidth;
	/**
	 * init keeps rightPanelWidth negative. animateRight takes Math.abs of it for the layout width
	 * and passes the signed value to the animations.
	 */
	private int rightPanelWidth;
	private int headerHeight, footerHeight;
	/**
	 * True from the start of a menu open or close until the menu panel's animation callback runs;
	 * the header's menu buttons do nothing while it is set.
	 */
	private boolean isMenuAnimating = false;
	private VideoViewCustom videoView;
	private ImageView muteIndicator;
	private View castIndicator;
	private ProgressBar progress;
	private LinearLayout slidingPanel;
	private final OnSlidingPanelClickAction slidingClickAction = new OnSlidingPanelClickAction();
	
	private final UiReceiver uiReceiver;
	/**
	 * The pending auto-hide task. panelsIntervalHide and pressScreen cancel it through hiderHndlr
	 * by this reference.
	 */
	private HiderRunnable currentHiderRnbl = null;
	private final ScreenHandler scrHndlr;
	private LinearLayout.LayoutParams contentPanelParameters;
	private FrameLayout.LayoutParams slidingPanelParameters;

	/**
	 * Created in initCC when Play services are present, and kept even while another engine is
	 * current so the cast callbacks can switch back to it.
	 */
	private ChromeCastPlayer ccPlayer;
	private Player player;
	/**
	 * Seconds since the epoch at which the current stream reported it started; set in
	 * onVideoStarted.
	 */
	private long playbackStartUtc;


	/**
	 * getRightMenu is used here, before onCreate, to hand the menu this activity. The receiver,
	 * screen handler and state manager are fixed for the activity's life.
	 */
	public MainActivity() {
	    this.getRightMenu().setActivity(this);
		this.scrHndlr = new ScreenHandler();
		this.stateMgr = StateManager.getInstance();
		uiReceiver = new UiReceiver();
	}

	public VideoCastManager getVCM() {
		return  Util.getCastManager(this);
	}


	/**
	 * A stored type of NATIVE gives NativePlayer; any other value gives CustomPlayer.
	 */
	private synchronized void detectPlayer() {
		if (prefsHdlr.getPlayerType() == Player.NATIVE) {
			setPlayer(new NativePlayer());
		} else {
			setPlayer(new CustomPlayer(this));
		}
	}

	/**
	 * Every engine swap goes through here. The type is written back through prefsHdlr, which
	 * detectPlayer reads, and init binds the new player to this activity.
	 */
	private synchronized void setPlayer(Player p) {
		this.player = p;
		prefsHdlr.setPlayerType(p.getType());
		this.player.init(this);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Order matters. The stream is preselected before init so updateHeader can show its logo,
		// and the player exists before anything plays. resize then sets videoView and mPreview,
		// which playback and ads use.
		preselectStream(savedInstanceState);

		detectPlayer();

		init();

		resize();
	}

	private void init() {
		progress = (ProgressBar) findViewById(R.id.progressBar);
		progress.setProgress(0);

		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		widthPixels = metrics.widthPixels;
		float panelRightMaxDpi;
		float panelLeftMaxDpi;
		// Tablets split by fixed shares: 1280 px wide gives 768 px right and 512 px left. Phones
		// leave 110 dp of video showing: 1080 px at density 3 is 360 dp, so each menu is (360 −
		// 110) × 3 = 750 px.
		if (Util.isTabletDevice()) {
			panelRightMaxDpi = metrics.widthPixels * TABLET_PROC_MENU_WIDTH_RIGHT;
			panelLeftMaxDpi = metrics.widthPixels * TABLET_PROC_MENU_WIDTH_LEFT;
		} else {
			float mdpi = metrics.widthPixels / metrics.density;
			panelLeftMaxDpi = (mdpi - 110f) * metrics.density;
			panelRightMaxDpi = panelLeftMaxDpi;
		}

		rightPanelWidth = (int) -panelRightMaxDpi;
		leftPanelWidth = (int) panelLeftMaxDpi;
		// Header 50 dp and footer 75 dp in pixels, e.g. 100 and 150 at density 2. These are the
		// slide distances of the panel animations.
		headerHeight = (int) (metrics.density * 50);
		footerHeight = (int) (metrics.density * 75);

		panelContent = (FrameLayout) findViewById(R.id.panelContent);
		contentPanelParameters = (LinearLayout.LayoutParams) panelContent.getLayoutParams();
		contentPanelParameters.width = widthPixels;
		panelContent.setLayoutParams(contentPanelParameters);

		slidingPanel = (LinearLayout) findViewById(R.id.slidingPanel);
		slidingPanelParameters = (FrameLayout.LayoutParams) slidingPanel.getLayoutParams();
		slidingPanelParameters.width = widthPixels;
		slidingPanel.setLayoutParams(slidingPanelParameters);

		// A tap on the video area goes to pressScreen, which closes an open menu or toggles the
		// overlays.
		slidingPanel.setOnClickListener(slidingClickAction);

		headerPanel = (RelativeLayout) findViewById(R.id.headerPanel);
		headerPanel.setVisibility(View.GONE);
		trialPanel = (RelativeLayout) findViewById(R.id.trialPanel);
		trialPanel.setVisibility(View.GONE);

		footerPanel = (RelativeLayout) findViewById(R.id.footerPanel);
		footerPanel.setVisibility(View.GONE);

		muteIndicator = (ImageView) findViewById(R.id.muteIndicator);
		updateMuteIndicator();

		rightMenuPanel = (FrameLayout) findViewById(R.id.menuPanel);
		leftMenuPanel = (FrameLayout) findViewById(R.id.menuPanel2);
		hiderHndlr = new Handler();

		// Each panel gets its own transaction. The menu and trial containers start INVISIBLE,
		// while header and footer stay GONE from above until toggled.
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.replace(R.id.menuPanel2, getLeftMenu());
		fragmentTransaction.commitAllowingStateLoss();
		leftMenuPanel.setVisibility(View.INVISIBLE);

		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.menuPanel, getRightMenu());
		fragmentTransaction.commitAllowingStateLoss();
		rightMenuPanel.setVisibility(View.INVISIBLE);

		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.trialPanel, getTrial());
		fragmentTransaction.commitAllowingStateLoss();
		trialPanel.setVisibility(View.INVISIBLE);

		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.headerPanel, getHeader());
		fragmentTransaction.commitAllowingStateLoss();

		getHeader().setLeftButtonListener(new OnLeftClick());
		getHeader().setRightButtonListener(new OnRightClick());
		getHeader().setCloseButton(new OnCloseClick());

		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.footerPanel, getFooter());
		fragmentTransaction.commitAllowingStateLoss();

		subscreenLayout = (FrameLayout) findViewById(R.id.state_fragment);
		fullscreenLayout = (FrameLayout) findViewById(R.id.state_fragment_fullscreen);

		// Starts in the TV state, which hides both fragment containers.
		setTVState();
	}

	@Override
	public void setState(States state, Bundle arguments, boolean fullscreen) {
		state.notifyAnalytics();
		stateMgr.setState(getSupportFragmentManager(), state, arguments, fullscreen, getHeader());
		if (state == States.TV) {
			subscreenLayout.setVisibility(View.INVISIBLE);
			fullscreenLayout.setVisibility(View.INVISIBLE);
		} else {
			subscreenLayout.setVisibility(fullscreen ? View.INVISIBLE : View.VISIBLE);
			fullscreenLayout.setVisibility(fullscreen ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public VideoViewCustom getVV() {
		return videoView;
	}

	private void setTVState() {
		updateHeader();
		setState(States.TV, null, false);
	}

	/**
	 * Does nothing until the header fragment is attached. With a current stream it shows the logo
	 * cached by ChnlLogosTask; NEW_LOGO_ACTION calls this again.
	 */
	private void updateHeader() {
		if (getHeader().isAdded()) {
			if (getStream() != null) {
				final Bitmap bmp = ChnlLogosTask.get(getStream().getChannelStreamId());
				getHeader().setButtonLogo(bmp);
			}
			getHeader().showHeaderButton(true);
			getHeader().showTitleOnButton(false, null);
			getHeader().setHeaderLogo(R.drawable.cylatra_logo);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// One receiver serves five filters. The single unregisterReceiver call in onStop removes
		// them all.
		registerReceiver(uiReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
		registerReceiver(uiReceiver, new IntentFilter(NEW_EPG_ACTION));
		registerReceiver(uiReceiver, new IntentFilter(NEW_LOGO_ACTION));
		registerReceiver(uiReceiver, new IntentFilter(STREAMS_LOADED_ACTION));
		registerReceiver(uiReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

		// A running trial only refreshes the stream list; otherwise the intent extras are used to
		// authenticate.
		final TrialState trial = TrialState.newInstance();
		if (trial.isTrialRunning()) {
			refreshStreams();
		} else {
			authenticate(getIntent().getExtras());
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		initCC();
	}

	/**
	 * Runs on every onResume. The child count check stops another route button and cast player
	 * from being created once the indicator layout holds more than two children.
	 */
	private synchronized void initCC() {
		if (Utils.hasPlayServices(this)) {
			LinearLayout layoutIndicator = (LinearLayout) findViewById(R.id.indicators);

			if (layoutIndicator.getChildCount() <= 2) {
				MediaRouteButton mediaRouteBtn = new MediaRouteButton(this);
				layoutIndicator.addView(mediaRouteBtn);
				castIndicator = mediaRouteBtn;
				castIndicator.setVisibility(View.VISIBLE);
				getVCM().addMediaRouterButton(mediaRouteBtn);

				// The cast callbacks swap engines under the activity lock: stop the current one,
				// install NativePlayer when casting ends (not the stored type) or this cast player
				// when it starts, then replay the current stream's URL.
				ccPlayer = new ChromeCastPlayer(this) {
					@Override
					public void onCastingStopped() {
						synchronized (MainActivity.this) {
							stopVideo();

							setPlayer(new NativePlayer());

							showVideo(getStream().getUrl());
						}
					}

					@Override
					public void onCastingStarted() {
						synchronized (MainActivity.this) {
							stopVideo();

							setPlayer(ccPlayer);

							showVideo(getStream().getUrl());
						}
					}
				};

				// Seeds the cast media URL with the current stream; otherwise it is set only in
				// showVideo.
				StreamInt lastStrm = getStream();
				if (lastStrm != null) {
					setChromeCastUrl(lastStrm.getUrl());
				}

			}
		} else {
			// Without Play services a static indicator is shown. Tapping it hides it, clears
			// castIndicator so later show and hide calls skip it, and starts the Play services
			// check.
			castIndicator = findViewById(R.id.mediaIndicator);
			castIndicator.setVisibility(View.VISIBLE);
			castIndicator.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					castIndicator.setVisibility(View.GONE);
					castIndicator = null;
					Utils.checkGooglePlayServices(MainActivity.this);
				}
			});
		}
	}

	@SuppressLint("NewApi")
	protected void resize() {
		// Sizes come from ScreenHandler. screenView is enlarged by the navigation bar, the preview
		// surface takes the full size, and the video view gets a 16:9 box inside it.
		final int width = scrHndlr.getWidth(getActivity());
		final int height = scrHndlr.getHeight(getActivity());
		screenView = (FrameLayout) findViewById(R.id.target);
		scrHndlr.refreshScreenSize(width, height);
		videoView = (VideoViewCustom) findViewById(R.id.video);
		mPreview = (SurfaceView) findViewById(R.id.surface);
		holder = mPreview.getHolder();
		holder.setFormat(PixelFormat.RGBA_8888);
		scrHndlr.resizeVideo(width, height);
		screenView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// When the system bars reappear after a screen tap on a device with a navigation
				// bar, the tap is replayed so the overlays follow the bars. A switch back to
				// fullscreen hides the bars again.
				if (visibility == View.STATUS_BAR_VISIBLE) {
					if (lastAction == USER_ACTION.SCREEN_PRESSED
							&& scrHndlr.hasNavBar(MainActivity.this)) {
						pressScreen();
					}
				} else if (visibility == View.SYSTEM_UI_FLAG_FULLSCREEN) {
					hideIcsBar(screenView);
				}
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key marks a key action. If no other action replaces it within 2 s and the footer is
		// hidden, the system bars are hidden and the state reverts to screen-pressed.
		lastAction = USER_ACTION.KEY_PRESSED;

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				synchronized (lastAction) {
					if (lastAction == USER_ACTION.KEY_PRESSED && !isFooterVisible()) {
						lastAction = USER_ACTION.SCREEN_PRESSED;
						hideIcsBar(screenView);
					}
				}

			}
		}, 2000);

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Cancel-then-post keeps at most one hide pending, so each footer reveal restarts the full 10
	 * s wait.
	 */
	private synchronized void panelsIntervalHide() {
		if (currentHiderRnbl != null) {
			hiderHndlr.removeCallbacks(currentHiderRnbl);
		}
		currentHiderRnbl = new HiderRunnable();
		hiderHndlr.postDelayed(currentHiderRnbl, PANELS_HIDE_INT);
	}

	private synchronized void pauseVideo() {
		if (player != null) {
			player.pause();
		}
	}

	private synchronized void stopVideo() {
		if (player != null) {
			player.stop();
		}
	}

	/**
	 * A cast session keeps playing when the activity stops; only local engines are stopped.
	 */
	private synchronized void finishVideo() {
		if (player != null && !(player instanceof ChromeCastPlayer)) {
			stopVideo();
		}
	}

	@Override
	public synchronized void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Gaining focus with an idle player reruns the startup hooks and replays the current
			// stream as a new one.
			if (player.isIdle()) {
				runOnStartup();

				if (getStream() != null) {
					showStream(true);
				}
			}
		}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		pauseVideo();
	}


	public boolean isTVState() {
		return stateMgr.getCurrentState() == States.TV;
	}

	public SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	protected void onStop() {
		// Playback is stopped before the receiver is unregistered; onStart registers it again.
		finishVideo();
		runOnFinish();
		unregisterReceiver(uiReceiver);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		player.onDestroy();
		// The cast player listens to the cast manager from its creation, also while not current.
		if (ccPlayer != null && ccPlayer != player) {
			ccPlayer.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * The mute icon follows only the music stream: shown at volume 0, hidden otherwise.
	 */
	private synchronized void updateMuteIndicator() {
		final AudioManager audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
		final int currVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		muteIndicator.setVisibility(currVolume == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Opens or closes the left menu depending on isExpandedLeft, always showing the header first.
	 * Opening hides the footer, marks the right menu closed and sizes the panel to leftPanelWidth
	 * before both animations start. Closing shows the footer again only when the given state is
	 * TV. isMenuAnimating stays true until the menu panel's callback runs.
	 */
	public void animateLeft(States currentState) {
		toggleHeader(true, true);
		isMenuAnimating = true;
		if (!isExpandedLeft) {
			toggleFooter(true, false);

			isExpandedRight = false;
			isExpandedLeft = true;

			final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) leftMenuPanel.getLayoutParams();
			params.gravity = Gravity.LEFT;
			params.width = leftPanelWidth;
			leftMenuPanel.setLayoutParams(params);
			leftMenuPanel.setVisibility(View.VISIBLE);

			new ExpandAnimation(slidingPanel, leftPanelWidth, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, TABLET_PROC_MENU_WIDTH_LEFT, 0, 0, 0, 0,
					null);

			new ExpandAnimation(leftMenuPanel, leftPanelWidth, Animation.ABSOLUTE, -leftPanelWidth,
					Animation.ABSOLUTE, 0, 0, 0, 0, 0, false,
					new ExpandAnimation.ExpandAnimationCallback() {
						@Override
						public void onAnimationEnd(ViewGroup view) {
							MainActivity.this.getLeftMenu().onExpanded();
							isMenuAnimating = false;
						}
					});
		} else {
			if (currentState == States.TV) {
				toggleFooter(true, true);
			} else {
				toggleFooter(true, false);
			}
			isExpandedLeft = false;
			new CollapseAnimation(slidingPanel, leftPanelWidth, Animation.RELATIVE_TO_SELF, TABLET_PROC_MENU_WIDTH_LEFT,
					Animation.RELATIVE_TO_SELF, 0, 0, 0, 0, 0, null);
			new CollapseAnimation(leftMenuPanel, leftPanelWidth, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, -leftPanelWidth, 0, 0, 0, 0, true,
					new CollapseAnimation.CollapseAnimationCallback() {
						@Override
						public void onAnimationEnd(ViewGroup view) {
							MainActivity.this.getLeftMenu().onCollapsed(stateMgr.getCurrentState());
							isMenuAnimating = false;
						}
					});
		}
	}

	/**
	 * Mirrors animateLeft for the right menu, using the signed rightPanelWidth and the right
	 * share. On close, the menu hides its UI components before the animations start.
	 */
	public void animateRight(States currentState) {
		toggleHeader(true, true);

		isMenuAnimating = true;
		if (!isExpandedRight) {
			toggleFooter(true, false);

			isExpandedRight = true;
			isExpandedLeft = false;

			final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rightMenuPanel.getLayoutParams();
			params.gravity = Gravity.RIGHT;
			params.width = Math.abs(rightPanelWidth);
			rightMenuPanel.setLayoutParams(params);
			rightMenuPanel.setVisibility(View.VISIBLE);
			new ExpandAnimation(slidingPanel, rightPanelWidth, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -TABLET_PROC_MENU_WIDTH_RIGHT, 0, 0, 0, 0,
					null);
			new ExpandAnimation(rightMenuPanel, rightPanelWidth, Animation.ABSOLUTE, -rightPanelWidth,
					Animation.ABSOLUTE, 0, 0, 0, 0, 0, false,
					new ExpandAnimation.ExpandAnimationCallback() {
						@Override
						public void onAnimationEnd(ViewGroup view) {
							MainActivity.this.getRightMenu().onExpanded();
							isMenuAnimating = false;
						}
					});
		} else {
			if (currentState == States.TV) {
				toggleFooter(true, true);
			} else {
				toggleFooter(true, false);
			}
			isExpandedRight = false;
			
			getRightMenu().hideUiComponents();
			new CollapseAnimation(slidingPanel, rightPanelWidth, Animation.RELATIVE_TO_SELF, -TABLET_PROC_MENU_WIDTH_RIGHT,
					Animation.RELATIVE_TO_SELF, 0, 0, 0, 0, 0, null);
			new CollapseAnimation(rightMenuPanel, rightPanelWidth, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, -rightPanelWidth, 0, 0, 0, 0, true,
					new CollapseAnimation.CollapseAnimationCallback() {
						@Override
						public void onAnimationEnd(ViewGroup view) {
							MainActivity.this.getRightMenu().onCollapsed(stateMgr.getCurrentState());
							isMenuAnimating = false;
						}
					});
		}
	}

	@Override
	public void pressScreen() {
		lastAction = USER_ACTION.SCREEN_PRESSED;
		// Taps during a header or footer slide are dropped. Otherwise the pending auto-hide is
		// cancelled and an open menu is closed; in the TV state, header and footer flip together,
		// both following the header's current visibility.
		if (!isHeaderPanelAnimating) {
			if (hiderHndlr != null && currentHiderRnbl != null) {
				hiderHndlr.removeCallbacks(currentHiderRnbl);
			}
			if (isExpandedRight) {
				animateRight(stateMgr.getCurrentState());
			} else if (isExpandedLeft) {
				animateLeft(stateMgr.getCurrentState());
			} else if (isTVState()) {
				boolean visible = true;
				if (isHeaderVisible()) {
					visible = false;
				}
				toggleHeader(true, visible);
				toggleFooter(true, visible);
			}
		}

	}

	/**
	 * Short form that also hides the system bars when the header slides away.
	 */
	private void toggleHeader(boolean forceToggle, boolean animVisibility) {
		toggleHeader(forceToggle, animVisibility, true);
	}

	/**
	 * With forceToggle the header is shown or hidden as asked, and showing is skipped if it is
	 * already visible. Without it the header flips, except that a visible header is not slid away
	 * while the right menu is open.
	 */
	private void toggleHeader(boolean forceToggle, boolean newVisibility, boolean icsHide) {
		boolean isVisible = isHeaderVisible();
		if (forceToggle) {
			if (newVisibility) {
				if (!isVisible) {
					headerPanel.setVisibility(View.VISIBLE);
					headerPanel.startAnimation(getSlideInAnimation(headerPanel, headerHeight));
				}
			} else {
				headerPanel.startAnimation(getSlideAwayAnimation(headerPanel, headerHeight,
						icsHide));
			}
		} else {
			if (headerPanel.getVisibility() != View.GONE && !isExpandedRight) {
				headerPanel.startAnimation(getSlideAwayAnimation(headerPanel, headerHeight,
						icsHide));
			} else {
				if (!isVisible) {
					headerPanel.setVisibility(View.VISIBLE);
					headerPanel.startAnimation(getSlideInAnimation(headerPanel, headerHeight));
				}
			}
		}
	}

	/**
	 * Height is the slide distance. The header passes +headerHeight and enters from above; the
	 * footer passes −footerHeight, so fromY becomes +150 at density 2 and it enters from below. At
	 * the end the left-side indicators are shown.
	 */
	private Animation getSlideInAnimation(final RelativeLayout panel, int height) {
		final Animation slidinAnim = new TranslateAnimation(0, 0, -height, 0);
		slidinAnim.setDuration(200);
		slidinAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				panel.setVisibility(View.VISIBLE);
				synchronized (MainActivity.this) {
					isHeaderPanelAnimating = true;
				}
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				synchronized (MainActivity.this) {
					isHeaderPanelAnimating = false;
				}
				showLeftControls();
			}
		});
		return slidinAnim;
	}

	/**
	 * Moves the panel by −height over 200 ms, so the header exits upward and the footer, given a
	 * negative height, downward. Indicators hide at the start, and the panel becomes GONE at the
	 * end, which isHeaderVisible and isFooterVisible then report.
	 */
	private Animation getSlideAwayAnimation(final RelativeLayout panel, int height,
			final boolean icsHide) {
		final Animation slideAwayAnim = new TranslateAnimation(0, 0, 0, -height);
		slideAwayAnim.setDuration(200);
		slideAwayAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				synchronized (MainActivity.this) {
					isHeaderPanelAnimating = true;
				}
				if (icsHide) {
					hideIcsBar(screenView);
				}
				hideLeftControls();
			}

			@Override
			public synchronized void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public synchronized void onAnimationEnd(Animation arg0) {
				panel.setVisibility(View.GONE);
				synchronized (MainActivity.this) {
					isHeaderPanelAnimating = false;
				}
			}
		});
		return slideAwayAnim;
	}

	private void toggleFooter(boolean forceToggle, boolean animVisibility) {
		
		// An EPG reload flagged by showStream runs on any footer toggle, before visibility is
		// checked.
		if (getFooter().isEpgToReload()) {
			getFooter().fetchEpgs(getStream(), getFooter().isEpgToReload());
		}
		boolean isVisible = isFooterVisible();
		if (forceToggle) {
			if (animVisibility) {
				if (!isVisible) {
					footerPanel.setVisibility(View.VISIBLE);
					footerPanel.startAnimation(getSlideInAnimation(footerPanel, -footerHeight));
					// Each reveal schedules the 10 s auto-hide and refreshes the footer's time.
					panelsIntervalHide();
					getFooter().updateTime();
				}
			} else {
				if (isVisible) {
					footerPanel.startAnimation(getSlideAwayAnimation(footerPanel, -footerHeight,
							false));
				}
			}
		} else {
			// An unforced call flips the footer: it is shown when hidden and slid away when
			// visible.
			if (!isVisible) {
				footerPanel.setVisibility(View.VISIBLE);
				footerPanel.startAnimation(getSlideInAnimation(footerPanel, -footerHeight));
				panelsIntervalHide();
				getFooter().updateTime();
			} else {
				if (isVisible) {
					footerPanel.startAnimation(getSlideAwayAnimation(footerPanel, -footerHeight,
							false));
				}
			}
		}
	}

	protected void setChromeCastUrl(String url) {
		// A null URL leaves the previous cast URL in place.
		if(url != null){
			SampleMediaInfo.setUrl(url);
		}
	}

	private boolean isHeaderVisible() {
		return headerPanel.getVisibility() == View.VISIBLE;
	}

	private boolean isFooterVisible() {
		return footerPanel.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onStreamSelected(StreamInt selectedStream) {
		onStreamSelected(selectedStream, -1, -1);
	}

	@Override
	public void onStreamSelected(StreamInt selectedStream, long from, long to) {
		// A pick from the open right menu closes that menu first, as if returning to TV.
		if (isExpandedRight) {
			animateRight(States.TV);
		}


		// A selection with the same id as the current stream does not restart playback, unless a
		// time range is given below. With no current stream yet, it is a channel change.
		boolean channelChange = true;
		// Stream is already played back
		if (getStream() != null && selectedStream.getId().equals(getStream().getId())) {
			channelChange = false;
		}

		// Ads are switched on for every selection, so showStream sends a new stream to the ADS
		// state; showVideo clears the flag.
		profile.setAdOn(true);

		String suffix = "";
		// A show's range, e.g. 1000 to 2000, appends "&start=1000&end=2000" and forces a restart
		// even on the same stream. A value of −1 in either bound means live.
		if (from != -1 && to != -1) {
			channelChange = true;
			suffix = "&start=" + from + "&end=" + to;
		}

		// A former time range is cut off first, so ranges do not pile up and a live pick plays live.
		String liveUrl = selectedStream.getUrl().split("&start=")[0];
		// For example, "id=5&start=1000&end=2000" becomes "id=5" before the new suffix is added.
		// The stream object itself is changed and stored as the current stream.
		selectedStream.setUrl(liveUrl + suffix);
		this.setStream(selectedStream);
		showStream(channelChange);

	}


	@Override
	public void onShowSelected(TVShowInt show) {
		//Referesh the channel stream
		ChannelInt channel = show.getChannelInt();

		// The show's channel is mapped to a stream through the channel's file URI, and the show's
		// start and end UTC values become the playback range.
		StreamInt stream = DataFacade.getInstance().getStreamIntByFileUri(channel.getFileUri());

		onStreamSelected(stream, show.getStart_utc(), show.getEnd_utc());
	}

	public synchronized void showStream(boolean isNewStream) {
		// Nothing happens while isInRuntime is false. Otherwise it hides the state fragment,
		// returns to TV and shows an offline dialog unless one is open. A new stream then goes to
		// the ads or straight to showVideo, depending on the profile's ad flag.
		if (!isInRuntime()) {
			return;
		}

		CylatraLogger.logToServer(getStream(), getSID());

		stateMgr.hide(getSupportFragmentManager());

		if (isNewStream) {
			getFooter().setEpgToReload(isNewStream);
		}
		setTVState();

		if (!CylatraApp.isOnline() && !MessageDialogFragment.isShowing()) {
			MessageDialogFragment mdf = new MessageDialogFragment();
			Bundle arguments = new Bundle();
			arguments.putString("title", getString(R.string.error));
			arguments.putString("message", getString(R.string.no_internet_available));
			arguments.putIntArray("buttons", new int[] { android.R.string.ok });
			mdf.setArguments(arguments);
			mdf.show(getSupportFragmentManager(), "dialog");
		}

		if (isNewStream) {
			if (profile.isAdOn()) {
				showAds(getStream());
			} else
				showVideo(getStream().getUrl());
		}

	}

	private void showAds(StreamInt selStream) {
		// Hides the preview surface and stops playback, then hides the header and footer without
		// touching the system bars. Finally it switches to the fullscreen ADS state with the
		// stream's URL and channel stream id.
		mPreview.setVisibility(View.GONE);

		stopVideo();

		toggleFooter(true, false);
		toggleHeader(true, false, false);

		stateMgr.hide(getSupportFragmentManager());

		Bundle bundle = new Bundle();
		bundle.putString(FLAG_TV_CHANNEL_URL, selStream.getUrl());
		bundle.putString(FLAG_TV_CHANNEL_STREAM_ID, selStream.getChannelStreamId());

		setState(States.ADS, bundle, true);
	}

	@Override
	public void setVideoControlVisibility(int preview, int video) {
		mPreview.setVisibility(preview);
		videoView.setVisibility(video);
	}


	/**
	 * Needs a current stream, since the channel id is read from getStream. It reports the channel,
	 * seeds the cast URL, stops the old playback, clears the ad flag and shows the overlays and
	 * spinner before starting the engine.
	 */
	@Override
	public synchronized void showVideo(final String streamUrl) {
		final long startChSwitch = System.currentTimeMillis();
		

		final String channelId = getStream().getChannelId();
		
		AnalyticsReceiver.notifyCurrentStream(channelId);

		setChromeCastUrl(streamUrl);

		stopVideo();

		profile.setAdOn(false);
		setTVState();
		
		toggleHeader(true, true);
		toggleFooter(true, true);

		setProgressVisibility(true);

		player.start(streamUrl, new Player.PlayerListener() {

			@Override
			public void onVideoStarted() {
				// The start time is kept in seconds. The switch time in milliseconds since
				// showVideo began, e.g. 1800, goes to analytics.
				playbackStartUtc = System.currentTimeMillis() / 1000;
				long milisec = System.currentTimeMillis() - startChSwitch;
				AnalyticsReceiver.notifyTimingSwitch(channelId, milisec);

				// The spinner stays 4 s past the start.
				hideProgress(4000);
			}

			@Override
			public void onVideoError(int what, int extra) {
				setProgressVisibility(false);
				
				AnalyticsReceiver.notifyIncrStreamBreaks();
				AnalyticsReceiver.notifyEventFatalError(channelId);
				
				switch (what) {
					case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
					case MediaPlayer.MEDIA_ERROR_MALFORMED:
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						// Only these three errors on an engine of type NATIVE trigger the
						// fallback. CustomPlayer replaces it through setPlayer, which also stores
						// its type, and showVideo runs again with the same URL; other errors or
						// engine types show the error dialog.
						if (player.getType() == Player.NATIVE) {
							//Fall back to the custom player
							Toast.makeText(MainActivity.this, getString(R.string.fallback_video_used), Toast.LENGTH_LONG).show();
							//Try again
							try {
								setPlayer(new CustomPlayer(MainActivity.this));
								showVideo(streamUrl);
							} catch (Exception ex) {
								logger.error("Error final attempt playing video", ex);
								showVideoError();
							}
						} else {
							showVideoError();
						}
						break;
					default:
						showVideoError();
				}
			}

			@Override
			public void onInfo(int what, int extra) {
				// The end of buffering, like any buffering update, hides the spinner.
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					setProgressVisibility(false);
				}
			}

			@Override
			public void onBufferingUpdate(int percent) {
				setProgressVisibility(false);
			}
		}, null);

		// Hides the spinner after 6 s even if the player reports nothing.
		hideProgress(PROGRESS_DURATION);

	}


	@Override
	public void onTvShowInfoSelected(Long showId) {
		// A null id is ignored; otherwise the show opens in the fullscreen EPG detail state.
		if (showId != null) {
			final Bundle bundle = new Bundle();
			bundle.putLong(EPGDetailFragment.ARG_SHOW, showId);
			navigate(States.EPG_DETAIL, bundle, true);
		}

	}

	@Override
	public void onMenuSelected(States state) {
		// An open menu is closed with the target state, so closing toward a non-TV target keeps
		// the footer hidden.
		if(isExpandedLeft) {
			animateLeft(state);
		}
		if(isExpandedRight) {
			animateRight(state);
		}
		navigate(state, new Bundle(), false);
	}

	/**
	 * After the state change, a return to TV refreshes the header and brings the footer back.
	 */
	private void navigate(States state, Bundle arguments, boolean fullscreen) {
		setState(state, arguments, fullscreen);
		if (isTVState()) {
			setTVState();
			toggleFooter(true, true);
		}
	}

	public VideoViewCustom getVideoView() {
		return (VideoViewCustom) findViewById(R.id.video);
	}

	/**
	 * Each call posts its own runnable, and no later call cancels an earlier delayed hide.
	 */
	private void hideProgress(long delayInMs) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				setProgressVisibility(false);
			}
		};

		Handler h = new Handler();
		h.postDelayed(r, delayInMs);
	}

	public void showVideoError() {
		// No dialog appears while isInRuntime is false or another message dialog is open.
		if (isInRuntime() && !MessageDialogFragment.isShowing()) {
			MessageDialogFragment mdf = new MessageDialogFragment();
			Bundle arguments = new Bundle();
			arguments.putString("title", getString(R.string.error));
			arguments.putString("message", getString(R.string.video_not_playable));
			arguments.putIntArray("buttons", new int[] { android.R.string.ok });
			mdf.setArguments(arguments);
			mdf.show(getSupportFragmentManager(), "dialog");
		}
	}

	@Override
	public void onBackPressed() {
		// A missing state counts as TV. Back exits from TV and ADS, closes the EPG detail
		// fragment, and from any other state returns to TV.
		States currState = stateMgr.getCurrentState();
		if (currState == null) currState = States.TV;
		switch (currState) {
			case TV:
			case ADS:
				exit();
				break;
			case EPG_DETAIL:
				AbstractHeaderFragment f = stateMgr.getCurrentStateFragment();
				f.close();
				break;
			default:
				getLeftMenu().setActiveTvId(); //FIXME see where it should be done
				navigate(States.TV, new Bundle(), false);
		}
	}

	public void setVideoErrorVisible(boolean b) {
		// Does nothing when the view is not found.
		View view = findViewById(R.id.videoPlaybackError);
		if (view != null) {
			view.setVisibility(b ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setProgressVisibility(boolean b) {
		progress.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The current engine sees each key first; only keys it does not consume reach the default
		// handling.
		return player.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
	}

	public interface RightMenuButtonListener {
		public void onRightMenuClick(FragmentManager fragManager);
	}

	private final class OnSlidingPanelClickAction implements View.OnClickListener {

		@Override
		public synchronized void onClick(View v) {
			pressScreen();
		}
	}

	public class ScreenHandler extends Screen {

		public ScreenHandler() {
			super();
		}

		/**
		 * Enlarges screenView by the navigation bar height on both axes and pads its right and
		 * bottom by the same amount. For example, 1920 by 1080 with a 96 px bar becomes 2016 by
		 * 1176 with 96 px padding. Any failure is only logged.
		 */
		public void refreshScreenSize(int width, int height) {
			try {
				int h = getNavigationBarHeight(getActivity());
				final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width + h, height + h);
				screenView.setLayoutParams(params);
				screenView.setPadding(0, 0, h, h);
			} catch (Exception e) {
				logger.info(e.getMessage(),e);
			}
		}

		private void resizeVideo(int origW, int origH) {
			FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(origW, origH);
			mPreview.setLayoutParams(videoParams);
			
			// Fit a 16:9 frame into the available area
			int desiredWidth = (int) (16d / 9 * origH);
			final int desiredHeight;
			// Example: 1920 by 1200 asks for 2133 px of width, which is too wide, so the box
			// becomes 1920 by 1080. 2000 by 1000 fits at 1777 by 1000.
			if (desiredWidth > origW) {
				desiredWidth = origW;
				desiredHeight = (int) (9d / 16 * origW);
			} else {
				desiredHeight = origH;
			}
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
			params.width = desiredWidth;
			params.height = desiredHeight;
			videoView.setLayoutParams(params);
			// The custom view's dimensions and the surface buffer size both get the same box.
			videoView.setDimensions(desiredWidth, desiredHeight);
			videoView.getHolder().setFixedSize(desiredWidth, desiredHeight);
		}

	}

	public final class OnCloseClick {
		/**
		 * Removes the closed fragment, shows the sub-screen container again and reports the
		 * previous state to analytics.
		 */
		public void onClick(Fragment fragment) {
			stateMgr.removeFragment(getSupportFragmentManager(), fragment);
			subscreenLayout.setVisibility(View.VISIBLE);
			States s = States.getPrevState();
			s.notifyAnalytics();
		}
	}

	public final class OnLeftClick implements View.OnClickListener {
		@Override
		synchronized public void onClick(View v) {
			// Ignored while a menu animation runs.
			if (!isMenuAnimating) {
				animateLeft(stateMgr.getCurrentState());
			}
		}
	}
	public final class OnRightClick implements View.OnClickListener {
		@Override
		synchronized public void onClick(View v) {
			// Outside the TV state, the state manager handles the right header button instead of
			// the menu.
			if (isTVState()) {
				if (!isMenuAnimating) {
					animateRight(States.TV);
				}
			} else {
				stateMgr.onRightMenuClick(getSupportFragmentManager());
			}
		}
	}


	public class UiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Volume changes update the mute icon. EPG and logo updates redraw the footer, header
			// or menu only in the TV state.
			if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
				updateMuteIndicator();
			} else if (action.equals(NEW_EPG_ACTION)) {
				
				if (isTVState()) {
					getFooter().fetchEpgs(getStream(), true);
					getRightMenu().redraw();
				}
			} else if (action.equals(NEW_LOGO_ACTION)) {
				if (isTVState()) {
					updateHeader();
					getRightMenu().redraw();
				}
				
			} else if (action.equals(STREAMS_LOADED_ACTION)) {
				// The loaded streams' pick (the intent's channel, the last or the first) starts
				// playing only if nothing is selected yet.
				if (getStream() == null) {
					preselectStream(getIntent().getExtras());
					showStream(true);
				}
			}
		}
	}

	private class HiderRunnable implements Runnable {
		@Override
		public synchronized void run() {
			// Does nothing while a menu is open, so the overlays stay until it closes. The header
			// is hidden only in the TV state; the footer is hidden whenever it is visible.
			if (isExpandedLeft || isExpandedRight) {
				return;
			}
			if (isTVState() && isHeaderVisible()) {
				toggleHeader(true, false);
			}
			if (isFooterVisible()) {
				toggleFooter(true, false);
			}
		}
	}

	/**
	 * Called at the end of every slide-in; the mute icon still shows only at zero volume.
	 */
	private void showLeftControls() {
		updateMuteIndicator();
		setCastIndicatorVisible(true);
		trialPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * castIndicator is null before initCC runs and after the Play services prompt was tapped.
	 */
	private void setCastIndicatorVisible(boolean b) {
		if (castIndicator != null) {
			castIndicator.setVisibility(b ? View.VISIBLE : View.GONE);
		}
	}

	private void hideLeftControls() {
		muteIndicator.setVisibility(View.GONE);
		setCastIndicatorVisible(false);
		trialPanel.setVisibility(View.GONE);
	}

	@Override
	public long getPlaybackStartUtc() {
		return playbackStartUtc;
	}

}
