/*
 * Shows a playlist of audio tracks in a list with play, pause, seek, shuffle and repeat controls,
 * and drives a bound audio playback service and a bound audio cache service. In onCreate the
 * playlist is either built directly from resource arrays or requested from the playlist manager
 * service. For a requested playlist, the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into the shared playlist field, the service's playlist and a
 * refreshed list. onStart binds both services and registers the receivers, and onStop undoes all
 * of it, so the service fields, receivers and cacheTask are only live between those two calls.
 * CacheSyncTask runs in the background after both the playlist and the cache service exist, and
 * reconciles cache entries with the files on disk and the player state. Ringtone, notification and
 * alarm requests keep their target in pendingRingtoneType and pendingTrackPosition while the
 * write-settings and storage-permission round trips complete.
 */
package com.dev.app.nabil.cha3il;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks;
 * refreshList passes this instance as those listeners when it creates the adapter.
 */
public class Audio484722 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Assigned in onCreate and used without null checks by most list refreshes, so it must be set
     * before any receiver or service callback runs.
     */
    protected RecyclerView recyclerView;
    /**
     * Also serves savePlaybackState and refreshList, which save and restore the first fully
     * visible row through it.
     */
    protected LinearLayoutManager layoutManager;

    @Override
    protected void setContentView() {
        // Called by the base activity to inflate the layout; the views looked up later (recycler,
        // music_controls stub, contentAdLayout) must exist in it.
        setContentView(R.layout.audio_main);
    }


	/**
	 * Runs once per start cycle on a worker thread, reading the activity's playlist and both
	 * service fields. It returns a Boolean telling onPostExecute whether any cache entry changed,
	 * so the list is redrawn only when needed. The activity field must be assigned before execute,
	 * which startCacheSync does.
	 */
	final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads it without a null check.
         */
        Audio484722 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
            // A local reference keeps the whole pass on one playlist even if the main thread
            // replaces the activity's playlist field meanwhile.
            final Playlist currentPlaylist = activity.playlist;
            boolean wasModified = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // task reports no change and the list is left alone.
            if ((currentPlaylist == null) || (activity.cacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService svc = activity.cacheService;
                }
                return Boolean.valueOf(wasModified);
            }

            // Both settings are read once per pass, so a setting changed mid-pass takes effect on
            // the next sync.
            final boolean cacheEnabled = CacheSettings.isCacheEnabled();
            final boolean doQueueing = CacheSettings.isAutoDownloadEnabled();

            // With an audio service the pass also maps the player's state onto the current track's
            // entry; the else branch only reconciles pinned and downloaded entries.
            if (activity.audioService != null) {
                // Update cached items and the state of the current item
                final boolean isPlayingThisPlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                // When another playlist is playing, the current item is a placeholder, so
                // isCurrentItem is computed against it rather than against a track of the other
                // playlist.
                AudioItem currentItem = isPlayingThisPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                final int numPlaylistItems = currentPlaylist.size();

                for (int i = 0; i < numPlaylistItems; ++i) {
                    // onStop cancels the task, and this check ends the loop at the next item
                    // instead of finishing the whole playlist.
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem playlistItem = currentPlaylist.getItem(i);

                    // Null entries are skipped rather than treated as an error.
                    if (playlistItem == null) {
                        continue;
                    }

                    final String sourceUri = playlistItem.uri;
                    final boolean isCurrentItem = playlistItem.isSameAs(currentItem);

                    // Only tracks that already have a cache entry are reconciled; tracks without
                    // one are only touched by the current-item step below.
                    if (activity.cacheService.hasEntry(sourceUri)) {
                        CacheItem item = activity.cacheService.getCacheItem(sourceUri);

                        // A pinned entry stays pinned only while caching is enabled and its file
                        // still exists. For example, with caching disabled shouldKeep stays false,
                        // so the entry is unpinned and the pass reports a change.
                        if (item.pinned) {
                            boolean shouldKeep = false;

                            if (cacheEnabled) {
                                shouldKeep = activity.isCachedFilePresent(item.fileName);
                            }

                            if (!shouldKeep) {
                                wasModified = true;
                                activity.cacheService.setPinned(sourceUri, false);
                            }
                        }
                        else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            wasModified = true;
                            boolean shouldKeep = false;

                            if (cacheEnabled) {
                                shouldKeep = activity.isCachedFilePresent(item.fileName);
                            }

                            if (shouldKeep) {
                                activity.cacheService.setPinned(sourceUri, true);
                            }
                            else {
                                activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                            }
                        }

                        // The status comes from the item as fetched at the top of this iteration.
                        final CacheItem.CacheState status = item.state;

                        // Start queued downloads, and stop items that are marked as playing
                        // but are not the current item of this playlist
                        if (doQueueing && status == CacheItem.CacheState.QUEUED) {
                            if (playlistItem.isDownloadable() && (!playlistItem.type.isLiveStream())) {
                                activity.cacheService.download(playlistItem.uri);
                            }
                        }
                        else if (((status == CacheItem.CacheState.PLAYING)
                                || (status == CacheItem.CacheState.STREAMING))
                                && (!isPlayingThisPlaylist || !isCurrentItem)) {
                            activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                            wasModified = true;
                        }
                    }

                    // For the track the service is on, playing maps to STREAMING or PLAYING
                    // depending on isStreaming, and paused maps to PAUSED. Any other state hits
                    // continue, which leaves the entry untouched and does not mark a change.
                    if (isPlayingThisPlaylist && isCurrentItem) {
                        final CacheItem.CacheState newStatus;

                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                newStatus = CacheItem.CacheState.STREAMING;
                            }
                            else {
                                newStatus = CacheItem.CacheState.PLAYING;
                            }
                        }
                        else if (activity.audioService.isPaused()) {
                            newStatus = CacheItem.CacheState.PAUSED;
                        }
                        else {
                            continue;
                        }

                        activity.cacheService.setStatus(sourceUri, newStatus);
                        wasModified = true;
                    }
                }
            }
            else {
                // No audio service, so only pinned and downloaded items are checked
                final int numPlaylistItems = currentPlaylist.size();

                for (int i = 0; i < numPlaylistItems; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem playlistItem = currentPlaylist.getItem(i);

                    if (playlistItem == null) {
                        continue;
                    }

                    final String sourceUri = playlistItem.uri;

                    if (activity.cacheService.hasEntry(sourceUri)) {
                        CacheItem item = activity.cacheService.getCacheItem(sourceUri);

                        // Same pinned and downloaded rules as the branch with an audio service,
                        // without the player-state step.
                        if (item.pinned) {
                            boolean shouldKeep = false;

                            if (cacheEnabled) {
                                shouldKeep = activity.isCachedFilePresent(item.fileName);
                            }

                            if (!shouldKeep) {
                                wasModified = true;
                                activity.cacheService.setPinned(sourceUri, false);
                            }
                        }
                        else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            wasModified = true;
                            boolean shouldKeep = false;

                            if (cacheEnabled) {
                                shouldKeep = activity.isCachedFilePresent(item.fileName);
                            }

                            if (shouldKeep) {
                                activity.cacheService.setPinned(sourceUri, true);
                            }
                            else {
                                activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                            }
                        }
                    }
                }
            }

            // Boxed so it fits the raw AsyncTask's Object result; onPostExecute casts it back.
            return Boolean.valueOf(wasModified);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// doInBackground always returns a Boolean, so this cast holds.
			final Boolean changed = (Boolean) result;

            // A cancelled task (after onStop), an unchanged cache or a missing list view leaves
            // the adapter as it is.
            if (!isCancelled() && changed.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
		}

		/**
		 * AsyncTask calls this instead of onPostExecute after cancel, so a cancelled sync never
		 * redraws the list.
		 */
		@Override
		protected final void onCancelled() {
		}
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to analytics by the base activity, taken from the same string as the
        // toolbar title.
        return getString(R.string.Audio484722_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * -1 means not yet resolved; onCreate fills it through AppUtils, and the share fallbacks pass
     * it to AppUtils.getAppName.
     */
    int appNameRes = -1;
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of this activity shares one reachability checker.
     */
    private static AndromoActivity.ParentReachability sParentChecker = new AndromoActivity.ParentReachability();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the share text for one track. Example: title "Song", album "Live", artist "Band", no
     * year gives "Song (Live, Band)", and the uri is appended after a space when hasShareableUri
     * is true. A track without a title falls back to its uri alone; a null item leaves desc empty.
     * The result is always wrapped in the listening_to format string.
     */
    private String describeTrack(final AudioItem item) {
        String desc = "";

        if (item != null) {
            final String trackName = item.title;

            if ((trackName != null) && (trackName.length() > 0)) {
                final String albumName = item.album;
                final String artistName = item.artist;
                final String yearText = item.year;
                final boolean haveAlbum = (albumName != null) && (albumName.length() > 0);
                final boolean haveArtist = (artistName != null) && (artistName.length() > 0);
                final boolean haveYear = (yearText != null) && (yearText.length() > 0);
                desc = trackName;

                // Parentheses appear only if at least one of album, artist or year is present,
                // with the parts in that order and comma-separated; with only year "1999" the text
                // becomes "Song (1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    desc += " (";

                    if (haveAlbum) {
                        desc += albumName;

                        if (haveArtist) {
                            desc += ", " + artistName;
                        }

                        if (haveYear) {
                            desc += ", " + yearText;
                        }
                    }
                    else if (haveArtist) {
                        desc += artistName;

                        if (haveYear) {
                            desc += ", " + yearText;
                        }
                    }
                    else if (haveYear) {
                        desc += yearText;
                    }

                    desc += ")";
                }

                if (item.hasShareableUri()) {
                    // desc already holds at least the title here, so the uri is always separated
                    // by a space.
                    desc  += (desc.length() > 0) ? " " : "";
                    desc  +=  item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                desc = item.uri;
            }
        }

        return getString(R.string.listening_to, desc);
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int itemColor) {
        // -1 means no swatch background; in that case the control bar keeps its layout color and
        // toolbarColor is not changed.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // itemColor may also be -1, which makes applyColorScheme fall back to the toolbar theme's
        // text color.
        applyColorScheme(itemColor);
    }

    /**
     * Codes 1, 2 and 3 are the context-menu group ids for ringtone, notification and alarm. The
     * code is also used as the permission request code so onRequestPermissionsResult can tell
     * which kind was asked for. The pending fields are stored first because the permission answer
     * arrives in a later callback.
     */
    private void startSetRingtone(final int ringtoneType, final int trackPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The rationale dialog requests the permission only on OK; Cancel or
                    // dismissing it clears the pending request so a later permission result cannot
                    // act on it.
                    showConfirmDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(final DialogInterface dialog, final int id) {
                                    switch (id) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Audio484722.this,
                                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingRingtoneType);
                                            break;

                                        default:
                                            pendingRingtoneType = -1;
                                            pendingTrackPosition = -1;
                                            break;
                                    }
                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    pendingRingtoneType = -1;
                                    pendingTrackPosition = -1;
                                }
                            });
                }
                else {
                    ActivityCompat.requestPermissions(this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
                }
            }
            else {
                // With permission already granted the code is mapped to a RingtoneManager type
                // directly; a code outside 1 to 3 does nothing. The pending request is cleared
                // either way.
                switch (ringtoneType) {
                    case 1:
                        setRingtoneFromTrack(trackPosition, RingtoneManager.TYPE_RINGTONE);
                        break;

                    case 2:
                        setRingtoneFromTrack(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                        break;

                    case 3:
                        setRingtoneFromTrack(trackPosition, RingtoneManager.TYPE_ALARM);
                        break;
                }

                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing acceptableAge in
     * milliseconds as the maximum age. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long acceptableAge) {
        Intent intent = new Intent("com.dev.app.nabil.cha3il.Audio484722.PlaylistManager.action.LOAD", null,
                this, Audio484722_PlaylistManager.class);
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484722_playlist.json");
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptableAge);
        startService(intent);
    }

    /**
     * Connection to the playback service. It stores the service, reflects its state in the
     * controls, and then reconciles the activity's playlist with the one the service holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder must be a ServiceBinder whose reference yields an AudioService; otherwise
            // the cast throws.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlist hand-off so they show what the service
            // was already doing.
            refreshControls();


            // If the service is paused on this playlist, the current-time text starts blinking
            // right away.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // An idle service with no playlist or an empty one is given this playlist at
                // position 0 with auto-resume off. If the service already holds an equal playlist,
                // the activity adopts the service's instance so the list shows the service's
                // current index and state. A service busy with another playlist is left alone.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A track index from the launching intent wins over the pending auto-play flag,
                // and both are cleared after one use so a rebind does not replay.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are drawn from the stored preferences, not from the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service: it selects the shared cache file, merges this activity's
     * own cache file into it, then tries to start a cache sync, which also needs the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeCache("Audio484722_cache.dat");
            // startCacheSync does nothing if the playlist has not arrived yet; refreshList calls
            // it again once it has.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            // Clears cached item info with the binding, so no stale info outlives the connection.
            cacheItemInfo = null;
        }
    };

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
     * save it afterwards. The manager's static playlist is set to a freshly built skeleton before
     * the intent is sent. The refresh spinner stays up until a PLAYLIST_EXPANDED broadcast or an
     * ERROR_EXPANDING error hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.nabil.cha3il.Audio484722.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio484722_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same path as the non-expandable build in onCreate.
        expander.path = "Audio484722/playlist_916103_532887_484722";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        // The skeleton carries the stored shuffle and repeat modes.
        expander.playbackMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio484722_PlaylistManager.setPlaylist(expander.build());
        // Only resource ids travel in the intent; the manager resolves the arrays itself.
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio484722_track_files);
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio484722_track_titles);
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio484722_track_descriptions);
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio484722_track_types);
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484722_playlist.json");
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * Set from the palette swatch in onToolbarSwatchReady and applied to the music control bar.
     */
    private int toolbarColor;
    /**
     * -1 in either pending field means no ringtone request is waiting.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;

    /**
     * True when the track resources describe a playlist that must be expanded through the manager.
     * It decides whether onStop saves the playlist and whether onRestart reloads it, and is kept
     * across recreation through the saved state.
     */
    private boolean playlistExpandable;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the content ad layout after the base class's delayed load.
        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the playlist manager's broadcasts; registered in onStart and unregistered in onStop,
     * so results that arrive while stopped are not received.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.dev.app.nabil.cha3il.Audio484722.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or is on the one being replaced, so the service is re-pointed at the
                // new instance afterwards.
                boolean needRestart = false;

                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    needRestart = true;
                }

                // The stored modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio484722_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track index over, and
                    // needRestart then hands the playlist over again with start position 0.
                    // savePlaylist writes the playlist back with the applied modes.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshControls();

                    // Restores the blinking time display if the service was already paused on this
                    // playlist.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.dev.app.nabil.cha3il.Audio484722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resources instead.
                expandPlaylist();
            }
            else if ("com.dev.app.nabil.cha3il.Audio484722.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, without savePlaylist, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean needRestart = false;

                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    needRestart = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio484722_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshing();
            }
            else if ("com.dev.app.nabil.cha3il.Audio484722.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            }
            else if ("com.dev.app.nabil.cha3il.Audio484722.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; Enum.valueOf throws
                // IllegalArgumentException for any other non-null name.
                final String statusName = intent.
                        getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        // Load and save errors leave the screen as it is; only an expanding error
                        // needs the spinner closed.
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing is handed over without a bound service or a playlist.
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }

        final Playlist currentPlaylist = audioService.getPlaylist();

        // When the service already holds the activity's playlist, the index search is skipped.
        // Otherwise a playlist that is not the same as the new one stops the hand-over, so the
        // service keeps playing its own playlist. The callers shown pass the field itself, so
        // newPlaylist and playlist are the same object here.
        if (currentPlaylist != null) {
            Playlist.checkState();

            if (!currentPlaylist.matches(playlist)) {
                if (!currentPlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                // The service's own index is kept when the item at that index is still the
                // service's current item. Otherwise the current item is looked up in the new list,
                // first as an item and then by its uri.
                int index = currentPlaylist.getCurrentIndex();

                // The service's index is kept while the item at it is still the service's current
                // item. For example, if a refresh moved the playing track from index 3 to 5, the
                // check at 3 fails and indexOf finds 5; indexOfUri is the fallback when the item
                // object is not found.
                if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);

                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }

                // An index of -1 or one outside the new list leaves the new playlist's own current
                // index unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // Copies the player state so the list shows the same playing or paused state as the
            // service.
            newPlaylist.playerState = audioService.getState();
        }

        // Reached also when the service had no playlist, which gives it this one starting at
        // position 0.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    // Toast notifications
    private Toast toast = null;

    /**
     * One Toast object is reused, so a quick series of messages replaces the text instead of
     * queueing several toasts; null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Preferences and defaults
    private SharedPreferences getPrefs() {
        // A named preferences file for shuffle and repeat modes, separate from the per-activity
        // file used by savePlaybackState and refreshList.
        return getSharedPreferences("com.dev.app.nabil.cha3il.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL. The fallback chain of playlist, service and
     * SEQUENTIAL applies only if no preferences object is returned. A stored name that is not a
     * PlaybackMode constant makes valueOf throw.
     */
    private Playlist.PlaybackMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaybackMode shuffleMode = null;

        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaybackMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaybackMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playbackMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getPlaybackMode();
            }
            else {
                shuffleMode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same pattern as getShuffleMode for repeat mode, with OFF as the default and the last
     * fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // Boolean to track whether we were just retained
    private boolean wasRetained;
    // Color options
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // Preference booleans
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Each receiver field is non-null only between onStart, which registers it, and onStop, which
     * unregisters it and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    // AsyncTask for updating the cache
    private CacheSyncTask cacheTask;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                int itemId = R.id.shuffle_mode_off;

                if (getShuffleMode() != Playlist.PlaybackMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }

                item = submenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities that count as this screen's parents, read from resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Pending operations to handle after returning from settings
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;
    // Handler for state updates
    private final Handler handler = new Handler();
    // UI
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    // Blink state
    private boolean blinkState = false;

    /**
     * Moves the seek bar and time text to the service position and posts itself again one second
     * later while the service is playing. It stops rescheduling once playback stops or pauses, and
     * refreshControls starts it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives the playback service's broadcasts. Apart from the action filter below, it updates
     * the seek bar, title and buttons only for this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Ignore broadcasts unless this playlist is the one being played
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.STATE");
                intent.getIntExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // While a track prepares, the pause button shows, blinking stops and the time
                    // goes back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // seekBar may have been cleared by onStop, so it is looked up again. The title
                    // is blanked unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();


                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // A paused player shows the play button and makes the time text blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        // refreshControls also restarts the one-second progress updater.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                }

                // Every state change redraws the list so each row can show its item's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.nabil.cha3il.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.dev.app.nabil.cha3il.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dev.app.nabil.cha3il.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track label. A stopped player blanks the title
                // instead of showing text from the old track, unless the no-track label is already
                // shown.
                String nowPlayingText = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.NOW_PLAYING_TEXT");

                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.dev.app.nabil.cha3il.broadcast.ERROR".equals(action)) {
                // Player errors are shown in the title area; a missing message leaves the title
                // unchanged.
                String errorText = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * The same listener gets both buttons and must tell BUTTON_POSITIVE apart from the others; the
     * cancel listener covers back presses and taps outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Stores the pending request, then offers the system screen where this package can be allowed
     * to modify settings. Returning from it lands in onActivityResult with
     * REQUEST_CODE_CAN_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int ringtoneType, int trackPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package name in the uri selects this app's entry on the
                                // settings screen.
                                intent.setData(Uri.parse("package:com.dev.app.nabil.cha3il"));
                                startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Modifying system settings needs a runtime grant only from Android 6.0 (API 23) on; earlier
     * versions always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as phoneless; a missing TelephonyManager
     * is treated as having a phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }

        return false;
    }

    /**
     * Moves the playlist's current index first, then looks the item up through the adapter. It
     * returns early with no item or no service, leaving only the index change. Otherwise it hands
     * the playlist to the service and sends a play intent with the index, binding the service if
     * it is not bound yet.
     */
    private void playTrackAt(final int position) {
        AudioItem trackItem = null;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            trackItem = adapter.getItem(position);
        }

        if (trackItem == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", position);
        startService(intent);

        // Cleared so the next setTrackTitle looks the title view up again.
        titleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshControls();
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    // Playlist
    private Playlist playlist;

    /**
     * Checks the file on disk under the cache service's path. It is false without a cache service
     * or a name, and is called from CacheSyncTask's worker thread.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }
    // Pending audio item to display
    AudioItem pendingItem;

    /**
     * False for null and for the source last marked bad, so onPrepareDialog skips a metadata fetch
     * for that live stream and shows empty info instead.
     */
    private boolean differsFromLastHtml(String html) {
        if ((html == null) || html.equals(lastBadHtml)) {
            return false;
        }

        return true;
    }

    // Metadata retrieval task
    TrackInfoLoader infoTask;
    // Last source identified as bad
    volatile String lastBadHtml;

    /**
     * Label for toasts about a RingtoneManager type; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(final int type) {
        int resId = R.string.ringtone;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Starts SetRingtoneService with the track, the playlist folder and the type. The order of
     * checks is mounted external storage, a playlist, a valid index, a non-live track, and a phone
     * when a ringtone is wanted. Each failed check shows a long toast instead.
     */
    private void setRingtoneFromTrack(final int trackPosition, final int ringtoneType) {
        AudioItem selectedItem = null;

        if ((android.os.Environment.MEDIA_MOUNTED).
                equals(android.os.Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackPosition)) {
                    selectedItem = playlist.getItem(trackPosition);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Systems
    private boolean serviceBound;
    /**
     * Set on service connection and cleared in onDestroy; most callers check it for null before
     * use.
     */
    private AudioService audioService;
    /**
     * True from bindService until onStop, so onStart and playTrackAt do not bind twice.
     */
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    private AudioCacheApi cacheItemInfo;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Blink timer for the current time display while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Forces the time view visible so a stop in the hidden half of a blink does not leave it
     * invisible.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // UI
    private TextView titleView;
    private String statusText;

    /**
     * statusText remembers the last message for saving across recreation and for comparison with
     * the no-track label; the view is looked up lazily.
     */
    private void setTrackTitle(String statusMessage) {
        statusText = statusMessage;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(statusMessage);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * OFF uses the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the plain icon in the active color. The colorPrimary filter set for
     * ALL_TRACKS is replaced by the SRC_IN filter applied at the end.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        int color;

        if (indicator == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; any other mode resets
     * the drawable and uses the inactive color.
     */
    private void updateShuffleIcon(Playlist.PlaybackMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color;

        if (indicator == null) {
            return;
        }

        switch (shuffleMode) {
            case SHUFFLE:
                color = activeColor;
                break;

            case SEQUENTIAL:
            default:
                indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int rotation = -1;

    /**
     * A swatch color of -1 means the toolbar theme's primary text color is used, when the theme
     * attribute resolves. inactiveColor is derived from activeColor as the theme's secondary text
     * color, and equals activeColor if no theme resolves. Buttons and texts get the active color,
     * and both indicators start inactive until updateShuffleIcon or updateRepeatIcon tint them by
     * mode.
     */
    private void applyColorScheme(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }
        else {
            activeColor = swatchTextColor;
        }

        inactiveColor = activeColor;

        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId),
                    activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * The fields below hold the text of the track info dialog (id 2); onSaveInstanceState and
     * onCreate carry them across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Callback for a finished metadata fetch. It clears the task and pending item, then posts to
     * the main thread to close the progress dialog (3) and open the track info dialog (2).
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);

                String info = "";

                // StreamInfo.empty() is compared by reference, so only that exact instance counts
                // as no info.
                if ((trackInfo != null) && (trackInfo != StreamInfo.empty())) {
                    String separator = System.getProperty("line.separator");

                    // A stream that reports a song shows the item title, a blank line, and then
                    // the song title.
                    if (trackInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = audioItem.title + separator +
                                separator + trackInfo.getSongTitle();
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }

                    // Stream details are joined with the platform line separator: online or
                    // offline status, current and unique listeners, peak, maximum and bitrate.
                    info += getString(trackInfo.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    info += separator + getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners);
                    info += separator + getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners);
                    info += separator + getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners);
                    info += separator + getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
                }
                else {
                    trackInfoTitle = audioItem.title;
                }

                trackInfoShoutcast = info;
                // Artist, album and year are blanked here, so onPrepareDialog hides those
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACKSUMMARY_DIALOG);
                differsFromLastHtml(audioItem.uri);
            }
        });
    }

    /**
     * Negative positions are ignored; any other position is passed to playTrackAt.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Id of the track info dialog, used by onCreateDialog and onPrepareDialog; id 3 is the
     * progress dialog shown while metadata loads.
     */
    private static final int TRACKSUMMARY_DIALOG = 2;

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the list position, which onContextItemSelected decodes. The info entry
     * needs a non-null item, and the ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        int itemId = position;

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Splits the chosen entry back into action (group id) and list position (item id). An item id
     * of -1 goes straight to the base class. Cases that break fall through to the final return
     * true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int groupId = item.getGroupId();
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;

        switch (groupId) {
            case 1:
            case 2:
            case 3:
                // A group whose feature flag is off is consumed without doing anything.
                if (((groupId == 1) && !ringtoneEnabled) || ((groupId == 2) &&
                        !notificationEnabled) || ((groupId == 3) && !alarmEnabled)) {
                    break;
                }

                // The write-settings grant is checked before the storage permission;
                // requestWriteSettings resumes through onActivityResult.
                if (!canWriteSettings()) {
                    requestWriteSettings(groupId, position);
                    return true;
                }

                startSetRingtone(groupId, position);
                return true;

            // Shares the track's description as plain text through a chooser-free ACTION_SEND; an
            // empty description falls back to the app name.
            case 4:
                if (!shareEnabled) {
                    break;
                }

                intent = null;
                AudioItem shareItem = null;

                if (playlist != null) {
                    shareItem = playlist.getItem(position);

                    if (shareItem != null) {
                        String shareMessage = describeTrack(shareItem);

                        if (shareMessage.length() == 0) {
                            shareMessage = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, appNameRes));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    break;
                }
                break;

            // The progress dialog's onPrepareDialog starts the metadata fetch for pendingItem, so
            // the item must be stored before showDialog(3).
            case 6:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);

                    if (currentItem != null) {
                        currentItem.type.isLiveStream();
                        pendingItem = currentItem;
                        showDialog(3);
                    }
                }
                return true;

            // Downloads a track and plays it when the download finishes. The play intent is
            // wrapped in a PendingIntent under a fresh request code from IdGenerator, so it does
            // not replace another pending intent of the same shape. A pending load intent for the
            // playlist file is attached as well.
            case 11:
                AudioItem currentItem = null;

                if (playlist != null) {
                    currentItem = playlist.getItem(position);

                    if (currentItem == null || !currentItem.isDownloadable() || currentItem.type.isLiveStream()) {
                        break;
                    }

                    final int requestCode = IdGenerator.next();
                    final Playlist loadedPlaylist = playlist;
                    final String title = currentItem.title;
                    intent = new Intent("com.dev.app.nabil.cha3il.audio.action.PLAY", null,
                            this, AudioService.class);
                    intent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", position);
                    intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);

                    if (loadedPlaylist != null) {
                        intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_ID", loadedPlaylist.id);
                    }

                    intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio484722_PlaylistManager.getActionPrefix());

                    if ((title != null) && !title.isEmpty()) {
                        intent.putExtra("com.dev.app.nabil.cha3il.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio484722_PlaylistManager.createLoadIntent(this,
                            "Audio484722_playlist.json");
                    intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this,
                            requestCode, intent, 0);

                    // If no PendingIntent can be made, an error toast is shown and no download
                    // starts.
                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // A bound cache service gets the call directly; otherwise the download request
                    // goes through an intent to AudioCacheService.
                    if (cacheService != null) {
                        cacheService.startDownload(currentItem.uri, false,
                                true, pendingIntent);
                    }
                    else {
                        intent = new Intent("com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", currentItem.uri);
                        intent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY", true);
                        intent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                return true;

            // Downloads without autoplay; live streams and items that are not downloadable are
            // skipped.
            case 12:
                currentItem = null;

                if (playlist != null) {
                    currentItem = playlist.getItem(position);

                    if (currentItem == null) {
                        break;
                    }

                    boolean live = false;

                    if (currentItem.type.isLiveStream()) {
                        live = true;
                    }

                    if (!currentItem.isDownloadable() || live) {
                        break;
                    }

                    if (cacheService != null) {
                        cacheService.download(currentItem.uri);
                    }
                    else {
                        intent = new Intent("com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", currentItem.uri);
                        intent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it the entry is handed to the base
            // class.
            case 13:
                currentItem = null;

                if ((playlist == null) || (cacheService == null)) {
                    break;
                }

                currentItem = playlist.getItem(position);

                if (currentItem == null) {
                    break;
                }

                cacheService.cancelDownload(currentItem.uri);
                return true;

            case 14:
            case 15:
                playTrackAt(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;

            // Pauses only when this row is the service's current track of this same playlist;
            // otherwise the entry is consumed with no effect.
            case 16:
                boolean playingThis = false;

                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                playingThis = true;
                            }
                        }
                    }

                    if (playingThis) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                return true;

            // Same check as pause, sending the stop action instead.
            case 17:
                playingThis = false;

                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                playingThis = true;
                            }
                        }
                    }

                    if (playingThis) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                return true;

            // Restarts a track from the beginning: the current track is seeked to 0, and the
            // stored progress for the uri is reset to 0 in the cache. The list is redrawn only
            // when something was updated.
            case 18:
                playingThis = false;
                boolean itemUpdated = false;

                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            playingThis = true;
                        }
                    }

                    if (playingThis) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }

                        itemUpdated = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            itemUpdated = true;
                        }
                    }

                    if (itemUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Deletes the cached file for the track, through the bound cache service or, failing
            // that, a DELETE intent.
            case 19:
                if (playlist == null) {
                    break;
                }

                currentItem = playlist.getItem(position);

                if (currentItem == null) {
                    break;
                }

                if (cacheService != null) {
                    cacheService.deleteCached(currentItem.uri);
                }
                else {
                    intent = new Intent("com.dev.app.sample.cha3il.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", currentItem.uri);
                    startService(intent);
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Set when the spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * shows it once the item is there. It is kept across recreation.
     */
    private boolean progressPending;

    /**
     * Stores the first fully visible row (0 when none is) in the per-activity preferences, for
     * refreshList to scroll back to, together with the playlist's player state and current track.
     * commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int firstCompleteIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstCompleteIndex == -1) {
            firstCompleteIndex = 0;
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", firstCompleteIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only with a bound service whose playlist is the same as this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // After the write-settings screen, a granted permission resumes the stored request, which
        // still has to pass the storage permission. A refusal clears the pending request.
        switch (requestCode) {

            case REQUEST_CODE_CAN_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackPosition != -1)) {
                        startSetRingtone(pendingRingtoneType, pendingTrackPosition);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Prev and next move the service when it is playing this playlist, and otherwise
     * only move the local index and redraw the list. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    // Refresh action
    private boolean refreshNeeded;
    private MenuItem refreshItem;

    /**
     * Shows the spinner in the refresh item's action view, or remembers the request until
     * onCreateOptionsMenu provides the item.
     */
    private void showRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, scrolls to the saved
     * row and tries to start a cache sync. It then applies auto-play: a requested track plays only
     * if the service is stopped, or paused on another playlist, so this playlist's playback is
     * never interrupted. The request is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio484722));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        startCacheSync();

        if ((playlist == null) || (audioService == null)) {
            return;
        }

        if (autoPlayTrack >= 0) {
            final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                playTrackAt(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else {
            if (!pendingAutoPlay) {
                return;
            }

            final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                playTrackAt(0);
            }
        }

        pendingAutoPlay = false;
    }

    /**
     * Runs the cache sync once both the playlist and the cache service are there; onStop ends it.
     */
    private void startCacheSync() {
        if ((cacheTask == null) && (playlist != null) && (cacheService != null)) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, shuffling on
     * SHUFFLE. The service's playlist is shuffled only when its tracks differ from the activity
     * playlist's, per hasSameTracks. The mode is stored under PLAYLIST_MODE, and a toast is shown
     * only when text is given.
     */
    private void setPlaylistMode(Playlist.PlaybackMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.playbackMode = shuffleMode;

            if (shuffleMode == Playlist.PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = shuffleMode;

            if (shuffleMode == Playlist.PlaybackMode.SHUFFLE) {
                boolean shuffle = true;

                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameTracks(playlist);
                }

                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, redraws the indicator and stores it
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The pause button shows only when isActive is true and the service is on this playlist; in
     * every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean isActive) {
        boolean playingThis = false;

        if (isActive && isPlayingThisPlaylist()) {
            playingThis = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again every time, since onStop clears it. Without playback of this
     * playlist every control is reset to zero and the no-track title. Otherwise the bar's range is
     * the track duration, position and times are filled in, the one-second updater is scheduled
     * while playing, and a seek listener is installed.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if ((audioService == null) || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Make sure list is in correct state
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The service's title is applied only when no title is shown yet or the no-track label
            // is showing, so an error or status message stays visible.
            if ((titleView == null)
                    || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();

            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();

            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            }
            else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only while the service plays this playlist;
                // programmatic setProgress calls from the updater are ignored here.
                if (fromUser) {
                    if (audioService == null) {
                        return;
                    }

                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private boolean pendingAutoPlay;
    /**
     * -1 means no track was requested by the launching intent.
     */
    private int autoPlayTrack = -1;

    /**
     * The intent carries only the file name, so the playlist is handed to the manager through its
     * static setter, which must happen before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.nabil.cha3il.Audio484722.PlaylistManager.action.SAVE", null,
                this, Audio484722_PlaylistManager.class);
        intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484722_playlist.json");
        Audio484722_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio484722_activity_title);
        // Set up music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppUtils.getAppNameRes(this);
        }

        // True when a metadata fetch was in progress at the last save; it makes the playlist load
        // below accept no saved file age.
        boolean hadSavedTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hadSavedTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // A launching intent may ask for a track to start; refreshList and the service
            // connection act on it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file,
        // accepting a file up to 24 * 60 * 60 * 1000 = 86,400,000 ms old, or 0 while track info is
        // shown or was being fetched. A non-expandable playlist is built straight from the
        // resource arrays and shown at once.
        if (!Audio484722_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio484722_track_types,
                    R.array.Audio484722_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                long acceptableAge = 0;

                if (!showingTrackInfo && !hadSavedTrackInfo) {
                    acceptableAge = 24 * 60 * 60 * 1000;
                }

                loadPlaylist(acceptableAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio484722/playlist_916103_532887_484722";
                expander = expander.fromResources(this, R.array.Audio484722_track_files,
                        R.array.Audio484722_track_titles,
                        R.array.Audio484722_track_descriptions,
                        R.array.Audio484722_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.playbackMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // The manager is still busy, for example after a rotation; the result arrives as a
            // broadcast once onStart registers the receiver. Only a fresh launch recomputes
            // expandability, since a recreated activity restored it from the saved state.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio484722_track_types,
                        R.array.Audio484722_track_files);
            }

            if (Audio484722_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Makes the volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAds(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        // Determine rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // Stores the display rotation for later use.
        if (display != null) {
            rotation = display.getRotation();
        }

        applyColorScheme(-1);
    }

    /**
     * Dialog 2 inflates the track info view and keeps it for onPrepareDialog and
     * onSaveInstanceState, and closing it clears showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel aborts the running metadata task.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).
                        setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int id) {
                        showingTrackInfo = false;
                    }
                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is always shown in the toolbar when enabled and removed otherwise. The
     * refresh item is kept only when refreshNeeded, and a spinner requested earlier is shown now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshing();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Stops any metadata fetch so it does not call back into a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle entries set handled to false, so the base class also sees them after the mode
     * change. Repeat entries count as handled only with a playlist. Everything unhandled goes to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        Playlist.PlaybackMode shuffleMode = null;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlaybackMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlaybackMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String shareMessage = "";

                // With a track loaded, the share text is the service's now-playing title plus the
                // track's shareable uri; otherwise the playlist's current item is described, and
                // the app name is the last fallback.
                if ((audioService != null) &&
                        audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem playingTrack = audioService.getCurrentItem();

                    if ((playingTrack != null) && playingTrack.hasShareableUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += playingTrack.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshList can return to it after the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    // Scrolls to the current track only when its index is valid; -1 or a stale
                    // index shows a toast instead.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and player state on every pause so refreshList can restore them.
        savePlaybackState();
        wasRetained = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 fills each section from the stored fields and hides the heading, separator and
        // text of any empty section. The description's scroll offset is restored after layout
        // through post. Dialog 3 starts the metadata fetch for pendingItem.
        switch (id) {
            case TRACKSUMMARY_DIALOG:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleField = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleField != null) {
                        String title = getString(R.string.track_has_no_title);

                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        }

                        titleField.setText(title);
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeaderSeparator = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistField = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }

                        if (artistHeaderSeparator != null) {
                            artistHeaderSeparator.setVisibility(View.VISIBLE);
                        }

                        if (artistField != null) {
                            artistField.setText(trackInfoArtist);
                            artistField.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }

                        if (artistHeaderSeparator != null) {
                            artistHeaderSeparator.setVisibility(View.GONE);
                        }

                        if (artistField != null) {
                            artistField.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumHeaderSeparator = trackInfoView.findViewById(R.id.album_line);
                    TextView albumField = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }

                        if (albumHeaderSeparator != null) {
                            albumHeaderSeparator.setVisibility(View.VISIBLE);
                        }

                        if (albumField != null) {
                            albumField.setText(trackInfoAlbum);
                            albumField.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }

                        if (albumHeaderSeparator != null) {
                            albumHeaderSeparator.setVisibility(View.GONE);
                        }

                        if (albumField != null) {
                            albumField.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearHeaderSeparator = trackInfoView.findViewById(R.id.year_line);
                    TextView yearField = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }

                        if (yearHeaderSeparator != null) {
                            yearHeaderSeparator.setVisibility(View.VISIBLE);
                        }

                        if (yearField != null) {
                            yearField.setText(trackInfoYear);
                            yearField.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }

                        if (yearHeaderSeparator != null) {
                            yearHeaderSeparator.setVisibility(View.GONE);
                        }

                        if (yearField != null) {
                            yearField.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHeaderSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastHeaderSeparator != null) {
                            shoutcastHeaderSeparator.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastField != null) {
                            shoutcastField.setText(trackInfoShoutcast);
                            shoutcastField.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }

                        if (shoutcastHeaderSeparator != null) {
                            shoutcastHeaderSeparator.setVisibility(View.GONE);
                        }

                        if (shoutcastField != null) {
                            shoutcastField.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHeaderSeparator = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionField = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }

                        if (descriptionHeaderSeparator != null) {
                            descriptionHeaderSeparator.setVisibility(View.VISIBLE);
                        }

                        if (descriptionField != null) {
                            descriptionField.setText(trackInfoDescription);
                            descriptionField.setVisibility(View.VISIBLE);

                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }

                        if (descriptionHeaderSeparator != null) {
                            descriptionHeaderSeparator.setVisibility(View.GONE);
                        }

                        if (descriptionField != null) {
                            descriptionField.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem itemToShow = pendingItem;

                if (itemToShow != null) {
                    // Special case for live streams
                    if (itemToShow.type.isLiveStream()) {
                        // Live streams use the URL metadata task, unless the uri is the one last
                        // marked bad, which shows empty info at once.
                        if (differsFromLastHtml(itemToShow.uri)) {
                            pendingItem = itemToShow;
                            UrlMetadataTask task = new UrlMetadataTask(new Audio484722_AudioSourceListener(this, itemToShow));
                            infoTask = task;
                            task.execute(new String[]{itemToShow.uri});
                        }
                        else {
                            showTrackInfo(itemToShow, StreamInfo.empty());
                        }

                        return;
                    }

                    pendingItem = itemToShow;
                    TrackInfoListener listener = new Audio484722_TrackLoadCallback(this, itemToShow);

                    // Asset tracks are read through a file descriptor from the app's assets; other
                    // tracks go through the stream metadata task.
                    if (itemToShow.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        infoTask = task;

                        try {
                            String audioUri = itemToShow.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;

                            // An asset path is prefixed with the playlist folder; folder "music"
                            // and uri "a.mp3" give "music/a.mp3".
                            if ((assetFolder != null) && !"".equals(assetFolder)) {
                                audioUri = assetFolder
                                        + "/" + audioUri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(audioUri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // A track that cannot be opened clears the fetch state and posts the
                            // failure runnable, which reports through this activity.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio484722_TrackLoadRunnable(this, itemToShow));
                            }

                            return;
                        }
                    }
                    else {
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{itemToShow.uri});
                    }
                }
                else if (handler != null) {
                   // Without a pending item, for example when the dialog is recreated after its
                   // item was cleared, the failure runnable is posted instead.
                   handler.post(new Audio484722_TrackInfoFailureRunnable(this));
                }

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        // Request codes 1 to 3 are the ringtone type codes from startSetRingtone. A grant applies
        // the stored track position, a refusal does nothing, and the pending request is cleared
        // for every code.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * For expandable playlists the manager's last status decides: EXPANDED triggers a fresh
     * expand, SAVED reloads the file with a 86,400,000 ms (24 hour) maximum age, and other
     * statuses leave the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio484722_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it
        // again.
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch target, the last bad source, the dialog fields and its scroll offset, the
     * refresh flags and the title, for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with the START action unless it is bound or binding, always binds
     * the cache service, registers the three receivers and brings the controls up to date.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dev.app.nabil.cha3il.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // The filter lists the playback service actions this screen follows.
            IntentFilter intentFilter = new IntentFilter("com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.nabil.cha3il.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.nabil.cha3il.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.nabil.cha3il.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.nabil.cha3il.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.nabil.cha3il.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.nabil.cha3il.Audio484722.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.nabil.cha3il.Audio484722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.nabil.cha3il.Audio484722.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.nabil.cha3il.Audio484722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.nabil.cha3il.Audio484722.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services, unregisters the receivers, drops the cached views and
     * hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio484722_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Teardown - stop any pending async operations
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // onStart always binds the cache service, so this unbind is always paired with it.
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again after the next start, so references to views are not held
        // while stopped.
        titleView = null;
        seekBar = null;
        hideRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.nabil.cha3il.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
        }
    }

}
