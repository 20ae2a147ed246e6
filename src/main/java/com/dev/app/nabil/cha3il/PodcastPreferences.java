/*
 * Static player settings; the player type is fixed and the context is ignored.
 */
package com.dev.app.nabil.cha3il;

import android.content.Context;

/** The screens' player settings */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The app has the one player, which streams */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
