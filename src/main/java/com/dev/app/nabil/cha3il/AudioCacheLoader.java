/*
 * Runs load requests one at a time on the IntentService's worker thread. The map read from disk is
 * handed to AudioCacheService, so the saver and screens can reach it by file name, and the outcome
 * goes out as a local broadcast.
 */
package com.dev.app.nabil.cha3il;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads the cache map file FILENAME from app-private storage, registers the map with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR, each with the
 * request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.dev.app.sample.cha3il.extra.FILENAME");
		// ERROR is the default, so any exception below leaves it in place.
		String action = "com.dev.app.sample.cha3il.AudioCacheLoader.broadcast.ERROR";
		try {
			final AudioCacheMap map = AudioCacheMap.read(this, fileName);
			if (map == null)
				action = "com.dev.app.sample.cha3il.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			else
			{
				AudioCacheService.putCacheMap(fileName, map);
				action = "com.dev.app.sample.cha3il.AudioCacheLoader.broadcast.LOADED";
			}
		} catch (Exception e) {
			// a missing name, an unreadable file or a malformed one: ERROR
		}
		// putExtras copies every extra of the request, so a receiver can match the reply to its
		// request by FILENAME.
		final Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
