/*
 * Opens each of the two screens, Audio529157 and Audio529162, long-presses a row of its
 * RecyclerView and clicks a context-menu entry by its title, then checks the dialogs, toasts,
 * started activities and broadcasts that follow. Screen state is read and changed by reflection on
 * the activity's own fields playlist and lastBadHtml. Track tags are placed in
 * ShadowMediaMetadataRetriever, live-stream data comes from a local ShoutcastStub or a silent
 * socket, and setting a sound is seen through SetRingtoneService's result broadcasts collected in
 * setUp. host.run follows each step so background work and dialogs can settle before the checks.
 */
package com.mivorio.dev769632.app969551;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev769632.app969551.stubs.ShoutcastStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The track row's context menu on both screens: track info, set as ringtone, notification sound
 * or alarm, and share one track.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
	/**
	 * Each test repeats its steps for both screens in this order, with a fresh activity per screen
	 * but the same host, stub, permissions and broadcast list.
	 */
	private static final List<Class<? extends MivorioActivity>> SCREENS = Arrays.asList(Audio529157.class, Audio529162.class);

	private Host host;
	private ShoutcastStub stub;
	private List<Intent> ringtoneBroadcasts;

	@Before
	public void setUp() {
		host = new Host();
		// Assets are served from one resource file, so an asset is told apart by its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The list collects received intents of either action, so an empty list means the service
		// reported neither success nor error, and assertSoundSet expects the next entry to be
		// RINGTONE_SET.
		ringtoneBroadcasts = host.listen("com.mivorio.dev769632.app969551.SetRingtoneService.RINGTONE_SET",
				"com.mivorio.dev769632.app969551.SetRingtoneService.ERROR");
	}

	@After
	public void tearDown() {
		// The descriptor transform set in setUp is static, so it is reset after each test; the
		// stub exists only in tests that start one.
		DataSource.reset();
		if (stub != null) {
			stub.stop();
		}
	}

	// ---- track info

	@Test
	public void fileTrackShowsItsTagsOrThePlaylistTitle() throws Exception {
		for (Class<? extends MivorioActivity> type : SCREENS) {
			Activity activity = open(type).get();
			Playlist playlist = playlist(activity);
			// The tags are keyed by the asset path folder/uri, the same path assertSoundSet reads
			// the bytes from.
			tag(playlist.folder + "/" + playlist.getItem(0).uri, "Tagged title", "Some artist", "Some album", "1999");
			choose(activity, 0, R.string.audio_context_menu_track_info);
			// The progress dialog must be showing right after the click; infoDialog then waits for
			// the info dialog, by which time progress must be gone.
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(type + " shows progress", progress instanceof ProgressDialog && progress.isShowing());
			Dialog info = infoDialog();
			assertFalse(type + " drops progress", progress.isShowing());
			// Audio529162 titles the tagged track with its playlist title and Audio529157 with the
			// tag, as taggedTitle picks.
			assertEquals(taggedTitle(type, playlist, "Tagged title"), text(info, R.id.title_text));
			assertEquals("Some artist", text(info, R.id.artist_text));
			assertEquals("Some album", text(info, R.id.album_text));
			assertEquals("1999", text(info, R.id.year_text));
			info.dismiss();
			// A track without tags: the playlist's title, no artist.
			int untagged = playlist.size() - 1;
			choose(activity, untagged, R.string.audio_context_menu_track_info);
			info = infoDialog();
			assertEquals(playlist.getItem(untagged).title, text(info, R.id.title_text));
			// The untagged track has no artist, so its section is hidden and text returns null.
			assertNull(text(info, R.id.artist_text));
			assertEquals(playlist.getItem(untagged).description, text(info, R.id.description_text));
		}
	}

	@Test
	public void infoDialogComesBackAfterRotation() throws Exception {
		for (Class<? extends MivorioActivity> type : SCREENS) {
			ActivityController<? extends MivorioActivity> controller = open(type);
			Playlist playlist = playlist(controller.get());
			tag(playlist.folder + "/" + playlist.getItem(0).uri, "Rotated", "Artist", null, null);
			choose(controller.get(), 0, R.string.audio_context_menu_track_info);
			Dialog before = infoDialog();
			// recreate destroys the activity and builds a new one, so the restored dialog is a
			// different object that must carry the same tags.
			controller.recreate();
			host.run(300);
			Dialog info = infoDialog();
			assertTrue(type + " restores the dialog", info != before);
			assertEquals(taggedTitle(type, playlist, "Rotated"), text(info, R.id.title_text));
			assertEquals("Artist", text(info, R.id.artist_text));
			// Rotated while the tags are read, before the playlist is back.
			info.dismiss();
			choose(controller.get(), 0, R.string.audio_context_menu_track_info);
			// Recreating right after the click, while the tags are still being read, must not
			// leave a progress dialog showing once the host has run.
			controller.recreate();
			host.run(300);
			Dialog latest = ShadowDialog.getLatestDialog();
			assertFalse(type + " drops progress", latest instanceof ProgressDialog && latest.isShowing());
		}
	}

	@Test
	public void liveStreamShowsListenersBitrateAndSong() throws Exception {
		stub = new ShoutcastStub(0).start();
		stub.setSongTitle("Night & Day");
		stub.setBitrate(64);
		stub.setMaxListeners(50);
		for (Class<? extends MivorioActivity> type : SCREENS) {
			Activity activity = open(type).get();
			AudioItem item = liveItem(activity, stub.getStreamUrl());
			choose(activity, playlist(activity).indexOf(item), R.string.audio_context_menu_track_info);
			Dialog info = infoDialog();
			// The title section joins the item title, a blank line and the song title with the
			// platform line separator.
			String nl = System.getProperty("line.separator");
			assertEquals(item.title + nl + nl + "Night & Day", text(info, R.id.title_text));
			String details = text(info, R.id.shoutcast_text);
			assertTrue(details, details.contains(activity.getString(R.string.metadata_bitrate, 64)));
			// The stub is given no listener count, so the current-listeners line is formatted with
			// 0 for both arguments.
			assertTrue(details, details.contains(activity.getString(R.string.metadata_current_listeners, 0, 0)));
			assertTrue(details, details.contains(activity.getString(R.string.metadata_max_listeners, 50)));
			assertTrue(details, details.contains(activity.getString(R.string.metadata_status_online)));
		}
	}

	@Test
	public void failingStatusPageShowsBasicInfoAndIsNotAskedAgain() throws Exception {
		stub = new ShoutcastStub(0).start();
		stub.setStatusPageFailing(true);
		// The stub is shared by both screens, so the expected request count grows by one per
		// screen: each screen's first choice asks once and its second asks nothing.
		int requests = 0;
		for (Class<? extends MivorioActivity> type : SCREENS) {
			Activity activity = open(type).get();
			AudioItem item = liveItem(activity, stub.getStreamUrl());
			int row = playlist(activity).indexOf(item);
			choose(activity, row, R.string.audio_context_menu_track_info);
			Dialog info = infoDialog();
			assertEquals(item.title, text(info, R.id.title_text));
			assertNull(text(info, R.id.shoutcast_text));
			// After the failed page, lastBadHtml holds the stream url, and the second choice shows
			// the plain title without a new request.
			assertEquals(stub.getStreamUrl(), field(activity, "lastBadHtml"));
			assertEquals(++requests, stub.getStatusPageRequests());
			info.dismiss();
			choose(activity, row, R.string.audio_context_menu_track_info);
			assertEquals(item.title, text(infoDialog(), R.id.title_text));
			assertEquals(type + " asks once", requests, stub.getStatusPageRequests());
		}
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
		for (Class<? extends MivorioActivity> type : SCREENS) {
			Activity activity = open(type).get();
			// A loopback server socket with a backlog of 1 accepts the screen's connection but
			// never answers, so the fetch stays open until the test acts.
			try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
				AudioItem item = liveItem(activity, "http://127.0.0.1:" + silent.getLocalPort() + "/;");
				choose(activity, playlist(activity).indexOf(item), R.string.audio_context_menu_track_info);
				// accept waits at most 5 s for the screen's request and otherwise throws, so a
				// screen that never connects fails rather than hangs.
				silent.setSoTimeout(5000);
				Socket request = silent.accept();
				// The progress dialog is cancelled while the request is still open.
				ShadowDialog.getLatestDialog().cancel();
				host.run(200);
				// The page now fails: a fetch still running would report it.
				request.close();
			}
			// After closing the socket and running 1000 ms, no dialog is showing and lastBadHtml
			// is still null, so the cancelled fetch showed and recorded nothing.
			host.run(1000);
			Dialog latest = ShadowDialog.getLatestDialog();
			assertFalse(type + " shows nothing", latest.isShowing());
			assertNull(field(activity, "lastBadHtml"));
		}
	}

	// ---- set as ringtone, notification sound, alarm

	@Test
	public void setsEachSoundTypeAfterThePermissionSteps() throws Exception {
		// Mounted storage lets the storage check pass, so only the two permissions decide the
		// outcome.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (Class<? extends MivorioActivity> type : SCREENS) {
			Activity activity = open(type).get();
			AudioItem item = playlist(activity).getItem(0);
			// Write-settings and storage both start refused, so the first choice must go through
			// both steps in order.
			setCanWrite(false);
			shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			choose(activity, 0, R.string.audio_context_menu_notification_sound);
			// Write-settings first: its dialog, then the system screen.
			clickPositive(ShadowDialog.getLatestDialog());
			ShadowActivity shadow = shadowOf(activity);
			// settingsScreen drains every activity started for a result and returns the
			// write-settings one.
			Intent settings = settingsScreen(activity);
			assertNotNull(settings);
			// Write-settings is allowed before the OK result is delivered, so the screen sees it
			// granted when it checks again.
			setCanWrite(true);
			shadow.receiveResult(settings, Activity.RESULT_OK, null);
			// Then the storage permission, as the system answers it.
			ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
			assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
			// The shadow grants the permission before the callback runs, so a permission check
			// inside it agrees with the GRANTED result.
			shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[] { PackageManager.PERMISSION_GRANTED });
			assertSoundSet(activity, item, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
			// Both granted now: the others are set at once.
			choose(activity, 0, R.string.audio_context_menu_ringtone);
			assertSoundSet(activity, item, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
			choose(activity, 0, R.string.audio_context_menu_alarm_sound);
			assertSoundSet(activity, item, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
		}
	}

	@Test
	public void deniedPermissionSetsNothing() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (Class<? extends MivorioActivity> type : SCREENS) {
			Activity activity = open(type).get();
			// Write-settings refused in its dialog.
			setCanWrite(false);
			choose(activity, 0, R.string.audio_context_menu_alarm_sound);
			// Refusing in the write-settings dialog must start no settings screen and ask nothing
			// further.
			clickNegative(ShadowDialog.getLatestDialog());
			assertNull(type + " opens no settings", settingsScreen(activity));
			// Storage refused by the user.
			setCanWrite(true);
			shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			choose(activity, 0, R.string.audio_context_menu_alarm_sound);
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			// A DENIED result for storage must leave the default alarm unset and send no result
			// broadcast.
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[] { PackageManager.PERMISSION_DENIED });
			host.run(300);
			assertNull(type + " sets nothing", RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
			assertTrue(ringtoneBroadcasts.isEmpty());
		}
	}

	@Test
	public void refusalsShowTheirMessages() throws Exception {
		setCanWrite(true);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		for (Class<? extends MivorioActivity> type : SCREENS) {
			Activity activity = open(type).get();
			// With storage removed, the toast names the sound type the user chose.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			choose(activity, 0, R.string.audio_context_menu_notification_sound);
			assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
					ShadowToast.getTextOfLatestToast());
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// A live-stream item is refused before any connection, with a toast naming the alarm
			// sound type.
			AudioItem live = liveItem(activity, "http://127.0.0.1:9/;");
			choose(activity, playlist(activity).indexOf(live), R.string.audio_context_menu_alarm_sound);
			assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
					ShadowToast.getTextOfLatestToast());
			// Telephony gone while the menu is open; a new menu no longer offers the ringtone.
			ShadowAlertDialog menu = menu(activity, 0);
			// The phone type changes after the menu opened, so the ringtone entry is still listed;
			// clicking it gives the Wi-Fi toast, and a menu opened afterwards no longer offers it.
			shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			menu.clickOnItem(titles(menu).indexOf(activity.getString(R.string.audio_context_menu_ringtone)));
			assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
			assertFalse(titles(menu(activity, 0)).contains(activity.getString(R.string.audio_context_menu_ringtone)));
			// GSM is restored so the next screen's menu offers the ringtone again.
			shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
			// The playlist gone while the menu is open.
			menu = menu(activity, 0);
			// With the playlist field set to null after the menu opened, the choice must toast the
			// no-playlist error and start no service, so no broadcast arrives within 200 ms.
			setField(activity, "playlist", null);
			menu.clickOnItem(titles(menu).indexOf(activity.getString(R.string.audio_context_menu_notification_sound)));
			assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
			host.run(200);
			assertTrue(type + " starts no service", ringtoneBroadcasts.isEmpty());
		}
	}

	// ---- share one track

	@Test
	public void shareSendsTheTrackDescription() throws Exception {
		for (Class<? extends MivorioActivity> type : SCREENS) {
			Activity activity = open(type).get();
			AudioItem item = playlist(activity).getItem(0);
			// Artist and year are set on the screen's own item, and the share text follows the
			// form "Listening to title (artist, year)".
			item.artist = "Ann";
			item.year = "2001";
			choose(activity, 0, R.string.audio_context_menu_share);
			Intent sent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals("text/plain", sent.getType());
			assertEquals("Listening to " + item.title + " (Ann, 2001)", sent.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	// ---- helpers

	private ActivityController<? extends MivorioActivity> open(Class<? extends MivorioActivity> type) {
		// setup takes the activity through create, start and resume; running the host 500 ms lets
		// the playlist load.
		ActivityController<? extends MivorioActivity> controller = Robolectric.buildActivity(type).setup();
		host.run(500);
		return controller;
	}

	/**
	 * Long-presses the row and returns the context menu it opens.
	 */
	private ShadowAlertDialog menu(Activity activity, int row) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Measure and layout create the row views, without which findViewHolderForAdapterPosition
		// returns null.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
		assertNotNull("row " + row, holder);
		// The long click must be consumed, and the context menu it opens is the latest alert
		// dialog.
		assertTrue(holder.itemView.performLongClick());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	private void choose(Activity activity, int row, int titleRes) {
		ShadowAlertDialog menu = menu(activity, row);
		// Entries are found by their shown title, so menus that differ in order or lack the
		// ringtone entry still work; a missing title fails the assertion.
		int index = titles(menu).indexOf(activity.getString(titleRes));
		assertTrue(activity.getString(titleRes) + " offered", index >= 0);
		menu.clickOnItem(index);
	}

	/**
	 * The menu's adapter holds MenuItem objects, and their titles are the texts choose looks for.
	 */
	private static List<String> titles(ShadowAlertDialog menu) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
		}
		return titles;
	}

	private Dialog infoDialog() {
		// Polls up to 100 times with 50 ms of host time between, about 5 s, returning the first
		// showing dialog that has a title_text view, which skips the progress dialog.
		for (int i = 0; i < 100; i++) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				return dialog;
			}
			host.run(50);
		}
		// fail throws, so the return after it is never reached.
		fail("no track info dialog");
		return null;
	}

	/**
	 * The text of a shown section, null when the section is hidden.
	 */
	private static String text(Dialog dialog, int id) {
		// The view must exist in the dialog; a view that is not VISIBLE counts as a hidden section
		// and gives null.
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private void tag(String asset, String title, String artist, String album, String year) throws IOException {
		// openFd points into the shared resource file at the asset's offset. With setUp's
		// transform, the DataSource made from the same descriptor, offset and length becomes
		// "asset@offset", the key a retriever opening the same asset produces.
		AssetFileDescriptor fd = host.app.getAssets().openFd(asset);
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/**
	 * The screen's live stream entry (Audio529162) or its last track made one, pointed at url.
	 */
	private static AudioItem liveItem(Activity activity, String url) throws Exception {
		// Starts from the last item and takes any live-stream item instead, so the last live entry
		// wins; the item's type and uri are then changed in place on the screen's own playlist.
		Playlist playlist = playlist(activity);
		AudioItem item = playlist.getItem(playlist.size() - 1);
		for (int i = 0; i < playlist.size(); i++) {
			if (playlist.getItem(i).trackType.isLiveStream()) {
				item = playlist.getItem(i);
			}
		}
		item.trackType = AudioItem.TrackType.LIVE_STREAM;
		item.uri = url;
		return item;
	}

	/**
	 * Audio529162 titles a file track with the playlist's title beside its tags; Audio529157 with
	 * the tag.
	 */
	private static String taggedTitle(Class<?> type, Playlist playlist, String tag) {
		return type == Audio529162.class ? playlist.getItem(0).title : tag;
	}

	/**
	 * The default sound is a published MediaStore row in the folder for its type, marked as that
	 * type, holding the track's bytes.
	 */
	private void assertSoundSet(Activity activity, AudioItem item, int type, String directory) throws Exception {
		// Counting earlier broadcasts first means only the one produced by this choice is checked.
		int before = ringtoneBroadcasts.size();
		host.run(500);
		assertEquals(before + 1, ringtoneBroadcasts.size());
		Intent result = ringtoneBroadcasts.get(before);
		assertEquals("com.mivorio.dev769632.app969551.SetRingtoneService.RINGTONE_SET", result.getAction());
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
		assertNotNull(sound);
		// The flag column matches the sound type: IS_RINGTONE, IS_NOTIFICATION or, for any other
		// type, IS_ALARM.
		String flag = type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.Media.IS_RINGTONE
				: type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.Media.IS_NOTIFICATION : MediaStore.Audio.Media.IS_ALARM;
		ContentResolver resolver = activity.getContentResolver();
		try (Cursor row = resolver.query(sound, new String[] { MediaStore.MediaColumns.RELATIVE_PATH, flag,
				MediaStore.MediaColumns.IS_PENDING }, null, null, null)) {
			assertTrue(sound + " published", row.moveToFirst());
			// A device's MediaStore ends the path with "/", Robolectric's keeps it as given.
			assertEquals(directory, row.getString(0).replaceAll("/$", ""));
			// The type flag must be 1 and IS_PENDING 0 for the row to count as published.
			assertEquals(1, row.getInt(1));
			assertEquals(0, row.getInt(2));
		}
		try (InputStream copy = resolver.openInputStream(sound);
				InputStream track = activity.getAssets().open(playlist(activity).folder + "/" + item.uri)) {
			// The stored sound must hold exactly the asset's bytes.
			assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
		}
	}

	/**
	 * The write-settings screen among the activities started for a result, or null.
	 */
	private static Intent settingsScreen(Activity activity) {
		Intent found = null;
		ShadowActivity.IntentForResult started;
		// Every started-for-result entry is drained and the last write-settings intent kept, so a
		// later call sees only activities started after this one.
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.intent.getAction())) {
				found = started.intent;
			}
		}
		return found;
	}

	private void setCanWrite(boolean allowed) {
		AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
		// The write-settings op is set for this process's uid and package, MODE_ALLOWED when
		// allowed and MODE_IGNORED when refused.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
	}

	private void clickPositive(Dialog dialog) {
		button(dialog, Dialog.BUTTON_POSITIVE).performClick();
		host.run(100);
	}

	private void clickNegative(Dialog dialog) {
		button(dialog, Dialog.BUTTON_NEGATIVE).performClick();
		host.run(100);
	}

	/**
	 * The dialog is either a platform or a support AlertDialog; any other type would fail the
	 * cast.
	 */
	private static View button(Dialog dialog, int which) {
		if (dialog instanceof AlertDialog) {
			return ((AlertDialog) dialog).getButton(which);
		}
		return ((android.support.v7.app.AlertDialog) dialog).getButton(which);
	}

	private static Playlist playlist(Activity activity) throws Exception {
		return (Playlist) field(activity, "playlist");
	}

	private static Object field(Activity activity, String name) throws Exception {
		// getDeclaredField looks only at the screen's own class, so a field declared on a
		// superclass would throw NoSuchFieldException.
		Field field = activity.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(activity);
	}

	private static void setField(Activity activity, String name, Object value) throws Exception {
		Field field = activity.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(activity, value);
	}
}
