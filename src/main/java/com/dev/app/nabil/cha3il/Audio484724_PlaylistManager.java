/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks the branch from the intent
 * action. A load reads a file through Playlist.PlaylistLoader and rejects it if it is too old. An
 * expand builds a new playlist from the static current playlist plus string-array resources, then
 * may save it. A save writes the current playlist to a file. Each phase first writes its status to
 * private SharedPreferences, so other components can query it through the static readers. Cancel
 * intents are caught in onStartCommand and set flags that the worker checks between steps.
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

public class Audio484724_PlaylistManager extends IntentService
{
  /**
   * Name of the private preferences file that holds the last status under PREF_STATUS;
   * getPackagePrefix also builds on it.
   */
  private static final String PREF_FILE = "com.dev.app.nabil.cha3il.Audio484724.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  public static final String ACTION_LOAD = "com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.action.CANCEL";

  public static final String EXTRA_FILENAME =
      "com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID =
      "com.dev.app.nabil.cha3il.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      "com.dev.app.nabil.cha3il.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.dev.app.nabil.cha3il.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.dev.app.nabil.cha3il.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.dev.app.nabil.cha3il.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS =
      "com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID =
      "com.dev.app.nabil.cha3il.PlaylistManager.extra.PLAYLIST_ID";

  public static final String PLAYLIST_LOADED_BROADCAST =
      "com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED_BROADCAST =
      "com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_EXPANDED_BROADCAST =
      "com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String PLAYLIST_SAVED_BROADCAST =
      "com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String ERROR_BROADCAST =
      "com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.broadcast.ERROR";

  /**
   * 1000*60*60*24 = 86,400,000 ms, which fits in an int before widening to long; this is the age
   * limit a load request gets when it carries no max-age extra.
   */
  public static final long MAX_AGE_ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

  /**
   * Static, so it outlives a single service run within the process; only a successful load or
   * expand replaces it, and expand and save read it.
   */
  private static Playlist currentPlaylist = null;

  /**
   * These fields are volatile because onStartCommand writes them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader store;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Assigned in onCreate; every broadcast goes through it, so no branch may send before onCreate
   * has run.
   */
  private LocalBroadcastManager broadcastManager;

  public Audio484724_PlaylistManager()
  {
    super("Audio484724_PlaylistManager");
  }


