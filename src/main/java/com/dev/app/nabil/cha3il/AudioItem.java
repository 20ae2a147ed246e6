/*
 * Carries one track between screens and AudioService, in a Parcel where needed. Two items count as
 * the same track when type, URI and title match; description, artist, album and year are ignored,
 * which is how AudioService tells that a PLAY is for the paused track.
 */
package com.dev.app.nabil.cha3il;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset under the playlist folder, a file by its URI, or a live stream
 */
public class AudioItem implements Parcelable {

	/** The kinds of track; a playlist's track types array names them ("asset", "file", "stream") */
	public enum Type {
		ASSET, FILE, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	/**
	 * A single shared instance, so empty() never allocates.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String title, String description, String uri, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/** The one item that stands for "no track" */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null and an item do not.
		return (a == b) || (a != null && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other) {
		// TextUtils.equals treats two nulls as equal, so items of one type with no URI and no
		// title compare equal.
		return other != null && type == other.type
			&& TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A file by URI can be downloaded into the cache; assets and live streams cannot */
	public boolean isDownloadable() {
		return type == Type.FILE;
	}

	/** Anything but an asset has a URI that others can open */
	public boolean hasShareableUri() {
		return type != Type.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		// type must not be null here, since name() would throw; createFromParcel reads the fields
		// back in exactly this order.
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
