/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * each chosen by an action string built from getActionPrefix(). Progress is kept both in the
 * volatile status field and in a private SharedPreferences file under key STATUS, and the static
 * getStatus, isLoading, isSaving and isExpanding read only that persisted copy. A finished load or
 * expansion is stored in the static currentPlaylist, which later EXPAND and SAVE requests work on,
 * so a playlist must be loaded or set before them. Results go out as local broadcasts:
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR carrying the
 * status name. A CANCEL request is acted on in onStartCommand, ahead of queued work, by setting
 * the cancelled flag and cancelling the active loader and expander.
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

public class Audio484708_PlaylistManager extends IntentService {

    /**
     * These four fields are volatile because onDestroy and onStartCommand use them on the main
     * thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Obtained in onCreate; every result and error broadcast in this class goes through this
     * in-process broadcaster.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives a single service instance; successful LOAD and EXPAND requests
     * replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Common prefix for action and broadcast names; with its trailing dot cut off it also names
     * the SharedPreferences file, giving com.dev.app.nabil.cha3il.Audio484708.PlaylistManager.
     */
    public static String getActionPrefix() {
    	return "com.dev.app.nabil.cha3il.Audio484708.PlaylistManager.";
    }

    public Audio484708_PlaylistManager() {
        super("Audio484708_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the status field, so any component with a context can
     * call it; it returns UNKNOWN until a STATUS key has been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus current_status = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs =
        		context.getSharedPreferences(
        				getActionPrefix().substring(0, (getActionPrefix().length() - 1)),
        				Context.MODE_PRIVATE);

    	if ((prefs != null) && (prefs.contains("STATUS"))) {
    		current_status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}

    	return current_status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
     * expansion.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus current_status = getStatus(context);

    	return ((current_status == PlaylistStatus.LOADING) ||
    			(current_status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus current_status = getStatus(context);

    	return ((current_status == PlaylistStatus.SAVING) ||
    			(current_status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus current_status = getStatus(context);

    	return (current_status == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the in-memory field and then writes the name with commit(), which is synchronous, so
     * a getStatus call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus new_status) {
    	status = new_status;

    	SharedPreferences prefs =
        		getSharedPreferences(
        				getActionPrefix().substring(0, (getActionPrefix().length() - 1)),
        				Context.MODE_PRIVATE);

    	if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", new_status.name());
				editor.commit();
			}
    	}
    }

    /**
     * Builds an explicit LOAD intent for this service; MAX_AGE_MILLISECS is 0, which loadPlaylist
     * treats as no age limit, whereas an intent without that extra gets a 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null,
        		context, Audio484708_PlaylistManager.class);

        loadIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    /**
     * Sends ERROR with the current status name, so receivers can tell which step failed; filename
     * and playlistId are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();

        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            errorIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Writes pl to filename through a PlaylistLoader wrapping it. A null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING and an ERROR broadcast with the filename,
     * while success sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist pl, String filename) {
        boolean error = false;

        if ((pl == null) || (filename == null) || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field, where onDestroy can see it, but onDestroy leaves it
            // alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent saveIntent = new Intent();

                    saveIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);


                    saveIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);

                    broadcaster.sendBroadcast(saveIntent);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the created playlist, or null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or unchanged after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return pl;
        }

        PlaylistStatus result = null;

        try {
            // The clock is read before loading, so the age is measured from the start of this
            // request.
            long long_current_millisec = System.currentTimeMillis();

            loader.load(this, filename);

            long loaded_millisec = loader.timestamp;
            long millisec_diff = long_current_millisec - loaded_millisec;

            // A cancel returns without a new status, so the status stays LOADING.
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.hasFailed()) {
                return pl;
            }
            // The age check is skipped when maxAgeMillisecs is 0 or less. Example: a limit of
            // 86,400,000 ms and a timestamp 90,000,000 ms old give STALE; a timestamp in the
            // future makes millisec_diff negative and is STALE as well.
            if ((maxAgeMillisecs > 0L) && ((millisec_diff < 0) || (millisec_diff > maxAgeMillisecs))) {
                result = PlaylistStatus.STALE;

                setStatus(result);
                return pl;
            }

            pl = loader.createPlaylist(this);

            result = PlaylistStatus.FRESH;
            setStatus(result);

            // AudioService is told of the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(pl);
            return pl;
        } catch (FileNotFoundException e) {
            result = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            result = PlaylistStatus.ERROR_LOADING;
            e.printStackTrace();
        }

        if (result != null) {
            setStatus(result);
        }

        return pl;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A save in progress is left running; otherwise a pending or running loader is marked
    	// CANCELLED.
    	if (status != PlaylistStatus.SAVING) {
    		if ((loader != null) && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    	}

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // an earlier request is still running on the worker thread; the intent is still passed to
        // super, and onHandleIntent then does nothing with it.
        if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
        	cancelled = true;

        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}

        	if (expander != null) {
        		expander.cancel();
        	}

        	stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted first, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME");
                // Without this extra the limit is 24*60*60*1000 = 86,400,000 ms; createLoadIntent
                // always passes 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel from any source wins, even if a playlist came back; the status
                    // becomes CANCELLED_LOADING and an ERROR broadcast is sent.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before broadcasting, so a receiver calling getCurrentPlaylist
                            // gets the new playlist.
                            currentPlaylist = pl;
                            broadcastIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.PLAYLIST_ID", pl.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND rebuilds currentPlaylist from four string-array resources named by id
                // extras; with no current playlist it ends in ERROR_EXPANDING and an ERROR
                // broadcast without an id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist pl = currentPlaylist;
                Playlist expanded = null;

                String orig_playlist_id = null;
                int files_res_id = 0;
                int titles_res_id = 0;
                int descriptions_res_id = 0;
                int track_types_res_id = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                if (pl != null) {
                    orig_playlist_id = pl.id;

                    files_res_id = intent.getIntExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILES_RES_ID", 0);
                    titles_res_id = intent.getIntExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptions_res_id = intent.getIntExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    track_types_res_id = intent.getIntExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME");

                    // An empty filename turns off the later save; a null one passes this check and
                    // is then rejected in savePlaylist with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        if (intent.getBooleanExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                            saveAfterExpanding = true;
                        }
                    }

                    // A cancel that came in earlier stops here, before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander takes only id and name, so description, category,
                            // author and language are copied from the current playlist below.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] track_types = res.getStringArray(track_types_res_id);

                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.description = pl.description;
                                currentExpander.category = pl.category;
                                currentExpander.author = pl.author;
                                currentExpander.language = pl.language;
                                expanded = currentExpander
                                		.expand(files, titles, descriptions, track_types)
                                		.build();
                            }
                        }
                    }
                    // Cancel is checked before the built playlist; a null result without a cancel
                    // gives ERROR_EXPANDING. The error broadcasts use the id captured before
                    // expansion.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig_playlist_id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist before it replaces
                        // currentPlaylist and PLAYLIST_EXPANDED is sent; any requested save
                        // happens after that broadcast.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expanded;
                            broadcastIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, orig_playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever currentPlaylist holds at this moment; savePlaylist sets
                // SAVING again and handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                Playlist pl = currentPlaylist;
                String filename = intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME");
                savePlaylist(pl, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

}
