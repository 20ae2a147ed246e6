/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to local receivers through LocalBroadcastManager. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll progress through the static readStatus helpers. The static currentPlaylist links the
 * actions: a successful load or expand stores its result there, and later expand and save requests
 * read it, so a load must come before an expand or a save. Cancel requests are caught in
 * onStartCommand on the main thread, so they take effect while earlier work is still queued or
 * running.
 */
package com.dev.app.nabil.cha3il;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio484714_PlaylistManager extends IntentService {
	
	// service actions
	private static final String PREFIX = "com.dev.app.nabil.cha3il.Audio484714.PlaylistManager.";
	/**
	 * SharedPreferences file that holds the single "STATUS" key written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.dev.app.nabil.cha3il.Audio484714.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// service broadcast actions, sent through the LocalBroadcastManager
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// service extras
	private static final String EXTRA_PREFIX = "com.dev.app.nabil.cha3il.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// service constants
	private static final long DEFAULT_MAX_AGE_MILLISECS = (1000L * 60 * 60 * 24);
	
	/**
	 * Static so the playlist outlives one service instance, since the IntentService stops itself
	 * once its queue is empty; other classes reach it through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio484714_PlaylistManager() {
        super(Audio484714_PlaylistManager.class.getSimpleName());
    }

    /**
     * Constructor for the intent that tells the PlaylistManager to load the specified playlist file.
     * 
     * @param context - context used to build the intent
     * @param fileName - name of the file to load
     */
    static Intent createLoadIntent(Context context, String fileName) {
    	Intent result = new Intent(ACTION_LOAD, null, context, Audio484714_PlaylistManager.class);
    	result.putExtra(EXTRA_FILENAME, fileName);
    	// A max age of 0 turns off the freshness check in loadPlaylist, so a file loaded through
    	// this intent is never reported as stale.
    	result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return result;
    }
    
	/**
	 * Creates a {@link Playlist.PlaylistLoader} and reads a locally-stored playlist file with it.
	 * 
	 * @param fileName - filename of the playlist file to be read
	 * @param maxAge - age, in milliseconds, up to which the playlist is considered to be 'fresh'
	 * @return the playlist read, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load starts, so the age compares the file's
				// timestamp with the moment of the request rather than with the end of the read.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				boolean aborted = playlistLoader.isCancelled();
				boolean failed = playlistLoader.hasFailed();
				if (!aborted && !failed) {
					// a playlist older than maxAge is reported as stale
					long age = now - playlistLoader.timestamp;
					// With the 24-hour default (86,400,000 ms), a timestamp two days old gives an
					// age of 172,800,000 and is stale; a timestamp later than now gives a negative
					// age and is also stale.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, but currentPlaylist is only set later
					// in onHandleIntent, and only when no cancel has been seen.
					AudioService.onPlaylistLoaded(result);
				} else if (!aborted) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
		return result;
	}

	/**
	 * @return a PlaylistManager constant that indicates the current status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Works from any ContextWrapper, so activities and other services can read the status
		// without binding to this service; returns UNKNOWN when no status has been stored yet.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * Saves the given playlist using the filename specified
	 * 
	 * @param playlist - playlist to be saved
	 * @param fileName - filename to save it under
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to the ERROR_SAVING report below.
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
		        broadcastManager.sendBroadcast(broadcast);
	            // The early return keeps a successful save from reaching the error report that a
	            // failed or rejected save falls through to.
	            return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", value.name());
				prefsEditor.commit();
			}
		}
	}
	
    private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it stands, so callers must call setStatus before
		// broadcastError for the broadcast to carry the new status.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING)
    			|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING)
    			|| (status == PlaylistStatus.EXPANDING));
	}
	
    @Override 
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
    public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not mark a write
		// in progress as cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((playlistExpander != null)
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String currentFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Intents without this extra use the 24-hour default; createLoadIntent always sends 0,
			// which turns the check off.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			Playlist playlist = null;
			if ((currentFilename == null) || ("".equals(currentFilename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(currentFilename, null);
			} else {
				playlist = loadPlaylist(currentFilename, maxAge);
				// The cancelled flag and the loader and expander states are all checked, because a
				// cancel can arrive through onStartCommand at any point during loadPlaylist.
				if (cancelled
						|| ((playlistLoader != null) && (playlistLoader.isCancelled()))
						|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(currentFilename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        // currentPlaylist is set before its id is read for the broadcast, so
				        // receivers of the loaded broadcast find the same playlist through
				        // getCurrentPlaylist.
				        currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, currentFilename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
				        broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is the one loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, currentFilename);
			        broadcastManager.sendBroadcast(broadcast);
				    return;
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist left by an earlier load or expand; without one, the
			// outer else reports ERROR_EXPANDING with no playlist id.
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				String currentPlaylistId = playlist.id;
				// The caller must supply all four array resource ids; each defaults to 0 when
				// absent, and 0 is not a valid resource id.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename (null) still passes the empty-string test; savePlaylist then
				// rejects it and reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(fileName) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander takes the source playlist's description, category,
							// author and language.
							playlistExpander.description = playlist.description;
							playlistExpander.category = playlist.category;
							playlistExpander.author = playlist.author;
							playlistExpander.language = playlist.language;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during expand() is checked before the result is used, so a
				// partly expanded playlist is never published.
				if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist;
					// currentPlaylist is replaced by the expanded one just below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
				        broadcastManager.sendBroadcast(broadcast);
					}
					// When saving follows, the final status becomes SAVED or ERROR_SAVING, and
					// receivers get a saved or error broadcast after the expanded one.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
						return;
					}
				} else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else {
		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again itself; setting it here as well marks the save as
			// started before the filename is read.
			setStatus(PlaylistStatus.SAVING);
			String currentFilename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, currentFilename);
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a running loader or expander at once instead of waiting behind it in the queue.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// The cancel intent is still passed to super and queued; when onHandleIntent reaches
			// it, that method does nothing with it.
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}

}
