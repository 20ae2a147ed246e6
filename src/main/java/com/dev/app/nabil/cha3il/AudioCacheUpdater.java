/*
 * Records a finished download in a cache map and saves it, one request at a time on the worker
 * thread. A registered map is changed in place, so screens holding it see the change at once and
 * its status listener is told of DOWNLOADED.
 */
package com.dev.app.nabil.cha3il;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache map file AUDIO_CACHE_FILENAME (the
 * registered map, else the file, else a new map), saves that file and answers SAVED or ERROR with
 * the request's extras. Started with startForegroundService, so it goes to the foreground.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.dev.app.sample.cha3il.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.dev.app.sample.cha3il.extra.KEY");
		String action = "com.dev.app.sample.cha3il.AudioCacheUpdater.broadcast.ERROR";
		try {
			// Lookup order is the registered map, then the saved file, then a new empty map; a map
			// made here is only written, never registered.
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null)
				map = AudioCacheMap.read(this, fileName);
			if (map == null)
				map = new AudioCacheMap(null);
			// Path first, then pinned, then status, so the listener's DOWNLOADED arrives with the
			// file name and pin already set; setDownloaded(true) deletes nothing.
			map.setPath(key, intent.getStringExtra("com.dev.app.sample.cha3il.extra.PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, fileName);
			action = "com.dev.app.sample.cha3il.AudioCacheUpdater.broadcast.SAVED";
		} catch (Exception e) {
			// a missing name or an unreadable or unwritable file: ERROR
		}
		final Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
