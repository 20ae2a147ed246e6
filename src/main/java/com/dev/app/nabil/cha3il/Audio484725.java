/*
 * Runs one audio playlist screen. It lists tracks in a RecyclerView, controls playback through a
 * bound AudioService, and manages downloads through a bound AudioCacheService. It also lets a
 * track be set as a ringtone, notification or alarm sound. The playlist is either built at once
 * from resource arrays or requested from Audio484725_PlaylistManager, which answers by local
 * broadcast with a playlist that this class adopts and hands to the audio service. onStart binds
 * both services and registers the broadcast receivers; onStop saves the playlist, cancels the
 * cache sync, unbinds and unregisters in the reverse order. Shuffle and repeat modes live in
 * shared preferences and are copied into both the local and the playback playlist whenever they
 * change.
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
 * Serves as the click listener for every player button wired in onCreate. refreshList also passes
 * this activity to PlaylistAdapter as both its row-click listener and its context-menu listener,
 * so row taps and long presses land in onItemClick and onCreateItemContextMenu.
 */
public class Audio484725 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Holds the last vibrant swatch colour from onToolbarSwatchReady; it is written only when that
	 * colour is not -1.
	 */
	private int toolbarColor;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when showRefreshing ran before the refresh menu item existed; onCreateOptionsMenu
	 * replays the spinner from it, and it survives recreation through the saved instance state.
	 */
	private boolean startProgressPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set only
	 * for playlists the manager can expand.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that must be loaded or expanded through
	 * the playlist manager instead of being built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * The activity's playlist. It is replaced by the service's own instance when both describe the
	 * same list, so current indexes stay shared.
	 */
	private Playlist playlist;
	/**
	 * When set, track 0 is played once the list is refreshed or the service connects; onCreate
	 * clears it on every creation.
	 */
	private boolean pendingAutoPlay;
	/**
	 * The pending set-sound request: 1 is ringtone, 2 is notification sound and 3 is alarm sound,
	 * with -1 meaning none. It doubles as the runtime permission request code.
	 */
	private int pendingRequestType = -1;
	/**
	 * Playlist index of the row the pending set-sound request is for, or -1; it is kept across the
	 * settings screen and permission dialogs.
	 */
	private int pendingTrackIndex = -1;
	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceStarting marks a bind already
	 * requested, so onStart does not bind twice before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both tints are replaced by applyToolbarColors from onCreate onward; primaryColor tints the
	 * play, pause, skip buttons and time texts, secondaryColor the shuffle and repeat indicators.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Gate which context-menu entries onCreateItemContextMenu adds and which onContextItemSelected
	 * acts on; the share action flag drives the options menu.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Current phase of the paused-time blink; blinkController flips it on each run.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built the activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * The text last passed to setTrackTitle, even when no title view exists. Comparing it with the
	 * no_track string decides whether a stopped player may blank the title; it is saved and
	 * restored with the instance state.
	 */
	private String statusText;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
	 * to -1 once consumed.
	 */
	private int autoPlayTrack = -1;
	private static boolean enabled = true;
	/**
	 * Shared by every instance, because it is static; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	private AudioCacheApi pendingTask;
	/**
	 * -1 means the app name resource is not looked up yet; onCreate fills it.
	 */
	int appNameRes = -1;

	/**
	 * Turns audio service broadcasts into UI updates. It is registered in onStart and unregistered
	 * in onStop, so updates stop while the activity is hidden.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Don't want to receive callback messages in this activity if we're not playing the current stream. Ignore them.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.STATE");
				intent.getIntExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
				// valueOf throws an IllegalArgumentException for a name that is not a
				// PlaybackState, and a NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					case Stopped:
						// onStop nulls seekBar, so it is looked up again before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// A stopped player blanks the title, except when the title already shows
						// the no-track message.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// While paused, the current time blinks until stopTimeBlink runs on the
						// next play, prepare or stop.
						if (blinkController != null) {
							blinkController.start();
						}
						break;

					// A track being prepared shows the service's now-playing text and a zero
					// position; the pause button already shows so playback can be cancelled early.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					default:
						break;
				}
				// Each state change redraws the rows so the list reflects the service's current
				// track and state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.nabil.cha3il.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// refreshPlaybackUi sets from getDuration.
					int seekPosition = intent.getIntExtra("com.dev.app.nabil.cha3il.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dev.app.nabil.cha3il.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track string. A real text is still
				// replaced by an empty one while the service is stopped, unless no_track is what
				// is showing.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					// Clear the title while stopped unless it shows the no-track message
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.dev.app.nabil.cha3il.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes
			} else if ("com.dev.app.nabil.cha3il.broadcast.ERROR".equals(action)) {
				// Only a non-null error message replaces the title; otherwise the title stays as
				// it was.
				String errorString = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.ERROR_MESSAGE");
				if (errorString != null) {
					setTrackTitle(errorString);
				}
			}
		}
	}

	/**
	 * Receives the outcome broadcasts from SetRingtoneService. Both the success and the error
	 * branch take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the ringtone is set
			} else if ("com.dev.app.nabil.cha3il.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported here
			}
		}
	}

	/**
	 * Routes playlist manager replies to the handlers below. A PLAYLIST_SAVED broadcast matches
	 * the filter set up in onStart but reaches no branch, so it has no effect.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dev.app.nabil.cha3il.Audio484725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				onPlaylistLoaded(intent);
			} else if ("com.dev.app.nabil.cha3il.Audio484725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				onPlaylistNotLoaded(intent);
			} else if ("com.dev.app.nabil.cha3il.Audio484725.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				onPlaylistExpanded(intent);
			} else if ("com.dev.app.nabil.cha3il.Audio484725.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Among error statuses only ERROR_EXPANDING triggers a handler, which hides the
				// refresh spinner. valueOf throws if the status names no PlaylistStatus.
				String status = intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							onPlaylistErrorExpanding(intent);
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Its onReceive is empty, so any broadcast it gets has no effect.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio484725_activity_title);
	}

	/**
	 * Builds the event name from the type label; "Audio" lower-cased gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Negative positions, such as a row no longer bound to the adapter, are ignored. Any other
	 * position starts playback of that row through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		// Play the selected track
		playTrack(position);

		// Track an event for the playlist click
		String eventName = getEventName();
		String activityName = getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position;
	 * onContextItemSelected decodes both. Example: long-pressing row 4 with telephony adds group 1
	 * with item id 4. Group 6 (track info) is added only when the row has an item, group 1 only on
	 * telephony devices, and an invalid index adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}

		// Create context menu
		if (playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add menu items
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Request code 50 returns from the write-settings screen opened by
	 * requestWriteSettingsPermission. The result code is ignored; the permission is checked again.
	 * Granted, the saved request continues to the storage permission step; refused, the saved
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionWhenWriteSettingsPermitted(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches every player button by view id. Play, pause and stop do nothing until the audio
	 * service is connected.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the activity's playlist to the service and starts at its current
				// index, or index 0 with no playlist, from position zero.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
				startService(intent);
			} else {
				return;
			}
			// Track an event for the play button click
			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				return;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				return;
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist, the service moves to the previous track.
			// Otherwise only the local selection moves, and the list redraws to show it.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.next) {
			// Same split as previous: the service advances when it plays this playlist, otherwise
			// the local playlist advances with a MANUAL reason.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle, showing a toast with the new state.
			Playlist.PlaybackMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.PlaybackMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles repeat modes OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
			// new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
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
				default:
					break;
			}
		}
	}

	/**
	 * The item id is the row position set by onCreateItemContextMenu, and the group id picks the
	 * action. An id of -1 or an unknown group goes to the superclass. Every known group ends by
	 * reporting the item handled, even when its option is switched off or nothing happened.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				// Set Ringtone
				if (!showRingtoneOption) {
					break;
				}
				// Setting a system sound needs two permissions in turn: write settings first, then
				// external storage. Both paths record the request type and row so the chain can
				// resume after each dialog.
				if (canWriteSettings()) {
					requestStoragePermissionWhenWriteSettingsPermitted(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
				return true;
			case 2:
				// Set notification sound
				if (!showNotificationOption) {
					break;
				}
				if (canWriteSettings()) {
					requestStoragePermissionWhenWriteSettingsPermitted(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
				return true;
			case 3:
				// Set alarm sound
				if (!showAlarmOption) {
					break;
				}
				if (canWriteSettings()) {
					requestStoragePermissionWhenWriteSettingsPermitted(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
				return true;
			case 4:
				// Share
				if (!showShareOption) {
					break;
				}
				// The share text names the row's track. If it comes out empty, a text naming the
				// app is sent instead.
				Intent intent = null;
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null) {
						String nowPlaying = buildNowPlayingText(playlistItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
				break;
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null) {
						playlistItem.type.isLiveStream();
						pendingItem = playlistItem;
						showDialog(3);
					}
				}
				break;
			// Download then play, for downloadable items that are not live streams. A PLAY intent
			// for the service is built with the track index, playlist id, manager prefix and
			// title, plus a pending intent that reloads the playlist from its JSON file. It is
			// wrapped in a PendingIntent that the download fires when it finishes. IdGenerator
			// supplies distinct request codes so the PendingIntents do not match and replace one
			// another.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						String title = audioItem.title;

						Intent playIntent = new Intent("com.dev.app.nabil.cha3il.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_MANAGER_PREFIX",
								Audio484725_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dev.app.nabil.cha3il.extra.TITLE", title);
						}
						Intent loadPlaylistIntent = Audio484725_PlaylistManager.createLoadIntent(this, "Audio484725_playlist.json");
						PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
						playIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent != null) {
							// With the cache service bound, the download is requested directly.
							// Otherwise a DOWNLOAD intent carrying the same autoplay pending
							// intent starts the service.
							if (cacheService != null) {
								// Make a background request to download the file first, and queue the play intent after the file has downloaded
								cacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
							} else {
								// Create a download intent
								Intent downloadIntent = new Intent("com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// Track an event for the start caching context menu click
						String eventName = getEventName();
						String activityName = getActivityTitleForAnalytics();
					}
				}
				break;
			// Download only, without autoplay. It uses the bound cache service, or falls back to a
			// DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							// Create a download intent
							Intent downloadIntent = new Intent("com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break;
			// Cancelling needs the bound cache service; there is no intent fallback, so nothing
			// happens while it is unbound.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				// Play
				playTrack(position);
				String eventName = getEventName();
				String activityName = getActivityTitleForAnalytics();
				break;
			// Pause acts only when the service plays this playlist and the row is its current
			// track; pausing any other row does nothing.
			case 16:
				// Pause
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			// Stop follows the same rule as pause: only the service's current row of this playlist
			// can be stopped.
			case 17:
				// Stop
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// Reset rewinds the current track to zero when it is this row. It also clears the
			// stored progress for the row's URI when the cache service is bound. The list redraws
			// if either step ran.
			case 18:
				// Reset
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean handled = false;
					if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						handled = true;
					}

					// Erase the stored position of the item
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(position), 0);
						handled = true;
					}

					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the row's cached file, through the bound cache service or else through a
			// DELETE intent.
			case 19:
				// Delete the cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						} else {
							// Create a delete intent
							Intent deleteIntent = new Intent("com.dev.app.sample.cha3il.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Order matters here. Views are inflated and wired first, saved state is restored, and the
	 * launch intent is read before the playlist is built or requested, because refreshList
	 * consumes autoPlayTrack. The first layout is the last step and uses the theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean showingTrackInfo = false;
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Audio484725_activity_title);

		// Find the audio remote control if it exists
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The control bar is inflated from the stub when the layout has one. Giving the inflated
		// view NO_ID keeps the stub's own id off it.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				// Hide the stub if nothing was inflated
				stub.setVisibility(View.GONE);
			}
		}

		// Find the player buttons if they exist on a remote control
		if (playButton == null) {
			// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
			// their visibility; the other buttons only need this activity as their click listener.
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

		// Several methods use recyclerView without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the app name has not been looked up yet.
		if (appNameRes == -1) {
			appNameRes = AppUtils.getAppNameRes(this);
		}

		// Restores the track info dialog state. A saved pendingItem means a lookup was under way,
		// so the dialog counts as showing.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if we should automatically play a track
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// If Playlist Manager is currently active, fix the loaded / not loaded value so it doesn't get out of sync.
		if (!Audio484725_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio484725_track_types, R.array.Audio484725_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMilliSecs = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAgeMilliSecs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio484725/playlist_916103_532887_484725";
				expander = expander.fromResources(this, R.array.Audio484725_track_files, R.array.Audio484725_track_titles,
						R.array.Audio484725_track_descriptions, R.array.Audio484725_track_types);
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.playbackMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// Previous instance was used. Restore needed state in this instance.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio484725_track_types, R.array.Audio484725_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio484725_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}

		// Volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Do any ad setup necessary
		LinearLayout llAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAds(this, llAdView);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 means no popup colour yet, so colours come from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs: id 2 shows the track info view, and id 3 is the progress dialog shown while
	 * the info is fetched. Closing dialog 2 by OK or cancel clears showingTrackInfo, which
	 * onSaveInstanceState persists.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the loader and removes dialog 3, so the
				// next showDialog(3) creates it fresh and runs onPrepareDialog again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Stop loading the track info
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Cancels any running metadata loader and drops the service reference before the superclass
	 * tears down.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The share entry is kept as an action when sharing is on, otherwise removed. The refresh
	 * entry is kept only when needRefreshAction is set. Because showRefreshing may have run before
	 * this menu existed, a pending spinner is started once refreshMenuItem is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Inflate this activity's menu first
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// If sharing is off, don't show "Share" to the user
		if (showShareAction) {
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

		// Next process the refresh action
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshing();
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
		LinearLayout llAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAds(this, llAdView);
	}

	/**
	 * Share builds its text from the service's now-playing text and shareable URI. When the
	 * service has no track, it uses the playlist's selected item instead, and an empty result
	 * falls back to a text naming the app. Example: now-playing text "Song" on an item with a
	 * shareable URI gives the listening_to text for "Song", a space, then the URI.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.share:
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String playerText = audioService.getNowPlayingText();
					if (playerText != null && playerText.length() > 0 &&
							!playerText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, playerText);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += item2.uri;
					}
				} else {
					// Nothing seems to be playing but check anyway in case there was a playback error
					// and there may still be an active track selected.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem selectedItem = playlist.getCurrentItem();
						nowPlaying = buildNowPlayingText(selectedItem);
					}
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;

			// Preferences are saved before expanding, so the list position and current track
			// survive the reload.
			case R.id.refresh:
				// Save preferences prior to reloading the playlist
				savePreferences();

				// Reload the playlist
				expandPlaylist();
				String eventName = getEventName();
				String activityName = getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			// The shuffle entries leave handled false, so the superclass also receives them after
			// the mode changes.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
				handled = false;
				break;
			// The repeat entries count as handled only when a playlist exists; otherwise they go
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
					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
				handled = true;
				break;
			default:
				break;
		}

		// Items no case handled go to the superclass, whose result is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the list position, player state and current track on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save state for the current track
		savePreferences();
		retainingConfig = false;
	}

	/**
	 * For id 2, each optional section (artist, album, year, stream statistics, description) shows
	 * its heading, rule and text only when its value is non-empty. Otherwise all three are hidden,
	 * so a reused dialog never keeps values from the previous track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (!showingTrackInfo) {
				return;
			}
			if (trackInfoView == null) {
				return;
			}
			String trackTitleLabel = trackTitle;
			// A missing or empty title shows the track_has_no_title string.
			if (trackTitleLabel == null || trackTitleLabel.length() <= 0) {
				trackTitleLabel = getString(R.string.track_has_no_title);
			}
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackTitleLabel);
			}

			View view = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0) {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The saved scroll offset is applied in a posted runnable, after layout has
					// sized the description.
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
			} else {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// For id 3, the lookup matching the item's kind starts here; each loader reports
			// through a callback that ends in showTrackInfo.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams are queried by URL unless the URI equals lastBadHtml. In that case
				// an empty StreamInfo is shown without a new request.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						// A failed lookup's response is remembered so it isn't requested again
						UrlMetadataTask task = new UrlMetadataTask(new Audio484725_AudioSourceListener(this, item));
						infoTask = task;
						task.execute(item.uri);
						return;
					}
					// Just show a populated StreamInfo with no values
					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				pendingItem = item;
				TrackInfoListener callback = new Audio484725_TrackLoadCallback(this, item);

				// Assets are opened by file descriptor, with the playlist folder prefixed when
				// set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". An IOException
				// clears the lookup state and posts a runnable that handles the failure on the
				// handler.
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					infoTask = task;
					try {
						String filename = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}
						AssetFileDescriptor afd = getAssets().openFd(filename);
						task.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio484725_TrackLoadRunnable(this, item));
						}
					}
					return;
				}
				// Any other item is read as a stream from its URI.
				StreamMetadataTask task = new StreamMetadataTask(callback);
				infoTask = task;
				task.execute(item.uri);
			} else {
				// Just remove the popup dialog early, with its toast
				if (handler != null) {
					handler.post(new Audio484725_TrackInfoFailureRunnable(this));
				}
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the shuffle and repeat modes stored in preferences; OFF
	 * is the default when the mode is neither ONE_TRACK nor ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Iterate menu groups to find which ones need updating
		MenuItem groupItem = menu.findItem(R.id.shuffle_mode);
		if (groupItem != null) {
			SubMenu subMenu = groupItem.getSubMenu();
			if (subMenu != null) {
				int id = (getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				groupItem = subMenu.findItem(id);
				if (groupItem != null) {
					groupItem.setChecked(true);
				}
			}
		}
		groupItem = menu.findItem(R.id.repeat_mode);
		if (groupItem != null) {
			SubMenu subMenu = groupItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				groupItem = subMenu.findItem(id);
				if (groupItem != null) {
					groupItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the set-sound type from
	 * requestStoragePermissionWhenWriteSettingsPermitted, so 1, 2 and 3 map to ringtone,
	 * notification and alarm. A grant continues with the saved row. Pending state is cleared
	 * afterwards for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestType, String permissions[], int[] grantResults) {
		switch (requestType) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestType, permissions, grantResults);
			break;
		}

		// Reset saved state whether granted or denied
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When the activity returns from the background with an expandable playlist, it re-expands if
	 * the manager holds an expanded list. It reloads with a 24-hour maximum age if the manager
	 * holds a saved one.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Audio484725_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	/**
	 * Records that a configuration change is retaining state; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the keys that onCreate reads back. The dialog's scroll offset is captured only while
	 * the track info dialog is showing and its view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		boolean showingDialog = showingTrackInfo;
		outState.putBoolean("ShowingTrackInfo", showingDialog);

		if (showingTrackInfo && trackInfoView != null) {
			View descriptionScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (descriptionScrollView != null) {
				trackInfoScrollY = descriptionScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		boolean showingRefreshMessage = startProgressPending;
		outState.putBoolean("StartProgressWhenActionReady", showingRefreshMessage);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service only when no bind is bound or pending, and the cache service on
	 * every start. Each receiver is registered only when its field is null, and onStop nulls it,
	 * so receivers are never registered twice. The UI is refreshed last, from whatever service
	 * state is already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Load any player preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the service if it's not already bound
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.dev.app.nabil.cha3il.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Add receivers for Audio service messages
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED");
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.nabil.cha3il.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Add receiver for Playlist Manager messages
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.nabil.cha3il.Audio484725.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.nabil.cha3il.Audio484725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.nabil.cha3il.Audio484725.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.nabil.cha3il.Audio484725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.nabil.cha3il.Audio484725.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refresh UI
		refreshPlaybackUi();
	}

	/**
	 * Shows playback state only when the service plays this playlist. Otherwise the bar is
	 * disabled and the times, title and buttons reset to the idle no-track state. An unknown
	 * position or duration (-1) shows as "0:00". When the service is playing, the per-second
	 * progressUpdater is scheduled.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when no title view is cached, no
					// text was set, or the no-track message is showing, so a title from a
					// broadcast is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currentTime;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					String totalTime;
					int duration = audioService.getDuration();
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					} else {
						totalTime = "0:00";
					}
					setTotalTime(totalTime);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0); // Nothing to play
				}

				// Add listener to seekbar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Update player state
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				// Just remove highlighting on the playlist
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Copies the service position into the seek bar and time text, then reschedules itself after
	 * 1000 ms while the service keeps playing. It stops once playback stops, the service is gone,
	 * or onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					// Still playing, update seek bar position
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Supplies the audio_main layout for this screen.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving it, and cancels the cache
	 * sync. The audio service is unbound only when bound, while the cache service, bound on every
	 * start, is always unbound. The cached title and seek bar views are dropped so they are looked
	 * up again after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio484725_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind the service
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		unbindService(cacheConnection);

		// Remove receiver for Audio service messages
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Remove receiver for Playlist Manager messages
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear references to the track title and seek bar views
		trackTitleView = null;
		seekBar = null;

		hideRefreshing();
	}

	/**
	 * On connection the UI is redrawn from the service's state, and the time blinks again if this
	 * playlist is paused. The playlists are then reconciled. An empty service gets the activity's
	 * playlist; a service holding the same playlist replaces the activity's instance, so indexes
	 * are shared. Any pending auto play runs last, with autoPlayTrack taking precedence over
	 * pendingAutoPlay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// Restore blinking if paused
			if (audioService != null) {
				if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}

			// Sync the playlist up with the playback service
			if (playlist != null && audioService != null) {
				Playlist playbackPlaylist = audioService.getPlaylist();
				if (playbackPlaylist == null || playbackPlaylist.size() == 0) {
					// Nothing is loaded in playback yet, so load the current playlist into it
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					// Playback has a playlist loaded.
					if (playlist.isSameAs(playbackPlaylist)) {
						// Make sure the current indexes match
						playlist = playbackPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playbackPlaylist);
						}
					}
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Make sure shuffle / repeat settings are up to date
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at its current cache file and merges entries from the per-activity
	 * file. Then the sync starts, which needs both this service and the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			String cacheFilename = "audio_cache.dat";

			cacheService.setCurrent(cacheFilename);

			// Merge legacy cache
			cacheService.mergeCache("Audio484725_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// pendingTask is dropped along with the binding.
			cacheBound = false;

			pendingTask = null;
		}
	};

	/**
	 * Runs the cache sync once both the playlist and the cache service are there; onStop ends it.
	 */
	private void startCacheSync() {
		// Runs at most one sync at a time; refreshList and the cache connection both call this,
		// and whichever comes second sees both requirements met.
		if (cacheTask == null && playlist != null && cacheService != null) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Reconciles cache entries with the playlist and playback state on a background thread,
	 * reading the activity's fields directly. It reports whether any entry changed so the list
	 * redraws.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio484725 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				// With the audio service known, each entry is checked against the selected item as
				// well as the disk. selectedItem is the service's current item only when it plays
				// this playlist, otherwise an empty item.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem selectedItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean selected = item.isSameAs(selectedItem);
						if (activity.cacheService.hasEntry(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A pinned entry is unpinned when caching is disabled or its file is
							// gone. An unpinned DOWNLOADED entry is pinned when its file is
							// usable, and otherwise reset to NONE.
							if (cacheItem.pinned) {
								// Forget the cached file if it may not be kept or no longer exists
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setPinned(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setPinned(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued entries start downloading when auto download is on, but only
							// for downloadable items that are not live streams. Entries still
							// marked playing or streaming but no longer selected become STOPPED.
							if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !selected)) {
								// No longer being played
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The selected item is marked STREAMING or PLAYING while the service
						// plays, and PAUSED while it is paused; a stopped service leaves its
						// status as is.
						if (isCurrentPlaylist && selected) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service, only the pinned and downloaded reconciliation
					// above runs; playback-related states are left untouched.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						if (activity.cacheService.hasEntry(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.pinned) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setPinned(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setPinned(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws the list only when the sync was not cancelled and
		 * changed an entry.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				// Update the adapter to reflect real state saved
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Also forces the time visible, because the blink may have stopped on its invisible phase.
	 */
	private void stopTimeBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Selects the index locally, then starts it only if the adapter has an item there and the
	 * service is known. The service receives the playlist, a zero start position and autoresume
	 * off before the PLAY intent. The cached title view is dropped so the next title update looks
	 * it up again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Get the canonical item at index, not any copy of the item
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// When the service is not bound, the same play intent is used to bind again; otherwise
			// the UI is redrawn at once.
			if (!serviceBound) {
				// Bind the service in case it was shutdown and restarted
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Refresh the playback UI in case the service was already bound
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml, the URI remembered for a failed
	 * lookup; a null URI gives false.
	 */
	private boolean isNewHtml(String newHtml) {
		return (newHtml != null && !newHtml.equals(lastBadHtml));
	}

	// Whether a cached file with the given name exists on disk
	private boolean cachedFileExists(String filename) {
		// Null or empty names, or an unbound cache service, give false without touching the disk.
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getCachePath(filename)).exists();
	}

	/**
	 * The playing flag counts only when the service plays this playlist, so another playlist's
	 * playback shows play here. Exactly one of play and pause is visible when both buttons exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Ensure that this device supports telephony for ringtones
	private boolean hasTelephony() {
		// A null telephony manager is treated as telephony being present.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Writes to the activity's own preferences file. listIndex is the first fully visible row, or
	 * 0 when none is fully visible. The player state and current track are stored only when a
	 * playlist exists. commit writes synchronously.
	 */
	private void savePreferences() {
		if (layoutManager == null) {
			return;
		}

		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItem == -1) {
			firstVisibleItem = 0;
		}
		// A per-activity file. refreshList reads listIndex back from it.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItem);

				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Hands the manager a playlist with path, modes and owner set but no tracks, then asks it to
	 * expand the resource arrays into it and save the result to the JSON file. The reply comes as
	 * PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dev.app.nabil.cha3il.Audio484725.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio484725_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio484725/playlist_916103_532887_484725";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.playbackMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist local = expander.build();
		Audio484725_PlaylistManager.setCurrentPlaylist(local);

		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILES_RES_ID", R.array.Audio484725_track_files);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio484725_track_titles);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio484725_track_descriptions);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio484725_track_types);

		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484725_playlist.json");
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshing();
	}

	/**
	 * Asks the manager for the saved playlist no older than the given age. It replies
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes onPlaylistNotLoaded expand from
	 * resources.
	 */
	private void loadPlaylist(long maxAgeInMillisecs) {
		Intent intent = new Intent("com.dev.app.nabil.cha3il.Audio484725.PlaylistManager.action.LOAD", null, this,
				Audio484725_PlaylistManager.class);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484725_playlist.json");
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
		startService(intent);
	}

	/**
	 * The manager saves whatever playlist is set as current, so it is set before the SAVE intent
	 * is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dev.app.nabil.cha3il.Audio484725.PlaylistManager.action.SAVE", null, this,
				Audio484725_PlaylistManager.class);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484725_playlist.json");

		Audio484725_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * autoSync is computed before the playlist field changes: it holds when the service has no
	 * playlist or plays the one this activity had. The loaded playlist takes the stored modes.
	 * When the service's playlist does not match it but is the same list, the service's current
	 * item is located in the loaded list, first by item and then by URI. Example: the playing item
	 * at index 3 before and index 5 now gives index 5. The loaded list then takes the service's
	 * state and replaces the service's playlist.
	 */
	private void onPlaylistLoaded(Intent intent) {
		boolean autoSync = audioService != null
				&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

		Playlist.RepeatMode repeatMode = getRepeatMode();
		Playlist.PlaybackMode shuffleMode = getShuffleMode();
		Playlist loadedPlaylist = Audio484725_PlaylistManager.getCurrentPlaylist();
		if (loadedPlaylist != null) {
			playlist = loadedPlaylist;

			playlist.repeatMode = repeatMode;
			playlist.playbackMode = shuffleMode;

			// Set playback playlist to match current playing item if the current playlist is playing
			if (audioService != null && loadedPlaylist != null) {
				Playlist playbackPlaylist = audioService.getPlaylist();
				boolean matched = true;
				// With no playlist in the service, matched stays true and the loaded playlist is
				// still handed to it.
				if (playbackPlaylist != null) {
					Playlist.checkState();
					if (!playbackPlaylist.matches(playlist)) {
						// See if the loaded playlist matches the playback playlist enough to substitute it
						matched = playbackPlaylist.isSameAs(loadedPlaylist);
						if (matched) {
							int currentIndex = playbackPlaylist.getCurrentIndex();
							if (currentIndex == -1
									|| !AudioItem.areSame(playbackPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
								// Current item doesn't match. See if the current item exists in the loaded playlist. Select it if so.
								AudioItem currentItem = audioService.getCurrentItem();
								if (currentItem != null) {
									currentIndex = loadedPlaylist.indexOf(currentItem);
									if (currentIndex == -1) {
										// Look the current item up by its uri
										currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
									}
								} else {
									currentIndex = -1;
								}
							}

							// Restore the current index if possible
							if (loadedPlaylist.isValidIndex(currentIndex)) {
								loadedPlaylist.setCurrentIndex(currentIndex);
							}
						}
					}
					if (matched) {
						loadedPlaylist.playerState = audioService.getState();
					}
				}

				if (matched) {
					audioService.setPlaylist(loadedPlaylist);
					audioService.startPosition = 0;
				}
			}
			refreshList();
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			// The adopted playlist is saved straight back, so the file matches the modes and index
			// set above.
			savePlaylist();
			if (autoSync) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
			}
			refreshPlaybackUi();

			// Restore blink if paused
			if (audioService != null) {
				if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}
		}
	}

	/**
	 * A missing or too-old saved playlist triggers an expansion from the resource arrays.
	 */
	private void onPlaylistNotLoaded(Intent intent) {
		// Load playlist first time application is launched, or data is cleared
		expandPlaylist();
	}

	/**
	 * Adopts an expanded playlist with the same matching as onPlaylistLoaded. It does not save,
	 * because the EXPAND request already asked the manager to save. It does not redraw playback.
	 * The spinner is hidden even when no playlist arrived.
	 */
	private void onPlaylistExpanded(Intent intent) {
		boolean autoSync = audioService != null
				&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

		Playlist.RepeatMode repeatMode = getRepeatMode();
		Playlist.PlaybackMode shuffleMode = getShuffleMode();
		Playlist loadedPlaylist = Audio484725_PlaylistManager.getCurrentPlaylist();
		if (loadedPlaylist != null) {
			playlist = loadedPlaylist;

			playlist.repeatMode = repeatMode;
			playlist.playbackMode = shuffleMode;

			// Set playback playlist to match current playing item if the current playlist is playing
			if (audioService != null && loadedPlaylist != null) {
				Playlist playbackPlaylist = audioService.getPlaylist();
				boolean matched = true;
				if (playbackPlaylist != null) {
					Playlist.checkState();
					if (!playbackPlaylist.matches(playlist)) {
						// See if the loaded playlist matches the playback playlist enough to substitute it
						matched = playbackPlaylist.isSameAs(loadedPlaylist);
						if (matched) {
							int currentIndex = playbackPlaylist.getCurrentIndex();
							if (currentIndex == -1
									|| !AudioItem.areSame(playbackPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
								// Current item doesn't match. See if the current item exists in the loaded playlist. Select it if so.
								AudioItem currentItem = audioService.getCurrentItem();
								if (currentItem != null) {
									currentIndex = loadedPlaylist.indexOf(currentItem);
									if (currentIndex == -1) {
										// Look the current item up by its uri
										currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
									}
								} else {
									currentIndex = -1;
								}
							}

							// Restore the current index if possible
							if (loadedPlaylist.isValidIndex(currentIndex)) {
								loadedPlaylist.setCurrentIndex(currentIndex);
							}
						}
					}
					if (matched) {
						loadedPlaylist.playerState = audioService.getState();
					}
				}

				if (matched) {
					audioService.setPlaylist(loadedPlaylist);
					audioService.startPosition = 0;
				}
			}
			refreshList();
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			if (autoSync) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
			}
		}
		hideRefreshing();
	}

	/**
	 * An expansion error only hides the spinner, leaving the current list on screen.
	 */
	private void onPlaylistErrorExpanding(Intent intent) {
		hideRefreshing();
	}

	/**
	 * Creates the adapter on the first call and later swaps its playlist, then scrolls to the
	 * saved listIndex and starts the cache sync. Auto play starts a track only if the service is
	 * stopped, or paused on a different playlist. autoPlayTrack is consumed whether it plays or
	 * not, and pendingAutoPlay plays track 0 under the same rule.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio484725));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int firstVisibleItem = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
		startCacheSync();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!pendingAutoPlay) {
				return;
			} else {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Expanding the refresh item's action view shows the progress. Without the item yet,
	 * startProgressPending records the request for onCreateOptionsMenu.
	 */
	private void showRefreshing() {
		// Defer the progress display until the refresh menu item exists
		boolean pending = true;

		if (refreshMenuItem != null) {
			pending = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressPending = pending;
	}

	/**
	 * Collapses the refresh progress and clears any deferred request.
	 */
	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws on a stored name that is not a
	 * mode. The playlist, service and SEQUENTIAL fallbacks apply only when getPrefs yields null.
	 */
	private Playlist.PlaybackMode getShuffleMode() {
		Playlist.PlaybackMode returnValue = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			returnValue = Playlist.PlaybackMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name()));
		}

		if (returnValue == null) {
			if (playlist != null) {
				returnValue = playlist.playbackMode;
			} else if (audioService != null) {
				returnValue = audioService.getPlaybackMode();
			} else {
				returnValue = Playlist.PlaybackMode.SEQUENTIAL;
			}
		}
		return returnValue;
	}

	/**
	 * Reads REPEAT_MODE with OFF as default, using the same fallback chain as getShuffleMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode returnValue = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			returnValue = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (returnValue == null) {
			if (playlist != null) {
				returnValue = playlist.repeatMode;
			} else if (audioService != null) {
				returnValue = audioService.getRepeatMode();
			} else {
				returnValue = Playlist.RepeatMode.OFF;
			}
		}
		return returnValue;
	}

	/**
	 * A named file holding the shuffle and repeat modes, kept apart from the activity's own
	 * preferences file that holds list position and track.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dev.app.nabil.cha3il.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the local playlist and reshuffles it when switching to SHUFFLE. The
	 * service's playlist gets the mode too. It is reshuffled only when there is no local playlist
	 * or hasSameTracks reports false, so a shared track list is not shuffled a second time. The
	 * mode is then stored, and the toast shows only for non-empty text.
	 */
	private void setShuffleMode(Playlist.PlaybackMode newMode, String toastText) {
		// Save the new mode in the playlists and the preferences
		if (playlist != null) {
			playlist.playbackMode = newMode;
			if (newMode == Playlist.PlaybackMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.playbackMode = newMode;
			if (newMode == Playlist.PlaybackMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameTracks(playlist) : true)) {
				audioPlaylist.shuffle();
			}
		}

		updateShuffleIcon(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", newMode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sequential shows the shuffle icon in the secondary tint and shuffle in the primary tint; any
	 * other mode takes the sequential look.
	 */
	private void updateShuffleIcon(Playlist.PlaybackMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int colorFilter;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = secondaryColor;
					break;

				case SHUFFLE:
					colorFilter = primaryColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service first, then the local playlist, the icon and the stored preference; the
	 * toast shows only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
		// Save the new mode in the audio service, the playlist and the preferences
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", newMode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF uses the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon, and
	 * ALL_TRACKS the plain icon, the last two in the primary tint. For ALL_TRACKS the theme colour
	 * filter set first is replaced by the primaryColor filter applied after the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int colorFilter;

			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = secondaryColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = primaryColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorFilter = primaryColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The single test for whether the service's playlist is this activity's playlist. Broadcast
	 * handling, button states, seeking and list redraws all depend on it, and it is false while
	 * either side is null.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Reuses one Toast, so rapid mode changes replace the text instead of queuing several toasts.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Called by the metadata loaders with their result. It clears the lookup state at once and
	 * does the UI work in a runnable posted to the handler. That runnable removes the progress
	 * dialog, fills the fields onPrepareDialog reads and shows dialog 2.
	 */
	void showTrackInfo(AudioItem trackItem, final StreamInfo info) {
		infoTask = null;
		pendingItem = null;
		final AudioItem item = trackItem;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Only a real StreamInfo, not the shared empty one compared by identity, adds
					// the song title and the listener and bitrate lines. Example: item title
					// "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
					if (info != null && info != StreamInfo.empty()) {
						String sep = System.getProperty("line.separator");
						trackTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle()
								: item.title;
						trackShoutcast = new StringBuilder()
								.append(getString(info.status != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline))
								.append(sep)
								.append(getString(R.string.metadata_current_listeners, info.currentListeners,
										info.uniqueListeners))
								.append(sep)
								.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
								.append(sep)
								.append(getString(R.string.metadata_max_listeners, info.maxListeners))
								.append(sep)
								.append(getString(R.string.metadata_bitrate, info.bitrate))
								.toString();
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					// Stream lookups give no artist, album or year, so those sections are emptied
					// and hidden; the description comes from the playlist item.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Records the request, then needs external storage permission. If it is missing, a rationale
	 * dialog precedes the system request, or the request is made directly. Either way the request
	 * code is the request type, which onRequestPermissionsResult maps back. If it is already
	 * granted, the sound is set at once and the pending state cleared.
	 */
	private void requestStoragePermissionWhenWriteSettingsPermitted(int requestType, int trackIndex) {
		// Save the information about which track was clicked in the context menu while we
		// wait for the user to accept or decline the dialog, and then any subsequent ask
		// permission dialog.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				final String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The confirm dialog passes the same listener for OK and Cancel, so
							// this switch tells them apart by which button was pressed.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio484725.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;

							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, onOk, onCancel);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			switch (requestType) {
				case 1:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Reset saved state since we've handled them
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Below API 23 there is no separate write-settings grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Records the request and explains why write-settings access is needed. OK opens the system
	 * screen for this package with request code 50, which onActivityResult handles; Cancel or
	 * dismissal drops the request.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		// Save the information about which track was clicked in the context menu while we
		// wait for the user to accept or decline the dialog, and then any subsequent ask
		// permission dialog.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		// Show an explanation to the user *asynchronously* -- don't block
		// this thread waiting for the user's response! After the user
		// sees the explanation, open the write settings screen.
		final String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dev.app.nabil.cha3il"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, onOk, onCancel);
	}

	/**
	 * One listener serves both buttons, so each caller's listener must switch on which. Back or an
	 * outside tap calls onCancel instead.
	 */
	private void showConfirmDialog(String messageString,
			DialogInterface.OnClickListener onOk,
			DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageString)
				.setPositiveButton(android.R.string.ok, onOk).setNegativeButton(android.R.string.cancel, onOk).setOnCancelListener(onCancel)
				.create().show();
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid item, not a live stream, and
	 * telephony when a ringtone is asked for. The first failure shows a toast and stops.
	 * SetRingtoneService then receives the item, the playlist folder and the sound type, and
	 * reports back by broadcast.
	 */
	private void startSetRingtone(int index, int ringtoneType) {
		// Avoid trying to set the ringtone if external storage is not mounted
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			// Tell the user they can't set a ringtone, notification sound or alarm sound
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Set the ringtone or alert sound asynchronously
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for
	 * anything else; every caller here passes one of those three.
	 */
	private String getTypeLabel(int ringtoneType) {
		int labelID;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelID = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelID = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelID = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelID);
	}

	/**
	 * Builds the shared "listening to" text. A titled item adds whichever of artist, album and
	 * year are non-empty in brackets, then the URI when it is shareable. Example: title "Song",
	 * artist "A", album "B" gives "Song (A, B)". An untitled item uses its URI, and a null item an
	 * empty title.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String cleanTitle = "";
		if (item == null) {
			return getString(R.string.listening_to, cleanTitle);
		}

		String title = item.title;
		if (title == null || title.length() == 0) {
			// If no name, see if there's a url
			String url = item.uri;
			if (url != null && url.length() > 0) {
				cleanTitle = item.uri;
			} else {
				// Finally just use an empty string
				cleanTitle = "";
			}
		} else {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);

			if (hasArtist || hasAlbum || hasYear) {
				StringBuilder sb = new StringBuilder(title);
				sb.append(" (");
				if (hasArtist) {
					sb.append(artist);

					if (hasAlbum) {
						sb.append(", ");
						sb.append(album);
					}
					if (hasYear) {
						sb.append(", ");
						sb.append(year);
					}
				} else if (hasAlbum) {
					sb.append(album);
					if (hasYear) {
						sb.append(", ");
						sb.append(year);
					}
				} else if (hasYear) {
					sb.append(year);
				}
				sb.append(")");
				title = sb.toString();
			}

			if (item.hasShareableUri()) {
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri; // Append url
			}
			cleanTitle = title;
		}
		return getString(R.string.listening_to, cleanTitle);
	}

	/**
	 * The view is looked up once and cached; onStop keeps this reference, unlike trackTitleView
	 * and seekBar.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Looked up once and cached in totalTimeView; nothing happens when the layout has no
	 * total-time view.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * statusText is updated before the view lookup, so the text survives when no title view exists
	 * yet, and onSaveInstanceState keeps it.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Parent activity class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Delegates to the static reachability helper that all instances share.
	 */
	@Override
	protected boolean isParentReachable() {
		return Audio484725.parentReachability.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * A vibrant colour other than -1 paints the music control bar; the popup colour always goes to
	 * applyToolbarColors, which treats -1 as absent.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int popupColor) {
		// Set vibrant color on media controls
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// Change color of player controls to match popup color
		applyToolbarColors(popupColor);
	}

	/**
	 * The primary colour comes from the popup colour, or else from the toolbar theme's primary text
	 * colour. The secondary colour is the toolbar theme's secondary text colour and tints the
	 * shuffle and repeat indicators.
	 */
	private void applyToolbarColors(int popupColor) {
		// With no popup colour, the primary tint comes from the toolbar theme's primary text
		// colour. If the theme attribute resolves to 0, primaryColor keeps its earlier value.
		if (popupColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				popupColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				primaryColor = popupColor;
			}
		} else {
			primaryColor = popupColor;
		}
		// secondaryColor equals primaryColor unless the toolbar theme supplies a secondary text
		// colour.
		secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	// Blinks the current time while playback is paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		// Each run flips the current time between visible and invisible; nothing happens until the
		// time view has been looked up.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * The track info dialog view, created by onCreateDialog for id 2 and searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description, saved while the dialog shows and reapplied after layout;
	 * showTrackInfo resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2: showTrackInfo and the loader callbacks set them, onPrepareDialog
	 * displays them, and they are saved across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being fetched. It is non-null only while dialog 3 is working, and a
	 * restored value makes onCreate treat the dialog as showing.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata loader, cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoLoader infoTask;
	/**
	 * The URI remembered by isNewHtml checks; volatile, so a value written on one thread is
	 * visible on others. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog should be showing; onPrepareDialog fills the dialog only
	 * when it is set.
	 */
	boolean showingTrackInfo;
}
