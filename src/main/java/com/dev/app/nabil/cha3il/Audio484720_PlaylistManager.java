/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks a branch by action: LOAD
 * reads a file through loadPlaylist, EXPAND builds a new playlist from the static currentPlaylist
 * plus four string-array resources, and SAVE writes currentPlaylist through savePlaylist. Each
 * step records a PlaylistStatus through setStatus, which also persists it to SharedPreferences so
 * that other components can query it with readStatus and the isLoading, isExpanding and isSaving
 * helpers. CANCEL is acted on in onStartCommand on the main thread, setting the cancelled flag and
 * cancelling any live loader or expander; the worker checks that flag at set points.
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

/**
 * An {@link IntentService} subclass for handling loading, expanding and saving playlists.
 */
public class Audio484720_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read in onDestroy, hence volatile; setStatus keeps it in
     * step with the persisted copy, and error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load or save; onStartCommand and onDestroy set its state to CANCELLED from
     * the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a service instance; a successful LOAD or EXPAND replaces it, and
     * EXPAND and SAVE start from it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL in onStartCommand; the LOAD branch checks it after loading and the
     * EXPAND branch checks it before reading resources.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    // Create a request to load a playlist.
    static Intent createLoadIntent(Context context, String filename) {
        // The action matches the LOAD branch in onHandleIntent, and the filename must be non-empty
        // or that branch reports ERROR_LOADING.
        Intent intent = new Intent("com.dev.app.nabil.cha3il.Audio484720.PlaylistManager.action.LOAD", null, context,
                Audio484720_PlaylistManager.class);
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
        // onHandleIntent would default to one day.
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Load a playlist file and return the object equivalent.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        long now;

        // A new loader per call, stored in the field so that a CANCEL arriving during load() marks
        // this loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Age is measured from before the load starts; e.g. timestamp 0, now 90,000,000
                // and max 86,400,000 gives age 90,000,000, so the result is STALE and null, and a
                // timestamp later than now is also STALE.
                now = System.currentTimeMillis();
                // FileNotFoundException is an IOException, so it must be caught first to map to
                // NOT_FOUND rather than ERROR_LOADING.
                loader.load(this, filename);

                // On cancel, result stays null and this method leaves the status unchanged.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A maximum age of zero or less accepts a playlist of any age.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    result = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent checks for cancellation and
                    // stores the playlist in currentPlaylist.
                    AudioService.onPlaylistLoaded(result);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    // Read the playlist manager's status. If the status has never been set before, PlaylistStatus.UNKNOWN is returned.
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when the preferences have no STATUS key, e.g. before the service has ever
        // run.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.dev.app.nabil.cha3il.Audio484720.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored string comes from setStatus, which writes only enum constant names,
                // so valueOf maps it back.
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Returns a common action prefix for actions we handle.
     */
    public static String getActionPrefix() {
        // Covers the action and broadcast names used here, but not the extra keys, which lack the
        // Audio484720 segment.
        return "com.dev.app.nabil.cha3il.Audio484720.PlaylistManager.";
    }

    /**
     * Gets the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        Playlist result = currentPlaylist;
        return result;
    }

    // Sets the current playlist.
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    // Save a playlist to the specified file.
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or filename goes straight to ERROR_SAVING without passing through
        // SAVING; the error broadcast omits the filename when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This loader wraps an existing playlist for writing; while status is SAVING, onDestroy
        // leaves it uncancelled.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is recorded only once save() returns without an exception, and only then
                // is PLAYLIST_SAVED broadcast with the filename.
                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction("com.dev.app.nabil.cha3il.Audio484720.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(localIntent);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Update the playlist manager's status in shared preferences, for outside world querying, and state transitions/logic.
    private void setStatus(PlaylistStatus value) {
        // commit() writes synchronously, so when setStatus returns, readStatus in another
        // component already sees the new value.
        status = value;
        SharedPreferences prefs = getSharedPreferences("com.dev.app.nabil.cha3il.Audio484720.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    // Broadcast an error.
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.dev.app.nabil.cha3il.Audio484720.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers tell error kinds apart by this status name, since the action is the same for
        // load, expand and save errors.
        localIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            localIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            localIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(localIntent);
    }

    // Indicates whether or not the playlist is currently being expanded, from the perspective of a caller context.
    // It is determined by looking at the status of the playlist manager, using SharedPreferences data.
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // True only while an EXPAND request is between its start and its outcome.
        return status == PlaylistStatus.EXPANDING;
    }

    // Indicates whether or not a playlist is currently being loaded, from the perspective of a caller context.
    // It is determined by looking at the status of the playlist manager, using SharedPreferences data.
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading, so while expanding, isLoading, isSaving and
        // isExpanding all return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Indicates whether or not a playlist is currently being saved, from the perspective of a caller context.
    // It is determined by looking at the status of the playlist manager, using SharedPreferences data.
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts here too, because an expansion may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio484720_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio484720_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Results are reported to the app's own components through local broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is not marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dev.app.nabil.cha3il.Audio484720.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any file access so that isLoading reports true
                // throughout.
                setStatus(PlaylistStatus.LOADING);

                Intent localIntent;
                Playlist playlist;
                final String filename = intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default is 1000 × 60 × 60 × 24 = 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        /* One day, in milliseconds */ 1000L * 60L * 60L * 24L);

                // An empty or missing filename fails at once, before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Check whether the load or an expansion was cancelled in the meantime.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancellation takes priority over a result: even if loadPlaylist already
                        // returned a playlist and notified AudioService, currentPlaylist is left
                        // unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {
                            localIntent = new Intent();
                            localIntent.setAction("com.dev.app.nabil.cha3il.Audio484720.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is set before the broadcast goes out, so receivers
                            // that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);
                            localIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // A null result covers STALE, NOT_FOUND and ERROR_LOADING, and receivers
                        // tell these apart by the STATUS extra.
                        localIntent = new Intent();
                        localIntent.setAction("com.dev.app.nabil.cha3il.Audio484720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }

            } else if ("com.dev.app.nabil.cha3il.Audio484720.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Resources resources;

                // Each id defaults to 0 when its extra is absent, and 0 is not a valid resource
                // id, so callers must supply all four.
                int filesResId = intent.getIntExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename= intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME");

                boolean saveAfterExpanding;
                // The extra decides only when the filename is not empty; a null filename with the
                // extra true still reaches savePlaylist, which then reports ERROR_SAVING.
                saveAfterExpanding = "".equals(filename) ? false
                        : intent.getBooleanExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist initialPlaylist, expandedPlaylist = null;
                // Expansion works on whatever a previous LOAD or EXPAND left here; with nothing
                // there, the error broadcast carries neither filename nor id.
                initialPlaylist = currentPlaylist;

                if (initialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured so that cancel and error broadcasts can still name the playlist being
                // expanded.
                final String initialPlaylistId = initialPlaylist.id;

                Intent localIntent;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                    return;
                } else if (initialPlaylist != null) {
                    resources = getResources();

                    if (resources != null) {

                        // The id, name, author, description, language and category are carried
                        // over, so the expanded playlist keeps the original's identity.
                        expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);

                        if (expander != null) {
                            // All four arrays are read before expansion and passed to expand in
                            // the order files, titles, descriptions, track types.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = initialPlaylist.author;
                            expander.description = initialPlaylist.description;
                            expander.language = initialPlaylist.language;
                            expander.category = initialPlaylist.category;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during expand() wins even if a playlist was built, and
                // currentPlaylist keeps the original.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, and is called before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        localIntent = new Intent();
                        localIntent.setAction("com.dev.app.nabil.cha3il.Audio484720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced only after AudioService has been given the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        localIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        localBroadcastManager.sendBroadcast(localIntent);
                    }

                    // The save runs in the same worker call after PLAYLIST_EXPANDED is sent, so
                    // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                }

            } else if ("com.dev.app.nabil.cha3il.Audio484720.PlaylistManager.action.SAVE".equals(action)) {
                // Set again inside savePlaylist once the inputs pass its checks; a null playlist
                // or empty filename replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds at the moment this queued request runs.
                savePlaylist(currentPlaylist, filename);

            } else if ("com.dev.app.nabil.cha3il.Audio484720.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    // The return value indicates what semantics the system should use for the service's current started state.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for cancellation first.
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect while the worker is still busy with an earlier request.
            final String action = intent.getAction();
            if ("com.dev.app.nabil.cha3il.Audio484720.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The loader's state is set directly, which is what loadPlaylist and the LOAD
                    // branch read through isCancelled().
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels a loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent, which does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
