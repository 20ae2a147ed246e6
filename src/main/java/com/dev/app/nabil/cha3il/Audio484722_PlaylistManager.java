/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in shared preferences, so other components can query progress through the static read
 * methods without binding. Loading fills the static loadedPlaylist, which later expand and save
 * intents use. Expanding builds a fuller playlist from four resource string arrays plus the loaded
 * playlist's metadata, and can save it afterwards. Cancel intents are caught in onStartCommand on
 * the main thread, which flags the loader and expander that the worker is using.
 */
package com.dev.app.nabil.cha3il;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings({"UtilityClass", "StaticMethodOnlyUsedInOneClass", "ClassWithoutLogger"})
public class Audio484722_PlaylistManager extends IntentService {
    // Also used as the shared preferences file name, so changing it loses access to the previously
    // stored status.
    private static final String PACKAGE_PREFIX = "com.dev.app.nabil.cha3il.Audio484722.PlaylistManager";
    // Actions and broadcasts use PACKAGE_PREFIX, but extras use EXTRA_PACKAGE_PREFIX, so receivers
    // must match each one exactly.
    private static final String PREFS_PLAYLIST_MANAGER = PACKAGE_PREFIX;
    static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";
    // Key inside that preferences file holding a PlaylistStatus name; setStatus writes it and
    // readStatus reads it.
    private static final String PREFS_STATUS = "STATUS";

    private static final String EXTRA_PACKAGE_PREFIX = "com.dev.app.nabil.cha3il";
    static final String EXTRA_FILENAME = EXTRA_PACKAGE_PREFIX + ".PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PACKAGE_PREFIX + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_PREFIX + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";

    // These four are volatile because onStartCommand and onDestroy touch them on the main thread
    // while onHandleIntent runs on the worker thread.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    // Static, so a playlist loaded by one service instance stays available to later instances and
    // to setPlaylist/getPlaylist callers.
    private static Playlist loadedPlaylist;
    // Only assigned in onCreate, and every broadcast path depends on it.
    private LocalBroadcastManager broadcaster;

