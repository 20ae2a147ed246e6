/*
 * Callback that reports a cached file's new CacheItem state, keyed by the file name.
 */
package com.dev.app.nabil.cha3il;

public interface StatusListener {
	void setStatus(String fileName, CacheItem.CacheState status);
}
