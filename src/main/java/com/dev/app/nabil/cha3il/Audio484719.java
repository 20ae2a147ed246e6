package com.dev.app.nabil.cha3il;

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
 * An activity for playing the audio tracks of a playlist.
 */
public class Audio484719 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * The sync task.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The parentResolver determines if the parent links with this activity
	 * are active or not.
	 */
	private static AndromoActivity.ParentReachability parentResolver = new AndromoActivity.ParentReachability();

	/**
	 * The recycler view.
	 */
	protected RecyclerView recyclerView;

	/**
	 * The layout manager.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The title blinker flag.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * The state of the cache service.
	 */
	private AudioCacheApi cacheServiceRef;

	/**
	 * @return the name of the analytics event
	 */
	private static String getEventName() {
		// "Audio".toLowerCase() gives "audio", so the name is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Get the activity title for analytics tracking.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio484719_activity_title);
	}

	/**
	 * Get the activity type for analytics tracking.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Get the localized name of a ringtone type.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringResId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used by setAsRingtone are accepted; any
				// other type throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringResId);
	}

	/**
	 * Handle clicks on the player controls.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Mark new playlist
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				// Create an intent
				Intent mediaIntent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the service is told to play index 0.
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				mediaIntent.putExtra(
						"com.dev.app.nabil.cha3il.extra.TRACK_INDEX", trackIndex);
				mediaIntent.putExtra(
						"com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
				startService(mediaIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (viewId == R.id.prev) {
			// While the service plays this playlist, the service moves to the other track.
			// Otherwise only the local selection moves and the list redraws, and nothing plays.
			if (isPlayingCurrentPlaylist()) {
				Intent backIntent = new Intent(
						audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(backIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(
						this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent forwardIntent = new Intent(
						audioService.getNextAction(), null, this, audioService.getClass());
				startService(forwardIntent);
			} else if (playlist != null) {
				// Select the next song.
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(
						this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Get the current mode.
			Playlist.PlaybackMode shuffleMode = getShuffleMode();
			// Any mode other than SEQUENTIAL counts as shuffled, so a tap switches it back to
			// SEQUENTIAL.
			if (shuffleMode == Playlist.PlaybackMode.SEQUENTIAL) {
				// Change mode to shuffle.
				setShuffleMode(Playlist.PlaybackMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				// Change mode to sequential.
				setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Get the current mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each tap moves one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) {
				case OFF:
					// Set to single track
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// Set to all tracks.
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// Set to off.
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Handle an item selection.
	 */
	@Override
	public final void onItemClick(int itemIndex) {
		// Negative indexes are ignored.
		if (itemIndex < 0) {
			return;
		}
		// Play the track.
		playTrack(itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Handle a long click.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
		// Item ids carry the track index and group ids the action (6 info, 1 to 3 sounds, 4
		// share), and onContextItemSelected reads both back.
		if (playlist == null) {
			return;
		}
		// An index outside the playlist gets no menu entries.
		if (!playlist.isValidIndex(itemIndex)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(itemIndex);
		if (audioItem != null) {
			// Set the menu header.
			contextMenu.setHeaderTitle(audioItem.title);

			// Add menu item for track info.
			contextMenu.add(
					6,
					itemIndex,
					0,
					R.string.audio_context_menu_track_info);
		} else {
			// An index with no item still gets a menu, with a generic title and no info entry.
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		//
		// Add menu items for various sounds.
		//
		if (ringtoneEnabled && hasTelephony()) {
			// The ringtone entry appears only on devices with a phone. Notification and alarm
			// sounds have no such limit.
			contextMenu.add(
					1,
					itemIndex,
					0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			contextMenu.add(
					2,
					itemIndex,
					0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			contextMenu.add(
					3,
					itemIndex,
					0,
					R.string.audio_context_menu_alarm_sound);
		}

		//
		// Add menu item for sharing
		//
		if (shareEnabled) {
			contextMenu.add(
					4,
					itemIndex,
					0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Handle a context menu selection.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Get the selected item.
		int itemIndex = menuItem.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		// Handle each menu item type.
		int groupId = menuItem.getGroupId();
		// Group numbers 1, 2 and 3 equal the request types of ensureStoragePermission and
		// requestWriteSettingsPermission. Renumbering them means changing both methods,
		// onRequestPermissionsResult and onCreateItemContextMenu together.
		switch (groupId) {
			case 6:
				// Show the track info.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrack = audioItem;
						showDialog(DIALOG_FETCHING_TRACK_INFO);
					}
				}
				return true;
			case 1:
				// Verify that support is enabled.
				if (ringtoneEnabled) {
					// Permission to write system settings is checked first. Storage permission is
					// asked only after that: directly here, or from onActivityResult once the user
					// returns from the settings screen.
					if (canWriteSettings()) {
						// Invoke set ringtone.
						ensureStoragePermission(1, itemIndex);
					} else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				return true;
			case 2:
				// Verify that support is enabled.
				if (notificationEnabled) {
					if (canWriteSettings()) {
						// Invoke set notification sound.
						ensureStoragePermission(2, itemIndex);
					} else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				return true;
			case 3:
				// Verify that support is enabled.
				if (alarmEnabled) {
					if (canWriteSettings()) {
						// Invoke set alarm sound.
						ensureStoragePermission(3, itemIndex);
					} else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				return true;
			case 4:
				// Verify that support is enabled.
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						// Get currently-selected item.
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							// Build text to share.
							String shareText =
									buildNowPlayingText(audioItem);

							// Handle request for default message.
							if (shareText.length() == 0) {
								shareText = getString(
										R.string.listening_to,
										AppUtils.getAppName(this, appNameRes));
							}
							shareIntent =
									new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
									Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			case 11:
				// Download the track and play it when done.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					// Live streams and items that cannot be cached are ignored without a message.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code. PendingIntent.getService
						// treats intents that differ only in extras as equal, and with flags 0 it
						// returns the existing one. Reusing a code could therefore play an earlier
						// track index or title.
						int requestCode =
								IdGenerator.next();
						Playlist playlistInstance = playlist;
						String itemTitle = audioItem.title;

						// Create intent for service.
						Intent intent = new Intent(
								"com.dev.app.nabil.cha3il.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra(
								"com.dev.app.nabil.cha3il.extra.TRACK_INDEX",
								itemIndex);
						intent.putExtra(
								"com.dev.app.nabil.cha3il.extra.PLAYER_TYPE",
								0);
						if (playlistInstance != null) {
							intent.putExtra(
									"com.dev.app.nabil.cha3il.extra.PLAYLIST_ID",
									playlistInstance.id);
						}
						intent.putExtra(
								"com.dev.app.nabil.cha3il.extra.PLAYLIST_MANAGER_PREFIX",
								Audio484719_PlaylistManager.getActionPrefix());
						if ((itemTitle != null) &&
								!itemTitle.isEmpty()) {
							intent.putExtra(
									"com.dev.app.nabil.cha3il.extra.TITLE",
									itemTitle);
						}
						Intent playlistIntent =
								Audio484719_PlaylistManager.buildLoadIntent(
										this, PLAYLIST_FILE_NAME);
						// The nested PendingIntent lets the player reload this playlist from its
						// file when playback starts from the download. It gets its own request
						// code for the same reason.
						intent.putExtra(
								"com.dev.app.nabil.cha3il.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										IdGenerator.next(),
										playlistIntent, 0));

						// Create pending intent for service.
						PendingIntent pi = PendingIntent.getService(
								this, requestCode, intent, 0);
						// When the cache service is bound it is called directly. Otherwise the
						// same uri, autoplay flag and PendingIntent go out in a DOWNLOAD intent,
						// so the download starts either way.
						if (pi != null) {
							// Initiate the download and set the autoplay intent
							if (cacheService != null) {
								cacheService.startDownload(
										audioItem.uri,
										false,
										true,
										pi);
							} else {
								// Create intent.
								Intent cacheIntent =
										new Intent(
												"com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								cacheIntent.putExtra(
										"com.dev.app.sample.cha3il.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra(
										"com.dev.app.sample.cha3il.extra.AUTOPLAY",
										true);
								cacheIntent.putExtra(
										"com.dev.app.sample.cha3il.extra.AUTOPLAY_INTENT",
										pi);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			case 12:
				// Download the track without playing it.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							// Initiate download
							cacheService.download(
									audioItem.uri);
						} else {
							// Create intent.
							Intent intent = new Intent(
									"com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.dev.app.sample.cha3il.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.dev.app.sample.cha3il.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				return true;
			case 13:
				if ((playlist != null) &&
						(cacheService != null)) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(
								audioItem.uri);
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the item is the current track of the playlist the
			// service is playing; for any other item the choice does nothing. Auto-resume is
			// turned off so the player does not restart on its own.
			case 16:
				// If this is the current track being played...
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemIndex)) {
					// Pause playing
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			case 17:
				// If this is the current track being played...
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemIndex)) {
					// Stop play
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			// For the current track the position is reset in the player and, if bound, in the
			// cache service. For any other track only the cache service's stored position is
			// reset, which needs the cache service bound. The list is redrawn only if one of the
			// two happened.
			case 18:
				// Reset the playback position.
				if (audioService != null && playlist != null) {
					boolean positionReset = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(
									playlist.getUri(itemIndex), 0);
						}
						positionReset = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(
								playlist.getUri(itemIndex), 0);
						positionReset = true;
					}
					if (positionReset) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				if (playlist != null) {
					// Get currently-selected item.
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							// Delete the download
							cacheService.deleteCached(audioItem.uri);
						} else {
							// Create intent.
							Intent intent = new Intent(
									"com.dev.app.sample.cha3il.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.dev.app.sample.cha3il.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				// Invoke the parent handler
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Handle a back key press.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handle a save-instance state request.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save what track metadata is being retrieved.
		if (pendingTrack != null) {
			// A saved "GettingTrackInfo" makes onCreate treat the dialog as showing, which
			// restarts the fetch. Every key written here must match the key read back in onCreate.
			savedInstanceState.putParcelable(
					"GettingTrackInfo", pendingTrack);
		}

		// Save the last bad HTML metadata.
		savedInstanceState.putString(
				"LastBad7Html", lastBadHtml);

		// Save the scroll position in the track info dialog.
		savedInstanceState.putBoolean(
				"ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is saved only while the dialog is showing; otherwise onCreate reads
		// the default 0.
		if (trackInfoShowing) {
			if (trackInfoView != null) {
				View scrollView =
						trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(
							"TrackInfoScrollY",
							trackInfoScrollY);
				}
			}
		}

		// Save information in the track info dialog.
		savedInstanceState.putString(
				"TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString(
				"TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString(
				"TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString(
				"TrackInfoYear", trackInfoYear);
		savedInstanceState.putString(
				"TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString(
				"TrackInfoDescription", trackInfoDescription);

		// Save flag indicating whether to start the progress view.
		savedInstanceState.putBoolean(
				"StartProgressWhenActionReady",
				refreshSpinning);

		// Save flag indicating whether there is a refresh action.
		savedInstanceState.putBoolean(
				"NeedRefreshAction", needsRefresh);

		// Save flag indicating whether the playlist can be expanded.
		savedInstanceState.putBoolean(
				"PlaylistIsExpandable", playlistExpandable);

		// Save status text.
		savedInstanceState.putString(
				"StatusText", statusText);
	}

	/**
	 * Restore instance state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Call parent handler.
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Mark this instance as retained.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set a flag indicating that this instance is being retained.
		retainingInstance = true;

		// Call parent handler.
		// retainingInstance stays true until the next onPause clears it.
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A persistent set of preferences for this activity.
	 * @return the SharedPreferences with the preferences
	 */
	private SharedPreferences getAudioPrefs() {
		// Shuffle and repeat modes live in this named file. It is separate from the activity's own
		// preferences, where savePlaybackState keeps the list position and player state.
		return getSharedPreferences(AUDIO_PLAYLIST, Context.MODE_PRIVATE);
	}

	/**
	 * Get the current shuffle mode.
	 * @return the Playlist.PlaybackMode
	 */
	private Playlist.PlaybackMode getShuffleMode() {
		// Load saved shuffle mode.
		Playlist.PlaybackMode shuffleMode = null;
		SharedPreferences audioPrefs = getAudioPrefs();
		if (audioPrefs != null) {
			// valueOf never returns null and throws IllegalArgumentException for a stored name
			// that is no longer a PlaybackMode. The fallback below therefore runs only when
			// getAudioPrefs returns null.
			shuffleMode = Playlist.PlaybackMode.valueOf(
					audioPrefs.getString(
							AUDIO_PLAYLIST_MODE,
							Playlist.PlaybackMode.SEQUENTIAL.name()));
		}

		// Ensure mode was saved.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playbackMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getPlaybackMode();
				} else {
					shuffleMode = Playlist.PlaybackMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Get the current repeat mode.
	 * @return the Playlist.RepeatMode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Load saved repeat mode.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences audioPrefs = getAudioPrefs();
		if (audioPrefs != null) {
			// As with the shuffle mode, valueOf throws for an unknown stored name and never
			// returns null.
			repeatMode = Playlist.RepeatMode.valueOf(
					audioPrefs.getString(
							AUDIO_REPEAT_MODE,
							Playlist.RepeatMode.OFF.name()));
		}

		// Ensure mode was saved.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Save the playback state.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Get the top item.
			int currentIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible the index is -1, so 0 is stored and refreshPlaylistView
			// scrolls to the top.
			if (currentIndex == -1) {
				currentIndex = 0;
			}

			// Save current track and offset.
			SharedPreferences prefs =
					getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Save the current list item index (for scroll).
					editor.putInt("listIndex", currentIndex);

					// Save player state.
					if (playlist != null) {
						// "playerState" and "currentTrack" are written only when there is a
						// playlist; "listIndex" is always written.
						editor.putString(
								"playerState",
								playlist.playerState.name());
						editor.putInt(
								"currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Check whether the current playlist is playing.
	 * @return true if current playlist is playing; otherwise, false
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isPlaying = false;
		if (audioService != null) {
			if (playlist != null) {
				isPlaying = playlist.isSameAs(
						audioService.getPlaylist());
			}
		}
		return isPlaying;
	}

	/**
	 * Check whether this app may change the system settings.
	 */
	private boolean canWriteSettings() {
		// Before API 23 the right to change system settings is granted at install, so no prompt is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Update audio play buttons.
	 */
	private void updatePlayButtons(boolean playing) {
		// Playing counts only when the service plays this playlist. The play and pause buttons are
		// never both visible.
		boolean isPlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Refresh the player controls.
	 */
	private void refreshPlayerControls() {
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// The seek bar is enabled only while the bound service holds this activity's playlist. In
		// every other case the controls show the idle state with no_track and 0:00.
		if ((audioService == null) || !isPlayingCurrentPlaylist()) {
			//
			// No track is active
			//
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			// Show the play button
			updatePlayButtons(false);

			// Reset time code
			setCurrentTime("0:00");
			setTotalTime("0:00");

			// Show track title
			setTrackTitle(getString(R.string.no_track));

			// Stop the blinker
			stopTimeBlink();

			// Set track appearance.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			// Let the seek bar handle touches
			seekBar.setEnabled(true);

			// If the service has a track...
			if (audioService.hasTrack()) {
				// Set the seek-bar range and current position
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when no title view is cached yet, no text is set, or
				// it still shows no_track. Text set by a broadcast, such as an error message, is
				// kept.
				if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					// Show track title
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Show the current position.
				int position = audioService.getPosition();
				// -1 from the service means no position is known, and the bar and label then show
				// 0.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Show the total duration
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				} else {
					setTotalTime("0:00");
				}

				// If the track is playing...
				if (audioService.isPlaying()) {
					// Start the UI updater
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				// This player has not been used yet
				seekBar.setProgress(0);
			}
			// Install a position-change listener
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
				/**
				 * Seek when the user moves the bar.
				 */
				@Override
				public final void onProgressChanged(
						SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user seek. Progress set by the updater or by broadcasts
					// also calls this method and must not seek. A drag while another playlist
					// plays only updates the time label.
					if (fromUser) {
						if (audioService != null) {
							// Set position
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							// Show current time.
							setCurrentTime(
									TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {}
			});

			// Update the play/pause buttons.
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Get the current now-playing text.
	 * @param currentTrack the AudioItem to use
	 * @return the now-playing text
	 */
	private String buildNowPlayingText(AudioItem currentTrack) {
		String nowPlayingText = "";
		if (currentTrack != null) {
			String trackTitle = currentTrack.title;
			if ((trackTitle != null) && (trackTitle.length() > 0)) {
				// Try to get the album, artist and year.
				String trackAlbum = currentTrack.album;
				String trackArtist = currentTrack.artist;
				String trackYear = currentTrack.year;

				// Do the optional parts exist in the metadata?
				boolean addArtist = ((trackArtist != null) &&
						(trackArtist.length() > 0));
				boolean addAlbum = ((trackAlbum != null) &&
						(trackAlbum.length() > 0));
				boolean addYear = ((trackYear != null) &&
						(trackYear.length() > 0));

				// Build now playing string based on what metadata is available.
				if (addAlbum || addArtist || addYear) {
					// Worked example: title "Song", album "Al", artist "Ar", year "Y" gives "Song
					// (Al, Ar, Y)". With only artist and year it gives "Song (Ar, Y)". With none
					// of the three, no parentheses are added.
					trackTitle += " (";
					if (addAlbum) {
						trackTitle += trackAlbum;
						if (addArtist) {
							trackTitle += ", " + trackArtist;
						}
						if (addYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (addArtist) {
						trackTitle += trackArtist;
						if (addYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (addYear) {
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}

				// Set the now-playing text.
				nowPlayingText = trackTitle;

				// Add the URL if it is a podcast.
				if (currentTrack.hasShareableUri()) {
					// For podcasts the uri follows the text after a single space.
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentTrack.uri;
				}
			} else {
				// Fall back to the track's URI.
				trackTitle = currentTrack.uri;
				if ((trackTitle != null) && (trackTitle.length() > 0)) {
					nowPlayingText = currentTrack.uri;
				}
			}
		}
		// The result always goes through the listening_to format, even when nowPlayingText stayed
		// empty because the item was null or had neither title nor uri.
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Set the name of the current track.
	 * @param title the String that specifies the track title
	 */
	private void setTrackTitle(String title) {
		// statusText records the title even when the view is missing. refreshPlayerControls, the
		// receivers and onSaveInstanceState read it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Set the time since the beginning of the current track.
	 * @param currentTime the String that specifies the current time
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Set the total duration of the current track.
	 * @param totalTime the String that specifies the total time
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Run the progress updater.
	 */
	private Runnable progressUpdater = new Runnable() {
		/**
		 * Update the progress control and current time label.
		 */
		@Override
		public final void run() {
			// The updater reposts itself every 1000 ms only while the player is playing. It stops
			// on its own after a pause or stop, and refreshPlayerControls starts it again.
			if (audioService != null) {
				// Update the seek position.
				if (seekBar != null) {
					// Get the current position.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// If the track is playing...
					if (audioService.isPlaying()) {
						// Schedule another update.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Stop the title blinker.
	 */
	private void stopTimeBlink() {
		// Visibility is restored so the current time is not left hidden in the middle of a blink.
		if ((timeBlinker != null) && (currentTimeView != null)) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Check whether a cached file exists.
	 * @param fileName the name of the cached file
	 * @return true if the file exists; otherwise, false
	 */
	private boolean isCachedFileAvailable(String fileName) {
		// This is false when the cache service is unbound or the name is null or empty, so items
		// then count as not cached.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 *  Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection serviceConnection =
			new ServiceConnection() {
		@Override
		public final void onServiceConnected(
				ComponentName className, IBinder service) {
			// The binder hands over the service through serviceRef, and the cast assumes the bound
			// service is an AudioService.
			audioService =
					(AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Update the controls.
			refreshPlayerControls();

			// If active and paused...
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				// A playlist that was paused before the activity bound starts the blinking time
				// right away.
				if (audioService.getState() ==
						AudioService.PlaybackState.Paused) {
					if (timeBlinker != null) {
						timeBlinker.start();
					}
				}
			}

			// Update the current playlist if the service has something
			// more recent.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist =
						audioService.getPlaylist();
				// A non-empty playlist held by the service replaces the local copy when both are
				// the same playlist, because the service's copy holds the latest position and
				// state. If the service holds nothing or an empty list, the local playlist is
				// handed to it instead.
				if ((servicePlaylist != null) &&
						(servicePlaylist.size() != 0)) {
					// If the playlist is being played...
					if (playlist.isSameAs(servicePlaylist)) {
						// Use service version with most-recent update.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						// Refresh the display.
						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Reset the playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Auto-play if needed.
				if (autoPlayTrack >= 0) {
					// A track asked for by the starting intent wins over autoPlayPending. Both are
					// reset so auto-play runs only once.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update the shuffle and repeat icons.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 *  Defines callbacks for cache service binding, passed to bindService()
	 */
	private ServiceConnection cacheConnection =
			new ServiceConnection() {
		@Override
		public final void onServiceConnected(
				ComponentName className, IBinder service) {
			// The cache list and metadata file names are set as soon as the service is bound,
			// before any other call reaches it.
			cacheService =
					(AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Set the file for the cache list.
			cacheService.setCurrent(CACHE_FILE_NAME);

			// Set the file for the metadata.
			cacheService.mergeCache(CACHE_METADATA_FILE_NAME);
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheServiceRef = null;
		}
	};

	/**
	 * This is the output view for the activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Return the handleCustomWindowColor flag for the activity.
	 * @return true if the activity generates a custom color for the
	 * Toolbar; otherwise, false
	 */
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

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Continue a pending request once the settings permission was granted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code that requestWriteSettingsPermission passes to
		// startActivityForResult. The permission is checked again rather than read from
		// resultCode. If it is granted, the stored request moves on to the storage step; otherwise
		// it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// -1 in either field means the request was cleared, for example by a cancelled or
				// declined dialog.
				if (pendingRequestType != -1 && pendingRequestTrack != -1) {
					ensureStoragePermission(pendingRequestType, pendingRequestTrack);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handle the result of a storage permission request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 come from ensureStoragePermission and map to ringtone,
		// notification sound and alarm sound, the same numbering as the context-menu groups. A
		// denied or empty result sets nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every request code, including codes passed to the
		// parent, so a later settings result cannot replay an old request.
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * Handle activity restart.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Get action related to playlist management.
		if (playlistExpandable) {
			AdHelper.reset();
			// The manager's last state decides what to redo. An expanded playlist is expanded
			// again; a saved one is loaded with a maximum age of 86400000 ms, which is 24 × 60 ×
			// 60 × 1000, one day.
			PlaylistStatus status =
					Audio484719_PlaylistManager.readStatus(this);

			// Check if playlist needs to be expanded again.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Save the list position when the activity pauses.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save the first visible item.
		savePlaybackState();

		// Clear flag indicating whether this instance is being retained.
		retainingInstance = false;
	}

	/**
	 * Release services and receivers when the activity stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Ensure that playlist is saved.
		if (playlistExpandable) {
			// The save is skipped while the manager is already saving, so two saves do not
			// overlap.
			if (!Audio484719_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// Ensure processing of metadata and state is stopped.
		if (cacheSyncTask != null) {
			// Cancelling also ends the cache loops early, because they check isCancelled on each
			// item.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Release references for service.
		if (serviceBound) {
			// This unbind pairs with the bind in onStart or playTrack. bindRequested is reset so
			// the next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);

		// Receivers are unregistered from the same LocalBroadcastManager used in onStart and set
		// to null, so onStart registers fresh ones.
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
		// The cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Construct dialog for wait indicator and message.
	 * @param id the Integer that specifies the dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Get the view for the dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll position.
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);

				// Set up buttons
				android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this);
				// Both ways of closing the dialog clear trackInfoShowing, which
				// onSaveInstanceState uses to decide whether the dialog is restored.
				dialog = builder.setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					/**
					 * If clicked, set the flag to false.
					 */
					@Override
					public final void onClick(
							DialogInterface dialogInterface, int which) {
						trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					/**
					 * If canceled, set the flag to false.
					 */
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						trackInfoShowing = false;
					}
				}).create();
				break;
			case DIALOG_FETCHING_TRACK_INFO:
				// Metadata loading starts from onPrepareDialog for this dialog. Cancelling it
				// cancels the task and removes the dialog, so the next showDialog builds and
				// prepares a new one.
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					/**
					 * If canceled, release the task.
					 */
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling acts only while a task exists.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_FETCHING_TRACK_INFO);
						}
					}
				});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Prepare dialogs for viewing.
	 * @param id the Integer that specifies the dialog
	 * @param dialog the Dialog that gets returned
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Call the parent handler.
		super.onPrepareDialog(id, dialog);

		// Process for the dialog type.
		if (id == DIALOG_TRACK_INFO) {
			// Fields are filled only while trackInfoShowing is set. Each optional section with
			// empty text hides its heading, line and text together.
			if (trackInfoShowing) {
				if (trackInfoView != null) {
					//
					// Build view for track info.
					//
					// Set the title.
					TextView titleView =
							(TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(
									getString(R.string.track_has_no_title));
						}
					}

					// If present, set the artist.
					View artistHeading =
							trackInfoView.findViewById(R.id.artist_heading);
					View artistLine =
							trackInfoView.findViewById(R.id.artist_line);
					TextView artistView =
							(TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					// If present, set the album.
					View albumHeading =
							trackInfoView.findViewById(R.id.album_heading);
					View albumLine =
							trackInfoView.findViewById(R.id.album_line);
					TextView albumView =
							(TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					// If present, set the year.
					View yearHeading =
							trackInfoView.findViewById(R.id.year_heading);
					View yearLine =
							trackInfoView.findViewById(R.id.year_line);
					TextView yearView =
							(TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					// If present, set the shoutcast info.
					View scHeading =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					View scLine =
							trackInfoView.findViewById(R.id.shoutcast_line);
					TextView scView =
							(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (scHeading != null) {
							scHeading.setVisibility(View.VISIBLE);
						}
						if (scLine != null) {
							scLine.setVisibility(View.VISIBLE);
						}
						if (scView != null) {
							scView.setText(trackInfoShoutcast);
							scView.setVisibility(View.VISIBLE);
						}
					} else {
						if (scHeading != null) {
							scHeading.setVisibility(View.GONE);
						}
						if (scLine != null) {
							scLine.setVisibility(View.GONE);
						}
						if (scView != null) {
							scView.setVisibility(View.GONE);
						}
					}

					// If present, set the description.
					View descriptionHeading =
							trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine =
							trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView =
							(TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// Ensure the scrollview is scrolled to last known position.
							final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so the saved offset applies after the new
								// text has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_FETCHING_TRACK_INFO) {
			// Ensure that metadata retrieval starts after the progress
			// view is ready.
			final AudioItem track = pendingTrack;
			// Loading starts here each time the progress dialog is shown. The track comes from
			// onContextItemSelected or from saved state.
			if (track != null) {
				// If streaming...
				if (track.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml skips the fetch and shows only
					// what the item itself holds.
					if (hasNewHtml(track.uri) == false) {
						// Show what is known without metadata.
						showTrackInfo(track, StreamInfo.empty());
					} else {
						// Set the pending track.
						pendingTrack = track;

						// Show the track info when the task is done.
						// Start metadata retrieval.
						UrlMetadataTask task = new UrlMetadataTask(new Audio484719_AudioSourceListener(this, track));
						trackInfoTask = task;
						task.execute(new String[]{track.uri});
					}
				} else {
					// Set the pending track.
					pendingTrack = track;

					// Show the track info when the task is done.
					TrackInfoListener listener = new Audio484719_TrackLoadCallback(this, track);

					// If the item is an asset...
					if (track.isAsset()) {
						// Start metadata retrieval.
						AssetMetadataTask task =
								new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							// Get the path to the asset.
							String assetPath = track.uri;
							// An asset path is relative to the playlist folder when one is set:
							// folder "f" and uri "t.mp3" open "f/t.mp3".
							String path = (playlist != null) ? playlist.folder : null;
							if ((path != null) && !"".equals(path)) {
								assetPath = path + "/" + assetPath;
							}
							AssetFileDescriptor descr =
									getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[]{descr});
						} catch (IOException e) {
							// A missing asset still opens the dialog, without metadata. The post
							// lets this preparation finish before the progress dialog is removed.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Audio484719_TrackLoadRunnable(this, track));
							}
						}
					} else {
						StreamMetadataTask task =
								new StreamMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{track.uri});
					}
				}
			} else if (handler != null) {
				// With no pending track there is nothing to load, so the progress dialog is
				// removed after this call returns.
				handler.post(new Audio484719_TrackInfoFailureRunnable(this));
			}
		}
	}

	/**
	 * If retrieving track metadata, stop it.
	 */
	@Override
	protected void onDestroy() {
		// The metadata task is cancelled and the pending track dropped, so no fetch outlives the
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		// Release the reference to the audio service.
		audioService = null;

		// Call the parent handler.
		super.onDestroy();
	}

	/**
	 * Handle creation of the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show or remove the share option.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the share option from the menu.
			menu.removeItem(R.id.share);
		}

		// Hide the refresh item if there is no refresh action.
		if (needsRefresh) {
			// Set up progress indicator
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			// refreshItem is cleared when the item is removed, so the animation methods never
			// touch a removed item.
			refreshItem = null;
			// Remove the refresh option from the menu.
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Prepare options menu for viewing.
	 * @param menu the Menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Get the shuffle mode.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu sModeSubMenu = shuffleItem.getSubMenu();
			if (sModeSubMenu != null) {
				// Get the current shuffle mode.
				Playlist.PlaybackMode shuffleMode = getShuffleMode();
				MenuItem menuItem;
				// Any mode other than SEQUENTIAL checks the "on" item.
				if (shuffleMode == Playlist.PlaybackMode.SEQUENTIAL) {
					menuItem = sModeSubMenu.findItem(R.id.shuffle_mode_off);
				} else {
					menuItem = sModeSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Get the repeat mode.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatModeSubMenu = repeatItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				// Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the "off" item.
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem =
						repeatModeSubMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle menu selections.
	 * @param item the MenuItem
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Take different actions for each menu item.
		boolean itemHandled = false;
		Playlist.RepeatMode repeatMode = null;
		int itemId = item.getItemId();
		if (itemId == R.id.share) {
			String shareText = "";
			// The service's now-playing text is shared only when it exists and is not the no_track
			// text, and podcasts add their uri. Without a track in the service, the selected
			// playlist item is used. With nothing at all, the message names the app label.
			if ((audioService != null) &&
					audioService.hasTrack()) {
				// Get the now playing title.
				String nowPlaying = audioService.getNowPlayingText();
				if ((nowPlaying != null) &&
						(nowPlaying.length() > 0) &&
						!nowPlaying.equals(getString(R.string.no_track))) {
					// Share that information.
					shareText = getString(R.string.listening_to, nowPlaying);
				}

				// If the current track is a podcast...
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.hasShareableUri()) {
						// Add the URL.
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
			} else {
				// Get the playlist.
				if (playlist != null) {
					// -1 means no item is selected.
					if (playlist.getCurrentIndex() != -1) {
						// Get the now playing title for the selected item.
						AudioItem audioItem = playlist.getCurrentItem();
						shareText = buildNowPlayingText(audioItem);
					}
				}
			}

			// Handle request for default message.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppUtils.getAppName(this, appNameRes));
			}

			// Share using another app.
			Intent shareIntent =
					new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			itemHandled = true;
		} else if (itemId == R.id.goto_current_track) {
			// Scroll to the current track; without one, say there is none.
			if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			itemHandled = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
		} else if (itemId == R.id.repeat_mode_off) {
			// Set the repeat mode to off.
			if (playlist != null) {
				// Repeat choices need a playlist; without one the selection goes on to the parent
				// handler.
				repeatMode = Playlist.RepeatMode.OFF;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			// Set the repeat mode to single.
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			// Set the repeat mode to all.
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			}
		} else if (itemId == R.id.refresh) {
			// Save the current playback state.
			savePlaybackState();

			// Start playlist expansion.
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			itemHandled = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			itemHandled = true;
		}

		// If the repeat mode has changed...
		if (repeatMode != null) {
			setRepeatMode(repeatMode, null);
			itemHandled = true;
		}

		// Call parent handler for unhandled menu selections.
		if (!itemHandled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			// Return indicating that this click was handled
			return true;
		}
		return false;
	}

	/**
	 * Load the playlist.
	 * @param maxAge the Long that specifies the maximum age of the playlist
	 */
	private void loadPlaylist(long maxAge) {
		// Create intent to load playlist.
		Intent mediaIntent =
				new Intent(
						"com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.action.LOAD",
						null,
						this,
						Audio484719_PlaylistManager.class);
		mediaIntent.putExtra(
				"com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE_NAME);
		mediaIntent.putExtra(
				"com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		// The playlist file and maximum age go to the manager, and its replies are handled by
		// PlaylistManagerReceiver.
		startService(mediaIntent);
	}

	/**
	 * Set the shuffle mode.
	 * @param newMode the Playlist.PlaybackMode to use
	 */
	private void setShuffleMode(
			Playlist.PlaybackMode newMode, String toastMessage) {
		// Change shuffle mode in playlist.
		if (playlist != null) {
			// The local playlist is reshuffled on every switch to SHUFFLE.
			playlist.playbackMode = newMode;
			if (newMode == Playlist.PlaybackMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Change shuffle mode in the playlist of the service.
		Playlist activePlaylist = null;
		if (audioService != null) {
			activePlaylist = audioService.getPlaylist();
		}
		if (activePlaylist != null) {
			activePlaylist.playbackMode = newMode;
			// The service's playlist is reshuffled only when there is no local playlist or the two
			// hold different tracks. A service playlist with the same tracks as the local one is
			// not shuffled a second time.
			if (newMode == Playlist.PlaybackMode.SHUFFLE
					&& (playlist != null ? !activePlaylist.hasSameTracks(playlist) : true)) {
				activePlaylist.shuffle();
			}
		}
		updateShuffleIcon(newMode);

		// Save new shuffle mode.
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The mode is stored by enum name and read back with valueOf, so renaming a
				// PlaybackMode constant makes saved values unreadable.
				editor.putString(AUDIO_PLAYLIST_MODE, newMode.name());
				editor.commit();
			}
		}

		// Let the user know what happened.
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Update shuffle icon.
	 */
	private void updateShuffleIcon(Playlist.PlaybackMode shuffleMode) {
		ImageButton shuffleButton =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int shuffleColor;
			// SEQUENTIAL shows the shuffle icon in the accent color. SHUFFLE keeps the current
			// icon and tints it in the primary color.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleColor = accentColor;
					break;
				case SHUFFLE:
					shuffleColor = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(
							accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(
					shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the repeat mode.
	 * @param newMode the Playlist.RepeatMode to use
	 */
	private void setRepeatMode(
			Playlist.RepeatMode newMode, String toastMessage) {
		// Save new mode in the player service.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		// Save repeat mode in playlist.
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);

		// Save new repeat mode.
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The mode is stored by enum name and read back with valueOf in getRepeatMode, so
				// RepeatMode constants must keep their names.
				editor.putString(AUDIO_REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}

		// Let the user know what happened.
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Update audio repeat icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton =
				(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int repeatColor;
			// ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the repeat icon and
			// differ only in color: accent for OFF, primary for ALL_TRACKS.
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatColor = accentColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatColor = primaryColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatColor = primaryColor;
					break;
				default:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(repeatColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Show a toast message if appropriate.
	 * @param toastMessage the message
	 */
	private void showToast(String toastMessage) {
		// If there is a message to show...
		if (toastMessage != null) {
			if (toastMessage.length() > 0) {
				// Allocate a toast if needed.
				if (toast == null) {
					// One Toast is reused, so a new message replaces the text on screen instead of
					// queueing behind it.
					toast = Toast.makeText(
							this, "", Toast.LENGTH_SHORT);
				}

				// Show the message.
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Show a dialog that explains a permission request.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Clear the pending ringtone request.
	 */
	private void clearPendingRequest() {
		// -1 in both fields marks that no request is pending.
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * Set a track as sound once storage may be written.
	 * @param requestType 1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param trackIndex the index of the track
	 */
	private void ensureStoragePermission(int requestType, int trackIndex) {
		// The type and track are stored before any prompt, because the answer arrives later in
		// onRequestPermissionsResult or onActivityResult, and those methods only get these fields
		// back. -1 in either field means nothing is pending.
		pendingRequestType = requestType;
		pendingRequestTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// pendingRequestType is read when the user answers, not when the
							// dialog opened. It still equals requestType unless another request
							// replaced it in between.
							ActivityCompat.requestPermissions(Audio484719.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
						} else {
							clearPendingRequest();
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						clearPendingRequest();
					}
				});
				return;
			}
			// requestType doubles as the permission request code. Codes 1, 2 and 3 must stay in
			// step with the cases in onRequestPermissionsResult and with the context-menu group
			// ids that produce them.
			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			return;
		}
		switch (requestType) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		clearPendingRequest();
	}

	/**
	 * Ask the user to allow changing the system settings.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingRequestTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.dev.app.nabil.cha3il"));
					// The answer comes back in onActivityResult with request code 50, and the
					// pending type and track set above are kept until then.
					startActivityForResult(intent, 50);
				} else {
					clearPendingRequest();
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				clearPendingRequest();
			}
		});
	}

	/**
	 * Ask the ringtone service to set a track as sound.
	 * @param trackIndex the index of the track
	 * @param ringtoneType the RingtoneManager type of the sound
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED; setting a sound needs external
		// storage.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		// Only ringtones need telephony; notification and alarm sounds work without it.
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The item, the playlist folder and the type go to SetRingtoneService, and its results
		// come back as broadcasts to SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Start the refresh animation, or remember to start it once the menu item exists.
	 */
	private void startRefreshAnimation() {
		boolean startRefreshWhenActionReady = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startRefreshWhenActionReady = false;
		}
		// If the menu item does not exist yet, the flag stays set so onCreateOptionsMenu starts
		// the animation once it does.
		refreshSpinning = startRefreshWhenActionReady;
	}

	/**
	 * Ensure that the refresh animation is stopped.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// The flag is always cleared, so a recreated menu does not spin.
		refreshSpinning = false;
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the current track.
	 * @param newPlaylist the new playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing is handed over if the service or the new playlist is missing. When the service
		// already holds a playlist, the new one takes over the service's playback state.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist =
					audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// If the service's playlist matches the local one, its current index is left
				// alone. Otherwise the new playlist is only handed over when it is the same
				// playlist the service already holds; a different playlist returns here and the
				// service keeps its own.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Get the track playing in the current playlist
					int currentTrackIndex =
							servicePlaylist.getCurrentIndex();
					// The old index is trusted only if it still points at the item the service is
					// playing. Otherwise the track is looked up in the new playlist, first by item
					// and then by uri, giving -1 when not found.
					if ((currentTrackIndex == -1) ||
							!AudioItem.areSame(
									servicePlaylist.getItem(currentTrackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentTrack =
								audioService.getCurrentItem();
						if (currentTrack != null) {
							// Try to get the current track index using the item, then the URI.
							currentTrackIndex =
									newPlaylist.indexOf(currentTrack);
							if (currentTrackIndex == -1) {
								currentTrackIndex =
										newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// Change current to the track that was playing in the old playlist (if possible)
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}

				// Set the state of the new playlist to the state of the service
				newPlaylist.playerState =
						audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Handle background changes in the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handle broadcast actions.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the action.
			String action = intent.getAction();
			if ("com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If the service plays this playlist or nothing...
				boolean updateService =
						(audioService != null) &&
								((audioService.getPlaylist() == null) ||
										audioService.getPlaylist().isSameAs(playlist));

				// Get the chosen repeat and shuffle mode (might have changed during playlist load)
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackMode shuffleMode = getShuffleMode();

				// Get the loaded playlist.
				Playlist newPlaylist =
						Audio484719_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Set-up the playlist for repeat and shuffle mode.
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Update the display.
					refreshPlaylistView();

					// Update the shuffle and repeat icons.
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the new playlist
					savePlaylist();

					// Update the player.
					if (updateService) {
						// Set the new playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerControls();

					// If active and paused...
					if ((audioService != null) && isPlayingCurrentPlaylist()) {
						if (audioService.getState() ==
								AudioService.PlaybackState.Paused) {
							if (timeBlinker != null) {
								timeBlinker.start();
							}
						}
					}
				}
			} else if ("com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is built again from the resources through
				// expansion.
				expandPlaylist();
			} else if ("com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// If the service plays this playlist or nothing...
				boolean updateService =
						(audioService != null) &&
								((audioService.getPlaylist() == null) ||
										audioService.getPlaylist().isSameAs(playlist));

				// Get the chosen repeat and shuffle mode (might have changed during playlist load)
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackMode shuffleMode = getShuffleMode();

				// Get the expanded playlist.
				Playlist newPlaylist =
						Audio484719_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Set-up the playlist for repeat and shuffle mode.
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Update the display.
					refreshPlaylistView();

					// Update the shuffle and repeat icons.
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Update the player.
					if (updateService) {
						// Set the new playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops whether or not an expanded playlist came back. The manager
				// saves the playlist after expanding because of SAVE_AFTER_EXPANDING, so
				// savePlaylist is not called here.
				stopRefreshAnimation();
			} else if ("com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do after saving.
			} else if ("com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus =
						intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// valueOf throws IllegalArgumentException if the status extra is not a
					// PlaylistStatus name. Only an expansion error stops the refresh spinner.
					PlaylistStatus status =
							PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * This class handles status changes from ringtone set intent service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Handle broadcast actions.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get broadcast action.
			String action = intent.getAction();
			if ("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do when the sound was set.
			} else if ("com.dev.app.nabil.cha3il.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported here.
			}
		}
	}

	/**
	 * This class handles status changes from cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * This class handles background changes in player state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * A BroadcastReceiver to handle background player actions.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the action.
			String action = intent.getAction();
			// Player broadcasts are ignored entirely unless the service is playing this activity's
			// playlist, so another playlist's state never changes these controls.
			if (!isPlayingCurrentPlaylist()) {
				// Do nothing if this playlist is not playing.
				return;
			}
			if ("com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED".equals(action)) {
				// Get the new state.
				String state = intent.getStringExtra(
						"com.dev.app.nabil.cha3il.extra.STATE");
				intent.getIntExtra(
						"com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);

				// Update the UI for the new state.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// valueOf throws when the state extra is missing or is not a PlaybackState
					// name.
					case Preparing:
						// Show the now playing text.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Update the player controls.
						updatePlayButtons(true);

						// Prepare to start playing.
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// Reset the seek point.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						// Change the play/pause buttons
						updatePlayButtons(false);

						// Stop the title blinker.
						stopTimeBlink();

						// Clear the title.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							// The title is cleared on stop, but a title already showing the
							// no_track text is kept.
							setTrackTitle("");
						}
						break;
					case Playing:
						// Update the player controls.
						refreshPlayerControls();
						updatePlayButtons(true);

						// Start playing, so disable blink.
						stopTimeBlink();
						break;
					case Paused:
						// Update the play/pause buttons.
						updatePlayButtons(false);

						// Blink the time during pause.
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					default:
						break;
				}

				// Update the list icons for the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.nabil.cha3il.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the progress view
				if (seekBar != null) {
					// A missing position extra moves the bar to 0.
					int seekPosition = intent.getIntExtra(
							"com.dev.app.nabil.cha3il.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dev.app.nabil.cha3il.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.dev.app.nabil.cha3il.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText =
							getString(R.string.no_track);
				} else if (audioService != null) {
					// If stopped, clear the title unless it shows "No track".
					if (audioService.getState() ==
							AudioService.PlaybackState.Stopped) {
						// While the player is stopped, a new now-playing text is replaced by an
						// empty title unless the no_track text is showing. A missing or empty text
						// always shows no_track.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.dev.app.nabil.cha3il.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do for a track change.
			} else if ("com.dev.app.nabil.cha3il.broadcast.ERROR".equals(action)) {
				// Get message to show user.
				String errorMessage =
						intent.getStringExtra(
								"com.dev.app.nabil.cha3il.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * AsyncTask for syncing playlist items and cache data.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * A reference to the enclosing activity needed to get playlist.
		 */
		Audio484719 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;

			boolean playlistChanged = false;
			if (playlist != null) {
				if (activity.cacheService != null) {
					boolean cacheEnabled = CacheSettings.isCacheEnabled();
					boolean autoCache = CacheSettings.isAutoDownloadEnabled();
					if (activity.audioService != null) {
						// If the playlist is active...
						boolean isActivePlaylist =
								playlist.isSameAs(
										activity.audioService.getPlaylist());
						AudioItem currentTrack;
						if (isActivePlaylist) {
							currentTrack =
									activity.audioService.getCurrentItem();
						} else {
							currentTrack = AudioItem.empty();
						}
						int playlistSize = playlist.size();
						// Each pass checks isCancelled before every item, so cancelling in onStop
						// ends it early. The result says whether any cache entry changed.
						for (int playlistIndex = 0;
								((playlistIndex < playlistSize) && !isCancelled());
								++playlistIndex) {
							// Get the next item.
							AudioItem audioItem =
									playlist.getItem(playlistIndex);
							if (audioItem == null) {
								continue;
							}

							String audioUri = audioItem.uri;
							boolean playingCurrent =
									audioItem.isSameAs(currentTrack);

							// Get the cache item for the current audio item.
							if (activity.cacheService.hasEntry(audioUri)) {
								CacheItem cacheItem =
										activity.cacheService.getCacheItem(audioUri);
								// An entry marked cached whose file is gone, or any cached entry
								// while caching is disabled, is marked not cached.
								if (cacheItem.pinned) {
									boolean isCached = cacheEnabled
											&& activity.isCachedFileAvailable(cacheItem.fileName);

									// If the cache item is no longer available...
									if (!isCached) {
										// Mark it non-cached
										activity.cacheService.setPinned(audioUri, false);
										playlistChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download becomes cached when its file exists;
									// otherwise it falls back to NONE.
									boolean isCached = cacheEnabled
											&& activity.isCachedFileAvailable(cacheItem.fileName);

									// If the cache item is available...
									if (isCached) {
										// Mark the cache item as available.
										activity.cacheService.setPinned(audioUri, true);
									} else {
										// Mark the cache item as not available
										activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}

								// Process the current cache item.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items download here only when auto-download is on, and
								// never for live streams or items that cannot be cached.
								if (autoCache &&
										(cacheState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() &&
											!audioItem.type.isLiveStream()) {
										// Initiate download
										activity.cacheService.download(
												audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) {
									// PLAYING or STREAMING entries are set to STOPPED unless this
									// playlist is active and the item is its current track.
									if (!isActivePlaylist || !playingCurrent) {
										// Mark it stopped
										activity.cacheService.setStatus(
												audioUri, CacheItem.CacheState.STOPPED);
										playlistChanged = true;
									}
								}
							}

							//
							// Update player state in cache service.
							//
							if (isActivePlaylist && playingCurrent) {
								AudioCacheService cacheService =
										activity.cacheService;

								// Get playing state.
								CacheItem.CacheState cacheState;
								// The current track's entry mirrors the player: STREAMING or
								// PLAYING while playing, PAUSED while paused. Any other player
								// state leaves the entry unchanged.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (activity.audioService.isPaused()) {
										cacheState = CacheItem.CacheState.PAUSED;
									} else {
										continue;
									}
								}
								cacheService.setStatus(audioUri, cacheState);
								playlistChanged = true;
							}
						}
					} else {
						// Without the player bound, only cache files are checked and playback
						// states are left alone.
						int playlistSize = playlist.size();
						for (int playlistIndex = 0;
								((playlistIndex < playlistSize) && !isCancelled());
								++playlistIndex) {
							// Get the next item.
							AudioItem audioItem =
									playlist.getItem(playlistIndex);
							if (audioItem == null) {
								continue;
							}

							// Get the cache item for the current audio item.
							String audioUri = audioItem.uri;
							if (activity.cacheService.hasEntry(audioUri)) {
								CacheItem cacheItem =
										activity.cacheService.getCacheItem(audioUri);
								if (cacheItem.pinned) {
									boolean isCached = cacheEnabled
											&& activity.isCachedFileAvailable(cacheItem.fileName);

									// If the cache item is no longer available...
									if (!isCached) {
										// Mark it non-cached
										activity.cacheService.setPinned(audioUri, false);
									} else {
										// A cached file that is still present changes nothing.
										continue;
									}
									playlistChanged = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = cacheEnabled
											&& activity.isCachedFileAvailable(cacheItem.fileName);

									// If the cache item is available...
									if (isCached) {
										// Mark the cache item as available.
										activity.cacheService.setPinned(audioUri, true);
									} else {
										// Mark the cache item as not available
										activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(playlistChanged);
		}

		/**
		 * Update the playlist view if the playlist changed.
		 * @param result
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean playlistChanged = (Boolean)result;
			// The list is redrawn only when the pass finished without being cancelled and changed
			// an entry.
			if (!isCancelled()) {
				if (playlistChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter =
								activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

	/**
	 * Set up the window.
	 * @param savedInstanceState the Bundle that specifies the arguments
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call the parent handler.
		super.onCreate(savedInstanceState);

		// Set up the broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio484719_activity_title);

		//
		// Set up the music controls.
		//
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id it has in R.layout.music_controls instead
			// of taking one from the stub.
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		//
		// Set up the play controls.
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator =
				(ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		//
		// Retrieve the RecyclerView and specify that the list size will not change.
		//
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size tells RecyclerView that adapter changes do not change the size of the
		// RecyclerView itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppUtils.getAppNameRes(this);
		}

		//
		// Set up values restored for state.
		//
		boolean showingTrackInfo;
		if (savedInstanceState != null) {
			// The keys read here must match the keys written in onSaveInstanceState.
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

			// Track info is still being retrieved.
			if (pendingTrack != null) {
				// A pending metadata fetch counts as showing track info. The playlist is then
				// loaded with a maximum age of 0, and the fetch dialog is prepared again.
				showingTrackInfo = true;
			}

			// Restore track info dialog contents.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Get the last now-playing text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Get saved state of the progress view.
			refreshSpinning =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// Get flag indicating whether the option has a refresh action.
			needsRefresh =
					savedInstanceState.getBoolean("NeedRefreshAction");

			// Get flag indicating whether the playlist is expandable.
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfo = false;
		}

		//
		// Handle Intent extras.
		//
		Intent activityStarter = getIntent();
		if (activityStarter != null) {
			// The default -1 means no track was asked for.
			autoPlayTrack =
					activityStarter.getIntExtra("AutoPlayTrack", -1);
			activityStarter.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is busy, nothing is loaded again. A fresh start computes the
		// expandable flag, a restored start keeps the saved flag, and an expansion still running
		// resumes the spinner.
		if (!Audio484719_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audio484719_track_types,
							R.array.Audio484719_track_files);
			if (playlistExpandable) {
				// The saved playlist is loaded with a maximum age of 86400000 ms (24 hours), or 0
				// when track info was showing or being fetched before recreation.
				needsRefresh = true;
				// Load the existing playlist; force a refresh unless restoring track info.
				loadPlaylist(!trackInfoShowing && !showingTrackInfo ? 86400000L : 0L);
			} else {
				// Build the playlist from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A playlist that is not expandable is built here directly from the array
				// resources with the saved modes; the manager is not involved.
				expander.path = STORE_URI;
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
						R.array.Audio484719_track_files,
						R.array.Audio484719_track_titles,
						R.array.Audio484719_track_descriptions,
						R.array.Audio484719_track_types);
				tracksExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				tracksExpander.playbackMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				needsRefresh = playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Audio484719_track_types,
								R.array.Audio484719_track_files);
			}

			// If the playlist is being expanded...
			if (Audio484719_PlaylistManager.isExpanding(this)) {
				// Start the refresh animation.
				startRefreshAnimation();
			}
		}

		// Hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Embed ad if it exists on layout.
		AdHelper.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Refresh current rotation value.
		Display display =
				((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Set colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Update the playlist views to a new playlist.
	 */
	private void refreshPlaylistView() {
		// Ensure that views are available.
		if (recyclerView == null) {
			return;
		}

		// Update playlist in the adapter.
		if (recyclerView.getAdapter() == null) {
			// The adapter is created on the first call; later calls only give it the new playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio484719));
		} else {
			// Set the playlist in the adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the saved position (if any).
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// "listIndex" is the first fully visible row stored by savePlaybackState, or 0 when
			// none was stored.
			int selectedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(selectedIndex);
			}
		}

		startCacheSync();

		// Auto-play if requested and the service is free.
		if ((playlist != null) && (audioService != null)) {
			// Auto-play starts only when the service is stopped or paused on another playlist, so
			// it never interrupts this playlist. The requested index is cleared either way.
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}

				// Clear flag.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isCurrentPlaylist =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			}

			// Reset flag.
			autoPlayPending = false;
		}
	}

	/**
	 * Runs the cache sync once both the playlist and the cache service are there; onStop ends it.
	 */
	private void startCacheSync() {
		if (cacheSyncTask == null && playlist != null && cacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Play an item in the playlist.
	 * @param index the 0-origin index to play
	 */
	private void playTrack(int index) {
		// Change the playlist position
		if (playlist != null) {
			// The playlist's current index changes even when nothing is played below.
			playlist.setCurrentIndex(index);
		}

		// Get the audio item
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		// Nothing is sent without a bound service or an item at that index.
		if (audioItem != null && audioService != null) {
			// Mark new playlist.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// Create an intent
			Intent mediaIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			mediaIntent.putExtra(
					"com.dev.app.nabil.cha3il.extra.TRACK_INDEX", index);
			startService(mediaIntent);

			// Look up the title view again.
			trackTitleView = null;
			// When unbound, the play intent is also used to bind, and refreshPlayerControls then
			// runs from onServiceConnected. bindRequested keeps onStart from binding a second
			// time.
			if (!serviceBound) {
				bindRequested = true;
				bindService(
						mediaIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerControls();
			}
		}
	}

	/**
	 * Set up the color resources.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		// If the option is enabled...
		if (swatchColor != -1) {
			// Set color on the control bar.
			toolbarSwatch = swatchColor;
			LinearLayout controlBar =
					(LinearLayout)findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(toolbarSwatch);
			}
		}
		// This runs for every swatch, including -1, which leaves the control bar background as it
		// was.
		applyThemeColors(themeColor);
	}

	/**
	 * Set theme colors
	 * @param color the color to use, or -1 to take it from the toolbar theme
	 */
	private void applyThemeColors(int color) {
		// -1 takes the primary color from the toolbar theme's text color. If the theme attribute
		// is missing, the previous primaryColor stays.
		if (color == -1) {
			int themeResId =
					ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor =
						ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		} else {
			primaryColor = color;
		}
		// The accent starts as the primary color and is derived from it when the toolbar theme
		// exists. Transport buttons and time labels use the primary color; the shuffle and repeat
		// indicators use the accent.
		accentColor = primaryColor;
		int themeResId =
				ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor =
					ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), primaryColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(
					primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(
					primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(
					primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(
					primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(
					accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(
					accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Bind the player service and register the receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Bind the player service.
		if (!serviceBound) {
			// bindRequested stays true until onStop unbinds, so a bind already asked for by
			// playTrack is not repeated.
			if (!bindRequested) {
				bindRequested = true;
				// Create an intent
				Intent mediaIntent =
						new Intent("com.dev.app.nabil.cha3il.audio.action.START", null,
								this, AudioService.class);
				mediaIntent.putExtra(
						"com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
				bindService(
						mediaIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		//
		// Set up the BroadcastReceiver
		//
		if (audioReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.nabil.cha3il.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.nabil.cha3il.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.nabil.cha3il.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.nabil.cha3il.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Set-up broadcast receiver to receive messages from the ringtone service.
		if (ringtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.nabil.cha3il.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
						ringtoneReceiver, filter);
			}
		}

		// Set-up broadcast receiver to receive messages from playlist manager.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
						playlistReceiver, filter);
			}
		}

		// Set up player controls.
		refreshPlayerControls();
	}

	/**
	 * Check if phone is able to send/receive calls.
	 */
	private boolean hasTelephony() {
		// A missing TelephonyManager is treated as a phone, so the ringtone option stays
		// available.
		TelephonyManager tm = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		if (tm != null) {
			return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return true;
	}

	/**
	 * Save the playlist.
	 */
	private void savePlaylist() {
		// Create "save playlist" intent.
		Intent mediaIntent =
				new Intent(
						"com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.action.SAVE",
						null,
						this,
						Audio484719_PlaylistManager.class);
		mediaIntent.putExtra(
				"com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE_NAME);

		// Hand the playlist to the playlist manager.
		Audio484719_PlaylistManager.setPlaylist(playlist);

		// The playlist is handed over through the static setter before the SAVE intent starts, so
		// the manager has it when the intent is handled.
		startService(mediaIntent);
	}

	/**
	 * Start the playlist manager to expand the playlist.
	 */
	private void expandPlaylist() {
		// Create intent for playlist expansion.
		Intent intent = new Intent(
				"com.dev.app.nabil.cha3il.Audio484719.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio484719_PlaylistManager.class);

		// Build a new playlist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = STORE_URI;
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.playbackMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// The manager receives this base playlist, with the current modes, before the EXPAND
		// intent is sent. The track data comes from the array resource ids below.
		expander.ownerClassName = getClass().getName();

		// Hand the playlist to the playlist manager.
		Audio484719_PlaylistManager.setPlaylist(expander.build());

		// Get the array resources that specify the data.
		// - Content filename
		// - Track titles
		// - Track descriptions
		// - Track formats
		int filesId = R.array.Audio484719_track_files;
		int titlesId = R.array.Audio484719_track_titles;
		int descriptionsId = R.array.Audio484719_track_descriptions;
		int typesId = R.array.Audio484719_track_types;

		// Specify the files/titles/descriptions/types resources.
		intent.putExtra(
				"com.dev.app.nabil.cha3il.PlaylistManager.extra.FILES_RES_ID",
				filesId);
		intent.putExtra(
				"com.dev.app.nabil.cha3il.PlaylistManager.extra.TITLES_RES_ID",
				titlesId);
		intent.putExtra(
				"com.dev.app.nabil.cha3il.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				descriptionsId);
		intent.putExtra(
				"com.dev.app.nabil.cha3il.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				typesId);

		// Specify the name of the playlist file
		intent.putExtra(
				"com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE_NAME);

		// Save the playlist after expanding it.
		intent.putExtra(
				"com.dev.app.nabil.cha3il.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The spinner starts as soon as expansion is requested. It stops when PLAYLIST_EXPANDED or
		// an expansion error arrives.
		startRefreshAnimation();
	}

	/**
	 * Fill the track info dialog fields.
	 * @param track the track
	 * @param info the stream metadata, if any
	 */
	private void fillTrackInfo(AudioItem track, StreamInfo info) {
		String shoutcastText;
		// StreamInfo.empty() is compared by reference, so only that exact instance counts as no
		// metadata.
		if (info != null && info != StreamInfo.empty()) {
			final String EOL = System.getProperty("line.separator");
			// With a song title, the dialog title is the track title, two line separators, then
			// the song title. Otherwise it is the track title alone.
			trackInfoTitle = info.getSongTitle().length() > 0
					? track.title + EOL + EOL + info.getSongTitle() : track.title;

			// Add the status, number of listeners (current, peak, and max), and the stream bit rate.
			shoutcastText =
					getString(info.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) +
					EOL +
					getString(
							R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
					EOL +
					getString(
							R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
					EOL +
					getString(
							R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
					EOL +
					getString(
							R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = track.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always cleared here, so those sections stay hidden in the
		// dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Show the track info dialog once the track info is known.
	 */
	void showTrackInfo(final AudioItem track, final StreamInfo info) {
		// No longer downloading.
		trackInfoTask = null;
		// These are cleared before the post, so a cancel or a new request does not see this
		// finished task.
		pendingTrack = null;

		if (handler != null) {
			// Dialog work is posted to the UI handler so it runs after the loader callback
			// returns.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Close progress dialog.
					removeDialog(DIALOG_FETCHING_TRACK_INFO);

					fillTrackInfo(track, info);

					// Reset the scroll position.
					trackInfoScrollY = 0;

					// Show the track info container.
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Determine whether the current URI differs from the one known to have no metadata.
	 * @param uri the address of the HTML
	 * @return true if the html is different from that which is known to be bad.
	 */
	private boolean hasNewHtml(String uri) {
		// A null uri never counts as new, so a stream without a uri skips the fetch.
		if (uri == null) {
			return false;
		}

		// Determine whether metadata retrieval is worth trying.
		return !uri.equals(lastBadHtml);
	}

	/**
	 * The rotation of the display.
	 */
	private int rotation = -1;

	/**
	 * Track info dialog fields.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The current visibility state of the track info dialog.
	 */
	boolean trackInfoShowing;

	/**
	 * The toast used to show messages.
	 */
	private Toast toast = null;

	/**
	 * The property that indicates whether the playlist can be expanded.
	 */
	private boolean playlistExpandable;

	/**
	 * The resource id of the app label.
	 */
	int appNameRes = -1;

	/**
	 * Flag indicating whether the refresh animation should run.
	 */
	private boolean refreshSpinning;

	/**
	 * Flag indicating whether this instance is being retained.
	 */
	private boolean retainingInstance;

	/**
	 * The item in the options menu that has the spinning icon.
	 */
	private MenuItem refreshItem;

	/**
	 * Flag indicating whether the refresh item should appear in the options menu.
	 */
	private boolean needsRefresh;

	/**
	 * The view for track metadata.
	 */
	private View trackInfoView;

	/**
	 * Flag indicating whether binding to the audio service was requested.
	 */
	private boolean bindRequested = false;

	/**
	 * The current last bad HTML metadata.
	 */
	volatile String lastBadHtml;

	/**
	 * The track whose info is being retrieved.
	 */
	AudioItem pendingTrack;
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;

	/**
	 * The status text.
	 */
	private String statusText;

	/**
	 * The player type from the preferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * The SeekBar.
	 */
	private SeekBar seekBar;

	/**
	 * The TextView for the track title.
	 */
	private TextView trackTitleView;

	/**
	 * The TextView components of the timecode.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Media player image buttons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The task for retrieving track metadata.
	 */
	TrackInfoLoader trackInfoTask;

	/**
	 * The playlist being used.
	 */
	private Playlist playlist;

	/**
	 * The color of the control bar.
	 */
	private int toolbarSwatch;

	/**
	 * The primary color.
	 */
	private int primaryColor = -536870913;

	/**
	 * The accent color.
	 */
	private int accentColor = -536870913;

	/**
	 * The broadcast manager for this context.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The AudioService instance associated with this activity.
	 */
	private AudioService audioService;

	/**
	 * The cache service.
	 */
	private AudioCacheService cacheService;

	/**
	 * Flag indicating whether the service was bound.
	 */
	private boolean serviceBound =
			false;

	/**
	 * Flag indicating whether the cache was bound.
	 */
	private boolean cacheBound;

	/**
	 * Flag indicating whether ringtone support is active.
	 */
	private boolean ringtoneEnabled =
			true;

	/**
	 * Flag indicating whether notification support is active.
	 */
	private boolean notificationEnabled =
			true;

	/**
	 * Flag indicating whether alarm sound support is active.
	 */
	private boolean alarmEnabled =
			true;

	/**
	 * Flag indicating whether sharing support is active.
	 */
	private boolean shareEnabled =
			true;

	/**
	 * Flag indicating whether sharing on the options menu is active.
	 */
	private boolean shareMenuEnabled =
			true;

	/**
	 * The receiver for messages sent by the player.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * The receiver for messages sent by the ringtone service.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The receiver for messages sent by the playlist service.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The Handler for posting to the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The BlinkTimer used to blink the current time when paused.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(
			new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the current-time label between visible and invisible.
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * The track that will automatically play.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The name of the data file used for the cache list.
	 */
	private static final String CACHE_FILE_NAME = "audio_cache.dat";

	/**
	 * The name of the data file used for the cache metadata.
	 */
	private static final String CACHE_METADATA_FILE_NAME = "Audio484719_cache.dat";

	/**
	 * The name of the data file used for the playlist.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio484719_playlist.json";

	/**
	 * The path of the playlist.
	 */
	private static final String STORE_URI = "Audio484719/playlist_916103_532887_484719";

	/**
	 * The name of the preferences file for the audio modes.
	 */
	private static final String AUDIO_PLAYLIST = "com.dev.app.nabil.cha3il.AudioActivity";

	/**
	 * The key for the preference that saves the current shuffle mode.
	 */
	private static final String AUDIO_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * The key for the preference that saves the current repeat mode.
	 */
	private static final String AUDIO_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * The dialog ids.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_FETCHING_TRACK_INFO = 3;

	/**
	 * Flag indicating whether the first track should play once the playlist is ready.
	 */
	private boolean autoPlayPending;
}
