/*
 * Drives SoundboardService through startService intents and reads the result from the service
 * object that Host created. send builds each intent from the action prefix and an optional url and
 * title, then runs the host so the service has handled it before the checks. ShadowMediaPlayer
 * reports every source as 5000 ms long, and idle advances the main looper clock so playback
 * positions can be checked. Audio focus is read through ShadowAudioManager and the foreground
 * notification through the NotificationManager shadow.
 */
package com.mivorio.dev769632.app969551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The soundboard service started with its actions, as the soundboard sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	/**
	 * Every action name is this prefix followed by the short name passed to send, such as PLAY or
	 * SKIP.
	 */
	private static final String ACTION = "com.mivorio.dev769632.app969551.soundboard.action.";
	private static final String BELL = "Audio529157/bell.wav";
	private static final String BEEP = "Audio529157/beep.wav";

	private Host host;
	private SoundboardService service;

	@Before
	public void setUp() {
		host = new Host();
		// MediaInfo(5000, 0) gives each sound a 5000 ms duration and no preparation delay, so
		// playback starts as soon as the intent is handled and 2000 ms of idling stays inside the
		// sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		service = host.service(SoundboardService.class);
	}

	/**
	 * The url and title extras are added only when a url is given; actions such as PAUSE and STOP
	 * are sent without them.
	 */
	private void send(String action, String url, String title) {
		Intent intent = new Intent(ACTION + action, null, host.app, SoundboardService.class);
		if (url != null) {
			intent.putExtra(AudioService.EXTRA_URL, url).putExtra(AudioService.EXTRA_TITLE, title);
		}
		host.app.startService(intent);
		host.run(50);
	}

	/**
	 * Playback position follows this clock: idling 2000 ms after PLAY leaves the position at about
	 * 2000.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private ShadowAudioManager audio() {
		return shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));
	}

	@Test
	public void eachActionDoesWhatItSays() {
		send("PLAY", BELL, "Bell");
		assertTrue(service.isPlaying());
		assertEquals("Bell", service.getCurrentItem().title);
		send("PAUSE", null, null);
		assertTrue(service.isPaused());
		// The paused Bell resumes; the next PLAY_IF_PAUSED names Beep but Bell is playing, not
		// paused, so nothing changes.
		send("PLAY_IF_PAUSED", BELL, "Bell");
		assertTrue(service.isPlaying());
		send("PLAY_IF_PAUSED", BEEP, "Beep");
		assertEquals("only a paused sound plays on", "Bell", service.getCurrentItem().title);
		send("PAUSE_IF_PLAYING", null, null);
		assertTrue(service.isPaused());
		// PAUSE_IF_PLAYING on a sound that is already paused keeps it paused.
		send("PAUSE_IF_PLAYING", null, null);
		assertTrue(service.isPaused());

		send("URL", BEEP, "Beep");
		assertTrue(service.isPlaying());
		assertEquals("Beep", service.getCurrentItem().title);
		idle(2000);
		send("REWIND", null, null);
		// The position is checked to within 50 ms, the time each send lets the host run.
		assertEquals(0, service.getPosition(), 50);
		send("SKIP", null, null);
		// With a single sound there is nothing to skip to, so SKIP leaves the service stopped.
		assertTrue("a single sound is skipped by stopping", service.isStopped());

		send("PLAY", BELL, "Bell");
		send("STOP", null, null);
		assertTrue(service.isStopped());
		// STOP also sets the player field to null.
		assertNull(service.player);
	}

	@Test
	public void playWhilePlayingRestartsFromZero() {
		send("PLAY", BELL, "Bell");
		idle(2000);
		assertEquals(2000, service.getPosition(), 50);
		// Sending PLAY again for the same sound while it plays restarts at 0 instead of continuing
		// from 2000.
		send("PLAY", BELL, "Bell");
		assertTrue(service.isPlaying());
		assertEquals(0, service.getPosition(), 50);
	}

	@Test
	public void becomingNoisyPauses() {
		send("PLAY", BELL, "Bell");
		// The system's becoming-noisy broadcast pauses a playing sound.
		host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		host.run(50);
		assertTrue(service.isPaused());
	}

	@Test
	public void focusIsAskedBeforePlayingAndGivenUpOnStop() {
		assertNull(audio().getLastAudioFocusRequest());
		send("PLAY", BELL, "Bell");
		assertNotNull(audio().getLastAudioFocusRequest());
		// The service passes its own AudioFocusRequest object to the AudioManager and later
		// abandons that same object.
		assertSame(service.getAudioFocusRequest(), audio().getLastAudioFocusRequest().audioFocusRequest);
		assertEquals(AudioService.AudioFocus.Focused, service.audioFocus);

		// The foreground notification, replaced once the sound plays.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// Notification id 1 holds the title with " (playing)" while the sound plays and the plain
		// title once paused.
		Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
		assertEquals("Bell (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		send("PAUSE", null, null);
		notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("paused: the plain title", "Bell", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		send("STOP", null, null);
		// After STOP, the same request object is the one abandoned and the focus state drops to
		// NoFocusNoDuck.
		assertSame(service.getAudioFocusRequest(), audio().getLastAbandonedAudioFocusRequest());
		assertEquals(AudioService.AudioFocus.NoFocusNoDuck, service.audioFocus);
	}
}
