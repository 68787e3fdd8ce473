/*
 * Launches MainActivity, then for a wall-clock period drains the main looper in a loop and follows
 * started-activity intents by building each requested activity, so the last one built is the one
 * reported. Afterwards it walks that activity's decor view for shown, non-empty texts and prints
 * them with the activity's simple class name. Finally it renders the same view into an ARGB bitmap
 * and writes it as a PNG.
 */
package ch.sydelin.tvplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): does the host's part under Robolectric:
 * launches the launcher activity, starts each activity the app asks for, lets it run, then prints
 * which screen shows and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The period comes from the system property run.seconds, 5 by default, so -Drun.seconds=10
		// gives a 10000 ms loop measured on the real clock.
		long end = System.currentTimeMillis() + Long.getLong("run.seconds", 5) * 1000;
		while (System.currentTimeMillis() < end) {
			// An always-true condition makes Wait.until idle the main looper once and return at
			// once, running what worker threads posted meanwhile.
			Wait.until(() -> true);
			Intent next = shadowOf(shown).getNextStartedActivity();
			// At most one started intent is taken per pass; another one waits for the next pass.
			if (next != null) {
				// The target class is resolved by name, and the intent is passed on so the new
				// activity receives its extras.
				shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get();
			}
			// The pause gives worker threads real time between passes.
			Thread.sleep(100);
		}
		View root = shown.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("Screen shown: " + shown.getClass().getSimpleName());
		System.out.println("Visible texts: " + texts);

		// The bitmap takes the decor view's laid-out size, and native graphics mode makes the
		// drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// isShown is false when the view or any ancestor is not visible, so one check skips a
		// whole hidden subtree.
		if (!view.isShown()) {
			return;
		}
		// Texts are appended depth-first in child order, each bracketed, e.g. "[Log in] [Sign up]
		// ".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append('[').append(((TextView) view).getText()).append("] ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
