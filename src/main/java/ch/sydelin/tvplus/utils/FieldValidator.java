/*
 * Acts as a focus listener that marks a form field. It swaps the field background on every focus
 * change. Gaining focus always clears the error state. Losing focus asks the callback for isValid
 * and then shows either the error icon and error view, or the normal icon with the error view
 * gone.
 */
package ch.sydelin.tvplus.utils;

import android.view.View;
import android.widget.ImageView;

import ch.sydelin.tvplus.R;

public class FieldValidator implements View.OnFocusChangeListener
{
	private ImageView icon;
	private int rNormal;
	private int rError;
	private View view;
	private View bg;
	private WatcherCallback callback;
	
	
	/**
	 * The two ints are drawable resource ids for the icon; _view is the element toggled between
	 * VISIBLE and GONE.
	 */
	public FieldValidator(ImageView _icon, int _rNormal, int _rError, View _bg,View _view, WatcherCallback _callback) {
		super();
		icon = _icon;
		rNormal = _rNormal;
		rError = _rError;
		bg = _bg;
		view = _view;
		callback = _callback;
	}

	
	
	public void onFocusChange(View v, boolean hasFocus)
	{
		updateBg(hasFocus);
		
		if (hasFocus) {
			hideErr();
		}
		else {
			if (callback.isValid()) {
				hideErr();
			}
			else {
				showErr();
			}
		}
	}
	
	private void showErr() {
		icon.setImageResource(rError);
		view.setVisibility(View.VISIBLE);
	}
	
	private void hideErr() {
		icon.setImageResource(rNormal);
		view.setVisibility(View.GONE);
	}
	
	/**
	 * Public so callers can set the background without a focus event; a null background view is
	 * skipped.
	 */
	public void updateBg(boolean hasFocus)
	{
		if (bg != null) {
			bg.setBackgroundResource((hasFocus) ? R.drawable.front_textfield_up : R.drawable.front_textfield_down);
		}
	}
	
	public interface WatcherCallback {
		public boolean isValid();
	}
}
