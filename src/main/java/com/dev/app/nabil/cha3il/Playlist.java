/*
 * Holds an ordered track list with a current index and the playback and repeat modes, and moves
 * through the list either in list order or in a shuffled order made only when first needed. Two
 * nested builders feed it: PlaylistExpander turns a screen's parallel string arrays into a
 * Playlist, and PlaylistLoader writes a Playlist to a private JSON file and reads it back into a
 * new one. The comparisons isSameAs, hasSameTracks and matches let callers tell whether a loaded,
 * expanded or playing playlist is the one they already hold, and whether its state is the same.
 */
package com.dev.app.nabil.cha3il;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The tracks a screen shows and AudioService plays, with the current track and the play modes */
public class Playlist {

	public enum PlaybackMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum UpdateMode { AUTOMATIC }

	/** Why the playlist moves on: MANUAL always moves, TRACK_ENDED keeps a repeated track */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** The owning screen's class name: the same playlist keeps it across loads and expansions */
	public String id;
	public String name;
	/** The asset folder of the tracks: an asset opens as folder + "/" + uri */
	public String folder;
	public String description;
	public String category;
	public String author;
	public String language;
	public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Stored as given, not copied: build hands over the expander's list, and PlaylistLoader.save
	 * reads this field directly.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means no current track; setCurrentIndex stores any value without a range check, and
	 * getCurrentItem then gives null for an index outside the list.
	 */
	private int currentIndex = -1;
	/** The shuffled play order (indexes into items), made by shuffle() */
	private List<Integer> order;

