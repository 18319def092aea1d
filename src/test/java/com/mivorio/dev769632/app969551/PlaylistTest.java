/*
 * Checks Playlist's navigation and comparison rules on lists made by the local playlist helper.
 * Two playlists built with the same id and size hold equal tracks, so comparisons can tell apart
 * id, track count and current track. Each test moves one playlist through a chain of next and
 * previous calls and mode changes, so every assertion depends on the index the call before it
 * left.
 */
package com.mivorio.dev769632.app969551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The playlist's next, previous, shuffle and repeat rules and the comparisons the screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Tracks are named track0.wav, track1.wav and so on, all ASSET type with an empty description.
	 * A size of 0 gives an empty playlist, used for the no-track case.
	 */
	private static Playlist playlist(String id, int size) {
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			items.add(new AudioItem("track" + i + ".wav", "Track " + i, "", AudioItem.TrackType.ASSET));
		}
		return new Playlist(id, "List", items);
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = playlist("a/list", 3);
		// A new playlist has no current track, so the first MANUAL next lands on 0, and previous
		// from 0 wraps to index 2 of 3.
		assertTrue(playlist.next(Playlist.Trigger.MANUAL));
		assertEquals("from no track to the first", 0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals("previous wraps to the last", 2, playlist.getCurrentIndex());

		// With repeat off, an AUTOMATIC next at the last index returns false and keeps index 2,
		// while a MANUAL next wraps to 0.
		assertFalse("repeat off ends after the last", playlist.next(Playlist.Trigger.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue("a user's next wraps", playlist.next(Playlist.Trigger.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays index 0 on automatic advance only; a MANUAL next still moves from 0 to
		// 1.
		assertTrue(playlist.next(Playlist.Trigger.AUTOMATIC));
		assertEquals("one track plays again", 0, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.Trigger.MANUAL));
		assertEquals("a user still moves on", 1, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Index 2 is the last of three, so ALL_TRACKS must turn an automatic next into 0 here.
		playlist.setCurrentIndex(2);
		assertTrue(playlist.next(Playlist.Trigger.AUTOMATIC));
		assertEquals("all tracks wraps", 0, playlist.getCurrentIndex());

		assertFalse(playlist("a/empty", 0).next(Playlist.Trigger.MANUAL));
		assertFalse(playlist("a/empty", 0).previous());
	}

	@Test
	public void shufflePlaysEveryTrackOnceAndOffGoesBackToListOrder() {
		Playlist playlist = playlist("a/list", 12);
		Playlist sequential = playlist("a/list", 12);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		assertFalse(playlist.hasSameOrder(sequential));

		List<Integer> played = new ArrayList<>();
		// Starting from no track, automatic steps continue until next returns false. Twelve
		// entries, all distinct, mean every track played exactly once and repeat off ended the
		// run.
		while (playlist.next(Playlist.Trigger.AUTOMATIC)) {
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(12, played.size());
		assertEquals(12, new HashSet<>(played).size());
		List<Integer> back = new ArrayList<>();
		// Eleven previous steps from the last played track reach the first one; inserting at
		// position 0 rebuilds them in forward order to compare with the first 11 played.
		for (int i = 0; i < 11; i++) {
			playlist.previous();
			back.add(0, playlist.getCurrentIndex());
		}
		assertEquals("previous walks the same order back", played.subList(0, 11), back);

		// Leaving shuffle restores list order, so next from 4 gives 5.
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		assertTrue(playlist.hasSameOrder(sequential));
		playlist.setCurrentIndex(4);
		playlist.next(Playlist.Trigger.MANUAL);
		assertEquals(5, playlist.getCurrentIndex());
	}

	@Test
	public void comparisonsSeeIdTracksOrderAndCurrentTrack() {
		Playlist a = playlist("a/list", 3);
		Playlist b = playlist("a/list", 3);
		assertTrue(a.isSamePlaylist(b));
		assertFalse(a.isSamePlaylist(playlist("b/list", 3)));
		assertTrue(a.matches(b));
		assertFalse(a.matches(playlist("a/list", 2)));

		b.setCurrentIndex(1);
		// Playlist.sync() is called after every index change and before matches is asked; matches
		// fails while the current tracks differ (1 against none) and passes once both are 1.
		Playlist.sync();
		assertFalse("another current track", a.matches(b));
		a.setCurrentIndex(1);
		Playlist.sync();
		assertTrue(a.matches(b));

		assertEquals(2, a.indexOfUri("track2.wav"));
		assertEquals(-1, a.indexOfUri("other.wav"));
		// 3 is one past the last index of three tracks, so getCurrentIndex reports -1.
		a.setCurrentIndex(3);
		assertEquals("an index out of range is no track", -1, a.getCurrentIndex());
	}
}
