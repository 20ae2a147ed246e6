/*
 * Tests AudioService's handling of track ends and failures with Robolectric's media player, where
 * every source lasts 1000 ms. Each state, text, track and error broadcast is recorded by a short
 * name in heard. The service holds a two-track playlist: asset A at index 0 and file B at index 1.
 * The helpers either send a command intent and idle the looper, or advance the looper clock past
 * the end of a track.
 */
package com.dev.app.nabil.cha3il;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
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
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String P = "com.dev.app.nabil.cha3il.";

	private final List<String> heard = new ArrayList<String>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		// MediaInfo(1000, 0) gives every source 1000 ms and no preparation delay, so idling 1001
		// ms reaches the end of whatever track is playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(P + "broadcast." + b);
		}
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast is named by the last part of its action, replaced by the STATE extra
				// when there is one, with any ERROR_MESSAGE appended after a colon. A state change
				// to Stopped is heard as "Stopped"; a failure as "ERROR:Can't play B".
				String name = intent.getAction().substring((P + "broadcast.").length());
				if (intent.hasExtra(P + "extra.STATE")) name = intent.getStringExtra(P + "extra.STATE");
				if (intent.hasExtra(P + "extra.ERROR_MESSAGE")) name += ":" + intent.getStringExtra(P + "extra.ERROR_MESSAGE");
				heard.add(name);
			}
		}, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		service.setPlaylist(new Playlist.PlaylistExpander("Owner", "Audio484710/playlist_916103_532887_484710").expand(
				new String[] { "track1.wav", "file:///music/b.mp3" }, new String[] { "A", "B" },
				new String[] { "", "" }, new String[] { "asset", "file" }).build());
	}

	/**
	 * heard is cleared first, so the returned list, the same object the receiver fills, holds only
	 * what this command caused.
	 */
	private List<String> command(String action, int index) {
		heard.clear();
		controller.withIntent(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index)).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return heard;
	}

	private List<String> trackEnds() {
		heard.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
		return heard;
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		// Index 1 starts B. With ALL_TRACKS, B's end wraps to index 0, which is A.
		command(service.getPlayAction(), 1);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "NOW_PLAYING_TEXT_CHANGED", "Playing"), trackEnds());
		assertEquals("A", service.getCurrentItem().title);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// NEXT with index -1 moves from A to B. With repeat OFF, B's end stops playback and the
		// current index stays at 1.
		command(service.getNextAction(), -1);
		assertEquals(Arrays.asList("Stopped", "NOW_PLAYING_TEXT_CHANGED"), trackEnds());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void aMissingTrackOrOneThatFailsStopsWithAnError() {
		// Index 2 is past the end of the two tracks, so no track change is heard before the stop
		// and its error.
		assertEquals(Arrays.asList("Stopped", "ERROR:No such track"), command(service.getPlayAction(), 2));

		// The IOException registered for B's data source fails B's preparation after the track has
		// changed, so the error names B's title.
		ShadowMediaPlayer.addException(DataSource.toDataSource(service, android.net.Uri.parse("file:///music/b.mp3")),
				new IOException("unreadable"));
		assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "NOW_PLAYING_TEXT_CHANGED", "Stopped", "ERROR:Can't play B"),
				command(service.getPlayAction(), 1));
	}
}
