/*
 * Reposts one runnable to itself on the main looper, so the task first runs 500 ms after start and
 * then 500 ms after each run ends.
 */
package com.dev.app.nabil.cha3il;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start() and stop() */
public class BlinkTimer {

	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkTimer(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				// Rescheduled after the task runs, so a slow task stretches the period rather than
				// queueing runs.
				handler.postDelayed(this, PERIOD_MILLIS);
			}
		};
	}

	/** Starting a running timer changes nothing */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, PERIOD_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
