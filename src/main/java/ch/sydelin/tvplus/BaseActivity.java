package ch.sydelin.tvplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import ch.sydelin.tvplus.analytics.AnalyticsReceiver;
import ch.sydelin.tvplus.auth.vernew.FrontActivity;
import ch.sydelin.tvplus.auth.vernew.TrialFragment;
import ch.sydelin.tvplus.auth.verold.AuthActivity;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.io.sql.DataFacade;
import ch.sydelin.tvplus.model.RespStatus;
import ch.sydelin.tvplus.model.TVItemListener;
import ch.sydelin.tvplus.states.HeaderFragment;
import ch.sydelin.tvplus.states.SeekBarFragment;
import ch.sydelin.tvplus.tasks.AuxEpgsRefreshAsyncTask;
import ch.sydelin.tvplus.tasks.ChnlLogosTask;
import ch.sydelin.tvplus.tasks.StreamsLoader;
import ch.sydelin.tvplus.tasks.settings.GetUserListener;
import ch.sydelin.tvplus.tasks.settings.GetUserTask;
import ch.sydelin.tvplus.ui.slideoutmenu.LeftMenuFragment;
import ch.sydelin.tvplus.ui.slideoutmenu.RightMenuFragment;
import ch.sydelin.tvplus.utils.NotificationFactory;
import ch.sydelin.tvplus.utils.TrialState;
import ch.sydelin.tvplus.utils.UserProfile;
import ch.sydelin.tvplus.utils.Util;
import ch.sydelin.tvplus.video.player.Player;

import com.cylatra.model.dao.StreamInt;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the main screen: its layout, panels (header, footer, trial, both menus), the current
 * stream, sign-in at start, the stream list and the background data it starts, and logout.
 */
