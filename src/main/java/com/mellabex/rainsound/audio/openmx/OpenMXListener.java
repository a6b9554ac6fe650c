/*
 * Callbacks that OpenMXPlayer posts through its Handler for prepare, finish, track info, progress
 * and errors.
 */
package com.mellabex.rainsound.audio.openmx;

public interface OpenMXListener {
	void onPrepared();

	void onFinished();

	void onTrackInfo(String mime, int samplerate, int channels, long duration);

	public void onProgress(int percent, long curPos, long duration);

	void onError(int code, String message);
}
