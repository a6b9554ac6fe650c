package com.mellabex.rainsound.audio;

import android.media.MediaPlayer;

/**
 * The player behind one AudioChannel: MediaPlayerChannel plays through MediaPlayer, OpenMXChannel
 * decodes to an AudioTrack.
 */
public abstract class BaseChannel {

	public abstract void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

	public abstract void start();

	public abstract void pause();

	public abstract void resume();

	public abstract void release();

	public abstract void setVolume(float volumeLeft, float volumeRight);

	public abstract boolean isPlaying();
}
