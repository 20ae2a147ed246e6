/*
 * Holds at most one MediaPlayer and moves it through Stopped, Preparing, Playing and Paused,
 * copying each state into the current Playlist and a STATE_CHANGED broadcast. A PLAY for a
 * playlist the service doesn't hold fires the caller's load PendingIntent and waits; the playlist
 * manager then calls onPlaylistLoaded or onPlaylistExpanded, which move to the main thread and
 * either start the waiting track or drop the wait. Track ends and errors come back through the
 * MediaPlayer listeners.
 */
package com.dev.app.nabil.cha3il;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the current playlist with a MediaPlayer: an asset from the playlist folder, anything else
 * by its URI. Screens bind to it (START), hand it their playlist and send PLAY (TRACK_INDEX),
 * PAUSE, STOP, NEXT and PREVIOUS; it tells them what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.dev.app.nabil.cha3il.";
	private static final String ACTION = PREFIX + "audio.action.";
	private static final String EXTRA = PREFIX + "extra.";
	private static final String BROADCAST = PREFIX + "broadcast.";

	/** The running service, which the playlist managers' static calls reach */
	private static AudioService instance;

	/** Where the next track starts playing, in milliseconds */
	public int startPosition;

	private Playlist playlist;
	/**
	 * getRepeatMode falls back to this only while no playlist is held; setRepeatMode writes both.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	private AudioItem currentItem;
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";

	/** A PLAY for a playlist not held yet waits here until its manager has loaded it */
	private boolean autoResume;
	private String pendingPlaylistId;
	private int pendingIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		release();
		// The reference is cleared only when it still points at this service, so any other
		// instance stays registered.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is read without a null check, so every start must carry one; START_NOT_STICKY
		// means the system never restarts the service with a null intent.
		String action = intent.getAction();

		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");

			// The service waits only when the request names a playlist, gives a way to load it,
			// and the held playlist is missing or different; otherwise the held playlist plays at
			// once. Example: holding "a", a PLAY with id "b" and a load intent stores "b" and the
			// index, then fires the intent.
			if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
				pendingPlaylistId = id;
				pendingIndex = index;
				autoResume = true;
				try {
					load.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled PendingIntent means no load will arrive, so the wait is dropped
					// at once.
					autoResume = false;
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			// Pause only acts while playing; a pause during Preparing is ignored, so the track
			// still starts once prepared.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
			stopSelf();
		} else if (getNextAction().equals(action)) {
			// The new current track is played only when the playlist reports a move; otherwise
			// playback is left as it is.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}

		return START_NOT_STICKY;
	}

	/** Called on a manager's worker thread once it has read a saved playlist */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Posted to the main looper, so the service's fields change on the same thread as
		// onStartCommand and the player callbacks.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Only the playlist the pending PLAY asked for resumes, and only once, since
				// autoResume is cleared before playing.
				if (service != null && service.autoResume && loaded.id != null
						&& loaded.id.equals(service.pendingPlaylistId)) {
					service.autoResume = false;
					service.setPlaylist(loaded);
					service.play(service.pendingIndex);
				}
			}
		});
	}

	/**
	 * Called on a manager's worker thread with the expanded playlist: no saved file was there to
	 * play, so a PLAY waiting for that playlist is given up.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Unlike onPlaylistLoaded, autoResume isn't checked; clearing it when nothing
				// waits changes nothing.
				if (service != null && expanded.id != null && expanded.id.equals(service.pendingPlaylistId)) {
					service.autoResume = false;
				}
			}
		});
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** False drops a PLAY that waits for its playlist, so nothing starts playing by itself */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/** The track in the player, or null */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True when the track comes over the network */
	public boolean isStreaming() {
		return currentItem != null && currentItem.uri != null && currentItem.uri.startsWith("http");
	}

	/** True once the track is prepared, so its duration and position are known */
	public boolean hasTrack() {
		return prepared;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", position);
			send(intent);
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// The playlist's own mode wins over the service field.
		return (playlist != null) ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.PlaybackMode getPlaybackMode() {
		return (playlist != null) ? playlist.playbackMode : Playlist.PlaybackMode.SEQUENTIAL;
	}

	/**
	 * Plays a track of the playlist; -1 means its current track, or the first. The paused track
	 * resumes; any other track starts
	 */
	private void play(int index) {
		// Example: with current index 3, play(-1) plays track 3; a negative current index becomes
		// 0.
		if (index == -1 && playlist != null) {
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		// With no playlist or a bad index, playback stops and ERROR is broadcast rather than an
		// exception thrown.
		if (playlist == null || !playlist.isValidIndex(index)) {
			fail(getString(R.string.audio_error_no_track));
			return;
		}
		// Resume happens only when paused on the same track; in any other state, even the same
		// track restarts and prepares again.
		if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}

		// release also clears currentItem and prepared, so getDuration and getPosition report -1
		// until the new track is prepared.
		release();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// Receivers get TRACK_CHANGED, then STATE_CHANGED with Preparing, then the new now-playing
		// text; currentItem is already set for all three.
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		setNowPlayingText(currentItem.title);

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String path = currentItem.uri;
				// Example: folder "music" and uri "a.mp3" open the asset music/a.mp3; with no
				// folder, the uri is the asset path.
				if (playlist.folder != null && !"".equals(playlist.folder)) {
					path = playlist.folder + "/" + path;
				}
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// setDataSource has taken what it needs, so the descriptor can be closed straight
				// away.
				fd.close();
			} else {
				player.setDataSource(this, Uri.parse(currentItem.uri));
			}
			// prepareAsync returns at once; onPrepared or onError follows on the main thread where
			// the player was made.
			player.prepareAsync();
		} catch (Exception e) {
			fail(getString(R.string.audio_error_play, currentItem.title));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// Every newly prepared track starts at startPosition while it is above 0.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At the end of a track the playlist moves on by its repeat mode, or playing stops */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.audio_error_play, (currentItem != null) ? currentItem.title : ""));
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
		setNowPlayingText("");
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
		send(intent);
	}

	/** Stopped first, then the error, so the screen's title keeps the message */
	private void fail(String message) {
		release();
		setState(PlaybackState.Stopped);
		Intent error = new Intent(BROADCAST + "ERROR");
		error.putExtra(EXTRA + "ERROR_MESSAGE", message);
		send(error);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		// After stop or fail, getCurrentItem returns null and isStreaming false.
		prepared = false;
		currentItem = null;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Copied into the playlist so anything holding the playlist can read the player state.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		send(intent);
	}

	private void send(Intent intent) {
		// Every broadcast carries this category, so receivers' filters must accept
		// CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
