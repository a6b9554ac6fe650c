/*
 * Holds a volatile playback state code, starting at STOPPED, that OpenMXPlayer's decode thread
 * writes and other threads read.
 */
package com.mellabex.rainsound.audio.openmx;

public class PlayerState {

	public static final int PLAYING = 3;
	public static final int STOPPED = 4;

	public volatile int state = STOPPED;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public synchronized boolean isPlaying() {
		return (state == PLAYING);
	}
}
