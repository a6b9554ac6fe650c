/*
 * Keeps play items in a map keyed by item id and remembers one selected id. addItem builds and
 * stores a PlayItem unless its id is taken. selectItem accepts only ids already present, and
 * getCurrentItem looks the selected id up again on each call. Items keep insertion order, which
 * getItemAt uses for positional access.
 */
package com.mellabex.rainsound.audio;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class AudioPlayList implements Serializable {

	private static final long serialVersionUID = -8165477928027840945L;

	/**
	 * LinkedHashMap keeps items in insertion order, which is the order getItemAt counts in.
	 */
	private LinkedHashMap<Integer, PlayItem> items = new LinkedHashMap<>();
	/**
	 * Holds a selected item id, not a position; -1 means nothing is selected.
	 */
	private int currentIndex = -1;

	public AudioPlayList() {

	}

	/**
	 * Only the items are removed; the selected id remains, so getCurrentItem returns null
	 * afterwards while hasCurrentItem may still be true.
	 */
	public void clear() {
		this.items.clear();
	}

	public boolean selectItem(int playItemId) {
		if (!this.items.containsKey(playItemId))
			return false;

		this.currentIndex = playItemId;
		return true;
	}

	public boolean hasCurrentItem() {
		return this.currentIndex != -1;
	}

	/**
	 * A duplicate id returns null and leaves the existing item unchanged; callers must check for
	 * null.
	 */
	public PlayItem addItem(int playItemId, int soundRId, boolean isLooping) {
		if (this.items.containsKey(playItemId))
			return null;

		PlayItem item = new PlayItem();
		item.resourceId = soundRId;
		item.id = playItemId;
		item.looping = isLooping;

		this.items.put(playItemId, item);
		return item;
	}

	public PlayItem getCurrentItem() {

		if (!this.hasCurrentItem())
			return null;

		PlayItem item = this.items.get(this.currentIndex);
		if (item == null)
			return null;

		return item;
	}

	public PlayItem getItem(int playItemId) {
		PlayItem item = this.items.get(playItemId);
		if (item == null)
			return null;

		return item;
	}

	/**
	 * Walks the entries in insertion order, so each call costs up to size steps. An index that is
	 * negative or not below size returns null.
	 */
	public PlayItem getItemAt(final int index) {

		int i = index;
		for (Map.Entry<Integer, PlayItem> entry : this.items.entrySet()) {
			if (i == 0)
				return entry.getValue();
			i--;
		}

		return null;
	}

	public int size() {
		return this.items.size();
	}

	public class PlayItem implements Serializable {

		private static final long serialVersionUID = 9078071118587276933L;

		public boolean randomStart = false;
		public int repeatCount = 0;
		public boolean randomDelay = false;
		public boolean delayed = false;
		public boolean looping = false;
		public int delay = 0;
		public int id = -1;
		public String title = "";
		public int resourceId = -1;
		public int groupId = -1;
		public String name = "";
		public int randomIds[] = null;
		public float rate = 0;
		public int startDelay = 0;

		public Object tag = null;

	}

}
