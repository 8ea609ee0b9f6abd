/*
 * Builds the notifications posted by both receivers: a big-picture one from Jelly Bean on and a
 * custom-view one before it. Both share one RemoteViews layout, which generalContentView fills
 * from the cover cached on disk. Every tap target is a PendingIntent to LaunchActivity carrying
 * the wid under NOTIFICATION_EXTRA and an action constant under NOTIFICATION_ACTION_KEY. show
 * decides which thread runs the build, because the big-picture path waits on a network read.
 */
package com.belvilor.android.general_women.components;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.image.ImageCache;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.ui.LaunchActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class NotificationHelp {

	public static final String NOTIFICATION_EXTRA = "notification_extra";

	public static final String NOTIFICATION_ACTION_KEY = "notification_action_key";

	public static final String ACTION_PLAY = "ac_play";

	public static final String ACTION_OFFLINE = "ac_offline";

	public static final String ACTION_SAVE = "ac_save";

	/**
	 * Incremented for each PendingIntent so each gets its own request code. The intents differ
	 * only in extras, so with a shared code FLAG_UPDATE_CURRENT would merge them into one
	 * PendingIntent and rewrite the others' extras.
	 */
	public static int REQUEST_CODE = 0;

	private static PendingIntent getPendingIntent(Video video, String actionType) {
		Intent intent = new Intent();
		intent.setClass(Application.getInstance(), LaunchActivity.class);
		intent.putExtra(NOTIFICATION_EXTRA, video.wid);
		intent.putExtra(NOTIFICATION_ACTION_KEY, actionType);
		return PendingIntent.getActivity(Application.getInstance(), REQUEST_CODE++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Runs show, which builds and shows a notification, for a receiver. From Jelly Bean on that is
	 * the big view, which waits for its cover from the network: show then runs on a worker thread,
	 * not the main one, and the receiver's broadcast stays open until it ends.
	 */
	public static void show(BroadcastReceiver receiver, final Runnable show) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			show.run();
			return;
		}
		// goAsync keeps the broadcast alive after onReceive returns, and the worker calls finish
		// once show has run.
		final BroadcastReceiver.PendingResult result = receiver.goAsync();
		new Thread(new Runnable() {
			@Override
			public void run() {
				show.run();
				result.finish();
			}
		}).start();
	}

	/**
	 * Waits for the cover from the network: callers run it off the main thread (see show).
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static Notification getBigViewNotification(final Context context, final Video video) {
		final Notification.Builder builder = new Notification.Builder(context);
		try {
			// The builder is filled on a second thread that this one joins, so the call returns
			// only after the cover URL has been read or has failed. An interrupt during join is
			// caught, and the builder is built with whatever was set.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					builder.setSmallIcon(R.drawable.ic_icon);
					builder.setTicker(context.getResources().getString(R.string.app_name));
					builder.setContentTitle(video.title);
					builder.setAutoCancel(true);

					builder.setContent(generalContentView(context, video));

					Bitmap videoBitmap = null;
					try {
						// On an IOException the stack trace is printed and the notification goes
						// out without the big-picture style; a stream BitmapFactory cannot decode
						// gives null with the same result.
						InputStream in = (InputStream) new URL(video.bigImgUrl).getContent();
						videoBitmap = BitmapFactory.decodeStream(in);
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (videoBitmap != null) {
						builder.setStyle(new Notification.BigPictureStyle().bigPicture(videoBitmap));
					}

					// Play is always offered. The second action is save when
					// FileHelper.downloadOfflineVideo returns true for the wid, and offline
					// otherwise.
					builder.addAction(R.drawable.ic_push_play, "立即观看", getPendingIntent(video, ACTION_PLAY));
					if (FileHelper.downloadOfflineVideo(video.wid)) {
						builder.addAction(R.drawable.ic_push_archive, "保留到下载", getPendingIntent(video, ACTION_SAVE));
					} else {
						builder.addAction(R.drawable.ic_push_offline, "离线看", getPendingIntent(video, ACTION_OFFLINE));
					}
				}});
			t.start();
			t.join();
		}catch (Exception ex){
			ex.printStackTrace();
		}

		Notification notification = builder.build();
		notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
		// Tapping the body opens play, like the first action; sound and lights use the system
		// defaults.
		notification.contentIntent = NotificationHelp.getPendingIntent(video, NotificationHelp.ACTION_PLAY);
		return notification;
	}

	public static Notification getCustomNotification(final Context context, final Video video) {
		// This path sets fields directly, uses FLAG_AUTO_CANCEL for auto-cancel and adds no action
		// buttons.
		Notification notification = new Notification(R.drawable.ic_icon, context.getResources()
				.getString(R.string.app_name), System.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.contentView = generalContentView(context, video);
		notification.contentIntent = getPendingIntent(video, ACTION_PLAY);
		return notification;
	}

	private static RemoteViews generalContentView(Context context, Video video) {
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.include_notification);
		// Reads the same cache file that LatestVideoTipReceiver checks. If the file is missing or
		// unreadable, decodeFile gives null and the image view gets null.
		File img = new File(FileHelper.getImagesDir(), ImageCache.hashKeyForDisk(ImageUtil.getImgUrl(video)) + ".0");
		Bitmap bmp = BitmapFactory.decodeFile(img.getPath());
		contentView.setImageViewBitmap(R.id.notification_image, bmp);
		contentView.setTextViewText(R.id.notification_title, context.getResources().getText(R.string.app_name));
		contentView.setTextViewText(R.id.notification_text, video.title);

		// The cached marker is only made visible here; otherwise it keeps the layout's own
		// visibility.
		if (FileHelper.downloadVideo(video.wid)) {
			contentView.setViewVisibility(R.id.notification_cached, View.VISIBLE);
		}

		return contentView;
	}
}
