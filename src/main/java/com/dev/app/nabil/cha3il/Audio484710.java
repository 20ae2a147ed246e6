/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with a second bound AudioCacheService that keeps per-track cache state. A playlist
 * that needs expanding comes from the playlist manager service. It is requested by Intent,
 * announced by a local broadcast, and then fetched from the manager's static holder. Any other
 * playlist is built directly from array resources in onCreate. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves, cancels the cache sync, unbinds and
 * unregisters. Most UI updates check isServicePlayingPlaylist first, so playback of another list
 * leaves this screen alone. Repeat and shuffle modes live in shared preferences and are copied
 * into both the local and the service playlist.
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

import com.dev.app.nabil.cha3il.Playlist.PlaybackMode;
import com.dev.app.nabil.cha3il.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click, item-click and context-menu listener for PlaylistAdapter. The fields below
 * are shared by the lifecycle methods, the two ServiceConnections and the three receivers, all on
 * the main thread. CacheSyncTask is the exception: it also reads playlist, audioService and
 * cacheService from its background thread.
 */
public class Audio484710 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    /**
     * Receives the audio service's local broadcasts: state changes, position ticks, now-playing
     * text and errors. onStart registers it and onStop unregisters it, so broadcasts sent while
     * the screen is stopped are missed. refreshPlayerUi in onStart catches up from the service's
     * current state instead.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is tested with equals on the literal, so a null action matches no branch
            // and the broadcast is ignored.
            final String action = intent.getAction();
            
            // If the playlist that's currently playing isn't this one, ignore the broadcast.
            if (!isServicePlayingPlaylist()) {
                return;
            }
            
            if ("com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.STATE");
                intent.getIntExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException when the STATE extra is missing. A sender of
                // STATE_CHANGED must therefore include a valid constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                
                RecyclerView.Adapter adapter2;
                
                switch (state) {
                    // Stopped resets the seek bar and clock to 0:00, shows the Play button and
                    // ends any pause blinking.
                    case Stopped:
                        resetSeekBar();
                        Audio484710.this.updatePlayPauseButtons(false);
                        stopBlinking();
                        
                        // If the status field contains a status message other than "No Track",
                        // then clear the status message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // After this, statusText is blank rather than the "No Track" string. A
                            // later non-empty NOW_PLAYING_TEXT_CHANGED that arrives while the
                            // service is still stopped is blanked as well, because that branch
                            // tests for the same condition.
                            setTrackTitle("");
                        }
                        
                        break;
                    
                    // Preparing means a new track is about to start. The Pause button is shown at
                    // once, the service's now-playing text becomes the title, and the bar and
                    // clock restart from zero before the first position tick arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        Audio484710.this.updatePlayPauseButtons(true);
                        stopBlinking();
                        
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        
                        Audio484710.this.setCurrentTimeText("0:00");
                        break;
                    
                    // refreshPlayerUi re-reads duration and position from the service, sets the
                    // seek bar maximum and posts progressUpdater for once-a-second updates while
                    // playing.
                    case Playing:
                        Audio484710.this.refreshPlayerUi();
                        Audio484710.this.updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    
                    // Pausing leaves the last position on screen and makes the current-time label
                    // blink through blinkTimer until another state calls stopBlinking.
                    case Paused:
                        Audio484710.this.updatePlayPauseButtons(false);
                        startBlinking();
                        
                        break;
                    
                    default:
                        break;
                }
                
                // The list is rebound after every state change, so the rows are redrawn with the
                // service's new state.
                adapter2 = recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.nabil.cha3il.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar maximum, which refreshPlayerUi
                // takes from getDuration. TimeFormatter turns the same number into the clock text.
                // A missing extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.nabil.cha3il.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Audio484710.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dev.app.nabil.cha3il.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.NOW_PLAYING_TEXT");
                
                // Empty text means nothing is playing. While stopped with a track name still
                // shown as the status, incoming text is blanked instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (
                        audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))
                    ) {
                        nowPlaying = "";
                    }
                }
                else {
                    // A null or empty text shows the "No Track" string, so the title row never
                    // goes blank for this reason.
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.dev.app.nabil.cha3il.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }
    
    /**
     * Registered in onStart for the two result broadcasts of SetRingtoneService, which
     * startSetRingtone launches. Both branches are empty, so receiving either changes nothing on
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // No action is taken for these broadcasts.
            if ("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dev.app.nabil.cha3il.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Handles replies from the playlist manager. A loaded or expanded playlist is taken from the
     * manager's static holder, given the saved repeat and shuffle modes, synced into the audio
     * service and shown. NOT_LOADED falls back to expanding from resources. An expanding error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ends up true only when the service is bound and either has no playlist or already
            // holds one isSameAs the old one. In that case the freshly loaded instance replaces
            // the service's copy. It is false whenever audioService is null, which keeps the
            // dereference below from running without a service.
            boolean emptyService = true;
            
            // PLAYLIST_LOADED answers loadPlaylist. The saved JSON was read and is waiting in the
            // manager's holder.
            if ("com.dev.app.nabil.cha3il.Audio484710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null) {
                    emptyService = false;
                }
                else {
                    Playlist nowPlaylist = audioService.getPlaylist();
                    if (nowPlaylist != null) {
                        emptyService = nowPlaylist.isSameAs(playlist);
                    }
                }
                // Both modes are read before playlist is replaced, and they come from preferences.
                // The user's saved modes therefore override whatever modes the loaded instance
                // carried.
                RepeatMode repeatMode = getRepeatMode();
                PlaybackMode shuffleMode = getShuffleMode();
                
                // Playlist may be longer than what will fit in an Intent, so it's cached in the
                // manager and we have to fetch it using a static (class-level) method.
                Playlist loadedPlaylist = Audio484710_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    
                    // syncServicePlaylist first carries the service's current track and player
                    // state into the new instance when both lists are the same. Then the list is
                    // redrawn, the shuffle and repeat indicators are refreshed, and the playlist
                    // is saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // savePlaylist puts this instance in the manager's holder and starts the SAVE
                    // action with the same file name loadPlaylist reads. A saved copy then carries
                    // the modes just applied.
                    savePlaylist();
                    
                    if (emptyService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    // refreshPlayerUi runs after the service may have received this playlist, so
                    // the seek bar is enabled when the service holds this list.
                    refreshPlayerUi();
                    
                    // The blink state is not kept across a reload, so a service paused on this
                    // list gets the clock blinking again.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.dev.app.nabil.cha3il.Audio484710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so a new one is built from the resource arrays
                // and expanded by the manager. This also starts the refresh animation.
                expandPlaylist();
            }
            else if ("com.dev.app.nabil.cha3il.Audio484710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null) {
                    emptyService = false;
                }
                else {
                    Playlist nowPlaylist = audioService.getPlaylist();
                    if (nowPlaylist != null) {
                        emptyService = nowPlaylist.isSameAs(playlist);
                    }
                }
                
                RepeatMode repeatMode = getRepeatMode();
                PlaybackMode shuffleMode = getShuffleMode();
                
                // Playlist may be longer than what will fit in an Intent, so it's cached in the
                // manager and we have to fetch it using a static (class-level) method.
                Playlist expandedPlaylist = Audio484710_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    
                    if (emptyService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                stopRefreshAnimation();
            }
            else if ("com.dev.app.nabil.cha3il.Audio484710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            }
            else if ("com.dev.app.nabil.cha3il.Audio484710.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. valueOf throws for a name that
                // is not one, and a missing extra skips the whole switch.
                String s = intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    
                    switch (status) {
                        // Load and save errors change nothing here. An expanding error must stop
                        // the refresh animation, which was started while the manager was
                        // expanding.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Ids for the two managed dialogs. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog
     * start a metadata fetch. The fetch result is passed to showTrackInfo, which removes the
     * progress dialog and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /** Request code used when asking for the permission to write system settings. */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    private static boolean debug = true;
    
    int appNameRes = -1; // -1 is an invalid ID and lets us know we haven't loaded it yet.
    
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable calls
     * it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    
    /**
     * The back color of the toolbar palette swatch, applied to the music controls bar in
     * onToolbarSwatchReady.
     */
    private int swatchColor;
    
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    
    /** The audio service, which can be used to control playback. */
    private AudioService audioService;
    
    /** The audio cache service, which can be used to control caching. */
    private AudioCacheService cacheService;
    
    private boolean cacheBound;
    
    /**
     * Set in onCreate, which runs before onStart registers the receivers with it. These broadcasts
     * are local to the app's process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /** The text shown as the current track title. */
    private String statusText;
    
    /** If a track is queued up for info, this is it. */
    AudioItem pendingItem;
    
    /** If a track is queued up for info, this is the task. */
    TrackInfoLoader pendingTask;
    
    /**
     * Compared by isNewHtml against a live stream's URI before fetching stream metadata. It is
     * restored from and written to the instance state under "LastBad7Html".
     */
    volatile String lastHtml;
    
    /** The receiver used to track state changes sent by the audio service. */
    private AudioServiceReceiver audioReceiver;
    
    /** The receiver used to track state changes sent by the ringtone service. */
    private SetRingtoneReceiver ringtoneReceiver;
    
    /** The receiver used to track state changes sent by the playlist service. */
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * True when the track arrays describe a playlist that must go through the playlist manager. In
     * that case onRestart reloads or re-expands it and onStop saves it. The flag survives restarts
     * through the saved instance state.
     */
    private boolean playlistExpandable;
    
    /**
     * Requests that track 0 start once both the service and the playlist are ready.
     * onServiceConnected and refreshPlaylistView clear it after acting on it, and onCreate starts
     * it as false.
     */
    private boolean autoPlayPending;
    
    private boolean configChanging;
    
    /** The RecyclerView used to display the playlist. */
    protected RecyclerView recyclerView;
    
    /** The LayoutManager used to manage the playlist. */
    protected LinearLayoutManager layoutManager;
    
    /**
     * The refresh menu item. It is null until onCreateOptionsMenu finds it, and also whenever
     * needRefresh is false. While it is null, startRefreshAnimation records the request in
     * progressPending instead.
     */
    private MenuItem refreshItem;
    
    /** Whether the refresh menu item's animation should start whenever it's first used. */
    private boolean progressPending;
    
    /** Whether the refresh action should be available. */
    private boolean needRefresh;
    
    /** Whether the music track info dialog is being shown. */
    boolean showingTrackInfo;
    
    /**
     * The contents of the track info dialog, filled by showTrackInfo and restored from the
     * instance state in onCreate. onPrepareDialog hides the heading, divider and value of each
     * field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description. onSaveInstanceState reads it from the scroll
     * view, and onPrepareDialog reapplies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it and returns early
     * while it is null.
     */
    private View trackInfoView;
    
    /** The currently-loaded playlist. */
    private Playlist playlist;
    
    private AudioCacheApi loadingTask;
    
    /** The currently-running cache synch task. */
    private CacheSyncTask cacheTask;
    
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * These views are looked up lazily and cached. onStop clears seekBar and trackTitleView, and
     * playTrack clears trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Both colors are replaced by applyTheme, which onCreate calls with -1 before any swatch is
     * ready.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    
    /**
     * serviceBinding is set when a bind is requested and cleared in onStop. Together with
     * serviceBound it stops onStart from requesting a second bind while one is connected or
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * Feature switches. They decide which entries onCreateItemContextMenu adds, whether a selected
     * entry acts, and whether Share sits in the action bar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    
    /**
     * Toggled on each blinkTimer tick to alternate the current-time label between shown and
     * hidden.
     */
    private boolean clockVisible = false;
    
    /**
     * Created with the activity on the main thread. showTrackInfo and the track info paths post
     * their dialog work through it.
     */
    private final Handler handler = new Handler();
    
    /**
     * -1 means none. autoPlayTrack comes from the launching Intent's "AutoPlayTrack" extra.
     * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingIndex keep the chosen sound
     * type and track across permission dialogs and the settings screen.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    private int pendingType = -1;
    private int pendingIndex = -1;
    
    /**
     * Runs when AudioService binds. The service instance comes from the binder's serviceRef. An
     * empty service is seeded with this screen's playlist. A service already holding the same list
     * has its instance adopted here. Any pending autoplay then runs.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // The binder must be a ServiceBinder. audioService is still checked for null in the
            // steps below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            
            refreshPlayerUi();
            
            // If the playlist is currently paused, start the current time blinking.
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            
            // Check to see if there's a currently-active playlist.
            if (playlist != null && audioService != null) {
                Playlist nowPlaylist = audioService.getPlaylist();
                
                if (nowPlaylist == null || nowPlaylist.size() == 0) {
                    // The service has no playlist or an empty one, so give it the one
                    // we're viewing.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // If the service is already playing this playlist, use its instance.
                    if (playlist.isSameAs(nowPlaylist)) {
                        // From here on this screen, the adapter and the service hold one and the
                        // same Playlist object. Later index changes therefore need no copying
                        // between them.
                        playlist = nowPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(nowPlaylist);
                        }
                    }
                }
                
                // Autoplay runs here only when a playlist existed at connect time. Otherwise
                // refreshPlaylistView runs it once the playlist arrives. An explicit track index
                // takes priority over autoPlayPending, and both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            updateModeIndicators();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Only the bound flag changes. audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };
    
    /**
     * When the cache service binds, it is given its current and merge file names and the cache
     * sync is started. The sync also needs a playlist, so it may start later from
     * refreshPlaylistView instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            
            // Set the cache file names.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeCache(
                "Audio484710_cache.dat"
            );
            // Does nothing while playlist is still null. refreshPlaylistView calls startCacheSync
            // again once a playlist is shown.
            startCacheSync();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            loadingTask = null;
        }
    };
    
    /**
     * Each tick flips the current-time label between visible and invisible. stopBlinking stops the
     * timer and forces the label back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(clockVisible ? View.VISIBLE : View.INVISIBLE);
                clockVisible = !clockVisible;
            }
        }
    });
    
    /**
     * Polls the service position into the seek bar and clock. It reposts itself one second later
     * only while the service reports playing, so it stops after a pause or stop until
     * refreshPlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            
            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position, so the clock shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    Audio484710.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    Audio484710.this.setCurrentTimeText("0:00");
                }
                
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    
    /**
     * Preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * getPreferences(MODE_PRIVATE) file that holds the list scroll index and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.nabil.cha3il.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Builds share text for a track as "title (artist, album, year)", leaving out empty parts and
     * the parentheses when all three are empty. Example: title "Song", no artist, album "Live",
     * year "1999" gives "Song (Live, 1999)". With an empty title the URI alone is used. The result
     * is passed into the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    
                    title += ")";
                }
                result = title;
                
                // A shareable URI goes after the label, separated by a space when the label is not
                // empty.
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    
                    result = result + item.uri;
                }
            }
            else {
                // An item with no title falls back to its URI. With neither, the argument to
                // listening_to is empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, result);
    }
    
    /**
     * Creates the adapter on the first call and afterwards points it at the current playlist. It
     * then restores the saved scroll index, starts the cache sync and performs any pending
     * autoplay. Autoplay only starts when the service is stopped, or paused on a different list,
     * so a session on this same list is not interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            // The activity is passed both as the item click listener and as the context menu
            // listener, so taps reach onItemClick and long presses reach onCreateItemContextMenu.
            PlaylistAdapter adapter = new PlaylistAdapter(
                this, // activity
                this, // listen for item clicks
                this, // listen for context menu creation
                playlist, // playlist to display
                R.layout.audio_list_row_audio484710 // row layout file to use
            );
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Restore the most recent scroll position:
        SharedPreferences prefs = Audio484710.this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" is written by saveListState in onPause and before a refresh. When
            // nothing was saved, the list starts at row 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        
        startCacheSync();
        
        // Automatically play the selected item, if any:
        if (playlist != null && audioService != null) {
            // An explicit track from the launching Intent wins over autoPlayPending.
            if (autoPlayTrack >= 0) {
                boolean equal = playlist.isSameAs(audioService.getPlaylist());
                
                // Example: the service is paused on this same list. equal is true and it is not
                // stopped, so playTrack is skipped, and autoPlayTrack is still reset to -1 so the
                // request is not retried.
                if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
                    playTrack(autoPlayTrack);
                }
                
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean equal = playlist.isSameAs(audioService.getPlaylist());
                
                if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing is pending, so the method ends without touching autoPlayPending, which
                // is already false.
                return;
            }
            
            // Reached after either autoplay branch, whether or not a track was actually started.
            autoPlayPending = false;
        }
    }
    
    /**
     * Runs the cache sync once both the playlist and the cache service are there; onStop ends it.
     */
    private void startCacheSync() {
        // A non-null cacheTask stops a second sync from starting. The field is not cleared when
        // the task finishes, so further calls in the same start cycle do nothing until onStop
        // cancels it and sets it to null.
        if (cacheTask == null && playlist != null && cacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }
    
    /**
     * Saves the scroll position and current track on every pause, so refreshPlaylistView can
     * restore the scroll when the screen returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }
    
    /**
     * Stores the first fully visible row in the activity preferences, plus the playlist's player
     * state name and current index when a playlist exists, and commits synchronously. Nothing is
     * stored before layoutManager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible, for example with an empty
            // list, and is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            
            SharedPreferences prefs = Audio484710.this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * The saved preference wins, and OFF is used when the key is missing. valueOf throws if the
     * stored text is not a RepeatMode name. The fallback chain to the playlist, then the service,
     * then OFF runs only if preferences are null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null) {
            mode = RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())
            );
        }
        
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        
        return mode;
    }
    
    /**
     * Mirrors getRepeatMode for the shuffle setting, stored under PLAYLIST_MODE with SEQUENTIAL as
     * the default.
     */
    private PlaybackMode getShuffleMode() {
        PlaybackMode mode = null;
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null) {
            mode = PlaybackMode.valueOf(
                prefs.getString("PLAYLIST_MODE", PlaybackMode.SEQUENTIAL.name())
            );
        }
        
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackMode;
            }
            else if (audioService != null) {
                mode = audioService.getPlaybackMode();
            }
            else {
                mode = PlaybackMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }
    
    /**
     * True when the service holds a playlist that isSameAs this one, whatever its playback state.
     * Most UI updates are gated on this, so broadcasts about another playlist leave this screen
     * alone.
     */
    private boolean isServicePlayingPlaylist() {
        return (
            audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist())
        );
    }
    
    /**
     * Hands the given playlist to the audio service, keeping the service's current track and
     * player state where the playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A service that holds no playlist yet
        // is simply handed the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // A matches result means the current track needs no recovery, so only the player
                // state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A different list is left alone in the service. The early return also skips
                    // setPlaylist, so the service keeps playing its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item there is the service's current
                    // item. Otherwise the current item is looked up in the new list, first
                    // directly and then by URI. Example: the service is at index 4, but the item
                    // there is not the current one, and the current item's URI sits at index 7.
                    // Index 7 is then used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the list leaves the new list's current index
                    // as it was built.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new instance reports the same player state the service is in, whether or not
                // the track indexes matched.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service gives for that name. CacheSyncTask calls it from its background thread.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachePath(fileName)).exists();
    }
    
    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as a
     * device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Each menu entry carries the track index as its item id and its action as its group id: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. A
     * null item gets a generic header and no info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Create the track info menu.
        
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        
        AudioItem item = playlist.getItem(index);
        
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        // Add as many audio context menu items as are appropriate.
        
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }
    
    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator and saves
     * it under REPEAT_MODE. It shows a toast only when a message is given, so menu choices stay
     * silent and the indicator button shows one.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIndicator(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * ONE_TRACK uses the repeat-one icon, and the other modes use the plain repeat icon.
     * ALL_TRACKS and ONE_TRACK are tinted primaryColor, while OFF and unknown modes keep
     * secondaryColor. The setColorFilter call after the switch decides the final tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView controlImageView = (ImageView) findViewById(R.id.indicator_repeat);
        int color = secondaryColor;
        
        if (controlImageView != null) {
            switch (mode) {
                case ALL_TRACKS:
                    controlImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    controlImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                
                case OFF:
                    controlImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                
                case ONE_TRACK:
                    controlImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                
                default:
                    controlImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            
            controlImageView.setColorFilter(
                color,
                PorterDuff.Mode.SRC_IN
            );
        }
    }
    
    /**
     * Choosing SHUFFLE reshuffles the local playlist. The service's list is reshuffled too, unless
     * it has the same tracks as the local one, so a matching list is not shuffled a second time.
     * The mode is then saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(PlaybackMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.playbackMode = mode;
            
            if (mode == PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        
        // The service list's mode is set even when it is a different playlist from this screen's.
        if (serviceList != null) {
            serviceList.playbackMode = mode;
            
            if (mode == PlaybackMode.SHUFFLE) {
                boolean equal = false;
                
                if (playlist != null) {
                    equal = serviceList.hasSameTracks(playlist);
                }
                
                if (!equal) {
                    serviceList.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * OK and Cancel both call okListener, which tells them apart by the button code. Dismissing
     * with back or outside the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }
    
    /**
     * Records the sound type and track, then asks the user to open the system screen for this
     * package's write-settings permission. onActivityResult with REQUEST_WRITE_SETTINGS continues
     * from pendingType and pendingIndex. Declining or cancelling clears them.
     */
    private void requestSettingsPermission(int type, int audioItemIndex) {
        pendingType = type;
        pendingIndex = audioItemIndex;
        
        String message = getString(R.string.write_settings_permission_request);
        
        Audio484710.this.showPermissionDialog(
            message,
            new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int code) {
                    
                    // BUTTON_POSITIVE is the OK button. Every other code, including Cancel, drops
                    // the pending request.
                    switch (code) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.dev.app.nabil.cha3il"));
                            startActivityForResult(
                                intent,
                                REQUEST_WRITE_SETTINGS
                            );
                            break;
                        
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }
    
    /**
     * The step after write-settings is the WRITE_EXTERNAL_STORAGE check. If it is not granted, an
     * optional rationale dialog appears and then a request is made whose request code is the sound
     * type (1 to 3). onRequestPermissionsResult maps that code back to a RingtoneManager type. If
     * it is granted, the ringtone service starts at once and the pending fields are cleared.
     */
    private void saveWithPermission(int type, int audioItemIndex) {
        pendingType = type;
        pendingIndex = audioItemIndex;
        
        int permissionStatus = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        
        // Until the user answers, pendingType and pendingIndex keep the request alive.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // The permission is not currently granted.
            
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ) {
                // Show the user a dialog telling them why we need permission.
                // Include buttons to grant the permission and deny it.
                
                String message = getString(
                    R.string.file_save_permission_request
                );
                
                showPermissionDialog(
                    message,
                    new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int code) {
                            
                            switch (code) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio484710.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType
                                    );
                                    break;
                                
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    
                    new DialogInterface.OnCancelListener() {
                        
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            }
            else {
                // The type doubles as the request code. Example: an alarm request uses code 3,
                // which onRequestPermissionsResult turns into RingtoneManager.TYPE_ALARM.
                int requestCode = type;
                
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode
                );
            }
        }
        else {
            // The permission is already granted.
            
            switch (type) {
                // Case values match the group ids from the context menu: 1 ringtone, 2
                // notification, 3 alarm.
                case 1:
                    startSetRingtone(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                
                case 2:
                    startSetRingtone(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                
                case 3:
                    startSetRingtone(audioItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                
                default:
                    break;
            }
            
            pendingType = -1;
            pendingIndex = -1;
        }
    }
    
    /**
     * Request codes 1, 2 and 3 are the sound types from saveWithPermission, and the track comes
     * from pendingIndex. An empty or denied result starts nothing. Other codes go to super.
     * Pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set ringtone.
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set notification sound.
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set alarm sound.
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingType = -1;
        pendingIndex = -1;
    }
    
    /**
     * On return from the settings screen, the permission is checked again with canWriteSettings
     * and resultCode is not used. When it is granted and a request is pending, the flow continues
     * to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        saveWithPermission(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Before API 23 (M) there is no runtime write-settings grant to check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }
        
        return canSet;
    }
    
    /**
     * Checks run in this order: mounted storage, a playlist, a valid item, not a live stream, and
     * telephony for ringtones. Each failure shows a toast and stops.
     */
    private void startSetRingtone(int index, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            // The literal 1 passed as the duration has the value of Toast.LENGTH_LONG. The same
            // value is used for the other toasts in this method.
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                1
            ).show();
            return;
        }
        
        if (playlist == null) {
            Toast.makeText(
                this,
                R.string.error_no_playlist,
                1
            ).show();
            return;
        }
        
        AudioItem item = null;
        
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        
        if (item == null) {
            Toast.makeText(
                this,
                R.string.error_could_not_get_selected_item,
                1
            ).show();
            return;
        }
        
        if (item.type.isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                1
            ).show();
            return;
        }
        
        if (!hasTelephony()) {
            
            // Device is only a WiFi device without a telephony modem.
            
            if (type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    1
                ).show();
                return;
            }
        }
        
        // The item, the playlist's folder and the RingtoneManager type are passed to
        // SetRingtoneService. Its outcome is broadcast to SetRingtoneReceiver.
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra(
            "com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_ITEM",
            item
        );
        ringtoneIntent.putExtra(
            "com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder
        );
        ringtoneIntent.putExtra(
            "com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_TYPE",
            type
        );
        
        startService(ringtoneIntent);
    }
    
    /**
     * SHUFFLE tints the button primaryColor. Any other mode resets the shuffle icon and keeps
     * secondaryColor.
     */
    private void updateShuffleIndicator(PlaybackMode mode) {
        ImageButton controlImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color = secondaryColor;
        
        if (controlImageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    controlImageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    break;
            }
            
            controlImageButton.setColorFilter(
                color,
                PorterDuff.Mode.SRC_IN
            );
        }
    }
    
    /**
     * Both modes are read fresh from preferences, so the indicators match what was last saved even
     * before a playlist exists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    /**
     * The reusable toast is created lazily with empty text, and then the real message is set and
     * shown. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio484710_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    /**
     * "Audio" lower-cased is "audio", so the result is "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * -1 means no swatch. primaryColor is then the primary text color of the toolbar theme, and is
     * left unchanged if the theme attribute is missing. secondaryColor is derived from the toolbar
     * theme and primaryColor. Play, pause, previous, next and the text labels get primaryColor,
     * and the shuffle and repeat indicators get secondaryColor.
     */
    private void applyTheme(int oldSwatchWindowColor) {
        
        // -1 means no swatch color, so take the color from the toolbar theme.
        
        if (oldSwatchWindowColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(
                this,
                R.attr.toolbar_theme
            );
            
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(
                    ThemeUtils.createThemedContext(this, toolbarThemeId)
                );
            }
        }
        else {
            primaryColor = oldSwatchWindowColor;
        }
        
        // With no toolbar theme, secondaryColor keeps this copy of primaryColor.
        secondaryColor = primaryColor;
        
        int toolbarThemeId = ThemeUtils.resolveResourceId(
            this,
            R.attr.toolbar_theme
        );
        
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.createThemedContext(this, toolbarThemeId),
                primaryColor
            );
        }
        
        ImageView controlImageView = (ImageView) findViewById(R.id.play);
        if (controlImageView != null) {
            controlImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        controlImageView = (ImageView) findViewById(R.id.pause);
        if (controlImageView != null) {
            controlImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView infoText = (TextView) findViewById(R.id.track_title);
        
        if (infoText != null) {
            infoText.setTextColor(primaryColor);
        }
        
        TextView timeText = (TextView) findViewById(R.id.time_current);
        
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        
        controlImageView = (ImageView) findViewById(R.id.prev);
        if (controlImageView != null) {
            controlImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        controlImageView = (ImageView) findViewById(R.id.next);
        if (controlImageView != null) {
            controlImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        controlImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlImageView != null) {
            controlImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        controlImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlImageView != null) {
            controlImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }
    
    /**
     * A swatch back color of -1 leaves the controls background as it is. The window color is
     * always passed to applyTheme, where -1 again means to use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackColor, int swatchWindowColor) {
        
        // A palette swatch has been extracted from the toolbar
        // image and should now be used for other interface items.
        
        if (swatchBackColor != -1) {
            swatchColor = swatchBackColor;
            
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        
        applyTheme(swatchWindowColor);
    }
    
    /**
     * Maps a RingtoneManager type to its display label. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        int resId;
        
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
     * Steps run in this order: inflate the controls stub and wire the buttons, set up the list,
     * restore saved state, read the autoplay extra, then obtain the playlist. An expandable
     * playlist goes through the manager, unless the manager is already loading or expanding, in
     * which case its broadcast delivers it. Any other playlist is built directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio484710_activity_title);
        
        View controlView = null;
        
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id declared in its layout instead of being
            // given a new one.
            controlsViewStub.setInflatedId(View.NO_ID);
            controlView = controlsViewStub.inflate();
            
            if (controlView == null) {
                controlsViewStub.setVisibility(View.GONE);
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
        ImageButton controlsImageButton = (ImageButton) findViewById(R.id.prev);
        if (controlsImageButton != null) {
            controlsImageButton.setOnClickListener(this);
        }
        controlsImageButton = (ImageButton) findViewById(R.id.next);
        if (controlsImageButton != null) {
            controlsImageButton.setOnClickListener(this);
        }
        controlsImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (controlsImageButton != null) {
            controlsImageButton.setOnClickListener(this);
        }
        controlsImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (controlsImageButton != null) {
            controlsImageButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Changes to the adapter's contents do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appNameRes == -1) {
            appNameRes = AppUtils.getAppNameRes(this);
        }
        
        // Whether track info is being shown or fetched after a restore.
        boolean restoringTrackInfo;
        
        // Restore any previous current view and/or object.
        if (savedInstanceState != null) {
            // restoringTrackInfo is true when the info dialog was showing or a fetch was pending.
            // Either case changes the reload age passed to loadPlaylist just below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            
            lastHtml = savedInstanceState.getString("LastBad7Html");
            
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        
        // Check to see if an auto-play track was passed in.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        // Indicate that the track has not been auto-played yet.
        autoPlayPending = false;
        
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no second request is started.
        if (!Audio484710_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio484710_track_types,
                R.array.Audio484710_track_files
            );
            
            if (playlistExpandable) {
                
                // Playlist can be expanded, so it is loaded through the playlist manager.
                
                needRefresh = true;
                
                // Allow a reload if the saved playlist is more than a day old, unless
                // track info is being shown or fetched.
                
                loadPlaylist(
                    (!showingTrackInfo && !restoringTrackInfo) ?
                        86400000L :
                        0L
                );
            }
            else {
                // This playlist does not need the manager. It is built synchronously from the four
                // resource arrays, with the saved modes, and shown at once.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path =
                    "Audio484710/playlist_916103_532887_484710";
                Playlist.PlaylistExpander trackBuilder = playlistBuilder.fromResources(
                    this,
                    R.array.Audio484710_track_files,
                    R.array.Audio484710_track_titles,
                    R.array.Audio484710_track_descriptions,
                    R.array.Audio484710_track_types
                );
                trackBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                trackBuilder.playbackMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The class name is the playlist id. isSameAs comparisons and the manager's saved
                // playlist rely on it staying stable.
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start, the expandable flag is recomputed so the refresh action is
            // offered. After a restore, the saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio484710_track_types,
                    R.array.Audio484710_track_files
                );
                needRefresh = playlistExpandable;
            }
            
            // Only expanding, not loading, shows the refresh animation. If the menu does not exist
            // yet, startRefreshAnimation sets progressPending instead.
            if (Audio484710_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadAds(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout)
        );
        
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }
        
        // Gives the controls colors from the toolbar theme before any palette swatch arrives.
        applyTheme(-1);
    }
    
    
    /**
     * Cancels a pending metadata fetch and drops the service reference. Playback is not stopped
     * here, and unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        
        pendingItem = null;
        audioService = null;
        
        super.onDestroy();
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAds(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    
    /**
     * Load the specified custom dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater factory;
        
        // The info dialog's OK button and cancel both clear showingTrackInfo, so a later restore
        // does not reopen it.
        switch (id) {
        
        case DIALOG_TRACK_INFO:
            {
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    }
                )
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            showingTrackInfo = false;
                        }
                    }
                )
                .create();
            }
        case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog builds and prepares it again.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( android.content.DialogInterface dialog ) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                
                return progressDialog;
            }
        default:
            {
                return super.onCreateDialog(id);
            }
        }
    }
    
    /**
     * Prepare the specified custom dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        // onPrepareDialog runs on every showDialog call, so the info dialog is refilled from the
        // trackInfo fields and the progress dialog starts a new fetch each time.
        switch (id) {
        case DIALOG_TRACK_INFO:
            {
                // The info dialog is only filled after showTrackInfo or a restore has set
                // showingTrackInfo, and once its view has been inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                
                TextView infoFieldView = null;
                View headingView = null;
                View lineView = null;
                
                // Set the track info heading:
                
                infoFieldView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (infoFieldView != null) {
                    infoFieldView.setText(
                        (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title)
                    );
                }
                
                // Set the artist heading field if it's not empty:
                
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                infoFieldView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                
                // Each optional field follows this pattern: a null or empty value hides its
                // heading, divider and text, and a present value shows all three.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoFieldView != null) {
                        infoFieldView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoFieldView != null) {
                        infoFieldView.setText(trackInfoArtist);
                        infoFieldView.setVisibility(View.VISIBLE);
                    }
                }
                
                // Set the album heading field if it's not empty:
                
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoFieldView = (TextView) trackInfoView.findViewById(R.id.album_text);
                
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoFieldView != null) {
                        infoFieldView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoFieldView != null) {
                        infoFieldView.setText(trackInfoAlbum);
                        infoFieldView.setVisibility(View.VISIBLE);
                    }
                }
                
                // Set the year heading field if it's not empty:
                
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoFieldView = (TextView) trackInfoView.findViewById(R.id.year_text);
                
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoFieldView != null) {
                        infoFieldView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoFieldView != null) {
                        infoFieldView.setText(trackInfoYear);
                        infoFieldView.setVisibility(View.VISIBLE);
                    }
                }
                
                // Set the shoutcast heading field if it's not empty:
                
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoFieldView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoFieldView != null) {
                        infoFieldView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoFieldView != null) {
                        infoFieldView.setText(trackInfoShoutcast);
                        infoFieldView.setVisibility(View.VISIBLE);
                    }
                }
                
                // Restore the scroll position for the description field and make it visible:
                
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoFieldView = (TextView) trackInfoView.findViewById(R.id.description_text);
                
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoFieldView != null) {
                        infoFieldView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoFieldView != null) {
                        infoFieldView.setText(trackInfoDescription);
                        infoFieldView.setVisibility(View.VISIBLE);
                        
                        // The scroll is posted so that it runs after the dialog has laid out the
                        // description text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;
            
        case DIALOG_GETTING_TRACK_INFO:
            {
                // Preparing the progress dialog starts the fetch. A live stream uses
                // UrlMetadataTask, unless isNewHtml is false, in which case the info dialog opens
                // with StreamInfo.empty(). An asset uses AssetMetadataTask on a file descriptor,
                // and any other item uses StreamMetadataTask. Each started task is kept in
                // pendingTask, so cancelling the dialog or onDestroy can cancel it.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            
                            // Fetch the stream's metadata in the background.
                            UrlMetadataTask myTask = new UrlMetadataTask(
                                new AudioSourceListenerAlt(this, item)
                            );
                            pendingTask = myTask;
                            myTask.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        
                        // Shows the metadata read from the track.
                        TrackInfoListener callback = new TrackLoadCallbackAlt(this, item);
                        
                        if (item.isAsset()) {
                            AssetMetadataTask myTask = new AssetMetadataTask(callback);
                            pendingTask = myTask;
                            
                            // Get the file descriptor for starting this task and invoke the task
                            
                            try {
                                String filename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                
                                if (folder != null && !"".equals(folder)) {
                                    // Asset paths are relative to the playlist folder. Example:
                                    // folder "music" and uri "a.mp3" open "music/a.mp3" from the
                                    // assets.
                                    filename = folder + "/" + filename;
                                }
                                
                                myTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                            }
                            catch (IOException e) {
                                // The asset could not be opened, so no task runs. The pending
                                // fields are cleared and a TrackLoadRunnableAlt is posted for the
                                // item instead.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Show what the playlist itself knows about the track.
                                    handler.post(new TrackLoadRunnableAlt(this, item));
                                }
                            }
                        }
                        else {
                            
                            StreamMetadataTask myTask = new StreamMetadataTask(callback);
                            pendingTask = myTask;
                            
                            myTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // With no queued item, for example after a restore that saved no
                    // "GettingTrackInfo", a TrackInfoFailureRunnableAlt is posted.
                    if (handler != null) {
                        handler.post(new TrackInfoFailureRunnableAlt(this));
                    }
                }
            }
            break;
        }
    }
    
    /**
     * True for a non-null value that differs from lastHtml. It only compares and does not update
     * lastHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }
    
    /**
     * Clears the pending task and item at once, then posts the dialog swap through handler.
     * Live-stream stats fill the shoutcast field, and artist, album and year are set empty so
     * their rows are hidden.
     */
    protected void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        
                        String title = "";
                        String metadata = "";
                        
                        // StreamInfo.empty() is compared by reference. Receiving that instance, or
                        // null, gives just the item title and no stream stats.
                        if (info != null && info != StreamInfo.empty()) {
                            String separator = System.getProperty("line.separator");
                            title = info.getSongTitle();
                            // Example: item title "Radio X" and song "Tune" give "Radio X", two
                            // line separators, then "Tune". An empty song title leaves the item
                            // title alone.
                            if (title.length() > 0) {
                                title = item.title + separator + separator + info.getSongTitle();
                            }
                            else {
                                title = item.title;
                            }
                            
                            // A non-zero info.status selects the online text. Listeners, peak,
                            // maximum and bitrate follow, one per line.
                            metadata = getString(
                                (info.status != 0) ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline
                            ) + separator +
                                getString(
                                    R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners
                                ) + separator +
                                getString(
                                    R.string.metadata_peak_listeners,
                                    info.peakListeners
                                ) + separator +
                                getString(
                                    R.string.metadata_max_listeners,
                                    info.maxListeners
                                ) + separator +
                                getString(
                                    R.string.metadata_bitrate,
                                    info.bitrate
                                )
                            ;
                        }
                        else {
                            title = item.title;
                        }
                        
                        trackInfoTitle = title;
                        trackInfoShoutcast = metadata;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        
                        // showDialog calls onPrepareDialog, which reads the fields just set and
                        // showingTrackInfo = true.
                        showDialog(DIALOG_TRACK_INFO);
                        
                        isNewHtml(item.uri);
                    }
        });
        }
    }
    
    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        
        getEventPrefix();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Moves the local current index, then starts the service's play action with TRACK_INDEX. This
     * only happens if the adapter returns an item for that position and a service is present. The
     * service is given this playlist first, so a tap also switches playback to this list.
     */
    private void playTrack(int whichTrack) {
        if (playlist != null) {
            playlist.setCurrentIndex(whichTrack);
        }
        
        // The adapter is expected to exist by now. playTrack is reached from list taps, the
        // context menu and the autoplay paths, which run once a playlist is shown.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        
        AudioItem item = (adapter != null) ?
            adapter.getItem(whichTrack) :
            null;
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            
            final Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );
            intent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", whichTrack);
            
            startService(intent);
            // Cleared so that refreshPlayerUi treats the title as stale and writes the service's
            // now-playing text.
            trackTitleView = null;
            
            // Binding with the same play intent reconnects when the service is not bound.
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }
    
    /**
     * The Intent carries only resource ids and the file name. A playlist with path, modes and
     * owner is placed in the manager's static holder instead, and the manager expands it, saves it
     * and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.dev.app.nabil.cha3il.Audio484710.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio484710_PlaylistManager.class
        );
        
        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);
        
        builder.path = "Audio484710/playlist_916103_532887_484710";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.playbackMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The same owner class name as in onCreate, so isSameAs matches the expanded list with
        // lists built earlier for this screen.
        builder.ownerClassName = getClass().getName();
        
        Audio484710_PlaylistManager.setPlaylist(
            builder.build()
        );
        
        expandIntent.putExtra(
            "com.dev.app.nabil.cha3il.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio484710_track_files
        );
        
        expandIntent.putExtra(
            "com.dev.app.nabil.cha3il.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio484710_track_titles
        );
        
        expandIntent.putExtra(
            "com.dev.app.nabil.cha3il.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio484710_track_descriptions
        );
        
        expandIntent.putExtra(
            "com.dev.app.nabil.cha3il.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio484710_track_types
        );
        
        expandIntent.putExtra(
            "com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME",
            "Audio484710_playlist.json"
        );
        
        // Always save after expanding:
        expandIntent.putExtra(
            "com.dev.app.nabil.cha3il.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );
        
        startService(expandIntent);
        
        startRefreshAnimation();
    }
    
    /**
     * Asks the manager to load the saved JSON, passing the maximum age through. It answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long staleAfterMillisecs) {
        Intent loadIntent = new Intent(
            "com.dev.app.nabil.cha3il.Audio484710.PlaylistManager.action.LOAD",
            null,
            this,
            Audio484710_PlaylistManager.class
        );
        
        loadIntent.putExtra(
            "com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME",
            "Audio484710_playlist.json"
        );
        
        loadIntent.putExtra(
            "com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS",
            staleAfterMillisecs
        );
        
        startService(loadIntent);
    }
    
    /**
     * The in-memory playlist travels through the manager's static holder, not the Intent, and SAVE
     * writes it to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
            "com.dev.app.nabil.cha3il.Audio484710.PlaylistManager.action.SAVE",
            null,
            this,
            Audio484710_PlaylistManager.class
        );
        
        saveIntent.putExtra(
            "com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME",
            "Audio484710_playlist.json"
        );
        
        // Set the in-memory playlist as the one in Audio484710_PlaylistManager
        
        Audio484710_PlaylistManager.setPlaylist(playlist);
        
        startService(saveIntent);
    }
    
    /**
     * On return from the stopped state, a playlist the manager last expanded is expanded again
     * from resources. A playlist it last saved is reloaded from the file with the one-day age
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Expand the playlist if it was expanded; load it if it was saved.
        if (playlistExpandable) {
            AdHelper.reset();
            
            PlaylistStatus status = Audio484710_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            
            if (status == PlaylistStatus.SAVED) {
                // The age limit is 86400000 ms = 24 h × 60 min × 60 s × 1000 ms.
                loadPlaylist(
                    86400000L
                );
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds both services, unregisters the receivers and drops the cached views. onStart
     * undoes each of these.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable && !Audio484710_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound without a check, because onStart binds the cache service on every start.
        unbindService(cacheConnection);
        
        // Make sure the BroadcastReceivers are unregistered.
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
        
        // The next onStart or refreshPlayerUi looks these views up again.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }
    
    
    /**
     * Binds the audio service unless it is already bound or binding, binds the cache service,
     * registers the three receivers and refreshes the player from the service. Broadcasts sent
     * while stopped were missed, and this refresh catches up.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent(
                "com.dev.app.nabil.cha3il.audio.action.START",
                null,
                this,
                AudioService.class
            );
            // Player type 0 is sent with every play and start Intent this screen builds.
            intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
            
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        
        // Create the BroadcastReceivers if they haven't been created yet.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED"
            );
            
            filter.addAction(
                "com.dev.app.nabil.cha3il.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            
            filter.addAction(
                "com.dev.app.nabil.cha3il.broadcast.POSITION_CHANGED"
            );
            
            filter.addAction(
                "com.dev.app.nabil.cha3il.broadcast.TRACK_CHANGED"
            );
            
            filter.addAction(
                "com.dev.app.nabil.cha3il.broadcast.ERROR"
            );
            
            // CATEGORY_DEFAULT is added to each filter alongside the actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioReceiver = new AudioServiceReceiver();
            
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET"
            );
            
            filter.addAction(
                "com.dev.app.nabil.cha3il.SetRingtoneService.ERROR"
            );
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.dev.app.nabil.cha3il.Audio484710.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            
            filter.addAction(
                "com.dev.app.nabil.cha3il.Audio484710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            
            filter.addAction(
                "com.dev.app.nabil.cha3il.Audio484710.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            
            filter.addAction(
                "com.dev.app.nabil.cha3il.Audio484710.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            
            filter.addAction(
                "com.dev.app.nabil.cha3il.Audio484710.PlaylistManager.broadcast.ERROR"
            );
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        refreshPlayerUi();
    }
    
    /**
     * When the service holds this playlist, the seek bar is enabled and filled from the service, a
     * user seek listener is installed and the buttons follow isPlaying. Otherwise everything
     * resets to 0:00 and "No Track", the bar is disabled and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The service's text is written when the title view has not been looked up
                    // since playTrack or onStop, or when no title or only "No Track" is shown. A
                    // message already shown, such as an error, is kept.
                    if (
                        trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))
                    ) {
                        // If the status text is empty or "No Track", show the
                        // audio service's currently-playing item's text.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio484710.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        Audio484710.this.setCurrentTimeText("0:00");
                    }
                    
                    int duration = audioService.getDuration();
                    Audio484710.this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                
                // Seeks are sent only for drags by the user, because progress set from code
                // reports fromUser as false. The clock follows the drag even if the service is
                // playing another list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            Audio484710.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                
                // Play and pause follow the service's isPlaying, again only for this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                
                updatePlayPauseButtons(false);
                Audio484710.this.setCurrentTimeText("0:00");
                Audio484710.this.setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Share is shown as a permanent action when enabled. The refresh item exists only when
     * needRefresh is set, and a refresh animation requested before the menu existed is started now
     * through progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (showShareAction) {
            MenuItem item;
            item = menu.findItem(R.id.share);
            
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        // needRefresh comes from playlistExpandable, so refresh is only offered for playlists
        // built by the manager.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    
    /**
     * Handle the item selected.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled;
        
        // The repeat entries need a playlist. The shuffle entries are applied and then still
        // passed to super, because they leave handled as false.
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
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            
            case R.id.share:
                {
                    // The service's current track is shared when it has one; otherwise the local
                    // current item is shared. Example: now-playing "Tune" with a shareable URI
                    // gives the listening_to text for "Tune", a space, then the URI. An empty
                    // result falls back to the app name.
                    String shareText = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + current.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildTrackLabel(playlist.getCurrentItem());
                    }
                    // Empty share text becomes the listening_to string with the app name, so the
                    // Intent's text is never left blank.
                    String musicTitle = shareText.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes))
                        : shareText;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, musicTitle);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            
            // Shuffle choices from the menu show no toast, unlike the indicator button.
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaybackMode.SEQUENTIAL, null);
                handled = false;
                break;
            
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaybackMode.SHUFFLE, null);
                handled = false;
                break;
            
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            
            default:
                handled = false;
                break;
        }
        
        if (!handled) {
            return super.onOptionsItemSelected( item );
        }
        return true;
    }
    
    /**
     * Handles the control bar buttons. Play, pause and stop go through service actions. Previous
     * and next go through the service only when it holds this list, and otherwise move the local
     * index. The shuffle and repeat indicators cycle their modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        
        int id = view.getId();
        
        // Play hands this playlist to the service first, so it switches playback to this list at
        // its current index, or index 0 if there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                intent.putExtra(
                    "com.dev.app.nabil.cha3il.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0
                );
                intent.putExtra(
                    "com.dev.app.nabil.cha3il.extra.PLAYER_TYPE",
                    0
                );
                startService(intent);
                
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When another list or no list is playing, previous only moves this list's current
            // index and redraws the rows. Nothing starts playing.
            if (isServicePlayingPlaylist()) {
                final Intent intent = new Intent(
                    audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    1
                ).show();
            }
        }
        else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                final Intent intent = new Intent(
                    audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    1
                ).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Two states alternate: SEQUENTIAL becomes SHUFFLE, and anything else becomes
            // SEQUENTIAL.
            if (getShuffleMode() == PlaybackMode.SEQUENTIAL) {
                setShuffleMode(
                    PlaybackMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on)
                );
            }
            else {
                setShuffleMode(
                    PlaybackMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off)
                );
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat mode cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with
            // a toast naming the new mode.
            RepeatMode mode = getRepeatMode();
            
            switch (mode) {
                case OFF:
                    setRepeatMode(
                        RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song)
                    );
                    break;
                
                case ONE_TRACK:
                    setRepeatMode(
                        RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs)
                    );
                    break;
                
                case ALL_TRACKS:
                    setRepeatMode(
                        RepeatMode.OFF,
                        getString(R.string.repeat_is_off)
                    );
                    break;
                
                default:
                    break;
            }
        }
    }
    
    /**
     * Checks the radio entry that matches each saved mode. A repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                
                // Set checked / unchecked
                int id = (getShuffleMode() == PlaybackMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                
                // Set checked / unchecked
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    
                    default:
                        break;
                }
                
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Decodes the group id into an action for the track whose index is the item id. Groups 1 to 4
     * and 6 come from onCreateItemContextMenu. Groups 11 to 19 cover download, cache, uncache,
     * play, pause, stop, restart and delete. Unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index, as set in onCreateItemContextMenu;
        // -1 is not a track.
        int index = item.getItemId();
        
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        
        int groupId = item.getGroupId();
        
        // Queues the item and shows the progress dialog. Its onPrepareDialog starts the metadata
        // fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            
            return true;
        }
        
        switch (groupId) {
            // The sound types first need write-settings, and saveWithPermission then checks
            // storage permission. The entry is consumed even when the feature is disabled.
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, index);
                    }
                    else {
                        requestSettingsPermission(1, index);
                    }
                }
                return true;
            
            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, index);
                    }
                    else {
                        requestSettingsPermission(2, index);
                    }
                }
                return true;
            
            case 3:
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, index);
                    }
                    else {
                        requestSettingsPermission(3, index);
                    }
                }
                return true;
            
            case 4:
                // Share
                if (shareEnabled) {
                    Intent intent = null;
                    
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String musicTitle = buildTrackLabel(audioItem);
                            if (musicTitle.length() == 0) {
                                musicTitle = getString(
                                    R.string.listening_to,
                                    AppUtils.getAppName(Audio484710.this, appNameRes)
                                );
                            }
                            
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, musicTitle);
                        }
                        else {
                            Toast.makeText(Audio484710.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio484710.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            
            // Builds a PLAY Intent for AudioService with the track index, playlist id and manager
            // prefix. It also carries a PendingIntent that can load the playlist, because the list
            // may be too large for an extra. The cache service runs it after the download. Two
            // separate IdGenerator values give the two PendingIntents different request codes, so
            // one cannot replace the other.
            case 11:
                // Download
                
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        
                        String title = audioItem.title;
                        
                        final Intent inAutoplay = new Intent(
                            "com.dev.app.nabil.cha3il.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class
                        );
                        inAutoplay.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", index);
                        inAutoplay.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            inAutoplay.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_ID", playlist.id);
                        }
                        inAutoplay.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_MANAGER_PREFIX", Audio484710_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            inAutoplay.putExtra("com.dev.app.nabil.cha3il.extra.TITLE", title);
                        }
                        
                        // The playlist may be huge, so it is not passed directly, but rather
                        // as a PendingIntent that can request it.
                        Intent playlistIntent = Audio484710_PlaylistManager.createLoadIntent(this, "Audio484710_playlist.json");
                        inAutoplay.putExtra(
                            "com.dev.app.nabil.cha3il.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                playlistIntent,
                                0
                            )
                        );
                        
                        PendingIntent inAutoplayPending = PendingIntent.getService(
                            this,
                            requestCode,
                            inAutoplay,
                            0
                        );
                        if (inAutoplayPending != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(
                                    audioItem.uri,
                                    false,
                                    true,
                                    inAutoplayPending
                                );
                            }
                            else {
                                Intent serviceIntent = new Intent("com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY", true);
                                serviceIntent.putExtra(
                                    "com.dev.app.sample.cha3il.extra.AUTOPLAY_INTENT",
                                    inAutoplayPending
                                );
                                
                                startService(serviceIntent);
                            }
                            
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        
                        // PendingIntent.getService returned null, so nothing is downloaded.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            
            // Downloads the file without autoplay. A bound service is called directly, and
            // otherwise a DOWNLOAD Intent starts it.
            case 12:
                // Cache
                
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY", false);
                            
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            
            // Cancelling a download needs the bound cache service; without one the entry does
            // nothing.
            case 13:
                // Uncache
                
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            
            // Both groups play the track, exactly as a tap would.
            case 14:
            case 15:
                playTrack(index);
                
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            
            // Pauses only when this row is the current track of the list the service is playing.
            case 16:
                // Pause
                
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    
                    final Intent in2 = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(in2);
                }
                return true;
            
            case 17:
                // Stop
                
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    
                    final Intent in2 = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(in2);
                }
                return true;
            
            // Restarts the track from zero. The service seeks to 0 when this row is playing, and
            // the cache service's stored progress for the URI is reset. The list is redrawn when
            // either of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean listApplies = false;
                    
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        
                        listApplies = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        listApplies = true;
                    }
                    
                    if (listApplies) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            
            // Deletes the cached file. A bound service is called directly, and otherwise a DELETE
            // Intent is sent.
            case 19:
                // Clear cache
                
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.dev.app.sample.cha3il.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            
            default:
                return super.onContextItemSelected(item);
        }
    }
    
    /**
     * Stores the track info dialog state, the pending item, the refresh flags and the status text,
     * which onCreate reads back. The description scroll is only read from the view while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        savedInstanceState.putString("LastBad7Html", lastHtml);
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * statusText is updated even when the view cannot be found, because the receivers and
     * refreshPlayerUi compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * The time views are found once and cached. onStop does not clear them.
     */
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
     * Looks the bar up if needed and resets it and the clock to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        
        setCurrentTimeText("0:00");
    }
    
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    
    /**
     * Does nothing until setCurrentTimeText has looked up currentTimeView.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Expands the refresh item's action view. Before the menu exists, progressPending records the
     * request for onCreateOptionsMenu, and it is also saved across restarts.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }
    
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }
    
    /**
     * Receives the playing flag from the service's state. Both buttons are looked up lazily, in
     * case onCreate ran before they existed.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // While this playlist is playing, show the Pause button and hide the Play button;
        // otherwise do the reverse.
        
        boolean show = (playing && isServicePlayingPlaylist());
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null) {
            playButton.setVisibility(
                show ? View.GONE : View.VISIBLE
            );
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            pauseButton.setVisibility(
                show ? View.VISIBLE : View.GONE
            );
        }
    }
    
    /**
     * Walks the playlist in the background and matches each item's cache entry to the files on
     * disk and to the service's current track. onPostExecute redraws the list if anything changed.
     * startCacheSync sets activity before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        
        Audio484710 activity;
        
        
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean dataSetChanged = false;
            
            // Bring the cache states of the playlist's items in line with the cached files
            // and the audio service.
            
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                
                if (activity.audioService != null) {
                    boolean sameRoot = playlist.isSameAs(activity.audioService.getPlaylist());
                    // sameObject only matters together with sameRoot. When the service plays
                    // another list, the current track is compared against AudioItem.empty().
                    AudioItem serviceTrack = (sameRoot) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int count = playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String sourceId = item.uri;
                            boolean sameObject = item.isSameAs(serviceTrack);
                            
                            if (activity.cacheService.hasEntry(sourceId)) {
                                
                                CacheItem cacheItem = activity.cacheService.getCacheItem(sourceId);
                                
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone. An unpinned DOWNLOADED entry is pinned if its file exists
                                // and otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    // Marked as cached, so make sure there's a cache file.
                                    
                                    if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(sourceId, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(sourceId, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(sourceId, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                                
                                CacheItem.CacheState state = cacheItem.state;
                                
                                // With auto-download on, a QUEUED downloadable, non-live item
                                // starts downloading.
                                if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Queue up the prefetch if the item can be downloaded.
                                    
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (
                                    (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                    (!sameRoot || !sameObject)
                                ) {
                                    // The service is not playing this track, so mark it stopped.
                                    
                                    activity.cacheService.setStatus(sourceId, CacheItem.CacheState.STOPPED);
                                    dataSetChanged = true;
                                }
                            }
                            
                            // For the service's current track, PLAYING, STREAMING or PAUSED is
                            // written from the service. Any other service state skips the write
                            // and moves to the next item.
                            if (sameRoot && sameObject) {
                                
                                // The service is on this track, so store the service's state.
                                
                                CacheItem.CacheState newState;
                                
                                if (activity.audioService.isPlaying()) {
                                    newState = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                
                                activity.cacheService.setStatus(sourceId, newState);
                                dataSetChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the pinned and downloaded checks run, and play-state
                    // marks are left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String sourceId = item.uri;
                            
                            if (activity.cacheService.hasEntry(sourceId)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(sourceId);
                                
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(sourceId, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(sourceId, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(sourceId, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            }
            
            return new Boolean(dataSetChanged);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Only redraws the list when an entry actually changed and the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataSetChanged = (Boolean) result;
            
            if (!this.isCancelled() && dataSetChanged && activity.recyclerView != null) {
                // Refresh the list to update the displayed indicators.
                
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
