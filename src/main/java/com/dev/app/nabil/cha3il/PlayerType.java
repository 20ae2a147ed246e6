/*
 * One constant, which is the only answer PodcastPreferences.getPlayerType gives.
 */
package com.dev.app.nabil.cha3il;

/** How AudioService plays a track: streamed by its MediaPlayer */
public enum PlayerType {
	STREAM
}
