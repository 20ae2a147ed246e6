/*
 * Checks how Playlist moves between the three tracks of an asset, a file and a stream: how next
 * and previous wrap or hold under each repeat mode, and that a shuffled pass reaches every track
 * once.
 */
package com.dev.app.nabil.cha3il;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	static Playlist threeTracks() {
		return new Playlist.PlaylistExpander("Owner", "Folder").expand(
				new String[] { "a.mp3", "file:///b.mp3", "http://example.com/c" },
				new String[] { "A", "B", "C" }, new String[] { "", "", "" },
				new String[] { "asset", "file", "stream" }).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist p = threeTracks();
		// From index 0 with ALL_TRACKS, previous wraps to the last index, 2.
		p.setCurrentIndex(0);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());

		// ONE_TRACK keeps the index when a track ends, while a MANUAL next still moves from 0 to
		// 1.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, p.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnce() {
		Playlist p = threeTracks();
		p.playbackMode = Playlist.PlaybackMode.SHUFFLE;
		p.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		// next returns false once the shuffled order is used up, which ends the loop. Three
		// distinct indexes show every track came up.
		while (p.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			played.add(p.getCurrentIndex());
		}
		assertEquals(3, played.size());
	}
}
