/*
 * A plain mutable record; AudioCacheMap creates, reads and saves it, and changes it only under the
 * map's lock.
 */
package com.dev.app.nabil.cha3il;

/**
 * One entry of an AudioCacheMap: the downloaded file's name in the map's directory, whether the
 * file is kept (pinned), the item's state and its saved playback position.
 */
public class CacheItem {

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED, READY, ERROR, CANCELLED }

	public String fileName;
	public boolean pinned;
	public CacheState state = CacheState.NONE;
	int progress;

	public static CacheItem empty()
	{
		// Always a new object, so changing it touches no other entry.
		return new CacheItem();
	}
}
