/*
 * Shows a track list with transport controls and drives playback by sending intents to a bound
 * AudioService. The list is built straight from resource arrays or, for expandable lists, by
 * Audio484714_PlaylistManager, which loads, expands and saves a JSON file and answers through
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds the player and cache services
 * and registers three receivers, and onStop undoes each step, so broadcasts reach the screen only
 * while it is started. CacheSyncTask reconciles each track's cache entry with the files on disk
 * and with the player's state. A per-row context menu sets sounds after permission checks, shares,
 * shows track info through managed dialogs, and starts or cancels downloads.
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
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
 * Audio Activity
 */
public class Audio484714 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentReachability sharedHelper = new AndromoActivity.ParentReachability();

    /**
     * Last toolbar swatch colour, painted as the background of the music controls strip in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under StatusText, and updateControls and the service receiver compare it with the no_track
     * string to decide whether to overwrite or blank the title.
     */
    private String statusText;

    /**
     * Player service, set by playerConnection and cleared only in onDestroy. Nearly every control
     * path checks it for null first and then falls back to acting on the local playlist or doing
     * nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * True between the cache service's connect and disconnect callbacks. When audioCacheService is
     * null, the context menu sends intents to AudioCacheService through startService instead of
     * calling it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * The three receivers are non-null exactly while registered: onStart creates and registers
     * each one that is null, and onStop unregisters and clears it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one CacheSyncTask. It is not cleared when the task finishes, so later startCacheSync
     * calls do nothing until onStop cancels it and sets this back to null.
     */
    private CacheSyncTask pendingTask;

    /**
     * Content of the track info dialog (id 2), inflated by onCreateDialog. The trackInfo strings
     * below are filled by fillTrackInfo, shown section by section in onPrepareDialog, and saved
     * and restored with the instance state so a recreated dialog shows the same text and scroll
     * offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up, and the task
     * doing the fetch. onPrepareDialog sets both, showTrackInfo and a cancel clear both, and
     * pendingItem is saved under GettingTrackInfo.
     */
    AudioItem pendingItem;
    TrackInfoLoader pendingLoader;
    /**
     * Compared by isNewUrl: a live stream whose URL equals this value skips the metadata fetch and
     * shows only the item's own details. Restored from and saved under the key LastBad7Html.
     */
    volatile String lastUrl;

    /**
     * True when the playlist is built by Audio484714_PlaylistManager rather than directly from
     * resource arrays; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once by onServiceConnected or refreshList, whichever finds the
     * service and playlist ready; both then clear it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action in the options menu; null when needRefresh removed it or the menu has not
     * been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made while refreshMenuItem was null;
     * onCreateOptionsMenu applies it. Saved under StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    /**
     * Whether the refresh action stays in the options menu; set for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * True while the track info dialog should be shown; both of its exits clear it, and it is
     * saved so a recreation knows the dialog was up.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingLoad;

    /**
     * View references are looked up lazily. onStop clears seekBar and trackTitleView so the next
     * updateControls or setTrackTitle finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once through
     * AppUtils.
     */
    int appNameRes = -1;

    /**
     * Sound request waiting for a permission: type 1 ringtone, 2 notification, 3 alarm, as
     * requestRingtoneAction maps them, plus the list position. -1 in either means nothing is
     * pending; grants, denials and dialog dismissals reset both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reusable toast, created on first use by showToast.
     */
    private Toast toast = null;

    /**
     * Icon tints, replaced by applyTheme from the toolbar theme or swatch; the shuffle and repeat
     * indicators take the secondary tint while their mode is off.
     */
    private int primaryIconColor = 0xDFFFFFFF;
    private int secondaryIconColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set before bindService so onStart does not bind a second time while a
     * connection is pending; serviceBound turns true only when onServiceConnected runs.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Menu switches; each decides whether its context menu entry is added and whether selecting it
     * acts.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the blink timer gives the current time label on its next tick; flipped after each
     * tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo relies on this.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * List position from the AutoPlayTrack intent extra, -1 for none. It is played once by
     * onServiceConnected or refreshList and then reset to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio484714_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls and list, restores track info and menu state from the bundle, then gets a
     * playlist in one of three ways: ask the manager to load the saved file, build it from
     * resource arrays at once, or wait while the manager is already loading or expanding. Binding
     * and receivers wait for onStart, so any broadcast result is handled only after that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio484714_activity_title);

        // The controls come from a ViewStub; NO_ID keeps whatever id the inflated layout gives its
        // root instead of overwriting it. If inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need the click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // No null check here: refreshList, playTrack and several handlers call the recycler
        // directly, so the layout must contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppUtils.getAppNameRes(this);

        // True when the track info dialog was open or a fetch was pending before recreation; it
        // changes the load age passed below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastUrl = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means the progress dialog was up, so it counts as getting track
            // info even when ShowingTrackInfo was false.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen before any service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With the manager idle, an expandable list is requested from the saved file with a
        // one-day limit (86400000 ms), or 0 when track info was showing or being fetched. The
        // answer arrives through PlaylistManagerReceiver once onStart registers it.
        if (!Audio484714_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio484714_track_types,
                    R.array.Audio484714_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Fixed lists are built here from the four resource arrays with the stored shuffle
                // and repeat modes, and shown at once through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio484714/playlist_916103_532887_484714";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio484714_track_files,
                        R.array.Audio484714_track_titles,
                        R.array.Audio484714_track_descriptions,
                        R.array.Audio484714_track_types);
                resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceExpander.playbackMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so no request is sent and playlist stays null until its
            // broadcast arrives. Without saved state the expandable flags are worked out again;
            // otherwise they came from the bundle.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio484714_track_types,
                        R.array.Audio484714_track_files);
            if (Audio484714_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            rotation = defaultDisplay.getRotation();

        // -1 makes applyTheme take icon colours from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Binds the player service unless bound or binding, binds the cache service every time, and
     * registers the three local receivers. updateControls runs before any connection callback;
     * onServiceConnected calls it again once the service is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action intent doubles as the binding intent; PLAYER_TYPE 0 is also sent by
            // the play button and the stream-progressively path.
            Intent startIntent = new Intent("com.dev.app.nabil.cha3il.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound without a guard, matched by the unguarded unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.nabil.cha3il.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.nabil.cha3il.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.nabil.cha3il.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.nabil.cha3il.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.nabil.cha3il.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.nabil.cha3il.Audio484714.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.nabil.cha3il.Audio484714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.nabil.cha3il.Audio484714.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.nabil.cha3il.Audio484714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.nabil.cha3il.Audio484714.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters the receivers, drops cached views
     * and collapses the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio484714_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling with interrupt lets the task's loop stop at its next isCancelled check;
        // clearing the field lets startCacheSync run a fresh sync after the next start.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch and drops the pending item and the service reference
        // held by this instance.
        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs when the player service binds. It adopts the service's copy of a matching playlist so
     * both share one list object, or hands ours over when the service has none, then starts any
     * requested autoplay. The service comes from the binder's serviceRef and may be null, so each
     * use below checks it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            isSeekBarTrackingEnabled();

            // A paused track of this playlist makes the current time blink.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist(); //get list from the service (if playing)
                if (current != null && current.size() != 0) {
                    if (playlist.isSameAs(current)) { //same playlist -> restore our playlist from service
                        playlist = current;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isCacheSyncEnabled());
                        isCacheSyncEnabled();

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(current); //restore playlist
                    } //else leave our playlist as-is
                } else {
                    // The service has no list or an empty one, so ours becomes its list and play
                    // commands index into what is shown here.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();

                // An explicit track from the launching intent takes priority over autoPlayPending;
                // either is consumed once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service binds it selects the shared cache file, merges this activity's own
     * cache file into it, then starts a sync. With playlist still null startCacheSync does
     * nothing, and the playlist broadcasts start it later.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeCache("Audio484714_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoad = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Background pass that makes each playlist item's cache entry agree with the files on disk and
     * with the player. It reads the activity's fields from the worker thread and returns whether
     * any entry changed, so onPostExecute can redraw the list. The activity field must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio484714 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // A local reference, so a playlist swapped in by a broadcast during the loop does not
            // change the list being walked.
            Playlist playlist = activity.playlist;

            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                // With caching off, every pinned entry is unpinned and every downloaded one reset
                // to NONE, since the file check below is reached only when cacheEnabled is true.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingList = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so isCurItem is decided against that placeholder rather than null.
                    AudioItem curItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    // The loop checks isCancelled each round, so onStop's cancel stops it between
                    // items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurItem = item.isSameAs(curItem);
                        if (activity.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // Per entry: a pinned entry whose file is missing, or with caching
                            // off, is unpinned; an unpinned DOWNLOADED entry is pinned when its
                            // file exists and reset to NONE otherwise. Both paths set changed.
                            if (cacheItem.pinned) {
                                //drop the cached flag if the cached file is gone
                                if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(url, true);
                                } else {
                                    //file download has been lost from cache folder
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState playState = cacheItem.state; //get modified state value
                            // A queued entry starts downloading only when auto-download is on and
                            // the item is downloadable and not a live stream.
                            if (autoDownload && playState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((playState == CacheItem.CacheState.PLAYING ||
                                    playState == CacheItem.CacheState.STREAMING) &&
                                    (!playingList || !isCurItem)) { //not playing list or current not item
                                // An entry marked PLAYING or STREAMING that is not the current
                                // item of the list being played is set STOPPED. Example: item 0
                                // shows PLAYING while the service plays item 1, so item 0 becomes
                                // STOPPED and item 1 is set below to PLAYING or STREAMING.
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        //update current item from player service, if list playing
                        if (playingList && isCurItem) {
                            CacheItem.CacheState state;
                            // The current item's status mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (activity.audioService.isPlaying()) {
                                state = activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                // Neither playing nor paused: the status is left as is and changed
                                // is not set for this item.
                                continue;
                            }
                            activity.audioCacheService.setStatus(url, state);
                            changed = true;
                        }
                    }
                } else {
                    //player service isn't running
                    int n = playlist.size();
                    // Without the player only the pinned and downloaded rules run; the continue
                    // statements skip entries that needed nothing, so changed is set only after a
                    // real update.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;

                        if (!activity.audioCacheService.hasEntry(url))
                            continue;
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.pinned) {
                            if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                continue; //skip setting to changed below
                            activity.audioCacheService.setPinned(url, false);
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                activity.audioCacheService.setPinned(url, true);
                            } else {
                                //file download has been lost from cache folder
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }
                        changed = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result travels to onPostExecute as a boxed Boolean because the task is
            // raw-typed.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) //update buttons etc
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Each timer tick flips the current time label between visible and invisible; startBlinking
     * runs it while the track is paused, and stopBlinking forces the label visible so stopping
     * does not leave it hidden.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private static boolean isControlsRefreshEnabled() {
        return true;
    }

    private static boolean isSeekBarTrackingEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Runs the cache sync once both the playlist and the cache service are there; onStop ends it.
     */
    private void startCacheSync() {
        if (pendingTask == null && playlist != null && audioCacheService != null) {
            // The task holds the activity in a field; doInBackground reads its playlist and both
            // services from there.
            pendingTask = new CacheSyncTask();
            pendingTask.activity = this;
            pendingTask.execute();
        }
    }

    /**
     * Constant false; onServiceConnected passes it to setAutoResume, so binding does not turn
     * auto-resume on.
     */
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * False with no cache service or a null or empty name; otherwise asks the cache service for
     * the full path and checks that the file exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Most UI paths use this to tell whether the player's state belongs to this screen's list; it
     * is false while either side is missing.
     */
    private boolean isPlayingThisPlaylist() {

        //see if player service is playing same playlist (us)
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Repaints seek bar, times, title and play/pause from the service. With no service or another
     * list playing it shows the idle state; otherwise it reads duration and position, shows 0:00
     * for -1, and starts progressRunnable when playing. The seek bar is looked up on every call
     * because onStop clears it.
     */
    private void updateControls() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingThisPlaylist()) {

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

        } else {

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when the view is not
                // cached yet or nothing meaningful is shown, so a title set by a broadcast, such
                // as an error, is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String time;
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int duration = audioService.getDuration();
                time = "0:00";
                if (duration != -1) {
                    time = TimeFormatter.format(duration);
                }
                setTotalTime(time);
                if (audioService.isPlaying()) {
                    // One-second polling keeps the bar moving; progressRunnable reschedules itself
                    // while playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {

                seekBar.setProgress(0);

            }

            // A new listener is installed on every call. Only user drags act; the seek is sent
            // only while this list is playing, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            //seek in current track only if playing
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            String time = formatTime(progress);
                            setCurrentTime(time);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void stopBlinking() {

        // Needs the time view to exist; stopping also forces the label back to visible.
        if (blinkHandler != null && currentTimeView != null) {

            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHandler != null)
            blinkHandler.start();
    }

    private void resetProgress() {
        // Looks the seek bar up again when onStop cleared it, then zeroes bar and time.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds share text for an item: the title with album, artist and year in parentheses,
     * comma-joined and each only if non-empty, then the URI after a space when shareable; without
     * a title, the bare URI. The result goes through the listening_to format. Example: title
     * Intro, empty album, artist Band, empty year gives Intro (Band).
     */
    private String describeItem(AudioItem item) {

        String track = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasArtist) { //no album
                        title += artist;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else //only year
                        title += year;
                    title += ")";
                }
                track = title;
                if (item.hasShareableUri()) {
                    if (track.length() > 0)
                        track += " ";
                    track += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    track = item.uri;
            }
        }
        track = getString(R.string.listening_to, track);

        return track;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stores list scroll and current track before the screen goes away.
        super.onPause();
        savePosition();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id carries the action and the item id the list position, which
        // onContextItemSelected decodes. Entries appear only for valid positions; track info also
        // needs a non-null item, and the ringtone entry needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 6 opens track info, 1 to 3 set a sound after the write-settings check, 4 shares,
        // and 11 to 19 drive playback and caching. Cases that break without acting still reach the
        // final return true, so only item id -1 and unknown groups go to super.
        int contextItemId = item.getItemId();
        if (contextItemId == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        if (group == 6) {
            //track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(contextItemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item is kept for onPrepareDialog, which starts the fetch when the
                    // progress dialog (id 3) is shown.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (group) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs system settings write access; without it the user is
                    // sent to the settings screen and the request resumes in onActivityResult.
                    if (canWriteSettings())
                        requestRingtoneAction(1, contextItemId);
                    else
                        requestWriteSettings(1, contextItemId);
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestRingtoneAction(2, contextItemId);
                    else
                        requestWriteSettings(2, contextItemId);
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestRingtoneAction(3, contextItemId);
                    else
                        requestWriteSettings(3, contextItemId);
                    return true;
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextItemId);
                        if (audioItem != null) {
                            String extraText = describeItem(audioItem);
                            // If the description comes out empty, the app name goes into the
                            // listening_to text instead.
                            if (extraText.length() == 0) {
                                extraText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both just play the chosen row.
                playTrack(contextItemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 11:
                //stream progressively
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextItemId);
                    if (audioItem != null && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream()) {
                            // Two request codes are taken from IdGenerator.next(). The load and
                            // play PendingIntents then cannot replace each other, since equal
                            // request codes with matching intents resolve to the same
                            // PendingIntent.
                            int autoPlayRq = IdGenerator.next();
                            // Local copy of the field, read for the playlist id extra.
                            Playlist playlist = Audio484714.this.playlist;
                            String track = audioItem.title;

                            // PLAY intent the service receives once the download is ready: row
                            // index, player type, playlist id, manager prefix and the title when
                            // known.
                            Intent startIntent = new Intent("com.dev.app.nabil.cha3il.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", contextItemId);
                            startIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                startIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_ID", playlist.id);
                            startIntent.putExtra(
                                "com.dev.app.nabil.cha3il.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio484714_PlaylistManager.getActionPrefix());
                            if (track != null && !track.isEmpty())
                                startIntent.putExtra("com.dev.app.nabil.cha3il.extra.TITLE", track);
                            //plays after streaming into cache so download with intent to play
                            Intent loadIntent = Audio484714_PlaylistManager.createLoadIntent(this, "Audio484714_playlist.json");
                            // A load intent for the saved playlist file travels inside the PLAY
                            // intent as its own PendingIntent, built with a second IdGenerator
                            // request code.
                            startIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlay = PendingIntent.getService(this, autoPlayRq, startIntent, 0);
                            // Without a PendingIntent nothing is queued; the toast is shown and
                            // the event still counts as handled.
                            if (autoPlay == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service starts the download directly with the autoplay
                            // intent; otherwise a DOWNLOAD intent carrying the URI, the autoplay
                            // flag and the PendingIntent goes to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlay);
                            } else {
                                Intent addIntent = new Intent("com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                addIntent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", audioItem.uri);
                                addIntent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY", true);
                                addIntent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY_INTENT", autoPlay);

                                startService(addIntent); //will queue item
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextItemId);
                    if (audioItem != null && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream()) {
                            // Plain download with no autoplay, with the same choice between a
                            // direct call and an intent as group 11.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent addIntent = new Intent("com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                addIntent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", audioItem.uri);
                                addIntent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY", false);

                                startService(addIntent); //will queue item
                            }
                            //handled by service
                            return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent path for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(contextItemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextItemId);
                    if (audioItem != null) {
                        // Deletes the cached copy directly or through a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dev.app.sample.cha3il.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        //handled by service
                        return true;
                    }
                }
                break;
            case 16:
                //pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row that is the current track of the list the
                    // service is playing; auto-resume is switched off before the intent is sent.
                    Playlist serviceList = audioService.getPlaylist();
                    if (playlist.isSameAs(serviceList) && playlist.isCurrentIndex(contextItemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                //stop
                if (audioService != null && playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (playlist.isSameAs(serviceList) && playlist.isCurrentIndex(contextItemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            case 18:
                // Rewind: for the current track, auto-resume goes off and the player seeks to 0;
                // for any row the cache service's stored progress for that URI is reset to 0. The
                // adapter redraws when either happened.
                if (audioService != null && playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean isCurrentList = playlist.isSameAs(serviceList) && playlist.isCurrentIndex(contextItemId);
                    if (isCurrentList) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(contextItemId), 0);
                    } else if (audioCacheService != null)
                        audioCacheService.setProgress2(playlist.getUri(contextItemId), 0);

                    if (isCurrentList || audioCacheService != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged(); //refresh
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Play gives the service this list and the current index, 0 with no playlist; prev and next go
     * through the service only when it plays this list, otherwise they move the list's own cursor
     * and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Handing the list over first makes the service index into the list shown here.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int songPosition = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", songPosition);
                playIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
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

    /**
     * Moves the list's cursor, then asks the service to play that row. The item comes from the
     * adapter, so nothing plays before refreshList has set one. When the service is known but not
     * bound, the play intent also binds it and controls refresh from onServiceConnected instead of
     * here.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist); //update shuffled state
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Forces the next setTrackTitle to look the title view up again.
            trackTitleView = null; //always release
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react: after an EXPANDED status the list is expanded again, after
        // SAVED it is loaded with a one-day age limit, and other statuses leave it alone.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio484714_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAds(this, contentAdLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent i) {
        // Request code 50 comes from requestWriteSettings. The result code is not used; the
        // permission is checked again and a pending sound request is retried or dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)
                    requestRingtoneAction(pendingType, pendingIndex); //call again now settings allowed
            } else { //DENIED, RESET
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, responseCode, i);
    }

    /**
     * Managed dialogs: the platform calls this once per id and onPrepareDialog before each
     * showing, and removeDialog discards an instance so it is built again. Id 3 is an
     * indeterminate progress dialog whose cancel stops the fetch; id 2 holds the track info view,
     * and both its OK button and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        if (id == 3) {
            ProgressDialog progDialog = new ProgressDialog(this);
            progDialog.setMessage(getString(R.string.getting_track_info));
            progDialog.setIndeterminate(true);
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled; removeDialog makes the next showing
                        // build a fresh dialog.
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
            dialog = progDialog;
        } else if (id == 2) {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).
                create();
        } else
            dialog = super.onCreateDialog(id);

        return dialog;
    }

    /**
     * For id 2, fills each info section or hides its heading, divider and text when the value is
     * empty; the title falls back to track_has_no_title. For id 3, starts the metadata fetch for
     * pendingItem, so a progress dialog restored after recreation with a saved pending item
     * fetches again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialogInterface) {
        super.onPrepareDialog(id, dialogInterface);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            //restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Runs in a posted runnable so the saved offset is applied
                                        // after the new text is laid out.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);

                }
            }
        } else if (id == 3) {

            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams: a URL other than lastUrl is queried by UrlMetadataTask; the same
                // URL shows the item's own details with empty stream info.
                if (audioItem.type.isLiveStream()) {

                    if (isNewUrl(audioItem.uri)) {
                        pendingItem = audioItem;
                        UrlMetadataTask shoutcastTask = new UrlMetadataTask(new Audio484714_AudioSourceListener(this, audioItem));
                        pendingLoader = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri}); //fetch metadata
                    } else {
                        //no stream info for this url last time, show item info only
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                    return;
                }

                pendingItem = audioItem;
                TrackInfoListener listener = new Audio484714_TrackLoadCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    pendingLoader = assetTask;
                    try {
                        String mediaName = audioItem.uri;
                        String mediaFolder = (playlist != null) ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder: folder music and uri
                        // a.mp3 give music/a.mp3, while a null or empty folder gives a.mp3.
                        String path = mediaFolder != null && !"".equals(mediaFolder) ?
                            mediaFolder + "/" + mediaName : mediaName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the pending state is cleared and
                        // Audio484714_TrackLoadRunnable is posted to the UI thread.
                        e.printStackTrace();
                        pendingLoader = null;
                        pendingItem = null;

                        if (handler != null)
                            handler.post(new Audio484714_TrackLoadRunnable(this, audioItem));
                    }
                    return;
                }
                // Any other item is fetched from its URI by StreamMetadataTask.
                StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                pendingLoader = streamTask;
                streamTask.execute(new String[]{audioItem.uri}); //fetch metadata
                return;
            }

            // With no pending item, for example after a cancel, the progress dialog closes with
            // its toast.
            if (handler != null) {
                handler.post(new Audio484714_TrackInfoFailureRunnable(this));
            }
        }
    }

    /**
     * One click listener serves OK and Cancel and tells them apart by its which argument; back or
     * an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reuses one Toast so quick announcements replace each other's text instead of queueing; null
     * or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * -1 means take the primary colour from the toolbar theme; any other value is used as is. The
     * secondary colour comes from the same theme with the primary passed along, and stays equal to
     * the primary when the theme attribute is missing. Transport buttons and texts get the primary
     * tint, the shuffle and repeat indicators the secondary.
     */
    private void applyTheme(int swatchPrimaryColor) {

        if (swatchPrimaryColor == -1) {
            int attribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attribute != 0)
                primaryIconColor = ThemeUtils.getPrimaryTextColor(
                    ThemeUtils.createThemedContext(this, attribute));
        } else {
            primaryIconColor = swatchPrimaryColor;
        }
        secondaryIconColor = primaryIconColor;
        int attribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attribute != 0)
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.createThemedContext(this, attribute)
                , primaryIconColor
            );

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        TextView t = (TextView)findViewById(R.id.track_title);
        if (t != null)
            t.setTextColor(primaryIconColor);
        t = (TextView)findViewById(R.id.time_current);
        if (t != null)
            t.setTextColor(primaryIconColor);
        ImageView pvs = (ImageView)findViewById(R.id.prev);
        if (pvs != null)
            pvs.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        pvs = (ImageView)findViewById(R.id.indicator_shuffle);
        if (pvs != null)
            pvs.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        next = (ImageView)findViewById(R.id.indicator_repeat);
        if (next != null)
            next.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        t = (TextView)findViewById(R.id.time_total);
        if (t != null)
            t.setTextColor(primaryIconColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchTextColor) {

        // A real swatch colour paints the controls strip; the swatch text colour then re-tints
        // icons and texts, with -1 falling back to the theme.
        if (swatchPrimaryColor != -1) {
            toolbarColor = swatchPrimaryColor;
            LinearLayout lLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (lLayout != null)
                lLayout.setBackgroundColor(toolbarColor);
        }
        applyTheme(swatchTextColor);
    }

    private void setTrackTitle(String text) {
        // Stored even when the view is missing, so saved state and later checks see the latest
        // title.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Called with the list just delivered by the manager. If the service's list does not match it
     * but is the same playlist, the target's cursor moves to the service's track: the service
     * list's index is kept when it still points at the current item, otherwise the item is
     * searched in the target, first as an item and then by URI. The player state is copied and the
     * target becomes the service's list; a service list of another playlist is left alone.
     */
    private void syncServicePlaylist(Playlist target) {
        if (audioService != null && target != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(target))
                        return;
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            index = target.indexOf(curItem);
                            if (index == -1)
                                index = target.indexOfUri(curItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // The cursor moves only when isValidIndex accepts the result, so an item found
                    // by neither search leaves it where it was.
                    if (target.isValidIndex(index))
                        target.setCurrentIndex(index);
                }
                target.playerState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles Audio484714_PlaylistManager results. A loaded or expanded list replaces ours while
     * keeping the stored shuffle and repeat modes, is synced into the service, shown, and starts a
     * cache sync. A failed load falls back to expanding, and of the errors only an expansion error
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.dev.app.nabil.cha3il.Audio484714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //migrate useful current playlist attributes
                boolean migrate = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // migrate above was worked out against the old playlist, before the replacement
                // below: true when the service has no list or one that is the same as ours.
                Playlist.RepeatMode pRepeatMode = getRepeatMode();
                Playlist.PlaybackMode pShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio484714_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = pRepeatMode;
                    playlist.playbackMode = pShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    // A freshly loaded list is saved back at once through the manager.
                    savePlaylist();

                    if (migrate) {
                        audioService.setPlaylist(playlist); //set to update shared service list shuffled items
                        audioService.startPosition = 0;
                    }
                    isControlsRefreshEnabled();
                    updateControls(); //notify current item changed
                    isSeekBarTrackingEnabled();

                    //update the blink if state is paused
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    startCacheSync();
                }
            } else if ("com.dev.app.nabil.cha3il.Audio484714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expansion, which then reports
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dev.app.nabil.cha3il.Audio484714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean migrate = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode pRepeatMode = getRepeatMode();
                Playlist.PlaybackMode pShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio484714_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = pRepeatMode; //manager list has no mode
                    playlist.playbackMode = pShuffleMode; //manager list has no mode
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (migrate) {
                        audioService.setPlaylist(playlist); //set to update shared service list shuffled items
                        audioService.startPosition = 0;
                    }
                    startCacheSync();
                }
                hideRefreshProgress();
            } else if ("com.dev.app.nabil.cha3il.Audio484714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //nothing to do
            } else if ("com.dev.app.nabil.cha3il.Audio484714.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is parsed by enum name; after save or load errors the old
                    // items are still shown, so only an expansion error needs UI work.
                    PlaylistStatus st = PlaylistStatus.valueOf(status);
                    switch (st) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            //still displaying items
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither branch acts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET".equals(action)) {
                //ringtone set
            } else if ("com.dev.app.nabil.cha3il.SetRingtoneService.ERROR".equals(action)) {
                //error setting ringtone
            }

        }
    }

    /**
     * Player broadcasts update the screen only while the service plays this list; others are
     * dropped. State changes swap play and pause, start or stop blinking, reset progress and then
     * redraw the list; position updates move the seek bar; text changes and errors replace the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.STATE");
                intent.getIntExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        isControlsRefreshEnabled();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dev.app.nabil.cha3il.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.nabil.cha3il.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                } else {
                    isSeekBarTrackingEnabled();
                }
            } else if ("com.dev.app.nabil.cha3il.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String text = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.NOW_PLAYING_TEXT");
                // Empty text means no track. With the player stopped and a title already shown,
                // incoming text is replaced by an empty string, matching the blanking on Stopped.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else if ("com.dev.app.nabil.cha3il.broadcast.TRACK_CHANGED".equals(action)) {
                //nothing to do
            } else if ("com.dev.app.nabil.cha3il.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    private void savePosition() {

        // Saves the first fully visible row, 0 if none, under listIndex in this activity's own
        // preferences, plus the list's player state and current index; refreshList reads listIndex
        // back, and commit writes synchronously.
        if (layoutManager == null)
            return;
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == -1)
            firstVisiblePosition = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putInt("listIndex", firstVisiblePosition);
                //set current track
                if (playlist != null) {
                    prefsEdit.putString("playerState", playlist.playerState.name());
                    prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefsEdit.commit();
            }
        }
    }

    /**
     * With real stream info the title gets the current song after a blank line, and the status
     * text lists online state, listeners, peak, maximum and bitrate, one per line. Otherwise the
     * title is the item's and the status text is empty. Artist, album and year are cleared in both
     * cases. Example: title Radio with song Tune gives Radio, an empty line, then Tune.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastInfo;
        // The empty check compares the reference with the StreamInfo.empty() instance.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                audioItem.title + newline + newline + streamInfo.getSongTitle() : audioItem.title;

            shoutcastInfo = getString(streamInfo.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
            shoutcastInfo += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline;
            shoutcastInfo += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline;
            shoutcastInfo += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline;
            shoutcastInfo += getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called by the metadata listeners when a fetch ends. The pending fields are cleared at once;
     * the dialog swap is posted to the UI thread in order: remove the progress dialog, fill the
     * fields, reset scroll, set the flag onPrepareDialog checks, then show id 2.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        pendingLoader = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public final void run() { //in ui thread
                        removeDialog(3);
                        fillTrackInfo(audioItem, streamInfo);
                        trackInfoScrollY = 0; //go to 0 y
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewUrl(audioItem.uri);
                    }
                });
        }
    }

    private void updateShuffleIndicator(Playlist.PlaybackMode modeItem) {

        ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleBtn != null) {

            // SHUFFLE keeps the current drawable and takes the primary tint; SEQUENTIAL and
            // anything else reset the icon with the secondary tint.
            switch (modeItem) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleBtn.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Sets the mode on our list, shuffling it when turned on, then on the service's list, which is
     * shuffled only when hasSameTracks says it differs from ours or we have no list. The mode is
     * stored under PLAYLIST_MODE so getShuffleMode returns it, and a given message is toasted.
     */
    private void setShuffleMode(Playlist.PlaybackMode mode, String announceMessage) {

        if (playlist != null) {
            playlist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist aPlaylist = audioService != null ?
            audioService.getPlaylist() : null;
        if (aPlaylist != null) {
            aPlaylist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE && (playlist != null ?
                    !aPlaylist.hasSameTracks(playlist) : true))
                aPlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if (announceMessage != null && announceMessage.length() > 0)
            showToast(announceMessage);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode modeItem) {
        ImageView repeatBtn = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            // OFF and ALL_TRACKS use the same repeat icon and differ only by tint; ONE_TRACK
            // switches to the repeat-one icon. In ALL_TRACKS the second setColorFilter replaces
            // the first, leaving the primary tint.
            switch (modeItem) {
                case OFF:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBtn.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    repeatBtn.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Tells the service first, then our list, updates the icon and stores REPEAT_MODE so
     * getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announceMessage) {

        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if (announceMessage != null && announceMessage.length() > 0)
            showToast(announceMessage);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Playing counts only for this list: with the service playing another list, play stays
        // visible and pause hidden.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Track info fields, status text and menu flags are saved. The dialog's scroll offset is read
     * live only while it is showing; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle state) {

        super.onSaveInstanceState(state);

        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);
        state.putString("LastBad7Html", lastUrl);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressRunning);
        state.putBoolean("NeedRefreshAction", needRefresh);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Polls the service once a second while playing. It stops rescheduling once playback ends or
     * onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
            @Override
            public final void run() {

                if (audioService == null) {
                    return;
                }

                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                    return;
                }
                isSeekBarTrackingEnabled();
            }
        };

    /**
     * The share item is forced into the toolbar; the refresh item stays only for expandable lists,
     * and a progress request made before the menu existed is applied now that refreshMenuItem is
     * known.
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
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkItem = shuffleMenu.findItem(getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkItem = repeatMenu.findItem(menuId);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isNewUrl(String url) {
        // Null counts as not new, so no fetch is started for it.
        return url != null && !url.equals(lastUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = false;

        // Shuffle entries change the mode but leave handled false, so super.onOptionsItemSelected
        // still sees them.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll first lets refreshList reopen the rebuilt list at the same
                // row.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareTrack = "";
                // Share prefers the service's now-playing text and shareable URI when a track is
                // loaded, then the current list item, then the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareTrack = getString(R.string.listening_to, title);
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.hasShareableUri()) {
                        if (shareTrack.length() > 0)
                            shareTrack += " ";
                        shareTrack += curItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareTrack = describeItem(playlist.getCurrentItem());
                }
                if (shareTrack.length() == 0)
                    shareTrack = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareTrack);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    /**
     * Records the request, then sets the sound at once when storage permission is held. Otherwise
     * permission is requested with the type as request code, after a rationale dialog when the
     * platform asks for one, and onRequestPermissionsResult finishes the job.
     */
    private void requestRingtoneAction(int type, int index) {

        pendingType = type;
        pendingIndex = index;

        int permission = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String[] permissions = {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    ActivityCompat.requestPermissions(
                                        Audio484714.this,
                                        permissions,
                                        pendingType
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {

                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
            } else {
                String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code is the sound type and the row comes from pendingIndex. Only a granted
        // first result acts, and the pending pair is cleared after any result.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case 1: {
                if (granted)
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (granted)
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (granted)
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    private boolean canWriteSettings() {

        boolean canModify;
        // A runtime grant is needed only from API 23 (M) on; earlier versions allow writing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canModify = Settings.System.canWrite(this);
        else
            canModify = true;
        return canModify;
    }

    private void requestWriteSettings(final int type, final int index) {

        // Explains the need, then opens the system screen for this package; the answer arrives in
        // onActivityResult under code 50. Declining or cancelling clears the pending request.
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    pendingType = -1;
                    pendingIndex = -1;
                }
            });
    }

    /**
     * Builds a list shell with the playlist path and stored modes, hands it to the manager, and
     * asks the manager to fill it from the four resource arrays and save it to
     * Audio484714_playlist.json afterwards. The outcome comes as PLAYLIST_EXPANDED or ERROR;
     * progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dev.app.nabil.cha3il.Audio484714.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio484714_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio484714/playlist_916103_532887_484714";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.playbackMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Playlist expanderPlaylist = expander.build();
        Audio484714_PlaylistManager.setCurrentPlaylist(expanderPlaylist);

        int filesResId = R.array.Audio484714_track_files;
        int titlesResId = R.array.Audio484714_track_titles;
        int descriptionsResId = R.array.Audio484714_track_descriptions;
        int trackTypesResId = R.array.Audio484714_track_types;

        expandIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILES_RES_ID", filesResId);
        expandIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        expandIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        expandIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        expandIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484714_playlist.json");
        expandIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Asks the manager to read Audio484714_playlist.json with maxAge in milliseconds; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.dev.app.nabil.cha3il.Audio484714.PlaylistManager.action.LOAD", null, this, Audio484714_PlaylistManager.class);
        loadIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484714_playlist.json");
        loadIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and telephony exists for the ringtone type; each failure toasts
     * and stops. A passing item goes to SetRingtoneService with the list folder and type.
     */
    private void setAsRingtone(int index, int type) {

        Intent intent;

        if (!"mounted".equals(Environment.getExternalStorageState())) {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(index) ?
            playlist.getItem(index) : null;

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (audioItem.type.isLiveStream()) {
            String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    private boolean hasTelephony() {

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneTypeName(int type) {

        int typeId;
        // Only the three RingtoneManager types are accepted; anything else throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +  type);
        }
        return getString(typeId);
    }

    /**
     * Creates the adapter on the first call with this activity as click and context-menu listener,
     * later only swaps the list, then scrolls to the saved row. Autoplay runs only with a playlist
     * and service, and only when the service is stopped or paused on another list. Example:
     * autoPlayTrack 3 while paused on this same list plays nothing but still clears the request.
     */
    private void refreshList() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio484714));

        } else {

            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);

        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0) {

            Playlist currentServiceList = audioService.getPlaylist();
            boolean playlistsMatch = playlist.isSameAs(currentServiceList);
            boolean selectNewTrack = audioService.isStopped() ||
                audioService.isPaused() && !playlistsMatch;
            if (selectNewTrack)
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;

        } else if (autoPlayPending) {

            Playlist currentServiceList = audioService.getPlaylist();
            boolean playlistsMatch = playlist.isSameAs(currentServiceList);
            boolean selectNewTrack = audioService.isStopped() ||
                audioService.isPaused() && !playlistsMatch;
            if (selectNewTrack)
                playTrack(0);
        }

        autoPlayPending = false;

    }

    /**
     * One preferences file for shuffle and repeat, separate from the activity-private file
     * savePosition writes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.nabil.cha3il.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * With preferences present, the stored name, defaulting to SEQUENTIAL, decides; the fallback
     * to the list, the service or SEQUENTIAL is reached only if getPrefs gives null.
     */
    private Playlist.PlaybackMode getShuffleMode() {

        Playlist.PlaybackMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.PlaybackMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaybackMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.playbackMode;
            else if (audioService != null)
                mode = audioService.getPlaybackMode();
            else
                mode = Playlist.PlaybackMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {

        // Same lookup for the repeat mode, defaulting to OFF.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dev.app.nabil.cha3il.Audio484714.PlaylistManager.action.SAVE", null, this, Audio484714_PlaylistManager.class);
        saveIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484714_playlist.json");
        // The list goes into the manager's static slot before the SAVE intent is sent.
        Audio484714_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void showRefreshProgress() {

        // Expands the refresh action view as progress; without the menu item the request waits in
        // progressRunning.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            //start once the menu item is available
            progressRunning = true;
        }
    }

    private void hideRefreshProgress() {
        // Collapses the progress view and drops any waiting request.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRunning = false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
