/*
 * Footer strip for a pull-to-load list: an inflated container whose height is set from outside,
 * never below NORMAL_HEIGHT, plus a text label whose wording follows the state given to setState.
 * onMeasure recomputes the static NORMAL_HEIGHT from the container's children, and
 * PullToUpdateListView reads that value as its resting height and, doubled, as its load-more
 * threshold.
 */
package ch.sydelin.tvplus.ui.refreshlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.utils.FontHandler;

public class FooterView extends LinearLayout {
	public final static int STATE_NORMAL = 0;
	public final static int STATE_PULLING = 1;
	public final static int STATE_LOADING = 2;

	private Context context;

	/**
	 * Shared by every FooterView and overwritten on each measure; 100 holds only until the first
	 * measure.
	 */
	public static int NORMAL_HEIGHT = 100;

	private LinearLayout container;
	private TextView footerText;
	private int STATE = STATE_NORMAL;

	public FooterView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public FooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		// The container starts at height 0 until setVisibleHeight drives it.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				0);
		container = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.listview_footer, null);
		addView(container, lp);
		container.setGravity(Gravity.TOP);

		// init the footer text
		footerText = (TextView) findViewById(R.id.footertext);
		footerText.setTypeface(FontHandler.getTFRoman());
		footerText.setText(context.getString(R.string.loadMore));

		requestLayout();
	}

	public void setVisibleHeight(int height) {
		// With NORMAL_HEIGHT 80, a request of 30 becomes 80.
		height = Math.max(height, FooterView.NORMAL_HEIGHT);

		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container
				.getLayoutParams();
		lp.height = height;
		container.setLayoutParams(lp);
	}

	public int getVisibleHeight() {
		// This is the laid-out height, so it reflects setVisibleHeight only after the next layout
		// pass.
		return container.getHeight();
	}

	public void setState(int state) {
		// Any value is stored, but values other than the three constants leave the text unchanged.
		this.STATE = state;
		switch (STATE) {
		case STATE_NORMAL:
			setText(context.getString(R.string.loadMore));
			break;
		case STATE_PULLING:
			setText(context.getString(R.string.xlistview_release_to_load));
			break;
		case STATE_LOADING:
			setText(context.getString(R.string.xlistview_loading));
			break;
		default:
			break;
		}
	}

	public int getState() {
		return STATE;
	}

	/**
	 * Set the text displayed in the footer view
	 */
	public void setText(String str) {
		footerText.setText(str);
	}

	/**
	 * Show the 'please wait' text in the footer view
	 */
	public void showProgressBar() {
		footerText.setText(R.string.pleaseWait);
	}

	/**
	 * Restore the 'load more' text in the footer view
	 */
	public void hideProgressBar() {
		footerText.setText(context.getString(R.string.loadMore));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Measure all the children
		int totalHeight = 0;
		int count = container.getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = container.getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			totalHeight += child.getMeasuredHeight() + lp.bottomMargin;
		}
		// Measured child heights plus bottom margins, top margins excluded: children of 40 and 30
		// with bottom margin 5 each give 80.
		NORMAL_HEIGHT = totalHeight;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
