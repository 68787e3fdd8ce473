/*
 * Draws a scrollable TV guide grid with one column per channel. Each show's box sits at a vertical
 * position set by its start time after 05:00 of the current day, and its height by its duration.
 * Touch input moves a shared scroll offset (currentPositionX/Y): a drag shifts it directly, a
 * fling starts autoScrollTask, which slows the velocity frame by frame, and a tap stores a click
 * point that the next draw tests against each box before notifying the listener. draw only scans a
 * window of columns around the first column found visible in the previous frame. Show images load
 * in background tasks into a per-show cache.
 */
package ch.sydelin.tvplus.tvguide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.model.OnTvShowInfoListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * pixelsPerMinute, density and getColumnWidth are not declared here and come from EpgBaseView.
 */
public class EpgView extends EpgBaseView {
	
	/**
	 * Shared by every drawShowBox call, which resets its color and stroke width each time.
	 */
	private Paint paint = new Paint();

	private TextPaint textPaint = new TextPaint();

	private float downX;
	private float downY;
	/**
	 * upX/upY hold the scroll offset at the end of the last gesture or fling step; each drag adds
	 * the finger displacement to them.
	 */
	private float upX;
	private float upY;
	/**
	 * Pending tap point in screen coordinates; 0 means no click, and drawShowBox clears it once a
	 * box matches.
	 */
	private float clickX;
	private float clickY;
	
	private boolean isMoving = false;
	
	private VelocityTracker tracker; 
	private float velocityX;
	private float velocityY;
	
	/**
	 * Acceleration is velocity times DAMPING per ms, so each 41.67 ms frame multiplies velocity by
	 * about 1 - 0.002*41.67 ≈ 0.917; velocities are in pixels per ms.
	 */
	protected static final float DAMPING = -0.002f;
	protected static final float MINIMUM_VELOCITY = 0.05f; 
	/**
	 * Compared against raw touch pixels, not scaled by density.
	 */
	private static final float CLICK_TOLERANCE = 10.0f;
	
	private static final int FPS = 24;

	private OnTvShowInfoListener listener;
	/**
	 * Offsets that are added to content coordinates to get screen coordinates; the setters clamp
	 * them to zero or below for X.
	 */
	private float currentPositionX;
	private float currentPositionY;
	
	private static final int OFFSET_X = 0;
	private static final int OFFSET_Y = 16;
	/**
	 * Used both as the horizontal gap between columns and as the gap left at the bottom of each
	 * show box.
	 */
	private static final int BOX_MARGIN_Y = 8;
	
	/**
	 * Seconds since the epoch, so it can be subtracted from Show.getFrom; computed once in the
	 * constructor.
	 */
	private long timestampAtTeleDateBegin;
	
	private Handler autoScrollHandler = new Handler();
	/**
	 * First column found visible in the last draw; the next draw starts scanning two columns
	 * before it.
	 */
	private int colStartIdx = 0;
	private List<ChannelWithShows> channelsList = new ArrayList<ChannelWithShows>();
	private List<ScrollListener> scrollListener = new ArrayList<>();
	
	private Runnable autoScrollTask = new Runnable() {

		public void run() {
			
			// 1000/24 ≈ 41.67 ms per frame.
			float frameMillis = 1000f/FPS;
			
			float currentAccelerationX = DAMPING * velocityX;
			float currentAccelerationY = DAMPING * velocityY;

			// Example: velocityX 2 px/ms gives acceleration -0.004, so the new velocity is 2 -
			// 0.004*41.67 ≈ 1.833.
			velocityX = velocityX + currentAccelerationX * frameMillis;
			velocityY = velocityY + currentAccelerationY * frameMillis;

			// Snaps slow motion to zero so the exponential decay ends.
			if(Math.abs(velocityX) < MINIMUM_VELOCITY)
				velocityX = 0.0f;
			
			if(Math.abs(velocityY) < MINIMUM_VELOCITY) 
				velocityY = 0.0f;
						
			if(velocityX == 0.0f && velocityY == 0.0f) 
			{
				isMoving = false;
			}
			else 
			{
				isMoving = true;

				// s = v0 * t + 1/2 * a * t^2
				setCurrentPositionX(
						currentPositionX  + velocityX * frameMillis + 0.5f * currentAccelerationX * frameMillis * frameMillis);
				// Keeps upX in step so a drag started during a fling continues from the current
				// position.
				upX = currentPositionX;
				
				setCurrentPositionY(
						currentPositionY + velocityY * frameMillis + 0.5f * currentAccelerationY * frameMillis * frameMillis);
				upY = currentPositionY;
				
				// Reposts itself only while some velocity remains; clamping at an edge does not
				// zero the velocity, so frames continue until it decays.
				autoScrollHandler.postDelayed(autoScrollTask, Math.round(frameMillis));
				
				invalidate();
			}
		}

	};

