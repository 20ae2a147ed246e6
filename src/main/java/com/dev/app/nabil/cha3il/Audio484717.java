/*
 * Shows a playlist of audio tracks with play, pause, skip, shuffle and repeat controls. Playback
 * runs in a bound AudioService, which this screen drives by sending action intents, and the
 * service's state is mirrored back into the seek bar, time labels, title and play/pause buttons.
 * The playlist is built straight from resource arrays, or, when Playlist.isExpandable says so, it
 * comes from Audio484717_PlaylistManager, whose load and expand broadcasts replace the playlist
 * field and hand it to the service through syncServicePlaylist. A bound AudioCacheService records
 * downloaded and pinned tracks, and CacheSyncTask checks its entries against the files on disk and
 * the service's current track. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes all of it, so broadcasts reach this screen only between those two
 * calls.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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

public class Audio484717 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean useDefaults = true;

	/**
	 * One reachability helper is shared by every instance of this activity; isParentReachable
	 * queries it with the key "material".
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio484717_activity_title);
	}

	private static String getEventName()
	{
		// Lowercases the type name and appends a suffix, so "Audio" yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Created in onCreate. The adapter is installed by refreshPlaylistView once a playlist exists,
	 * so callers must allow getAdapter() to return null before that.
	 */
	protected RecyclerView playlistView;
	/**
	 * Also supplies the first fully visible row that savePlaybackState stores and
	 * refreshPlaylistView scrolls back to.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Looked up lazily. When both buttons exist, updatePlayPauseButtons shows one and hides the
	 * other.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * True keeps the share item pinned in the toolbar; false removes it from the options menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Set in onCreate. All three receivers are registered on it in onStart and unregistered in
	 * onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Dropped in onStop and found again by refreshPlayerUi, so the broadcast handlers check it for
	 * null before touching it.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cleared by playTrack and onStop, so the next setTrackTitle looks the view up again.
	 */
	private TextView trackTitleView;
	/**
	 * Stays -1 until onCreate resolves the app name resource. The fallback share text uses it.
	 */
	int defaultTitleId = -1;

	/**
	 * Set while the activity hands over a non-configuration instance, and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Bound to the looper of the thread that constructs the activity, which for an activity is the
	 * main thread. Track info results are posted through it, so the dialog work runs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Inflated each time the track info dialog is created. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Text for the track info dialog rows. setTrackInfo fills these, they survive recreation
	 * through the saved instance state, and a null or empty value hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable so a recreated activity
	 * knows a fetch was under way, and it is cleared once a result or a failure arrives.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled and again
	 * in onDestroy.
	 */
	TrackInfoLoader infoTask;

	/**
	 * Compared by isNewUrl: a live stream whose URL equals this value skips the metadata fetch and
	 * shows empty stream info. It survives recreation through the saved instance state.
	 */
	volatile String lastRejectedUrl;

	/**
	 * True from showTrackInfo until the dialog's OK button or a cancel. onPrepareDialog fills the
	 * dialog only while this is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Non-null only while the options menu still holds the refresh item, which needRefreshAction
	 * decides.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * At most one sync runs at a time: startCacheSync creates a task only when this is null, and
	 * onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * The background color last applied to the control bar by onToolbarSwatchReady.
	 */
	private int swatchColor;
	/**
	 * Records a refresh that began before the menu existed, so onCreateOptionsMenu can expand the
	 * refresh action view once the menu appears. Kept in the saved instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the track arrays must go through the playlist manager. It then decides how the
	 * playlist is loaded in onCreate and onRestart, and whether it is saved in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * The list shown on screen. When it isSameAs the service's playlist, isPlaylistActive is true
	 * and the controls act on the service.
	 */
	private Playlist playlist;
	/**
	 * Whether the options menu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * The last text given to setTrackTitle. It is kept even when the view is missing, so it can be
	 * saved and compared against no_track.
	 */
	private String statusText;

	/**
	 * Intent extra keys shared with the playback and cache services.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.dev.app.nabil.cha3il.extra.TRACK_INDEX";
	private static final String EXTRA_AUTOPLAY = "com.dev.app.sample.cha3il.extra.AUTOPLAY";
	private static final String EXTRA_FROM_URI = "com.dev.app.sample.cha3il.extra.FROM_URI";

	/**
	 * Context menu group ids. The group names the action, while each menu item's id carries the
	 * playlist position.
	 */
	private static final int GROUP_RINGTONE 		= 1;
	private static final int GROUP_NOTIFICATION 	= 2;
	private static final int GROUP_ALARM 			= 3;
	private static final int GROUP_SHARE 			= 4;
	private static final int GROUP_TRACK_INFO 		= 6;
	private static final int GROUP_PIN_TO_CACHE 	= 11;
	private static final int GROUP_CACHE_TRACK 		= 12;
	private static final int GROUP_CANCEL_CACHE 	= 13;
	private static final int GROUP_PLAY_TRACK 		= 14;
	private static final int GROUP_STREAM_TRACK 	= 15;
	private static final int GROUP_PAUSE_TRACK 		= 16;
	private static final int GROUP_STOP_TRACK 		= 17;
	private static final int GROUP_RESTART_TRACK 	= 18;
	private static final int GROUP_DELETE_CACHED 	= 19;

	/**
	 * Mostly opaque white ARGB tints used until applyThemeColors resolves theme colors.
	 * controlColor marks active controls and indicatorColor marks inactive indicators.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;
	/**
	 * When set and the service is idle, the first track starts once the service and the playlist
	 * are both ready. onCreate clears it.
	 */
	private boolean resumeFromStart;
	/**
	 * bindPending stops onStart and playTrack from binding a second time before onServiceConnected
	 * sets serviceBound. onStop resets both flags.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * These switches decide which sound and share items the context menu offers, and whether their
	 * handlers act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Read again from PodcastPreferences on every start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi cacheHandle;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Milliseconds between progress updates while a track is playing.
	 */
	private final static int POSITION_UPDATE_INTERVAL = 1000;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The playlist position and request code of a sound change that is waiting on a permission; -1
	 * means nothing is pending.
	 */
	private int pendingPosition = -1;
	private int permissionRequestCode = -1;

	/**
	 * Request code for the system write-settings screen. It is kept apart from the codes 1 to 3
	 * used for the storage permission.
	 */
	private static final int WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * One toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * Track index taken from the AutoPlayTrack extra. -1 means no autoplay is wanted, and the
	 * value returns to -1 once the request is handled.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The visibility the blinker applies on its next tick.
	 */
	private boolean timeBlinkVisible = false;

	// Toggles the visibility of the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Nothing happens until setCurrentTimeText has looked up the time view.
			if (currentTimeView != null)
			{
				if (timeBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipping after each tick alternates the view: a tick with the flag false hides
				// it, and the next tick shows it.
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Sound type codes sent to SetRingtoneService and mapped to labels by getSoundName, which
	 * throws for any other value.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 4;

	/**
	 * The display rotation, read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Connection to the playback service. On connect it reconciles the service's playlist with
	 * this one and runs any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared here; audioService keeps its reference until
			// onDestroy.
			serviceBound = false;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service instance. The null checks that follow
			// cover an empty reference.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Refreshing first makes the controls reflect whatever the service is already doing.
			refreshPlayerUi();

			// The blinker is started only when this activity's playlist is paused in the service.
			if (audioService != null)
			{
				if ((isPlaylistActive()) && (audioService.getState() == AudioService.PlaybackState.Paused))
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					// Check if we need to set the playlist.
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no tracks takes this playlist. A service already holding the
					// same list is adopted instead, so the screen and the service share one object
					// and one current index.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}
					else if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// An explicit autoplay track wins over resumeFromStart. Both are cleared so
					// that a later reconnect does not restart playback.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						resumeFromStart = false;
					}
					else if (resumeFromStart)
					{
						playTrack(0);
						resumeFromStart = false;
					}
				}
			}

			// Update the shuffle/repeat buttons.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

	};

	/**
	 * Connection to the cache service. It selects the shared cache file, merges this activity's
	 * own cache file into it, and then tries to start the cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheHandle = null;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrent("audio_cache.dat");
			cacheService.mergeCache("Audio484717_cache.dat");
			// The sync also needs a playlist. If the playlist arrives later, refreshPlaylistView
			// starts the sync again.
			startCacheSync();
		}
	};

	/**
	 * True only when the service exists, a playlist exists, and the service holds the same list.
	 * Broadcasts and seek input are ignored otherwise.
	 */
	private boolean isPlaylistActive()
	{
		if (audioService != null)
		{
			if (playlist != null)
			{
				if (playlist.isSameAs(audioService.getPlaylist()))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Stores the first fully visible row, the player state and the current track in the activity's
	 * private preferences.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// LinearLayoutManager returns -1 when no row is fully visible, for example with an
			// empty list, so row 0 is stored instead.
			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// moves on from its pause.
					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file holding the repeat and shuffle modes. It is separate from the
		// activity-private file that savePlaybackState uses.
		SharedPreferences prefs = getSharedPreferences("com.dev.app.nabil.cha3il.AudioActivity",
				Context.MODE_PRIVATE);

		return prefs;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// We consult the most recently-set play mode.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant. With nothing stored, the default "OFF" yields OFF, so the fallback below
			// runs only when no preferences object is returned.
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null)
		{
			// If we haven't played anything yet, we'll use the playlist's
			// mode, otherwise the global default from the service.
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.PlaybackMode getShuffleMode()
	{
		// We consult the most recently-set play mode.
		Playlist.PlaybackMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name());
			// The same pattern applies: nothing stored gives SEQUENTIAL, and a stored name that is
			// not a PlaybackMode constant makes valueOf throw.
			mode = Playlist.PlaybackMode.valueOf(modeName);
		}

		if (mode == null)
		{
			// If we haven't played anything yet, we'll use the playlist's
			// mode, otherwise the global default from the service.
			if (playlist != null)
			{
				mode = playlist.playbackMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaybackMode();
			}
			else
			{
				mode = Playlist.PlaybackMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to the on-screen playlist and to the service's playlist, shuffling each
	 * where needed. It then updates the icon, stores the choice and shows the optional message.
	 */
	private void setShuffleMode(Playlist.PlaybackMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.playbackMode = mode;
			if (mode == Playlist.PlaybackMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.playbackMode = mode;

			if (mode == Playlist.PlaybackMode.SHUFFLE)
			{
				// Shuffle the service's playlist unless it already holds this playlist's tracks.
				boolean shuffleService = true;
				if (playlist != null)
				{
					shuffleService = !servicePlaylist.hasSameTracks(playlist);
				}
				if (shuffleService)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		// Storing the mode after applying it is what makes getShuffleMode report the new value,
		// and with it the menu checks and the next toggle.
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only changes the tint to controlColor. The other modes also reset the drawable and
	 * use indicatorColor, so on and off differ by color alone.
	 */
	private void updateShuffleIcon(Playlist.PlaybackMode mode)
	{
		ImageButton view;

		view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * The service receives the mode directly instead of through its playlist, unlike
	 * setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * OFF and any unknown mode use the plain repeat icon in indicatorColor. ONE_TRACK switches to
	 * the repeat-one icon, and ALL_TRACKS keeps the plain icon tinted controlColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view;

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					// The next setColorFilter call replaces this filter, so the icon ends up
					// tinted with controlColor.
					view.setColorFilter(colorPrimary);
					view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * Dispatches on the clicked view's id. The transport buttons need a connected service, while
	 * prev and next fall back to moving the on-screen selection.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The play button always hands this playlist to the service, taking over from
					// any other list the service was playing.
					audioService.setPlaylist(playlist);
					// startPosition is reset to 0 before each play request in this class.
					audioService.startPosition = 0;

					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());

					// Playback starts at the playlist's current index, or at 0 when there is no
					// playlist.
					int currentIndex = 0;
					if (playlist != null)
					{
						currentIndex = playlist.getCurrentIndex();
					}

					intent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
					intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// With this playlist active, the service moves to the previous track. Otherwise
				// only the selection moves and the rows are redrawn.
				if (isPlaylistActive())
				{
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				}
				else
				{
					// Just update the playlist ui so we can pick another track.
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast toast = Toast
								.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
				{
					Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				}
				else
				{
					// Just update the playlist ui so we can pick another track.
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast toast = Toast
								.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				String message;

				// Any mode other than SEQUENTIAL counts as on, so a click always lands on one of
				// the two modes.
				Playlist.PlaybackMode mode = getShuffleMode();
				if (mode == Playlist.PlaybackMode.SEQUENTIAL)
				{
					mode = Playlist.PlaybackMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					mode = Playlist.PlaybackMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}

				setShuffleMode(mode, message);
			}
			else if (id == R.id.indicator_repeat)
			{
				String message;

				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. An unknown mode leaves
				// everything unchanged.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						break;

					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						break;

					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						break;

					default:
						return;
				}

				setRepeatMode(mode, message);
			}
		}
	}

	/**
	 * Selects the track, then starts it in the service. Nothing is sent when the adapter has no
	 * item at that index or the service is not connected yet.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());

				intent.putExtra(EXTRA_TRACK_INDEX, index);
				startService(intent);

				// Clearing the cached view makes the next setTrackTitle look it up again.
				trackTitleView = null;

				// If the service is not bound yet, the same intent is used to bind it, and
				// onServiceConnected then refreshes the controls.
				if (!serviceBound)
				{
					bindPending = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					// Refresh the player in case the track has changed.
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Before Android 6.0, writing system settings needs no runtime grant, so the result is true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * A device counts as having telephony unless TelephonyManager reports PHONE_TYPE_NONE. When no
	 * manager is returned, the default of true stands.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;

		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			int type = manager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	/**
	 * Called on return from the system write-settings screen. On a grant, the pending sound change
	 * moves on to the storage permission step; on a denial, it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				// Permission was granted.
				if ((permissionRequestCode != -1) && (pendingPosition != -1))
				{
					// Set the sound.
					setSoundWithPermission(permissionRequestCode, pendingPosition);
				}
			}
			else
			{
				// Permission was denied.
				permissionRequestCode = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The text is stored before the view lookup, so it is kept even while the layout lacks the
	 * title view.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Updates the seek bar and the time label, and re-posts itself only while the service is
	 * playing, so it stops by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means unknown. ProgressBar clamps the value into its range,
					// so the bar shows 0 and the label reads 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, POSITION_UPDATE_INTERVAL);
					}
				}
			}
		}

	};

	/**
	 * Builds the controls and the list, restores dialog and refresh state, and then either builds
	 * a local playlist or asks the playlist manager for one. It ends by setting up the volume
	 * stream, ads, rotation and colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean oldShowingTrackInfo;

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio484717_activity_title);

		// The control bar is a ViewStub. Using NO_ID as the inflated id lets the inflated layout
		// keep its own id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Prepare the button click listeners.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Prepare the playlist view.
		playlistView = (RecyclerView)findViewById(R.id.recycler);

		// Improve performance if you know that changes in content
		// do not change the layout size of the RecyclerView
		playlistView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Resolved once per instance; -1 marks it as not looked up yet.
		if (defaultTitleId == -1)
		{
			defaultTitleId = AppUtils.getAppNameRes(this);
		}

		if (savedInstanceState != null)
		{
			oldShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = oldShowingTrackInfo;

			lastRejectedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				// A fetch that was under way counts as showing track info, which makes the load
				// below pass a maximum age of 0.
				oldShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			oldShowingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is missing, meaning no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		resumeFromStart = false;

		// When the manager is not already loading, the activity decides here how to obtain the
		// playlist. While it is loading, the result arrives through PlaylistManagerReceiver
		// instead.
		if (!Audio484717_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio484717_track_types,
					R.array.Audio484717_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A cached playlist up to a day old is accepted, unless track info is being restored.
				if (!showingTrackInfo && !oldShowingTrackInfo)
				{
					// 86400000 ms is 24 × 60 × 60 × 1000, one day, and is used on a normal start.
					// A restored info dialog passes 0 instead.
					loadPlaylist(86400000L);
				}
				else
				{
					loadPlaylist(0L);
				}
			}
			else
			{
				// Set a local playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio484717/playlist_916103_532887_484717";
				expander = expander.fromResources(
						this,
						R.array.Audio484717_track_files,
						R.array.Audio484717_track_titles,
						R.array.Audio484717_track_descriptions,
						R.array.Audio484717_track_types);
				// The modes come from saved preferences, so the new playlist starts with the
				// user's last choice.
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.playbackMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				// A local playlist is ready at once, so the list and the cache sync can start
				// without the manager.
				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// Only a fresh start recomputes these values; a recreated activity has already
			// restored them from the saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio484717_track_types,
						R.array.Audio484717_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio484717_PlaylistManager.isExpanding(this))
			{
				// Shows the refresh progress while an expansion started by an earlier instance is
				// still running.
				startRefreshing();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAds(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// Passing -1 derives the tints from the toolbar theme. onToolbarSwatchReady applies the
		// real swatch later.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAds(this, adLayout);
	}

	/**
	 * Keeps or removes the share and refresh items, and resumes a refresh animation that began
	 * before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshing();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflated menu to the base-class overload, with false as its last argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Before the menu opens, checks the submenu entries that match the stored shuffle and repeat
	 * modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
		if (playlistModeItem != null)
		{
			SubMenu playlistModeSubmenu = playlistModeItem.getSubMenu();
			if (playlistModeSubmenu != null)
			{
				MenuItem check = null;

				Playlist.PlaybackMode mode = getShuffleMode();
				if (mode == Playlist.PlaybackMode.SEQUENTIAL)
				{
					check = playlistModeSubmenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					check = playlistModeSubmenu.findItem(R.id.shuffle_mode_on);
				}

				if (check != null)
				{
					check.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null)
			{
				MenuItem check = null;

				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						check = repeatModeMenu.findItem(R.id.repeat_mode_off);
						break;

					case ONE_TRACK:
						check = repeatModeMenu.findItem(R.id.repeat_mode_single);
						break;

					case ALL_TRACKS:
						check = repeatModeMenu.findItem(R.id.repeat_mode_all);
						break;

					default:
						check = repeatModeMenu.findItem(R.id.repeat_mode_off);
						break;
				}

				if (check != null)
				{
					check.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items not handled here fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = false;

		switch (id)
		{
			case R.id.goto_current_track:
			{
				if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex()))
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
					toast.show();
				}

				handled = true;
			}
			break;

			case R.id.repeat_mode_off:
			{
				// Repeat choices are applied only when a playlist exists; otherwise the item goes
				// on to the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// handled stays false, so after the mode is set the item also goes to the base
				// class.
				setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				}

				handled = true;
			}
			break;

			case R.id.refresh:
			{
				// Save current playback state.
				savePlaybackState();
				// The list position is saved first, so the refreshed list can scroll back to it.
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;

			case R.id.share:
			{
				// Prefers the service's now-playing text and shareable URI, then the playlist's
				// current item, and finally a message naming the app.
				String shareText = "";

				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							(!title.equals(getString(R.string.no_track))))
					{
						// The no_track placeholder is never shared as a title.
						shareText = getString(R.string.listening_to, title);
					}

					// Append the URL to the end (if current item is online).
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.hasShareableUri()))
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else
				{
					// Use the current item from the playlist, if there is one.
					if (playlist != null)
					{
						int currentTrack = playlist.getCurrentIndex();
						// -1 means no track is selected in the playlist.
						if (currentTrack != -1)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							shareText = describeNowPlaying(currentItem);
						}
					}
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sharingIntent);
				handled = true;
			}
			break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	/**
	 * The blinker only stops once the time view has been looked up. The view is made visible so
	 * blinking never leaves it hidden.
	 */
	private void stopBlinking()
	{
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds the track info dialog and the progress dialog shown during the fetch. Other ids go to
	 * the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						// Both ways of closing the dialog clear the flag, so the dialog is not
						// shown again after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
			}
			break;

			case GETTING_TRACK_INFO_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling stops the fetch and removes the dialog, so the next
						// showDialog builds a fresh one. With no task running, a cancel does
						// nothing more.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});

				dialog = progressDialog;
			}
			break;
		}

		if (dialog == null)
		{
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Request codes for the storage permission. setSoundWithPermission maps them to RINGTONE,
	 * NOTIFICATION and ALARM.
	 */
	private static final int WRITE_PERMISSION_REQUEST_RINGTONE = 1;
	private static final int WRITE_PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int WRITE_PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Runs every time a dialog is shown: the info dialog gets the stored text, and the progress
	 * dialog starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					TextView textView;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// A missing or empty title shows the track_has_no_title text.
						String metadataTitle = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null)
						{
							if (trackInfoTitle.length() > 0)
							{
								metadataTitle = trackInfoTitle;
							}
						}

						textView.setText(metadataTitle);
					}

					// Each optional section has a heading, a divider line and a text view, which
					// are shown or hidden together. The same pattern repeats for album, year,
					// stream status and description.
					View child = trackInfoView.findViewById(R.id.artist_heading);
					View line   = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (child != null) child.setVisibility(View.VISIBLE);
						if (line != null)  line.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (child != null) child.setVisibility(View.GONE);
						if (line != null)  line.setVisibility(View.GONE);
						if (textView != null)  textView.setVisibility(View.GONE);
					}

					child = trackInfoView.findViewById(R.id.album_heading);
					line  = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (child != null) child.setVisibility(View.VISIBLE);
						if (line != null)  line.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (child != null) child.setVisibility(View.GONE);
						if (line != null)  line.setVisibility(View.GONE);
						if (textView != null)  textView.setVisibility(View.GONE);
					}

					child = trackInfoView.findViewById(R.id.year_heading);
					line  = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (child != null) child.setVisibility(View.VISIBLE);
						if (line != null)  line.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (child != null) child.setVisibility(View.GONE);
						if (line != null)  line.setVisibility(View.GONE);
						if (textView != null)  textView.setVisibility(View.GONE);
					}

					child = trackInfoView.findViewById(R.id.shoutcast_heading);
					line   = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (child != null) child.setVisibility(View.VISIBLE);
						if (line != null)  line.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (child != null) child.setVisibility(View.GONE);
						if (line != null)  line.setVisibility(View.GONE);
						if (textView != null)  textView.setVisibility(View.GONE);
					}

					child = trackInfoView.findViewById(R.id.description_heading);
					line   = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (child != null) child.setVisibility(View.VISIBLE);
						if (line != null)  line.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posting waits for layout, so the saved scroll offset is applied
								// after the text has been measured.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (child != null) child.setVisibility(View.GONE);
						if (line != null)  line.setVisibility(View.GONE);
						if (textView != null)  textView.setVisibility(View.GONE);
					}
				}
				break;

			case GETTING_TRACK_INFO_DIALOG:
			{
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams query their URL for stream info. Other items read metadata from
					// an asset descriptor or from their URI.
					if (item.type.isLiveStream())
					{
						// A URL equal to lastRejectedUrl skips the network fetch, and the dialog
						// opens with empty stream info.
						if (isNewUrl(item.uri))
						{
							pendingItem = item;
							UrlMetadataTask.StreamInfoListener listener = new Audio484717_AudioSourceListener(this, item);
							UrlMetadataTask task = new UrlMetadataTask(listener);
							infoTask = task;
							task.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoListener listener = new Audio484717_TrackLoadCallback(this, item);

						if (item.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(listener);
							infoTask = task;

							// Get the asset descriptor.
							try
							{
								String trackUri = item.uri;
								// Asset items sit under the playlist's folder when one is set:
								// folder "music" and uri "a.mp3" open "music/a.mp3".
								String folder = (playlist != null) ? playlist.folder : null;
								String uri;
								if ((folder != null) && (!"".equals(folder)))
								{
									uri = folder + "/" + trackUri;
								}
								else
								{
									uri = trackUri;
								}

								// openFd throws IOException for an asset that is missing or stored
								// compressed.
								AssetFileDescriptor assetDescriptor = getAssets().openFd(uri);

								// Perform the fetch in the background.
								task.execute(assetDescriptor);
							}
							catch (IOException e)
							{
								e.printStackTrace();

								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									// The failure is reported through the handler after the task
									// state has been cleared.
									handler.post(new Audio484717_TrackLoadRunnable(this, item));
								}
							}
						}
						else
						{
							StreamMetadataTask task = new StreamMetadataTask(listener);
							infoTask = task;

							// Perform the fetch in the background.
							task.execute(item.uri);
						}
					}
				}
				else
				{
					if (handler != null)
					{
						// If the dialog is prepared with no pending item, it reports a failure
						// instead of fetching.
						handler.post(new Audio484717_TrackInfoFailureRunnable(this));
					}
				}
			}
			break;
		}
	}

	/**
	 * Clears the fetch state at once and posts the dialog swap to the handler, so it can be called
	 * from a task callback.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the item and the stream info. Artist, album and year are always
	 * cleared, so only the title, stream status and description can appear.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		String shoutcastInfo;
		// StreamInfo.empty() is compared by identity. Only a real result adds the song title and
		// the listener figures.
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
		{
			String newline = System.getProperty("line.separator");
			// A title "Station" with a song "Track" gives "Station", a blank line, then "Track".
			// An empty song title leaves just "Station".
			trackInfoTitle = streamInfo.getSongTitle().length() > 0
					? item.title + newline + newline + streamInfo.getSongTitle()
					: item.title;
			shoutcastInfo = getString(streamInfo.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners,
							streamInfo.currentListeners, streamInfo.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Each menu item uses its action as the group and the playlist position as the id, which
	 * onContextItemSelected reads back. An invalid position adds no items.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone item is offered only on devices with telephony.
				if (ringtoneEnabled)
				{
					if (hasTelephony())
					{
						menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled)
				{
					menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The context menu stores the playlist position as the item id (see
		// onCreateItemContextMenu). Every branch below reads the track index from it, and -1 is
		// left to the superclass.
		int position = menuItem.getItemId();

		if (position == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		if (groupId == GROUP_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					item.type.isLiveStream();
					// showDialog triggers onPrepareDialog, which starts the fetch for this item.
					pendingItem = item;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
		}
		else if (groupId == GROUP_RINGTONE)
		{
			if (ringtoneEnabled)
			{
				// The sound actions first need write-settings permission, and then storage
				// permission inside setSoundWithPermission.
				if (canWriteSettings())
				{
					setSoundWithPermission(WRITE_PERMISSION_REQUEST_RINGTONE, position);
				}
				else
				{
					requestWriteSettingsThenSet(WRITE_PERMISSION_REQUEST_RINGTONE, position);
				}
			}
		}
		else if (groupId == GROUP_NOTIFICATION)
		{
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(WRITE_PERMISSION_REQUEST_NOTIFICATION, position);
				}
				else
				{
					requestWriteSettingsThenSet(WRITE_PERMISSION_REQUEST_NOTIFICATION, position);
				}
			}
		}
		else if (groupId == GROUP_ALARM)
		{
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(WRITE_PERMISSION_REQUEST_ALARM, position);
				}
				else
				{
					requestWriteSettingsThenSet(WRITE_PERMISSION_REQUEST_ALARM, position);
				}
			}
		}
		else if (groupId == GROUP_SHARE)
		{
			if (shareEnabled)
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						// Respond to share context menu item from the initial track list context menu.
						String nowPlaying = describeNowPlaying(track);

						if (nowPlaying.length() == 0)
						{
							nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId));
						}

						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

						startActivity(intent);
					}
					else
					{
						Toast toast = Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else
				{
					Toast toast = Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
		else if ((groupId == GROUP_PLAY_TRACK) ||
				(groupId == GROUP_STREAM_TRACK))
		{
			// Play and stream items both start the track through the service.
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (groupId == GROUP_PAUSE_TRACK)
		{
			if ((audioService != null) && (playlist != null))
			{
				// Pause acts only on the service's current track in this playlist; other rows are
				// ignored.
				boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) &&
						(playlist.isCurrentIndex(position));

				if (isCurrentItem)
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				}
			}
		}
		else if (groupId == GROUP_STOP_TRACK)
		{
			if ((audioService != null) && (playlist != null))
			{
				boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) &&
						(playlist.isCurrentIndex(position));

				if (isCurrentItem)
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				}
			}
		}
		else if (groupId == GROUP_RESTART_TRACK)
		{
			if ((audioService != null) && (playlist != null))
			{
				// Restart resets the saved progress to 0 in the cache service and, for the current
				// track, also seeks the service to the start. The list is redrawn only if one of
				// these happened.
				boolean consumed = false;
				boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) &&
						(playlist.isCurrentIndex(position));

				if (isCurrentItem)
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					// Tell the service to seek to the zero position.
					audioService.seekTo(0);

					if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUri(position), 0);
					}

					consumed = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress2(playlist.getUri(position), 0);

					consumed = true;
				}

				if (consumed)
				{
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		else if (groupId == GROUP_CACHE_TRACK)
		{
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(position);

				// Only downloadable tracks that are not live streams can be cached. Without a
				// bound cache service, the request goes out as a DOWNLOAD intent.
				if ((track != null) && track.isDownloadable() && (!track.type.isLiveStream()))
				{
					if (cacheService != null)
					{
						cacheService.download(track.uri);
					}
					else
					{
						Intent intent = new Intent(
								"com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, track.uri);
						intent.putExtra(EXTRA_AUTOPLAY, false);
						startService(intent);
					}
				}
			}
		}
		else if (groupId == GROUP_PIN_TO_CACHE)
		{
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(position);

				if ((track != null) && track.isDownloadable() && (!track.type.isLiveStream()))
				{
					// Pinning downloads the track and passes a PendingIntent that plays it at this
					// position afterwards. That intent carries the playlist id, the manager's
					// action prefix and a second PendingIntent that reloads the playlist file.
					int requestId = IdGenerator.next();
					String pendingTitle = track.title;

					Intent autoPlayIntent = new Intent(
							"com.dev.app.nabil.cha3il.audio.action.PLAY",
							null,
							this,
							AudioService.class);

					autoPlayIntent.putExtra(EXTRA_TRACK_INDEX, position);
					autoPlayIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);

					if (playlist != null)
					{
						autoPlayIntent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_ID",
								playlist.id);
					}
					autoPlayIntent.putExtra(
							"com.dev.app.nabil.cha3il.extra.PLAYLIST_MANAGER_PREFIX",
							Audio484717_PlaylistManager.getActionPrefix());

					if ((pendingTitle != null) && (!pendingTitle.isEmpty()))
					{
						autoPlayIntent.putExtra("com.dev.app.nabil.cha3il.extra.TITLE", pendingTitle);
					}

					Intent playlistLoadIntent = Audio484717_PlaylistManager.
							createLoadIntent(this, "Audio484717_playlist.json");
					// Each PendingIntent gets its own request code from IdGenerator.
					// PendingIntents that differ only in extras and share a request code count as
					// the same one, and with flags 0 the older one would be returned with its old
					// extras.
					autoPlayIntent.putExtra(
							"com.dev.app.nabil.cha3il.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

					PendingIntent autoPlayPendingIntent = PendingIntent.getService(
							this, requestId,
							autoPlayIntent, 0);

					// A bound cache service gets the request directly. Otherwise the DOWNLOAD
					// intent carries the autoplay flag and the PendingIntent.
					if (autoPlayPendingIntent != null)
					{
						if (cacheService != null)
						{
							cacheService.startDownload(
									track.uri,
									false,
									true,
									autoPlayPendingIntent);
						}
						else
						{
							Intent intent = new Intent(
									"com.dev.app.sample.cha3il.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, track.uri);
							intent.putExtra(EXTRA_AUTOPLAY, true);
							intent.putExtra(
									"com.dev.app.sample.cha3il.extra.AUTOPLAY_INTENT",
									autoPlayPendingIntent);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast toast = Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
		}
		else if (groupId == GROUP_CANCEL_CACHE)
		{
			// Cancelling a download needs a bound cache service; there is no intent fallback here.
			if ((playlist != null) && (cacheService != null))
			{
				AudioItem track = playlist.getItem(position);
				if (track != null)
				{
					cacheService.cancelDownload(track.uri);
				}
			}
		}
		else if (groupId == GROUP_DELETE_CACHED)
		{
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(position);

				if (track != null)
				{
					// Deleting works whether or not the service is bound, using a DELETE intent
					// when it is not.
					if (cacheService != null)
					{
						cacheService.deleteCached(track.uri);
					}
					else
					{
						Intent intent = new Intent(
								"com.dev.app.sample.cha3il.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, track.uri);
						startService(intent);
					}
				}
			}
		}
		else
		{
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Stores the pending request and asks the user to confirm. On OK it opens the system
	 * write-settings screen for this app, and onActivityResult continues from there; any other
	 * button or a cancel drops the request.
	 */
	private void requestWriteSettingsThenSet(final int requestCode, final int position)
	{
		permissionRequestCode = requestCode;
		pendingPosition = position;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Request the permission.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dev.app.nabil.cha3il"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
							}
							break;

							case DialogInterface.BUTTON_NEGATIVE:
							{
								permissionRequestCode = -1;
								pendingPosition = -1;
							}
							break;

							default:
							{
								permissionRequestCode = -1;
								pendingPosition = -1;
							}
							break;
						}
					}
				},

				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Second permission step. With storage permission, the sound is set at once and the pending
	 * request is cleared; otherwise the request stays pending until onRequestPermissionsResult.
	 */
	private void setSoundWithPermission(int requestCode, int position)
	{
		permissionRequestCode = requestCode;
		pendingPosition = position;

		int permissionCheckResult = android.support.v4.content.ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheckResult != PackageManager.PERMISSION_GRANTED)
		{
			// Permission hasn't been granted. If permission was previously denied, display a dialog
			// explaining why permission is needed.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The rationale dialog requests the permission with the stored code on OK, and
				// drops the request otherwise.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Request the permission.
										ActivityCompat.requestPermissions(
												Audio484717.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
									}
									break;

									case DialogInterface.BUTTON_NEGATIVE:
									{
										permissionRequestCode = -1;
										pendingPosition = -1;
									}
									break;

									default:
									{
										permissionRequestCode = -1;
										pendingPosition = -1;
									}
									break;
								}
							}
						},

						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								pendingPosition = -1;
							}
						});
			}
			else
			{
				// Request the permission in order to write to external storage, which is needed in order to
				// create the file representing the ringtone.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission is granted.
			switch (requestCode)
			{
				// Request codes map to sound types: 1 to RINGTONE (1), 2 to NOTIFICATION (2) and 3
				// to ALARM (4).
				case WRITE_PERMISSION_REQUEST_RINGTONE:
					setAsSound(position, RINGTONE);
					break;

				case WRITE_PERMISSION_REQUEST_NOTIFICATION:
					setAsSound(position, NOTIFICATION);
					break;

				case WRITE_PERMISSION_REQUEST_ALARM:
					setAsSound(position, ALARM);
					break;
			}

			permissionRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * pendingPosition holds the playlist position saved by setSoundWithPermission. It is used
	 * only when the first grant result is GRANTED.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults)
	{
		// Delegate back to the appropriate method that was called before
		// the path down to here.
		switch (requestCode)
		{
			// The storage permission requests use the WRITE_PERMISSION_REQUEST_* values as request
			// codes, so each case matches one sound type. A refusal or an empty result sets
			// nothing.
			case WRITE_PERMISSION_REQUEST_RINGTONE :
			{
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Permission was granted.
					setAsSound(pendingPosition, RINGTONE);
				}
			}
			break;

			case WRITE_PERMISSION_REQUEST_NOTIFICATION :
			{
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Permission was granted.
					setAsSound(pendingPosition, NOTIFICATION);
				}
			}
			break;

			case WRITE_PERMISSION_REQUEST_ALARM :
			{
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Permission was granted.
					setAsSound(pendingPosition, ALARM);
				}
			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		// The pending request is cleared whatever the result.
		permissionRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * If the refresh item exists, its action view expands now; otherwise the flag makes
	 * onCreateOptionsMenu start it later.
	 */
	private void startRefreshing()
	{
		boolean doStart = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			doStart = false;
		}

		startProgressWhenReady = doStart;
	}

	/**
	 * Collapses the refresh action view and cancels any deferred start.
	 */
	private void stopRefreshing()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Binds the playback service once, binds the cache service on every start, registers the three
	 * receivers and refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindPending keeps a second bind from being issued while the first is still connecting.
		if ((!serviceBound) && (!bindPending))
		{
			bindPending = true;

			Intent intent = new Intent(
					"com.dev.app.nabil.cha3il.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);

			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start because onStop unbinds it on every stop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// This is for notifications from the service.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.nabil.cha3il.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.nabil.cha3il.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.nabil.cha3il.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.nabil.cha3il.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.nabil.cha3il.SetRingtoneService.ERROR");

			filter.addCategory("android.intent.category.DEFAULT");

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.broadcast.ERROR");

			filter.addCategory("android.intent.category.DEFAULT");

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		refreshPlayerUi();
	}

	/**
	 * After a stop, an expandable playlist is read again. An EXPANDED manager state triggers a
	 * fresh expansion, and a SAVED state reloads the saved file, accepting a copy up to one day
	 * old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus state = Audio484717_PlaylistManager.getState(this);
			if (state == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Returns true for a non-null URL that differs from lastRejectedUrl. A null URL counts as not
	 * new.
	 */
	private boolean isNewUrl(String url)
	{
		boolean newUrl = false;

		if (url != null)
		{
			if (!url.equals(lastRejectedUrl))
			{
				newUrl = true;
			}
		}

		return newUrl;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a non-configuration instance is being retained; onPause clears the flag
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving on every pause keeps the list position and the current track even if the process
		// is later killed.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is read from the view
	 * only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastRejectedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Saves an expandable playlist unless a save is already running. It then cancels the cache
	 * sync, unbinds both services, unregisters the receivers, drops cached views and stops the
	 * refresh animation.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio484717_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}
		// Matches the bind that onStart makes on every start.
		unbindService(cacheConnection);
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshing();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any metadata fetch and drops the service reference, so this instance no longer
		// holds either.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * The pause button shows only when the service is playing and holds this playlist; in every
	 * other case the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playing && isPlaylistActive())
		{
			playing = true;
		}
		else
		{
			playing = false;
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the maximum age it should
	 * accept. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliSeconds)
	{
		// Start the playlist loading process.
		String filename = "Audio484717_playlist.json";

		Intent intent = new Intent(
				"com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.action.LOAD",
				null,
				this,
				Audio484717_PlaylistManager.class);

		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
		startService(intent);
	}

	/**
	 * Builds a template playlist with the current modes and stores it in the manager. It then asks
	 * the manager to expand the template from the resource arrays and save it, and starts the
	 * refresh animation, which PLAYLIST_EXPANDED or ERROR_EXPANDING later stops.
	 */
	private void expandPlaylist()
	{
		Context ctx = getApplicationContext();
		Intent intent = new Intent(
				"com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.action.EXPAND",
				null,
				ctx,
				Audio484717_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio484717/playlist_916103_532887_484717";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.playbackMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio484717_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"com.dev.app.nabil.cha3il.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio484717_track_files);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio484717_track_titles);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio484717_track_descriptions);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio484717_track_types);
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME",
				"Audio484717_playlist.json");
		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshing();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.action.SAVE",
				null,
				this,
				Audio484717_PlaylistManager.class);

		intent.putExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.FILENAME", "Audio484717_playlist.json");
		// The playlist to save travels through setCurrentPlaylist rather than the intent, so it is
		// set before the service starts.
		Audio484717_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A swatch of -1 means none: controlColor then comes from the toolbar theme's primary text
	 * color, and stays unchanged when that theme attribute resolves to 0. indicatorColor starts as
	 * controlColor and switches to the theme's secondary text color when a toolbar theme exists.
	 */
	private void applyThemeColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			// No swatch color - generate one from the toolbar theme.
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				Context themeContext = ThemeUtils.createThemedContext(this, toolbarThemeId);
				controlColor = ThemeUtils.getPrimaryTextColor(themeContext);
			}
		}
		else
		{
			controlColor = swatchColor;
		}
		indicatorColor = controlColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			// We found a theme from the toolbar - get the tint color.
			indicatorColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemedContext(this, toolbarThemeId),
					controlColor);
		}

		// Tint specific image views in the content pane based on the main tint.
		ImageView view;

		// The transport buttons and time labels use controlColor, and the shuffle and repeat
		// indicators use indicatorColor.
		view = (ImageView)findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}

		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
		{
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.next);
		if (view != null)
		{
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}
	}

	/**
	 * A swatch of -1 leaves the control bar background alone. The icon swatch is applied either
	 * way, and -1 there falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int iconSwatchColor)
	{
		if (swatchColor != -1)
		{
			// Set the color for the action control bar at the bottom.
			this.swatchColor = swatchColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.swatchColor);
			}
		}

		applyThemeColors(iconSwatchColor);
	}

	/**
	 * When this playlist is active, brings the seek bar, times, title and buttons in line with the
	 * service; otherwise resets all of them.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlaylistActive())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();

					seekBar.setMax(duration);

					// The title is replaced only when nothing meaningful is showing, so an error
					// or status text set by a broadcast stays.
					if ((trackTitleView == null) ||
							(statusText == null) ||
							(statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String currentTime;
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTimeText(currentTime);

					// An unknown duration (-1) shows 0:00.
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Starts the once-per-second updater, which keeps re-posting itself while the
					// track plays.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, POSITION_UPDATE_INTERVAL);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Each refresh attaches a new listener, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								// Dragging the bar while another playlist plays moves only the
								// time label, not the playback.
								if (isPlaylistActive())
								{
									audioService.seekTo(progress);
								}

								// Display current time.
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Without an active playlist, every control is reset, the time stops blinking, and
				// the list is redrawn to clear the highlighted track.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Update the playlist to remove selection.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty path, and an existing file at the location
	 * the service maps that path to.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return (cacheService != null) && (path != null) && (path.length() > 0) &&
				new File(cacheService.getCachePath(path)).exists();
	}

	// Hands the new playlist to the service, keeping the service's current track and state where they match.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. A service that has no playlist simply
		// takes the new one.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();

				// When the service's list no longer matches the old one but is the same list as
				// the new one, its current track is carried over. The service's own index is used
				// if it still holds the playing item; otherwise the new list is searched for the
				// item, and then for its URI.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						// A service playing an unrelated list keeps it untouched.
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
							(!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
					{
						// Try to find the current track, by item or else by url.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						// A track that is not found (-1) leaves the new playlist's own current
						// index in place.
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Put the current service state into the playlist.
				newPlaylist.playerState = audioService.getState();
			}

			// startPosition is reset to 0 on every hand-over, the same as at every other
			// setPlaylist call in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Runs the cache sync once both the playlist and the cache service are there; onStop ends it.
	 */
	private void startCacheSync()
	{
		// Needs no running sync, a playlist and a bound cache service. Both the cache connection
		// and refreshPlaylistView call this, so whichever of the two is ready last starts the
		// sync.
		if ((cacheTask == null) && (playlist != null) && (cacheService != null))
		{
			cacheTask = new CacheSyncTask();
			// The task reads the playlist and services through this field on its background
			// thread, so it is set before execute.
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Walks the playlist on a background thread and checks each cache entry against the files on
	 * disk and the service's current track. It returns whether any status changed, so
	 * onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio484717 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean needsUpdate = false;

			Playlist playlist = activity.playlist;

			if ((playlist != null) && (activity.cacheService != null))
			{
				// When cacheEnabled is false, verified is always false. Every pinned
				// entry is then unpinned, and every downloaded entry is reset to NONE.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean needsAutomaticCaching = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean hasPlaylist =
							(playlist.isSameAs(activity.audioService.getPlaylist()));
					// When the service is on another list, a placeholder item stands in for its
					// current item.
					AudioItem currentItem = hasPlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							// Pinned entries whose file is gone are unpinned. Downloaded entries
							// become pinned if the file exists, or return to NONE if it does not.
							if (activity.cacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									boolean verified = cacheEnabled &&
											activity.isCachedFileAvailable(cacheItem.fileName);

									if (!verified)
									{
										// File is deleted - make sure it's not pinned.
										activity.cacheService.setPinned(uri, false);
										needsUpdate = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean verified = cacheEnabled &&
											activity.isCachedFileAvailable(cacheItem.fileName);

									if (verified)
									{
										activity.cacheService.setPinned(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									needsUpdate = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With automatic caching on, queued tracks start downloading if
								// they are downloadable and not live streams.
								if (needsAutomaticCaching && (state == CacheItem.CacheState.QUEUED))
								{
									// Start the download if not already downloading.
									if ((item.isDownloadable()) &&
											(!item.type.isLiveStream()))
									{
										activity.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING))
								{
									// Only the service's current track may be shown as playing.
									if ((!hasPlaylist) || (!isCurrent))
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										needsUpdate = true;
									}
								}
							}

							// The current track's status follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused.
							if (hasPlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									needsUpdate = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needsUpdate = true;
								}
							}
						}
					}
				}
				else
				{
					// No audio service - reset all items currently cached to pinned or not pinned
					// based on whether the files actually exist.
					int count = playlist.size();
					// The same file checks as above, without touching play states.
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.cacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									boolean verified = cacheEnabled &&
											activity.isCachedFileAvailable(cacheItem.fileName);

									if (!verified)
									{
										// File is deleted - make sure it's not pinned.
										activity.cacheService.setPinned(uri, false);
										needsUpdate = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean verified = cacheEnabled &&
											activity.isCachedFileAvailable(cacheItem.fileName);

									if (verified)
									{
										activity.cacheService.setPinned(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									needsUpdate = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			// The flag is boxed because this AsyncTask is raw and returns Object.
			return new Boolean(needsUpdate);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean needsUpdate = (Boolean)result;
			// A cancelled task skips the redraw even if it found changes.
			if (!isCancelled())
			{
				if (needsUpdate)
				{
					if (activity.playlistView != null)
					{
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
		}
	}

	/**
	 * Receives the playback service's broadcasts. Each one is ignored unless this playlist is the
	 * one in the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlaylistActive())
			{
				return;
			}

			if ("com.dev.app.nabil.cha3il.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.STATE");
				intent.getIntExtra("com.dev.app.nabil.cha3il.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a null or unknown state name. The STATE extra must hold
				// one of the AudioService.PlaybackState names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				// Preparing and Playing show the pause button and stop the blinking. Stopped
				// resets the progress and the title, and Paused shows the play button and starts
				// blinking the time.
				switch (state)
				{
					case Preparing:
						if (audioService != null)
						{
							// Display the title from the audio service.
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						break;

					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						stopBlinking();
						if ((statusText != null) &&
								(!statusText.equals(getString(R.string.no_track))))
						{
							// Clears a title that still names the stopped track; a no_track title
							// stays.
							setTrackTitle("");
						}

						break;

					case Playing:
						// Refreshing restarts the progress updater for the track now playing.
						refreshPlayerUi();
						updatePlayPauseButtons(true);

						stopBlinking();

						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							blinker.start();
						}

						break;

					default:
						break;
				}

				// Regardless of the state, we need to update the playlist view - we might be on a different item in the list.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dev.app.nabil.cha3il.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar is null after onStop until refreshPlayerUi finds it again, and
				// positions that arrive in between are dropped.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.dev.app.nabil.cha3il.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dev.app.nabil.cha3il.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. A non-empty text that arrives while the service is
				// stopped blanks the title, unless the title already reads no_track.
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
					nowPlaying = getString(R.string.no_track);
				else
				{
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if ((statusText != null) &&
									(!statusText.equals(getString(R.string.no_track))))
							{
								nowPlaying = "";
							}
						}
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.dev.app.nabil.cha3il.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dev.app.nabil.cha3il.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dev.app.nabil.cha3il.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// An error message replaces the track title; a missing message changes
					// nothing.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dev.app.nabil.cha3il.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's results. Load and expand results replace the playlist and
	 * hand it to the service, a failed load triggers an expansion, and an expansion error stops
	 * the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service takes the new playlist only if it has none or still has the previous one.
				boolean updateService = true;
				// Computed before the playlist field is replaced, so the service is compared with
				// the old list: it is updated only if it has no list or still holds the old one.
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
				{
					updateService = false;
				}
				// The modes are read from preferences first, so the loaded playlist's own stored
				// modes do not override the user's choice.
				Playlist.RepeatMode repeatModeToRestore = getRepeatMode();
				Playlist.PlaybackMode playlistModeToRestore = getShuffleMode();
				Playlist loadedPlaylist = Audio484717_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Restore the current playlist modes from the last known values.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatModeToRestore;
					playlist.playbackMode = playlistModeToRestore;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// After being synchronised, the loaded playlist is written back through the
					// manager.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerUi();

					if ((audioService != null) && (isPlaylistActive()))
					{
						// Start blinking if currently paused.
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist could not be loaded, so expand it instead.
				expandPlaylist();
			}
			else if ("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Follows the same steps as a load, minus the save, because the expand request
				// already asked the manager to save.
				boolean updateService = true;
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatModeToRestore = getRepeatMode();
				Playlist.PlaybackMode playlistModeToRestore = getShuffleMode();
				Playlist loadedPlaylist = Audio484717_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Restore the current playlist modes from the last known values.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatModeToRestore;
					playlist.playbackMode = playlistModeToRestore;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Runs even when no playlist came back, so the refresh animation always ends.
				stopRefreshing();
			}
			else if ("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do here - once the playlist is saved, nothing new happens.
			}
			else if ("com.dev.app.nabil.cha3il.Audio484717.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.dev.app.nabil.cha3il.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus state = PlaylistStatus.valueOf(status);
					switch (state)
					{
						case ERROR_EXPANDING:
							stopRefreshing();
							break;

						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Installs or updates the adapter, scrolls to the saved row, starts the cache sync, and then
	 * handles any pending autoplay or resume.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
		{
			return;
		}

		// The adapter is created once, with this activity as its click and context menu listener;
		// later playlists are swapped into it.
		if (playlistView.getAdapter() == null)
		{
			// No adapter yet. We need to hook it up.
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio484717);
			playlistView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// The row saved by savePlaybackState, or 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		startCacheSync();

		if (playlist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean hasPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// An autoplay request starts playback only while the service is stopped, or
					// when it is paused on another playlist.
					if ((audioService.isStopped()) ||
							((audioService.isPaused()) && (!hasPlaylist)))
					{
						// Autoplay does not interrupt playback of this list or a paused session on
						// it, but the request is cleared in every case.
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
				}
				else if (resumeFromStart)
				{
					boolean hasPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if ((audioService.isStopped()) ||
							((audioService.isPaused()) && (!hasPlaylist)))
					{
						playTrack(0);
					}
				}
				else
				{
					// With nothing pending, the method ends here.
					return;
				}

				resumeFromStart = false;
			}
		}
	}

	/**
	 * Negative positions are ignored; any other row starts playing.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Checks external storage, the playlist, the item and its stream type in turn, then asks
	 * SetRingtoneService to set the sound. Each failure is reported in a toast.
	 */
	private void setAsSound(int position, int type)
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						// Without telephony, only ringtones are refused; notification and alarm
						// sounds still go ahead.
						if ((hasTelephony()) || (type != RINGTONE))
						{
							// Let the service set the sound.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dev.app.nabil.cha3il.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast toast = Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						Toast toast = Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundName(type)),
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else
				{
					Toast toast = Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			Toast toast = Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundName(type)),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Maps RINGTONE, NOTIFICATION and ALARM to their labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundName(int type)
	{
		int id;
		switch (type)
		{
			case RINGTONE :
				id = R.string.ringtone;
				break;

			case NOTIFICATION :
				id = R.string.notification_sound;
				break;

			case ALARM :
				id = R.string.alarm_sound;
				break;

			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * Builds share text from the title plus whatever album, artist and year are present, then
	 * appends a shareable URI. With no title, the text is the URI alone.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				nowPlaying = title;
				// Title "Song" with no album, artist "Band" and year "1999" gives "Song (Band,
				// 1999)". With only an album "LP", it gives "Song (LP)".
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying = title + " (";
					if (hasAlbum)
					{
						nowPlaying += album;
						if (hasArtist)
						{
							nowPlaying += ", " + artist;
						}

						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else
					{
						if (hasArtist)
						{
							nowPlaying += artist;
							if (hasYear)
							{
								nowPlaying += ", " + year;
							}
						}
						else if (hasYear)
						{
							nowPlaying += year;
						}
					}
					nowPlaying += ")";
				}

				if (item.hasShareableUri())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					nowPlaying = item.uri;
				}
			}
		}

		// The text always passes through the listening_to format, even when no title or URI was
		// found.
		nowPlaying = getString(R.string.listening_to, nowPlaying);

		return nowPlaying;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing
	 * the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The toast is created once and only its text changes, so quick messages replace each other.
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
}
