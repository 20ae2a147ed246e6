/*
 * Starts SetRingtoneService under Robolectric with an intent carrying an audio item, a folder and
 * a ringtone type, then reads the service's answer from a local broadcast. setSound registers a
 * receiver for the RINGTONE_SET and ERROR actions before it creates and starts the service. It
 * then idles the main looper until an answer arrives, and destroys the service. The test checks
 * that an item whose file does not exist gives ERROR and leaves no default alarm sound set.
 */
package com.dev.app.nabil.cha3il;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * This prefix is shared by the service's action and extra names. The receiver strips it, so
	 * setSound returns "RINGTONE_SET" or "ERROR".
	 */
	private static final String P = "com.dev.app.nabil.cha3il.SetRingtoneService.";
	private static final String FOLDER = "Audio484710/playlist_916103_532887_484710";

	private final Application app = RuntimeEnvironment.getApplication();

	/* Starts the service as a screen does and waits for its answer */
	private String setSound(AudioItem item, int type) throws Exception {
		// This is a one-element array so the anonymous receiver can write into it. It stays null
		// when no broadcast arrives, and setSound then returns null.
		final String[] answer = new String[1];
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For example, the action P + "ERROR" gives "ERROR".
				answer[0] = intent.getAction().substring(P.length());
			}
		}, filter);
		ServiceController<SetRingtoneService> service = Robolectric.buildService(SetRingtoneService.class,
				new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", FOLDER).putExtra(P + "RINGTONE_TYPE", type));
		// The service is started with flags 0 and start id 1.
		service.create().startCommand(0, 1);
		// The loop runs at most 1000 rounds of 10 ms, about ten seconds. Each round idles the main
		// looper so posted broadcasts are delivered, and the loop stops as soon as an answer is
		// set.
		for (int i = 0; i < 1000 && answer[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		service.destroy();
		return answer[0];
	}

	@Test
	public void aMissingFileIsAnError() throws Exception {
		// The uri points into the app's files folder at a file that this test never creates.
		AudioItem item = new AudioItem("Gone", "", new File(app.getFilesDir(), "gone.mp3").toURI().toString(), AudioItem.Type.FILE);
		assertEquals("ERROR", setSound(item, RingtoneManager.TYPE_ALARM));
		// After the error, no default alarm sound has been stored.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
