/*
 * Callback for each state or progress change of a cached item, by its URI.
 */
package com.prinovan.manathiluruthivendum;

public interface AudioCacheListener {

	interface StatusListener {
		void onStatusChanged(String filename, CacheItem.ItemState state);
	}
}
