/*
 * Runs an audio playlist screen. It gets a Playlist in one of two ways: built directly from
 * resource arrays, or through Audio484721_PlaylistManager service intents whose results come back
 * as local broadcasts. It binds to AudioService for playback and to AudioCacheService for download
 * state, and copies service state into a seek bar, play/pause buttons, time labels and a title.
 * Commands go out as startService intents carrying action strings and extras, and state comes back
 * through LocalBroadcastManager receivers registered in onStart and unregistered in onStop. The
 * activity and the service may hold separate Playlist objects; isSameAs decides whether the
 * service is playing this screen's list, and service broadcasts are ignored when it is not.
 * Shuffle and repeat modes are kept in a shared preferences file and reapplied to every newly
 * loaded playlist.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

//
// Audio playlist activity.
//
public class Audio484721
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
				   PlaylistAdapter.ContextMenuListener {
	// Context menu groups
	//
	private static final int RINGTONE_GROUP_BASE =        1;
	/**
	 * Each constant is a ContextMenu group id, and the item id of every entry is the row position,
	 * so onContextItemSelected reads the action from the group and the track from the item id. The
	 * ringtone, notification and alarm values also serve as pendingType and as runtime permission
	 * request codes, so they must stay distinct from the write-settings request code 50.
	 */
	private static final int NOTIFICATION_GROUP_BASE =    2;
	private static final int ALARM_GROUP_BASE =           3;
	private static final int SHARE_GROUP_BASE =           4;
	private static final int TRACK_INFO_GROUP_BASE =      6;
	private static final int DOWNLOAD_GROUP_BASE =       11;
	private static final int DOWNLOADONLY_GROUP_BASE =   12;
	private static final int CANCEL_DOWNLOAD_GROUP_BASE = 13;
	private static final int PLAY_GROUP_BASE =           14;
	private static final int STREAM_GROUP_BASE =         15;
	private static final int PAUSE_GROUP_BASE =          16;
	private static final int STOP_GROUP_BASE =           17;
	private static final int REPLAY_GROUP_BASE =         18;
	private static final int DELETE_GROUP_BASE =         19;

	// Dialogs
	//
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds the matching dialog
	 * once and onPrepareDialog fills it each time it is shown.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	private static boolean controlsEnabled = true;

	// Analytics
	//
	private static String getAnalyticsEventName() { return "Audio".toLowerCase() + "_event"; }
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio484721_activity_title); }

	// Main view parameters
	//
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isDetailActivity() { return false; }

	// Toolbar and navigation
	//
	private static AndromoActivity.ParentReachability parentChecker =
			new AndromoActivity.ParentReachability();
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	// Flag config-related transitions
	//
	private boolean resumedFromConfig;
	/**
	 * Set when the framework retains state across a configuration change; onPause resets it to
	 * false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		resumedFromConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Main layout
	//
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	// Service
	//
	private AudioService audioService;
	/**
	 * serviceBound is true from onServiceConnected until unbinding. serviceBinding marks a
	 * bindService call that is still pending, so onStart does not bind twice. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Cache service
	//
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheApi pendingCache;
	/**
	 * Because only onStop resets this to null, the field stays set after the task completes, and
	 * the cache sync runs at most once per start/stop cycle.
	 */
	private PlaylistCacheTask cacheTask;

	// Broadcasts
	//
	private LocalBroadcastManager broadcastManager;

	// Current playlist and tracks
	//
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Carry a ringtone-type context action (one of the group constants) and its playlist position
	 * across the write-settings screen and the permission dialogs; -1 in either means nothing is
	 * pending.
	 */
	private int pendingType = -1, pendingIndex = -1;
	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dev.app.nabil.cha3il.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * Created and registered in onStart, then unregistered and set back to null in onStop; null
	 * means it is not registered.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Handles results from the playlist manager service. A loaded or expanded playlist replaces
	 * this screen's list and is handed to the service. When no saved playlist is found, expansion
	 * from resources starts. Errors are handled according to their status extra.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.nabil.cha3il.Audio484721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check if the user started playback while the playlist was
				// being loaded.
				//
				boolean keepService = true;
				// keepService stays true only when the service is bound and either has no playlist
				// or is playing the list this screen held before the replacement. Because it is
				// false when audioService is null, it also guards the audioService calls further
				// down.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					keepService = false;
				}

				// Modes are read from preferences, so the persisted choices override whatever the
				// loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackMode shuffleMode = getShuffleMode();

				// The manager keeps its result in a static slot; a null result leaves the current
				// list and views untouched.
				Playlist p = Audio484721_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;

					// Make sure we have the latest repeat/shuffle modes
					//
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = shuffleMode;

					// Runs before the view refresh, so the loaded list's current index and player
					// state already match the service when the adapter redraws.
					syncServicePlaylist(playlist);

					// Now we can use the new playlist contents.
					//
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save it again to make sure all contents of the playlist
					// are updated for anything we changed above
					//
					savePlaylist();

					// Repeats the handover and resets startPosition; it is reached only when
					// keepService held, so audioService is non-null here.
					if (keepService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Refresh UI in case any settings have changed
					//
					refreshPlaybackUi();

					// A paused player gets its time label blinking again, because
					// refreshPlaybackUi does not start the blinker.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
				return;
			}
			if ("com.dev.app.nabil.cha3il.Audio484721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Create the default playlist and populate it with items
				//
				expandPlaylist();
				return;
			}
			// Same handover as the loaded case, but without a save here, because the expand
			// request already asks the manager to save afterwards. The refresh spinner is stopped
			// even when no playlist came back.
			if ("com.dev.app.nabil.cha3il.Audio484721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check if the user started playback while the playlist was
				// being expanded.
				//
				boolean keepService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					keepService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackMode shuffleMode = getShuffleMode();

				Playlist p = Audio484721_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;

					// Make sure we have the latest repeat/shuffle modes
					//
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Now we can use the new playlist contents.
					//
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (keepService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
				return;
			}
			// Only the ERROR action passes this test; a SAVED broadcast does nothing. The STATUS
			// extra must name a PlaylistStatus constant, since valueOf throws for any other name.
			if (!"com.dev.app.nabil.cha3il.Audio484721.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dev.app.nabil.cha3il.Audio484721.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra(
						"com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus pls = PlaylistStatus.valueOf(status);
					switch (pls) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							// Keep using the playlist we already have.
							//
							break;

						case ERROR_EXPANDING:
							// Stop the refresh icon since we have no
							// playlist now.
							//
							stopRefreshAnimation();
							return;

						default:
							return;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistManagerReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Copies playback broadcasts from the service into the controls. Every action is dropped
	 * unless the service's playlist isSameAs this screen's, so playback started from another
	 * screen never changes this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				// This notification is for another playlist
				//
				return;
			}
			if ("com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf throws if the STATE extra is null or is not a PlaybackState name, so
				// every state change the service sends must carry it.
				String state = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.STATE");
				intent.getIntExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the new title at once and passes true to updatePlayPauseButtons,
				// so the pause button appears before audio starts; progress and the time label
				// reset to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();

					// Set a new progress bar
					//
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// seekBar can be null after onStop cleared it, so it is looked up again. Any title
				// other than the no-track text is then blanked.
				case Stopped:
					// Reset the progress bar
					//
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");

					updatePlayPauseButtons(false);
					stopTimeBlink();

					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// refreshPlaybackUi also restarts the one-second progressUpdater loop.
				case Playing:
					refreshPlaybackUi();

					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (timeBlinker != null) {
						timeBlinker.start();
					}
					break;

				default:
					break;
				}

				// Refresh display to show current track in the list
				//
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// A missing position extra counts as 0; the value drives both the bar and the time
			// label.
			if ("com.dev.app.nabil.cha3il.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra(
							"com.dev.app.nabil.cha3il.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				return;
			}
			if ("com.dev.app.nabil.cha3il.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.dev.app.nabil.cha3il.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// If the player is back in "stopped" mode but an error
					// message is showing, then keep showing the message.
					//
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					// Empty playlist
					//
					nowPlayingText = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingText);
				return;
			}
			// TRACK_CHANGED is delivered but causes no change here. An ERROR carrying a message
			// replaces the title, and the NOW_PLAYING_TEXT_CHANGED handling above then keeps that
			// message visible while the player is stopped.
			if (!"com.dev.app.nabil.cha3il.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dev.app.nabil.cha3il.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"com.dev.app.nabil.cha3il.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;

	// Service starting and stopping
	//
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Update UI from service state
			//
			refreshPlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						// Use the service's copy of the playlist
						//
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// autoPlayTrack comes from the launching intent's AutoPlayTrack extra and takes
				// priority over autoPlayFirst. Both are cleared so that a later reconnect does not
				// start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * The order matters: setCurrent selects the shared cache file, mergeCache folds the
	 * per-activity file into it, and only then does startCacheSync check the playlist against the
	 * merged entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			// Main cache
			//
			audioCacheService.setCurrent("audio_cache.dat");

			// Import old, per-activity cache
			//
			audioCacheService.mergeCache("Audio484721_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingCache = null;
		}
	};

	// Time blinking
	//
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	/**
	 * Copy of the text last written to the title view. The receivers compare it with the no-track
	 * string to decide whether an error message may be overwritten, and it survives recreation
	 * through the saved instance state.
	 */
	private String statusText;
	/**
	 * Each tick shows or hides the current-time label and then flips timeVisible, which makes the
	 * label blink. It is started on the Paused state and stopped by stopTimeBlink.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	private boolean timeVisible = false;
	/**
	 * Forces the label visible after stopping, since the blinker may stop during an invisible
	 * phase; does nothing until currentTimeView has been looked up.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Progress bar
	//
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Same lazy pattern as the other setters: the view is looked up once, and the text is dropped
	 * silently if the layout has no such id.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	/**
	 * statusText is updated even when the view is missing, so later comparisons see the intended
	 * title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller passes true and
	 * the service is on this screen's playlist. For example, playing=true while another screen's
	 * list plays leaves play visible and pause gone.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playerPlaying = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playerPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playerPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	// The app label's string resource
	//
	int appNameRes = -1;
	private int toolbarColor;
	/**
	 * normalColor paints active controls and tintColor paints the inactive shuffle and repeat
	 * states; both start equal until applyThemeColors derives them.
	 */
	private int normalColor = 0xdfffffff, tintColor = 0xdfffffff;
	/**
	 * A color of -1 means no explicit foreground. normalColor then becomes the toolbar theme's
	 * primary text color, or keeps its previous value when the theme attribute is missing.
	 * tintColor is then derived as the theme's secondary text color relative to normalColor. This
	 * is called with -1 from onCreate and again with the swatch color from onToolbarSwatchReady.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			// The theme has no specified color, so use the toolbar
			// theme's color for the controls.
			//
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
				normalColor = color;
			}
		} else {
			normalColor = color;
		}

		tintColor = normalColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), normalColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(normalColor);
		}

		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(normalColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(normalColor);
		}
	}

	// Context menu settings
	//
	private boolean  ringtoneEnabled = true,
					 notificationEnabled = true, alarmEnabled = true,
					 shareEnabled = true;

	// Load settings
	//
	private boolean  shareAction = true,
					 playlistExpandable,
					 needRefresh,
					 refreshSpinning;
	/**
	 * autoPlayFirst asks for track 0 to play once both the service and the playlist are ready;
	 * autoPlayTrack asks for a specific index, where -1 means none.
	 */
	private boolean  autoPlayFirst;
	private int      autoPlayTrack = -1;
	/**
	 * Null while the menu is not built or when refresh was removed from it. startRefreshAnimation
	 * then records the request in refreshSpinning, and onCreateOptionsMenu starts the spin later.
	 */
	private MenuItem refreshItem;

	// Track info dialog
	//
	private View trackInfoView;
	/**
	 * Track info dialog content is held in fields so it can be written to and read back from the
	 * saved instance state.
	 */
	int  trackInfoScrollY;
	String trackInfoTitle,
				trackInfoAlbum, trackInfoArtist, trackInfoYear,
				trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose metadata is being fetched. When it is restored as non-null, onCreate treats
	 * track info as pending and loads the playlist with a zero cache age.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata fetch; it is cancelled by the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoLoader metadataTask;
	/**
	 * isNewHtml compares an item's uri with this value to choose between fetching stream metadata
	 * and showing the stream dialog with empty info; it is declared volatile for visibility across
	 * threads.
	 */
	volatile String lastHtml;
	boolean showingTrackInfo;

	// Handler for the UI thread
	//
	private final Handler handler = new Handler();

	// Toast for status messages
	//
	private Toast toast = null;

	// Orientation change
	//
	private int displayRotation = -1;

	/**
	 * Inflates the controls stub, connects the buttons, and restores dialog and refresh state. It
	 * then picks how to get the playlist. If the manager service is already loading, it waits for
	 * its broadcast. If the track list is expandable, it requests a load from the saved file, and
	 * expansion follows on PLAYLIST_NOT_LOADED. Otherwise it builds the list synchronously from
	 * resource arrays. Services are bound in onStart, not here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		//
		setToolbarTitle(R.string.Audio484721_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its layout file instead of taking an
			// id from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				// If it doesn't inflate, then don't make it visible so
				// that we don't take up space.
				//
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Initialize and bind player UI controls
		//
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton b = (ImageButton)findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		// setHasFixedSize lets the list skip re-measuring its own size when the adapter content
		// changes.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 is the unset marker, so the app name is looked up only once.
		if (appNameRes == -1) {
			appNameRes = AppUtils.getAppNameRes(this);
		}

		// Restore saved state
		//
		boolean shouldGetTrackInfo;
		// shouldGetTrackInfo becomes true if the dialog was open or a fetch was in progress when
		// state was saved.
		if (savedInstanceState != null) {
			shouldGetTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = shouldGetTrackInfo;
			this.lastHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				shouldGetTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			// refreshSpinning restores a spinner request that was still waiting for the menu item.
			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			shouldGetTrackInfo = false;
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayFirst = false;

		// Load the playlist
		//
		if (!Audio484721_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio484721_track_types,
					R.array.Audio484721_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Use no cache age when restoring track info so the
				// playlist comes up right away.
				//
				loadPlaylist(!this.showingTrackInfo && !shouldGetTrackInfo ? 86400000L : 0L); // 24 hours
			} else {
				// Create the default playlist
				//
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// In this branch the list is complete right away, with automatic update mode and
				// the persisted shuffle and repeat modes, so no manager broadcast is needed.
				expander.path = "Audio484721/playlist_916103_532887_484721";
				Playlist.PlaylistExpander filled = expander.fromResources(this,
						R.array.Audio484721_track_files,
						R.array.Audio484721_track_titles,
						R.array.Audio484721_track_descriptions,
						R.array.Audio484721_track_types);
				filled.updateMode = Playlist.UpdateMode.AUTOMATIC;
				filled.playbackMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.ownerClassName = this.getClass().getName();
				this.playlist = filled.build();
				refreshPlaylistView();
			}
		} else {
			// Without saved state, the expandable flag is computed here; with saved state it was
			// restored above.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio484721_track_types,
						R.array.Audio484721_track_files);
			}

			// Shows the spinner for an expansion already in progress; PLAYLIST_EXPANDED or
			// ERROR_EXPANDING stops it.
			if (Audio484721_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Init ads
		//
		AdHelper.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the current display rotation so that we can detect a change
		//
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Colors come from the theme first; onToolbarSwatchReady may override them later.
		applyThemeColors(-1);
	}

	/**
	 * Binds both services, registers the three local receivers, and only then refreshes the UI.
	 * Each receiver is created only while its field is null, and onStop sets the fields back to
	 * null, so each is registered once per start.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// The bind uses the START action with player type 0 and BIND_AUTO_CREATE, so the service
		// is created if needed. serviceBinding blocks a second bind while the first is pending.
		// The cache service below is bound on every start and unbound on every stop, so those two
		// calls must stay paired.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.dev.app.nabil.cha3il.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register for notifications before showing the user something.
		//
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED");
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

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dev.app.nabil.cha3il.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dev.app.nabil.cha3il.Audio484721.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dev.app.nabil.cha3il.Audio484721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dev.app.nabil.cha3il.Audio484721.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dev.app.nabil.cha3il.Audio484721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dev.app.nabil.cha3il.Audio484721.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * When the activity comes back from the background, an expandable playlist is refreshed
	 * according to the manager's last status. EXPANDED runs expansion again, and SAVED reloads
	 * from the file with the 24-hour cache age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio484721_PlaylistManager.getStatus(this);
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
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Stores the scroll position, which refreshPlaylistView reads back as listIndex, along with
	 * the list's player state and current index.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		resumedFromConfig = false;
	}

	// Save state
	//
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		if (this.trackInfoItem != null) {
			savedState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		savedState.putString("LastBad7Html", this.lastHtml);
		savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedState.putString("TrackInfoYear", this.trackInfoYear);
		savedState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		savedState.putBoolean("NeedRefreshAction", this.needRefresh);
		savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedState.putString("StatusText", this.statusText);
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
	 * the cache task, unbinds both services, unregisters the receivers and drops the cached title
	 * view and seek bar.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if it came from the server, so that next time
		// we can start up faster.
		//
		if (playlistExpandable && !Audio484721_PlaylistManager.isSaving(this)) {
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
		unbindService(cacheConnection);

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

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	// Clean up tasks
	//
	@Override
	protected void onDestroy() {
		// Cancels the fetch and lets it be interrupted, and drops audioService so no later
		// callback uses the old reference.
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If the permission is now granted, the pending ringtone action continues with the storage
		// check; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A backgroundColor of -1 means there is no swatch color, and the controls background is left
	 * unchanged. The foreground color goes through applyThemeColors, where -1 means falling back
	 * to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	// Updates the cache status of the playlist items in the background.
	//
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's fields
		 * directly from the background thread.
		 */
		Audio484721 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = this.activity.playlist;
			boolean modified = false;
			if (list != null && this.activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadQueuedItems = CacheSettings.isAutoDownloadEnabled();
				// With a bound player the playing state is also reconciled; without one, only pins
				// and download states are checked.
				if (this.activity.audioService != null) {
					boolean playlistPlaying = list.isSameAs(this.activity.audioService.getPlaylist());

					// If this playlist isn't playing, compare against an
					// empty item.
					//
					AudioItem currentTrack = playlistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = list.size();
					modified = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String uriString = item.uri;
							boolean playlistTrack = item.isSameAs(currentTrack);

							if (this.activity.audioCacheService.hasEntry(uriString)) {
								CacheItem entry = this.activity.audioCacheService.getCacheItem(uriString);
								if (entry.pinned) {
									// Unpin the entry if the cached file is missing
									//
									if (!(cacheEnabled && this.activity.cacheFileExists(entry.fileName))) {
										this.activity.audioCacheService.setPinned(uriString, false);
										modified = true;
									}
								} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									// Pin the downloaded file if it is really there,
									// otherwise reset its download state.
									//
									if (cacheEnabled && this.activity.cacheFileExists(entry.fileName)) {
										this.activity.audioCacheService.setPinned(uriString, true);
									} else {
										this.activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
									}
									modified = true;
								}

								CacheItem.CacheState state = entry.state;
								// Example: with auto-download on, an entry in QUEUED state for a
								// downloadable, non-live item gets a new download request. A
								// PLAYING or STREAMING entry that is not the service's current
								// track becomes STOPPED.
								if (downloadQueuedItems && state == CacheItem.CacheState.QUEUED) {
									// Restart queued downloads, but don't try to
									// download live streams.
									//
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playlistPlaying || !playlistTrack)) {
									this.activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// The current track of a list being played gets PLAYING, STREAMING
							// when the service streams, or PAUSED. A current track that is neither
							// playing nor paused is skipped by continue and keeps its state.
							if (playlistPlaying && playlistTrack) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										service = this.activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = this.activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									service = this.activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uriString, newState);
								modified = true;
							}
						}
					}
				} else {
					// Make sure any cached items with pins set are actually available.
					//
					int listSize = list.size();
					modified = false;
					// Cases: pinned with the file present stays as is; pinned with the file
					// missing is unpinned. DOWNLOADED with the file present is pinned; DOWNLOADED
					// with the file missing resets to NONE. Any other state is skipped. Only the
					// changing cases reach modified = true.
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String uriString = item.uri;
							if (this.activity.audioCacheService.hasEntry(uriString)) {
								CacheItem entry = this.activity.audioCacheService.getCacheItem(uriString);
								if (entry.pinned) {
									if (cacheEnabled && this.activity.cacheFileExists(entry.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setPinned(uriString, false);
								} else {
									if (entry.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && this.activity.cacheFileExists(entry.fileName)) {
										this.activity.audioCacheService.setPinned(uriString, true);
									} else {
										this.activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService cache = this.activity.audioCacheService;
			}
			// Cancellation between items ends the loop early and returns whatever modified had
			// collected so far.
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Redraws only when the scan changed something and the task was not cancelled.
			if (!isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Returns false for a null or empty name or when the cache service is not bound, so callers
	 * treat such entries as missing. Otherwise the name is resolved through getCachePath and
	 * checked on disk.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	// Player controls
	//
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands this screen's list to the service and starts it at the list's current index,
		// so pressing play switches the service over from another screen's list. If the service is
		// not bound, play, pause and stop do nothing.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return;
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
				return;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				return;
			}
		} else if (id == R.id.prev) {
			// If this list is playing, the service changes tracks. Otherwise only the list's
			// current index moves and the rows redraw, so the next play starts from there.
			// isCurrentPlaylistPlaying ensures audioService is non-null.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				// If a track is already playing, then let the service
				// go to the next one.
				//
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, announcing each step
			// with a toast.
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;

				default:
					return;
			}
		}
	}

	/**
	 * Runs the cache task once both the playlist and the cache service are there; onStop ends it.
	 */
	private void startCacheSync() {
		// Called from both refreshPlaylistView and the cache connection, since either the playlist
		// or the binding may arrive last.
		if (cacheTask == null && playlist != null && audioCacheService != null) {
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	// Refresh the display
	//
	private void refreshPlaylistView() {
		// Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the
		// listIndex saved by savePlaybackState.
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(
					new PlaylistAdapter(
							this, this, this, this.playlist,
							R.layout.audio_list_row_audio484721));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int i = settings.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(i);
			}
		}
		startCacheSync();

		// Auto-play starts only when the service is stopped, or paused on a different list, so a
		// track already playing or paused here is not restarted. autoPlayTrack is cleared after
		// one attempt, and autoPlayFirst is cleared whenever this block runs past its early
		// return.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				// Automatically start playing the requested track.
				//
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayFirst) {
					return;
				}
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
			}
			this.autoPlayFirst = false;
		}
	}

	// Menus
	//
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareAction set, share stays as an always-visible action with its icon; otherwise
		// it is removed.
		if (shareAction) {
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

		// refreshItem is captured only for an expandable playlist (needRefresh); a spin requested
		// before the menu existed starts here.
		if (needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set shuffle mode
		//
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entries that match the persisted modes each time the menu opens, so
		// changes made with the control buttons also show here.
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem s = submenu.findItem(
						this.getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);
				if (s != null) {
					s.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = this.getRepeatMode();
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
				MenuItem s = submenu.findItem(id);
				if (s != null) {
					s.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Items not handled here go to the superclass. The shuffle items apply the mode but report
		// themselves unhandled, so the superclass also receives them.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;

		// Saves scroll and playback state, then forces a fresh expansion from resources. The
		// spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		// The share text prefers the service's now-playing title plus the current item's shareable
		// uri. Without a service track, it uses the screen's current item through buildTrackTitle.
		// If the text is still empty, a listening-to line naming the app is used.
		case R.id.share: {
			String shareText = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				String title = this.audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem streamItem = this.audioService.getCurrentItem();
				if (streamItem != null && streamItem.hasShareableUri()) {
					if (shareText.length() > 0) { shareText += " "; }

					shareText += streamItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildTrackTitle(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameRes));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
			}

		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass()));
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		if (!handled) {
			// If we didn't handle it, let someone else.
			//
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	// Context menu for a playlist item
	//
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position, which onContextItemSelected uses as the
		// playlist index, and the group id selects the action. Ringtone is offered only when
		// isPhoneCapable holds, and nothing is added for an invalid position.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_GROUP_BASE, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && isPhoneCapable()) {
				menu.add(RINGTONE_GROUP_BASE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(NOTIFICATION_GROUP_BASE, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(ALARM_GROUP_BASE, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(SHARE_GROUP_BASE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An item id of -1 is not a row position, so such items go straight to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Stores the item and opens the progress dialog; onPrepareDialog for that dialog starts
		// the metadata fetch.
		if (groupId == TRACK_INFO_GROUP_BASE) {
			if (this.playlist != null) {
				AudioItem trackItem = this.playlist.getItem(index);
				if (trackItem != null) {
					trackItem.type.isLiveStream();
					this.trackInfoItem = trackItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}

		Intent shareIntent = null;
		switch (groupId) {
		// Permission flow in three steps: write-settings first, through the system screen and
		// resumed in onActivityResult; then storage; then setAsRingtone. pendingType and
		// pendingIndex carry the choice through each step. Notification and alarm below follow the
		// same flow.
		case RINGTONE_GROUP_BASE:
			if (this.ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(RINGTONE_GROUP_BASE, index);
					return true;
				}
				requestWriteSettingsPermission(RINGTONE_GROUP_BASE, index);
				return true;
			}
			break;

		case NOTIFICATION_GROUP_BASE:
			if (this.notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(NOTIFICATION_GROUP_BASE, index);
					return true;
				}
				requestWriteSettingsPermission(NOTIFICATION_GROUP_BASE, index);
				return true;
			}
			break;

		case ALARM_GROUP_BASE:
			if (this.alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(ALARM_GROUP_BASE, index);
					return true;
				}
				requestWriteSettingsPermission(ALARM_GROUP_BASE, index);
				return true;
			}
			break;

		case SHARE_GROUP_BASE:
			if (this.shareEnabled) {
				if (this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(index);
					if (trackItem != null) {
						String title = buildTrackTitle(trackItem);
						if (title.length() == 0) {
							title = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameRes));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, title);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;

		// Download-and-play. It builds a PendingIntent that starts AudioService with PLAY for this
		// index and playlist id, together with a nested PendingIntent that reloads the playlist
		// from its file. It then asks the cache service to download the track and fire that
		// intent, directly when bound and through a service intent otherwise. Each PendingIntent
		// gets its own IdGenerator request code, so it does not replace an earlier one.
		case DOWNLOAD_GROUP_BASE:
			if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(index);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist list = this.playlist;
					String title = track.title;

					// Intent to play the track once it is downloaded
					//
					Intent autoPlayIntent = new Intent("com.dev.app.nabil.cha3il.audio.action.PLAY",
							null, this, AudioService.class);
					autoPlayIntent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", index);
					autoPlayIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
					if (list != null) {
						autoPlayIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_ID", list.id);
					}
					autoPlayIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_MANAGER_PREFIX",
							Audio484721_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						autoPlayIntent.putExtra("com.dev.app.nabil.cha3il.extra.TITLE", title);
					}
					Intent loadPlaylistIntent =
							Audio484721_PlaylistManager.createLoadIntent(this, "Audio484721_playlist.json");
					autoPlayIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
					PendingIntent autoPlayPendingIntent =
							PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
					if (autoPlayPendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(track.uri, false, true, autoPlayPendingIntent);
						} else {
							Intent intent = new Intent(
									"com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", track.uri);
							intent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY", true);
							intent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					Toast.makeText(this,
							R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;

		// Plain download with no auto-play, again directly when the cache service is bound and
		// through a service intent otherwise; live streams and non-downloadable items are skipped.
		case DOWNLOADONLY_GROUP_BASE:
			if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(index);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(track.uri);
						return true;
					}
					Intent intent = new Intent(
							"com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", track.uri);
					intent.putExtra("com.dev.app.sample.cha3il.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			break;

		// Needs a bound cache service; otherwise it falls through to the final return true without
		// acting.
		case CANCEL_DOWNLOAD_GROUP_BASE:
			if (this.playlist != null && audioCacheService != null) {
				AudioItem track = this.playlist.getItem(index);
				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
					return true;
				}
			}
			break;

		// Play and stream both go through playTrack, which leaves the choice of player to the
		// service.
		case PLAY_GROUP_BASE:
		case STREAM_GROUP_BASE:
			playTrack(index);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause and stop act only when the row is the current track of the list the service is
		// playing; otherwise the selection is consumed with no effect.
		case PAUSE_GROUP_BASE:
			if (audioService != null && this.playlist != null
					&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
				return true;
			}
			break;

		case STOP_GROUP_BASE:
			if (audioService != null && this.playlist != null
					&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				return true;
			}
			break;

		// On the current track of the list being played, it seeks to 0 and clears the track's
		// saved cache progress. On any other row, only the saved progress is cleared. Either way
		// the rows then redraw.
		case REPLAY_GROUP_BASE:
			if (audioService != null && this.playlist != null) {
				boolean reset = false;
				if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);

					// Reset the cached position
					//
					if (this.audioCacheService != null) {
						this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
					}
					reset = true;
				} else if (this.audioCacheService != null) {
					this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
					reset = true;
				}
				if (reset) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;

		case DELETE_GROUP_BASE:
			if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(index);
				if (track != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(track.uri);
						return true;
					}
					Intent intent = new Intent(
							"com.dev.app.sample.cha3il.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dev.app.sample.cha3il.extra.FROM_URI", track.uri);
					startService(intent);
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Groups that break out without acting still report the item as consumed.
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
		// Intentionally does nothing.
	}

	// Restore the repeat mode from preferences
	//
	private Playlist.RepeatMode getRepeatMode() {
		// Preferences take priority. valueOf never returns null and throws on a stored name that
		// is not a constant, so the playlist and service fallbacks apply only when getPrefs
		// returns null.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	// Restore the shuffle mode from preferences
	//
	private Playlist.PlaybackMode getShuffleMode() {
		// Same precedence as getRepeatMode, with SEQUENTIAL as the final default.
		Playlist.PlaybackMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.PlaybackMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				return this.playlist.playbackMode;
			}
			if (this.audioService != null) {
				return this.audioService.getPlaybackMode();
			}
			mode = Playlist.PlaybackMode.SEQUENTIAL;
		}

		return mode;
	}

	private void updateShuffleIndicator(Playlist.PlaybackMode mode) {
		// SEQUENTIAL shows the plain shuffle icon in tintColor. SHUFFLE keeps the current drawable
		// and switches it to normalColor.
		ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = tintColor;
				break;

			case SHUFFLE:
				color = normalColor;
				break;

			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Set the shuffle mode
	//
	private void setShuffleMode(Playlist.PlaybackMode mode, String msg) {
		// Writes both playlists, which may be separate objects, and persists PLAYLIST_MODE with
		// commit(). commit writes synchronously, so the next getShuffleMode reads the new value.
		if (this.playlist != null) {
			this.playlist.playbackMode = mode;

			// Create the random order now so that it stays the same even if
			// the user selects a different track
			//
			if (mode == Playlist.PlaybackMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.playbackMode = mode;

			// If the shuffle order isn't shared with the activity's
			// playlist, then compute the order for the service here.
			//
			if (mode == Playlist.PlaybackMode.SHUFFLE &&
					(this.playlist != null ? !servicePlaylist.hasSameTracks(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain icon and
		// differ by color: tintColor for OFF and normalColor for ALL_TRACKS.
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			int color;
			switch (mode) {
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				break;

			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = normalColor;
				break;

			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = normalColor;
				break;

			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		// The service gets the mode through its setter, while the playlist field is written
		// directly. The preference is committed so the next playlist load applies it.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void showToast(String msg) {
		// Reuses one Toast, so quick mode toggles replace the message instead of queueing several.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	// Details for what is playing
	//
	private String buildTrackTitle(AudioItem track) {
		// Builds "title (artist, album, year)" with missing parts skipped, appends a shareable
		// uri, and wraps the result in the listening_to string. Examples: title T, artist A and
		// year Y give "T (A, Y)"; title T with only album B gives "T (B)"; with no title, the uri
		// is used alone. With no track, the wrapped text is empty.
		String title = "";
		if (track != null) {
			String trackName = track.title;
			if (trackName != null && trackName.length() > 0) {
				String trackArtist = track.artist;
				String trackAlbum = track.album;
				String trackYear = track.year;

				boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasTrackYear = trackYear != null && trackYear.length() > 0;
				if (hasTrackArtist || hasTrackAlbum || hasTrackYear) {
					String details = trackName + " (";

					if (hasTrackArtist) {
						details += trackArtist;
						if (hasTrackAlbum) {
							details += ", " + trackAlbum;
						}
						if (hasTrackYear) {
							details += ", " + trackYear;
						}
					} else if (!hasTrackAlbum) {
						if (hasTrackYear) {
							details += trackYear;
						}
					} else {
						details += trackAlbum;
						if (hasTrackYear) {
							details += ", " + trackYear;
						}
					}

					trackName = details + ")";
				}

				if (track.hasShareableUri()) {
					title = (trackName.length() > 0 ? trackName + " " : trackName) + track.uri;
				} else {
					title = trackName;
				}
			} else {
				String trackFilePath = track.uri;
				if (trackFilePath != null && trackFilePath.length() > 0) {
					title = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	// Playing a track from the list
	//
	private void playTrack(int index) {
		// Moves the list's current index first, so the selection changes even without a service.
		// Playback starts only when the adapter has an item at the index and the service is bound.
		// When serviceBound is false, the same intent is used to bind again, and
		// onServiceConnected then refreshes the UI.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			this.trackTitleView = null;

			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			this.refreshPlaybackUi();
		}
	}

	// Menu clicks
	//
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions carry no row and are ignored.
		if (position < 0) { return; }

		this.playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private SharedPreferences getPrefs() {
		// The mode preferences live in this named file, while the scroll position and playback
		// state use the activity-private getPreferences file.
		return this.getSharedPreferences("com.dev.app.nabil.cha3il.AudioActivity",
				Context.MODE_PRIVATE);
	}

	// Save the list position and playback status
	//
	private void savePlaybackState() {
		// Records the first fully visible row (0 when there is none), plus the list's player state
		// and current index, and commits synchronously.
		if (this.layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == -1) { i = 0; }

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// Does not check the playback state: it is true whenever the service's list isSameAs this
		// screen's list, playing or not.
		return this.audioService != null &&
				this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M, WRITE_SETTINGS is not a runtime permission, so it counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// Update the player controls from the service state
	//
	private void refreshPlaybackUi() {
		// Always looks up the seek bar again. When the service has this list and a track, the bar
		// gets the duration as its max and the current position, the title is filled if missing or
		// showing the no-track text, and the one-second updater starts if playing. A new listener
		// then forwards user drags to seekTo. Otherwise every control resets to the no-track state
		// and the list redraws.
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				this.seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					String time;
					if (pos != -1) {
						this.seekBar.setProgress(pos);
						time = TimeFormatter.format(pos);
					} else {
						this.seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek; setProgress calls from the updater and the
						// receivers arrive with fromUser false.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	// Bring the service's playlist in line with the newly loaded one
	//
	private void syncServicePlaylist(Playlist loadedList) {
		// Copies the service's player state onto the loaded list and, in the non-matching case
		// below, aligns its current index with the service's track. The loaded list then replaces
		// the service's list, also when the service had none; the early return is the only path
		// that skips the handover.
		if (audioService != null && loadedList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				// When the service's list does not match this screen's list, it must at least be
				// the same list (by isSameAs) as the loaded one; otherwise return without
				// handing the loaded list to the service.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(loadedList)) {
						return;
					}
					int currentTrack = serviceList.getCurrentIndex();
					// The index is recomputed when the service list has none or its item there is
					// not the service's current item. Example: the service's current item X sits
					// at index 5 of the loaded list, so index 5 becomes current. If X is found
					// only by uri, that index is used. If X is not found, -1 fails isValidIndex
					// and the index is left unchanged.
					if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
						// Find the currently-playing track in the new playlist.
						//
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							currentTrack = loadedList.indexOf(track);
							if (currentTrack == -1) {
								currentTrack = loadedList.indexOfUri(track.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (loadedList.isValidIndex(currentTrack)) {
						loadedList.setCurrentIndex(currentTrack);
					}
				}
				loadedList.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Stores the pending action, then asks the user. OK opens the system write-settings screen for
	 * this package with request code 50, which onActivityResult answers. Cancel or dismissal
	 * clears the pending action.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						return;

					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dev.app.nabil.cha3il"));
						startActivityForResult(intent, 50);
						return;
					}

					default:
						pendingType = -1;
						pendingIndex = -1;
						return;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * Last step of the ringtone flow. Without storage permission, it shows a rationale dialog or
	 * requests the permission directly, using the action type as the request code so
	 * onRequestPermissionsResult can map the answer back; pendingIndex stays set for that
	 * callback. With permission, it sets the sound at once and clears the pending action.
	 */
	private void requestStoragePermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								return;

							case DialogInterface.BUTTON_POSITIVE:
								// onRequestPermissionsResult handles the response
								ActivityCompat.requestPermissions(Audio484721.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								return;

							default:
								pendingType = -1;
								pendingIndex = -1;
								return;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						};

				showPermissionDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			return;
		}

		switch (type) {
			case RINGTONE_GROUP_BASE:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case NOTIFICATION_GROUP_BASE:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ALARM_GROUP_BASE:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Request codes 1, 2 and 3 are the ringtone, notification and alarm group ids, and a grant
		// applies that sound to pendingIndex. The pending action is cleared whatever the answer,
		// and a denial does nothing further.
		switch (requestCode) {
			case RINGTONE_GROUP_BASE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_GROUP_BASE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_GROUP_BASE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener that tells them apart by whichButton; a dismissal such
		// as back goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private boolean isPhoneCapable() {
		// A missing telephony service counts as capable; only a reported PHONE_TYPE_NONE means no
		// phone.
		TelephonyManager tmanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tmanager == null || tmanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void loadPlaylist(long maxCacheAgeMillis) {
		// Sends the file name and maximum cache age to the manager; the result arrives as
		// PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
		Intent intent = new Intent("com.dev.app.nabil.cha3il.Audio484721.PlaylistManager.action.LOAD",
				null, this, Audio484721_PlaylistManager.class);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484721_playlist.json");
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		// The playlist travels through the manager's static current-playlist slot, which is set
		// before the intent starts, not inside the intent.
		Intent intent = new Intent("com.dev.app.nabil.cha3il.Audio484721.PlaylistManager.action.SAVE",
				null, this, Audio484721_PlaylistManager.class);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484721_playlist.json");
		Audio484721_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// Seeds the manager's static slot with an expander-built list carrying this screen's path,
		// modes and owner class. It then sends the resource array ids to fill that list, and
		// SAVE_AFTER_EXPANDING makes the manager also write the file. The spinner starts at once
		// and the broadcast receiver stops it.
		Intent intent = new Intent("com.dev.app.nabil.cha3il.Audio484721.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio484721_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio484721/playlist_916103_532887_484721";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.playbackMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Audio484721_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio484721_track_files);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio484721_track_titles);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio484721_track_descriptions);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio484721_track_types);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484721_playlist.json");
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		boolean spinning;
		// Expanding the action view shows the spinner. While the item is missing, refreshSpinning
		// records the request, which onCreateOptionsMenu and onSaveInstanceState carry forward.
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			spinning = false;
		} else {
			// Start spinning once the menu item is available
			//
			spinning = true;
		}
		this.refreshSpinning = spinning;
	}

	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.refreshSpinning = false;
	}

	private boolean isNewHtml(String newHtml) {
		// True for any non-null value that differs from lastHtml; null never counts as new.
		return newHtml != null && !newHtml.equals(this.lastHtml);
	}

	// Fill in the track info fields from stream server info
	//
	private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
		// Stream dialogs get the item title, followed by the server's current song after a blank
		// line when one is reported. A status block lists online or offline (status not 0 means
		// online), listeners, peak, maximum and bitrate. Null or empty info leaves only the title
		// and description. Artist, album and year are blanked so onPrepareDialog hides those rows.
		String shoutcast;
		if (info != null && info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			this.trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + newline + newline + info.getSongTitle() : item.title;
			shoutcast = getString(info.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) +
					newline +
					getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
					newline +
					getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners)) +
					newline +
					getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners)) +
					newline +
					getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}
		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	// Show the track info dialog for a stream
	//
	void showStreamTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clears the task and item at once, then posts the dialog switch to the handler. There the
		// progress dialog is removed and the info dialog opens scrolled to the top.
		this.metadataTask = null;
		this.trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setAsRingtone(int index, int type) {
		// Checks in order: external storage mounted, playlist present, valid index, not a live
		// stream, and telephony for the ringtone type. Each failure shows a toast. The work itself
		// goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager
		// type.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist != null) {
			AudioItem item;
			if (playlist.isValidIndex(index)) {
				item = this.playlist.getItem(index);
			} else {
				item = null;
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent saveRingtoneService = new Intent(this, SetRingtoneService.class);
				saveRingtoneService.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_ITEM", item);
				saveRingtoneService.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				saveRingtoneService.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_TYPE", type);
				startService(saveRingtoneService);
				return;
			}
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private String getTypeName(int type) {
		// Accepts only the three RingtoneManager types; any other value throws, so callers must
		// pass one of them.
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return this.getString(resId);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework creates each dialog once per id and reuses it, and onPrepareDialog fills
		// it on each show. Closing the info dialog clears showingTrackInfo so it is not restored
		// after recreation. Cancelling the progress dialog stops a running fetch and removes the
		// dialog so it is rebuilt next time.
		switch (id) {
		case TRACK_INFO_DIALOG:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Audio484721.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Audio484721.this.showingTrackInfo = false;
						}
					})
					.create();

		case GETTING_TRACK_INFO_DIALOG: {
			ProgressDialog loadTrackInfoDialog = new ProgressDialog(this);
			loadTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
			loadTrackInfoDialog.setIndeterminate(true);
			loadTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (Audio484721.this.metadataTask != null) {
						Audio484721.this.metadataTask.cancel(true);
						Audio484721.this.metadataTask = null;
						Audio484721.this.trackInfoItem = null;
						Audio484721.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			return loadTrackInfoDialog;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, each field's heading, divider and text show only when the field has
		// text. For the progress dialog, it starts the fetch. Live streams query the server when
		// isNewHtml reports the uri as new, and otherwise open the stream dialog with empty info.
		// Assets are read through an AssetFileDescriptor, and other items through a stream
		// metadata task.
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView v = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (v != null) {
					v.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
							? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View lineView = this.trackInfoView.findViewById(R.id.artist_line);
				v = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
					if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
					if (v != null) {
						v.setText(this.trackInfoArtist);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) { headingView.setVisibility(View.GONE); }
					if (lineView != null) { lineView.setVisibility(View.GONE); }
					if (v != null) { v.setVisibility(View.GONE); }
				}
				headingView = this.trackInfoView.findViewById(R.id.album_heading);
				lineView = this.trackInfoView.findViewById(R.id.album_line);
				v = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
					if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
					if (v != null) {
						v.setText(this.trackInfoAlbum);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) { headingView.setVisibility(View.GONE); }
					if (lineView != null) { lineView.setVisibility(View.GONE); }
					if (v != null) { v.setVisibility(View.GONE); }
				}
				headingView = this.trackInfoView.findViewById(R.id.year_heading);
				lineView = this.trackInfoView.findViewById(R.id.year_line);
				v = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
					if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
					if (v != null) {
						v.setText(this.trackInfoYear);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) { headingView.setVisibility(View.GONE); }
					if (lineView != null) { lineView.setVisibility(View.GONE); }
					if (v != null) { v.setVisibility(View.GONE); }
				}
				headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				v = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
					if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
					if (v != null) {
						v.setText(this.trackInfoShoutcast);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) { headingView.setVisibility(View.GONE); }
					if (lineView != null) { lineView.setVisibility(View.GONE); }
					if (v != null) { v.setVisibility(View.GONE); }
				}
				headingView = this.trackInfoView.findViewById(R.id.description_heading);
				lineView = this.trackInfoView.findViewById(R.id.description_line);
				v = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
					if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
					if (v != null) {
						v.setText(this.trackInfoDescription);
						v.setVisibility(View.VISIBLE);

						// The scroll position is restored only on this path, that is, when a
						// description is shown.
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the views are laid out.
							//
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio484721.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (headingView != null) { headingView.setVisibility(View.GONE); }
					if (lineView != null) { lineView.setVisibility(View.GONE); }
					if (v != null) { v.setVisibility(View.GONE); }
				}
				return;
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						this.trackInfoItem = item;
						UrlMetadataTask task = new UrlMetadataTask(new Audio484721_AudioSourceListener(this, item));
						this.metadataTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showStreamTrackInfo(item, StreamInfo.empty());
					return;
				}
				this.trackInfoItem = item;
				TrackInfoListener listener = new Audio484721_TrackLoadCallback(this, item);
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					this.metadataTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = (this.playlist != null) ? this.playlist.folder : null;
						// Example: folder F and uri a.mp3 give "F/a.mp3"; a null or empty folder
						// uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the fetch state is cleared before the
						// runnable is posted, so a later request starts fresh.
						e.printStackTrace();
						this.metadataTask = null;
						this.trackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio484721_TrackLoadRunnable(this, item));
						}
						return;
					}
				}
				StreamMetadataTask urlTask = new StreamMetadataTask(listener);
				this.metadataTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// With no item to fetch, the failure runnable is posted to the handler instead.
			if (handler != null) {
				handler.post(new Audio484721_TrackInfoFailureRunnable(this));
			}
		}
	}
}
