/*
 * Bound service that owns a ChannelManager and forwards playback commands from clients to it,
 * showing a notification while sound plays. Clients reach it through LocalBinder. onCreate builds
 * the controller, and play, startPlayback and resumePlayback post the notification only when the
 * controller reports playback, while pausePlayback and stopPlayback remove it. Before Android O
 * the notification makes the service foreground and carries a STOP action that comes back through
 * onStartCommand; on O and later a NotificationHelper builds it. onDestroy clears every channel
 * and drops the controller.
 */
package com.mellabex.rainsound.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mellabex.rainsound.R;
import com.mellabex.rainsound.callback.IPlaybackListener;
import com.mellabex.rainsound.ui.activity.HomeActivity;
import com.mellabex.rainsound.utils.NotificationHelper;
import com.mellabex.rainsound.utils.Utils;

public class AudioService extends Service {

	public class LocalBinder extends Binder {
		/**
		 * Is a no-op while the controller is null, that is, before onCreate or after onDestroy.
		 */
		public void addPlaybackListener(final IPlaybackListener l) {
			if (AudioService.this.controller == null)
				return;
			AudioService.this.controller.setListener(l);
		}

		public AudioService getService() {
			return AudioService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	/**
	 * Methods other than addPlaybackListener use this without a null check, so they need onCreate
	 * to have run and onDestroy not yet.
	 */
	private ChannelManager controller;
	private NotificationHelper notificationHelper;
	/**
	 * Static, so the last built notification builder is shared across service instances.
	 */
	private static Notification.Builder notificationBuilder;

	public AudioService() {
		this.controller = null;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return this.binder;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// The application context is used so the channels do not hold on to the service itself.
		this.controller = new ChannelManager(getApplicationContext(), null);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// notificationHelper stays null below O; removeNotification checks for that.
			notificationHelper = new NotificationHelper(this);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Any start with an action, such as the STOP button's intent, is turned into a close
		// broadcast. The service neither stops itself nor changes playback here.
		if (intent != null && intent.getAction() != null) {
			Intent broadCastIntent = new Intent();
			broadCastIntent.setAction(Utils.closeActionName);
			sendBroadcast(broadCastIntent);
		}
		// START_STICKY asks the system to recreate the service after it is killed; the restart
		// intent may be null, which the check above allows for.
		return START_STICKY;
	}

	public void playItem(final AudioPlayList.PlayItem item) {
		this.controller.addChannel(item);
	}

	/**
	 * The notification is refreshed after the channel update, so it reflects whether anything is
	 * now playing.
	 */
	public void play(int playItemId, boolean delayed, final boolean useAudioPlayer) {
		this.controller.updateChannel(playItemId, delayed, useAudioPlayer);
		this.updateNotification();
		Log.w(this.getClass().getName(), "Start channel...!");
	}

	public void stopChannel(final int playItemId) {
		this.controller.removeChannel(playItemId);
	}

	public void setVolume(final float volume) {
		this.controller.setVolume(volume);
	}

	public void setVolumeRate(final float rate) {

		this.controller.setChannelVolume(rate);
	}

	public boolean selectItem(final int playItemId) {

		return this.controller.selectChannel(playItemId);
	}

	public void setRepeat(final int interval, final int delay) {

		this.controller.setChannelRepeat(interval, delay);
	}

	public void fadeOut(final int durationSecs) {

		this.controller.fadeOutAll(durationSecs);
	}

	private void updateNotification() {
		if (!this.controller.isPlaying())
			return;
		this.showForegroundNotification();
	}

	private void showForegroundNotification() {

		// On O and later this posts an ordinary notification with id 0 instead of calling
		// startForeground; removeNotification cancels it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder = notificationHelper.buildNotification(getString(R.string.app_name), getString(R.string.notification_details));
			notificationHelper.getNotificationManager().notify(0, notificationBuilder.build());
		} else {
			Intent notificationIntent = new Intent(this, HomeActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 and flags 0 mean a later call returns the same PendingIntent rather
			// than a distinct one.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			Intent imageIntent = new Intent(this, AudioService.class);
			imageIntent.setAction(Utils.closeActionName);
			PendingIntent stopPendingIntent = PendingIntent.getService(this, 0,
					imageIntent, 0);
			Resources res = getResources();

			android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(
					this);
			builder.setTicker("Playing...");
			builder.setSmallIcon(R.drawable.app);
			Bitmap icon = BitmapFactory.decodeResource(res,
					R.mipmap.ic_launcher);
			builder.setLargeIcon(icon);
			builder.setWhen(System.currentTimeMillis());

			String titleResourceName = "notification_title";
			String descResourceName = "notification_details";

			// Both strings are looked up by resource name at runtime; getText would fail if either
			// name were missing.
			int nTitleId = res.getIdentifier(titleResourceName, "string",
					this.getPackageName());
			int nDescId = res.getIdentifier(descResourceName, "string",
					this.getPackageName());

			CharSequence notificationTitle = res.getText(nTitleId);
			CharSequence notificationDesc = res.getText(nDescId);

			builder.setContentTitle(notificationTitle);
			builder.setContentText(notificationDesc);
			builder.setContentIntent(pendingIntent);

			builder.setDefaults(32);
			builder.setVisibility(Notification.VISIBILITY_PUBLIC);
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);

			builder.addAction(R.drawable.ic_media_stop, "STOP",
					stopPendingIntent);

			Notification notification = builder.build();

			// stopForeground(true) in removeNotification removes this notification.
			startForeground(1338, notification);
		}
	}

	public boolean isPlaying() {

		return this.controller.isPlaying();
	}

	/**
	 * As with startPlayback, the notification appears only if resuming actually left a channel
	 * playing.
	 */
	public void resumePlayback() {

		this.controller.resumeAll();
		this.updateNotification();
	}

	public void startPlayback(final boolean useAudioPlayer) {
		this.controller.startAllDelayed(useAudioPlayer);
		this.updateNotification();
	}

	public void pausePlayback() {
		this.controller.pauseAll();
		this.removeNotification();
	}

	public void stopPlayback() {

		this.controller.stopAll();
		this.removeNotification();
	}

	/**
	 * Removes what showForegroundNotification posted: the foreground notification before O, the
	 * ordinary one with id 0 on O and later.
	 */
	private void removeNotification() {
		this.stopForeground(true);
		if (notificationHelper != null)
			notificationHelper.getNotificationManager().cancel(0);
	}

	@Override
	public void onDestroy() {

		// The finally block nulls the controller even if clearing the channels throws.
		super.onDestroy();
		if (this.controller != null) {
			try {
				this.controller.clearChannels();
			} finally {
				this.controller = null;
			}
		}
	}

}
