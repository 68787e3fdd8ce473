/*
 * Shows a terms page for the user's language in a WebView, with a back button that returns to
 * signup. getAgbUrl picks one of four URLs from PrefsHandler based on the UserProfile language.
 * Links followed inside the page load in the same WebView, and onResume reports the AGB state to
 * analytics.
 */
package ch.sydelin.tvplus.auth.vernew;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.states.FrontFragment;
import ch.sydelin.tvplus.utils.States;
import ch.sydelin.tvplus.utils.UserProfile;

public class TermsFragment extends FrontFragment {
	
	private RelativeLayout relativeLayout;

	private View.OnClickListener backClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getNaviCallback().navigateToSignup();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		relativeLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_front_terms, container, false);
		
		ImageView backButton = (ImageView) relativeLayout.findViewById(R.id.backButton);
		backButton.setOnClickListener(backClick);
		
		String agbUrl = getAgbUrl();
		
		WebView webView = (WebView) relativeLayout.findViewById(R.id.webview);
		webView.setWebViewClient(new MyWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		
		// Fully transparent, so the layout's own background shows behind the page.
		webView.setBackgroundColor(0x00000000);
		webView.loadUrl(agbUrl);
		
        return relativeLayout;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		States.AGB.notifyAnalytics();
	}

	private String getAgbUrl() {
		final PrefsHandler prefsHandler = PrefsHandler.getInstance();
		final UserProfile profile = UserProfile.getInstance();
		final String lang = profile.getLanguage();
		// equals is called on the literals, so a null language is handled: null or any code other
		// than "fr", "it" or "en" gets getAgbUrlDe.
		return "fr".equals(lang) ? prefsHandler.getAgbUrlFr() :
			"it".equals(lang) ? prefsHandler.getAgbUrlIt() :
			"en".equals(lang) ? prefsHandler.getAgbUrlEn() :
			prefsHandler.getAgbUrlDe();
	}
	
	/**
	 * Calling loadUrl and returning true keeps every followed link inside this WebView instead of
	 * handing it to another app.
	 */
	private class MyWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        view.loadUrl(url);
	        return true;
	    }
	}

	@Override
	protected void hideKeyboard() {
	}
}
