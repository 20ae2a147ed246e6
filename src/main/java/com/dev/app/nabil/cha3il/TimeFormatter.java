/*
 * One static formatter; Locale.US keeps the digits ASCII whatever the device language.
 */
package com.dev.app.nabil.cha3il;

import java.util.Locale;

/** Formats a player position or duration, in milliseconds as MediaPlayer gives them */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** m:ss, or h:mm:ss from an hour on: 75000 gives "1:15" */
	public static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			// 3723000 ms is 3723 s: 1 hour, 62 % 60 = 2 minutes and 3 seconds, giving "1:02:03".
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