  /**
   * Creates an intent that makes this service load the given playlist file, whatever its age.
   *
   * @see IntentService
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent i = new Intent(ACTION_LOAD, null, context, Audio484724_PlaylistManager.class);

    i.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the age check in loadPlaylist, which only applies the limit when
    // maxAgeMilliSecs > 0.
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return i;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, and stores the matching status. If
   * the header read is cancelled, it returns null and leaves the status as it was.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
  {
    Playlist playlist = null;
    PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

    // Kept in a field rather than a local so that a cancel in onStartCommand or onDestroy can
    // reach the loader while it reads.
    store = new Playlist.PlaylistLoader();
    if (store == null) return playlist;

    try
    {
      // The time is taken before the read, so the time spent loading does not add to the file's
      // age.
      long now = System.currentTimeMillis();

      store.load(this, filename);

      if (!store.isCancelled() && !store.hasFailed())
      {
        long age = now - store.timestamp;
        // With a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms before now, the age
        // exceeds the limit and the file is STALE. A negative age, meaning a timestamp in the
        // future, is also treated as stale.
        if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
        {
          updateStatus(PlaylistStatus.STALE);
          return playlist;
        }

        playlist = store.createPlaylist(this);
        newStatus = PlaylistStatus.FRESH;
        updateStatus(newStatus);
        // AudioService learns of the new playlist before onHandleIntent sends the loaded
        // broadcast.
        AudioService.onPlaylistLoaded(playlist);
      }
      else if (store.hasFailed())
      {
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException e)
    {
      newStatus = PlaylistStatus.NOT_FOUND;
      updateStatus(newStatus);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      newStatus = PlaylistStatus.ERROR_LOADING;
      updateStatus(newStatus);
    }

    return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
   * if the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus res = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(Audio484724_PlaylistManager.PREF_FILE, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS))
    {
      String tmp = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      res = PlaylistStatus.valueOf(tmp);
    }
    return res;
  }

  public static String getPackagePrefix()
  {
    // Appends a dot to the preferences file name, for example
    // "com.dev.app.nabil.cha3il.Audio484724.PlaylistManager.".
    return PREF_FILE + '.';
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
    // any file.
    if (playlist == null || filename == null || "".equals(filename))
    {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    updateStatus(PlaylistStatus.SAVING);

    // The loader is built around the given playlist and stored in the field, so onDestroy sees
    // status SAVING and leaves it running.
    store = new Playlist.PlaylistLoader(playlist);
    if (store == null) return;

    try
    {
      store.save(this, filename);
      updateStatus(PlaylistStatus.SAVED);

      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Keeps the in-memory status used in broadcast extras and stores the same value with commit(),
   * which writes synchronously, so a readStatus call right after sees the new value.
   */
  private void updateStatus(PlaylistStatus newStatus)
  {
    status = newStatus;

    SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String id)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ERROR_BROADCAST);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers must call updateStatus before this method, because EXTRA_STATUS is taken from the
    // status field at this point.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (id != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These checks read the stored preference rather than the field, so code can call them without a
   * running service instance.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; a running or pending load is cancelled by setting its
    // state directly, and a running or pending expander by calling cancel().
    if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
      store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService can hand a null intent here, so there is nothing to act on.
    if (intent == null) return;

    final String action = intent.getAction();

    // load playlist
    if (ACTION_LOAD.equals(action))
    {
      updateStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Without the extra, a load uses the one-day limit; createLoadIntent always passes 0
      // instead.
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_ONE_DAY_MILLISECS);
      if (filename == null || "".equals(filename))
      {
        updateStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist playlist = loadPlaylist(filename, maxAge);
      // Cancellation is checked only after loadPlaylist returns, through the service flag, the
      // loader state or the expander state.
      if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
      {
        updateStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      Intent broadcastIntent = null;
      if (playlist == null)
      {
        broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries the reason the playlist was not loaded, such as STALE,
        // NOT_FOUND or ERROR_LOADING as stored by loadPlaylist.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }

      if (playlist != null)
      {
        broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The shared current playlist changes only on a successful load, before the listeners are
        // told.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }

      return;
    }

    // expand playlist
    if (ACTION_EXPAND.equals(action))
    {
      updateStatus(PlaylistStatus.EXPANDING);

      Playlist playlist = null;
      String id = null;
      Playlist sourcePlaylist = getCurrentPlaylist();
      String filename;
      boolean saveAfterExpanding = false;

      if (sourcePlaylist == null)
      {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      id = sourcePlaylist.id;

      // Each resource id defaults to 0 when its extra is absent.
      final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename also passes this test, because "".equals(null) is false; if saving was
      // requested, savePlaylist then reports ERROR_SAVING.
      if (!"".equals(filename))
        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      // a cancel before expanding ends the request here
      if (cancelled)
      {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        return;
      }
      else if (sourcePlaylist != null)
      {
        Resources res = getResources();
        if (res != null)
        {
          // Stored in the field so a cancel arriving during expand() can reach it.
          expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

          if (expander != null)
          {
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descId);
            String[] trackTypes = res.getStringArray(trackTypesId);

            /* defaults pulled from playlist being expanded */
            expander.author = sourcePlaylist.author;
            expander.description = sourcePlaylist.description;
            expander.category = sourcePlaylist.category;
            expander.language = sourcePlaylist.language;

            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }

      // A cancel that arrives during expand() is caught here, before the result is published.
      if (expander != null && expander.isCancelled())
      {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, id);
        return;
      }

      if (playlist != null)
      {
        updateStatus(PlaylistStatus.EXPANDED);
        // AudioService is notified before currentPlaylist is replaced and the expanded broadcast
        // goes out.
        AudioService.onPlaylistExpanded(playlist);

        Intent broadcastIntent = null;

        if (playlist != null)
        {
          broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }

        // The save uses the filename from this same intent. Without it, control falls through to
        // the save and cancel checks below, which cannot match the EXPAND action.
        if (saveAfterExpanding)
        {
          savePlaylist(playlist, filename);
          return;
        }
      }
      else
      {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, id);
        return;
      }
    }

    // save playlist
    if (ACTION_SAVE.equals(action))
    {
      // savePlaylist sets SAVING again, or ERROR_SAVING when its inputs are missing.
      updateStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(currentPlaylist, filename);
      return;
    }

    // cancel
    if (ACTION_CANCEL.equals(action))
    {
      // handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread, so a cancel takes effect while the worker thread is
    // still busy with an earlier intent instead of waiting in the queue.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (store != null)
        store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (expander != null)
        expander.cancel();
      // Asks the service to stop, which leads to onDestroy and its own cancellation of any loader
      // or expander still running.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
