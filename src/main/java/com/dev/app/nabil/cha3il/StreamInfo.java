/*
 * Immutable holder for the seven values UrlMetadataTask parses from a server's status line, with
 * one shared instance meaning no information.
 */
package com.dev.app.nabil.cha3il;

/** A live stream's server status: the fields of a SHOUTcast 7.html status line */
public class StreamInfo {

	/**
	 * Zero counts and a status of 0 mark this instance as offline, and its title is empty rather
	 * than null.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** != 0 when the stream is online */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	/**
	 * UrlMetadataTask passes the seventh field as it is, commas included, and that field is never
	 * null.
	 */
	private final String songTitle;

	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one "no info" value; callers compare with it by reference */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/** Never null */
	public String getSongTitle() {
		return songTitle;
	}
}
