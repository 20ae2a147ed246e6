package com.dev.app.nabil.cha3il;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/* Plays the current playlist; screens bind to it and send it their commands */
public class AudioService extends Service {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
