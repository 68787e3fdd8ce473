/*
 * Posts system notifications about shows. newInstance wraps the data in an AsyncTask. show runs
 * it: the background step downloads a thumbnail by putting imageId into the thumb URL template. On
 * the UI thread the task then builds a notification whose tap opens MainActivity with the channel
 * id as an extra, and posts it under an id derived from the show id. Posted ids are recorded in a
 * static set and removed by hide. The notification manager is fetched once, when the class loads.
 */
package ch.sydelin.tvplus.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import ch.sydelin.tvplus.MainActivity;
import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.CylatraApp;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class NotificationFactory {
	public static final String CHANNEL_ID = "channel_id";
	
	/**
	 * Holds the ids posted through notify that hide has not yet removed.
	 */
	private static final Set<Integer> notifiedSet = new HashSet<Integer>();
	private static final NotificationManager myNotificationManager = (NotificationManager) CylatraApp.getCtx().getSystemService(Context.NOTIFICATION_SERVICE);
	
	private synchronized static void notify(int id, android.app.Notification notification) {
		myNotificationManager.notify(id, notification);
		notifiedSet.add(id);
	}

	public synchronized void hide(int id) {
		myNotificationManager.cancel(id);
		notifiedSet.remove(id);
	}

	/**
	 * notificationId becomes the task's showId, from which the posted notification id is computed.
	 */
	public synchronized final static Notification newInstance(String title, String msg, long notificationId, long channelId, String imageId) {
		return (new NotificationFactory()).new Notification(title, msg, notificationId, channelId, imageId);
	}
	
	public class Notification extends AsyncTask<Void, Void, Bitmap> {
		private String title = null;
		private String msg = null;
		private String imageId = "";
		private long showId = 0;
		private long channelId = 0;

		public Notification(String title, String msg, long showId, long channelId, String imageId) {
			this.title = title;
			this.msg = msg;
			this.showId = showId;
			this.channelId = channelId;
			this.imageId = imageId;
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bmp = null; 
			try {
				String imgUrl = BmpUtils.getImageUrl(false); // use thumb image
				// The template's %@ placeholder is replaced by the image id.
				imgUrl = imgUrl.replace("%@", imageId);
				
				InputStream in = (InputStream)new URL(imgUrl).getContent();
				bmp = BitmapFactory.decodeStream(in);
				in.close();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}

			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			super.onPostExecute(bmp);
			
			displayNotification(bmp);
		}

		protected void displayNotification(Bitmap bmp) {
			Context ctx = CylatraApp.getCtx();
			
			NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(ctx);

			mBuilder.setContentTitle(title);
			mBuilder.setContentText(msg);
			mBuilder.setSmallIcon(R.drawable.app_icon);
			
			mBuilder.setLargeIcon(bmp);
			
			Intent resultIntent = new Intent(ctx, MainActivity.class);
			resultIntent.putExtra(CHANNEL_ID, channelId);
			resultIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			// The request code is the channel id cast to int. With FLAG_UPDATE_CURRENT, a later
			// notification for the same channel reuses the same pending intent and overwrites its
			// extras.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(
					ctx, (int) channelId, resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			
			android.app.Notification notification = mBuilder.build();
			// Auto-cancel removes the notification when tapped; insistent repeats its sound until
			// it is cancelled or opened.
			notification.flags = android.app.Notification.FLAG_AUTO_CANCEL | android.app.Notification.FLAG_INSISTENT; 
			NotificationFactory.notify(getId(), notification);
		}

		public void show() {
			// An AsyncTask can execute only once, so calling show twice on one instance throws
			// IllegalStateException.
			this.execute();
		}

		private int getId() {
			// Folds a long id into the int range: showId 2147483650 gives 2147483650 % 2147483647
			// = 3. A negative showId gives a negative id.
			return (int) (showId % Integer.MAX_VALUE);
		}
	}
}
