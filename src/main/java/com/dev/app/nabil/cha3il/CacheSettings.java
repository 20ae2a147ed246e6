package com.dev.app.nabil.cha3il;

/* How the screens treat the audio cache */
public final class CacheSettings {

	/* Whether downloaded tracks are kept and played from the cache */
	static boolean cacheEnabled = true;
	/* Whether tracks queued for the cache are downloaded again when a screen opens */
	static boolean autoDownloadEnabled = true;

	private CacheSettings() {
	}

	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public static boolean isAutoDownloadEnabled() {
		return autoDownloadEnabled;
	}
}
