/*
 * Fixed answers with no stored setting behind them: both calls always return true.
 */
package com.dev.app.nabil.cha3il;

/** How the screens treat the audio cache */
public final class CacheSettings {

	private CacheSettings() {
	}

	/** Downloaded tracks are kept and played from the cache */
	public static boolean isCacheEnabled() {
		return true;
	}

	/** Tracks queued for the cache are downloaded again when a screen opens */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
