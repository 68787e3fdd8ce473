package ch.sydelin.tvplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;

import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.utils.MessageDialogFragment;
import ch.sydelin.tvplus.video.player.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** J12: a native player error the code handles switches to the custom (Vitamio) player, which retries. */
@RunWith(RobolectricTestRunner.class)
public class FallbackTest {

	@Test
	public void nativeErrorSwitchesToCustomPlayer() {
		MainActivity main = Host.demo();
		ShadowVideoView video = shadowOf(main.getVV());
		Wait.until(() -> video.getVideoURIString() != null);
		String url = video.getVideoURIString();

		// an error the code does not handle: the error dialog, and the native player stays
		video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Wait.until(MessageDialogFragment::isShowing);
		assertEquals(Player.NATIVE, PrefsHandler.getInstance().getPlayerType());
		ShadowDialog.getLatestDialog().dismiss();

		// the media server died: the custom player gets the same URL and plays it
		video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertEquals(main.getString(R.string.fallback_video_used), ShadowToast.getTextOfLatestToast());
		io.vov.vitamio.MediaPlayer custom = io.vov.vitamio.MediaPlayer.getLastInstance();
		assertEquals(url, custom.getDataSource());
		Wait.until(custom::isPlaying);
		assertEquals(Player.FALLBACK, PrefsHandler.getInstance().getPlayerType());
		assertEquals(View.VISIBLE, main.findViewById(R.id.surface).getVisibility());
		assertEquals(View.GONE, main.getVV().getVisibility());
		assertFalse(MessageDialogFragment.isShowing());
	}
}
