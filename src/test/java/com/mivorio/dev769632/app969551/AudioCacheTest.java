/*
 * Drives the app's audio cache end to end under Robolectric, against a local HttpServer whose file
 * names choose the response. setUp gives each test a fresh LocalBroadcastManager, a new server
 * with its own counters and a Recorder of the cache's and downloader's broadcasts; tearDown closes
 * the server. Tests wait on broadcasts through Recorder.await, which consumes each one it returns,
 * so successive waits on one action need successive broadcasts. The context-menu tests share
 * checkContextMenu, which relies on the remote rows sitting right after the shipped playlist's
 * items.
 */
package com.mivorio.dev769632.app969551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import android.view.MenuItem;
import android.support.v7.widget.RecyclerView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache: AudioCacheService's actions and binder calls, FileDownloader, the index
 * services, and the screens' context-menu groups 11-19, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Action and extra names are all built from this prefix, e.g. CACHE + "broadcast.DOWNLOADED".
	 */
	private static final String PKG = "com.mivorio.dev769632.app969551.";
	private static final String EXTRA = PKG + "extra.";
	private static final String CACHE = PKG + "AudioCache.";
	private static final String DOWNLOADER = PKG + "FileDownloader.";

	private Host host;
	private Server server;
	private Recorder events;
	/**
	 * Set by open529162 and read by its callers right after it returns.
	 */
	private int firstRemote;

	@Before
	public void setUp() throws Exception {
		// LocalBroadcastManager's instance is static and would carry the last test's receivers.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		host = new Host();
		server = new Server();
		// Created after the reset above, so it registers on the fresh LocalBroadcastManager
		// instance.
		events = new Recorder(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
				CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED", CACHE + "broadcast.ERROR",
				DOWNLOADER + "broadcast.PROGRESS", DOWNLOADER + "broadcast.DOWNLOADED",
				DOWNLOADER + "broadcast.CANCELLED", DOWNLOADER + "broadcast.ERROR");
	}

	@After
	public void tearDown() {
		// close also opens the gate, so no handler thread stays blocked on a slow response.
		server.close();
	}

	@Test
	public void screen529157ContextMenuActsThroughCache() throws Exception {
		ActivityController<Audio529157> controller = Robolectric.buildActivity(Audio529157.class).setup();
		Audio529157 activity = controller.get();
		host.run(500);
		String song = server.url("song.mp3");
		String slow = server.url("slow.mp3");
		Playlist shipped = host.service(AudioService.class).getPlaylist();
		// The shipped tracks come first and the two remote ones after them. The broadcast makes
		// the screen take up the new playlist.
		Audio529157_PlaylistManager.setCurrentPlaylist(withRemote(shipped, song, slow));
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
				PKG + "Audio529157.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		host.run(300);
		// The remote tracks were appended, so with a shipped playlist of 5 items song is row 5 and
		// slow is row 6.
		int at = shipped.size();
		checkContextMenu(controller, at, song, slow);
	}

	/**
	 * Audio529162 opened, then handed its shipped playlist with the remote tracks appended as its
	 * manager's LOADED; firstRemote is the position of the first remote track.
	 */
	private ActivityController<Audio529162> open529162(String... uris) {
		ActivityController<Audio529162> screen = Robolectric.buildActivity(Audio529162.class).setup();
		host.run(500);
		Playlist shipped = host.service(AudioService.class).getPlaylist();
		// Same setup as the 529157 test, but through this screen's shared-playlist setter and its
		// own LOADED action.
		Audio529162_PlaylistManager.setSharedPlaylist(withRemote(shipped, uris));
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
				PKG + "Audio529162.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		host.run(300);
		firstRemote = shipped.size();
		return screen;
	}

	@Test
	public void screen529162ContextMenuActsThroughCache() throws Exception {
		String song = server.url("song.mp3");
		String slow = server.url("slow.mp3");
		checkContextMenu(open529162(song, slow), firstRemote, song, slow);
	}

	/**
	 * Reopened, Audio529162 syncs the cache with the playlist its manager loads: the entry of a
	 * downloaded file that has gone is cleared.
	 */
	@Test
	public void screen529162ReopenedClearsEntryOfRemovedFile() throws Exception {
		String song = server.url("song.mp3");
		ActivityController<Audio529162> screen = open529162(song);
		select(screen.get(), 12, firstRemote); // download, no play
		// The downloaded path is taken from the broadcast, not computed, so the test does not
		// depend on how the cache names files.
		File file = new File(events.await(host, CACHE + "broadcast.DOWNLOADED", 5000).getStringExtra(EXTRA + "TO_PATH"));
		AudioCacheService cache = host.service(AudioCacheService.class);
		assertTrue(cache.isCached(song));
		// The file is removed outside the cache service, so only the sync of the reopened screen
		// can notice it is gone.
		assertTrue(file.delete());
		// The old screen is taken through pause, stop and destroy before a new one is built, so
		// the entry is cleared by the new screen's load.
		screen.pause().stop().destroy();
		host.run(300);
		Robolectric.buildActivity(Audio529162.class).setup();
		host.run(500);
		assertFalse(cache.isCached(song));
	}

	/**
	 * The returned playlist keeps the shipped id and name, so the screens treat it as the same
	 * playlist with extra rows.
	 */
	private static Playlist withRemote(Playlist shipped, String... uris) {
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < shipped.size(); i++) {
			items.add(shipped.getItem(i));
		}
		for (String uri : uris) {
			// Titles come from the URL's last path segment: ".../song.mp3" gives "Remote
			// song.mp3".
			items.add(new AudioItem(uri, "Remote " + uri.substring(uri.lastIndexOf('/') + 1), "", AudioItem.TrackType.REMOTE));
		}
		return new Playlist(shipped.id, shipped.name, items);
	}

	/** Groups 11-19 on the remote rows at and at + 1. */
	private void checkContextMenu(ActivityController<? extends MivorioActivity> controller, int at, String song, String slow) throws Exception {
		MivorioActivity activity = controller.get();
		AudioService player = host.service(AudioService.class);
		AudioCacheService cache = host.service(AudioCacheService.class);

		select(activity, 11, at); // download and play
		Intent downloaded = events.await(host, CACHE + "broadcast.DOWNLOADED", 5000);
		assertEquals(song, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
		// "song.mp3" does not contain "big", so the server sends SMALL bytes.
		assertEquals(Server.SMALL, file.length());
		assertTrue(cache.isCached(song));
		assertEquals(file.getAbsolutePath(), cache.getCachePath(song));
		host.run(300);
		assertEquals(AudioService.State.Playing, player.getState());
		assertEquals(song, player.getCurrentItem().uri);
		// Played from the downloaded copy; the cache sync of the reopened screen marks it PLAYING.
		assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(player.player).getDataSource());
		controller.pause().stop().restart().resume();
		host.run(300);
		assertEquals(CacheItem.CacheStatus.PLAYING, cache.getCacheItem(song).status);

		select(activity, 16, at); // pause
		assertEquals(AudioService.State.Paused, player.getState());
		select(activity, 14, at); // play
		assertEquals(AudioService.State.Playing, player.getState());
		// A nonzero progress is set first so the rewind has something to reset.
		cache.setProgress(song, 700);
		select(activity, 18, at); // rewind
		assertEquals(0, cache.getCacheItem(song).progress);
		select(activity, 17, at); // stop
		assertEquals(AudioService.State.Stopped, player.getState());

		select(activity, 19, at); // delete
		events.await(host, CACHE + "broadcast.DELETED", 3000);
		assertFalse(file.exists());
		assertFalse(cache.isCached(song));

		select(activity, 12, at); // download, no play
		downloaded = events.await(host, CACHE + "broadcast.DOWNLOADED", 5000);
		assertTrue(new File(downloaded.getStringExtra(EXTRA + "TO_PATH")).exists());
		assertTrue(cache.isCached(song));
		assertEquals(AudioService.State.Stopped, player.getState());

		// The server sends a sixth of slow.mp3 and then holds the response, so the download is
		// still running when its status is checked.
		select(activity, 12, at + 1); // the server holds this one until released
		server.requested.await(5, TimeUnit.SECONDS);
		host.run(200);
		assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getCacheItem(slow).status);
		// Errors are counted before the cancel, so the last assert proves the cancel raised no
		// cache ERROR.
		int errors = events.count(CACHE + "broadcast.ERROR");
		select(activity, 13, at + 1); // cancel
		// Releasing the held body lets the downloader's blocked read return and act on the cancel.
		server.release();
		events.await(host, DOWNLOADER + "broadcast.CANCELLED", 5000);
		host.run(300);
		assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(slow).status);
		assertFalse(cache.isCached(slow));
		assertEquals(1, events.count(DOWNLOADER + "broadcast.CANCELLED"));
		assertEquals(errors, events.count(CACHE + "broadcast.ERROR"));
	}

	/**
	 * Long-presses the row and picks the context menu's item of that group.
	 */
	private void select(MivorioActivity activity, int group, int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The list is measured and laid out so it binds view holders.
		// findViewHolderForAdapterPosition returns null for an unbound row, and the long click
		// would then throw.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
		// The context menu is read from the latest AlertDialog Robolectric has recorded.
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Items are found by group id, not by position, so the menu's order does not matter.
			// The first item of the group is clicked.
			if (((MenuItem) menu.getAdapter().getItem(i)).getGroupId() == group) {
				menu.clickOnItem(i);
				host.run(200);
				return;
			}
		}
		throw new AssertionError("group " + group + " not offered for row " + position);
	}

	/**
	 * A DOWNLOAD of a file already cached answers ALREADY_IN_CACHE without downloading again, and
	 * leaves no download notification behind.
	 */
	@Test
	public void downloadOfCachedFileAnswersAlreadyInCache() throws Exception {
		AudioCacheService service = host.service(AudioCacheService.class);
		String song = server.url("song.mp3");
		service.switchFile("again_cache.dat");
		startDownload(song);
		String path = events.await(host, CACHE + "broadcast.DOWNLOADED", 5000).getStringExtra(EXTRA + "TO_PATH");
		// Once the download has finished, the service is no longer in the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		startDownload(song);
		Intent answer = events.await(host, CACHE + "broadcast.ALREADY_IN_CACHE", 3000);
		assertEquals(path, answer.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(song).status);
		// The Server is new for each test, so one request means the second DOWNLOAD never touched
		// the network.
		assertEquals(1, server.requests);
		assertTrue("no download runs, so no download notification", shadowOf(service).isForegroundStopped());
	}

	private void startDownload(String uri) {
		// An explicit intent with the DOWNLOAD action and only the source URI; the service picks
		// the destination.
		host.app.startService(new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", uri));
		host.run(100);
	}

	/**
	 * The index persists: entries made before the first switchFile are kept in the file's map,
	 * SAVE_CACHE writes it, and after the process is gone LOAD_CACHE reads it back.
	 */
	@Test
	public void cacheIndexSavesAndLoads() throws Exception {
		AudioCacheService service = host.service(AudioCacheService.class);
		String song = server.url("song.mp3");
		startDownload(song);
		String path = events.await(host, CACHE + "broadcast.DOWNLOADED", 5000).getStringExtra(EXTRA + "TO_PATH");
		service.switchFile("trip_cache.dat");
		host.run(300);
		assertTrue("entries of the unnamed map are merged into the file's map", service.isCached(song));
		service.setProgress(song, 1234);

		host.app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class));
		assertEquals("trip_cache.dat", events.await(host, CACHE + "broadcast.SAVED", 3000).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(host.app.getFileStreamPath("trip_cache.dat").exists());

		// A new process: no map in memory, a new service.
		AudioCacheService.putCache("trip_cache.dat", null);
		// Built directly rather than through host, so this instance starts with no state of its
		// own.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		// onStartCommand is called by hand with a rising startId, here 1 and 2 below, like
		// successive starts.
		fresh.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "trip_cache.dat"), 0, 1);
		host.run(500);
		assertNotNull(AudioCacheService.getCache("trip_cache.dat"));
		// Loaded again once the first load is done.
		AudioCacheService.putCache("trip_cache.dat", null);
		fresh.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "trip_cache.dat"), 0, 2);
		host.run(500);
		assertNotNull(AudioCacheService.getCache("trip_cache.dat"));
		fresh.switchFile("trip_cache.dat");
		CacheItem item = fresh.getCacheItem(song);
		assertTrue(item.cached);
		assertEquals(path, item.filePath);
		assertEquals(1234, item.progress);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);

		// A change made while a save runs is still unsaved when that save is confirmed.
		fresh.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 3);
		// Gives the save a moment to begin before the status change is made.
		Thread.sleep(5);
		fresh.setStatus(song, CacheItem.CacheStatus.ERROR);
		events.await(host, CACHE + "broadcast.SAVED", 3000);
		// A SAVED answer to an ONLY_IF_CHANGED save shows the ERROR status still counted as
		// unsaved.
		fresh.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 4);
		events.await(host, CACHE + "broadcast.SAVED", 3000);
	}

	/** FileDownloader: progress on the way, the file in place; HTTP errors and HTML pages refused. */
	@Test
	public void fileDownloaderReportsProgressAndErrors() throws Exception {
		File dir = new File(host.app.getCacheDir(), "dl");
		File big = new File(dir, "big.mp3");
		// "big.mp3" is served at BIG, 6291456 bytes, so several progress reports are expected.
		fetch(server.url("big.mp3"), big);
		Intent done = events.await(host, DOWNLOADER + "broadcast.DOWNLOADED", 10000);
		assertEquals(big.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(Server.BIG, big.length());
		List<Intent> progress = events.all(DOWNLOADER + "broadcast.PROGRESS");
		assertTrue(progress.size() >= 2);
		// The first report carries the Content-Length as the total, and its byte count is still
		// short of the end.
		assertEquals(Server.BIG, progress.get(0).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		assertTrue(progress.get(0).getLongExtra(EXTRA + "PROGRESS_BYTES", 0) < Server.BIG);
		assertEquals(Server.BIG, progress.get(progress.size() - 1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));

		File missing = new File(dir, "missing.mp3");
		fetch(server.url("missing.mp3"), missing);
		Intent error = events.await(host, DOWNLOADER + "broadcast.ERROR", 5000);
		// A 404 is expected to reach the broadcast with its status code in the message.
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		File page = new File(dir, "page.mp3");
		// Served as text/html, which fetch lists as unacceptable. No await here, so the fixed wait
		// below must cover it.
		fetch(server.url("page.mp3"), page);
		host.run(500);
		assertEquals(2, events.count(DOWNLOADER + "broadcast.ERROR"));
		// Neither refused download may leave a file behind.
		assertFalse(missing.exists() || page.exists());
		assertEquals(1, events.count(DOWNLOADER + "broadcast.DOWNLOADED"));
	}

	/** A cancel stops the running download: one CANCELLED, no error, no file. */
	@Test
	public void fileDownloaderCancelStopsRunningDownload() throws Exception {
		// "slowbig" matches both rules: BIG bytes, with the first sixth, 1048576 bytes, sent
		// before the hold.
		File file = new File(host.app.getCacheDir(), "dl/slowbig.mp3");
		String uri = server.url("slowbig.mp3");
		fetch(uri, file);
		// requested is counted down only after the first part has been sent, so the download is in
		// progress when CANCEL arrives.
		assertTrue(server.requested.await(5, TimeUnit.SECONDS));
		host.app.startService(new Intent(DOWNLOADER + "action.CANCEL", null, host.app, FileDownloader.class)
				.putExtra(EXTRA + "FROM_URI", uri));
		host.run(100);
		server.release();
		events.await(host, DOWNLOADER + "broadcast.CANCELLED", 5000);
		host.run(500);
		assertEquals(1, events.count(DOWNLOADER + "broadcast.CANCELLED"));
		assertEquals(0, events.count(DOWNLOADER + "broadcast.ERROR"));
		assertEquals(0, events.count(DOWNLOADER + "broadcast.DOWNLOADED"));
		assertFalse(file.exists());
	}

	private void fetch(String uri, File to) {
		ArrayList<String> refused = new ArrayList<>();
		// Refusing text/html is what turns page.mp3 into an error.
		refused.add("text/html");
		host.app.startService(new Intent(host.app, FileDownloader.class)
				.putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "TO_PATH", to.getAbsolutePath())
				.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
				.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", refused));
		host.run(50);
	}

	/** Local broadcasts of the given actions, as they arrive. */
	private static final class Recorder extends BroadcastReceiver {
		private final List<Intent> received = new ArrayList<>();

		Recorder(String... actions) {
			IntentFilter filter = new IntentFilter();
			for (String action : actions) {
				filter.addAction(action);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}

		List<Intent> all(String action) {
			List<Intent> list = new ArrayList<>();
			for (Intent intent : received) {
				if (action.equals(intent.getAction())) {
					list.add(intent);
				}
			}
			return list;
		}

		int count(String action) {
			return all(action).size();
		}

		/** The last broadcast of the action once it has come, consumed so a later wait needs a new one. */
		Intent await(Host host, String action, long millis) {
			// The deadline is wall-clock time. host.run(20) between polls lets queued work deliver
			// further broadcasts.
			long end = System.currentTimeMillis() + millis;
			while (System.currentTimeMillis() < end) {
				for (Intent intent : all(action)) {
					// Returns the earliest broadcast not yet marked, in arrival order, and marks
					// it with a "seen" extra so no later await returns it again.
					if (!intent.hasExtra("seen")) {
						intent.putExtra("seen", true);
						return intent;
					}
				}
				host.run(20);
			}
			throw new AssertionError("no " + action);
		}
	}

	/**
	 * Serves test audio on 127.0.0.1: "big" files of BIG bytes, others of SMALL; "slow" ones stop
	 * halfway until release(); "missing" is a 404, "page" an HTML page.
	 */
	private static final class Server {
		/**
		 * SMALL is 4096 bytes and BIG is 6 MiB.
		 */
		static final long SMALL = 4096;
		static final long BIG = 6 * 1024 * 1024;
		/**
		 * Counted down once, at the first slow request of the test; later awaits on it return at
		 * once.
		 */
		final CountDownLatch requested = new CountDownLatch(1);
		/**
		 * One release opens it for every held response.
		 */
		private final CountDownLatch gate = new CountDownLatch(1);
		private final ExecutorService executor = Executors.newCachedThreadPool();
		private final HttpServer http;
		/**
		 * Counts every request, including the 404 and the HTML page.
		 */
		volatile int requests;

		Server() throws IOException {
			// Port 0 lets the system pick a free port, which url reads back.
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			http.createContext("/", exchange -> {
				String name = exchange.getRequestURI().getPath();
				requests++;
				try {
					if (name.contains("missing")) {
						// -1 means a response with no body.
						exchange.sendResponseHeaders(404, -1);
						return;
					}
					byte[] body = new byte[(int) (name.contains("big") ? BIG : SMALL)];
					for (int i = 0; i < body.length; i++) {
						// Cycling through 0-250 fills the body with bytes that are not all equal.
						body[i] = (byte) (i % 251);
					}
					exchange.getResponseHeaders().set("Content-Type", name.contains("page") ? "text/html" : "audio/mpeg");
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					// Despite the name, a slow response sends a sixth of the body first: 682 of
					// SMALL's 4096 bytes, or 1048576 of BIG.
					int half = name.contains("slow") ? body.length / 6 : body.length;
					out.write(body, 0, half);
					out.flush();
					if (half < body.length) {
						requested.countDown();
						// The wait is capped at 10 seconds, after which the rest is written even
						// without release.
						gate.await(10, TimeUnit.SECONDS);
						out.write(body, half, body.length - half);
					}
					out.close();
				} catch (InterruptedException | IOException e) {
					// The client went away.
				} finally {
					exchange.close();
				}
			});
			http.setExecutor(executor);
			http.start();
		}

		String url(String name) {
			return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name;
		}

		void release() {
			gate.countDown();
		}

		void close() {
			release();
			http.stop(0);
			// shutdownNow interrupts handler threads still waiting on the gate.
			executor.shutdownNow();
		}
	}
}
