/*
 * Runs the audio screen: a list of tracks with play, pause, previous, next, shuffle, repeat and
 * seek controls, plus per-track context actions for track info, sharing, caching and setting a
 * track as a ringtone, notification or alarm sound. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes all of it;
 * while connected, the controls send action intents to AudioService and the receivers turn its
 * state broadcasts back into UI updates. The playlist is either built at once from resource arrays
 * or, when expandable, loaded or expanded by Audio484711_PlaylistManager, which answers through
 * PlaylistManagerReceiver. Track info uses two managed dialogs: dialog 3 shows progress while a
 * metadata task runs for pendingTrack, and showTrackInfo then fills the trackInfo fields and shows
 * dialog 2. Setting a sound first checks the system write-settings access, then the storage
 * permission, and only then starts SetRingtoneService.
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
 * Main activity for the Audio module.
 */
public class Audio484711 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Request code for startActivityForResult on the system write-settings screen;
	 * onActivityResult resumes the pending set-as-sound action when this code returns. Its value
	 * differs from the three REQUEST_SET_* codes below, so the two kinds of callback cannot be
	 * confused.
	 */
	private final static int PERMISSION_SET_AUDIO_FILE = 50;
	/**
	 * The REQUEST_SET_* values do two jobs: they are stored in pendingPermissionRequest as the
	 * pending action, and they are passed to requestPermissions as request codes, so
	 * onRequestPermissionsResult can map each one back to a RingtoneManager type.
	 */
	private final static int REQUEST_SET_RINGTONE = 1;
	private final static int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private final static int REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * List of the tracks
	 */
	protected RecyclerView recyclerView;

	/**
	 * LayoutManager for the tracks
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Tracks in the current playlist
	 */
	private Playlist playlist;

	/**
	 * True when the playlist must be loaded from the saved JSON file or expanded by the playlist
	 * manager, rather than built directly from resources; onRestart and onStop act only when it is
	 * set, and it survives restarts through the saved instance state.
	 */
	private boolean playlistExpandable;

	/**
	 * Records a refresh-animation request made before the refresh menu item existed;
	 * startRefreshAnimation sets it when refreshMenuItem is null, and onCreateOptionsMenu starts
	 * the animation once the item is found.
	 */
	private boolean refreshAnimating;

	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists,
	 * and onCreateOptionsMenu removes the item when it is false.
	 */
	private boolean needsRefresh;

	/**
	 * Refresh item captured in onCreateOptionsMenu so the start and stop animation methods can
	 * expand or collapse its action view; null while the item is removed or the menu is not built
	 * yet.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
	 */
	private boolean configRetained;

	/**
	 * Resource ID of the app name used when sharing.
	 */
	int appNameRes = -1;

	private AudioCacheApi cacheStatus;

	/**
	 * The audio service player type currently configured
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Seek bar for the current track
	 */
	private SeekBar seekBar;

	/**
	 * Textview that contains and displays the current playback time.
	 */
	private TextView timeCurrentView;

	/**
	 * Textview that contains and displays the total time of the current track.
	 */
	private TextView timeTotalView;

	/**
	 * TextView that contains and displays the title for the current track.
	 */
	private TextView trackTitleView;

	/**
	 * Root view of the track info dialog, inflated when onCreateDialog builds dialog 2;
	 * onPrepareDialog and onSaveInstanceState look up its child views, and both skip their work
	 * while it is still null.
	 */
	private View trackInfoView;

	/**
	 * Whether the track info dialog is showing.
	 */
	boolean trackInfoShowing;
	/**
	 * Title text in track info dialog
	 */
	String trackInfoTitle;
	/**
	 * Album text in track info dialog
	 */
	String trackInfoAlbum;

	/**
	 * Artist text in track info dialog
	 */
	String trackInfoArtist;

	/**
	 * Year text in track info dialog
	 */
	String trackInfoYear;

	/**
	 * Description text in track info dialog
	 */
	String trackInfoDescription;

	/**
	 * Shoutcast metadata lines in track info dialog
	 */
	String trackInfoShoutcast;

	/**
	 * Scroll position in track info dialog description
	 */
	int trackInfoScrollY;

	/**
	 * Play button in player UI
	 */
	private ImageButton playButton;

	/**
	 * Pause button in player UI
	 */
	private ImageButton pauseButton;

	/**
	 * The current status text
	 */
	private String statusText;

	/**
	 * Primary tint color for the player controls
	 */
	private int primaryTint = -536870913;

	/**
	 * Secondary tint color for the inactive mode indicators
	 */
	private int secondaryTint = -536870913;

	/**
	 * True while bound to the audio service.
	 */
	private boolean serviceBound = false;

	/**
	 * Permission request waiting for the user's answer
	 */
	private int pendingPermissionRequest = -1;

	/**
	 * Track waiting for a permission before being set as a sound
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Track info being retrieved; used to survive activity restarts.
	 */
	AudioItem pendingTrack;

	/**
	 * Single Toast reused by showToast, so a new shuffle or repeat message replaces the one on
	 * screen instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Metadata task currently running for pendingTrack; it is cancelled when the progress dialog
	 * is cancelled or the activity is destroyed, and showTrackInfo clears it when results arrive.
	 */
	TrackInfoLoader pendingMetadataTask;
	/**
	 * True while binding to the audio service.
	 */
	private boolean serviceBinding = false;

	/**
	 * The four *Allowed flags decide which set-as and share entries onCreateItemContextMenu adds,
	 * and onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = true;

	private boolean notificationAllowed = true;

	private boolean alarmAllowed = true;

	private boolean shareAllowed = true;

	/**
	 * When true the share options item is shown as an action with an icon; when false
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareMenuShown = true;

	/**
	 * Created in onCreate, before onStart uses it to register receivers; all broadcasts handled
	 * here travel through this in-process manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Posts track info results to the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; it stays -1 when no default display is returned.
	 */
	private int rotation = -1;

	/**
	 * Set from the binder in serviceConnection and cleared in onDestroy; almost every control
	 * checks it for null, so actions taken before the service connects do nothing.
	 */
	private AudioService audioService;

	/**
	 * The receiver fields are non-null only between registration in onStart and unregistration in
	 * onStop; the null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheServiceBound;

	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Track index taken from the "AutoPlayTrack" launch extra, or -1 when absent; refreshAdapter
	 * or onServiceConnected, whichever first has both a playlist and the service, consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Set to true when auto-playing and we are waiting for the playlist
	 * manager (and possibly playlist download and expansion) to load the
	 * playlist we're supposed to play before actually auto-playing.
	 */
	private boolean autoPlayPending;

	/**
	 * Builds the event name by lowercasing the module name and appending a suffix: "Audio" becomes
	 * "audio", so the result is "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * String representation of the target possibilities for set-as audio
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		// Maps a RingtoneManager type to the localized label used inside set-as error toasts; any
		// type other than ringtone, notification or alarm throws IllegalArgumentException.
		int id;
		switch (ringtoneType) {
		case android.media.RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case android.media.RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case android.media.RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio484711_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private static boolean flagEnabled = true;

	private static ParentReachability parentResolver =
			new ParentReachability();

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For the write-settings request the result code is not consulted; canWriteSettings is
		// queried again. If access is now granted and both pending values are set, the flow
		// continues to the storage permission step, otherwise the pending action is dropped. The
		// superclass sees every result.
		switch (requestCode) {
		case PERMISSION_SET_AUDIO_FILE:
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					ensureStorageThenSetRingtone(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the clicked view's id; a null view does nothing.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is handed this activity's playlist before the play intent, so
					// pressing play while the service holds another playlist switches it to this
					// one. The intent carries the playlist's current index, or 0 when there is no
					// playlist, and player type 0.
					audioService.setPlaylist(playlist);
					// startPosition is cleared so play starts fresh; without a playlist the track
					// index falls back to 0.
					audioService.startPosition = 0;
					Intent i = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					i.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
					startService(i);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				// When the service is already playing this playlist, previous is delegated to it;
				// otherwise only the local selection moves and the list is redrawn, without
				// starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Same split as previous: the service advances while it plays this playlist,
				// otherwise the local playlist moves on with a MANUAL reason and the list is
				// redrawn.
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored preference rather than the playlist field, so it
				// flips whatever mode was last saved, even before any playlist exists.
				if (getPlaylistModePref() == Playlist.PlaybackMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle through off, repeat one and repeat all
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				// Each press persists the next mode and shows its toast; for example a stored OFF
				// becomes ONE_TRACK with the "repeating current song" message.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int track) {
		// A negative index, such as -1 for no position, is ignored so nothing is played or
		// selected.
		if (track < 0) {
			return;
		}

		playTrackAt(track);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();

		return;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int track) {
		// Each entry encodes its action in the group id and the track in the item id, which
		// onContextItemSelected decodes. The track info entry appears only when the item exists,
		// and the ringtone entry also needs a telephony radio, checked by isPhoneAvailable.
		if (playlist != null && playlist.isValidIndex(track)) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, track, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneAvailable()) {
				menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, track, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index set in onCreateItemContextMenu; -1 passes straight
		// to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			// Set-as groups 1 to 3 share one path: without write-settings access the user is first
			// sent to the system screen, otherwise the flow goes to the storage permission check
			// and then SetRingtoneService.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						ensureStorageThenSetRingtone(REQUEST_SET_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, trackIndex);
					}
				}
				return true;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						ensureStorageThenSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					}
				}
				return true;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						ensureStorageThenSetRingtone(REQUEST_SET_ALARM_SOUND, trackIndex);
					} else {
						requestWriteSettingsThenSet(REQUEST_SET_ALARM_SOUND, trackIndex);
					}
				}
				return true;
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem curItem = playlist.getItem(trackIndex);
						if (curItem != null) {
							// Share text comes from describeNowPlaying; the app name fallback is
							// used only when that text is empty.
							String listeningTo = describeNowPlaying(curItem);
							if (listeningTo.length() == 0) {
								String appName = AppUtils.getAppName(this, appNameRes);
								listeningTo = getString(R.string.listening_to, appName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			case 6:
				if (playlist != null) {
					AudioItem curItem = playlist.getItem(trackIndex);
					if (curItem != null) {
						curItem.type.isLiveStream();
						// pendingTrack must be set before showDialog(3), because onPrepareDialog
						// for that dialog reads it to choose and start the metadata task.
						pendingTrack = curItem;
						showDialog(3);
					}
				}
				return true;
			case 11:
				if (playlist != null) {
					AudioItem curItem = playlist.getItem(trackIndex);
					if (curItem != null && curItem.isDownloadable() &&
							!curItem.type.isLiveStream()) {
						// Request code of the play intent sent once the download is complete
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String scrollTitle = curItem.title;

						// Play intent fired by the cache service once the download completes. It
						// carries the track index, playlist id, playlist manager prefix, optional
						// title, and a nested PendingIntent that reloads the saved playlist file,
						// so playback can start even if the playlist is not in memory.
						Intent playout = new Intent("com.dev.app.nabil.cha3il.audio.action.PLAY",
								null, this, AudioService.class);
						playout.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX",
								trackIndex);
						playout.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playout.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playout.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_MANAGER_PREFIX",
								Audio484711_PlaylistManager.prefix());
						if (scrollTitle != null && !scrollTitle.isEmpty()) {
							playout.putExtra("com.dev.app.nabil.cha3il.extra.TITLE",
									scrollTitle);
						}
						Intent load = Audio484711_PlaylistManager.createLoadIntent(this,
								"Audio484711_playlist.json");
						playout.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), load, 0));

						PendingIntent pi = PendingIntent.getService(this, requestCode, playout, 0);
						if (pi != null) {
							// When the cache service is bound it is called directly; otherwise the
							// same download is requested by intent, so the action still works
							// before binding completes.
							if (audioCacheService != null) {
								audioCacheService.startDownload(
										curItem.uri, false, true, pi);
							} else {
								Intent downloadIntent = new Intent("com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", curItem.uri);
								downloadIntent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY_INTENT", pi);
								startService(downloadIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 12:
				if (playlist != null) {
					AudioItem curItem = playlist.getItem(trackIndex);
					if (curItem != null && curItem.isDownloadable() &&
							!curItem.type.isLiveStream()) {
						// Group 12 downloads without autoplay, only for downloadable items that
						// are not live streams.
						if (audioCacheService != null) {
							audioCacheService.download(curItem.uri);
						} else {
							Intent download = new Intent("com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", curItem.uri);
							download.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY", false);
							startService(download);
						}
					}
				}
				return true;
			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback, so before
				// binding this entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem curItem = playlist.getItem(trackIndex);
					if (curItem != null) {
						audioCacheService.cancelDownload(curItem.uri);
					}
				}
				return true;
			case 14:
			// Groups 14 and 15 both play the chosen track through playTrackAt.
			case 15:
				playTrackAt(trackIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop from the menu act only when the service is on this playlist and
				// the chosen track is its current one; startPosition is cleared and auto-resume
				// disabled before the intent is sent.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(i);
				}
				return true;
			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent i = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(i);
				}
				return true;
			case 18:
				if (audioService != null && playlist != null) {
					// Resets a track's progress: for the track playing in this playlist the
					// service seeks to 0 and the cached progress is cleared; for any other track
					// only the cached progress is cleared, and only when the cache service is
					// bound. The list is redrawn only when one of these ran.
					boolean updateNeeded = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
						}
						updateNeeded = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
						updateNeeded = true;
					}
					if (updateNeeded) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				// Deleting a cached file calls the bound cache service directly or falls back to a
				// DELETE intent carrying the item's URI.
				if (playlist != null) {
					AudioItem curItem = playlist.getItem(trackIndex);
					if (curItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(curItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.dev.app.sample.cha3il.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", curItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must exist before onStart, which registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio484711_activity_title);

		// Inflate the music controls into the music_controls view
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			// With the inflated id set to NO_ID the inflated root keeps the id from its own
			// layout, which onToolbarSwatchReady later looks up to recolor the controls; if
			// inflation returns null the stub is hidden.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Listen for UI events

		if (playButton == null) {
			// Play and pause buttons are cached in fields because updatePlayPauseButtons toggles
			// them on every state change; the lookup runs only while a field is still null.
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

		ImageButton ibt;

		ibt = (ImageButton) findViewById(R.id.prev);
		if (ibt != null) {
			ibt.setOnClickListener(this);
		}

		ibt = (ImageButton) findViewById(R.id.next);
		if (ibt != null) {
			ibt.setOnClickListener(this);
		}

		ibt = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ibt != null) {
			ibt.setOnClickListener(this);
		}

		ibt = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ibt != null) {
			ibt.setOnClickListener(this);
		}

		// The layout must contain this view; the following calls do not check it for null.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// improve performance if you know that changes in content
		// do not change the size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name resource used in share fallbacks is resolved once and kept.
		if (appNameRes == -1) {
			appNameRes = AppUtils.getAppNameRes(this);
		}

		// Are we returning from the track info dialog?
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			// Restored first because a showing dialog or an interrupted metadata fetch (a saved
			// pendingTrack) makes gettingTrackInfo true, which changes the maximum age passed to
			// loadPlaylistFile below.
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = trackInfoShowing;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				gettingTrackInfo = true;
			}
			// The track info texts are restored so onPrepareDialog can refill dialog 2 when the
			// system shows it again after the restart.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The last status or title text is put back on screen immediately, before the service
			// reconnects.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Optional single track auto-play from autoPlayTrack extra
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Is it a playlist that can be downloaded and saved locally?
		if (!Audio484711_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio484711_track_types,
					R.array.Audio484711_track_files);

			if (playlistExpandable) {
				// Expandable playlists keep the refresh menu item. The age limit of 86400000 ms is
				// 24 × 60 × 60 × 1000, one day.
				needsRefresh = true;
				// Accept saved data up to a day old unless track info is
				// being shown or retrieved.
				loadPlaylistFile(
						(!trackInfoShowing && !gettingTrackInfo) ?
						86400000L : 0);
			} else {
				// Static playlist
				Playlist.PlaylistExpander builder =
					new Playlist.PlaylistExpander(this);

				// A static playlist is built from four parallel resource arrays (files, titles,
				// descriptions, types) with the stored shuffle and repeat modes, and
				// refreshAdapter binds it to the list at once.
				builder.path = "Audio484711/playlist_916103_532887_484711";
				builder = builder.fromResources(this, R.array.Audio484711_track_files,
					R.array.Audio484711_track_titles,
					R.array.Audio484711_track_descriptions,
					R.array.Audio484711_track_types);
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.playbackMode = getPlaylistModePref();
				builder.repeatMode = getRepeatModePref();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {

			if (savedInstanceState == null) {
				// Only on a fresh start is the expandable flag recomputed here; after a restart
				// both flags come from the saved state.
				needsRefresh = playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio484711_track_types,
						R.array.Audio484711_track_files);
			}

			if (Audio484711_PlaylistManager.isExpanding(this)) {
				// The animation may only be recorded in refreshAnimating if the options menu has
				// not been built yet.
				startRefreshAnimation();
			}
		}

		// Adjust volume control to current activity (i.e. player use only)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(
				R.id.contentAdLayout);
		AdHelper.loadAds(this, adLayout);

		// Records the display rotation at creation time.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to derive the control tints from the current theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater factory;
		switch (id) {
		// Dialog 2 shows track info; OK and cancel both clear trackInfoShowing, so
		// onSaveInstanceState stops asking for it to be shown again.
		case 2:
			factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					trackInfoShowing = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					trackInfoShowing = false;
				}
			}).create();
			break;
		// Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running task,
		// clears the pending state and removes the dialog, so the next showDialog(3) builds a
		// fresh one; with no running task the cancel only dismisses it.
		case 3:
			ProgressDialog progDialog = new ProgressDialog(this);
			progDialog.setMessage(getString(R.string.getting_track_info));
			progDialog.setIndeterminate(true);
			progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingMetadataTask != null) {
						pendingMetadataTask.cancel(true);
						pendingMetadataTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			dialog = progDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share item is forced into the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareMenuShown) {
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
		// Finding the refresh item here lets the animation methods drive it, and a request
		// recorded earlier in refreshAnimating is started now.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(
				R.id.contentAdLayout);
		AdHelper.loadAds(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running metadata task so its callback does not act on a destroyed activity,
		// and drops the service and pending track references.
		if (pendingMetadataTask != null) {
			pendingMetadataTask.cancel(true);
			pendingMetadataTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The shuffle cases leave handled false, so the item is also passed to the superclass and
		// its result is returned.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
			break;
		// Repeat items count as handled only when a playlist exists; without one they are passed
		// to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		case R.id.refresh:
			// Save the list position before reloading the playlist
			savePlaybackState();
			// Expansion reloads the track list through the playlist manager and starts the refresh
			// animation; the result arrives as PLAYLIST_EXPANDED.
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.goto_current_track:
			// Scrolls only when the current index is valid for this playlist; otherwise a toast
			// says there is no current track.
			if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.share: {
			String listeningTo = "";

			// Share text prefers what the service is playing: its now-playing text, unless empty
			// or the "no track" label, followed by a space and the item's URI when shareable.
			// Without a track in the service the selected playlist item is described, and an empty
			// result falls back to the app name.
			if (audioService != null && audioService.hasTrack()) {
				// Share currently playing track and URL if specific
				String curTitle = audioService.getNowPlayingText();
				if (curTitle != null && curTitle.length() > 0 && !curTitle.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, curTitle);
				}
				AudioItem curItem = audioService.getCurrentItem();
				if (curItem != null && curItem.hasShareableUri()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += curItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Share selected track
				AudioItem curItem = playlist.getCurrentItem();
				listeningTo = describeNowPlaying(curItem);
			}
			if (listeningTo.length() == 0) {
				String appName = AppUtils.getAppName(this, appNameRes);
				listeningTo = getString(R.string.listening_to, appName);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(intent);
			handled = true;
			break;
		}
		}
		// Items not handled here go to the superclass, and its result is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playlist state are saved on every pause, so refreshAdapter can
		// scroll back to them later.
		savePlaybackState();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView txtView;
		// Dialog 2 is refilled from the trackInfo fields every time it is shown, which is how
		// restored values reach a dialog recreated after a restart; nothing is set unless the
		// dialog is flagged as showing and its view exists.
		if (id == 2) {
			if (!trackInfoShowing || trackInfoView == null) {
				return;
			}
			txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (txtView != null) {
				// A null or empty title shows the "track has no title" text instead.
				if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
					txtView.setText(getString(R.string.track_has_no_title));
				} else {
					txtView.setText(trackInfoTitle);
				}
			}
			View heading, line;
			heading = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each optional section (heading, divider line, text) is shown only when its field is
			// non-empty and hidden entirely otherwise; artist, album, year, stream metadata and
			// description all follow this pattern.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (txtView != null) {
					txtView.setText(trackInfoArtist);
					txtView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (txtView != null) {
					txtView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			txtView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (txtView != null) {
					txtView.setText(trackInfoAlbum);
					txtView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (txtView != null) {
					txtView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			txtView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (txtView != null) {
					txtView.setText(trackInfoYear);
					txtView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (txtView != null) {
					txtView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null &&
					trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (txtView != null) {
					txtView.setText(trackInfoShoutcast);
					txtView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (txtView != null) {
					txtView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			txtView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null &&
					trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (txtView != null) {
					txtView.setText(trackInfoDescription);
					txtView.setVisibility(View.VISIBLE);
					// Posting defers the scroll until the dialog's views have been laid out, so
					// the saved offset from trackInfoScrollY can actually be reached.
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						scroll.post(new Runnable() {
							@Override
							public void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (txtView != null) {
					txtView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Start retrieving the info of the pending track
			final AudioItem trackItem = pendingTrack;
			// The pending track picks one of three loaders: live streams use UrlMetadataTask,
			// assets use AssetMetadataTask on an opened file descriptor, and anything else uses
			// StreamMetadataTask on its URI.
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// A live stream is fetched only when its URI differs from lastBadHtml;
					// otherwise track info is shown at once with an empty StreamInfo.
					if (hasNewTrackInfo(trackItem.uri)) {
						pendingTrack = trackItem;
						UrlMetadataTask streamTask = new UrlMetadataTask(new Audio484711_AudioSourceListener(this, trackItem));
						pendingMetadataTask = streamTask;
						streamTask.execute(new String[]{trackItem.uri});
						return;
					}
					showTrackInfo(trackItem, StreamInfo.empty());
					return;
				}
				pendingTrack = trackItem;
				if (trackItem.isAsset()) {
					AssetMetadataTask metadataTask = new AssetMetadataTask(new Audio484711_TrackLoadCallback(this, trackItem));
					pendingMetadataTask = metadataTask;
					try {
						// The asset path is prefixed with the playlist folder when one is set:
						// folder "music" and uri "a.mp3" give "music/a.mp3".
						String assetPath = trackItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						if (folder != null &&
							!"".equals(folder)) {
							assetPath = folder + "/" + assetPath;
						}
						metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						pendingMetadataTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Audio484711_TrackLoadRunnable(this, trackItem));
						}
						return;
					}
				}
				// Metadata of a remote file
				StreamMetadataTask loader = new StreamMetadataTask(new Audio484711_TrackLoadCallback(this, trackItem));
				pendingMetadataTask = loader;
				loader.execute(new String[]{trackItem.uri});
				return;
			}
			// With no pending track, for example after a restart without a saved one, a failure
			// runnable is posted instead.
			if (handler != null) {
				handler.post(new Audio484711_TrackInfoFailureRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update Playlist Mode in Options menu
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Shuffle Mode
				int id = getPlaylistModePref() == Playlist.PlaybackMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Repeat Mode
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				// OFF is the default; only ONE_TRACK and ALL_TRACKS change the item to check.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the REQUEST_SET_* values passed to requestPermissions. A denial or
		// an empty result array, which an interrupted request produces, does nothing, and the
		// pending values are cleared afterwards for every code, including those passed to the
		// superclass.
		switch (requestCode) {

		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;

		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Reload or expand an expandable playlist when restarting.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the stored status decides what happens on return: EXPANDED
		// expands again, SAVED reloads the file if it is under a day old, and any other status
		// does nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus res = Audio484711_PlaylistManager.readStatus(this);
			if (res == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (res == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the pending track lets a fetch interrupted by a restart resume: onCreate restores
		// it, and when the system re-shows dialog 3, onPrepareDialog starts a new task for it.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is read only while the dialog is showing; otherwise the field keeps
		// its last value and is not written.
		if (trackInfoShowing) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get player type preference
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is guarded by both flags so a repeated onStart, or one arriving while a bind is
		// in progress, does not bind twice. The START action carries player type 0.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent i = new Intent("com.dev.app.nabil.cha3il.audio.action.START", null, this,
					AudioService.class);
			i.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start without a guard; onStop unbinds it
		// unconditionally, so each start is paired with one stop.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter;

		// Registers for the five AudioService broadcasts; AudioServiceReceiver ignores them unless
		// this activity's playlist is the one playing.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.nabil.cha3il.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.nabil.cha3il.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.nabil.cha3il.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.nabil.cha3il.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register receiver for receiving notifications from the SetRingtoneService
		if (setRingtoneReceiver == null) {
			filter = new IntentFilter(
					"com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.nabil.cha3il.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register receiver for receiving notifications from the PlaylistManager
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter(
					"com.dev.app.nabil.cha3il.Audio484711.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.nabil.cha3il.Audio484711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.nabil.cha3il.Audio484711.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.nabil.cha3il.Audio484711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.nabil.cha3il.Audio484711.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Called before the service connects, so it first shows the "no track" state;
		// serviceConnection calls it again once bound.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Save an expandable playlist unless the playlist manager reports otherwise
		if (playlistExpandable && !Audio484711_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The sync task is cancelled and cleared so that the next start can launch a new one
		// through startCacheSync.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// serviceBinding is reset only together with serviceBound, so a bind still pending at stop
		// keeps onStart from issuing another.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheServiceConnection);

		// Close all receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the views forces fresh lookups next time; a null seekBar also ends the
		// progressUpdater loop at its next tick.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	private void applyToolbarTheme(int toolbarControlColor) {
		// -1 means take the primary tint from the toolbar theme's primary text color; any other
		// value is used directly. If the theme attribute resolves to 0, the field keeps its
		// initial value.
		if (toolbarControlColor == -1) {
			// Set primary tint to standard control color for current theme
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
			}
		} else {
			primaryTint = toolbarControlColor;
		}
		// The secondary tint starts equal to the primary and is replaced by the theme's secondary
		// text color when the theme attribute resolves. Play, pause, previous, next and the two
		// time labels use the primary tint; the shuffle and repeat indicators use the secondary.
		secondaryTint = primaryTint;

		// Set secondary tint to shadow control color for current theme
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), primaryTint);
		}

		ImageView iv;
		iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		TextView txtView;
		txtView = (TextView) findViewById(R.id.track_title);
		if (txtView != null) {
			txtView.setTextColor(primaryTint);
		}

		txtView = (TextView) findViewById(R.id.time_current);
		if (txtView != null) {
			txtView.setTextColor(primaryTint);
		}

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		txtView = (TextView) findViewById(R.id.time_total);
		if (txtView != null) {
			txtView.setTextColor(primaryTint);
		}
	}

	/**
	 * Background color of the music controls
	 */
	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarControlColor) {

		// -1 means no toolbar color was supplied, so the controls keep their current background;
		// the tints are reapplied either way.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(toolbarControlColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Cancel blinking of the current time and show it again.
	 */
	private void stopBlink() {
		// Blinking is stopped only when both the timer and the time view exist; the view is then
		// left visible so it does not stay hidden mid-blink.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Background pass that reconciles every track's cache entry with the files on disk and with
	 * the player state, then redraws the list if anything changed. It reads the activity's
	 * playlist and service fields from the worker thread and returns a Boolean telling
	 * onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio484711 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean update = false;

			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist =
						playlist.isSameAs(
								activity.audioService.getPlaylist());
					// For a playlist the service is not playing, AudioItem.empty() stands in as
					// the current track, so no track in this list is treated as the one being
					// played.
					AudioItem currentTrack = isCurrentPlaylist ?
								activity.audioService.getCurrentItem() :
								AudioItem.empty();
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String path = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentTrack);
							if (activity.audioCacheService.hasEntry(path)) {
								CacheItem cached = activity.audioCacheService.getCacheItem(path);
								// A pinned entry is unpinned when caching is disabled, it has no
								// file name, or its file no longer exists in the cache path.
								if (cached.pinned) {
									// Release the pin if the cached file is no longer kept
									boolean exists = cacheEnabled && activity.audioCacheService != null &&
												cached.fileName != null &&
												cached.fileName.length() > 0 &&
												new File(activity.audioCacheService.getCachePath(cached.fileName)).exists();
									if (!exists) {
										activity.audioCacheService.setPinned(path, false);
										update = true;
									}
								} else {
									// An unpinned DOWNLOADED entry is pinned when its file exists
									// and reset to NONE when it does not; both outcomes count as
									// an update.
									if (cached.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = cacheEnabled && activity.audioCacheService != null &&
												cached.fileName != null &&
												cached.fileName.length() > 0 &&
												new File(activity.audioCacheService.getCachePath(cached.fileName)).exists();
										if (exists) {
											// Make sure we do keep cache
											activity.audioCacheService.setPinned(path, true);
										} else {
											activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
										}
										update = true;
									}
								}
								// With auto-download enabled, a QUEUED entry starts downloading if
								// the track is downloadable and not a live stream; this alone does
								// not mark the list for redraw.
								if (autoQueue && cached.state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() &&
											!track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri);
									}
								} else {
									// A PLAYING or STREAMING entry that is not the service's
									// current track is set to STOPPED.
									if ((cached.state == CacheItem.CacheState.PLAYING ||
											cached.state == CacheItem.CacheState.STREAMING) &&
											(!isCurrentPlaylist || !isCurrentTrack)) {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
										update = true;
									}
								}
							}
							// The current track's entry is set to STREAMING or PLAYING while the
							// service plays, or PAUSED while it is paused; a stopped service
							// leaves it unchanged.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
									}
									update = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the pin and file checks run; playback states
					// are left as they are.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String path = track.uri;
							if (activity.audioCacheService.hasEntry(path)) {
								CacheItem cached = activity.audioCacheService.getCacheItem(path);
								if (cached.pinned) {
									// Release the pin if the cached file is no longer kept
									boolean exists = cacheEnabled && activity.audioCacheService != null &&
												cached.fileName != null &&
												cached.fileName.length() > 0 &&
												new File(activity.audioCacheService.getCachePath(cached.fileName)).exists();
									if (!exists) {
										activity.audioCacheService.setPinned(path, false);
										update = true;
									}
								} else {
									if (cached.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = cacheEnabled && activity.audioCacheService != null &&
												cached.fileName != null &&
												cached.fileName.length() > 0 &&
												new File(activity.audioCacheService.getCachePath(cached.fileName)).exists();
										if (exists) {
											// Make sure we do keep cache
											activity.audioCacheService.setPinned(path, true);
										} else {
											activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
										}
										update = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				if (activity.audioCacheService == null) {
				}
			}
			return new Boolean(update);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean update = (Boolean)result;
			// A cancelled task never redraws, even if it found changes.
			if (!isCancelled() && update) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Receiver class for managing playback of the currently selected track via
	 * service broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped unless the service is playing this activity's playlist,
			// so another screen's playback does not drive these controls.
			if (!isPlayingCurrentPlaylist()) {
				return; // Ignore broadcasts about other playlists
			}

			if ("com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED".equals(action)) {
				String sState = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.STATE");
				intent.getIntExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);

				// valueOf requires the STATE extra to be the exact name of a PlaybackState
				// constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
				switch (state) {
				// While preparing, the title comes from the service, the pause button shows, and
				// the progress resets to 0:00 with blinking stopped.
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// On stop the progress resets to 0:00; any title text other than the "no
					// track" label is cleared, which also makes later now-playing text be
					// suppressed while stopped.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;
				case Playing:
					// updatePlaybackUi resynchronises the seek bar and restarts the one-second
					// progress updates.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// While paused the current time blinks until another state stops it.
					if (blinker != null) {
						blinker.start();
					}
					break;
				}

				// The list is redrawn on every state change so the rows can reflect the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.nabil.cha3il.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra, in the same units as the seek bar, moves the bar and the
				// current time text; it is ignored while no seek bar is cached.
				if (seekBar != null) {
					// The current track position is reported
					int pos =
							intent.getIntExtra("com.dev.app.nabil.cha3il.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.dev.app.nabil.cha3il.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Get text, if any
				String nowPlaying = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the "no track" label.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					// Don't display metadata title if stopped and a current message exists (i.e. error message).
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				// Set text
				setTrackTitleText(nowPlaying);
			} else if ("com.dev.app.nabil.cha3il.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dev.app.nabil.cha3il.broadcast.ERROR".equals(action)) {
				// An error message replaces the title and stays until a later state or text change
				// overwrites it.
				String errorMessage = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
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
	 * Receiver class for managing communication with the PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dev.app.nabil.cha3il.Audio484711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old playlist; a service with no playlist also counts as current.
				boolean isCurrentPlaylist =
						audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.PlaybackMode shuffleMode = getPlaylistModePref();
				Playlist loaded = Audio484711_PlaylistManager.getLoadedPlaylist();
				// The loaded playlist takes the stored shuffle and repeat modes, is synced to the
				// service, bound to the list and saved again; a null result leaves everything as
				// it was.
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getPlaylistModePref());
					updateRepeatIndicator(getRepeatModePref());
					savePlaylist();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();
					// After a load the time starts blinking again if the service is paused on this
					// playlist, matching what onServiceConnected does.
					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.dev.app.nabil.cha3il.Audio484711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Fallback: Attempt to download
				expandPlaylist();
			} else if ("com.dev.app.nabil.cha3il.Audio484711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED except that nothing is saved here, since the expand
				// request asked the manager to save, and the refresh animation stops even when no
				// playlist came back.
				boolean isCurrentPlaylist =
						audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.PlaybackMode shuffleMode = getPlaylistModePref();
				Playlist expanded = Audio484711_PlaylistManager.getLoadedPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getPlaylistModePref());
					updateRepeatIndicator(getRepeatModePref());

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.dev.app.nabil.cha3il.Audio484711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dev.app.nabil.cha3il.Audio484711.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has a
				// visible effect, stopping the refresh animation.
				String message = intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS");
				if (message != null) {
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(message);
					switch (errorStatus) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/**
	 * Receiver class for managing communication with the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dev.app.nabil.cha3il.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Hand the new playlist to the audio service, keeping the current track
	 * selected if the service is playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// At both call sites the playlist field already holds newPlaylist, so the comparison below
		// is against the new list itself. When the service's list does not match it but has the
		// same identity, the current track carries over: the service's own index is used if it
		// still points to the playing item, otherwise the item is searched in the new list, first
		// as an item and then by URI.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int curIndex = serviceList.getCurrentIndex();
					if (curIndex == -1 ||
							!AudioItem.areSame(serviceList.getItem(curIndex),
									audioService.getCurrentItem())) {
						AudioItem curTrack = audioService.getCurrentItem();
						if (curTrack != null) {
							curIndex = newPlaylist.indexOf(curTrack);
							// Example: the service plays an item at index 4, but the reloaded list
							// holds it at index 6; indexOf returns 6 and the new list selects it.
							// If neither search finds it, the index stays -1 and no selection is
							// set.
							if (curIndex == -1) {
								curIndex = newPlaylist.indexOfUri(curTrack.uri);
							}
						} else {
							curIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(curIndex)) {
						newPlaylist.setCurrentIndex(curIndex);
					}
				}
				// The service's player state is copied whenever the service has a playlist, and
				// the new list is always handed over with startPosition cleared.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Builds "Title (Album, Artist, Year) URI", leaving out empty parts and their commas: title
	 * "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)". Without a title
	 * the URI alone is used, and the result is always wrapped in the listening_to string, even for
	 * a null item.
	 */
	private String describeNowPlaying(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {

				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				// Title followed by the available details in parentheses
				String title = itemTitle;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// Append the URI where it can be shared
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlaying = title;
			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlaying = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	private void ensureStorageThenSetRingtone(final int dataType, final int selection) {
		// The pending action and track are stored first, because the permission callbacks and the
		// rationale dialog only have these fields to know what to do after the user answers.
		pendingPermissionRequest = dataType;
		pendingPermissionTrack = selection;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, a confirmation dialog explains it
			// and OK requests the permission; otherwise it is requested directly. Either way
			// onRequestPermissionsResult continues the flow.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener storagePermListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio484711.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}

				};
				DialogInterface.OnCancelListener storageCancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}

				};
				showConfirmDialog(getString(R.string.file_save_permission_request), storagePermListener, storageCancelListener);
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						dataType);
			}
		} else {
			// With the permission already granted the sound is set at once and the pending values
			// are cleared.
			switch (dataType) {
			case REQUEST_SET_RINGTONE:
				setRingtoneForTrack(selection, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setRingtoneForTrack(selection, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				setRingtoneForTrack(selection, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	private boolean canWriteSettings() {
		// From API 23 writing system settings needs special access granted on a settings screen;
		// older versions always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void loadPlaylistFile(long maxAge) {
		Intent loadIntent;
		// The manager reads the saved playlist file subject to the maximum age and answers with
		// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver fall back to
		// expandPlaylist.
		loadIntent = new Intent("com.dev.app.nabil.cha3il.Audio484711.PlaylistManager.action.LOAD",
				null, this, Audio484711_PlaylistManager.class);
		loadIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME",
				"Audio484711_playlist.json");
		loadIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(loadIntent);
	}

	private boolean isPhoneAvailable() {
		TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, such as a device
		// with no cellular radio, returns false.
		return telMan == null ||
				telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

	}

	private void requestWriteSettingsThenSet(final int dataType, final int selection) {
		// OK opens the system write-settings screen for this package with request code
		// PERMISSION_SET_AUDIO_FILE, where onActivityResult resumes the flow; cancel or dismissal
		// clears the pending action.
		pendingPermissionRequest = dataType;
		pendingPermissionTrack = selection;
		DialogInterface.OnClickListener writeSettingsListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + "com.dev.app.nabil.cha3il"));
					startActivityForResult(intent, PERMISSION_SET_AUDIO_FILE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}

		};
		DialogInterface.OnCancelListener writeSettingsCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}

		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), writeSettingsListener, writeSettingsCancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Set the shuffle indicator image to the given mode.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int tintColor;
			// SHUFFLE keeps the current drawable and uses the primary tint; SEQUENTIAL sets the
			// shuffle icon and the dimmer secondary tint.
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tintColor = secondaryTint;
				break;
			case SHUFFLE:
				tintColor = primaryTint;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the playlist shuffle mode to the indicated preference.
	 */
	private void setShuffleMode(Playlist.PlaybackMode mode, String toastMessage) {
		// The local playlist is reshuffled every time shuffle is chosen. The service playlist is
		// shuffled only when there is no local playlist or hasSameTracks reports a different track
		// list, so a list already shuffled above is not shuffled a second time.
		if (playlist != null) {
			playlist.playbackMode = mode;
			if (mode == Playlist.PlaybackMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.playbackMode = mode;
			if (mode == Playlist.PlaybackMode.SHUFFLE && (playlist == null || !serviceList.hasSameTracks(playlist))) {
				// Shuffle the service playlist too if it is not the same.
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The mode is stored by enum name, which getPlaylistModePref reads back with
				// valueOf; commit writes synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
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

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int id;
		int tintColor;
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			// ONE_TRACK gets the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon
			// and differ only in tint, primary or secondary.
			switch (mode) {
			case ONE_TRACK:
				id = R.drawable.ic_repeat_one_black_24dp;
				tintColor = primaryTint;
				break;
			case ALL_TRACKS:
				id = R.drawable.ic_repeat_black_24dp;
				tintColor = primaryTint;
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				break;
			case OFF:
			default:
				id = R.drawable.ic_repeat_black_24dp;
				tintColor = secondaryTint;
				break;
			}
			iv.setImageDrawable(getResources().getDrawable(id));
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the playlist repeat mode to the indicated preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// The mode goes to the service, the local playlist, the indicator and the stored
		// preference, so all four agree afterwards.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRingtoneForTrack(int track, int ringtoneMode) {
		// Checks run in order, each ending with its own toast: external storage mounted, a
		// playlist, a valid track, not a live stream, and a telephony radio when the type is
		// ringtone. Only then are the item, the playlist folder and the type sent to
		// SetRingtoneService.
		if (!android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneMode))
					, Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem selected = playlist.isValidIndex(track) ?
						playlist.getItem(track) : null;
				if (selected != null) {
					// Live streams can't be set as sounds
					if (selected.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneMode))
								, Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && ringtoneMode == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_ITEM", selected);
						intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_TYPE", ringtoneMode);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void startRefreshAnimation() {
		// With the menu item present its action view is expanded and the recorded request cleared;
		// otherwise the request is recorded for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Set current playback time in format mm:ss
	 */
	private void setCurrentTimeText(String currentTime) {

		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	/**
	 * Set total time in format mm:ss
	 */
	private void setTotalTimeText(String totalTime) {

		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

	private void setTrackTitleText(String title) {
		// statusText is updated even when the view cannot be found; it is saved in the instance
		// state and consulted by the receivers and updatePlaybackUi.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Ask the playlist manager to expand the playlist and start the refresh animation.
	 */
	private void expandPlaylist() {
		// Before the EXPAND request, the manager's static slot gets a playlist with the path,
		// update mode and stored modes but no tracks; the manager then reads tracks from the four
		// resource arrays, saves the result, and broadcasts PLAYLIST_EXPANDED.
		Intent expandIntent = new Intent("com.dev.app.nabil.cha3il.Audio484711.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio484711_PlaylistManager.class);
		Playlist.PlaylistExpander builder =
			new Playlist.PlaylistExpander(this);
		builder.path = "Audio484711/playlist_916103_532887_484711";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.playbackMode = getPlaylistModePref();
		builder.repeatMode = getRepeatModePref();
		builder.ownerClassName = getClass().getName();
		Audio484711_PlaylistManager.setLoadedPlaylist(builder.build());

		expandIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio484711_track_files);
		expandIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio484711_track_titles);
		expandIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio484711_track_descriptions);
		expandIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio484711_track_types);
		expandIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME",
				"Audio484711_playlist.json");

		expandIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Runs the cache sync once both the playlist and the cache service are there; onStop ends it.
	 */
	private void startCacheSync() {
		// Called from refreshAdapter and from the cache service connection, so whichever supplies
		// the last missing piece starts the sync. cacheTask is cleared only in onStop, so the sync
		// runs at most once per start.
		if (cacheTask == null && playlist != null && audioCacheService != null) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Force the list view to reload its data.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return; // Not ready yet
		}
		// The first call creates the adapter; later calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			// Create and assign an adapter
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio484711));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		startCacheSync();

		if (playlist != null && audioService != null) {
			// An autoplay request plays only when the service is stopped, or paused on another
			// playlist, and is consumed either way; with no request the method returns before
			// autoPlayPending is touched.
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Play if stopped or if paused on another playlist.
				if (audioService.isStopped() ||
						audioService.isPaused() && !isCurrentPlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Play if stopped or if paused on another playlist.
				if (audioService.isStopped() ||
						audioService.isPaused() && !isCurrentPlaylist) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	private void savePlaybackState() {
		// Save the list position and playback state
		if (layoutManager != null) {
			// NO_POSITION, returned when no row is fully visible, is stored as 0. Unlike the mode
			// preferences, these values go to the activity's own preferences file.
			int curPos =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (curPos == RecyclerView.NO_POSITION) {
				curPos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor se = prefs.edit();
				if (se != null) {
					se.putInt("listIndex", curPos);
					if (playlist != null) {
						se.putString("playerState", playlist.playerState.name());
						se.putInt("currentTrack", playlist.getCurrentIndex());
					}
					se.commit();
				}
			}
		}
	}

	/**
	 * Get the shared activity state
	 */
	private SharedPreferences getPrefs() {
		// Shared file holding PLAYLIST_MODE and REPEAT_MODE, separate from the getPreferences file
		// that holds the list position.
		return getSharedPreferences("com.dev.app.nabil.cha3il.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Get the shuffle mode preference
	 */
	private Playlist.PlaybackMode getPlaylistModePref() {
		Playlist.PlaybackMode playlistMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {

			// valueOf throws if the stored name matches no PlaybackMode constant.
			playlistMode = Playlist.PlaybackMode.valueOf(preferences.getString(
					"PLAYLIST_MODE",
					Playlist.PlaybackMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.playbackMode;
			} else if (audioService != null) {
				playlistMode = audioService.getPlaybackMode();
			} else {
				playlistMode = Playlist.PlaybackMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Get the repeat mode preference
	 */
	private Playlist.RepeatMode getRepeatModePref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {

			// Like the shuffle preference, the stored text must be a RepeatMode constant name; OFF
			// is the default when nothing is stored.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.dev.app.nabil.cha3il.Audio484711.PlaylistManager.action.SAVE",
				null, this, Audio484711_PlaylistManager.class);
		saveIntent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME",
				"Audio484711_playlist.json");

		// The manager's static slot receives the current playlist, which may be null, before the
		// SAVE request, because the request carries only the file name.
		Audio484711_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(saveIntent);
	}

	/**
	 * Update UI controls based on current tracks and service state
	 */
	private void updatePlaybackUi() {
		// Setup (or reuse) the seekbar
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// With no service, or the service on another playlist, the controls reset to a
			// disabled bar, 0:00 times and the "no track" title.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// Update the title if not changing it
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					// Update the seek handler with current progress
					int position = audioService.getPosition();
					// A position or duration of -1 means unknown and is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();

					// Update the total time
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					// Is track playing?
					if (audioService.isPlaying()) {
						// If so, start updating the seekbar
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Allow a user to jump to any place in the track
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only respond when changed by user
						if (fromUser && audioService != null) {
							// Only seek if part of current play list
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				final boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * Last stream URI whose track info was shown.
	 */
	volatile String lastBadHtml;

	private boolean hasNewTrackInfo(String uri) {
		// The result is true when the given URI is non-null and differs from lastBadHtml; null
		// gives false.
		return uri != null && !uri.equals
				(this.lastBadHtml);
	}

	/**
	 * Report track info when ready to do so.
	 */
	void showTrackInfo(final AudioItem track, final StreamInfo info) {
		// Pending state is cleared immediately, while the dialog work is posted to the UI thread:
		// the progress dialog is removed, the trackInfo fields are filled, and dialog 2 is shown.
		pendingMetadataTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Audio484711.this.removeDialog(3);
					String metadata;
					// An empty result is recognised by identity with StreamInfo.empty(); it shows
					// the track title with no stream metadata.
					if (info == null || info ==
							StreamInfo.empty()) {
						Audio484711.this.trackInfoTitle =
								track.title;
						metadata = "";
					} else {
						String lf = System.getProperty("line" +
								".separator");
						// When the stream reports a song title it follows the track title after
						// two line separators, for example "Station", a blank line, then "Song".
						if (info.getSongTitle().length() > 0) {
							Audio484711.this.trackInfoTitle =
									track.title + lf + lf + info
											.getSongTitle();
						} else {
							Audio484711.this.trackInfoTitle =
									track.title;
						}
						// The metadata text has five lines: online or offline status (from a
						// non-zero status), current and unique listeners, peak, maximum and
						// bitrate.
						metadata = Audio484711.this.getString(info.status != 0 ? R.string
								.metadata_status_online : R.string.metadata_status_offline) + lf +
								Audio484711.this.getString(R.string.metadata_current_listeners, info
										.currentListeners, info.uniqueListeners) + lf +
								Audio484711.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lf +
								Audio484711.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lf +
								Audio484711.this.getString(R.string.metadata_bitrate, info.bitrate);
					}
					Audio484711.this.trackInfoShoutcast = metadata;
					// Artist, album and year are cleared so their sections are hidden, and the
					// description scroll starts at the top.
					Audio484711.this.trackInfoArtist = "";
					Audio484711.this.trackInfoAlbum = "";
					Audio484711.this.trackInfoYear = "";
					Audio484711.this.trackInfoDescription = track.description;
					Audio484711.this.trackInfoScrollY = 0;
					Audio484711.this.trackInfoShowing = true;
					Audio484711.this.showDialog(2);

					hasNewTrackInfo(track.uri);
				}
			});
		}
	}

	/**
	 * Play track and update UI controls based on selection
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			// Remember the selected track
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The track is read through the adapter; without an adapter or a service nothing plays.
		AudioItem nextTrack = adapter != null ? adapter.getItem(index) : null;
		if (nextTrack != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			i.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", index);
			startService(i);

			// Make sure we start with a fresh text display if service is
			// restarted.
			trackTitleView = null;

			// When not bound, the play intent itself is used to bind, and serviceConnection
			// refreshes the UI once connected; when bound, the UI is refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Returns true if the selected playlist is also the current playlist,
	 * otherwise false.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible: pause appears only while playing and the
		// service is on this playlist.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service instance comes from the binder's serviceRef.
			audioService = (AudioService) ((ServiceBinder) binder)
					.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			// A service paused on this playlist makes the current time blink again after
			// reconnecting.
			if (audioService != null &&
					isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// Only keep the service playlist if it has tracks
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// A pending autoplay request plays here if refreshAdapter could not yet, because
				// the service was not connected.
				if (autoPlayTrack >= 0) {
					// Restart playback at requested position
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Restart playback at first track
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getPlaylistModePref());
			updateRepeatIndicator(getRepeatModePref());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cache file is selected and then merged with this module's cache file before the
			// sync pass starts.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder)
					.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.mergeCache("Audio484711_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheStatus = null;
		}
	};

	/**
	 * Handler that blinks the 'track progress' TextView
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE :
						View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;
	/**
	 * Cache the CacheSyncTask to ensure we have a reference if we need to cancel
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Runnable that increases the audio progress bar
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Reposts itself every 1000 ms while the service plays, so the loop ends on pause,
			// stop, or when onStop clears seekBar. A position of -1 is passed to the bar, which
			// clamps it to its minimum, and the text shows 0:00.
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// Update the seekbar every second while playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
}
