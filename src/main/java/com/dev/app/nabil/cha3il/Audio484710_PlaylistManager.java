/*
 * Runs playlist requests one at a time in the background: loading a playlist file, expanding the
 * shared playlist from four resource string arrays, and saving it. Each result goes out as a local
 * broadcast. onHandleIntent picks the path from the intent action, and the three paths share the
 * static playlist, which load and expand replace and which save writes. Every status change passes
 * through setStatus, which keeps it in a field and commits it to shared preferences. That lets the
 * static readStatus helpers report progress to other components. Cancel takes effect in
 * onStartCommand, before the request reaches the worker queue.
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
 * As an IntentService, queued intents reach onHandleIntent one after another on a single worker
 * thread, so a load, expand and save sent in that order run in that order.
 */
public class Audio484710_PlaylistManager extends IntentService  {
    /**
     * The action prefix and the extra prefix differ, so receivers must match actions and extras
     * with these exact constants.
     */
    private static final String ACTION_PREFIX = "com.dev.app.nabil.cha3il.Audio484710.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dev.app.nabil.cha3il.PlaylistManager.";
    /**
     * Name of the preferences file; its only key, "STATUS", holds the name of a PlaylistStatus.
     */
    private static final String PREFS_NAME = "com.dev.app.nabil.cha3il.Audio484710.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * A load that omits this extra gets a 24-hour limit, which is 86,400,000 ms; a value of zero
     * or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Each of the four resource ids reads as 0 when its extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by every instance. Load and expand replace it, while expand and save read it, so
     * expand and save need a prior load or setPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * change them while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The in-memory copy of the last status written, which broadcastError and the not-loaded
     * broadcast put into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared for the life of this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio484710_PlaylistManager() {
        super("Audio484710_PlaylistManager");
    }

    /**
     * Sets the max age to 0, so loads started from this intent skip the staleness check and accept
     * a file of any age.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audio484710_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L );
        return i;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an IO error.
     * Cancelled loads leave the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) return playlist;
        try {
            // The time is taken before the file is read, so age is measured from when the load
            // started.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            // A failure records ERROR_LOADING; a cancel returns null without touching the status.
            if (this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
            if (this.loader.isCancelled() || this.loader.hasFailed()) return playlist;
            // Example: with a max age of 86,400,000 and an age of 90,000,000 the status becomes
            // STALE; a negative age, with the timestamp ahead of the clock, is treated as stale
            // too.
            long age = now - this.loader.timestamp;
            if ( (maxAgeMillisecs > 0)
                    && ((age < 0) || (age > maxAgeMillisecs)) ) {
                this.setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist before onHandleIntent publishes it as the
            // shared playlist.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so it works from any context even while no instance of the
     * service exists; returns UNKNOWN when the key is absent.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null
                && prefs.contains("STATUS") )
            ret = PlaylistStatus.valueOf(
                    prefs.getString("STATUS",
                                    PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets a caller supply the shared playlist so that expand or save can run without a load.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, ends with ERROR_SAVING and an error broadcast
     * that carries the name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null
                || fileName == null || "".equals(fileName) ) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The save's loader becomes the active loader, so onDestroy and a cancel act on it.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) return;
        try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            this.broadcastManager.sendBroadcast(intent);
            // Only an IOException from the save gets past this return to the error status below.
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value before
     * the broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status, so callers set the failure status before
     * calling; file name and id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they show the last value written, even one left
     * behind by an instance that has already stopped.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast sent later can rely on
        // this manager being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop an unfinished load, but let a running save complete
        if (this.status != PlaylistStatus.SAVING
                && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning()) )
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        // The expander is cancelled whatever the status is.
        if (this.expander != null
                && (this.expander.isPending() || this.expander.isRunning()) )
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding returns true while the file
                // is being read.
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is missing; createLoadIntent
                // always supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(fileName, maxAgeMillisecs);
                // Checked after the load, so a cancel replaces any status loadPlaylist set, for
                // example STALE becomes CANCELLED_LOADING.
                if (this.cancelled
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled()) ) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                // A null playlist here means stale, not found or failed, and EXTRA_STATUS in the
                // not-loaded broadcast tells the receiver which.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast so receivers calling getPlaylist
                        // see the new playlist.
                        Audio484710_PlaylistManager.currentPlaylist = playlist;
                        playlistIntent.putExtra(EXTRA_FILENAME, fileName);
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(playlistIntent);
                    }
                } else {
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra(EXTRA_STATUS, this.status.name());
                    playlistIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(playlistIntent);
                }
            } else
            if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expand works on the shared playlist, so it needs an earlier load or setPlaylist.
                final Playlist playlist = Audio484710_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // The id is taken now so that every error broadcast below carries the source
                // playlist's id.
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpand = false;
                // An empty file name turns saving off; a null name leaves the choice to the extra,
                // and savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(fileName))
                    saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander keeps the source id and name; the author, category,
                        // description and language are copied over next.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            final String[] baseFiles = resources.getStringArray(filesResId);
                            final String[] baseTitles = resources.getStringArray(titlesResId);
                            final String[] baseDescriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] baseTrackTypes =
                                    resources.getStringArray(trackTypesResId);
                            this.expander.author = playlist.author;
                            this.expander.category = playlist.category;
                            this.expander.description = playlist.description;
                            this.expander.language = playlist.language;
                            expandedPlaylist =
                                    this.expander
                                            .expand(baseFiles, baseTitles, baseDescriptions, baseTrackTypes)
                                            .build();
                        }
                    }
                }
                // Cancellation is checked first, so a cancel wins even when a playlist was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else
                if (expandedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the shared playlist is
                    // replaced and the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist means a later save request writes the
                        // expanded version.
                        Audio484710_PlaylistManager.currentPlaylist = expandedPlaylist;
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(playlistIntent);
                    }
                    // The save runs after the expanded broadcast, moving the status from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpand)
                        this.savePlaylist(expandedPlaylist, fileName);
                }
            } else
            if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist holds now; null leads to ERROR_SAVING.
                final Playlist playlist = Audio484710_PlaylistManager.currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, fileName);
            } else
            if (ACTION_CANCEL.equals(action)) {
                // do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                // stopSelf leads to onDestroy, which cancels any pending or running work again.
                this.stopSelf();
            }
        }
        // Every intent, including a cancel, is still passed on to the superclass and queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }



}
