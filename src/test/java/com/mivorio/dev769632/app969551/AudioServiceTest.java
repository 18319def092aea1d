/*
 * Checks through Robolectric how AudioService reacts to start intents and to playlist changes.
 * setUp gives every media source a 3000 ms duration and records each local broadcast as a short
 * string: the action's last segment plus its state, text, error and rounded position extras. Tests
 * send an action, advance the main looper's clock with idle, and compare the recorded strings or
 * the service's state. heard is cleared before each step so every assert sees only that step's
 * broadcasts.
 */
package com.mivorio.dev769632.app969551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService's state broadcasts, its error path and what it does at a track's end.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private Host host;
	private AudioService service;
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() {
		host = new Host();
		// With a duration of 3000 ms and no preparation delay, a track ends once the clock has
		// advanced past 3000 ms; hence idle(3100).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		service = host.service(AudioService.class);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
				AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR }) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The suffix after the last dot is kept, e.g. "STATE_CHANGED", and the extras are
				// appended to give "STATE_CHANGED Playing".
				String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				for (String extra : new String[] { AudioService.EXTRA_STATE, AudioService.EXTRA_NOW_PLAYING_TEXT,
						AudioService.EXTRA_ERROR_MESSAGE }) {
					if (intent.hasExtra(extra)) {
						name += " " + intent.getStringExtra(extra);
					}
				}
				if (intent.hasExtra(AudioService.EXTRA_SEEK_POSITION)) {
					// Integer division rounds the position down to hundreds, e.g. 1037 becomes
					// 1000, so small timing drift does not change the string.
					name += " " + intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1) / 100 * 100;
				}
				heard.add(name);
			}
		}, filter);
	}

	private static Playlist playlist(String... files) {
		List<AudioItem> items = new ArrayList<>();
		for (String file : files) {
			// The title is the file name without ".wav": "bell.wav" becomes "bell".
			items.add(new AudioItem(file, file.replace(".wav", ""), "", AudioItem.TrackType.ASSET));
		}
		return new Playlist("Audio529157/playlist_969551_769632_529157", "Sounds", items);
	}

	private void send(String action, int index) {
		host.app.startService(new Intent(action, null, host.app, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, index));
		// The index is sent with every action; -1 is passed where the action needs no track.
		host.run(50);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playPauseAndStopAreBroadcastAndMarkThePlaylist() {
		Playlist playlist = playlist("chime.wav", "bell.wav");
		service.setPlaylist(playlist);
		send(AudioService.ACTION_PLAY, 1);
		assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED bell",
				"STATE_CHANGED Playing"), heard);
		assertEquals(AudioService.State.Playing, playlist.state);
		assertEquals(1, playlist.getCurrentIndex());

		heard.clear();
		// One second of playback is expected to give exactly one position broadcast.
		idle(1000);
		assertEquals(Arrays.asList("POSITION_CHANGED 1000"), heard);

		heard.clear();
		send(AudioService.ACTION_PAUSE, -1);
		idle(2000);
		assertEquals("no positions while paused", Arrays.asList("STATE_CHANGED Paused"), heard);
		assertEquals(AudioService.State.Paused, playlist.state);

		heard.clear();
		send(AudioService.ACTION_STOP, -1);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped"), heard);
		assertEquals(AudioService.State.Stopped, playlist.state);
	}

	@Test
	public void failingTracksAreSkippedThenPlaybackStopsWithAnError() {
		send(AudioService.ACTION_PLAY, 0);
		// With no playlist set, playing is expected to broadcast only the no-playlist error.
		assertEquals(Arrays.asList("ERROR " + host.app.getString(R.string.error_no_playlist)), heard);

		// gone.wav is expected to fail and be skipped, so bell ends up playing.
		service.setPlaylist(playlist("gone.wav", "bell.wav"));
		send(AudioService.ACTION_PLAY, 0);
		assertTrue(service.isPlaying());
		assertEquals("bell", service.getCurrentItem().title);

		heard.clear();
		// With three failing tracks ahead of bell, playback is expected to stop, and the last
		// broadcast is an error naming "missing".
		service.setPlaylist(playlist("gone.wav", "lost.wav", "missing.wav", "bell.wav"));
		send(AudioService.ACTION_PLAY, 0);
		assertTrue(service.isStopped());
		assertEquals("ERROR Unable to play missing", heard.get(heard.size() - 1));
	}

	@Test
	public void aTrackEndMovesOnAsRepeatAndAdvanceSay() {
		Playlist playlist = playlist("chime.wav", "bell.wav");
		service.setPlaylist(playlist);
		send(AudioService.ACTION_PLAY, 0);
		// 3100 ms passes chime's 3000 ms end, so playback advances to bell.
		idle(3100);
		assertEquals("bell", service.getCurrentItem().title);
		idle(3100);
		assertTrue("repeat off stops after the last", service.isStopped());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Under ONE_TRACK, chime's end restarts chime instead of moving to bell.
		send(AudioService.ACTION_PLAY, 0);
		idle(3100);
		assertEquals("chime", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// NEXT moves from chime to bell; bell's end then wraps back to chime under ALL_TRACKS.
		send(AudioService.ACTION_NEXT, -1);
		idle(3100);
		assertEquals("all tracks wraps round", "chime", service.getCurrentItem().title);

		// Repeat is still ALL_TRACKS, so the stop here comes from MANUAL advance.
		playlist.advanceMode = Playlist.AdvanceMode.MANUAL;
		idle(3100);
		assertTrue(service.isStopped());
	}

	@Test
	public void anExpandKeepsThePlayingTracksUntilTheExpandedPlaylistArrives() {
		service.setPlaylist(playlist("chime.wav", "bell.wav"));
		send(AudioService.ACTION_PLAY, 1);
		// An expand that brings an empty playlist leaves the two playing tracks in place.
		AudioService.onPlaylistExpanded(playlist());
		host.run(50);
		assertEquals(2, service.getPlaylist().size());
		assertEquals("bell.wav", service.getCurrentItem().uri);
		// In the loaded playlist, bell is at index 1, so the current index follows the playing
		// track to its new position.
		AudioService.onPlaylistLoaded(playlist("beep.wav", "bell.wav"));
		host.run(50);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
	}
}
