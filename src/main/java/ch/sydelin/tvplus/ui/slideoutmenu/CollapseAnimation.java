/*
 * Slides a panel layout out with a 400 ms accelerate-decelerate translation that starts as soon as
 * the object is constructed. The constructor zeroes the layout's left and right margins, then
 * starts itself on that layout and acts as its own listener. When the run ends and hiding was
 * requested, the layout is set to GONE and the callback receives it.
 */
package ch.sydelin.tvplus.ui.slideoutmenu;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class CollapseAnimation extends TranslateAnimation implements
		AnimationListener {
	private ViewGroup mainLayout;
	int panelWidth;
	/**
	 * Controls what happens when the run ends: true hides the layout and fires the callback, false
	 * does neither. The shorter constructor passes false.
	 */
	boolean hideOnEnd = true;
	private CollapseAnimationCallback callback = null;

	public CollapseAnimation(ViewGroup layout, int width, int fromXType,
			float fromXValue, int toXType, float toXValue, int fromYType,
			float fromYValue, int toYType, float toYValue, boolean _hideOnEnd,
			CollapseAnimationCallback _callback) {
		super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue,
				toYType, toYValue);
		hideOnEnd = _hideOnEnd;
		mainLayout = layout;
		panelWidth = width;

		this.setDuration(400);
		// Fill-after is off, so the view returns to its laid-out position once the translation
		// finishes.
		this.setFillAfter(false);
		this.setInterpolator(new AccelerateDecelerateInterpolator());
		this.setAnimationListener(this);

		// The layout must sit in a FrameLayout, or this cast throws ClassCastException.
		FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) mainLayout
				.getLayoutParams();
		parms.rightMargin = 0;
		parms.leftMargin = 0;

		mainLayout.setLayoutParams(parms);
		mainLayout.requestLayout();
		mainLayout.startAnimation(this);

		callback = _callback;
	}

	public CollapseAnimation(ViewGroup layout, int width, int fromXType,
			float fromXValue, int toXType, float toXValue, int fromYType,
			float fromYValue, int toYType, float toYValue,
			CollapseAnimationCallback _callback) {
		this(layout, width, fromXType, fromXValue, toXType, toXValue,
				fromYType, fromYValue, toYType, toYValue, false, _callback);

	}

	public void onAnimationEnd(Animation animation) {
		if (hideOnEnd) {
			mainLayout.setVisibility(View.GONE);
			// The callback is reached only inside the hide branch.
			if (callback != null) {
				callback.onAnimationEnd(mainLayout);
			}
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

	public interface CollapseAnimationCallback {
		public void onAnimationEnd(ViewGroup mainLayout);
	}

}
