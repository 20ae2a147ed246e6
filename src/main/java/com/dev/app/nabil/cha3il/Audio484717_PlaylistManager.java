/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action
 * string. Loading and saving go through loadPlaylist and savePlaylist, which wrap a
 * Playlist.PlaylistLoader, while expanding builds a Playlist.PlaylistExpander from string-array
 * resources. Each status change goes through setState, which keeps it in a field and in private
 * SharedPreferences so the static getState helpers can read it from elsewhere. A CANCEL sets
 * volatile flags from onStartCommand on the main thread, and the worker checks them after each
 * step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio484717_PlaylistManager extends IntentService {

    /**
     * Builds an explicit LOAD intent. The max age of 0 turns off the staleness check in
     * loadPlaylist, because that check runs only when maxAge is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.action.LOAD",
                null,
                context,
                Audio484717_PlaylistManager.class);
        i.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored. The action string picks one of four branches, and any other
        // action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so getState reports LOADING
                // even when the name later proves empty.
                setState(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME");
                // This default applies only when the extra is absent. Intents from
                // createLoadIntent carry 0, which disables staleness.
                long maxAge = intent.getLongExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist loadedPlaylist = null;
                if ((filename != null) && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Any of three signals counts as a cancel: the service-wide flag set in
                    // onStartCommand, a cancelled loader, or a cancelled expander held in the
                    // field.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setState(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                // The load will have set the state if the load fails for another reason.
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loadIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);
                            loadIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel. The STATUS
                        // extra carries the state it set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell these cases apart.
                        Intent loadIntent = new Intent();
                        loadIntent.setAction("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS", state.name());
                        loadIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                } else {
                    // A null or empty filename skips the loader entirely.
                    setState(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.action.EXPAND".equals(action)) {
                setState(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static playlist, so a concurrent setCurrentPlaylist
                // does not change which playlist is expanded.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    // Resource ids that are absent from the intent read as 0.
                    int filesResourceId =
                            intent.getIntExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId =
                            intent.getIntExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId =
                            intent.getIntExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResourceId =
                            intent.getIntExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename =
                            intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    Playlist expandedPlaylist = null;
                    // A null filename passes this test, because "".equals(null) is false. Saving
                    // can then be requested with no name, and savePlaylist answers that with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // Only the service flag is checked before starting. This exit returns early
                    // and reports the old playlist's id.
                    if (cancelled) {
                        setState(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before it runs, so
                            // onStartCommand or onDestroy on the main thread can cancel it
                            // mid-expansion.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] types = resources.getStringArray(typesResourceId);
                                // The four resource arrays supply the track data, while author,
                                // description, language and category are carried over from the old
                                // playlist.
                                expander.author = oldPlaylist.author;
                                expander.description = oldPlaylist.description;
                                expander.language = oldPlaylist.language;
                                expander.category = oldPlaylist.category;
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // This is checked before the result, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setState(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setState(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist. currentPlaylist is replaced
                            // only after this call.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandIntent = new Intent();
                                expandIntent.setAction("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                expandIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandIntent);
                            }
                            // The save runs only after the EXPANDED broadcast. savePlaylist then
                            // moves the state to SAVING and on to SAVED or ERROR_SAVING, so the
                            // stored state ends up reflecting the save.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setState(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist is current, so the error broadcast carries neither a filename
                    // nor an id.
                    setState(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.action.SAVE".equals(action)) {
                setState(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current. A null playlist or a missing filename
                // ends in ERROR_SAVING inside savePlaylist.
                Playlist p = currentPlaylist;
                String filename =
                        intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME");
                savePlaylist(p, filename);
            } else if ("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an IOException. Cancel
     * leaves the state at LOADING for the caller to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // The loader is kept in the field before load starts, so onStartCommand and onDestroy can
        // mark it CANCELLED from the main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the load, so the age is measured against the time the
                // request began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns no playlist.
                if (loader.isCancelled()) {
                } else if (loader.hasFailed()) {
                    setState(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long lastModified = loader.timestamp;
                    final long gap = now - lastModified;
                    // Example: with maxAge 1000, now 5000 and timestamp 3000, the gap is 2000,
                    // which exceeds 1000, so the result is STALE. A timestamp of 6000 gives a gap
                    // of -1000, which is also STALE. A maxAge of 0 skips both tests.
                    if ((maxAge > 0L) && ((gap < 0) || (gap > maxAge))) {
                        playlist = null;
                        setState(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setState(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                playlist = null;
                setState(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                playlist = null;
                ioe.printStackTrace();
                setState(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * success becomes true only when save returns without an IOException. A null playlist, a null
     * or empty name, and an IOException all fall through to the single block at the end, which
     * sets ERROR_SAVING and broadcasts. This replaces the loader field, and onDestroy skips
     * cancelling it while the state is SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean success = false;
        if ((p != null) && (filename != null) && !"".equals(filename)) {
            setState(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (success) {
                    setState(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                }
            }
        }
        if (!success) {
            setState(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field copy feeds the STATUS extra in broadcasts. commit writes synchronously, so
     * getState in the same process sees the new value as soon as this returns.
     */
    private void setState(PlaylistStatus ps) {
        state = ps;
        SharedPreferences sp = getSharedPreferences("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", ps.name());
                e.commit();
            }
        }
    }

    /**
     * STATUS comes from the current state, so setState must be called before this. FILENAME and
     * PLAYLIST_ID are left out when null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS", state.name());
        if (filename != null) {
            intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, and onCreate runs before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here because onHandleIntent runs on the worker behind the current
            // task. Setting the flags here reaches the running loader or expander at once. The
            // flag stays set for the life of this instance, and stopSelf leads on to onDestroy.
            if("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The super call still queues the intent, so onHandleIntent also receives CANCEL, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless the state is SAVING, so a save in
        // progress is not interrupted by teardown.
        if((state != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() ||
                        loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isPending() ||
                        expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Action and broadcast names all start with this prefix, which lets callers build or match
     * them.
     */
    public static String getActionPrefix() {
        return("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.");
    }

    /**
     * Reads the status written by setState. It returns UNKNOWN when none has been stored, for
     * example before the first request.
     */
    static PlaylistStatus getState(ContextWrapper cw) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager", Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS")) {
            ps = PlaylistStatus.valueOf(sp.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return(ps);
    }

    /**
     * EXPANDING counts as loading here as well as LOADING.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus ps = getState(cw);
        return((ps == PlaylistStatus.LOADING) ||
                (ps == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus ps = getState(cw);
        return(ps == PlaylistStatus.EXPANDING);
    }

    /**
     * Both SAVING and EXPANDING make this return true.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus ps = getState(cw);
        return((ps == PlaylistStatus.SAVING) ||
                (ps == PlaylistStatus.EXPANDING));
    }

    /**
     * currentPlaylist is static, so it outlives this service instance and is shared with callers
     * across requests.
     */
    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus state = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    /**
     * Set by the load and expand branches and by setCurrentPlaylist, and read by SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio484717_PlaylistManager() {
        super("Audio484717_PlaylistManager");
    }
}
