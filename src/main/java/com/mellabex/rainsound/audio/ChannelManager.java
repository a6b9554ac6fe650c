/*
 * Keeps a map of audio channels keyed by play-item id and sends each playback command (start,
 * pause, resume, stop, fade, volume) to every channel in it. Most of these commands then recompute
 * a shared playing flag. A single selected id lets the volume-rate and repeat setters reach one
 * channel, with -1 meaning no selection. The master volume is stored so that channels added later
 * start at the same level.
 */
package com.mellabex.rainsound.audio;

import android.annotation.SuppressLint;
import android.content.Context;

import com.mellabex.rainsound.callback.IPlaybackListener;

import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class ChannelManager {

	public boolean enabled = true;

	private HashMap<Integer, AudioChannel> channels = new HashMap<Integer, AudioChannel>();
	private boolean playing = false;
	private IPlaybackListener listener = null;
	private final Context context;
	/**
	 * Holds -1 when nothing is selected. removeChannel resets it to -1 when the selected channel
	 * is removed.
	 */
	private int selectedChannel = -1;
	/**
	 * Master volume. setVolume pushes it to existing channels and addChannel gives it to new ones.
	 */
	private float volume = 0;

	public ChannelManager(Context ctx, IPlaybackListener playbackListener) {
		context = ctx;
		listener = playbackListener;
	}

	public void setListener(IPlaybackListener playbackListener) {
		listener = playbackListener;
	}

	public boolean isPlaying() {
		return playing;
	}

	/**
	 * Each channel is stopped through stopAll before the map is emptied, so no dropped channel
	 * keeps sounding.
	 */
	public void clearChannels() {
		stopAll();
		channels.clear();
	}

	/**
	 * An unknown id returns false and keeps the previous selection.
	 */
	public boolean selectChannel(int id) {
		if (!channels.containsKey(id)) {
			return false;
		}
		selectedChannel = id;
		return true;
	}

	public boolean hasSelection() {
		return selectedChannel != -1;
	}

	public void addChannel(AudioPlayList.PlayItem item) {
		// A duplicate id is ignored, so the existing channel keeps its settings and is not rebuilt
		// from the new item.
		if (!channels.containsKey(item.id)) {
			AudioChannel ch = new AudioChannel(context, item.resourceId,
					listener);
			ch.setVolumeRate(item.rate);
			// Without this step a channel added after setVolume would play at the default level
			// instead of the master volume.
			ch.setVolume(volume);
			ch.setRandomVolume(item.delayed);
			ch.repeatInterval = item.delay;
			ch.candidateIds = item.randomIds;
			ch.randomDelay = item.randomStart;
			ch.baseDelay = item.repeatCount;
			ch.useRandomIds = item.randomDelay;
			ch.startDelay = item.startDelay;
			channels.put(item.id, ch);
		}
	}

	public void removeChannel(int id) {
		if (channels.containsKey(id)) {
			// The selection is cleared first so hasSelection stops reporting a channel that is no
			// longer in the map.
			if (selectedChannel == id)
				selectedChannel = -1;
			AudioChannel ch = channels.remove(id);
			ch.stop();
			updatePlaying();
		}
	}

	/**
	 * Sets playing to true if any channel reports playing and stops at the first one that does. An
	 * empty map gives false. Example: with three channels where only the second plays, two checks
	 * are made and the result is true.
	 */
	private void updatePlaying() {
		playing = false;
		for (Integer key : channels.keySet()) {
			playing = channels.get(key).isPlaying();
			if (playing)
				break;
		}
	}

	public void startAllDelayed(boolean useAudioPlayer) {

		for (Integer key : channels.keySet()) {
			channels.get(key).startDelayed(useAudioPlayer);
		}
		updatePlaying();
	}

	public void updateChannel(int id, boolean delayed, boolean useAudioPlayer) {
		// An id not in the map does nothing and leaves the playing flag as it was.
		if (!channels.isEmpty() && channels.containsKey(id)) {
			if (delayed)
				channels.get(id).startDelayed(useAudioPlayer);
			else
				channels.get(id).start(useAudioPlayer);
			updatePlaying();
		}
	}

	public void resumeAll() {
		for (Integer key : channels.keySet()) {
			channels.get(key).resume();
		}
		updatePlaying();
	}

	public void stopAll() {
		for (Integer key : channels.keySet()) {
			channels.get(key).stop();
		}
		updatePlaying();
	}

	public void pauseAll() {
		for (Integer key : channels.keySet()) {
			channels.get(key).pause();
		}
		updatePlaying();
	}

	public void setChannelVolume(float rate) {
		if (hasSelection()) {
			AudioChannel channel = channels.get(selectedChannel);
			if (channel != null) {
				channel.setVolumeRate(rate);
			}
		}
	}

	public void setChannelRepeat(int interval, int delay) {
		if (hasSelection()) {
			AudioChannel channel = channels.get(selectedChannel);
			if (channel != null) {
				channel.setRepeat(interval, delay);
			}
		}
	}

	/**
	 * Unlike the other bulk commands, this one does not recompute the playing flag.
	 */
	public void setVolume(float value) {
		volume = value;
		for (Integer key : channels.keySet()) {
			channels.get(key).setVolume(volume);
		}
	}

	public void fadeOutAll(int durationSecs) {
		for (Integer key : channels.keySet()) {
			channels.get(key).fadeOut(durationSecs);
		}
		updatePlaying();
	}
}