    // Puts a max age of 0, which turns off the staleness check in loadPlaylist because that check
    // needs a positive limit; an intent without this extra gets one day instead.
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio484722_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    // This returns null when the file is stale, missing or unreadable, or when the loader reports
    // failed or cancelled after load; the status set here says which. Only a fresh build reaches
    // AudioService.
    private Playlist loadPlaylist(final String filename, final long desired_max_age_millisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The start time is taken before the load, so the age does not include the time
                // spent reading the file.
                final long start_time = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.hasFailed() && !loader.isCancelled()) {
                    // Both values are in milliseconds, measured from this call's start time back
                    // to the loader's timestamp.
                    final long current_age = start_time - loader.timestamp;

                    // Example: with a one-day limit of 86,400,000 ms and a timestamp two days old,
                    // current_age is 172,800,000, so the result is STALE and null. A timestamp in
                    // the future gives a negative age and is also treated as stale.
                    if (desired_max_age_millisecs > 0 && (current_age < 0 || current_age > desired_max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Returns UNKNOWN if no status was ever written. Otherwise it parses the stored name with
    // valueOf, so the stored text must match a PlaylistStatus constant exactly.
    static PlaylistStatus readStatus(final ContextWrapper context_wrapper) {
        PlaylistStatus return_status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context_wrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            return_status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return return_status;
    }

    // Includes the trailing dot, so it prefixes every ACTION_ and BROADCAST_ name, but none of the
    // extras.
    public static String getActionPrefix() {
        return PACKAGE_PREFIX + ".";
    }

    @SuppressWarnings("AssignmentToStaticFieldFromInstanceMethod")
    static void setPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    // Returns true if the playlist manager is currently used to expand the playlist
    static boolean isExpanding(final ContextWrapper context_wrapper) {
        // Reads the last value that setStatus stored, not whether a worker thread is active right
        // now.
        return readStatus(context_wrapper) == PlaylistStatus.EXPANDING;
    }

    // Returns true if the playlist manager is currently used to either load or expand a playlist
    static boolean isLoadingOrExpanding(final ContextWrapper context_wrapper) {
        final PlaylistStatus status = readStatus(context_wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Returns true if the playlist manager is currently used to either save or expand a playlist
    static boolean isSavingOrExpanding(final ContextWrapper context_wrapper) {
        final PlaylistStatus status = readStatus(context_wrapper);
        return (status == PlaylistStatus.SAVING) || status == PlaylistStatus.EXPANDING;
    }

    // A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast;
    // a null filename is then left out of that broadcast. Otherwise a new loader wraps the
    // playlist and writes it. The loader field is replaced here, but onDestroy does not cancel it
    // while the status is SAVING.
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls readStatus
                    // already sees SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    final Intent new_intent = new Intent();
                    new_intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    new_intent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(new_intent);
                } catch (final IOException ex) {
                    ex.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // Uses commit() rather than apply(), so the value is written to storage before the caller
    // sends its broadcast. Blocking here is acceptable because callers run on the worker thread.
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    // Takes the status extra from the current field, so callers must call setStatus before this.
    // Null filename or playlist_id values are left out.
    private void broadcastError(final String filename, final String playlist_id) {
        final Intent new_intent = new Intent();
        new_intent.setAction(BROADCAST_ERROR);
        new_intent.addCategory(Intent.CATEGORY_DEFAULT);
        new_intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            new_intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlist_id != null) {
            new_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

        broadcaster.sendBroadcast(new_intent);
    }

    // IntentService uses this name for its worker thread. The system creates the service through
    // this no-argument constructor.
    public Audio484722_PlaylistManager() {
        super("Audio484722_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish. A pending or running load is cancelled by
        // setting the loader's state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @SuppressWarnings("SynchronizeOnThis")
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService passes intents here one by one, in arrival order, on a single worker
        // thread.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // 1 day in millisecs
                Playlist playlist;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, max_age_millisecs);

                    // Cancellation is checked first, so it wins even when a playlist came back. In
                    // that case loadedPlaylist is not replaced.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent new_intent = new Intent();
                            new_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            new_intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Only a successful load replaces loadedPlaylist; any failure keeps
                            // the previous playlist.
                            loadedPlaylist = playlist;

                            new_intent.putExtra(EXTRA_FILENAME, filename);
                            new_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(new_intent);
                        }
                    } else {
                        // The status extra here is the one loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent new_intent = new Intent();
                        new_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        new_intent.putExtra(EXTRA_STATUS, status.name());
                        new_intent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(new_intent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs an earlier load or a setPlaylist call; without one it ends as
                // ERROR_EXPANDING with neither filename nor id in the broadcast.
                final Playlist basic_playlist = loadedPlaylist;

                if (basic_playlist != null) {
                    final String playlist_id = basic_playlist.id;
                    // All four ids default to 0, so callers must supply a valid string-array
                    // resource for each; getStringArray throws Resources.NotFoundException for an
                    // id it cannot resolve.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // False when the filename is empty or the flag is absent. A missing filename
                    // (null) passes the empty test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save_after_expanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;

                    // A cancel received before expansion starts ends the request here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basic_playlist.id);
                        return;
                    } else {
                        if (basic_playlist != null) {
                            final Resources resources = getResources();

                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(basic_playlist.id, basic_playlist.name);

                                if (expander != null) {
                                    // The four arrays go to expand by position, so their order
                                    // must match. Id and name come in through the constructor; the
                                    // other metadata is copied from the basic playlist below.
                                    final String[] files = resources.getStringArray(files_res_id);
                                    final String[] titles = resources.getStringArray(titles_res_id);
                                    final String[] descriptions = resources.getStringArray(descriptions_res_id);
                                    final String[] track_types = resources.getStringArray(track_types_res_id);

                                    expander.author = basic_playlist.author;
                                    expander.description = basic_playlist.description;
                                    expander.language = basic_playlist.language;
                                    expander.category = basic_playlist.category;

                                    playlist = expander.expand(files, titles, descriptions, track_types).build();
                                }
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel that arrived during expansion
                    // discards the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService, loadedPlaylist and the broadcast all get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent new_intent = new Intent();
                            new_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            new_intent.addCategory(Intent.CATEGORY_DEFAULT);

                            loadedPlaylist = playlist;

                            new_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(new_intent);
                        }

                        // Runs on the same worker thread after the expanded broadcast, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist; savePlaylist overwrites it with
                // ERROR_SAVING if loadedPlaylist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy. The cancelled flag stays set for the rest of this instance, so any
        // queued load or expand intent ends as cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service triggers onDestroy, which cancels again anything still pending
            // or running.
            stopSelf();
        }

        // The cancel intent is still queued here, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
