/*
 * Plain mutable holder that readTags fills and the track-info listeners read.
 */
package com.dev.app.nabil.cha3il;

/** Tags of a track's file; a field is null when the file has no such tag */
public class TrackInfo {

	public String title;
	public String artist;
	public String album;
	public String year;
}
