/*
 * Runs Audio484708_PlaylistManager's commands through Robolectric service controllers. Each
 * broadcast is recorded as the last part of its action plus any STATUS extra, such as
 * "PLAYLIST_NOT_LOADED:STALE". setUp seeds the manager's current playlist with an owner and a
 * folder but no tracks. EXPAND fills it from the Audio484710 resource arrays and, with
 * SAVE_AFTER_EXPANDING, writes FILE, which later LOADs read. run polls the main looper until the
 * expected number of answers arrives.
 */
package com.dev.app.nabil.cha3il;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/* Audio484708_PlaylistManager's LOAD, EXPAND, SAVE and CANCEL, started by intent as a screen would */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * A prefixes the manager's actions and broadcasts, E prefixes its extras, and FILE is the file
	 * every command names.
	 */
	private static final String A = "com.dev.app.nabil.cha3il.Audio484708.PlaylistManager.";
	private static final String E = "com.dev.app.nabil.cha3il.PlaylistManager.extra.";
	private static final String FILE = "Audio484708_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(A + "broadcast." + b);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(E + "STATUS");
				heard.add(intent.getAction().substring((A + "broadcast.").length()) + (status != null ? ":" + status : ""));
			}
		}, filter);
		// Only path and ownerClassName are set; the owner "Owner" comes back as the loaded
		// playlist's id.
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
		seed.path = "Audio484710/playlist_916103_532887_484710";
		seed.ownerClassName = "Owner";
		Audio484708_PlaylistManager.setCurrentPlaylist(seed.build());
	}

	private static Intent command(String action) {
		return new Intent(A + "action." + action).putExtra(E + "FILENAME", FILE);
	}

	private static Intent expand() {
		// The four resource arrays give the files, titles, descriptions and types of the three
		// tracks built. SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
		return command("EXPAND").putExtra(E + "FILES_RES_ID", R.array.Audio484710_track_files)
				.putExtra(E + "TITLES_RES_ID", R.array.Audio484710_track_titles)
				.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio484710_track_descriptions)
				.putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio484710_track_types)
				.putExtra(E + "SAVE_AFTER_EXPANDING", true);
	}

	private static Intent load(long maxAge) {
		// MAX_AGE_MILLISECS is how old FILE may be for LOAD to accept it; the tests pass a day, 10
		// ms and 0.
		return command("LOAD").putExtra(E + "MAX_AGE_MILLISECS", maxAge);
	}

	/* Starts each command on the service and waits for the broadcasts they end with */
	private List<String> run(ServiceController<Audio484708_PlaylistManager> service, int answers, Intent... intents)
			throws InterruptedException {
		heard.clear();
		for (Intent intent : intents) {
			service.withIntent(intent).startCommand(0, 1);
		}
		// Up to 1000 passes of 10 ms, about ten seconds. The loop returns once answers broadcasts
		// are heard, and returns whatever has arrived if time runs out.
		for (int i = 0; i < 1000 && heard.size() < answers; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return heard;
	}

	private List<String> run(int answers, Intent intent) throws InterruptedException {
		ServiceController<Audio484708_PlaylistManager> service =
				Robolectric.buildService(Audio484708_PlaylistManager.class).create();
		List<String> result = run(service, answers, intent);
		// Each one-intent run gets its own service, destroyed afterwards. Only the manager's
		// static current playlist and the file carry over to the next run.
		service.destroy();
		return result;
	}

	@Test
	public void anExpandedPlaylistIsSavedAndLoadedBack() throws Exception {
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(2, expand()));
		assertEquals(PlaylistStatus.SAVED, Audio484708_PlaylistManager.getStatus(app));
		Playlist expanded = Audio484708_PlaylistManager.getCurrentPlaylist();
		// Changing the modes on the current playlist and saving again writes them into FILE, which
		// the load below must bring back.
		expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expanded.playbackMode = Playlist.PlaybackMode.SHUFFLE;
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(1, command("SAVE")));

		// A PLAY for a playlist the player does not hold waits for the manager to load it
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The PendingIntent wraps the manager's LOAD for FILE. The test takes that LOAD from the
		// started services and runs it itself.
		ServiceController<AudioService> service = Robolectric.buildService(AudioService.class, new Intent("com.dev.app.nabil.cha3il.audio.action.PLAY")
				.putExtra("com.dev.app.nabil.cha3il.extra.TRACK_INDEX", 1)
				.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_ID", "Owner")
				.putExtra("com.dev.app.nabil.cha3il.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
						Audio484708_PlaylistManager.createLoadIntent(app, FILE), PendingIntent.FLAG_IMMUTABLE)))
				.create().startCommand(0, 1);
		AudioService player = service.get();
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(A + "action.LOAD", sent.getAction());

		// With the current playlist cleared, the playlist checked below can only come from FILE.
		Audio484708_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(1, sent));
		// Once the load is done, the waiting player plays index 1, "Track two".
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("Track two", player.getCurrentItem().title);
		service.destroy();
		// After the load the status reads FRESH, where after the save it read SAVED.
		assertEquals(PlaylistStatus.FRESH, Audio484708_PlaylistManager.getStatus(app));
		Playlist loaded = Audio484708_PlaylistManager.getCurrentPlaylist();
		assertEquals("Owner", loaded.id);
		assertEquals(3, loaded.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
			assertEquals(expanded.getItem(i).uri, loaded.getItem(i).uri);
			assertEquals(expanded.getItem(i).type, loaded.getItem(i).type);
		}
		// The third track's type comes back as STREAM, and the folder and both modes round trip
		// too.
		assertEquals(AudioItem.Type.STREAM, loaded.getItem(2).type);
		assertEquals("Audio484710/playlist_916103_532887_484710", loaded.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.PlaybackMode.SHUFFLE, loaded.playbackMode);
	}

	@Test
	public void aMissingOldOrUnreadableFileIsNotLoaded() throws Exception {
		// With no file yet, LOAD answers NOT_FOUND even when a day of age is allowed.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(1, load(86400000L)));

		run(2, expand());
		// The 20 ms sleep makes the file the expansion just saved older than the 10 ms limit.
		Thread.sleep(20);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), run(1, load(10L)));

		// A lone "{" replaces FILE, so a LOAD with age 0 answers ERROR_LOADING.
		try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("{".getBytes());
		}
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(1, load(0L)));
	}

	@Test
	public void cancelEndsTheLoadsAndExpansionsAfterIt() throws Exception {
		// CANCEL is started before the others on one service. The load and the expansion queued
		// after it answer ERROR with CANCELLED_LOADING and CANCELLED_EXPANDING instead of their
		// usual broadcasts.
		ServiceController<Audio484708_PlaylistManager> service =
				Robolectric.buildService(Audio484708_PlaylistManager.class).create();
		// (a save is not cancelled: it ends the run)
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING", "PLAYLIST_SAVED"),
				run(service, 3, command("CANCEL"), load(0L), expand(), command("SAVE")));
	}
}
