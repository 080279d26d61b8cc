package com.zennoria;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;

/**
 * This is a fixed-size ring of bitmaps keyed by ID. Filling the last slot wraps around and drops
 * every earlier ID from the lookup map.
 */
public class BitmapCacher {
	private LinkedHashMap<String, Integer> mLocations;
	private int mLastIndex;
	private int mMaximum;
	private Bitmap[] mBitmaps;

	public BitmapCacher(int max) {
		mMaximum = max;
		mLastIndex = -1;
	}

	private int getIndex(String id) {
		// Performs a search for the specified bitmap ID
		// and returns the index that corresponds to the
		// location of its data in the array, if one
		// is found.
		int index = -1;
		if (mLocations != null) {
			Integer idx = mLocations.get(id);
			if (idx != null) index = idx;
		}
		
		return index;
	}

	public Bitmap get(String id) {
		// Fetches the specified bitmap from the cache.
		Bitmap value = null;
		int itemIndex = getIndex(id);
		if (itemIndex >= 0) {
			// A slot may hold a bitmap recycled by clear(true) or by other code. That counts as a
			// miss here, even though isCached still reports true.
			if (mBitmaps[itemIndex] != null && mBitmaps[itemIndex].isRecycled() == false) {
				value = mBitmaps[itemIndex];
			}
		}

		return value;
	}

	public boolean isCached(String id) {
		// Performs a search for the specified bitmap ID
		// and indicates whether its data is in the cache.
		
		return (getIndex(id) >= 0);
	}

	/**
	 * With a maximum of 3, adds use slots 0, 1 and 2. The fourth add reuses slot 0 with a fresh
	 * map, so only that newest ID can be found.
	 */
	private int nextIndex() {
		// Sequentially locate the position of the next
		// available array index.
		if (mLastIndex >= mMaximum - 1) {
			mLastIndex = 0;
			mLocations = new LinkedHashMap<String, Integer>();
		} else
			mLastIndex++;
		return mLastIndex;
	}

	private void createStorage() {
		// If the element map doesn't exist yet, create it.
		if (mLocations == null) {
			mLocations = new LinkedHashMap<String, Integer>();
			mBitmaps = new Bitmap[mMaximum];
			mLastIndex = -1;
		}
	}

	/**
	 * Adding an existing ID takes a new slot and repoints the ID. The old slot stays filled but
	 * can no longer be reached.
	 */
	public void add(String id, Bitmap bitmap) {
		// Adds the specified bitmap to the cache, marked
		// by the provided ID.
		createStorage();
		Integer i = nextIndex();
		this.mBitmaps[i] = bitmap;
		mLocations.put(id, i);
	}

	public void clear(boolean recycle) {
		if (mLocations != null) mLocations.clear();
		mLocations = null;
		if (recycle && mBitmaps != null) {
			for (int i = 0; i < mBitmaps.length; i++) {
				if (mBitmaps[i] != null) {
					mBitmaps[i].recycle();
				}
			}
		}
		mBitmaps = null;
		mLastIndex = -1;
	}

	public int count() {
		// Returns how many bitmaps this data structure contains
		if (mLocations == null)
			return 0;
		else
			return mLocations.size();
	}

}