public abstract class BaseActivity extends FragmentActivity implements Player.ActivityCallback,
		LeftMenuFragment.OnMenuSelectedListener {

	protected static final String NEW_EPG_ACTION = "com.cylatra.NEW_EPG_ACTION";
	protected static final String NEW_LOGO_ACTION = "com.cylatra.NEW_LOGO_ACTION";
	protected static final String STREAMS_LOADED_ACTION = "com.cylatra.STREAMS_LOADED_ACTION";

	/** one session id per process, sent with the usage logs */
	private static final String SID = UUID.randomUUID().toString();

	public enum USER_ACTION {
		SCREEN_PRESSED, KEY_PRESSED
	}

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	protected final PrefsHandler prefsHdlr = PrefsHandler.getInstance();
	protected final UserProfile profile = UserProfile.getInstance();
	protected USER_ACTION lastAction = USER_ACTION.SCREEN_PRESSED;

	private final HeaderFragment header = new HeaderFragment();
	private final SeekBarFragment footer = new SeekBarFragment();
	private final TrialFragment trial = new TrialFragment(this);
	private final LeftMenuFragment leftMenu = new LeftMenuFragment();
	private final RightMenuFragment rightMenu = new RightMenuFragment();

	private volatile StreamInt stream;
	private volatile boolean inRuntime = false;

	/**
	 * Plays the current stream (MainActivity). Called when loaded streams change the selection.
	 */
	public abstract void showStream(boolean isNewStream);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	@Override
	public void onResume() {
		super.onResume();
		inRuntime = true;
	}

	@Override
	public void onPause() {
		inRuntime = false;
		super.onPause();
	}

	/**
	 * True while the activity is in the foreground (resumed).
	 */
	protected boolean isInRuntime() {
		return inRuntime;
	}

	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}

	public HeaderFragment getHeader() {
		return header;
	}

	public SeekBarFragment getFooter() {
		return footer;
	}

	public TrialFragment getTrial() {
		return trial;
	}

	public LeftMenuFragment getLeftMenu() {
		return leftMenu;
	}

	public RightMenuFragment getRightMenu() {
		return rightMenu;
	}

	public StreamInt getStream() {
		return stream;
	}

	/**
	 * The channel of the stream is kept as the last stream for the next start.
	 */
	public void setStream(StreamInt s) {
		stream = s;
		if (s != null) {
			prefsHdlr.setLastStream(s.getChannelId());
		}
	}

	protected String getSID() {
		return SID;
	}

	/**
	 * Selects the stream of the bundle's channel_id, else the last stream, else the first one.
	 */
	protected void preselectStream(Bundle b) {
		final StreamInt s = selectStream(b);
		if (s != null) {
			setStream(s);
		}
	}

	private StreamInt selectStream(Bundle b) {
		final DataFacade dataFacade = DataFacade.getInstance();
		StreamInt s = streamOfChannel(b);
		final String last = prefsHdlr.getLastStream();
		if (s == null && last != null) {
			s = dataFacade.getStreamIntByFileUri(last);
		}
		if (s == null) {
			s = dataFacade.getFirstStream();
		}
		return s;
	}

	/**
	 * @return the stream of the channel a reminder names (channel_id: the channel's id), or null
	 */
	private StreamInt streamOfChannel(Bundle b) {
		if (b == null || !b.containsKey(NotificationFactory.CHANNEL_ID)) {
			return null;
		}
		final long channelId = b.getLong(NotificationFactory.CHANNEL_ID);
		return DataFacade.getInstance().getStreamIntById(String.valueOf(channelId));
	}

	/**
	 * A stored user is signed in again (GetUserTask with its uid), then the streams are loaded.
	 * Without a user, or when the server refuses it, the sign-in screen of the brand opens.
	 */
	protected void authenticate(final Bundle extras) {
		if (!profile.hasUID()) {
			toSignIn();
			return;
		}
		new GetUserTask(new GetUserListener() {
			@Override
			public void onResult(RespStatus result) {
				switch (result) {
				case OK:
				case NO_CONNECTION:
					// Offline the user stays signed in and the stored streams are used.
					refreshStreams(extras);
					break;
				default:
					toSignIn();
				}
			}
		}).execute(null, null);
	}

	/**
	 * Loads the stream list, with the launching intent's channel_id.
	 */
	protected void refreshStreams() {
		refreshStreams(getIntent().getExtras());
	}

	/**
	 * Loads the stream list. Then a stream is selected (the extras' channel_id, else the current,
	 * the last or the first one), STREAMS_LOADED is broadcast and the aux/EPG data and the
	 * channel logos are refreshed.
	 */
	private void refreshStreams(final Bundle extras) {
		new StreamsLoader().start(new StreamsLoader.StreamsCallback() {
			@Override
			public void onCompleted() {
				// called on the loader's worker thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onStreamsLoaded(extras);
					}
				});
			}
		}, null, TVItemListener.INPUT_TYPE.REMOTE);
	}

	private void onStreamsLoaded(Bundle extras) {
		final StreamInt current = getStream();
		StreamInt sel = streamOfChannel(extras);
		if (sel != null) {
			// a reminder's channel is selected once, not on every start
			getIntent().removeExtra(NotificationFactory.CHANNEL_ID);
		} else {
			sel = current != null ? current : selectStream(null);
		}

		if (sel != null) {
			final boolean changed = current == null
					|| !TextUtils.equals(sel.getChannelStreamId(), current.getChannelStreamId());
			if (changed) {
				setStream(sel);
			}
			sendBroadcast(new Intent(STREAMS_LOADED_ACTION));
			if (changed) {
				showStream(true);
			}
		}

		new AuxEpgsRefreshAsyncTask().refreshAux();
		new ChnlLogosTask(DataFacade.getInstance().getAllStreams()).execute();
	}

	private void toSignIn() {
		final Class<?> loginClass = Util.isSydelinTheme() ? AuthActivity.class : FrontActivity.class;
		final Intent intent = new Intent(this, loginClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
	}

	/**
	 * Analytics session start, with the user's dimensions.
	 */
	protected void runOnStartup() {
		AnalyticsReceiver.updateDimensions(profile.getAgeInt(), profile.isPremium(), profile.getSex());
		AnalyticsReceiver.notifyStarted();
	}

	protected void runOnFinish() {
		AnalyticsReceiver.notifyStopped();
	}

	/**
	 * Dims the status bar and hides the navigation bar until the next touch.
	 */
	protected void hideIcsBar(View v) {
		if (v != null) {
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	protected void exit() {
		finish();
		moveTaskToBack(true);
	}

	/**
	 * Ends a running trial (its uid and used time stay for a later "continue") and forgets the
	 * stored user, then leaves for the sign-in screen. silent is true when the trial ran out; both
	 * take the same route.
	 */
	@Override
	public void logout(boolean silent) {
		final TrialState trialState = TrialState.newInstance();
		if (trialState.isTrialRunning()) {
			trialState.setTrialRunning(false);
		}
		profile.clearUID();
		prefsHdlr.clearUsername();
		toSignIn();
	}

	@Override
	public void logoutQuery() {
		new AlertDialog.Builder(this).setTitle(R.string.menu_logout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout(false);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// the menu shows the entry that was active before Logout again
						getLeftMenu().setLastActiveId();
					}
				}).show();
	}

	public static void onNewEpgAction() {
		CylatraApp.getCtx().sendBroadcast(new Intent(NEW_EPG_ACTION));
	}

	public static void onNewLogoAction() {
		CylatraApp.getCtx().sendBroadcast(new Intent(NEW_LOGO_ACTION));
	}
}
