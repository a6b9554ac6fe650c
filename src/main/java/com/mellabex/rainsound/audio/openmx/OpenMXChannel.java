/*
 * Adapts OpenMXPlayer, a MediaCodec-based decoder, to the BaseChannel interface and receives the
 * player's callbacks as its OpenMXListener. The constructor sets looping, a partial wake lock and
 * the raw resource on the player before any start. Pause, resume and release map onto the player's
 * stop and start. Finish and error callbacks are forwarded to MediaPlayer-style listeners with a
 * null player.
 */
package com.mellabex.rainsound.audio.openmx;

import android.content.Context;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.PowerManager;
import android.util.Log;

import com.mellabex.rainsound.audio.BaseChannel;

public class OpenMXChannel extends BaseChannel implements OpenMXListener {

	private final int resId;
	private final Context context;
	private OpenMXPlayer player;
	private OnCompletionListener completionListener;
	private OnErrorListener errorListener;
	private float volume = 1f;

	public OpenMXChannel(Context ctx, int res, boolean loop) {
		context = ctx;
		resId = res;
		player = new OpenMXPlayer(this);
		player.setLooping(loop);
		player.initWakeLock(context, PowerManager.PARTIAL_WAKE_LOCK);
		player.setResource(context, resId);
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}

	@Override
	public void start() {
		player.start();
	}

	@Override
	public void pause() {
		// OpenMXPlayer.stop resets its seek position to zero, so a later resume starts the track
		// from the beginning.
		player.stop();
	}

	@Override
	public void resume() {
		player.start();
	}

	@Override
	public void release() {
		player.stop();
	}

	@Override
	public void setVolume(float value, float x) {
		volume = value;
		player.setVolume(volume);
	}

	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public void onProgress(int percent, long curPos, long length) {
	}

	@Override
	public void onFinished() {

		if (completionListener != null)
			completionListener.onCompletion(null);
	}

	@Override
	public void onTrackInfo(String mime, int samplerate, int channels,
			long duration) {
	}

	@Override
	public void onError(int error, String msg) {
		if (errorListener != null) {
			// A null player is passed, and the extra code is always 0.
			errorListener.onError(null, error, 0);
		}
		Log.e("OpenMXChannel", "OpenMXPlayer error resID" + resId
				+ ", reason code: " + error + " ErrorMessage: " + msg);
	}

	@Override
	public void onPrepared() {
	}

}
