/*
 * Holds a screen's tracks together with the current position, the shuffle, repeat and advance
 * settings and the derived play order, and moves through them with next and previous.
 * PlaylistExpander builds one from resource arrays, fetching any feed entries from assets or over
 * HTTP and splicing their tracks in. PlaylistFile saves one as JSON in the app's files directory
 * and restores it. A static generation counter shared by all instances invalidates the cached
 * signatures that matches compares; sync() advances it. Both nested classes keep a volatile state
 * that their long methods check, so a cancel made on another thread stops them between steps.
 */
package com.mivorio.dev769632.app969551;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current track and the order they play in. The id is the
 * playlist's path, and the folder (the part before the last '/') holds its asset tracks.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * AUTOMATIC moves on to the next track when one ends; MANUAL stops there.
	 */
	public enum AdvanceMode { AUTOMATIC, MANUAL }

	/**
	 * Who asks for the next track: the user, or the end of the current one.
	 */
	public enum Trigger { MANUAL, AUTOMATIC }

	/**
	 * Comparisons cache a signature per playlist; sync() makes every cached one stale.
	 */
	private static volatile int generation;

	public String id;
	public String name;
	public String folder;
	public String className;
	public String description;
	public String artist;
	public String album;
	public String genre;
	public String imageUrl;
	public String artworkUrl;
	public String ownerId;
	public String ownerPw;
	public String comment;
	public boolean isPublished;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
	public AudioService.State state = AudioService.State.Stopped;

	private final List<AudioItem> items;
	/**
	 * Starts as 0..n-1 and is changed only by shuffle() or by restoring from JSON. It serves as
	 * the play order only while shuffleMode is SHUFFLE.
	 */
	private final List<Integer> order = new ArrayList<>();
	/**
	 * -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
	 */
	private int currentIndex = -1;
	private String signature;
	private int signatureGeneration = -1;

	public Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.folder = folderOf(id);
		this.items = new ArrayList<>(items);
		for (int i = 0; i < this.items.size(); i++) {
			order.add(i);
		}
	}

	static String folderOf(String path) {
		if (path == null) {
			return "";
		}
		int slash = path.lastIndexOf('/');
		// slash > 0 excludes a leading slash. Example: lists/rock/pl.json gives lists/rock, while
		// pl.json and /pl.json both give an empty folder.
		return slash > 0 ? path.substring(0, slash) : "";
	}

	/**
	 * True when one of the entries is a feed or playlist file that must be fetched.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length; i++) {
			// A type entry with no matching file entry is parsed with a null file.
			if (AudioItem.TrackType.parse(types[i], i < files.length ? files[i] : null).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	public static void sync() {
		// Moving the counter makes every playlist's cached signatureGeneration differ from
		// generation, so each playlist rebuilds its signature on its next comparison.
		generation++;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The track positions in the order they play: the list order unless shuffling.
	 */
	private List<Integer> playOrder() {
		// The shuffled order is returned itself, not a copy, so callers must not change it. The
		// sequential order is built fresh on each call.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return order;
		}
		List<Integer> sequential = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			sequential.add(i);
		}
		return sequential;
	}

	/**
	 * At a track's end ONE_TRACK plays it again, ALL_TRACKS wraps round and OFF stops after the
	 * last. A user's next always moves on, wrapping round after the last. Returns false when there
	 * is no next track, leaving the index as it was.
	 */
	public boolean next(Trigger trigger) {
		if (items.isEmpty()) {
			return false;
		}
		// With ONE_TRACK at a track's end, the index is kept so the same track plays again. With
		// no current track, the code falls through and starts at the first.
		if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		List<Integer> playOrder = playOrder();
		// indexOf gives -1 when there is no current track, so position 0 starts at the first track
		// in play order. Example: three tracks in list order with currentIndex 2 give position 3.
		// At a track's end with OFF this returns false; otherwise it wraps to 0.
		int position = playOrder.indexOf(currentIndex) + 1;
		if (position >= playOrder.size()) {
			if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = playOrder.get(position);
		return true;
	}

	/**
	 * Moves to the track before the current one, wrapping round to the last.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> playOrder = playOrder();
		// With no current track, indexOf gives -1, so position -2 wraps to the last track. From
		// the first track, position -1 wraps the same way.
		int position = playOrder.indexOf(currentIndex) - 1;
		if (position < 0) {
			position = playOrder.size() - 1;
		}
		currentIndex = playOrder.get(position);
		return true;
	}

	public void shuffle() {
		// Shuffles order in place. The result matters only while shuffleMode is SHUFFLE.
		Collections.shuffle(order);
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && playOrder().equals(other.playOrder());
	}

	public boolean isSamePlaylist(Playlist other) {
		// Compares the id only; tracks, order and position are compared by matches.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same playlist with the same tracks, order and current track.
	 */
	public boolean matches(Object other) {
		if (this == other) {
			return true;
		}
		return other instanceof Playlist && isSamePlaylist((Playlist) other)
				&& signature().equals(((Playlist) other).signature());
	}

	private String signature() {
		// Rebuilt only when none is held yet or when sync() has moved generation on since the last
		// build.
		if (signature == null || signatureGeneration != generation) {
			StringBuilder builder = new StringBuilder();
			for (AudioItem item : items) {
				// Each track URI goes on its own line, followed by the play order as the list
				// prints it, then the current index. Example: tracks a and b, sequential, current
				// 1 give a, newline, b, newline, then [0, 1]1.
				builder.append(item.uri).append('\n');
			}
			builder.append(playOrder()).append(currentIndex);
			signature = builder.toString();
			signatureGeneration = generation;
		}
		return signature;
	}

	static InputStream open(Context context, String folder, String uri) throws IOException {
		// An absolute URI is fetched over HTTP, and any status but 200 closes the connection and
		// throws IOException. Otherwise the URI names an asset under folder: folder lists/rock and
		// a.m3u open lists/rock/a.m3u, and an empty folder opens the URI as given.
		if (AudioItem.isAbsolute(uri)) {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
			}
			return connection.getInputStream();
		}
		return context.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
	}

	static String readAll(InputStream in) throws IOException {
		// Reads to the end in 4096-byte chunks and decodes the bytes as UTF-8. The stream is
		// closed even when reading fails, so callers hand ownership of it to this method.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * A playlist saved in the app's files directory together with the time it was saved.
	 */
	public static class PlaylistFile {

		public enum State { IDLE, LOADING, READING, REMOVING, SAVING, DONE, CANCELLED }

		/**
		 * Volatile so that a state set to CANCELLED on another thread is seen by loadFromFile
		 * between its steps.
		 */
		public volatile State state = State.IDLE;
		/**
		 * When the file was saved, read back from it.
		 */
		public long loadedAt;
		/**
		 * Left unset by the no-argument constructor until loadFromFile parses a file.
		 */
		private JSONObject json;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			try {
				json = toJson(playlist);
			} catch (JSONException e) {
				// A JSON failure is rethrown unchecked, so construction either yields a complete
				// object or throws.
				throw new IllegalArgumentException(e);
			}
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isReading() {
			return state == State.READING;
		}

		/**
		 * A file that could not be read is removed, so the next load finds none.
		 */
		public boolean isRemoving() {
			return state == State.REMOVING;
		}

		/**
		 * Reads the named file of the app's files directory. A missing file throws
		 * FileNotFoundException.
		 */
		public void loadFromFile(Context context, String filename) throws IOException {
			state = State.LOADING;
			// Cancellation is checked after the open and after the read. A cancel after reading
			// leaves state at CANCELLED and json unchanged.
			InputStream in = context.openFileInput(filename);
			if (isCancelled()) {
				in.close();
				return;
			}
			state = State.READING;
			String text = readAll(in);
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(text);
				// A file without savedAt fails here just like malformed JSON, and is deleted.
				loadedAt = json.getLong("savedAt");
				state = State.DONE;
			} catch (JSONException e) {
				state = State.REMOVING;
				context.deleteFile(filename);
			}
		}

		public Playlist toPlaylist(Context context) {
			try {
				// Returns null when a required key such as tracks, trackType or shuffleMode is
				// missing.
				return fromJson(json);
			} catch (JSONException e) {
				return null;
			}
		}

		public void saveToFile(Context context, String filename) throws IOException {
			state = State.SAVING;
			try {
				// The savedAt stamp written into the JSON here is what loadFromFile reads back as
				// loadedAt.
				json.put("savedAt", System.currentTimeMillis());
			} catch (JSONException e) {
				throw new IOException(e);
			}
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			state = State.DONE;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject object = new JSONObject();
			object.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
					.put("className", playlist.className).put("description", playlist.description)
					.put("artist", playlist.artist).put("album", playlist.album).put("genre", playlist.genre)
					.put("imageUrl", playlist.imageUrl).put("artworkUrl", playlist.artworkUrl)
					.put("ownerId", playlist.ownerId).put("ownerPw", playlist.ownerPw)
					.put("comment", playlist.comment).put("isPublished", playlist.isPublished)
					.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
					.put("advanceMode", playlist.advanceMode.name()).put("currentIndex", playlist.currentIndex)
					.put("order", new JSONArray(playlist.order));
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("artist", item.artist)
						.put("album", item.album).put("year", item.year).put("trackType", item.trackType.name()));
			}
			return object.put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject object) throws JSONException {
			JSONArray tracks = object.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				// trackType is required and must be a TrackType name; the other track fields fall
				// back to null.
				AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("trackType")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				items.add(item);
			}
			Playlist playlist = new Playlist(object.optString("id", null), object.optString("name", null), items);
			// A saved folder wins; without one, the folder the constructor derived from the id
			// stays.
			playlist.folder = object.optString("folder", playlist.folder);
			playlist.className = object.optString("className", null);
			playlist.description = object.optString("description", null);
			playlist.artist = object.optString("artist", null);
			playlist.album = object.optString("album", null);
			playlist.genre = object.optString("genre", null);
			playlist.imageUrl = object.optString("imageUrl", null);
			playlist.artworkUrl = object.optString("artworkUrl", null);
			playlist.ownerId = object.optString("ownerId", null);
			playlist.ownerPw = object.optString("ownerPw", null);
			playlist.comment = object.optString("comment", null);
			playlist.isPublished = object.optBoolean("isPublished");
			playlist.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
			playlist.advanceMode = AdvanceMode.valueOf(object.getString("advanceMode"));
			JSONArray order = object.getJSONArray("order");
			// The saved order is used only when it has one entry per track; otherwise the
			// constructor's 0..n-1 order is kept.
			if (order.length() == items.size()) {
				for (int i = 0; i < order.length(); i++) {
					playlist.order.set(i, order.getInt(i));
				}
			}
			// setCurrentIndex turns a saved index that no longer fits the tracks into -1.
			playlist.setCurrentIndex(object.optInt("currentIndex", -1));
			return playlist;
		}
	}

	/**
	 * Builds a playlist from the four resource arrays. An entry of a feed or playlist type is
	 * fetched, from the playlist's asset folder when relative and over HTTP when absolute, and
	 * the tracks it lists are put in its place.
	 */
	public static class PlaylistExpander {

		private enum State { IDLE, EXPANDING, REMOVING, DONE, CANCELLED }

		public String path;
		public String id;
		public String name;
		public String className;
		public String description;
		public String artist;
		public String album;
		public String genre;
		public String imageUrl;
		public String artworkUrl;
		public String owner;
		public String ownerPassword;
		public String comment;
		public boolean published;
		public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final Context context;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile State state = State.IDLE;

		public PlaylistExpander(Context context) {
			// Keeping only the application context lets the expander outlive the screen that
			// created it.
			this.context = context.getApplicationContext();
		}

		/**
		 * For the managers, which have the id and name of the playlist to expand; feeds are read
		 * through the application's context.
		 */
		public PlaylistExpander(String id, String name) {
			this.context = MivorioApplication.getContext();
			this.id = id;
			this.path = id;
			this.name = name;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isExpanding() {
			return state == State.EXPANDING;
		}

		public boolean isRemoving() {
			return state == State.REMOVING;
		}

		/**
		 * Adds the entries as they are, without fetching any feed.
		 */
		public PlaylistExpander loadTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			addEntries(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
			return this;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Entries are added first, then feed entries are replaced by their tracks. Cancelling
			// stops either loop before its next entry.
			state = State.EXPANDING;
			addEntries(files, titles, descriptions, types);
			state = State.REMOVING;
			for (int i = 0; i < items.size() && !isCancelled(); i++) {
				AudioItem entry = items.get(i);
				if (entry.trackType.isExpandable()) {
					List<AudioItem> listed;
					try {
						listed = parse(entry.uri, readAll(open(context, folderOf(path), entry.uri)));
					} catch (IOException e) {
						// A feed that cannot be read leaves the expansion unfinished.
						e.printStackTrace();
						return this;
					}
					// The feed entry is replaced by its tracks at the same position, so the
					// surrounding order is kept.
					items.remove(i);
					items.addAll(i, listed);
					// Skips over the inserted tracks so they are not examined again. Example: a
					// feed at index 2 listing three tracks puts them at 2 to 4, i becomes 4 and
					// the loop moves on to 5. An empty feed gives i 1, so the entry that moved
					// into 2 is looked at next.
					i += listed.size() - 1;
				}
			}
			// An expansion cancelled part way stays CANCELLED, so toPlaylist returns null for it.
			if (!isCancelled()) {
				state = State.DONE;
			}
			return this;
		}

		private void addEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
						i < descriptions.length ? descriptions[i] : null,
						AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i])));
			}
		}

		/**
		 * The tracks an M3U feed lists. A relative entry of a feed read over HTTP is resolved
		 * against the feed's URL; one of an asset feed stays an asset.
		 */
		private List<AudioItem> parse(String feedUri, String text) throws IOException {
			List<AudioItem> listed = new ArrayList<>();
			BufferedReader reader = new BufferedReader(new StringReader(text));
			String title = null;
			for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					// Keeps the text after the first comma as the title for the next track line.
					// Example: #EXTINF:180,Intro gives Intro.
					title = line.substring(line.indexOf(',') + 1);
				} else if (line.length() > 0 && !line.startsWith("#")) {
					if (AudioItem.isAbsolute(feedUri)) {
						// Follows java.net.URL resolution: a relative line is resolved against the
						// directory of the feed's URL, and an absolute line is kept as it is.
						line = new URL(new URL(feedUri), line).toString();
					}
					// The title serves as the description too. It is cleared afterwards so it
					// applies to one track only.
					listed.add(new AudioItem(line, title, title, null));
					title = null;
				}
			}
			return listed;
		}

		/**
		 * The playlist of the tracks gathered so far, carrying the settings given to the expander.
		 */
		public Playlist build() {
			// id falls back to path, and name falls back to that id, so an expander given only a
			// path still yields a named playlist.
			String playlistId = id != null ? id : path;
			Playlist playlist = new Playlist(playlistId, name != null ? name : playlistId, items);
			playlist.folder = folderOf(path);
			playlist.className = className;
			playlist.description = description;
			playlist.artist = artist;
			playlist.album = album;
			playlist.genre = genre;
			playlist.imageUrl = imageUrl;
			playlist.artworkUrl = artworkUrl;
			playlist.ownerId = owner;
			playlist.ownerPw = ownerPassword;
			playlist.comment = comment;
			playlist.isPublished = published;
			playlist.advanceMode = advanceMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The new playlist's order starts as 0..n-1, so a SHUFFLE setting is applied by
			// shuffling it here.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		/**
		 * The expanded playlist, or null when the expansion did not finish: a feed could not be
		 * read, or it was cancelled.
		 */
		public Playlist toPlaylist() {
			return state == State.DONE ? build() : null;
		}
	}
}
