/*
 * Saves a registered map and reports the result; no map is made here, so a FILENAME with no
 * registered map gives ERROR without touching the disk.
 */
package com.dev.app.nabil.cha3il;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that app-private file and
 * answers SAVED or ERROR with FILENAME. Started with startForegroundService, so it goes to the
 * foreground on the service's "audio_cache" channel while it runs.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// startForeground must follow soon after startForegroundService; calling it in
		// onStartCommand runs it on the main thread before the intent is queued. Id 1 keeps this
		// notification apart from AudioCacheUpdater's id 2.
		startForeground(1, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.dev.app.sample.cha3il.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String action = "com.dev.app.sample.cha3il.AudioCacheSaver.broadcast.ERROR";
		if (map != null)
		{
			try {
				map.write(this, fileName);
				action = "com.dev.app.sample.cha3il.AudioCacheSaver.broadcast.SAVED";
			} catch (Exception e) {
				// the file can't be written: ERROR
			}
		}
		final Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.dev.app.sample.cha3il.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
