/*
 * Shows the support screen. Its button opens a chooser for an email intent with a fixed subject
 * and recipient, and on the sydelin theme the intent also carries a body with the stored username.
 * The header is set up when the fragment attaches, and its title button is reset on detach. The
 * right menu action clears the stored UID and then starts the login activity, which differs by
 * theme.
 */
package ch.sydelin.tvplus.states;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.auth.vernew.FrontActivity;
import ch.sydelin.tvplus.auth.verold.AuthActivity;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.utils.FontHandler;
import ch.sydelin.tvplus.utils.UserProfile;
import ch.sydelin.tvplus.utils.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.regex.Matcher;

public class SupportFragment extends AbstractHeaderFragment {
	
	//Init logger
	private Logger logger = LoggerFactory.getLogger(SupportFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        // Inflated with attachToRoot false, so the fragment manager adds the returned view rather
        // than this call.
        View view = inflater.inflate(R.layout.fragment_support, container, false);        
        RelativeLayout supportButton = (RelativeLayout) view.findViewById(R.id.support_button);
        
        // Set event handler
    	supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Any exception while building or starting the intent is caught and only its class
            	// is logged, so the tap then shows nothing to the user.
            	try {
	                Intent sendIntent = new Intent(Intent.ACTION_SEND);
	                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_topic));
	                // EXTRA_EMAIL takes a String array of recipients; here it holds one entry, the
	                // support_button string.
	                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.support_button)});
	                
	                // On sydelin theme add the username to the email text
	            	if(Util.isSydelinTheme()) {
	            		PrefsHandler prefs = PrefsHandler.getInstance();
	            		String mailBody = getString(R.string.support_email_body);
	            		// Only the first "%@" in the body is replaced with the stored username, taken
	            		// literally (none stored: empty).
	            		String username = prefs.getUsername(false);
	            		mailBody = mailBody.replaceFirst("%@", Matcher.quoteReplacement(username != null ? username : ""));
	            		
	            		sendIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
	            	}
	                
	                // The message/rfc822 type narrows the chooser to apps that handle email.
	                sendIntent.setType("message/rfc822");
	                // The chooser lets the user pick the mail app each time, with the
	                // support_choose string as its title.
	                SupportFragment.this.startActivity(Intent.createChooser(sendIntent, getString(R.string.support_choose)));
            	} catch (Exception e) {
                	logger.info(e.getClass() + " while trying to create an email");
                }
            }
        });
    	
    	((TextView) view.findViewById(R.id.support_text)).setTypeface(FontHandler.getTFBold());
    	((TextView) view.findViewById(R.id.support_button_text)).setTypeface(FontHandler.getTFBold());
    	((TextView) view.findViewById(R.id.support_title)).setTypeface(FontHandler.getTFBold());
        
        return view;
    }
    
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setHeaderValues(false, false, null, R.drawable.menue_support_icon, 50, 50, getString(R.string.menu_support));
        headerListener.setButtonLogo(null);
        hideHeaderButton();
    }
  
    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the title on the header button, since other fragments such as the tipps list set
        // one.
        headerListener.showTitleOnButton(false, null);
    }
    
    @Override
    public void onRightMenuClick() {
        super.onRightMenuClick();
        UserProfile profile = UserProfile.getInstance();
        // The UID is cleared before navigating, so the auth screen starts without it.
        profile.clearUID();
        navigateToAuth();
    }

    public void navigateToAuth() {
	    Class authActivity = null;
	    
	    // The sydelin theme uses AuthActivity; every other theme uses FrontActivity.
	    if(Util.isSydelinTheme()) {	    	
	    	authActivity = AuthActivity.class;
	    } else {
	    	authActivity = FrontActivity.class;
	    }
	    
		Intent intent = new Intent(getActivity(), authActivity);
		startActivity(intent);
	}
}
