/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving a playlist to a file. Each step sets a
 * PlaylistStatus that is kept in a volatile field and also written to a private shared-preferences
 * file, so the static helpers such as isLoading can read it through any ContextWrapper without a
 * service instance. Results leave as local broadcasts carrying the filename, playlist id or status
 * name. A successful load or expand also replaces the static current playlist and notifies
 * AudioService. A cancel request reaches onStartCommand on the main thread, which flags and
 * cancels the active loader or expander while onHandleIntent may still be running.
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
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists on a separate handler thread.
 */
 
public class Audio484725_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is this prefix plus a suffix, so ACTION_LOAD is the prefix
     * followed by "action.LOAD"; getActionPrefix hands the same prefix to other classes.
     */
    private static final String ACTION_PREFIX =
            "com.dev.app.nabil.cha3il.Audio484725.PlaylistManager.";

    /**
     * Extra keys use their own prefix, separate from the actions; senders and receivers must use
     * these constants for the keys to match.
     */
    private static final String EXTRA_PREFIX =
            "com.dev.app.nabil.cha3il.PlaylistManager.extra.";


    static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";
 
    // A maximum age of zero means that a playlist file never goes stale
    static final long MAX_AGE_MILLISECS_INFINITE = 0L;
    /**
     * Used by onHandleIntent when a load intent has no max-age extra: 86400000 ms is 24 hours, so
     * a file written more than a day before the request is reported STALE.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    /**
     * Status is persisted here rather than only in memory, so getStatus can still report the last
     * status after this service instance is gone.
     */
    private static final String PREFERENCES_FILE =
            "com.dev.app.nabil.cha3il.Audio484725.PlaylistManager";

    // Key under which the current status is stored in shared preferences
    private static final String KEY_STATUS = "STATUS";

    /**
     * Carries EXTRA_STATUS with the failing status name, plus the filename or playlist id when
     * broadcastError is given one.
     */
    static final String BROADCAST_ERROR            =
            ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED   =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED    =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent when load returns no playlist and nothing was cancelled, for example for STALE or
     * NOT_FOUND; the receiver reads the reason from EXTRA_STATUS.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED   =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_FILENAME      = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID  = EXTRA_PREFIX + "FILES_RES_ID";

    // Maximum age, in milliseconds, after which
    // a playlist file is declared stale
    static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS    = EXTRA_PREFIX + "STATUS";

    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

   // The current playlist.
    private static Playlist currentPlaylist;   
    
    /**
     * Obtained in onCreate; every broadcast this class sends goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile makes the write visible across the two. Nothing in this class sets it back
     * to false.
     */
    private volatile boolean cancelled;
    
    /**
     * Holds the expander of the request in progress so that onStartCommand and onDestroy can
     * cancel it from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds the loader of the current load or save so that onStartCommand and onDestroy can mark
     * it CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Mirrors the value setStatus last wrote to preferences; broadcastError and the NOT_LOADED
     * broadcast read their status name from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Creates an intent that makes this service load the specified
     * playlist file without any limit on its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {

        // An explicit intent naming this class, so startService delivers it to this service and
        // onHandleIntent matches it on ACTION_LOAD.
        Intent intent = new Intent(ACTION_LOAD, null,
                           context, Audio484725_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // Zero disables the age check in load, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_INFINITE);

        return intent;
    }

    /**
     * Loads the specified playlist file.
     */
    private Playlist load(String filename, long maxAgeMilliseconds) {

        // Stored in the field before loading starts, so a cancel arriving mid-load can reach this
        // loader.
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before the file is read, so the age is measured against the time the load
                // began.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                // If the file is cancelled, nothing is read and the status stays at whatever the
                // caller set, normally LOADING. If it failed, the status becomes ERROR_LOADING and
                // the NOT_LOADED broadcast then carries that status.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a 24-hour limit, a timestamp 90000000 ms before now gives age
                    // 90000000, which exceeds 86400000, so the file is STALE.
                    long age =   now
                               - loader.timestamp;
                    // A limit of zero (INFINITE) skips the age test altogether; with a positive
                    // limit, a negative age, meaning a timestamp later than now, is treated as
                    // stale as well.
                    if (   maxAgeMilliseconds
                         > Audio484725_PlaylistManager.MAX_AGE_MILLISECS_INFINITE
                        && (     age < 0
                             || age > maxAgeMilliseconds)) {

                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // A playlist is built only for a fresh file, and AudioService receives it
                        // before onHandleIntent checks the cancel flags or sends its broadcast.
                        playlist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                       AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null for stale, missing, failed or cancelled files; onHandleIntent tells cancellation
        // apart from the other cases through its own flags.
        return playlist;
    }

    /**
     * Returns the status of the service as recorded in the preferences
     * belonging to the specified context.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        // Returned when no status has been stored yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                          contextWrapper.getSharedPreferences(PREFERENCES_FILE,
                                                               Context.MODE_PRIVATE);

        if (preferences != null) {
           // setStatus stores only enum name() values, so valueOf maps any stored value back to
           // the constant that wrote it.
           if (preferences.contains(KEY_STATUS)) {
               // Get the current status of the service
               // which is stored in the preferences file
               playlistStatus = PlaylistStatus.valueOf(
                                    preferences.getString(
                                        KEY_STATUS,
                                        PlaylistStatus.UNKNOWN.name()));
           }
        }

        return playlistStatus;
    }

    /**
     * Returns the action prefix for this {@link IntentService}.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist, if any, to the specified playlist. 
     */
    static void setCurrentPlaylist(Playlist playlist) {

        // Static, so the playlist is shared by every instance of the service; an expand request
        // reads it and a save request writes it out.
        currentPlaylist = playlist; 
    }

    /**
     * Saves the playlist to the specified playlist file.
     */
    private void save(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error
        // broadcast; when the filename is null the broadcast simply omits it.
        if (   playlist == null
            || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        // SAVING is recorded before the write, so isSaving reports true while it runs and
        // onDestroy leaves this loader uncancelled.
        setStatus(PlaylistStatus.SAVING);

        // Create a playlist file for saving the playlist
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            // SAVED is set and the broadcast sent only if this returns without an IOException.
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            // The SAVED broadcast carries only the filename, not the playlist id.
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of the service to the specified value and stores it
     * in the preferences belonging to the service.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // The field is updated first, so a broadcast built right after this call carries the new
        // status.
        status = playlistStatus;

        SharedPreferences preferences =
                          getSharedPreferences(PREFERENCES_FILE,
                                               Context.MODE_PRIVATE);

        if (preferences != null) {
            // Store the current status of the service in preferences
            SharedPreferences.Editor prefsEditor = preferences.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(KEY_STATUS, playlistStatus.name());
                // commit writes synchronously on the worker thread, so getStatus from another
                // component sees the new value as soon as setStatus returns.
                prefsEditor.commit();  
            }
        }
    }
    
    /**
     * Broadcasts the current status as an error for
     * the specified file or playlist id, if any.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reads the status field instead of taking a parameter, so every caller sets the failing
        // status through setStatus before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the current playlist, if any. 
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns true if the playlist manager is currently expanding a playlist,
     * otherwise false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;

        PlaylistStatus status = getStatus(contextWrapper);

        if (   status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }
    
    /**
     * Returns true if the playlist manager is currently loading a playlist,
     * otherwise false.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean loading = false;

        PlaylistStatus status = getStatus(contextWrapper);

        // EXPANDING counts as loading too, so callers polling isLoading also see an expand in
        // progress.
        if (   status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }

        return loading;
    }
    
    /**
     * Returns true if the playlist manager is currently saving a playlist,
     * otherwise false.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean saving = false;

        PlaylistStatus status = getStatus(contextWrapper);

        // EXPANDING counts as saving as well; an expand request with the save flag ends by calling
        // save.
        if (   status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }

        return saving;
    }
    
    public Audio484725_PlaylistManager() {
        // The name passed to the superclass becomes the name of the worker thread.
        super("Audio484725_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is left alone here; a pending or running load is cancelled by
        // setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // A pending or running expansion is cancelled on destroy, which the expand branch then
        // reports as CANCELLED_EXPANDING.
        if (   expander != null
            && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is recorded before the filename is checked, so an empty filename briefly
                // shows LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename       = intent.getStringExtra(EXTRA_FILENAME);
                final long   maxAgeMilliseconds = intent.getLongExtra(
                                                      EXTRA_MAX_AGE_MILLISECS,
                                                      MAX_AGE_MILLISECS_DEFAULT);

                // A missing or empty filename fails at once and skips load, without creating a
                // loader.
                if (   filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = load(filename, maxAgeMilliseconds);

                // Any of the three cancel signals overrides the result of load, including a
                // playlist already built and passed to AudioService; the outcome is then
                // CANCELLED_LOADING and an error broadcast.
                if (   cancelled
                    || (    loader != null
                         && loader.isCancelled())
                    || (    expander != null
                         && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    // Set the playlist
                    if (playlist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME,    filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                    playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status name tells the receiver why nothing was loaded, for example STALE
                    // or NOT_FOUND.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME,    filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist
                // partway through this request.
                Playlist copyOfCurrentPlaylist = currentPlaylist;

                if (copyOfCurrentPlaylist != null) {
                    Playlist                        playlist = null;
                    String                          playlistId =
                                                               copyOfCurrentPlaylist.id;
                    int                             filesResId = 0;
                    int                             titlesResId = 0;
                    int                             descriptionsResId = 0;
                    int                             trackTypesResId = 0;
                    String                          filename;
                    boolean                         saveAfterExpanding = false;

                    // Each resource id defaults to 0 when its extra is absent; getStringArray
                    // throws Resources.NotFoundException for an id that does not exist, so callers
                    // need to supply all four.
                    filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID,
                                               filesResId);
                    titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                           titlesResId);
                    descriptionsResId =
                        intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);

                    trackTypesResId =
                        intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);

                    filename =
                        intent.getStringExtra(
                            EXTRA_FILENAME);

                    // Saving is requested only when the flag is true and the filename is not the
                    // empty string; a null filename passes this test, and save then rejects it
                    // with ERROR_SAVING.
                    if (   !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                  false)) {

                        saveAfterExpanding = true;
                    }

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // stops the expansion without building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, copyOfCurrentPlaylist.id);
                        return;
                    }
                    else {
                        if (copyOfCurrentPlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                expander =
                                     new Playlist.PlaylistExpander(
                                         copyOfCurrentPlaylist.id,
                                         copyOfCurrentPlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    Playlist.PlaylistExpander currentExpander = expander;
                                    // The new playlist takes the description, category, author and
                                    // language of the current one, while the expander reads the id
                                    // and name from its constructor.
                                    currentExpander.description  =   copyOfCurrentPlaylist.description;
                                    currentExpander.category     =   copyOfCurrentPlaylist.category;
                                    currentExpander.author       =   copyOfCurrentPlaylist.author;
                                    currentExpander.language     =   copyOfCurrentPlaylist.language;

                                    // expand takes the four resource arrays and build produces the
                                    // new playlist that replaces the current one below.
                                    playlist = currentExpander.expand(files, titles,
                                                                    descriptions,
                                                                    trackTypes)
                                                                        .build();
                                }
                            }
                        }
                    }

                    // A cancelled expander takes priority over a built playlist; the playlist is
                    // then discarded and the error names the original playlist id.
                    if (   expander != null
                        && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is set before AudioService and receivers are told; a following
                        // save moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist built above.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                        playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            save(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries no filename or playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action)) {

                // save sets SAVING again and reports ERROR_SAVING itself if there is no current
                // playlist or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);


                Playlist    playlist = currentPlaylist;
                String      filename = intent.getStringExtra(EXTRA_FILENAME);

                save(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the request being handled.
        if (   intent != null
            && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                // The state is set directly so the loader sees CANCELLED, which load and
                // onHandleIntent then check through isCancelled.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels again any loader or expander
            // still pending or running.
            stopSelf();
        }

        // The superclass still queues every intent, cancel included; when a cancel intent reaches
        // onHandleIntent it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    

}
