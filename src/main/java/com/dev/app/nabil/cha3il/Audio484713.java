/*
 * Shows an audio playlist in a RecyclerView, drives playback through a bound AudioService, and
 * uses a bound AudioCacheService for downloads, saved progress and cached files. onCreate either
 * builds the playlist directly from resource arrays or asks the playlist manager service to load
 * or expand it; that service answers with local broadcasts that PlaylistManagerReceiver turns into
 * the shared playlist field. onStart binds both services and registers the receivers, and onStop
 * saves the playlist, cancels the cache sync, unbinds and unregisters, so the two must stay
 * paired. Playback UI follows AudioServiceReceiver broadcasts and a one-second seek bar poller,
 * but only while the service holds this activity's playlist. Sound-setting actions pass through a
 * write-settings step and a storage permission step, sharing permissionRequestCode and
 * permissionTrackIndex across those asynchronous callbacks.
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
 * Serves as its own click listener for the control buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter, which refreshList creates with this activity passed in for
 * those roles.
 */
public class Audio484713 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Background colour from onToolbarSwatchReady, applied to the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTitle, kept even when the title view is missing; refreshPlayerUi, the
	 * receivers and saved instance state read it to decide whether the shown title may be
	 * replaced.
	 */
	private String statusText;
	/**
	 * Yields "audio_event": "Audio" lowercased is "audio", then the suffix is appended.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio484713_activity_title);
	}

	/**
	 * Stays -1 until onCreate resolves the app-name string resource; both share actions use it for
	 * their fallback text.
	 */
	int fallbackTitleRes = -1;

	private static boolean featureEnabled = true;
	/**
	 * Static, so every instance of this activity shares one reachability helper; isParentReachable
	 * queries it.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
	/**
	 * -1 means no pending permission or settings request. Set together with permissionTrackIndex,
	 * and cleared on every outcome.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist index waiting for a permission or settings result; -1 means none is pending.
	 */
	private int permissionTrackIndex = -1;
	/**
	 * Reloaded from PodcastPreferences in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours start equal and are replaced by applyToolbarTheme; activeColor tints enabled
	 * controls and indicators that are on, inactiveColor the shuffle and repeat indicators when
	 * off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private AudioService audioService;
	/**
	 * serviceBound is set once the connection delivers the service, serviceBinding while a bind is
	 * in flight, so onStart does not bind a second time; onStop clears both together.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Toggled by the blink runnable to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Created when the activity object is constructed, so it posts to that thread's looper;
	 * showTrackInfo and the track-info dialog preparation post their UI work through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when none; consumed and
	 * reset to -1 by the service connection or by refreshList.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when the track arrays call for the playlist manager to expand the list; decides whether
	 * onStop saves the playlist and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private SeekBar seekBar;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private TextView titleView;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress should show but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu checks it and starts the progress then. Saved with instance state.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; without it onCreateOptionsMenu removes the item.
	 * Saved with instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; onPrepareDialog for dialog 3 reads it, and it is
	 * saved as a parcelable so a recreated activity can start the fetch again.
	 */
	AudioItem pendingTrackItem;
	private Playlist playlist;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo when results arrive.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Compared with a live stream's uri by isNewHtml; when equal, the URL metadata fetch is
	 * skipped and empty stream info is shown instead. Saved and restored with instance state.
	 */
	volatile String lastHtml;
	/**
	 * Scroll offset of the track-info description, captured in onSaveInstanceState and reapplied
	 * when dialog 2 is prepared; showTrackInfo resets it to 0 for new info.
	 */
	int trackInfoScrollY;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The single running cache sync; startCacheSync starts one only while this is null, and onStop
	 * cancels and clears it.
	 */
	private CacheSyncTask cacheTask;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheConnection2;
	private boolean cacheBound;
	private TextView currentTimeView, totalTimeView;
	private View trackInfoView;
	private ImageButton playButton, pauseButton;

	/**
	 * Builds the share text. For example title "Song", album "Best", no artist and year "1999"
	 * give "Song (Best, 1999)", and a shareable uri is then appended after a space. Without a
	 * title only the uri is used; the content, even when empty, is always passed through the
	 * listening_to format string.
	 */
	private String describeItem(AudioItem item) {
		String content = "";
		if (item != null) {
			// include all track metadata if available
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					content = title + " (";
					if (hasAlbum) {
						content += album;
						if (hasArtist) {
							content += ", " + artist;
						}
						if (hasYear) {
							content += ", " + year;
						}
					} else if (hasArtist) {
						content += artist;
						if (hasYear) {
							content += ", " + year;
						}
					} else if (hasYear) {
						content += year;
					}
					content += ")";
				} else {
					content = title;
				}
				// The uri is added only when hasShareableUri reports true, so items without a
				// shareable uri share their metadata alone.
				if (item.hasShareableUri()) {
					if (content.length() > 0) {
						content += " ";
					}
					content += item.uri;
				}
			} else {
				// fall back to uri only if there's no title
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					content = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, content);
	}

	// MENU PERMISSION HANDLING--------------------------------

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1, 2 and 3 are the sound kinds that saveWithPermission used as request codes,
		// mapped to ringtone, notification and alarm types; any other code goes to super. A denied
		// or cancelled request, seen as an empty or non-granted result array, does nothing.
		switch (requestCode) {
			case 1: {
				// if request is cancelled, the results array is empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// permission was granted, do the ringtone task item
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				} else {
					// permission denied, do nothing
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// permission was granted, do the notification task item
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				} else {
					// permission denied, do nothing
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// permission was granted, do the alarm sound task item
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				} else {
					// permission denied, do nothing
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Reset after every result, granted or not, so a later result cannot act on a stale track
		// index.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * which selects the sound kind (1 ringtone, 2 notification, 3 alarm). trackIndex is the
	 * playlist index that setAsSound takes. Both are stored so the asynchronous permission result
	 * can finish the job. They are cleared on every outcome.
	 */
	private void saveWithPermission(int which, int trackIndex) {
		// Stored before any branch, because the rationale dialog reads permissionRequestCode when
		// the user agrees, long after this method returns.
		permissionRequestCode = which;
		permissionTrackIndex = trackIndex;
		// check if user has granted permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// if user has denied permission, explain what happens and request again
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showChoiceDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// This which is the dialog button and shadows the method parameter, so
							// the request code is taken from permissionRequestCode instead.
							switch (which) {
								// User has agreed to proceed
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Audio484713.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
									break;
								}
								// User has cancelled
								case DialogInterface.BUTTON_NEGATIVE: {
								}
								// BUTTON_NEGATIVE falls through to here, so cancelling and any
								// unexpected button both clear the pending request.
								default: {
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					});
			} else {
				// No rationale needed, so the request goes out at once; the result arrives in
				// onRequestPermissionsResult with which as its request code.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					which);
			}
		} else {
			// permission is granted, proceed with menu item action
			switch (which) {
				case 1: {
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// Permission was already held, so the action ran synchronously above and the pending
			// state can be cleared right away.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones only, the device has telephony. When all pass,
	 * the item, playlist folder and sound type go to SetRingtoneService as intent extras; each
	 * failed check shows a long toast instead.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		String sdcardState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// item is live stream
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// item has valid uri
					if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					// item is not valid audio item
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				// no playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// external storage not mounted
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the toasts above; any other type throws
	 * IllegalArgumentException, so callers pass only the three sound types.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	// TRACK INFO HANDLING--------------------------------

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		// do play task item
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; separate from the
	 * activity-scoped getPreferences file that savePreferences and refreshList use.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dev.app.nabil.cha3il.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored shuffle mode, SEQUENTIAL when nothing is stored. Enum.valueOf throws
	 * IllegalArgumentException for a stored name matching no constant and never returns null, so
	 * the fallback through the playlist, the service and SEQUENTIAL runs only when getPrefs
	 * returns null.
	 */
	private Playlist.PlaybackMode getShuffleMode() {
		Playlist.PlaybackMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.PlaybackMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.playbackMode;
			}
			if (audioService != null) {
				return audioService.getPlaybackMode();
			}
			mode = Playlist.PlaybackMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Same lookup as getShuffleMode for the REPEAT_MODE key, with OFF as the stored default and
	 * the same fallback chain.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be a
	 * different object. The service list is shuffled again only when it does not hold the same
	 * tracks as the activity list. Icon, stored preference and optional toast follow; commit
	 * writes synchronously, so the next getShuffleMode already sees the new value.
	 */
	private void setShuffleMode(Playlist.PlaybackMode mode, String message) {
		Playlist pl = playlist;
		if (pl != null) {
			pl.playbackMode = mode;
			if (mode == Playlist.PlaybackMode.SHUFFLE) {
				pl.shuffle();
			}
		}
		pl = (audioService != null) ? audioService.getPlaylist() : null;
		if (pl != null) {
			pl.playbackMode = mode;
			if ((mode == Playlist.PlaybackMode.SHUFFLE) && ((playlist != null) ? !pl.hasSameTracks(playlist) : true)) {
				pl.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.PlaybackMode mode) {
		ImageButton indicator =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				// SEQUENTIAL falls through to default, which restores the plain shuffle icon in
				// the inactive colour.
				case SEQUENTIAL: {
				}
				default:
					indicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service first, then to the local playlist, the indicator icon, the
	 * stored REPEAT_MODE and the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator =
			(ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case ALL_TRACKS:
					indicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				// OFF falls through to default, which restores the plain repeat icon in the
				// inactive colour.
				case OFF: {
				}
				default:
					indicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One listener serves both buttons, so callers switch on the which argument; the cancel
	 * listener covers back-press or a touch outside the dialog.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
			new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Restores VISIBLE after stopping, since the last blink tick may have left the time hidden.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reuses one Toast, created on first use, changing its text for each message; null or empty
	 * messages show nothing.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * WRITE_SETTINGS needs the user's grant only from API 23 (M); on older versions it is treated
	 * as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible, so the time blinks
	 * while paused; the service connection and receivers start it on Paused, stopBlinking ends it.
	 */
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				// blink time text
				if (currentTimeView != null) {
					currentTimeView.setVisibility(
						blinkState ? View.VISIBLE : View.INVISIBLE);
					blinkState = !blinkState;
				}
			}
		});
	/**
	 * Polls the service once a second, updating the seek bar and current time; it reposts itself
	 * only while isPlaying is true, so the loop ends on pause or stop. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				SeekBar sb = seekBar;
				if (sb != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						sb.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						sb.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						sb.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Re-finds the seek bar each call because onStop drops it. When the service holds this
	 * playlist, the bar gets duration and position, the title is set only if empty or "no track",
	 * the poller starts while playing, and user drags seek. Otherwise bar, times and title reset
	 * to "0:00" and "no track", blinking stops and rows redraw.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrent()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if ((titleView == null) ||
						(statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					String time;
					if (pos != -1) {
						seekBar.setProgress(pos);
						time = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					pos = audioService.getDuration();
					time = (pos != -1) ?
						TimeFormatter.format(pos) : "0:00";
					setTotalTime(time);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only user moves seek, and only while the service plays this list;
							// otherwise the time label still follows the thumb without seeking.
							if (fromUser && (audioService != null)) {
								if (isPlayingCurrent()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(
									TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A playing flag counts only when the service holds this activity's playlist; then pause shows
	 * and play hides, otherwise the reverse, so exactly one of the found buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingCurrent();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Records the text in statusText before touching the view, so the value survives even when the
	 * view is not found.
	 */
	private void setTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	/**
	 * True only for a non-null html that differs from lastHtml; null never counts as new.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && (!html.equals(lastHtml));
	}

	/**
	 * Resolves the path through the cache service and checks that the file exists on disk; false
	 * when the cache service is not bound or the path is null or empty.
	 */
	private boolean isCachedFile(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
			new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Clears the task and pending item, then posts the update to the handler's looper. For stream
	 * info other than StreamInfo.empty(), a non-empty song title is placed below the item title
	 * after two line separators, and status, listener counts, peak, maximum and bitrate are
	 * formatted into the shoutcast text. Artist, album and year are cleared before dialog 2 shows.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		final Handler h = handler;
		if (h != null) {
			h.post(new Runnable() {
				@Override
				public void run() {
					// do this to force dialog recreate
					removeDialog(3);
					String shoutcast;
					if ((info != null) && (info != StreamInfo.empty())) {
						String separator = System.getProperty("line.separator");
						trackInfoTitle = (info.getSongTitle().length() > 0) ?
							(item.title + separator + separator + info.getSongTitle()) : item.title;
						// Any status value other than 0 shows the online status.
						shoutcast = getString((info.status != 0) ?
							R.string.metadata_status_online : R.string.metadata_status_offline) +
							separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
							separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
							separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
							separator + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Moves the local cursor, then reads the item from the adapter. With a service, it hands over
	 * the playlist, resets start position and auto-resume, and sends a play intent with the track
	 * index; if not bound yet it binds with that same intent, else it refreshes the UI at once.
	 * Without a service nothing is started.
	 */
	private void playTrack(int position) {
		Playlist pl = playlist;
		if (pl != null) {
			pl.setCurrentIndex(position);
		}
		PlaylistAdapter adapter =
			(PlaylistAdapter) recycler.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null) {
			AudioService svc = audioService;
			if (svc != null) {
				svc.setPlaylist(playlist);
				svc.startPosition = 0;
				svc.setAutoResume(false);
				Intent intent = new Intent(svc.getPlayAction(), null, this, svc.getClass());
				intent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", position);
				startService(intent);
				titleView = null; // force set when started
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Each menu item's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the position; onContextItemSelected decodes both. The
	 * ringtone item appears only on telephony devices, and nothing is added for an invalid
	 * position.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist position and the group id carries the action;
		// onCreateItemContextMenu adds items with these roles. -1 means no position, and the item
		// goes to super.
		int index = item.getItemId();
		if (index != -1) {
			int id = item.getGroupId();
			switch (id) {
				// Groups 1 to 3 share one path: with WRITE_SETTINGS granted, go on to the storage
				// permission step; otherwise ask the user to grant it in system settings first,
				// resumed in onActivityResult.
				case 1: {
					// possibility set as ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							// can set as ringtone, do rest of task item here
							saveWithPermission(1, index);
						} else {
							checkWriteSettingsPermission(1, index);
						}
						return true;
					}
					break;
				}
				case 2: {
					// possibility set as notification sound
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							// can set as notification sound, do rest of task item here
							saveWithPermission(2, index);
						} else {
							checkWriteSettingsPermission(2, index);
						}
						return true;
					}
					break;
				}
				case 3: {
					// possibility set as alarm sound
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							// can set as alarm sound, do rest of task item here
							saveWithPermission(3, index);
						} else {
							checkWriteSettingsPermission(3, index);
						}
						return true;
					}
					break;
				}
				// Share uses describeItem, falling back to the app name when the text is empty; an
				// error toast and the share intent never both occur.
				case 4: {
					// possibility share
					if (shareMenuEnabled) {
						Intent intent = null;
						String msg = "";
						int error = -1;
						Playlist pl = playlist;
						if (pl != null) {
							AudioItem ai = pl.getItem(index);
							if (ai != null) {
								msg = describeItem(ai);
								if (msg.length() == 0) {
									msg = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								error = R.string.error_could_not_get_selected_item;
							}
						} else {
							error = R.string.error_no_playlist;
						}
						if (error != -1) {
							Toast.makeText(this, error, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
						return true;
					}
					break;
				}
				// Stores the item and shows progress dialog 3; onPrepareDialog starts the fetch
				// from pendingTrackItem.
				case 6: {
					// show track info
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null) {
							ai.type.isLiveStream();
							pendingTrackItem = ai;
							showDialog(3);
						}
					}
					return true;
				}
				// Downloads a non-live downloadable item with a PendingIntent that later plays it
				// through AudioService. Both PendingIntents get fresh IdGenerator request codes,
				// so earlier ones with equal intents are not reused. The play intent carries the
				// playlist id, manager prefix, optional title and a pending intent that reloads
				// the playlist file.
				case 11: {
					// download item to cache and play it when done
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
							int id2 = IdGenerator.next();
							// create auto-play intent to play item from cache
							Playlist pl = playlist;
							String title = item2.title;
							Intent playIntent =
								new Intent("com.dev.app.nabil.cha3il.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
							if (pl != null) {
								playIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_ID", pl.id);
							}
							playIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_MANAGER_PREFIX",
								Audio484713_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty()) {
								playIntent.putExtra("com.dev.app.nabil.cha3il.extra.TITLE", title);
							}
							Intent playlistLoadIntent = Audio484713_PlaylistManager.createLoadIntent(this, "Audio484713_playlist.json");
							playIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
							PendingIntent autoPlay =
								PendingIntent.getService(this, id2, playIntent, 0);
							if (autoPlay != null) {
								// A bound cache service takes the call directly; otherwise the
								// cache service is started with the same data as intent extras.
								if (audioCacheService != null) {
									audioCacheService.startDownload(
										item2.uri, false, true, autoPlay);
								} else {
									// start download service if not bound
									Intent intent = new Intent(
										"com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra(
										"com.dev.app.sample.cha3il.extra.FROM_URI", item2.uri);
									intent.putExtra(
										"com.dev.app.sample.cha3il.extra.AUTOPLAY", true);
									intent.putExtra(
										"com.dev.app.sample.cha3il.extra.AUTOPLAY_INTENT", autoPlay);
									startService(intent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}
					}
					return true;
				}
				// Plain download without auto-play: direct when the cache service is bound, else
				// through a started cache service.
				case 12: {
					// download item to cache
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri);
								return true;
							}
							// start download service if not bound
							Intent intent = new Intent(
								"com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
								"com.dev.app.sample.cha3il.extra.FROM_URI", item2.uri);
							intent.putExtra(
								"com.dev.app.sample.cha3il.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					return true;
				}
				// Cancelling works only while the cache service is bound; otherwise nothing
				// happens.
				case 13: {
					// cancel download
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
					return true;
				}
				// Groups 14 and 15 both play the track, like a row click.
				case 14:
				case 15: {
					playTrack(index);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					return true;
				}
				// Acts only when the service holds this playlist and the index is its current
				// track; other tracks are left alone.
				case 16: {
					// pause playback if this item is currently playing
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
							// do in service
							AudioService svc = audioService;
							svc.startPosition = 0;
							svc.setAutoResume(false);
							Intent intent = new Intent(svc.getPauseAction(), null, this, svc.getClass());
							startService(intent);
						}
					}
					return true;
				}
				case 17: {
					// stop playback if this item is currently playing
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
							AudioService svc = audioService;
							svc.startPosition = 0;
							svc.setAutoResume(false);
							Intent intent = new Intent(svc.getStopAction(), null, this, svc.getClass());
							startService(intent);
						}
					}
					return true;
				}
				// For the current track, seeks to 0 and zeroes its saved progress; for any other
				// track only the saved progress is zeroed, and only when the cache service is
				// bound. Rows redraw only when something changed.
				case 18: {
					// seek to start, and reset the saved position
					boolean changed = false;
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
							// do in service
							AudioService svc = audioService;
							svc.startPosition = 0;
							svc.setAutoResume(false);
							svc.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							// just reset the saved position
							audioCacheService.setProgress2(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter =
								recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				}
				// Deletes the cached file through the bound cache service, or by starting that
				// service with a DELETE intent.
				case 19: {
					// delete cached file
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							if (audioCacheService != null) {
								// delete download file
								audioCacheService.deleteCached(item2.uri);
							} else {
								// start delete service if not bound
								Intent intent = new Intent(
									"com.dev.app.sample.cha3il.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(
									"com.dev.app.sample.cha3il.extra.FROM_URI", item2.uri);
								startService(intent);
							}
						}
					}
					return true;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Reached only through the break of groups 1 to 4 when their feature flag is off; the item
		// is still reported as handled.
		return true;
	}

	/**
	 * Stores the first completely visible row, 0 when none, plus the playlist's player state and
	 * current index, in the activity-scoped preferences; refreshList scrolls back to listIndex.
	 * Nothing is saved when the layout manager is null.
	 */
	private void savePreferences() {
		// save scroll position
		LinearLayoutManager lm = layoutManager;
		if (lm != null) {
			int index = lm.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// save player state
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
	 * True only when both exist and the service's playlist is the same as this activity's; most UI
	 * updates and all service broadcasts are gated on it.
	 */
	private boolean isPlayingCurrent() {
		return ((audioService != null) && (playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * On connect: takes the service from the binder, refreshes the UI, starts blinking if paused
	 * on this list, and reconciles playlists. An empty service gets this playlist; a matching one
	 * replaces the local list so both share one object. Then an explicit autoPlayTrack wins over
	 * autoPlayPending, which plays track 0.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			if ((audioService != null) && isPlayingCurrent() &&
				(audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist pl = audioService.getPlaylist();
				if ((pl == null) || (pl.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSameAs(pl)) { // dynamic playlist or same
					playlist = pl;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter =
						(PlaylistAdapter) recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(pl);
					}
				}
				if (autoPlayTrack >= 0) {
					// have set track index (passed in intent)
					// start playing track
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * On connect the cache service is pointed at audio_cache.dat and merged with this screen's
	 * cache file, and only after both calls does the sync task start.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.mergeCache("Audio484713_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnection2 = null;
		}
	};

	/**
	 * Asks the playlist manager to load the JSON playlist file, passing maxAgeMillis as given; the
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dev.app.nabil.cha3il.Audio484713.PlaylistManager.action.LOAD",
			null, this, Audio484713_PlaylistManager.class);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484713_playlist.json");
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Publishes a playlist built with the stored shuffle and repeat modes through the manager's
	 * static setCurrentPlaylist, then asks the manager to expand it from the four track resource
	 * arrays and save it to the JSON file. A PLAYLIST_EXPANDED or ERROR broadcast ends the refresh
	 * progress started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.dev.app.nabil.cha3il.Audio484713.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio484713_PlaylistManager.class);
		Playlist.PlaylistExpander builder =
			new Playlist.PlaylistExpander(this);
		builder.path = "Audio484713/playlist_916103_532887_484713";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.playbackMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio484713_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILES_RES_ID", R.array.Audio484713_track_files);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio484713_track_titles);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio484713_track_descriptions);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio484713_track_types);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484713_playlist.json");
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshButton();
	}

	/**
	 * The playlist is handed over through the static setter before the SAVE intent starts, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dev.app.nabil.cha3il.Audio484713.PlaylistManager.action.SAVE", null, this,
			Audio484713_PlaylistManager.class);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484713_playlist.json");
		Audio484713_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expands the refresh action view now when the menu item exists; otherwise leaves
	 * progressWhenReady true for onCreateOptionsMenu to act on.
	 */
	private void showRefreshButton() {
		boolean progress = true;
		MenuItem item = refreshMenuItem;
		if (item != null) {
			progress = false;
			android.support.v4.view.MenuItemCompat.expandActionView(item);
		}
		progressWhenReady = progress;
	}

	private void hideRefreshButton() {
		MenuItem item = refreshMenuItem;
		if (item != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(item);
		}
		progressWhenReady = false;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Records the pending action, explains the need, and on OK opens the system write-settings
	 * screen for this package with request code 50. onActivityResult resumes with
	 * saveWithPermission if the grant was made; cancelling clears the pending state.
	 */
	private void checkWriteSettingsPermission(int which, final int trackIndex) {
		permissionRequestCode = which;
		permissionTrackIndex = trackIndex;
		// explain why the permission is needed, then open the system settings
		showChoiceDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						// User has agreed to proceed
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dev.app.nabil.cha3il"));
							startActivityForResult(intent, 50);
							break;
						}
						// Negative falls through to default, clearing the pending action.
						case DialogInterface.BUTTON_NEGATIVE: {
						}
						// User has cancelled
						default: {
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			});
	}

	/**
	 * The adapter is created on first use and otherwise repointed. The scroll position saved by
	 * savePreferences is restored. A pending auto-play starts only if the service is stopped, or
	 * is paused on a different list.
	 */
	private void refreshList() {
		if (recycler == null) {
			return; // created but not yet bound
		}
		// The adapter is created once with this activity as its listeners and the row layout;
		// later calls only swap in the current playlist.
		if (recycler.getAdapter() == null) {
			int res = R.layout.audio_list_row_audio484713;
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, res));
		} else {
			PlaylistAdapter adapter =
				(PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// The sync needs the playlist, so it is tried again here in case the cache service
		// connected before the playlist arrived.
		startCacheSync();
		// if playlist and service exist
		if ((playlist != null) && (audioService != null)) {
			// if there's a playlist index
			if (autoPlayTrack >= 0) {
				// if same playlist
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// if service is stopped, or is paused overriding a different playlist
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// Consumed even when playback was not started, so a later refresh does not replay
				// it.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				// if same playlist
				boolean samePlaylist =
					playlist.isSameAs(audioService.getPlaylist());
				// if service is stopped, or is paused overriding a different playlist
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
					playTrack(0); // don't change index
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Runs the cache sync once both the playlist and the cache service are there; onStop ends it.
	 */
	private void startCacheSync() {
		// cacheTask is cleared only in onStop, so at most one sync runs between a start and the
		// next stop.
		if ((cacheTask == null) && (playlist != null) && (audioCacheService != null)) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Hands npl to the service. If the service list differs from the old local playlist, it is
	 * replaced only when it is the same list as npl, and the current index is carried over by
	 * finding the playing item in npl by identity, then by uri. For example, a playing track at
	 * index 4 of npl makes 4 npl's current index. The service state is copied to npl.
	 */
	private void syncServicePlaylist(Playlist npl) {
		if ((audioService != null) && (npl != null)) {
			Playlist pl = audioService.getPlaylist();
			if (pl != null) {
				Playlist.checkState();
				if (!pl.matches(playlist)) {
					if (!pl.isSameAs(npl)) {
						return;
					}
					int index = pl.getCurrentIndex();
					// Index -1, or an index whose item is not the playing one, cannot be trusted,
					// so the playing item is looked up in npl instead.
					if ((index == -1) ||
						!AudioItem.areSame(pl.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = npl.indexOf(item);
							if (index == -1) {
								index = npl.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (npl.isValidIndex(index)) {
						npl.setCurrentIndex(index);
					}
				}
				npl.playerState = audioService.getState();
			}
			audioService.setPlaylist(npl);
			audioService.startPosition = 0;
		}
	}

	// ACTIVITY-------------------------------------

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAds(this, adLayout);
	}

	/**
	 * Builds the controls, restores saved state, reads the auto-play index and starts getting a
	 * playlist. Either the manager loads or expands it asynchronously, or a non-expandable list is
	 * built here from the resource arrays and shown at once. Colours are applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio484713_activity_title);
		// The controls layout is inflated into the stub; NO_ID keeps the inflated view's own id so
		// findViewById finds its children.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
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
		ImageButton button =
			(ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		if (fallbackTitleRes == -1) {
			fallbackTitleRes = AppUtils.getAppNameRes(this);
		}
		// True when a track-info fetch was in progress, judged by the restored pending item.
		boolean inited = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				inited = true;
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
				setTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is not already loading, expandability is decided now; otherwise a load
		// from an earlier instance is running and its broadcast will deliver the playlist.
		if (!Audio484713_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio484713_track_types,
				R.array.Audio484713_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age 0 when track-info state was restored, otherwise 86400000 ms, one day.
				long ttl = (inited || showingTrackInfo) ? 0L : 86400000L;
				loadPlaylist(ttl);
			} else {
				// load with expander
				Playlist.PlaylistExpander builder =
					new Playlist.PlaylistExpander(this);
				builder.path = "Audio484713/playlist_916103_532887_484713";
				Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Audio484713_track_files,
					R.array.Audio484713_track_titles,
					R.array.Audio484713_track_descriptions,
					R.array.Audio484713_track_types);
				tracks.updateMode = Playlist.UpdateMode.AUTOMATIC;
				tracks.playbackMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				// Built synchronously, so the list can be shown right away without waiting for a
				// broadcast.
				playlist = tracks.build();
				// refresh list
				refreshList();
			}
		} else {
			// Expandability is derived only on a fresh start; after recreation the restored flags
			// are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio484713_track_types,
					R.array.Audio484713_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio484713_PlaylistManager.isExpanding(this)) {
				// show progress
				showRefreshButton();
			}
		}
		// use media volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is recorded in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
		// -1 means no primary colour; the title colour is still applied either way.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout =
				(LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(titleColor);
	}

	// -1 means no title color given, so take it from the toolbar theme
	private void applyToolbarTheme(int titleColor) {
		// When the theme lookup finds nothing, activeColor keeps its previous value, at first
		// 0xdfffffff.
		if (titleColor == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				titleColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRes));
				activeColor = titleColor;
			}
		} else {
			activeColor = titleColor;
		}
		// inactiveColor equals activeColor unless the toolbar theme supplies a secondary text
		// colour.
		inactiveColor = activeColor;
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes), activeColor);
		}
		ImageView imageView =
			(ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start inactive; updateShuffleIcon and updateRepeatIcon later tint
		// them active when the mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Binds AudioService with the START action only when neither bound nor binding, always binds
	 * AudioCacheService, and registers each of the three local receivers once; onStop undoes each
	 * step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		// don't start service if already bound
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
				"com.dev.app.nabil.cha3il.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		if (audioReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.dev.app.nabil.cha3il.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.dev.app.nabil.cha3il.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.dev.app.nabil.cha3il.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.dev.app.nabil.cha3il.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, stateFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter soundFilter =
				new IntentFilter("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET");
			soundFilter.addAction("com.dev.app.nabil.cha3il.SetRingtoneService.ERROR");
			soundFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, soundFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.dev.app.nabil.cha3il.Audio484713.PlaylistManager.broadcast.PLAYLIST_LOADED");
			stateFilter.addAction("com.dev.app.nabil.cha3il.Audio484713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			stateFilter.addAction("com.dev.app.nabil.cha3il.Audio484713.PlaylistManager.broadcast.PLAYLIST_SAVED");
			stateFilter.addAction("com.dev.app.nabil.cha3il.Audio484713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			stateFilter.addAction("com.dev.app.nabil.cha3il.Audio484713.PlaylistManager.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, stateFilter);
			}
		}
		// The UI is refreshed from whatever service is already known; the connection refreshes it
		// again once bound.
		refreshPlayerUi();
	}

	/**
	 * When an expandable playlist is used, it is rebuilt from the manager's last status after
	 * returning: EXPANDED re-expands from resources, SAVED reloads the file with a one-day max
	 * age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status =
				Audio484713_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// re-expand playlist
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// reload playlist
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll and player state are saved each time the activity leaves the foreground.
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * The playlist is saved first, then the sync is cancelled, the audio service is unbound only
	 * if bound, and the cache service and receivers are released. View references are dropped so
	 * refreshPlayerUi and setTitle look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// if playlist expandable and not in process of saving, save it
		if (playlistExpandable && !Audio484713_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// if service is bound
		if (serviceBound) {
			// unbind
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onDestroy() {
		// Cancels any running metadata task and drops the service reference before the superclass
		// finishes.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share is forced into the action bar with its icon when enabled; refresh is kept only when
	 * needRefreshAction, and pending progress starts once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item;
		if (shareActionEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int rid = (getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(rid);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int rid = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						rid = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						rid = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(rid);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean accept = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				savePreferences();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				accept = true;
				break;
			case R.id.goto_current_track: {
				accept = true;
				if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			// Prefers the service's now-playing text and current item's uri when the service has a
			// track; otherwise describes the playlist's current item; the app name is the last
			// fallback.
			case R.id.share: {
				String msg = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						msg = getString(R.string.listening_to, title);
					}
					AudioItem ai = audioService.getCurrentItem();
					if ((ai != null) && ai.hasShareableUri()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += ai.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					msg = describeItem(playlist.getCurrentItem());
				}
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				accept = true;
				break;
			}
			// accept stays false for both shuffle items, so they also reach super.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
				break;
			}
			// Repeat changes are accepted only when a playlist exists; otherwise the item goes to
			// super.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					accept = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					accept = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					accept = true;
				}
				break;
			}
			case R.id.stop: {
				AudioService svc = audioService;
				if (svc != null) {
					Intent intent = new Intent(svc.getStopAction(), null, this, svc.getClass());
					startService(intent);
				}
				accept = true;
				break;
			}
		}
		return accept ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * The scroll offset is read from the live dialog view at save time, so a recreated dialog
	 * reopens the description where it was.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Request 50 is the write-settings screen from checkWriteSettingsPermission; if the grant is
	 * now held and an action is pending, the storage permission step continues, otherwise the
	 * pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					// can set as ringtone, do rest of task item here
					if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
						saveWithPermission(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					// cannot set as ringtone, stop task item without setting
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Controls route by view id. Play starts the playlist's current index; prev and next go
		// through the service only when it plays this list, else they move the local cursor and
		// redraw rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
		// again.
		if (view != null) {
			int id = view.getId();
			// play button & list item play buttons
			if (id == R.id.play) {
				// start playback of playlist
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Index 0 is sent when no playlist exists.
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", index);
					intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// pause playback of playlist
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				// stop playback of playlist
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrent()) {
					// do in service
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					Playlist pl = playlist;
					if (pl != null) {
						pl.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// if playing this playlist
				if (isPlayingCurrent()) {
					// do in service
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					Playlist pl = playlist;
					if (pl != null) {
						pl.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.PlaybackMode mode = getShuffleMode();
				if (mode == Playlist.PlaybackMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else { // SHUFFLE
					setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	}

	/**
	 * Dialog 2 shows track info from a layout kept in trackInfoView; closing it clears
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the task
	 * and removes the dialog so it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: { // track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder =
					new android.support.v7.app.AlertDialog.Builder(this);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlgInterface) {
						showingTrackInfo = false;
					}
				});
				return builder.create();
			}
			case 3: { // getting track info
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlgInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							// do this to force dialog recreate
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default: {
				break;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, showing each section only when its text is
	 * non-empty; showTrackInfo clears artist, album and year, so after it those three sections are
	 * hidden. Dialog 3 starts the metadata fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: { // track info
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					String trackInfo = trackInfoTitle;
					if (titleView != null) {
						// A null or empty title shows the track_has_no_title string.
						if ((trackInfo == null) || (trackInfo.length() <= 0)) {
							trackInfo = getString(R.string.track_has_no_title);
						}
						titleView.setText(trackInfo);
					}
					// show artist info
					boolean showing = false;
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						showing = true;
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					if (!showing) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					// show album info
					showing = false;
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						showing = true;
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					if (!showing) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					// show year info
					showing = false;
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						showing = true;
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					if (!showing) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					// show Shoutcast info
					showing = false;
					View shoutHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						showing = true;
						if (shoutHeadingView != null) {
							shoutHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutLineView != null) {
							shoutLineView.setVisibility(View.VISIBLE);
						}
						if (shoutTextView != null) {
							shoutTextView.setText(trackInfoShoutcast);
							shoutTextView.setVisibility(View.VISIBLE);
						}
					}
					if (!showing) {
						if (shoutHeadingView != null) {
							shoutHeadingView.setVisibility(View.GONE);
						}
						if (shoutLineView != null) {
							shoutLineView.setVisibility(View.GONE);
						}
						if (shoutTextView != null) {
							shoutTextView.setVisibility(View.GONE);
						}
					}
					// show description
					showing = false;
					View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						showing = true;
						if (descHeadingView != null) {
							descHeadingView.setVisibility(View.VISIBLE);
						}
						if (descLineView != null) {
							descLineView.setVisibility(View.VISIBLE);
						}
						if (descTextView != null) {
							descTextView.setText(trackInfoDescription);
							descTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										// restore the saved scroll position
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					if (!showing) {
						if (descHeadingView != null) {
							descHeadingView.setVisibility(View.GONE);
						}
						if (descLineView != null) {
							descLineView.setVisibility(View.GONE);
						}
						if (descTextView != null) {
							descTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: { // getting track info
				// get track information if none is saved
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// if live stream
					if (item.type.isLiveStream()) {
						String uri = item.uri;
						if (isNewHtml(uri)) {
							pendingTrackItem = item;
							UrlMetadataTask task = new UrlMetadataTask(new Audio484713_AudioSourceListener(this, item));
							trackInfoTask = task;
							task.execute(new String[]{uri});
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingTrackItem = item;
						TrackInfoListener listener = new Audio484713_TrackLoadCallback(this, item);
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;
							try {
								String path = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// Asset paths are prefixed by the playlist folder; for example
								// folder "music" and uri "a.mp3" give "music/a.mp3".
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								Handler h = handler;
								if (h != null) {
									h.post(new Audio484713_TrackLoadRunnable(this, item));
								}
							}
						} else {
							StreamMetadataTask task = new StreamMetadataTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, such as after a cancelled fetch, the failure runnable
					// is posted.
					Handler h = handler;
					if (h != null) {
						h.post(new Audio484713_TrackInfoFailureRunnable(this));
					}
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist in the background. Pinned entries are unpinned
	 * when cacheEnabled is off or the file is gone. Downloaded entries are pinned if the file
	 * exists and reset to NONE otherwise. Queued entries start downloading when autoDownload is
	 * on. The current track's status mirrors the service. The loop stops at the next item once the
	 * task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the background work reads the activity's fields directly.
		 */
		Audio484713 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if ((playlist != null) && (activity.audioCacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// current is true when the service plays this list; otherwise items are
					// compared against AudioItem.empty().
					boolean current = playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = current ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = playlist.size();
					for (int ii = 0; (ii < n) && !isCancelled(); ii++) {
						AudioItem item = playlist.getItem(ii);
						if (item != null) {
							String uri = item.uri;
							boolean currentSong = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(uri);
								// if pinned
								if (ci.pinned) {
									// unpin if file has been removed
									if (!(cacheEnabled && activity.isCachedFile(ci.fileName))) {
										activity.audioCacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									// pin it if file exists (because cleanup may remove it unpinned)
									if (cacheEnabled && activity.isCachedFile(ci.fileName)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = ci.state;
								// if item is queued for download
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) && (!current || !currentSong)) {
									// PLAYING or STREAMING entries that are not the current song
									// of the playing list become STOPPED.
									activity.audioCacheService.setStatus(
										uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// if current track
							if (current && currentSong) {
								// The current song's status mirrors the service: STREAMING or
								// PLAYING while playing, PAUSED when paused; in any other state
								// the item is skipped without marking a change.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(
											uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(
											uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(
										uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without the service only pins are reconciled; each entry that is unpinned,
					// pinned or reset marks a change.
					int n = playlist.size();
					for (int ii = 0; (ii < n) && !isCancelled(); ii++) {
						AudioItem item = playlist.getItem(ii);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(uri);
								if (ci.pinned) {
									// keep pin if file still exists
									if (cacheEnabled && activity.isCachedFile(ci.fileName)) {
										continue;
									}
									activity.audioCacheService.setPinned(uri, false);
								} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									// pin it if file exists (because cleanup may remove it unpinned)
									if (cacheEnabled && activity.isCachedFile(ci.fileName)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean tells onPostExecute whether rows need redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows redraw only for a change and an uncancelled task with the list still present.
			if (!isCancelled() && changed && (activity.recycler != null)) {
				RecyclerView.Adapter adapter =
					activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	// RECEIVERS-------------------------------------

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.nabil.cha3il.Audio484713.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced: true when the service has no
				// playlist or holds the old one.
				boolean samePlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.PlaybackMode pm = getShuffleMode();
				// The manager hands the playlist over through a static getter; the stored modes
				// then override whatever it carries.
				Playlist pl = Audio484713_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = rm;
					playlist.playbackMode = pm;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saved right after loading, through the manager.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if ((audioService != null) && isPlayingCurrent() &&
						(audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.dev.app.nabil.cha3il.Audio484713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist from resources.
				expandPlaylist();
			} else if ("com.dev.app.nabil.cha3il.Audio484713.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.PlaybackMode pm = getShuffleMode();
				Playlist pl = Audio484713_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = rm;
					playlist.playbackMode = pm;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshButton();
			} else if ("com.dev.app.nabil.cha3il.Audio484713.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dev.app.nabil.cha3il.Audio484713.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the refresh progress; ERROR_SAVING falls through to
				// ERROR_LOADING and both are ignored. valueOf throws for an unknown status name.
				String statusName =
					intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status =
						PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING: {
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							// stop progress
							hideRefreshButton();
							break;
						}
						default:
							break;
					}
				}
			}
		}

		public PlaylistManagerReceiver() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// we don't need to do anything
			} else if ("com.dev.app.nabil.cha3il.SetRingtoneService.ERROR".equals(action)) {
			}
		}

		public SetRingtoneReceiver() {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// only handle task item for current playlist
			if (!isPlayingCurrent()) {
				return;
			}
			if ("com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED".equals(action)) {
				// Enum.valueOf throws when the state name is null or matches no constant.
				String stateName = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.STATE");
				intent.getIntExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					// Stopped resets the bar and time and blanks the title unless it already says
					// "no track".
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTitle("");
						}
						break;
					}
					case Preparing: {
						AudioService svc = audioService;
						if (svc != null) {
							setTitle(svc.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					default:
						break;
				}
				// Rows redraw after every state change so they reflect the new state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.nabil.cha3il.broadcast.POSITION_CHANGED".equals(action)) {
				SeekBar sb = seekBar;
				if (sb != null) {
					int progress =
						intent.getIntExtra("com.dev.app.nabil.cha3il.extra.SEEK_POSITION", 0);
					sb.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("com.dev.app.nabil.cha3il.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text =
					intent.getStringExtra("com.dev.app.nabil.cha3il.extra.NOW_PLAYING_TEXT");
				String title;
				// Empty text shows "no track"; while stopped and showing some other title, the new
				// text is replaced by a blank title.
				if ((text != null) && (text.length() != 0)) {
					title = text;
					if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTitle(title);
			} else if ("com.dev.app.nabil.cha3il.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dev.app.nabil.cha3il.broadcast.ERROR".equals(action)) {
				String msg =
					intent.getStringExtra("com.dev.app.nabil.cha3il.extra.ERROR_MESSAGE");
				// A non-null error message replaces the title.
				if (msg != null) {
					setTitle(msg);
				}
			}
		}

		public AudioServiceReceiver() {
		}
	}
}
