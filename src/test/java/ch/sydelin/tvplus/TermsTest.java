/*
 * Opens the sign-up form, taps the terms link, and reads the URL the WebView last loaded through
 * its Robolectric shadow. This is done once under the default locale and again after switching the
 * resource qualifiers to Italian.
 */
package ch.sydelin.tvplus;

import static ch.sydelin.tvplus.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import ch.sydelin.tvplus.auth.vernew.FrontActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J06: the terms link of the sign-up form shows the terms page of the device language. */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {

	@Test
	public void termsInDeviceLanguage() {
		FrontActivity front = Host.start();
		tap(front, R.id.signupButton);
		tap(front, R.id.termsTxt);
		assertEquals(Backend.get().getBaseUrl() + "pages/terms_en.html", page(front));

		// The qualifier change alters the locale; going back and reopening the link makes the app
		// build the URL again.
		RuntimeEnvironment.setQualifiers("it");
		tap(front, R.id.backButton);
		tap(front, R.id.termsTxt);
		assertEquals(Backend.get().getBaseUrl() + "pages/terms_it.html", page(front));
	}

	private static String page(FrontActivity front) {
		// The web view exists only after the tap has been handled on the looper.
		Wait.until(() -> front.findViewById(R.id.webview) != null);
		return shadowOf((WebView) front.findViewById(R.id.webview)).getLastLoadedUrl();
	}
}
