package com.dev.app.nabil.cha3il;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers the screens that bind it; keys are the tracks' URIs.
 */
public interface AudioCacheApi {
	void setCurrent(String fileName);
	void mergeCache(String fileName);
	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	boolean download(String fromUri);
	void cancelDownload(String fromUri);
	boolean deleteCached(String fromUri);
	boolean hasEntry(String fromUri);
	CacheItem getCacheItem(String fromUri);
	String getCachePath(String fromUri);
	void setPinned(String fromUri, boolean doPin);
	void setStatus(String fromUri, CacheItem.CacheState status);
	void setProgress2(String fromUri, int progress);
}