	/**
	 * folder starts out equal to the name; PlaylistLoader.createPlaylist replaces it with the
	 * saved folder.
	 */
	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.folder = name;
		this.items = items;
	}

	/**
	 * True when the screen's arrays hold tracks, so the manager expands them into a saved playlist
	 */
	public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
		Resources res = context.getResources();
		// Only the file and type arrays are checked; the title and description arrays may still be
		// empty.
		return res.getStringArray(filesRes).length > 0 && res.getStringArray(trackTypesRes).length > 0;
	}

	/** Comparisons read the playlists themselves, so there is nothing to prepare */
	public static void checkState() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		// Out-of-range indexes, including -1, give null rather than throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even when currentIndex is -1 too.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matches with AudioItem.isSameAs, so among duplicates the first wins; -1 when nothing
			// matches.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing, so the loop ends with -1.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** A new random play order; the list itself keeps its order */
	public void shuffle() {
		// Starts from 0..size-1 and permutes it, so every track appears exactly once; three tracks
		// may give [2, 0, 1].
		order = sequence();
		Collections.shuffle(order);
	}

	private List<Integer> sequence() {
		List<Integer> sequence = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			sequence.add(i);
		}
		return sequence;
	}

	/**
	 * In SHUFFLE mode the stored order is reused, and a new one is made only when there is none or
	 * its size no longer matches the list after tracks were added or removed; in SEQUENTIAL mode
	 * the identity order is built anew, and any stored shuffle is kept for a later switch back.
	 */
	private List<Integer> playOrder() {
		if (playbackMode == PlaybackMode.SHUFFLE) {
			if (order == null || order.size() != items.size()) {
				shuffle();
			}
			return order;
		}
		return sequence();
	}

	/**
	 * Moves to the next track of the play order; past the end only ALL_TRACKS starts again. False
	 * when it stays
	 */
	public boolean next(AdvanceReason reason) {
		// An empty list has no order to move through, so the index stays as it is.
		if (items.isEmpty()) {
			return false;
		}
		// A track that ended under ONE_TRACK stays current so it plays again; a MANUAL skip falls
		// through and moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> sequence = playOrder();
		// indexOf gives -1 when nothing is current, so at becomes 0 and the first track of the
		// order is chosen. With the shuffle [2, 0, 1] and current 0, at is 2 and the next track is
		// 1.
		int at = sequence.indexOf(currentIndex) + 1;
		// Past the last position: with three tracks and at 3, OFF and ONE_TRACK return false and
		// leave the index unchanged, while ALL_TRACKS wraps to position 0.
		if (at >= sequence.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			at = 0;
		}
		currentIndex = sequence.get(at);
		return true;
	}

	/**
	 * Moves to the previous track of the play order; before the start only ALL_TRACKS wraps round
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> sequence = playOrder();
		// With nothing current, indexOf gives -1 and at becomes -2, so either the wrap or the
		// false result applies, just as at the first track.
		int at = sequence.indexOf(currentIndex) - 1;
		if (at < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			at = sequence.size() - 1;
		}
		currentIndex = sequence.get(at);
		return true;
	}

	/** The same playlist: the same owner id */
	public boolean isSameAs(Playlist other) {
		// A null id never matches, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same tracks in the same play order */
	public boolean hasSameTracks(Playlist other) {
		// Tracks are compared position by position with AudioItem.isSameAs, so the same tracks in
		// a different list order do not match.
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		// A shuffled order counts only in SHUFFLE mode. Sequential playlists, and shuffled ones
		// with no order made yet, compare on their tracks alone.
		return shuffledOrder() == null ? other.shuffledOrder() == null : shuffledOrder().equals(other.shuffledOrder());
	}

	private List<Integer> shuffledOrder() {
		return playbackMode == PlaybackMode.SHUFFLE ? order : null;
	}

	/** Exactly this playlist: the same one, with the same tracks and the same current track */
	public boolean matches(Object other) {
		if (other == this) {
			return true;
		}
		// Anything that is not a Playlist, including null, never matches.
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist p = (Playlist) other;
		// The cheap id and index checks run before the walk over every track.
		return isSameAs(p) && currentIndex == p.currentIndex && hasSameTracks(p);
	}

	/**
	 * Walks the files array and reads titles, descriptions and types at the same index, so each of
	 * them must be at least as long as files or an ArrayIndexOutOfBoundsException ends the build.
	 * Types are trimmed and upper-cased in the root locale before Enum.valueOf, so a name in any
	 * case with spaces around it still matches a constant, while an unknown name throws
	 * IllegalArgumentException.
	 */
	private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		List<AudioItem> list = new ArrayList<AudioItem>();
		for (int i = 0; i < files.length; i++) {
			list.add(new AudioItem(titles[i], descriptions[i], files[i],
					AudioItem.Type.valueOf(types[i].trim().toUpperCase(Locale.ROOT))));
		}
		return list;
	}

	/**
	 * Builds a playlist from the four string arrays of a screen (files, titles, descriptions, track
	 * types): in a screen from the resource ids (fromResources), in a playlist manager from the
	 * arrays (expand), which may be cancelled from another thread.
	 */
	public static class PlaylistExpander {

		/**
		 * Becomes the playlist's name and its initial folder in build.
		 */
		public String path;
		/**
		 * Becomes the playlist id, which isSameAs compares.
		 */
		public String ownerClassName;
		public UpdateMode updateMode;
		public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String category;
		public String author;
		public String language;

		/**
		 * Empty until fromResources or expand fills it; build hands this same list to the new
		 * Playlist.
		 */
		private List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * These flags are written by the expanding thread and read by others, hence volatile.
		 */
		private volatile boolean running;
		private volatile boolean done;
		private volatile boolean cancelled;

		/**
		 * Leaves the id and name null, so build gives a playlist with no id, which isSameAs never
		 * matches.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			ownerClassName = id;
			path = name;
		}

		public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int trackTypes) {
			Resources res = context.getResources();
			// Reads all four arrays at once on the calling thread, with no cancellation check.
			items = tracks(res.getStringArray(files), res.getStringArray(titles),
					res.getStringArray(descriptions), res.getStringArray(trackTypes));
			return this;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// running brackets the work so isRunning is true while the arrays are converted. A
			// cancel made before this point leaves items as they were, yet the expander still ends
			// as done.
			running = true;
			if (!cancelled) {
				items = tracks(files, titles, descriptions, trackTypes);
			}
			running = false;
			// done is never reset, so isPending stays false after one expand.
			done = true;
			return this;
		}

		/**
		 * Copies the modes and descriptive fields onto a new Playlist; currentIndex stays -1 and
		 * no shuffle order exists until one is needed.
		 */
		public Playlist build() {
			Playlist playlist = new Playlist(ownerClassName, path, items);
			playlist.playbackMode = playbackMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			playlist.language = language;
			return playlist;
		}

		public void cancel() {
			// Only expand reads this flag, once before converting, so a conversion already under
			// way still finishes.
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !running && !done;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's private files, with the time it was
	 * saved
	 */
	public static class PlaylistLoader {

		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Public, so a caller can set CANCELLED from another thread; once it is CANCELLED, finish
		 * leaves it unchanged.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** When the file was saved, in milliseconds since the epoch */
		public long timestamp;

		/**
		 * Set only by the constructor that takes a playlist, which save needs.
		 */
		private Playlist playlist;
		/**
		 * The parsed file from the last load, which createPlaylist reads later.
		 */
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		/**
		 * Every state change goes through here, so a cancel made meanwhile is never overwritten by
		 * RUNNING, DONE or FAILED.
		 */
		private void finish(LoadState result) {
			if (state != LoadState.CANCELLED) {
				state = result;
			}
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException, unreadable JSON leaves
		 * hasFailed()
		 */
		public void load(Context context, String filename) throws IOException {
			finish(LoadState.RUNNING);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				// Reads 8 KB at a time and stops early once cancelled; the partial text is still
				// parsed, but finish keeps the state CANCELLED whatever the outcome.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			} catch (IOException e) {
				// A read error marks FAILED and still propagates, and the finally block closes the
				// stream either way.
				finish(LoadState.FAILED);
				throw e;
			} finally {
				in.close();
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a numeric timestamp counts as unreadable and ends FAILED, just
				// like malformed JSON.
				timestamp = json.getLong("timestamp");
				finish(LoadState.DONE);
			} catch (JSONException e) {
				finish(LoadState.FAILED);
			}
		}

		/** The playlist read by load */
		public Playlist createPlaylist(Context context) {
			// Rebuilds from the JSON that load parsed, so load must have run first. A missing
			// required key (tracks, type, playbackMode, repeatMode, currentIndex) marks FAILED and
			// gives null, while title, description and uri fall back to an empty string and the
			// descriptive fields to null.
			try {
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					items.add(new AudioItem(t.optString("title"), t.optString("description"),
							t.optString("uri"), AudioItem.Type.valueOf(t.getString("type"))));
				}
				Playlist p = new Playlist(json.optString("id", null), json.optString("name", null), items);
				p.folder = json.optString("folder", null);
				p.description = json.optString("description", null);
				p.category = json.optString("category", null);
				p.author = json.optString("author", null);
				p.language = json.optString("language", null);
				p.playbackMode = PlaybackMode.valueOf(json.getString("playbackMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// The saved current track comes back as it was, so the reloaded playlist resumes
				// at the same index.
				p.currentIndex = json.getInt("currentIndex");
				return p;
			} catch (JSONException e) {
				finish(LoadState.FAILED);
				return null;
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time */
		public void save(Context context, String filename) throws IOException {
			// The keys written here are the ones createPlaylist reads, so a change on one side
			// needs the same change on the other.
			finish(LoadState.RUNNING);
			byte[] bytes;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("type", item.type.name()));
				}
				// Stamped before serialising, so the timestamp field and the file hold the same
				// value.
				timestamp = System.currentTimeMillis();
				bytes = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("name", playlist.name).put("folder", playlist.folder)
						.put("description", playlist.description).put("category", playlist.category)
						.put("author", playlist.author).put("language", playlist.language)
						.put("playbackMode", playlist.playbackMode.name())
						.put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("tracks", tracks)
						.toString().getBytes("UTF-8");
			} catch (JSONException e) {
				finish(LoadState.FAILED);
				// JSON errors are wrapped in IOException, so callers catch a single exception
				// type.
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any existing file of that name.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			// Reached only after the write and the close have succeeded.
			finish(LoadState.DONE);
		}
	}
}
