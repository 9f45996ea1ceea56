/*
 * Process-wide cache of two sections with two timestamped slots each, plus fifteen RecordedFile
 * entries built at class load. clearCache and storeCache use cacheA for section 0 and cacheB for
 * any other section, and ignore slots outside 0..1. clearCache empties a slot and sets its
 * timestamp to zero; storeCache fills it and stamps the current time.
 */
package app.ui;

import app.dvr.RecordedFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class CacheStore {
	public static final int count;
	public static final CacheSlot[] cacheA;
	public static final CacheSlot[] cacheB;

	// File cache
	/* recorded cached file */
	public static List entries;

	public static final HashMap byKey;

	public static void clearCache(int section, int slot) {
		CacheSlot target = null;
		if (slot > 1 || slot < 0) {
			return;
		}

		if (section == 0) {
			target = cacheA[slot];
		} else {
			target = cacheB[slot];
		}

		target.items = null;
		target.timestamp = 0;
	}

	public static void storeCache(int section, int slot, List items) {
		CacheSlot target = null;
		if (slot > 1 || slot < 0) {
			return;
		}

		if (section == 0) {
			target = cacheA[slot];
		} else {
			target = cacheB[slot];
		}

		target.items = items;
		target.timestamp = System.currentTimeMillis();
	}

	static {
		entries = new ArrayList();
		cacheA = new CacheSlot[]{new CacheSlot(new ArrayList()), new CacheSlot(new ArrayList())};
		cacheB = new CacheSlot[]{new CacheSlot(new ArrayList()), new CacheSlot(new ArrayList())};
		byKey = new HashMap();
		count = 15;
		// Adds count entries; equal ids would leave only the last one in byKey.
		for (int i = 1; i <= count; i++) {
			RecordedFile info = new RecordedFile();
			entries.add(info);
			byKey.put(info.id, info);
		}
	}

}
