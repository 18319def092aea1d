/*
 * Drives the playlist manager services with intents shaped like the screens' and reads their
 * answers as local broadcasts. listen registers for one manager's five result actions, start
 * queues an intent on the application, and next pumps the Host until a broadcast arrives and
 * checks its name. Broadcasts are consumed oldest first, so each test reads them in the order the
 * manager sends them. Managers share playlists through static setters and getters: tests set a
 * template before EXPAND or SAVE and clear it before LOAD. HTTP feeds come from a local JDK
 * HttpServer, reached through FeedManager, which swaps two resource arrays.
 */
package com.mivorio.dev769632.app969551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers' LOAD, EXPAND, SAVE and CANCEL, with the intents the screens send, and
 * the expandable screen that goes through its manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every action and extra name begins with this prefix.
	 */
	private static final String APP = "com.mivorio.dev769632.app969551.";
	/**
	 * Extra names are the same for all managers; only the action names carry the per-manager
	 * prefix.
	 */
	private static final String EXTRA = APP + "PlaylistManager.extra.";
	private static final String FILE_162 = "Audio529162_playlist.json";
	/**
	 * One day in milliseconds: 24 × 3600000.
	 */
	private static final long DAY = 86400000L;

	/**
	 * JUnit builds a new test instance for each test, so each test gets its own Host with fresh
	 * broadcast and service state.
	 */
	private final Host host = new Host();
	/**
	 * Replaced by listen(); before that, next() finds nothing and fails after its wait.
	 */
	private List<Intent> received = new ArrayList<>();
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void listen(Class<?> manager) {
		List<String> actions = new ArrayList<>();
		// The five result actions a manager can send; listen() registers all of them.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			actions.add(prefix(manager) + "broadcast." + name);
		}
		received = host.listen(actions.toArray(new String[0]));
	}

	private static String prefix(Class<?> manager) {
		// Example: Audio529162_PlaylistManager becomes the package prefix plus
		// "Audio529162.PlaylistManager.", as the EXPAND action checked in PlaybackTest shows.
		// FeedManager would become "FeedManager.", which is why FeedManager's tests pass the
		// parent class here.
		return APP + manager.getSimpleName().replace("_", ".") + ".";
	}

	/**
	 * The next manager broadcast, which must be the named one.
	 */
	private Intent next(String name) {
		// Gives up after five seconds of wall-clock time; each run(20) delivers started intents
		// and idles the looper.
		long end = System.currentTimeMillis() + 5000;
		while (received.isEmpty() && System.currentTimeMillis() < end) {
			host.run(20);
		}
		assertFalse("no broadcast; waited for " + name, received.isEmpty());
		// Takes the oldest broadcast and leaves any later ones for the next call.
		Intent intent = received.remove(0);
		// Only the name suffix is checked; listen() has already limited the actions to one
		// manager.
		assertTrue(intent.getAction() + " " + intent.getExtras() + " is not " + name, intent.getAction().endsWith("broadcast." + name));
		return intent;
	}

	private void start(Intent intent) {
		// In Robolectric this only queues the intent; the manager gets it when Host.run drains the
		// queue, which next() does.
		host.app.startService(intent);
	}

	private Intent load(Class<?> manager, String filename, long maxAge) {
		// The max age is in milliseconds; the file name is relative to the app's files directory,
		// as the tests' File checks show.
		return new Intent(prefix(manager) + "action.LOAD", null, host.app, manager)
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent save(Class<?> manager, String filename) {
		return new Intent(prefix(manager) + "action.SAVE", null, host.app, manager).putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * As the screens ask: the arrays of the given screen, saved after expanding.
	 */
	private Intent expand(Class<?> manager, String screen, String filename) {
		Resources res = host.app.getResources();
		// getIdentifier returns 0 when no array has the name. The names are built from the screen,
		// e.g. "Audio529157_track_files".
		return new Intent(prefix(manager) + "action.EXPAND", null, host.app, manager)
				.putExtra(EXTRA + "FILES_RES_ID", res.getIdentifier(screen + "_track_files", "array", host.app.getPackageName()))
				.putExtra(EXTRA + "TITLES_RES_ID", res.getIdentifier(screen + "_track_titles", "array", host.app.getPackageName()))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res.getIdentifier(screen + "_track_descriptions", "array", host.app.getPackageName()))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", res.getIdentifier(screen + "_track_types", "array", host.app.getPackageName()))
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * The empty playlist a screen hands its manager before EXPAND.
	 */
	private Playlist template(String screen) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
		// The path the template is built with; build() gives the playlist whose id later
		// broadcasts must carry.
		expander.path = screen + "/playlist";
		return expander.build();
	}

	private static List<String> titles(Playlist playlist) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			titles.add(playlist.getItem(i).title);
		}
		return titles;
	}

	private static List<String> rows(MivorioActivity screen) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Laid out so the RecyclerView attaches children; only attached rows are read, so rows
		// outside 2000 pixels would be missing.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		}
		return rows;
	}

	@Test
	public void expandableScreenOpensWithItsFeedExpandedAndRefreshExpandsAgain() {
		listen(Audio529162_PlaylistManager.class);
		// No saved file exists in a fresh test, so the screen's load reports NOT_FOUND; the screen
		// then expands and saves, as the next broadcasts show.
		Audio529162 screen = Robolectric.buildActivity(Audio529162.class).setup().get();
		assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		next("PLAYLIST_EXPANDED");
		next("PLAYLIST_SAVED");
		List<String> expanded = Arrays.asList("Intro", "Live radio", "Episode one", "Episode two");
		assertEquals(expanded, rows(screen));
		File saved = new File(host.app.getFilesDir(), FILE_162);
		// Deleted so that the exists() check after refresh proves the file was written again.
		assertTrue(saved.delete());

		Menu menu = screen.toolbar.getMenu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
		menu.performIdentifierAction(R.id.refresh, 0);
		// The spinner shows as soon as the menu action runs, before any intent is delivered.
		assertTrue("spinner while expanding", MenuItemCompat.isActionViewExpanded(refresh));
		next("PLAYLIST_EXPANDED");
		// next() ran the Host, which delivered EXPANDED and so collapsed the spinner.
		assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
		next("PLAYLIST_SAVED");
		assertEquals(expanded, rows(screen));
		assertTrue(saved.exists());
		assertEquals(PlaylistStatus.SAVED, Audio529162_PlaylistManager.getStatus(host.app));
	}

	@Test
	public void audio529157ManagerFindsNoFileThenExpandsSavesAndLoadsFresh() {
		listen(Audio529157_PlaylistManager.class);
		String file = "Audio529157_playlist.json";
		start(load(Audio529157_PlaylistManager.class, file, DAY));
		assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio529157_PlaylistManager.readStatus(host.app));

		Playlist template = template("Audio529157");
		// The manager expands the current playlist; EXPANDED carries this template's id.
		Audio529157_PlaylistManager.setCurrentPlaylist(template);
		start(expand(Audio529157_PlaylistManager.class, "Audio529157", file));
		assertEquals(template.id, next("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(file, next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

		// The player holding this playlist takes the loaded copy.
		AudioService player = host.service(AudioService.class);
		player.setPlaylist(Audio529157_PlaylistManager.getCurrentPlaylist());
		// Cleared so the playlist seen after LOAD can only come from the saved file.
		Audio529157_PlaylistManager.setCurrentPlaylist(null);
		start(load(Audio529157_PlaylistManager.class, file, DAY));
		next("PLAYLIST_LOADED");
		Playlist loaded = Audio529157_PlaylistManager.getCurrentPlaylist();
		assertEquals(Arrays.asList("Chime", "Bell", "Beep"), titles(loaded));
		// The id survives the save and load round trip.
		assertEquals(template.id, loaded.id);
		assertEquals(PlaylistStatus.FRESH, Audio529157_PlaylistManager.readStatus(host.app));
		// Same instance: loading swapped the player's playlist for the loaded one.
		assertSame(loaded, player.getPlaylist());
	}

	@Test
	public void audio529155ManagerExpandsSavesAndLoadsBack() {
		listen(Audio529155_PlaylistManager.class);
		String file = "Audio529155_playlist.json";
		Audio529155_PlaylistManager.setCurrentPlaylist(template("Audio529155"));
		// Given Audio529157's arrays, which is why the titles checked below are that screen's.
		start(expand(Audio529155_PlaylistManager.class, "Audio529157", file));
		next("PLAYLIST_EXPANDED");
		next("PLAYLIST_SAVED");
		Audio529155_PlaylistManager.setCurrentPlaylist(null);
		start(Audio529155_PlaylistManager.createLoadIntent(host.app, file));
		next("PLAYLIST_LOADED");
		assertEquals(Arrays.asList("Chime", "Bell", "Beep"), titles(Audio529155_PlaylistManager.getCurrentPlaylist()));
		assertEquals(PlaylistStatus.FRESH, Audio529155_PlaylistManager.getStatus(host.app));
	}

	private void saveDated(long savedAt) throws Exception {
		File file = new File(host.app.getFilesDir(), FILE_162);
		// Rewrites only savedAt in the saved JSON and leaves the rest of the playlist as it was.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(json.put("savedAt", savedAt).toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void loadRejectsStaleAndFutureFilesAndRemovesUnreadableOnes() throws Exception {
		listen(Audio529162_PlaylistManager.class);
		Audio529162_PlaylistManager.setSharedPlaylist(template("Audio529162"));
		start(save(Audio529162_PlaylistManager.class, FILE_162));
		next("PLAYLIST_SAVED");
		long now = System.currentTimeMillis();

		// Saved 25 hours ago, one hour past the one-day max age, so the load reports STALE.
		saveDated(now - 25 * 3600000L);
		start(load(Audio529162_PlaylistManager.class, FILE_162, DAY));
		assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, Audio529162_PlaylistManager.getStatus(host.app));
		// A max age of 0 takes a file of any age.
		start(Audio529162_PlaylistManager.createLoadIntent(host.app, FILE_162));
		next("PLAYLIST_LOADED");

		// A save time one hour in the future is also reported STALE.
		saveDated(now + 3600000L);
		start(load(Audio529162_PlaylistManager.class, FILE_162, DAY));
		assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// Saved 23 hours ago, inside the max age, so it loads and the status is FRESH.
		saveDated(now - 23 * 3600000L);
		start(load(Audio529162_PlaylistManager.class, FILE_162, DAY));
		next("PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, Audio529162_PlaylistManager.getStatus(host.app));

		// An unreadable file is removed and reported not loaded, so the screen expands again.
		File file = new File(host.app.getFilesDir(), FILE_162);
		// Overwritten with text that is not JSON, so the load cannot parse it.
		Files.write(file.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
		start(load(Audio529162_PlaylistManager.class, FILE_162, DAY));
		next("PLAYLIST_NOT_LOADED");
		assertFalse(file.exists());
	}

	/**
	 * The 529162 manager with arrays that name a feed over HTTP, as a build with such arrays
	 * would have.
	 */
	public static class FeedManager extends Audio529162_PlaylistManager {
		/**
		 * Set by serveFeed on the test thread; volatile so whichever thread reads the arrays sees
		 * the current URL.
		 */
		static volatile String feedUrl;

		@Override
		public Resources getResources() {
			Resources base = super.getResources();
			// A copy of the base Resources that changes only two string arrays; every other lookup
			// falls through to super.
			return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					if (id == R.array.Audio529162_track_files) {
						// An asset file, an asset M3U feed, and the HTTP feed served by serveFeed.
						return new String[] {"intro.wav", "feed.m3u", feedUrl};
					}
					if (id == R.array.Audio529162_track_types) {
						return new String[] {"ASSET", "M3U", "M3U"};
					}
					return super.getStringArray(id);
				}
			};
		}
	}

	/**
	 * One entry is relative and one absolute; the expand test checks that only the relative one is
	 * resolved against the feed's URL.
	 */
	private static final String M3U = "#EXTM3U\n#EXTINF:1,Remote one\none.mp3\n"
			+ "#EXTINF:1,Remote two\nhttp://127.0.0.1/two.mp3\n";

	/**
	 * Serves the M3U feed on 127.0.0.1 once the latch opens, counting the requests down; any
	 * other path is a 404.
	 */
	private void serveFeed(CountDownLatch requested, CountDownLatch release) throws Exception {
		// Port 0 lets the system pick a free port; backlog 0 uses the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			if (!exchange.getRequestURI().getPath().equals("/feed.m3u")) {
				// A response length of -1 sends no body, so a request for any path other than the
				// feed gets an empty 404.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// Counted before waiting, so the test knows the request arrived while the response is
			// still held.
			requested.countDown();
			try {
				// A latch already at zero returns at once; otherwise the response waits at most
				// five seconds.
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = M3U.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The actual port is known only once the server is bound.
		FeedManager.feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.m3u";
	}

	private FeedManager feedManager() {
		listen(Audio529162_PlaylistManager.class);
		Audio529162_PlaylistManager.setSharedPlaylist(template("Audio529162"));
		// Built outside Host's cache, so tests deliver EXPAND to it through onStartCommand by
		// hand; intents sent with start() still go to the cached parent-class instance.
		return Robolectric.buildService(FeedManager.class).create().get();
	}

	@Test
	public void audio529162ManagerExpandsFeedsFromAssetsAndOverHttp() throws Exception {
		// A release latch at zero means the server answers without waiting.
		serveFeed(new CountDownLatch(1), new CountDownLatch(0));
		FeedManager manager = feedManager();
		AudioService player = host.service(AudioService.class);
		player.setPlaylist(Audio529162_PlaylistManager.getSharedPlaylist());
		manager.onStartCommand(expand(Audio529162_PlaylistManager.class, "Audio529162", FILE_162), 0, 1);
		next("PLAYLIST_EXPANDED");
		next("PLAYLIST_SAVED");
		Playlist expanded = Audio529162_PlaylistManager.getSharedPlaylist();
		assertSame("the player holding the playlist takes the expanded one", expanded, player.getPlaylist());
		assertEquals(Arrays.asList("Intro", "Episode one", "Episode two", "Remote one", "Remote two"), titles(expanded));
		assertEquals("episode1.wav", expanded.getItem(1).uri);
		// The asset feed's entries stay assets, while entries from the HTTP feed become REMOTE.
		assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(1).trackType);
		// The remote feed's relative entry is resolved against the feed's URL.
		assertEquals(FeedManager.feedUrl.replace("feed.m3u", "one.mp3"), expanded.getItem(3).uri);
		assertEquals(AudioItem.TrackType.REMOTE, expanded.getItem(3).trackType);
		assertEquals("http://127.0.0.1/two.mp3", expanded.getItem(4).uri);
	}

	@Test
	public void unreadableFeedEndsInErrorExpandingAndKeepsTheSavedFile() throws Exception {
		serveFeed(new CountDownLatch(1), new CountDownLatch(0));
		// The server answers 404 for this path, so the remote feed cannot be read.
		FeedManager.feedUrl = FeedManager.feedUrl.replace("feed.m3u", "gone.m3u");
		FeedManager manager = feedManager();
		Playlist template = Audio529162_PlaylistManager.getSharedPlaylist();
		// The template is saved first, so there is a file whose bytes the failed expand must leave
		// unchanged.
		start(save(Audio529162_PlaylistManager.class, FILE_162));
		next("PLAYLIST_SAVED");
		File saved = new File(host.app.getFilesDir(), FILE_162);
		byte[] before = Files.readAllBytes(saved.toPath());

		manager.onStartCommand(expand(Audio529162_PlaylistManager.class, "Audio529162", FILE_162), 0, 1);
		assertEquals("ERROR_EXPANDING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
		host.run(200);
		// After ERROR, neither EXPANDED nor SAVED follows.
		assertTrue(received.isEmpty());
		assertSame(template, Audio529162_PlaylistManager.getSharedPlaylist());
		assertTrue(Arrays.equals(before, Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void cancelDuringExpandReportsCancelledAndSavesNothing() throws Exception {
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		serveFeed(requested, release);
		FeedManager manager = feedManager();
		Playlist template = Audio529162_PlaylistManager.getSharedPlaylist();
		manager.onStartCommand(expand(Audio529162_PlaylistManager.class, "Audio529162", FILE_162), 0, 1);
		// Waits until the server holds the request, so CANCEL arrives while the expand is
		// fetching.
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		assertEquals(PlaylistStatus.EXPANDING, Audio529162_PlaylistManager.getStatus(host.app));
		// Sent to the same instance with start id 2, as the system would for a second start.
		manager.onStartCommand(new Intent(prefix(Audio529162_PlaylistManager.class) + "action.CANCEL", null,
				host.app, Audio529162_PlaylistManager.class), 0, 2);
		// Released only after CANCEL, so the fetch completes into an expand that has already been
		// cancelled.
		release.countDown();

		Intent error = next("ERROR");
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(template.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		host.run(200);
		assertTrue(received.isEmpty());
		assertSame(template, Audio529162_PlaylistManager.getSharedPlaylist());
		// Nothing was saved earlier in this test, so no file means the cancelled expand wrote
		// none.
		assertFalse(new File(host.app.getFilesDir(), FILE_162).exists());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio529162_PlaylistManager.getStatus(host.app));
	}
}
