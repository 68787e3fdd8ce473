/*
 * Slides a panel layout in with a 400 ms accelerate-decelerate translation that starts from the
 * constructor, with the object listening to itself. Fill-after is off, so the end handler can pin
 * the panel by giving it a left margin of the panel width and left gravity, which keeps the final
 * position without the animation. The callback then always receives the layout.
 */
package ch.sydelin.tvplus.ui.slideoutmenu;

import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class ExpandAnimation extends TranslateAnimation implements
		AnimationListener {
	private ViewGroup mainLayout;
	int panelWidth;
	/**
	 * The shorter constructor sets this to true. With false, the layout params are left as they
	 * were at the end.
	 */
	boolean useEndPosition = true;
	private ExpandAnimationCallback callback = null;

	public ExpandAnimation(ViewGroup layout, int width, int fromXType,
			float fromXValue, int toXType, float toXValue, int fromYType,
			float fromYValue, int toYType, float toYValue,
			boolean _useEndAnimation, ExpandAnimationCallback _callback) {
		super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue,
				toYType, toYValue);
		callback = _callback;
		useEndPosition = _useEndAnimation;
		mainLayout = layout;
		panelWidth = width;

		this.setDuration(400);
		this.setFillAfter(false);
		this.setInterpolator(new AccelerateDecelerateInterpolator());
		this.setAnimationListener(this);
		mainLayout.startAnimation(this);
	}

	public ExpandAnimation(ViewGroup layout, int width, int fromXType,
			float fromXValue, int toXType, float toXValue, int fromYType,
			float fromYValue, int toYType, float toYValue,
			ExpandAnimationCallback _callback) {
		this(layout, width, fromXType, fromXValue, toXType, toXValue,
				fromYType, fromYValue, toYType, toYValue, true, _callback);

	}

	public void onAnimationEnd(Animation animation) {

		if (useEndPosition) {
			// This cast assumes a FrameLayout parent. With a width of 300, the panel ends with
			// leftMargin 300 from its parent's left edge.
			FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) mainLayout
					.getLayoutParams();
			parms.leftMargin = panelWidth;
			parms.gravity = Gravity.LEFT;
			mainLayout.clearAnimation();
			mainLayout.setLayoutParams(parms);
			mainLayout.requestLayout();
		}
		// Unlike the collapse animation, the callback fires even when the end position is not
		// applied.
		if (callback != null) {
			callback.onAnimationEnd(mainLayout);
		}
	}

	public void onAnimationRepeat(Animation animation) {

	}

	public void onAnimationStart(Animation animation) {
	}

	public interface ExpandAnimationCallback {
		public void onAnimationEnd(ViewGroup mainLayout);
	}

}
