/*
 * Drives each parameterized screen as a user would and checks what the shared AudioService and the
 * screen's views report. Each test gets a fresh Host and opens the screen through open(), which
 * waits for the service to hold a playlist and lays out the list. The test then acts through tap,
 * menu and row clicks, each followed by host.run so that started intents and broadcasts arrive
 * before the assertions. Timing checks use idle, which moves the main looper's clock forward
 * without real waiting or delivering started intents.
 */
package com.mivorio.dev769632.app969551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * Playing, transport, shuffle and repeat, the options menu and rotation on each screen, from its
 * start as a user reaches them: rows, the control buttons and the options menu. Tracks here last
 * five seconds.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * Each run is named by the screen's class name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// The row to start from: 529162's first rows are an asset intro and a live stream.
		return Arrays.asList(new Object[][] { { "Audio529157", 0 }, { "Audio529162", 2 } });
	}

	/**
	 * Simple class name in the test's own package, loaded by reflection in open().
	 */
	private final String screen;
	/**
	 * The row the tests treat as their first track; they use rows first and first + 1.
	 */
	private final int first;
	private Host host;
	private ActivityController<? extends MivorioActivity> controller;

	public PlaybackTest(String screen, int first) {
		this.screen = screen;
		this.first = first;
	}

	@Before
	public void setUp() {
		host = new Host();
		// Replaces Host's 1000 ms media duration with 5000 ms and no preparation delay.
		media(0);
	}

	private static void media(int prepareMillis) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, prepareMillis));
	}

	private MivorioActivity open() throws Exception {
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen)
				.asSubclass(MivorioActivity.class)).setup();
		// 529162's list comes through its playlist manager.
		for (int i = 0; i < 50 && service().getPlaylist() == null; i++) {
			// Up to 50 rounds of 100 ms, about five seconds; open() carries on even if the
			// playlist never arrives.
			host.run(100);
		}
		// One more round so that broadcasts following the playlist reach the screen.
		host.run(100);
		layout();
		return controller.get();
	}

	private void layout() {
		RecyclerView list = view(R.id.recycler);
		// Measuring with 0 (unspecified) and laying out 1000 by 2000 pixels makes the RecyclerView
		// create holders for the visible rows; without it, findViewHolderForAdapterPosition finds
		// none.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		return (T) controller.get().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private View row(int position) {
		layout();
		// Laid out again because a click may have changed the list; a row outside the laid-out
		// area has no holder, and this throws.
		return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private String title(int position) {
		AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter();
		// Read from the adapter's data rather than the row view, so any position works, laid out
		// or not.
		return ((AudioItem) adapter.getItem(position)).title;
	}

	private void tap(int id) {
		view(id).performClick();
		host.run(100);
	}

	private void menu(int id) {
		((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		host.run(100);
	}

	private static void idle(long millis) {
		// Advances the main looper's clock by millis and runs only the tasks due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	private boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void tappingARowOrPlayPlaysAndTheControlsFollow() throws Exception {
		open();
		// Play with no row chosen starts at row 0, not at first, which is why the next checks use
		// title(0).
		tap(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals(title(0), service().getCurrentItem().title);
		assertEquals(title(0), text(R.id.track_title));

		row(first + 1).performClick();
		host.run(100);
		assertTrue(service().isPlaying());
		assertEquals(title(first + 1), service().getCurrentItem().title);
		assertEquals(title(first + 1), text(R.id.track_title));
		assertEquals(5000, ((SeekBar) view(R.id.seekbar)).getMax());
		// 5000 ms shown as minutes and seconds.
		assertEquals("0:05", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertTrue(row(first + 1).isActivated());
		assertFalse(row(first).isActivated());

		// 2100 ms clears the two-second mark; the progress check allows 100 ms either way.
		idle(2100);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(2000, ((SeekBar) view(R.id.seekbar)).getProgress(), 100);
	}

	@Test
	public void transportPausesBlinksResumesSeeksStepsAndMovesOnAtTheEnd() throws Exception {
		open();
		row(first).performClick();
		host.run(100);

		tap(R.id.pause);
		assertTrue(service().isPaused());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		// While paused, the elapsed time toggles every 500 ms: off, on, off.
		idle(500);
		assertFalse("elapsed time blinks off", shown(R.id.time_current));
		idle(500);
		assertTrue("and on", shown(R.id.time_current));
		idle(500);
		assertFalse(shown(R.id.time_current));

		tap(R.id.play);
		assertTrue(service().isPlaying());
		assertTrue(shown(R.id.time_current));
		assertEquals(title(first), service().getCurrentItem().title);

		SeekBar seekBar = view(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would, then idles briefly so
		// the seek is applied.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		idle(10);
		assertEquals(3000, service().getPosition(), 100);
		assertEquals("0:03", text(R.id.time_current));

		tap(R.id.next);
		assertEquals(title(first + 1), text(R.id.track_title));
		tap(R.id.prev);
		assertEquals(title(first), text(R.id.track_title));
		assertTrue(service().isPlaying());

		// Just over the 5000 ms track length, so the track ends and playback moves on.
		idle(5200);
		assertEquals("the next track starts at the end", title(first + 1), service().getCurrentItem().title);
		assertTrue(service().isPlaying());
		assertEquals(title(first + 1), text(R.id.track_title));

		menu(R.id.stop);
		assertTrue(service().isStopped());
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenuAreSavedAndApplied() throws Exception {
		open();
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());

		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());

		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

		// The screen restarts with a fresh service: the saved modes come back.
		controller.pause().stop().destroy();
		// A new Host drops the cached services and the broadcast manager, so the modes can only
		// come back from storage.
		host = new Host();
		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
		// Called directly so the menu's checked states are set from the service's modes before
		// they are read.
		controller.get().onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void optionsShareGoToCurrentStopAndRefresh() throws Exception {
		open();
		row(first + 1).performClick();
		host.run(100);

		menu(R.id.share);
		// Robolectric records started activities instead of launching them.
		Intent share = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to " + title(first + 1), share.getStringExtra(Intent.EXTRA_TEXT));

		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

		menu(R.id.stop);
		assertTrue(service().isStopped());

		Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
		// The Audio529157 screen has no refresh item, so this test ends here for that screen.
		if (screen.equals("Audio529157")) {
			assertNull("a fixed list has nothing to refresh", menu.findItem(R.id.refresh));
			return;
		}
		assertNotNull(menu.findItem(R.id.refresh));
		// Cleared so the next queued service intent is the one refresh sends.
		shadowOf(host.app).clearStartedServices();
		assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
		// peek leaves the intent queued, so run(800) below still delivers it to the manager.
		Intent expand = shadowOf(host.app).peekNextStartedService();
		assertEquals("com.mivorio.dev769632.app969551.Audio529162.PlaylistManager.action.EXPAND", expand.getAction());
		assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
		host.run(800);
		assertFalse("the spinner stops with the result", menu.findItem(R.id.refresh).isActionViewExpanded());
	}

	@Test
	public void rotationKeepsTheTitle() throws Exception {
		open();
		row(first + 1).performClick();
		host.run(100);
		tap(R.id.pause);

		// recreate() destroys and rebuilds the activity; the service lives in Host, so the new
		// screen must restore its state from it.
		controller.recreate();
		host.run(200);
		assertEquals(title(first + 1), text(R.id.track_title));
		assertTrue(service().isPaused());
		assertTrue(shown(R.id.play));
		assertEquals("0:05", text(R.id.time_total));
	}
}
