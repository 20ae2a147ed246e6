/*
 * Runs each request on the IntentService worker thread. It reads the track, the asset folder and
 * the sound kind from the intent extras, copies the audio into a new MediaStore entry and makes
 * that entry the system default for its kind. Any exception along the way is caught and reported
 * by broadcast instead of ending the service.
 */
package com.dev.app.nabil.cha3il;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4 of
 * RingtoneManager): copies it into the MediaStore, in the shared folder of that kind, and sets it.
 * Sends RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Every extra key and result action starts with this prefix.
	 */
	private static final String PREFIX = "com.dev.app.nabil.cha3il.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String result = PREFIX + "RINGTONE_SET";
		try {
			// A missing type extra means TYPE_RINGTONE.
			setSound((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
					intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
					intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
		} catch (Exception e) {
			result = PREFIX + "ERROR";
		}
		Intent done = new Intent(result);
		// The category is part of the intent, so a receiver's filter must list CATEGORY_DEFAULT as
		// well as the action for the broadcast to match.
		done.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		// Any type other than notification or alarm, ringtone included, goes to the ringtones
		// folder.
		String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
				: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The file name is the uri's last segment, so "sounds/bell.mp3" gives "bell.mp3".
		String name = Uri.parse(item.uri).getLastPathSegment();
		// A null or empty folder means the uri is already the full asset path, following the
		// folder + "/" + uri rule of Playlist.folder.
		String asset = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
		// Assets, http URLs and other uris each need their own opener; the stream is opened before
		// the MediaStore row is made.
		InputStream in = item.isAsset() ? getAssets().open(asset)
				: item.uri.startsWith("http") ? new URL(item.uri).openStream()
				: getContentResolver().openInputStream(Uri.parse(item.uri));

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// Only the flag that matches the type is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// From API 29 the MediaStore places the file by relative path. Before that, the absolute
		// path in the public folder goes in DATA, and that folder is created first.
		if (Build.VERSION.SDK_INT >= 29) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
		}
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// A failed insert gives a null uri, and the copy is then refused with an IOException,
		// which becomes the ERROR broadcast.
		OutputStream out = (uri != null) ? getContentResolver().openOutputStream(uri) : null;
		try {
			if (out == null) {
				throw new IOException("not added to the MediaStore: " + name);
			}
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Both streams are closed whether or not the copy succeeds.
			in.close();
			if (out != null) {
				out.close();
			}
		}
		// The default is set only after the full copy, so it never points at a partly written
		// file.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}
}