	/**
	 * A key mapped to null means the load is pending or failed, and a missing key means it was
	 * never requested. Show defines no equals or hashCode, so keys match by instance.
	 */
	private Map<Show, Bitmap> showImages = new HashMap<Show, Bitmap>();
	
	
	public EpgView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		tracker = VelocityTracker.obtain();
		generateTimeStampAtTeleDateBegin();
	}
	
	public void setOnTvShowInfoListener(OnTvShowInfoListener listener) {
		this.listener = listener;
	}
	public void addScrollListener(ScrollListener listener) {
		this.scrollListener.add(listener);		
	}
	
	@Override
	public void setPixelsPerMinute(int pixelsPerMinute) {
		this.pixelsPerMinute = pixelsPerMinute;
	}

	
	@Override
	protected void onDetachedFromWindow() {
		// Drops pending fling frames so no autoScrollTask runs after detaching.
		autoScrollHandler.removeCallbacksAndMessages(null);
		tracker.recycle();
		
		super.onDetachedFromWindow();
	}

	public void setChannels(List<ChannelWithShows> channels) {
		this.channelsList = channels;
		// Cached images are keyed by the old Show instances, so they are dropped with the old
		// list.
		this.showImages.clear();
	}

	@Override
	synchronized public void draw(Canvas canvas) {
		if(channelsList != null && channelsList.size() > 0) {
			// Starts at size so Math.min finds the lowest visible column; if none is visible, the
			// next draw scans only the last two columns.
			int newColStartIdx = channelsList.size();
			int newColEndIdx = 0;
			
			boolean colVisible = false; 
			// The loop bound changes inside the loop: after a visible column, it becomes two past
			// the last visible one. Example: with colStartIdx 3, scanning starts at 1; if only 3
			// and 4 are visible, the bound drops to 6 and the scan stops after column 5.
			int colEndIdx = Math.min(colStartIdx + 6, channelsList.size());
			int scanStartIdx = Math.max(0, this.colStartIdx-2);
			for (int col = scanStartIdx; col < colEndIdx; col++) {
				boolean oneColVisible = drawOneColumn(canvas, col);
				colVisible = colVisible || oneColVisible;
				if(oneColVisible) {
					newColStartIdx = Math.min(newColStartIdx, col);
					newColEndIdx = col;
				}
				if(colVisible) {
					colEndIdx = Math.min(newColEndIdx+2, channelsList.size());
				} else {
					colEndIdx = Math.min(colStartIdx+6, channelsList.size());
				}
			}
			colStartIdx = newColStartIdx;
		}
	}

	private void generateTimeStampAtTeleDateBegin() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 5);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
        // Divided by 1000 to match the second-based timestamps of Show.
        timestampAtTeleDateBegin = cal.getTimeInMillis()/1000;
	}

	private long getTimestampAtTeleDateBegin() {
		return timestampAtTeleDateBegin;
	}

	private boolean drawOneColumn(Canvas canvas, int column) {
		// Example: column 2 with width w is at (2*(w+8))*density.
		float posX = (OFFSET_X + (column * (this.getColumnWidth() + BOX_MARGIN_Y))) * density;
		float posY =  OFFSET_Y * density;
		boolean isColVisible = false;
		ChannelWithShows channel = channelsList.get(column);
		List<Show> shows = channel.getShows();
		if(shows != null) {
					
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			float screenStartX = 0;
			float screenStartY = 0;
			float screenEndX = width ;
			float screenEndY = height;
			
			textPaint.setColor(getResources().getColor(R.color.epgText));
			textPaint.setTextSize(13 * density);
			for (int i = 0; i < shows.size(); i++) {
				Show oneShow = shows.get(i);
				// Example: a show starting 7200 s after 05:00 with 4 pixels per minute lands at
				// 480*density.
				posY = getPositionYOfShow(oneShow);
				float endX = posX + getColumnWidth() * density;
				// Duration is in seconds, so it is divided by 60 before the per-minute scale.
				// Example: 1800 s at 4 px/min gives (120-8)*density of height.
				float endY = (int) posY + ((oneShow.getDuration() * pixelsPerMinute/60) - BOX_MARGIN_Y) * density;
				
				float drawStartX = posX + currentPositionX;
				float drawStartY = posY + currentPositionY;
				float drawEndX = endX + currentPositionX;
				float drawEndY = endY + currentPositionY;
				 
				// The box is drawn only if its rectangle overlaps the screen.
				boolean oneIsVisible = !(drawStartX > screenEndX 
						|| drawEndX < screenStartX
						|| drawStartY > screenEndY
						|| drawEndY < screenStartY);
				
				// Only the horizontal range counts here, so a column is reported visible even when
				// none of its shows are on screen vertically.
				isColVisible = isColVisible || !(drawStartX > screenEndX 
						|| drawEndX < screenStartX);
				
				if(oneIsVisible) {
					// draw one box and title
					drawShowBox(canvas, oneShow, drawStartX, drawStartY, drawEndX, drawEndY);
					int boxHeight = (int) (drawEndY - drawStartY);
					
					// Wraps the title to the column width minus 4 dp, with 1.3 line spacing; a new
					// layout is built per visible show each frame.
					StaticLayout layout = new StaticLayout(oneShow.getTitle(), textPaint, (int)(density * getColumnWidth() - 4 * density), Layout.Alignment.ALIGN_NORMAL, 1.3f, 0.0f, false);
					canvas.save();
					canvas.translate(drawStartX + 4 * density, drawStartY + 4 * density);
					// show title only if there is enough space
					if(boxHeight > layout.getHeight()) {
						layout.draw(canvas);						
					}
					canvas.restore();
					
					// Runs even when the title was not drawn, because the image is placed below
					// the layout height.
					handleImages(canvas, oneShow, drawStartX, drawStartY, drawEndY, layout);					
				}
			}
		}
		return isColVisible;
	}

	private float getPositionYOfShow(Show oneShow) {
		// Offsets are relative to 05:00 today, so shows starting earlier get negative positions.
		return getSecondsOfBeginAfterTeleDateBegin(oneShow) * pixelsPerMinute / 60 * density;
	}

	private long getSecondsOfBeginAfterTeleDateBegin(Show oneShow) {
		return oneShow.getFrom() - getTimestampAtTeleDateBegin();
	}

	protected void handleImages(Canvas canvas, final Show oneShow, float drawStartX, float drawStartY, float drawEndY, Layout layout) {
		// draw the image
		final float imageMarginTop = 5 * density;
		final float imageMarginBottom = 5 * density;
		final float imageMarginLeft = 5 * density;
		final float imageMarginRight = 5 * density;
		// The image is used only if title height + image height + both margins is less than the
		// box height.
		if(layout.getHeight() + getImageHeight() * density + imageMarginTop + imageMarginBottom < drawEndY - drawStartY) {
			// only show image if it fits in show box
			if(showImages.containsKey(oneShow)) {
				Bitmap image = showImages.get(oneShow);
				// if we have the image in cache, draw it, if not, try to load and cache it
				Rect rect = new Rect((int)(drawStartX + imageMarginLeft), 
						(int)(drawStartY + layout.getHeight() + imageMarginTop),
						(int)(drawStartX + getColumnWidth() * density - imageMarginRight),
						(int)(drawStartY + layout.getHeight() + imageMarginTop + getImageHeight() * density));
				if(image != null) {
					canvas.drawBitmap(image, null, rect, null);
				}
			} else {
				// image was not in cache yet: load it in another thread
				AsyncTask<Show, Void, Bitmap> task = new AsyncTask<Show, Void, Bitmap>() {

					private Show show;

					@Override
					protected Bitmap doInBackground(Show... params) {
						// The show is kept in a field so onPostExecute can store the result under
						// the same key.
						this.show = params[0];
						try {
							// Show.getImage returns null when the image id is -1.
							return BitmapUtil.getInstance().getImageFromURL(getImageForShow(this.show));
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// A failed load stores null, so the show is not retried while its key
						// stays in the cache.
						return null;
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						// onPostExecute runs on the UI thread, the same thread as draw, so the
						// cache is only changed from there.
						showImages.put(this.show, result);
						// do not invalidate while scrolling, this only causes more UI lag
						if(!isMoving) {
							invalidate();
						}
					}
				};
				
				task.execute(oneShow);
				// put the dummy null here for now
				showImages.put(oneShow, null);
			}
		} else {
			// if we have the image in cache, but now the show box is too small to show the image, remove the image
			if(showImages.containsKey(oneShow)) {
				// Removing the entry lets a later, taller box trigger a fresh load.
				showImages.remove(oneShow);
			}
		}
	}

	private int getImageHeight() {
		// Three quarters of the column width in integer arithmetic, in dp before density scaling.
		return (getColumnWidth() * 3 / 4);
	}

	private void drawShowBox(Canvas canvas, Show oneShow, float drawStartX, float drawStartY, float drawEndX, float drawEndY) {
		if(oneShow.isLive()) {
			// live show has different color
			paint.setColor(getResources().getColor(R.color.epg_show_live));
		} else {
			// default color
			paint.setColor(getResources().getColor(R.color.epg_show));
		}
		
        // check if show box has been clicked
		if(checkIfClicked(drawStartX, drawStartY, drawEndX, drawEndY)) {
			clickX = 0;
			clickY = 0;
			
			paint.setColor(getResources().getColor(R.color.epg_show_active));
			this.listener.onTvShowInfoSelected(oneShow.getId());
		}
		
		// 1 dp border stroke.
		float strBoxWidth = 1 * density;
		
		canvas.drawRect(drawStartX, drawStartY, drawEndX, drawEndY, paint);

		paint.setStrokeWidth(strBoxWidth);
		if(oneShow.isLive()) {
			paint.setColor(getResources().getColor(R.color.epg_show_active_border_light));
		} else {
			paint.setColor(getResources().getColor(R.color.epg_show_border_light));
		}
		// Light top and left edges with dark right and bottom edges give the box a raised bevel.
		canvas.drawLine(drawStartX, drawStartY, drawEndX, drawStartY, paint);
		canvas.drawLine(drawStartX, drawStartY, drawStartX, drawEndY, paint);
		if(oneShow.isLive()) {
			paint.setColor(getResources().getColor(R.color.epg_show_active_border_dark));
		} else {
			paint.setColor(getResources().getColor(R.color.epg_show_border_dark));
		}
		canvas.drawLine(drawEndX, drawStartY, drawEndX, drawEndY, paint);
		canvas.drawLine(drawStartX, drawEndY, drawEndX, drawEndY, paint);
	}
	
	public boolean checkIfClicked(float drawStartX, float drawStartY, float drawEndX, float drawEndY) {
		// Because 0 means no click, a tap exactly on x or y 0 is ignored; box edges are excluded
		// by the strict comparisons.
		return clickX > 0 && clickY > 0
				&& clickX > drawStartX && clickX < drawEndX
				&& clickY > drawStartY && clickY < drawEndY;
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.tracker.addMovement(event);
		
		// Zeroing the velocity makes the next autoScrollTask frame stop the fling.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			velocityX = 0;
			velocityY = 0;
			clickX = 0;
			clickY = 0;
			
			downX = event.getX();
			downY = event.getY();
			
		} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			isMoving = true;
			
			// Example: upX -100, finger down at 300 and now at 250 gives an offset of -150.
			setCurrentPositionX((int)event.getX() - downX + upX);
			setCurrentPositionY((int)event.getY() - downY + upY);
			
			invalidate();
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			upX = currentPositionX; 
			upY = currentPositionY;
			
			// A gesture counts as a tap if it moved less than 10 px on both axes; the down point
			// becomes the click point.
			if(Math.abs(downX - event.getX()) < CLICK_TOLERANCE
					&& Math.abs(downY - event.getY()) < CLICK_TOLERANCE) {
				clickX = downX;
				clickY = downY;
				
				invalidate();
				
				isMoving = false;
			} else {
				startAutoScrolling();
			}
		}
		
		return true;
	}
	
	private void setCurrentPositionX(float posX) {
		// Keeps X between getMaxWidth and 0; if all columns fit on screen, getMaxWidth is positive
		// and X stays at 0.
		this.currentPositionX = Math.min(Math.max(getMaxWidth(), posX), 0);
		notifyScrollListener();
	}

	private void notifyScrollListener() {
		if(scrollListener != null) {
			for (ScrollListener listener : scrollListener) {
				listener.onScroll(currentPositionX, currentPositionY);
			}
		}
	}

	private float getMaxWidth() 
	{
		// Example: 10 channels, column width 100, density 2 and a 720 px view give -(10*108*2)+720
		// = -1440.
		return -channelsList.size() * (this.getColumnWidth() + BOX_MARGIN_Y) * density + getMeasuredWidth();
	}

	private void setCurrentPositionY(float posY) {
		// Clamped to 0 first and then to getMaxHeight, so a view taller than the day lets Y rise
		// to that positive bound.
		this.currentPositionY = Math.max(getMaxHeight(), Math.min(posY, 0));
		notifyScrollListener();
	}

	private float getMaxHeight() 
	{
		// full day of content minus the visible height
		return -(60 * pixelsPerMinute * 24) * density + getMeasuredHeight();
	}

	private void startAutoScrolling() 
	{
		// autoscroll speed here pixel/ms
		tracker.computeCurrentVelocity(1);

		velocityX = tracker.getXVelocity();
		velocityY = tracker.getYVelocity();
		
		// Removes any running fling so only one task chain posts frames.
		autoScrollHandler.removeCallbacks(autoScrollTask);
		autoScrollHandler.postDelayed(autoScrollTask, Math.round(1000f/FPS));
	}


	/**
	 * Scroll to one position in the current teledate in seconds after the tele date beginning time.
	 * 
	 * @param secondsAfterDayBegin
	 * @param center if set to true it will be in the center of the screen, otherwise at the top
	 */
	public void scrollToTime(int secondsAfterDayBegin, boolean center) {
		// Example: 3600 s at 4 px/min and density 2 gives -480; centering on a 1000 px view adds
		// 500, giving 20.
		float pos = -secondsAfterDayBegin * pixelsPerMinute / 60 * density;
		if(center) {
			pos += getMeasuredHeight()/2;
		}
		setCurrentPositionY(pos); 
		// Keeps upY in step so the next drag starts from the new position.
		upY = currentPositionY;
		
		invalidate();
	}
	
	/**
	 * Scroll to now in the current teledate.
	 * 
	 */
	public void scrollToNow() 
	{
		scrollToTime(DateTools.getSecondsAfterTeleDateBegin(), true);
	}
	private void scrollToNight() 
	{
		// 18 h after 05:00, which is 23:00.
		scrollToTime((24-6)*60*60, true);
	}
	private void scrollToEvening() {
		// 15 h after 05:00, which is 20:00.
		scrollToTime(15*60*60, true);
	}
	private void scrollToMidday() {
		// 7 h after 05:00, which is 12:00.
		scrollToTime((12-5)*60*60, true);
	}
	private void scrollToMorning() 
	{
		// Offset 0 puts 05:00 at the top instead of centering it.
		scrollToTime(0, false);
	}
	
	public interface ScrollListener {
		public void onScroll(float posX, float posY);
	}

	public void scrollToTimeString(String timeStr) 
	{
		// Any other string, including null, leaves the position unchanged.
		if("now".equals(timeStr)) {
			scrollToNow();
		} else if("morning".equals(timeStr)) {
			scrollToMorning();
		} else if("midday".equals(timeStr)) {
			scrollToMidday();
		} else if("evening".equals(timeStr)) {
			scrollToEvening();
		} else if("night".equals(timeStr)) {
			scrollToNight();
		}
	}

	/**
	 * Returns the image URL, or null when the show has no image id.
	 */
	public String getImageForShow(Show show) {
		return show.getImage();
	}

}
