/*
 * A VideoView whose measured size is always the width and height last passed to setDimensions,
 * ignoring the measure specs from its layout.
 */
package ch.sydelin.tvplus.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoViewCustom extends VideoView {
    private int mForceHeight = 0;
    private int mForceWidth = 0;

    public VideoViewCustom(Context context) {
        super(context);
    }

    public VideoViewCustom(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setDimensions(int w, int h) {
        this.mForceHeight = h;
        this.mForceWidth = w;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // The parent's onMeasure is not called; until setDimensions runs both values are 0, so the
      // view measures 0 by 0.
      setMeasuredDimension(mForceWidth, mForceHeight);
    }
}
