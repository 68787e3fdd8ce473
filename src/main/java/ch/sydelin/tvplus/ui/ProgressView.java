/*
 * Clips the children to a rectangle whose top-right and bottom-right corners are rounded with
 * radius 10, rebuilt from the current size on each draw; if the canvas rejects path clipping, a
 * shared flag turns clipping off and children draw unclipped.
 */
package ch.sydelin.tvplus.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A LinearLayout which clips its children to a path with rounded right
 * corners.
 * 
 */
public class ProgressView extends LinearLayout {
	
	private Logger logger = LoggerFactory.getLogger(ProgressView.class);
	private final Path path = new Path();
	
	/**
	 * Static, so one UnsupportedOperationException turns clipping off for every instance.
	 */
	private static boolean isClipPathSupported = true;

	public ProgressView(Context context) {
		super(context);
	}

	@SuppressLint("NewApi") 
	public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// add a pretty rounded view clipping path
		path.reset();
		// Radii pairs go top-left, top-right, bottom-right, bottom-left.
		path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), new float[] { 0, 0, 10, 10, 10, 10, 0, 0 }, Path.Direction.CW);
		try{
			if (isClipPathSupported)
				canvas.clipPath(path);
		}catch (UnsupportedOperationException e){
			isClipPathSupported = false;
			logger.info("UnsupportedOperationException while executing clipPath()", e);
		}finally{
			// In finally so the children still draw after a failed clip.
			super.dispatchDraw(canvas);
		}
	}
}
