/*
 * Plays one raw resource through Android MediaPlayer. For gapless looping it chains two players
 * with setNextMediaPlayer, found by reflection, and falls back to the player's own looping when
 * that method is missing. playerA is created on construction, playerB is created once A reports
 * prepared, and A is linked to B once B reports prepared. On each completion in chained mode, the
 * finished player is released and recreated, currentPlayer moves to the other player, and that
 * player is linked back to the fresh one. A non-looping completion or any error releases both
 * players.
 */
package com.mellabex.rainsound.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.PowerManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MediaPlayerChannel extends BaseChannel implements
		OnCompletionListener, OnErrorListener, OnPreparedListener {
	private final int resId;
	private final Context context;
	private OnCompletionListener completionListener;
	/**
	 * Position in milliseconds read at pause and sought to by resume.
	 */
	private int pausePosition = 0;
	/**
	 * Stays null when the lookup fails. It is only invoked while plainLooping is false.
	 */
	private Method setNextMethod;
	private boolean looping = false;
	private OnErrorListener errorListener;
	private MediaPlayer currentPlayer = null;
	// true when setNextMediaPlayer is unavailable and plain looping is used
	private boolean plainLooping = true;
	private MediaPlayer playerA = null;
	/**
	 * One-shot flags so the onPrepared setup for each player runs only the first time it is
	 * reported.
	 */
	private boolean waitingFirst = true;
	private MediaPlayer playerB = null;
	private boolean waitingSecond = true;
	/**
	 * Stored so players created later by createPlayer start at the current volume.
	 */
	private float volumeLeft = 0;
	private float volumeRight = 0;

	public MediaPlayerChannel(Context ctx, int res, boolean loop) {

		context = ctx;
		resId = res;
		looping = loop;
		// If the method is missing, plainLooping is set and looping falls back to
		// MediaPlayer.setLooping.
		try {
			setNextMethod = MediaPlayer.class.getMethod("setNextMediaPlayer",
					MediaPlayer.class);
			plainLooping = false;
		} catch (NoSuchMethodException e) {
			plainLooping = true;
		}
		initPlayers();

	}

	@Override
	public void setOnCompletionListener(
			MediaPlayer.OnCompletionListener listener) {
		completionListener = listener;
	}

	/**
	 * Makes the other player the one that starts when the given player ends. Any reflection
	 * failure is rethrown unchecked.
	 */
	private void linkNextPlayer(MediaPlayer player) {
		if (plainLooping)
			return;
		try {
			if (player == playerA)
				setNextMethod.invoke(playerA, playerB);
			if (player == playerB)
				setNextMethod.invoke(playerB, playerA);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Handles three cases: non-looping turns looping off, plain mode turns looping on, and chained
	 * mode links the next player. In chained mode the player's own looping is turned off so that
	 * completion fires and the chained player takes over.
	 */
	private void configureLooping(MediaPlayer player) {
		if (player == null)
			return;
		if (!looping) {
			player.setLooping(false);
			return;
		}
		if (plainLooping) {
			player.setLooping(true);
			return;
		}
		linkNextPlayer(player);
		player.setLooping(false);
	}

	private void releasePlayer(MediaPlayer player) {
		if (player != null) {
			player.stop();
			player.reset();
			player.release();
		}
	}

	private MediaPlayer createPlayer() {
		// create can return null. start, pause, resume, setVolume, isPlaying and configureLooping
		// all skip a null player.
		MediaPlayer player = MediaPlayer.create(context, resId);
		if (player != null) {
			// A partial wake lock keeps the CPU running while playback continues with the screen
			// off.
			player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setOnPreparedListener(this);
			player.setVolume(volumeLeft, volumeRight);
		}
		return player;
	}

	private void initPlayers() {
		playerA = createPlayer();
		currentPlayer = playerA;
	}

	@Override
	public void start() {
		if (currentPlayer != null)
			currentPlayer.start();
	}

	@Override
	public void pause() {
		if (currentPlayer != null) {
			currentPlayer.pause();
			// The position is read after pausing so it matches where playback stopped.
			pausePosition = currentPlayer.getCurrentPosition();
		}
	}

	@Override
	public void resume() {
		if (currentPlayer != null) {
			currentPlayer.seekTo(pausePosition);
			currentPlayer.start();
		}
	}

	@Override
	public void release() {
		// After this, currentPlayer is null, so start, pause and resume do nothing and isPlaying
		// returns false.
		releasePlayer(playerA);
		releasePlayer(playerB);
		playerA = null;
		playerB = null;
		currentPlayer = null;
		completionListener = null;
		errorListener = null;
		setNextMethod = null;
	}

	@Override
	public void setVolume(float volumeLeft, float volumeRight) {
		this.volumeLeft = volumeLeft;
		this.volumeRight = volumeRight;
		if (playerA != null)
			playerA.setVolume(this.volumeLeft, this.volumeRight);
		if (playerB != null)
			playerB.setVolume(this.volumeLeft, this.volumeRight);
	}

	@Override
	public boolean isPlaying() {
		if (currentPlayer != null) {
			return currentPlayer.isPlaying();
		}
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Example: when A finishes, B has already started as A's next player. currentPlayer
		// becomes B, A is released and recreated, and B is linked to the new A so the cycle
		// repeats.
		if (looping && !plainLooping) {
			if (mp == playerA) {
				currentPlayer = playerB;
				releasePlayer(playerA);
				playerA = createPlayer();
				configureLooping(playerB);
				Log.i("p1: Go next player", "OnComplited");
				return;
			}
			if (mp == playerB) {
				currentPlayer = playerA;
				releasePlayer(playerB);
				playerB = createPlayer();
				configureLooping(playerA);
				Log.i("p2: Go next player", "OnComplited");
				return;

			}
		}
		// Reached when looping is off or plain looping is used. The listener is told before
		// everything is released.
		if (completionListener != null)
			completionListener.onCompletion(mp);
		release();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The listener is copied first because release() clears errorListener.
		OnErrorListener listener = errorListener;
		release();
		Log.e("AudioChannel", "MediaPlayer error resID" + resId
				+ ", reason code: " + what + " extra code: " + extra);
		if (listener != null) {
			listener.onError(mp, what, extra);
		}
		// Returning true marks the error as handled, so MediaPlayer does not call the completion
		// listener afterwards.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// On A's first prepare, plain mode sets looping on A, while chained mode creates B to be
		// linked when it is ready.
		if (waitingFirst && mp == playerA) {
			if (looping) {
				if (plainLooping)
					configureLooping(playerA);
				else
					playerB = createPlayer();
			}
			waitingFirst = false;
		}
		if (waitingSecond && mp == playerB) {
			configureLooping(playerA);
			waitingSecond = false;
		}
	}

}
