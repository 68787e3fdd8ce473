/*
 * Reports the playback of one media player, either an Android MediaPlayer or a Vitamio
 * MediaPlayer, to an Akamai AnalyticsPlugin session. init registers a fresh wrapper instance as
 * the player's listener, creates the plugin and starts its session. Player callbacks then report
 * buffering, play, seek, error and end events to the plugin, and pass each event on to the app's
 * listener held in the static fields. The static proxy methods (start, pause, seekTo, stop,
 * setDataSource and others) drive the stored Android player and emit the matching plugin events.
 * The activity lifecycle hooks report background and close. All state is static, so one Android
 * player and one Vitamio player share a single plugin session.
 */
package ch.sydelin.tvplus.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.akamai.android.analytics.AnalyticsPlugin;
import com.akamai.android.analytics.EndReasonCodes;
import com.akamai.android.analytics.ErrorCodes;
import com.akamai.android.analytics.PluginCallBacks;

import java.io.FileDescriptor;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AkamaiAnalyticsWrapper implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, io.vov.vitamio.MediaPlayer.OnErrorListener, io.vov.vitamio.MediaPlayer.OnVideoSizeChangedListener, io.vov.vitamio.MediaPlayer.OnCompletionListener, io.vov.vitamio.MediaPlayer.OnBufferingUpdateListener, io.vov.vitamio.MediaPlayer.OnPreparedListener, io.vov.vitamio.MediaPlayer.OnInfoListener {

	protected static Logger logger = LoggerFactory.getLogger(AkamaiAnalyticsWrapper.class);
	
	/**
	 * Reported to the plugin for metrics the wrapper does not measure: 0 for numbers, false for
	 * flags and "-" for strings.
	 */
	private static final float FLOAT_DEFAULT = 0;
	private static final int INT_DEFAULT = 0;
	private static final boolean BOOLEAN_DEFAULT = false;
	private static final long LONG_DEFAULT = 0;
	private static final String STRING_DEFAULT = "-";

	/**
	 * The listener instance registered on the current player; a new one replaces it on each
	 * successful init.
	 */
	private static AkamaiAnalyticsWrapper _myObj = null;
	private static Context _myContext = null;
	private static String _configXML = null;
	private static AnalyticsPlugin _myPlugin = null;
	private static PluginCallBacks _callBacks = null;
	
	/**
	 * The Android player that every static proxy method and the position and duration queries act
	 * on; the Vitamio player is only listened to.
	 */
	private static MediaPlayer _mp = null;
	private static io.vov.vitamio.MediaPlayer _mpVitamio = null;
	
	/**
	 * True after an error code that onVideoError does not map, so the next onCompletion skips
	 * handlePlayEnd and clears the flag instead. It is an instance field, so it lives on the
	 * listener from the last init.
	 */
	private boolean _errorButNoPluginEnd;

	/**
	 * App listeners that the callbacks call on each event; they are static and are not cleared by
	 * init, so they stay in place across re-initialisation.
	 */
	private static MediaPlayer.OnBufferingUpdateListener _onBufferingUpdateListener;
	private static io.vov.vitamio.MediaPlayer.OnBufferingUpdateListener _onBufferingUpdateListenerVitamio;
	private static MediaPlayer.OnCompletionListener _onCompletionListener;
	private static io.vov.vitamio.MediaPlayer.OnCompletionListener _onCompletionListenerVitamio;
	private static MediaPlayer.OnErrorListener _onErrorListener;
	private static io.vov.vitamio.MediaPlayer.OnErrorListener _onErrorListenerVitamio;
	private static MediaPlayer.OnInfoListener _onInfoListener;
	private static io.vov.vitamio.MediaPlayer.OnInfoListener _onInfoListenerVitamio;
	private static MediaPlayer.OnPreparedListener _onPreparedListener;
	private static io.vov.vitamio.MediaPlayer.OnPreparedListener _onPreparedListenerVitamio;
	private static MediaPlayer.OnSeekCompleteListener _onSeekCompleteListener;
	private static MediaPlayer.OnVideoSizeChangedListener _onVideoSizeChangedListener;
	private static io.vov.vitamio.MediaPlayer.OnVideoSizeChangedListener _onVideoSizeChangedListenerVitamio;
	private static boolean _prepareDone = false;
	
	private static int _viewWidth = INT_DEFAULT;
	private static int _viewHeight = INT_DEFAULT;
	private static int _videoWidth = INT_DEFAULT;
	private static int _videoHeight = INT_DEFAULT;
	/**
	 * Set by setDataSource and setStreamURL and read by the plugin through streamURL().
	 */
	private static String _streamURL = STRING_DEFAULT;
	
	private static boolean _inBackground = false;

	/**
	 * Returns false and changes nothing if any argument is null. Passing the same player again
	 * skips the close and the listener removal, and only replaces the listener object and the
	 * plugin.
	 */
	public static boolean init(Context myAppContext, String configXML, MediaPlayer mp){

		boolean returnValue = false;


		if ((myAppContext != null) && (configXML != null) && (mp != null)) {
			
			// A session already runs for a different player, so it is closed with
			// Application_Close and the old player stops calling into the wrapper.
			if ((_myPlugin != null) && (mp != _mp)) {
				logger.info("init error, mp is not the last one, need to register new one");
				_myPlugin.handleError(ErrorCodes.Application_Close.toString());

				removeListeners(_mp);
			}
			
			_myObj = new AkamaiAnalyticsWrapper();

			_myContext = myAppContext;
			_configXML = configXML;
			_mp = mp;

			// Listeners are set before the plugin exists; each callback checks _myPlugin for null,
			// so events that arrive this early are only forwarded.
			initializeListeners(_mp, _myObj);
			
			
			
			_myPlugin = new AnalyticsPlugin(_myContext, _configXML);

			_callBacks = getCallBackObj();

			returnValue = true;
			
			_myPlugin.handleSessionInit(_callBacks, false);


		}

		return returnValue;
	}
	
	/**
	 * Same flow as the Android init, but it checks and replaces only _mpVitamio; _mp is untouched,
	 * so the proxy methods still target any earlier Android player.
	 */
	public static boolean init(Context myAppContext, String configXML, io.vov.vitamio.MediaPlayer mp){

		boolean returnValue = false;


		if ((myAppContext != null) && (configXML != null) && (mp != null)) {
			
			if ((_myPlugin != null) && (mp != _mpVitamio)) {
				logger.info("init error, mp is not the last one, need to register new one");
				_myPlugin.handleError(ErrorCodes.Application_Close.toString());

				removeListeners(_mpVitamio);
			}
			
			_myObj = new AkamaiAnalyticsWrapper();

			_myContext = myAppContext;
			_configXML = configXML;
			_mpVitamio = mp;

			initializeListeners(_mpVitamio, _myObj);
			
			
			
			_myPlugin = new AnalyticsPlugin(_myContext, _configXML);

			_callBacks = getCallBackObj();

			returnValue = true;
			
			_myPlugin.handleSessionInit(_callBacks, false);


		}

		return returnValue;
	}
	
	
	/**
	 * Clears all seven listeners, so a replaced player no longer reports into this wrapper.
	 */
	private static void removeListeners(MediaPlayer mp) {
		if (mp != null) {
			mp.setOnBufferingUpdateListener(null);
			mp.setOnCompletionListener(null);
			mp.setOnErrorListener(null);
			mp.setOnInfoListener(null);
			mp.setOnPreparedListener(null);
			mp.setOnSeekCompleteListener(null);
			mp.setOnVideoSizeChangedListener(null);
		}
	}
	 
	private static void initializeListeners(MediaPlayer mp, AkamaiAnalyticsWrapper myObj)
	{
		if (mp != null)
		{
			mp.setOnBufferingUpdateListener(myObj);
			mp.setOnCompletionListener(myObj);
			mp.setOnErrorListener(myObj);
			mp.setOnInfoListener(myObj);
			mp.setOnPreparedListener(myObj);
			mp.setOnSeekCompleteListener(myObj);
			mp.setOnVideoSizeChangedListener(myObj);
		}	
		
	}


	/**
	 * The plugin polls these methods. Each read takes the current static values, so later size
	 * changes or data sources show up without rebuilding the callbacks.
	 */
	private static PluginCallBacks getCallBackObj()
	{
		return new PluginCallBacks()
		{

			@Override
			public boolean isPlaying()
			{
				return AkamaiAnalyticsWrapper.isPlaying();
			}

			

			public boolean isLive()
			{
				return BOOLEAN_DEFAULT;
			}


			public float playBackRate()
			{
				return FLOAT_DEFAULT;
			}


			public int droppedFrames()
			{
				return INT_DEFAULT;
			}


			public float getFps()
			{
				return FLOAT_DEFAULT;
			}


			public String serverIP()
			{
				return STRING_DEFAULT;
			}


			@Override
			public float streamHeadPosition()
			{
				// Position and length come from the Android player only and stay 0 until
				// it reports prepared.
				return AkamaiAnalyticsWrapper.getCurrentPosition();
			}


			@Override
			public float streamLength()
			{
				return AkamaiAnalyticsWrapper.getDuration();
			}


			@Override
			public String streamURL()
			{
				return _streamURL;
			}


			@Override
			public String videoSize()
			{
				// For example, width 1280 and height 720 give "1280x720"; before any size change
				// it gives "0x0".
				return _videoWidth +"x"+_videoHeight;
			}


			@Override
			public String viewSize()
			{
				return _viewWidth + "x" + _viewHeight;
			}



			public long bytesLoaded()
			{
				return LONG_DEFAULT;
			}
		
		};
	}

	/**
	 * Only logs and forwards; returns the app listener's result, or false when none is set.
	 */
	@Override
	public boolean onInfo(io.vov.vitamio.MediaPlayer mp, int what, int extra) {
		logger.info("oninfo");
		if (_onInfoListenerVitamio != null) {
			return _onInfoListenerVitamio.onInfo(mp, what, extra);
		}
		
		return false;
	}

	@Override
	public void onBufferingUpdate(io.vov.vitamio.MediaPlayer mp, int percent) {
		if (_onBufferingUpdateListenerVitamio != null) {
			_onBufferingUpdateListenerVitamio.onBufferingUpdate(mp, percent);
		}
		
		if (_myPlugin != null) {
			if (percent <= 99) { // below 100 percent the stream is still buffering
				_myPlugin.handleBufferStart();
			}
			else
			{
				_myPlugin.handleBufferEnd();
			}
		}	
		
	}

	@Override
	public void onCompletion(io.vov.vitamio.MediaPlayer mp) {
		logger.info("oncompletion");
		if ((_myPlugin != null) && (!_errorButNoPluginEnd)) {
			_myPlugin.handlePlayEnd( EndReasonCodes.Play_End_Detected.toString());
			_prepareDone = false;
		} else {
			_errorButNoPluginEnd = false;
		}
		
		if (_onCompletionListenerVitamio != null) {
			_onCompletionListenerVitamio.onCompletion(mp);
		}
		
	}
	
	@Override
	public void onVideoSizeChanged(io.vov.vitamio.MediaPlayer mp, int width, int height) {
		logger.info("onVideoSizeChanged");
		_videoWidth = width;
		_videoHeight = height;
		
		if (_onVideoSizeChangedListenerVitamio != null) {
			_onVideoSizeChangedListenerVitamio.onVideoSizeChanged(mp, width, height);
		}
		
	}

	@Override
	public boolean onError(io.vov.vitamio.MediaPlayer mp, int what, int extra) {
		onVideoError(what, extra);
		if (_onErrorListenerVitamio != null) {
			return _onErrorListenerVitamio.onError(mp, what, extra);
		}
		
		return false;
	}

	@Override
	public void onPrepared(io.vov.vitamio.MediaPlayer mp) {
		logger.info("onprepared");
		if (_onPreparedListenerVitamio != null) {
			_onPreparedListenerVitamio.onPrepared(mp);
		} 
		
		if (_myPlugin != null) {
			if (!mp.isPlaying()) {
				_myPlugin.handleBufferStart();
			} 
			else
			{
				_myPlugin.handlePlay();
			}
		}
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		logger.info("onVideoSizeChanged to " +width+" x "+height);
		_videoWidth = width;
		_videoHeight = height;
		
		if (_onVideoSizeChangedListener != null) {
			_onVideoSizeChangedListener.onVideoSizeChanged(mp, width, height); 
		}
	}
	

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		logger.info("onSeekcomplete");
		if (_myPlugin != null) {
			_myPlugin.handleSeekEnd(getCurrentPosition());
		}
		
		if (_onSeekCompleteListener != null) {
			_onSeekCompleteListener.onSeekComplete(mp); 
		}
		
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		logger.info("onprepared");
		_prepareDone = true;
		
		if (_onPreparedListener != null) {
			_onPreparedListener.onPrepared(mp); 
		}

		if (_myPlugin != null) {
			if (!isPlaying()) {
				_myPlugin.handleBufferStart();
			} 
			else
			{
				_myPlugin.handlePlay();
			}
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		logger.info("oninfo");
		if (_onInfoListener != null) {
			return _onInfoListener.onInfo(mp, what, extra); 
		}
		
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		onVideoError(what, extra);
		
		if (_onErrorListener != null) {
			return _onErrorListener.onError(mp, what, extra);
		}
		
		return false;

	}


	/**
	 * Does nothing without a plugin. The what code is compared with Android's constants for both
	 * players. For example, MEDIA_ERROR_SERVER_DIED sends handleError("MEDIA_ERROR_SERVER_DIED")
	 * and clears both flags, so a later completion still reports a play end. Any other code only
	 * sets _errorButNoPluginEnd, so that completion is not reported.
	 */
	private void onVideoError(int what, int extra) {
		logger.info("onerror");
		if (_myPlugin != null) {
			boolean pluginEndCalled = false;
			
			if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
				_myPlugin.handleError( "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK" );
				pluginEndCalled = true; 
			} else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
				_myPlugin.handleError( "MEDIA_ERROR_SERVER_DIED" );
				pluginEndCalled = true; 
			} else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
				_myPlugin.handleError( "MEDIA_ERROR_UNKNOWN" );
				pluginEndCalled = true; 
			}
			
			
			if (pluginEndCalled) {
				_prepareDone = false;
				_errorButNoPluginEnd = false;
			} else {
				_errorButNoPluginEnd = true;
			}
		}
	}


	@Override
	public void onCompletion(MediaPlayer mp) {
		logger.info("oncompletion");
		if ((_myPlugin != null) && (!_errorButNoPluginEnd)) {
			_myPlugin.handlePlayEnd( EndReasonCodes.Play_End_Detected.toString());
			_prepareDone = false;
		} else {
			_errorButNoPluginEnd = false;
		}
		
		if (_onCompletionListener != null) {
			_onCompletionListener.onCompletion(mp); 
		}
		
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (_onBufferingUpdateListener != null) {
			_onBufferingUpdateListener.onBufferingUpdate(mp, percent); 
		}
		
		if (_myPlugin != null) {
			if (percent <= 99) { // below 100 percent the stream is still buffering
				_myPlugin.handleBufferStart();
			}
			else
			{
				_myPlugin.handleBufferEnd();
			}
		}
	}
	
	/**
	 * Milliseconds from the Android player, or 0 when there is none or it is not prepared.
	 */
	public static int getCurrentPosition() {
		if ((_mp != null) && (_prepareDone)) {
			return _mp.getCurrentPosition();
		}
		
		return 0;
	}


	/**
	 * Any exception from the player also yields 0.
	 */
	public static int getDuration() {
		try {
			if ((_mp != null) && (_prepareDone)) {
				return _mp.getDuration();
			}
		} catch (Exception e) {
			return 0;
		}
		
		return 0;
	}


	public static int getVideoHeight() {
		if (_mp != null) {
			return _mp.getVideoHeight();
		}
		
		return 0;
	}

	public static int getVideoWidth() {
		if (_mp != null) {
			return _mp.getVideoWidth();
		}
		
		return 0;
	}

	public static boolean isLooping() {
		if (_mp != null) {
			return _mp.isLooping();
		}
		
		return false;
	}

	/**
	 * An IllegalStateException from the player, thrown when the call is invalid in its current
	 * state, yields false.
	 */
	public static boolean isPlaying() {
		boolean returnValue = false;
		if (_mp != null) {
			try	{
				returnValue = _mp.isPlaying();
			}
			catch (IllegalStateException e)
			{
			}
		}

		return returnValue;
	}

	/**
	 * The player is paused before the plugin is told; if pause() throws, handlePause is not sent.
	 */
	public static void pause() throws IllegalStateException {
		if (_mp != null) {
			_mp.pause();
		}
		
		if (_myPlugin != null) {
			_myPlugin.handlePause();
		}
	}

	public static void prepare() throws IOException, IllegalStateException {
		if (_mp != null) {
			_mp.prepare();
		}
	}

	public static void prepareAsync() throws IllegalStateException {
		if (_mp != null) {
			_mp.prepareAsync();
		}
	}

	/**
	 * Closes the session with Application_Close, but keeps the plugin and _mp references, unlike
	 * reset and stop.
	 */
	public static void release() {
		logger.info("release");
		if (_myPlugin != null) {
			_myPlugin.handleError(ErrorCodes.Application_Close.toString() ); 
		}
		_prepareDone = false;
		if (_mp != null) {
			_mp.release();
		}
	}

	/**
	 * Drops the plugin after closing it, so callbacks and proxies skip reporting until init runs
	 * again.
	 */
	public static void reset() {
		logger.info("reset");
		if (_myPlugin != null) {
			_myPlugin.handleError(ErrorCodes.Application_Close.toString());
		}
		_myPlugin = null;
		_prepareDone = false;
		
		if (_mp != null) {
			_mp.reset();
		}
	}

	/**
	 * The seek start carries the position from before the seek; onSeekComplete reports the end.
	 */
	public static void seekTo(int msec) throws IllegalStateException {
		if (_myPlugin != null) {
			_myPlugin.handleSeekStart(getCurrentPosition());
		}
		
		if (_mp != null) {
			_mp.seekTo(msec);
		}

	}

	public static void setAudioStreamType(int streamtype) {
		if (_mp != null) {
			_mp.setAudioStreamType(streamtype);
		}
	}

	/**
	 * The URL is recorded even when no player is set; uri must not be null.
	 */
	public static void setDataSource(Context context, Uri uri)
			throws IOException, IllegalArgumentException, SecurityException,
			IllegalStateException {
		_streamURL = uri.toString();
		if (_mp != null) {
			_mp.setDataSource(context, uri);
		}
	}

	public static void setDataSource(FileDescriptor fd, long offset, long length)
			throws IOException, IllegalArgumentException, IllegalStateException {
		// A descriptor has no URL, so "-" is reported, as by setDataSource(FileDescriptor) below.
		_streamURL = STRING_DEFAULT;
		if (_mp != null) {
			_mp.setDataSource(fd, offset, length);
		}
	}

	public static void setDataSource(FileDescriptor fd) throws IOException,
			IllegalArgumentException, IllegalStateException {
		_streamURL = STRING_DEFAULT;
		if (_mp != null) {
			_mp.setDataSource(fd);
		}
	}

	/**
	 * The path is reported exactly as given.
	 */
	public static void setDataSource(String path) throws IOException,
			IllegalArgumentException, IllegalStateException {
		_streamURL = path;
		if (_mp != null) {
			_mp.setDataSource(path);
		}
	}

	public static void setDisplay(SurfaceHolder sh) {
		if (_mp != null) {
			_mp.setDisplay(sh);
		}
	}

	public static void setLooping(boolean looping) {
		if (_mp != null) {
			_mp.setLooping(looping);
		}
	}

	public static void setOnBufferingUpdateListener(
			MediaPlayer.OnBufferingUpdateListener listener) {
		_onBufferingUpdateListener = listener; 
	}

	public static void setOnCompletionListener(
			MediaPlayer.OnCompletionListener listener) {
		_onCompletionListener = listener; 
	}

	public static void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		_onErrorListener = listener; 
	}

	public static void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		_onInfoListener = listener; 
	}

	/**
	 * _prepareDone turns true when onPrepared fires. Until then getCurrentPosition and getDuration
	 * return 0. Release, reset, stop, a mapped error or a play end set it back to false.
	 */
	public static void setOnPreparedListener(
			MediaPlayer.OnPreparedListener listener) {
		_onPreparedListener = listener;
	}

	public static void setOnSeekCompleteListener(
			MediaPlayer.OnSeekCompleteListener listener) {
		_onSeekCompleteListener = listener; 
	}

	public static void setOnVideoSizeChangedListener(
			MediaPlayer.OnVideoSizeChangedListener listener) {
		_onVideoSizeChangedListener = listener;  
	}

	public static void setScreenOnWhilePlaying(boolean screenOn) {
		if (_mp != null) {
			_mp.setScreenOnWhilePlaying(screenOn);
		}
	}

	public static void setVolume(float leftVolume, float rightVolume) {
		if (_mp != null) {
			_mp.setVolume(leftVolume, rightVolume);
		}
	}

	public static void setWakeMode(Context context, int mode) {
		if (_mp != null) {
			_mp.setWakeMode(context, mode);
		}
	}

	/**
	 * Starts first, then passes !isPlaying() to handleResume; for example, a player that reports
	 * playing right after start() gives false.
	 */
	public static void start() throws IllegalStateException {
		if (_mp != null) {
			_mp.start();
		}
		
		if (_myPlugin != null) {
			_myPlugin.handleResume(!isPlaying());
		}
	}

	/**
	 * Closes and drops the plugin and clears _prepareDone before stopping the player, so a
	 * throwing stop() still leaves the session closed.
	 */
	public static void stop() throws IllegalStateException {
		logger.info("stop");
		if (_myPlugin != null) {
			_myPlugin.handleError(EndReasonCodes.Application_Close.toString()); 
		}
		
		_myPlugin = null;
		
		_prepareDone = false;
		if (_mp != null) {
			_mp.stop();
		}
	}

	/**
	 * A finishing activity closes the session instead of moving it to the background, and
	 * _inBackground stays unchanged. So onResume exits the background only after a non-finishing
	 * pause.
	 */
	public static void onPause(boolean isFinishing) {
		if (_myPlugin != null) {
			if (!isFinishing) { // only if we are not in the process of closing the activity call this
				_myPlugin.handleEnterBackground();
				_inBackground = true;
			} else {
				_myPlugin.handleError(EndReasonCodes.Application_Close.toString());
			}
		}
	}

	public static void onResume() {
		if (_myPlugin != null) {
			if (_inBackground) {
				_myPlugin.handleExitBackground();
				_inBackground = false;
			}
		}
	}

	/**
	 * Closes the session and then the plugin's application-wide state; does nothing if no plugin
	 * is set.
	 */
	public static void onDestroy() {
		if (_myPlugin != null) {
			_myPlugin.handleError(EndReasonCodes.Application_Close.toString());
			AnalyticsPlugin.handleApplicationClose();
		}
	}
	
	/**
	 * Closes the session but keeps the plugin reference.
	 */
	public static void onStop() {
		if (_myPlugin != null) {
			_myPlugin.handleError(EndReasonCodes.Application_Close.toString()); 
		}
	}

	/**
	 * Clears all seven listeners on the replaced Vitamio player, including seek complete.
	 */
	private static void removeListeners(io.vov.vitamio.MediaPlayer mp) {
		if (mp != null) {
			mp.setOnBufferingUpdateListener(null);
			mp.setOnCompletionListener(null);
			mp.setOnErrorListener(null);
			mp.setOnInfoListener(null);
			mp.setOnPreparedListener(null);
			mp.setOnSeekCompleteListener(null);
			mp.setOnVideoSizeChangedListener(null);
		}
	}
	
	/**
	 * Registers the six Vitamio callbacks the class implements; there is no Vitamio seek-complete
	 * handler, so Vitamio seeks are not reported.
	 */
	private static void initializeListeners(io.vov.vitamio.MediaPlayer mp, AkamaiAnalyticsWrapper myObj)
	{
		if (mp != null)
		{
			mp.setOnBufferingUpdateListener(myObj);
			mp.setOnCompletionListener(myObj);
			mp.setOnErrorListener(myObj);
			mp.setOnInfoListener(myObj);
			mp.setOnVideoSizeChangedListener(myObj);
			mp.setOnPreparedListener(myObj);
		}	
		
	}

	/**
	 * Takes effect on the next event, because the callbacks read these fields each time.
	 */
	public static void setOnInfoListenerVitamio(
			io.vov.vitamio.MediaPlayer.OnInfoListener _onInfoListenerVitamio) {
		AkamaiAnalyticsWrapper._onInfoListenerVitamio = _onInfoListenerVitamio;
	}

	public static void setOnErrorListenerVitamio(
			io.vov.vitamio.MediaPlayer.OnErrorListener _onErrorListenerVitamio) {
		AkamaiAnalyticsWrapper._onErrorListenerVitamio = _onErrorListenerVitamio;
	}

	public static void setOnCompletionListenerVitamio(
			io.vov.vitamio.MediaPlayer.OnCompletionListener _onCompletionListenerVitamio) {
		AkamaiAnalyticsWrapper._onCompletionListenerVitamio = _onCompletionListenerVitamio;
	}

	public static void setOnBufferingUpdateListenerVitamio(
			io.vov.vitamio.MediaPlayer.OnBufferingUpdateListener _onBufferingUpdateListenerVitamio) {
		AkamaiAnalyticsWrapper._onBufferingUpdateListenerVitamio = _onBufferingUpdateListenerVitamio;
	}


	public static void setOnPreparedListenerVitamio(
			io.vov.vitamio.MediaPlayer.OnPreparedListener listener) {
		_onPreparedListenerVitamio = listener;
	}

	public static void setOnVideoSizeChangedListenerVitamio(
			io.vov.vitamio.MediaPlayer.OnVideoSizeChangedListener listener) {
		_onVideoSizeChangedListenerVitamio = listener;  
	}

	
	/**
	 * Overrides the reported URL, for example after setDataSource(FileDescriptor) has reported
	 * "-".
	 */
	public static void setStreamURL(String url) {
		_streamURL = url;
	}
	
}
