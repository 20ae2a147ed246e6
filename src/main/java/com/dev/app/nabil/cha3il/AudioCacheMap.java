/*
 * Every read or write of items happens on the map's lock, while listener calls and file deletion
 * run after the lock is released. Read-only lookups go through getItem, which never adds an entry;
 * setters go through item, which creates one.
 */
package com.dev.app.nabil.cha3il;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: track URI -> CacheItem, with the folder the downloads go to. Screens call in
 * from background threads, so the items are only touched under the map's lock. A status change is
 * told to statusListener; unpinning a downloaded file deletes it and tells deleteListener.
 * Saved as JSON in an app-private file (read, write).
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onFileDeleted(String fileName, String filePath, boolean status);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public DeleteListener deleteListener;
	public StatusListener statusListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(final DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * The caller must hold the map's lock; an unknown URI gets a new empty entry, so any setter on
	 * a new URI creates it.
	 */
	private CacheItem item(final String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
			items.put(uri, item = CacheItem.empty());
		return item;
	}

	/** Takes in the other map's entries; where both have a URI, the other's entry wins. */
	public synchronized void merge(final AudioCacheMap other)
	{
		// The other map is locked too, so its entries can't change while being copied; the
		// CacheItem objects are shared rather than copied, so a later change to one shows in both
		// maps.
		synchronized (other)
		{
			items.putAll(other.items);
		}
	}

	public synchronized void setProgress(final String uri, final int progress)
	{
		item(uri).progress = progress;
	}

	public void setStatus(final String uri, final CacheItem.CacheState status)
	{
		synchronized (this)
		{
			final CacheItem item = item(uri);
			// An unchanged status returns early, so the listener hears only real changes.
			if (item.state == status)
				return;
			item.state = status;
		}
		final StatusListener listener = statusListener;
		if (listener != null)
			listener.setStatus(uri, status);
	}

	public synchronized CacheItem.CacheState getStatus(final String uri)
	{
		return getItem(uri).state;
	}

	public void setDownloaded(final String uri, final boolean downloaded)
	{
		final String path;
		synchronized (this)
		{
			item(uri).pinned = downloaded;
			path = getPath(uri);
		}
		final File file = new File(path);
		final DeleteListener listener = deleteListener;
		// Only unpinning deletes, and only when the entry has a file name and that file exists;
		// pinning never touches the disk. Example: setDownloaded(u, false) for an entry with
		// fileName "a.mp3" deletes <dir>/a.mp3 and reports the result.
		if (!downloaded && path.length() > 0 && file.exists())
		{
			final boolean deleted = file.delete();
			if (listener != null)
				listener.onFileDeleted(uri, path, deleted);
		}
	}

	public synchronized boolean isCached(final String uri)
	{
		return getItem(uri).pinned;
	}

	public synchronized boolean hasEntry(final String uri)
	{
		return items.containsKey(uri);
	}

	/**
	 * The file of the entry for a URI, or of a CacheItem.fileName; "" for an entry with no file.
	 */
	public synchronized String getPath(final String key)
	{
		final CacheItem item = items.get(key);
		// A key with no entry is taken as a file name itself; a null or empty name gives "" rather
		// than the directory.
		final String name = (item != null) ? item.fileName : key;
		return (name == null || name.length() == 0) ? "" : new File(getDirectory(), name).getPath();
	}

	public synchronized void setPath(final String uri, final String path)
	{
		// Only the last path part is kept, so the file is always looked up in getDirectory,
		// wherever path pointed.
		item(uri).fileName = new File(path).getName();
	}

	/** The URI's hash keeps names apart; its last path segment keeps them readable. */
	public String createPath(final String uri)
	{
		final String segment = Uri.parse(uri).getLastPathSegment();
		// Example: a URI ending in /song.mp3 whose hashCode is 255 gives <dir>/ff-song.mp3; a URI
		// with no path segment gets only the hex hash.
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + (segment != null ? "-" + segment : "")).getPath();
	}

	/** The app's own folder on external storage, which needs no permission. */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
	}

	public synchronized CacheItem getItem(final String uri)
	{
		final CacheItem item = items.get(uri);
		// A missing URI gets a throwaway empty item, so getStatus and isCached answer NONE and
		// false without adding an entry.
		return (item != null) ? item : CacheItem.empty();
	}

	/** Null when the app-private file does not exist. */
	static AudioCacheMap read(final Context context, final String fileName) throws IOException, JSONException
	{
		final File file = context.getFileStreamPath(fileName);
		if (!file.exists())
			return null;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file))
		{
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, n);
		}
		final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		final AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); )
		{
			final String uri = keys.next();
			final JSONObject o = json.getJSONObject(uri);
			final CacheItem item = map.item(uri);
			// A missing state becomes NONE, and pinned and progress default to false and 0; an
			// unknown state name makes valueOf throw, which fails the whole read.
			item.fileName = o.optString("fileName", null);
			item.pinned = o.optBoolean("pinned");
			item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
			item.progress = o.optInt("progress");
		}
		return map;
	}

	synchronized void write(final Context context, final String fileName) throws IOException, JSONException
	{
		final JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> e : items.entrySet())
		{
			final CacheItem item = e.getValue();
			// state.name() is what read's valueOf expects; a null fileName drops that key from the
			// entry, and read's optString default gives null back.
			json.put(e.getKey(), new JSONObject().put("fileName", item.fileName).put("pinned", item.pinned).put("state", item.state.name()).put("progress", item.progress));
		}
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
		{
			out.write(json.toString().getBytes("UTF-8"));
		}
	}
}
