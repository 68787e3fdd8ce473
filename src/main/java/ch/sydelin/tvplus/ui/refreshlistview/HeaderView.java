/*
 * Header strip for a pull-to-refresh list: an inflated container grows from height 0 as the list
 * sets its visible height, with its content anchored to the bottom, and holds a direction arrow, a
 * progress bar, a state label and a last-updated label. The list calls setVisibleHeight, setState
 * and showArrowAnimation while the finger pulls, then swaps the arrow for the progress bar during
 * a refresh and back afterwards. onMeasure stores the children's total height in the static
 * NORMAL_HEIGHT, which the list uses as the height kept during a refresh and, doubled, as its pull
 * threshold.
 */
package ch.sydelin.tvplus.ui.refreshlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.utils.FontHandler;

public class HeaderView extends LinearLayout {

    /**
     * Turns the arrow half a turn about its centre, from 0 to -180 degrees; the clockwise
     * animation below goes back from -180 to 0, so the two alternate.
     */
    RotateAnimation antiClockwiseRotateAnim = new RotateAnimation(0.0f, -180.0f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    RotateAnimation clockwiseRotateAnim = new RotateAnimation(-180.0f, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    private static final int ROTATE_ANIM_DURATION = 500;

    public final static int STATE_NORMAL = 0;
    public final static int STATE_PULLING = 1;
    public final static int STATE_REFRESHING = 2;

    private Context context;

    /**
     * Static and rewritten on each measure, so all headers share the last measured value;
     * PullToUpdateListView reads it right after creating its header, before that header is
     * measured, so a still-default 70 gives a threshold of 140.
     */
    public static int NORMAL_HEIGHT = 70;

    private LinearLayout container;
    private ImageView headerArrow;
    private ProgressBar progressBar;
    private TextView headerText, lastUpdated;
    private int STATE = STATE_NORMAL;

    public HeaderView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.listview_header,
                null);
        addView(container, lp);
        // Bottom gravity pins the content to the lower edge, so a growing height reveals it from
        // the bottom up.
        container.setGravity(Gravity.BOTTOM);

        this.headerArrow = (ImageView) findViewById(R.id.header_arrow);
        this.progressBar = (ProgressBar) findViewById(R.id.header_progressbar);

        this.headerText = (TextView) findViewById(R.id.headertext);
        headerText.setTypeface(FontHandler.getTFBold());
        headerText.setText(context.getString(R.string.xlistview_pull_to_refresh));
        this.lastUpdated = (TextView) findViewById(R.id.last_updated_time);
        lastUpdated.setTypeface(FontHandler.getTFRoman());

        antiClockwiseRotateAnim.setDuration(ROTATE_ANIM_DURATION);
        // Fill-after keeps the arrow at its end angle once the 500 ms turn finishes.
        antiClockwiseRotateAnim.setFillAfter(true);

        clockwiseRotateAnim.setDuration(ROTATE_ANIM_DURATION);
        clockwiseRotateAnim.setFillAfter(true);

        requestLayout();
    }

    public void setVisibleHeight(int height) {
        if (height < 0)
            height = 0;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container.getLayoutParams();
        lp.height = height;
        container.setLayoutParams(lp);
    }

    public int getVisibleHeight() {
        return container.getHeight();
    }

    public void setState(int state) {
        this.STATE = state;
        // Only the label changes here; the arrow and progress bar have their own methods.
        switch (STATE) {
        case STATE_NORMAL:
            setText(context.getString(R.string.xlistview_pull_to_refresh));
            break;
        case STATE_PULLING:
            setText(context.getString(R.string.xlistview_release_to_refresh));
            break;
        case STATE_REFRESHING:
            setText(context.getString(R.string.refreshing));
            break;
        default:
            break;
        }
    }

    public int getState() {
        return STATE;
    }

    /**
     * Set the text displayed in the header view
     */
    public void setText(String str) {
        headerText.setText(str);
    }

    /** Set the last update timestamp label */
    public void setLastUpdatedTime(String lastUpdated) {
        this.lastUpdated.setText(lastUpdated);
    }

    /**
     * Show the header progress bar
     */
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hide the header progress bar
     */
    public void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /** Show the header arrow ImageView */
    public void showHeaderArrow() {
        this.headerArrow.setVisibility(View.VISIBLE);
    }

    /** Hide the header arrow ImageView */
    public void hideHeaderArrow() {
        // Clearing drops the kept rotation, so the arrow is unrotated when showHeaderArrow makes
        // it visible again.
        headerArrow.clearAnimation();
        this.headerArrow.setVisibility(View.INVISIBLE);
    }

    /** Show the arrow animation according to input boolean. */
    public void showArrowAnimation(boolean clockwise) {
        if (clockwise) {
            headerArrow.startAnimation(clockwiseRotateAnim);
        } else {
            headerArrow.startAnimation(antiClockwiseRotateAnim);
        }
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

        // This is the same sum as the footer's: measured child heights plus bottom margins only.
        HeaderView.NORMAL_HEIGHT = totalHeight;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
