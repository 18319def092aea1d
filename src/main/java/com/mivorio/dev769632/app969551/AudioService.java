/*
 * Plays one track at a time in a MediaPlayer, taken from a Playlist or from a single URL, and
 * keeps the playlist screens informed by local broadcasts. Commands arrive as start intents or as
 * direct calls through the binder. Each new track goes through loadTrack, which releases the old
 * player, asks for audio focus and prepares a fresh Player whose prepared listener starts it or
 * holds it paused. setState is the one place the state changes: it mirrors the state into the
 * playlist, runs the once-a-second position ticker and broadcasts. Playlist managers deliver
 * playlists through the static running list, posted onto the main thread, which also completes a
 * PLAY that was waiting for its playlist.
 */
package com.mivorio.dev769632.app969551;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist with MediaPlayer. Started with the actions below and bound by the playlist
 * screens, which read its state through the binder and follow its local broadcasts.
 * Asset tracks are opened under the playlist's asset folder, remote ones from their downloaded
 * copy in the audio cache, or else by URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from loadTrack until the player is prepared; Paused also covers a prepared
	 * track held back until focus arrives.
	 */
	public enum State { Stopped, Preparing, Playing, Paused }

	/**
	 * Focused: play at full volume. NoFocusCanDuck: play quietly (or pause when the focus request
	 * says so). NoFocusNoDuck: do not play.
	 */
	enum AudioFocus { NoFocusNoDuck, NoFocusCanDuck, Focused }

	private static final String PACKAGE_NAME = "com.mivorio.dev769632.app969551";
	/**
	 * Action, broadcast and extra names all start with the package name.
	 */
	private static final String ACTION_BASE = PACKAGE_NAME + ".audio.action.";
	public static final String ACTION_START = ACTION_BASE + "START";
	public static final String ACTION_PLAY = ACTION_BASE + "PLAY";
	public static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
	public static final String ACTION_STOP = ACTION_BASE + "STOP";
	public static final String ACTION_NEXT = ACTION_BASE + "NEXT";
	public static final String ACTION_PREVIOUS = ACTION_BASE + "PREVIOUS";
	public static final String ACTION_SKIP = ACTION_BASE + "SKIP";
	public static final String ACTION_REWIND = ACTION_BASE + "REWIND";

	private static final String BROADCAST_BASE = PACKAGE_NAME + ".broadcast.";
	public static final String BROADCAST_STATE_CHANGED = BROADCAST_BASE + "STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = BROADCAST_BASE + "POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = BROADCAST_BASE + "TRACK_CHANGED";
	/**
	 * Every broadcast goes through broadcast(), so all of them carry CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	private static final String EXTRA_BASE = PACKAGE_NAME + ".extra.";
	public static final String EXTRA_TRACK_INDEX = EXTRA_BASE + "TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = EXTRA_BASE + "PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_BASE + "PLAYLIST_MANAGER_PREFIX";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_BASE + "PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_TITLE = EXTRA_BASE + "TITLE";
	public static final String EXTRA_URL = EXTRA_BASE + "URL";
	public static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = EXTRA_BASE + "IGNORE_PAUSE_IF_STOPPED";
	public static final String EXTRA_STATE = EXTRA_BASE + "STATE";
	public static final String EXTRA_SEEK_POSITION = EXTRA_BASE + "SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_BASE + "NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + "ERROR_MESSAGE";

	/**
	 * Extra of a playlist manager's ERROR broadcast holding a PlaylistStatus name, which
	 * PendingLoadReceiver checks.
	 */
	private static final String PLAYLIST_STATUS_EXTRA = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private static final String NOTIFICATION_CHANNEL_ID = PACKAGE_NAME + ".audio.PLAYBACK";

	/** Consecutive failing tracks skipped before playback stops with an error. */
	private static final int MAX_ERRORS = 3;
	/**
	 * Volume on both channels while focus is lost with ducking allowed; 1.0 otherwise.
	 */
	private static final float DUCK_VOLUME = 0.1f;
	/**
	 * Period of the position ticker, and also its first delay after entering Playing.
	 */
	private static final long POSITION_INTERVAL_MS = 1000L;

	/**
	 * The running services, so the playlist managers can hand a loaded or expanded playlist to
	 * them without binding.
	 */
	private static final List<WeakReference<AudioService>> running = new ArrayList<>();

	/**
	 * MediaPlayer that knows whether it is prepared and whether it plays a live stream, which
	 * decides what it can do.
	 */
	static class Player extends MediaPlayer implements PlayerControls {
		/**
		 * Set only by preparedListener; every track gets a new Player, so it starts false.
		 */
		boolean prepared;
		boolean liveStream;

		@Override
		public boolean supports(Control control) {
			switch (control) {
			case SEEK_TO:
				// Example: a prepared live stream refuses seeking, as does any player still
				// preparing.
				return prepared && !liveStream;
			default:
				return true;
			}
		}
	}

	protected State state = State.Stopped;
	protected Player player;
	/**
	 * Starts without focus; only tryToGetAudioFocus and onGainedAudioFocus set Focused.
	 */
	AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
	AudioFocusHelper audioFocusHelper;
	/** Consecutive playback errors; the screens reset it when they hand over a playlist. */
	public int errorCount;

	private Playlist playlist;
	/** The track in the player, and whether it is a playlist track (else a URL). */
	private AudioItem loadedItem;
	private boolean loadedFromPlaylist;
	/** Set when the remote track in the player plays from its downloaded copy. */
	private boolean playingCachedFile;
	/** False after a pause while preparing: the prepared track then waits paused. */
	private boolean startWhenPrepared;
	/** Set when a focus loss paused playback, so the gain resumes it. */
	private boolean pausedByFocusLoss;
	/**
	 * Set by requestPlaylist or setAutoPlay and cleared once setPlaylist starts a track.
	 */
	private boolean autoPlay;
	private String notificationText = "";
	/**
	 * Whether startForeground has run; updateNotification then posts by id instead.
	 */
	private boolean foreground;
	private AudioFocusRequest focusRequest;

	/** A PLAY for a playlist the service does not hold waits here until the playlist is loaded. */
	private String pendingPlaylistId;
	/**
	 * -1 when no PLAY is waiting.
	 */
	private int pendingTrackIndex = -1;
	private String pendingTitle;
	private BroadcastReceiver pendingLoadReceiver;

	private LocalBroadcastManager broadcaster;
	private NotificationManager notificationManager;
	/**
	 * Main-thread handler: the ticker and delivered playlists run here, on the same thread as the
	 * service's lifecycle callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Only the current player's preparation counts.
			if (mp != player) {
				return;
			}
			player.prepared = true;
			// A successful preparation ends a run of failures, so MAX_ERRORS counts only failures
			// in a row.
			errorCount = 0;
			if (startWhenPrepared && audioFocus != AudioFocus.NoFocusNoDuck) {
				applyVolume();
				player.start();
				// The service's own onPrepared is not registered on the player; it is called here
				// only after start, to enter Playing.
				AudioService.this.onPrepared(mp);
			}
			else {
				// Kept paused: a pause came while preparing, or focus is not held yet (the gain
				// starts it).
				if (startWhenPrepared) {
					pausedByFocusLoss = true;
				}
				setState(State.Paused);
				updateNotification();
			}
		}
	};

	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			// The ticker reschedules itself only while a prepared track plays, so it ends by
			// itself in any other state.
			if (state == State.Playing && player != null && player.prepared) {
				int position = getPosition();
				broadcastPosition(position);
				if (loadedItem != null) {
					// Subclasses get the position once a second while playing.
					onTrackPosition(loadedItem.uri, position);
				}
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
		synchronized (running) {
			// Makes this service reachable by deliverPlaylist from creation until onDestroy.
			running.add(new WeakReference<>(this));
		}
	}

	@Override
	public void onDestroy() {
		synchronized (running) {
			// Runs backwards so a removal does not shift entries still to be visited; cleared
			// references are pruned too.
			for (int i = running.size() - 1; i >= 0; i--) {
				AudioService service = running.get(i).get();
				if (service == null || service == this) {
					running.remove(i);
				}
			}
		}
		// Drops a waiting PLAY and unregisters its receiver.
		clearPendingPlay();
		handler.removeCallbacks(positionTicker);
		// The player is released before focus is given up, so nothing plays once focus is
		// abandoned.
		releasePlayer();
		giveUpAudioFocus();
		// Screens hear Stopped only when the state actually changes.
		if (state != State.Stopped) {
			setState(State.Stopped);
		}
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			// A null intent carries no command.
			return getStartMode();
		}
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		}
		else if (ACTION_PAUSE.equals(action)) {
			// IGNORE_PAUSE_IF_STOPPED stops a pause from re-broadcasting the state when nothing is
			// playing.
			pause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_NEXT.equals(action)) {
			next();
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			previous();
		}
		else if (ACTION_START.equals(action)) {
			// Nothing to play yet: tell the screens where playback stands.
			broadcastState();
		}
		return getStartMode();
	}

	int getStartMode() {
		// The system is not asked to recreate the service after killing it.
		return START_NOT_STICKY;
	}

	int getNotificationId() {
		// Also the request code of the notification's PendingIntent.
		return 2;
	}

	@NonNull
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	@NonNull
	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	@NonNull
	public String getStopAction() {
		return ACTION_STOP;
	}

	@NonNull
	public String getNextAction() {
		return ACTION_NEXT;
	}

	@NonNull
	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	@NonNull
	public String getSkipAction() {
		return ACTION_SKIP;
	}

	@NonNull
	public String getRewindAction() {
		return ACTION_REWIND;
	}

	// ---- Playlist handed over by the screens and the managers ----

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Installs a playlist without starting it. The track already in the player keeps playing; a
	 * playlist that is the same as the old one takes over the playing state.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		Playlist old = playlist;
		playlist = newPlaylist;
		// The same object again, or null, changes nothing beyond the field.
		if (newPlaylist == null || newPlaylist == old) {
			return;
		}
		// isSamePlaylist tells a new copy of the held playlist apart from another playlist.
		boolean same = old != null && newPlaylist.isSamePlaylist(old);
		if (old != null && !same) {
			// The replaced playlist no longer highlights a playing row.
			old.state = State.Stopped;
		}
		if (same && loadedFromPlaylist) {
			// Example: the held playlist is reloaded while one of its tracks plays; the copy takes
			// Playing, so its row stays highlighted.
			newPlaylist.state = state;
		}
		else {
			// The track in the player, if any, no longer counts as a playlist track, so later
			// state changes leave this playlist's rows alone.
			loadedFromPlaylist = false;
			newPlaylist.state = State.Stopped;
		}
		if (autoPlay && newPlaylist.size() > 0) {
			// A PLAY waiting for this playlist plays its track; else a stopped service starts
			// the playlist's current track.
			int index = -1;
			if (pendingPlaylistId != null) {
				// Another playlist arriving during the wait is installed but not started, and the
				// wait goes on.
				if (!pendingPlaylistId.equals(newPlaylist.id)) {
					return;
				}
				index = pendingTrackIndex;
			}
			else if (state == State.Stopped) {
				// With no waiting PLAY, a stopped service starts the playlist's current track; a
				// playing or paused one keeps its track.
				index = newPlaylist.getCurrentIndex();
			}
			else {
				return;
			}
			autoPlay = false;
			clearPendingPlay();
			// Example: a waiting PLAY for track 3 plays track 3; when 3 is not a valid index in
			// the delivered playlist, track 0 plays.
			playIndex(newPlaylist.isValidIndex(index) ? index : 0);
		}
	}

	/**
	 * With auto-play on, the next playlist installed or delivered by a manager starts playing. A
	 * screen turns it off when it takes over, which also drops a PLAY waiting for its playlist.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
		if (!autoPlay) {
			clearPendingPlay();
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/**
	 * Called by the playlist managers, on their worker thread, when a playlist has been read.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Runs on the caller's thread; each service adopts the playlist later on its main thread.
		deliverPlaylist(loaded);
	}

	/**
	 * Called by the playlist managers when a playlist has been expanded.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		deliverPlaylist(expanded);
	}

	private static void deliverPlaylist(final Playlist delivered) {
		if (delivered == null) {
			return;
		}
		final List<AudioService> services = new ArrayList<>();
		// Services are collected under the lock and posted to outside it, so adoptPlaylist never
		// runs while the list is locked.
		synchronized (running) {
			for (WeakReference<AudioService> ref : running) {
				AudioService service = ref.get();
				if (service != null) {
					services.add(service);
				}
			}
		}
		for (final AudioService service : services) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// Every running service is handed the same Playlist object.
					service.adoptPlaylist(delivered);
				}
			});
		}
	}

	/**
	 * A waiting PLAY for this playlist now plays; otherwise a delivered copy of the service's own
	 * playlist replaces it, keeping the current track and the modes.
	 */
	private void adoptPlaylist(Playlist delivered) {
		// Checked first, so the awaited playlist is installed even when the service held none.
		if (autoPlay && pendingPlaylistId != null && pendingPlaylistId.equals(delivered.id)) {
			setPlaylist(delivered);
			return;
		}
		// Otherwise only a non-empty, different object for the same playlist replaces the held
		// one; anything else is dropped.
		if (playlist == null || playlist == delivered || delivered.size() == 0 || !playlist.isSamePlaylist(delivered)) {
			return;
		}
		AudioItem current = getCurrentItem();
		if (current != null) {
			// Looked up first with indexOf on the item, then with indexOfUri; when neither finds
			// it the copy keeps its own current index.
			int index = delivered.indexOf(current);
			if (index == -1) {
				index = delivered.indexOfUri(current.uri);
			}
			if (index != -1) {
				delivered.setCurrentIndex(index);
			}
		}
		// The repeat and shuffle choices carry over to the reloaded copy.
		delivered.repeatMode = playlist.repeatMode;
		delivered.shuffleMode = playlist.shuffleMode;
		setPlaylist(delivered);
	}

	// ---- State read by the screens ----

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * True while a remote track is in the player from the network (as opposed to an asset or the
	 * track's downloaded copy).
	 */
	public boolean isStreaming() {
		// playingCachedFile is read only for remote items, for which loadTrack sets it.
		return state != State.Stopped && loadedItem != null && loadedItem.isRemote() && !playingCachedFile;
	}

	/**
	 * True once the track in the player is prepared, so position and duration are known.
	 */
	public boolean isTrackLoaded() {
		return player != null && player.prepared;
	}

	/**
	 * The track in the player, or else the playlist's current one.
	 */
	public AudioItem getCurrentItem() {
		if (loadedItem != null) {
			// Example: while a URL track plays this returns that track, not the playlist's current
			// one.
			return loadedItem;
		}
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getNowPlayingText() {
		if (loadedItem != null) {
			return titleOf(loadedItem);
		}
		// While a PLAY waits for its playlist, its TITLE stands in as the text.
		if (pendingTitle != null) {
			return pendingTitle;
		}
		return "";
	}

	/**
	 * Milliseconds; -1 when no prepared track.
	 */
	public int getDuration() {
		if (isTrackLoaded()) {
			return player.getDuration();
		}
		return -1;
	}

	/**
	 * Milliseconds; -1 when no prepared track.
	 */
	public int getPosition() {
		if (isTrackLoaded()) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	public void seekTo(int position) {
		// Ignored until the player is prepared, and always for live streams.
		if (player != null && player.supports(PlayerControls.Control.SEEK_TO)) {
			player.seekTo(position);
			// Screens and subclasses hear the target position at once, without waiting for the
			// ticker.
			broadcastPosition(position);
			if (loadedItem != null) {
				onTrackPosition(loadedItem.uri, position);
			}
		}
	}

	// ---- Commands ----

	/**
	 * Plays the intent's URL, or the track at TRACK_INDEX of the playlist (the current one when
	 * the index is missing). The track already in the player resumes instead of starting over.
	 * With a PLAYLIST_ID the service does not hold, the playlist is loaded first.
	 */
	void play(Intent intent) {
		String url = intent != null ? intent.getStringExtra(EXTRA_URL) : null;
		// A URL takes precedence over any playlist extras.
		if (url != null && url.length() > 0) {
			playUrl(intent);
			return;
		}
		int index = intent != null ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
		String playlistId = intent != null ? intent.getStringExtra(EXTRA_PLAYLIST_ID) : null;
		// A PLAYLIST_ID equal to the held playlist's id plays from the held one without loading.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			requestPlaylist(intent, playlistId, index);
			return;
		}
		if (playlist == null || playlist.size() == 0) {
			// No playlist to play from: a track already in the player resumes, otherwise an error
			// is broadcast.
			if (loadedItem != null && state != State.Stopped) {
				resume();
			}
			else {
				broadcastError(getString(R.string.error_no_playlist));
			}
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// Example: an index the playlist rejects, with current index 2, plays track 2; with no
			// valid current index, track 0.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		// A track of this playlist with the same uri and type already in the player resumes where
		// it is instead of reloading.
		if (state != State.Stopped && loadedFromPlaylist && AudioItem.same(loadedItem, playlist.getItem(index))) {
			playlist.setCurrentIndex(index);
			resume();
			return;
		}
		playIndex(index);
	}

	/**
	 * Plays the intent's URL extra with its TITLE: a remote address, or a path under the assets.
	 * The same URL already in the player resumes.
	 */
	void playUrl(Intent intent) {
		String url = intent != null ? intent.getStringExtra(EXTRA_URL) : null;
		if (url == null || url.length() == 0) {
			broadcastError(getString(R.string.error_invalid_parameters));
			return;
		}
		String title = intent.getStringExtra(EXTRA_TITLE);
		// The type is guessed from the url: containing "://" makes it remote, else an asset.
		AudioItem item = new AudioItem(url, title != null ? title : "", "", null);
		// Only a URL track resumes here; a playlist track with the same uri is reloaded as a
		// single sound.
		if (state != State.Stopped && !loadedFromPlaylist && AudioItem.same(loadedItem, item)) {
			resume();
			return;
		}
		// An empty folder makes an asset url a path from the asset root.
		loadTrack(item, "", false);
	}

	/**
	 * Pauses playing or preparing. When stopped the screens are told the state again, unless
	 * ignoreIfStopped (a noisy-output pause with nothing playing).
	 */
	void pause(boolean ignoreIfStopped) {
		// A pause from the user or a command is not undone by a later focus gain; onLostAudioFocus
		// sets the flag again after calling this.
		pausedByFocusLoss = false;
		switch (state) {
		case Playing:
			// The player is paused only when it reports that it is playing.
			if (player != null && player.isPlaying()) {
				player.pause();
			}
			setState(State.Paused);
			setNotificationText(getTrackTitle());
			updateNotification();
			onPlaybackPaused();
			break;
		case Preparing:
			// The prepared listener then holds the track paused instead of starting it.
			startWhenPrepared = false;
			setState(State.Paused);
			updateNotification();
			onPlaybackPaused();
			break;
		case Stopped:
			if (!ignoreIfStopped) {
				broadcastState();
			}
			break;
		default:
			break;
		}
	}

	void pauseIfPlaying() {
		if (state == State.Playing || state == State.Preparing) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		// A paused service resumes or switches track as the intent says; other states ignore it.
		if (state == State.Paused) {
			play(intent);
		}
	}

	/**
	 * Stops and releases the player, gives up focus and the foreground notification.
	 */
	void stop() {
		pausedByFocusLoss = false;
		// Computed before release, so onPlaybackStopped fires only when the service was not
		// already stopped or still held a player.
		boolean wasActive = state != State.Stopped || player != null;
		releasePlayer();
		// Cleared so getCurrentItem falls back to the playlist and getTrackTitle shows the
		// no-track text.
		loadedItem = null;
		setState(State.Stopped);
		loadedFromPlaylist = false;
		giveUpAudioFocus();
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
		if (wasActive) {
			onPlaybackStopped();
		}
		// The service ends once no client is bound.
		stopSelf();
	}

	/**
	 * Skips to the next track of the playlist; a single sound (a URL) is skipped by stopping.
	 */
	void skip() {
		// An idle service with a playlist also advances; a URL track, or nothing at all without a
		// playlist, stops.
		if (loadedFromPlaylist || (loadedItem == null && playlist != null)) {
			next();
		}
		else {
			stop();
		}
	}

	/**
	 * Back to the start of the track in the player.
	 */
	void rewind() {
		if (state == State.Playing || state == State.Paused) {
			seekTo(0);
		}
	}

	void next() {
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// When the playlist reports no next track, the track in the player is left as it is.
		if (playlist.next(Playlist.Trigger.MANUAL)) {
			playIndex(playlist.getCurrentIndex());
		}
	}

	/**
	 * The previous track; at the start of a list with nowhere to go the track starts over.
	 */
	void previous() {
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (playlist.previous()) {
			playIndex(playlist.getCurrentIndex());
		}
		else {
			// Has an effect only when the player supports seeking.
			seekTo(0);
		}
	}

	private void resume() {
		// Focus is asked before the state check, so a PLAY while already playing still retries
		// focus.
		tryToGetAudioFocus();
		if (state != State.Paused) {
			return;
		}
		pausedByFocusLoss = false;
		if (player != null && player.prepared) {
			// Example: focus still refused after the request above; the track stays Paused and
			// onGainedAudioFocus resumes it.
			if (audioFocus == AudioFocus.NoFocusNoDuck) {
				// Resumes when focus is granted.
				pausedByFocusLoss = true;
				return;
			}
			applyVolume();
			player.start();
			setState(State.Playing);
			setNotificationText(getTrackTitle());
			updateNotification();
			onPlaybackStarted();
		}
		else if (player != null) {
			// Paused while preparing: it starts once prepared.
			startWhenPrepared = true;
			setState(State.Preparing);
			updateNotification();
		}
	}

	private void playIndex(int index) {
		if (playlist == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getCurrentItem();
		// No item at that index: an error is broadcast and the player is left untouched.
		if (item == null) {
			broadcastError(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		loadTrack(item, playlist.folder, true);
	}

	/**
	 * A new player for the item: an asset by its file descriptor under the folder, anything else
	 * from its downloaded copy when the cache holds one, else by URL. Preparation is
	 * asynchronous; preparedListener starts it.
	 */
	private void loadTrack(AudioItem item, String folder, boolean fromPlaylist) {
		// Releasing first stops the old player's callbacks and the position ticker before the new
		// track's state is set.
		releasePlayer();
		loadedItem = item;
		loadedFromPlaylist = fromPlaylist;
		pausedByFocusLoss = false;
		// Focus is asked before preparing; preparedListener reads the result to start or hold the
		// track.
		tryToGetAudioFocus();
		player = createPlayer(item);
		try {
			if (item.isAsset()) {
				// Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; an empty folder
				// opens "a.mp3".
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally {
					// The descriptor is closed whether or not setDataSource succeeded.
					afd.close();
				}
			}
			else {
				String cachedFile = AudioCacheService.getCachedFile(item.uri);
				// A remote track with a downloaded copy plays from the local file, which also
				// makes isStreaming false.
				playingCachedFile = cachedFile != null;
				player.setDataSource(playingCachedFile ? cachedFile : item.uri);
			}
		}
		catch (IOException | RuntimeException e) {
			// A missing asset or a refused data source counts as a failed track, skipped or
			// stopped by onTrackFailed without entering Preparing.
			onTrackFailed(item);
			return;
		}
		// Set before prepareAsync so the prepared listener starts the track unless a pause clears
		// it meanwhile.
		startWhenPrepared = true;
		// TRACK_CHANGED goes out before the Preparing state, and the now-playing text after it.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		onTrackChanged(item.uri);
		setState(State.Preparing);
		broadcastNowPlayingText();
		setNotificationText(getTrackTitle());
		updateNotification();
		try {
			// Returns at once; preparedListener or onError follows later.
			player.prepareAsync();
		}
		catch (RuntimeException e) {
			onTrackFailed(item);
		}
	}

	@SuppressWarnings("deprecation")
	private Player createPlayer(AudioItem item) {
		Player p = new Player();
		// Decides whether SEEK_TO is offered once prepared.
		p.liveStream = item.trackType != null && item.trackType.isLiveStream();
		p.setOnPreparedListener(preparedListener);
		// The service itself gets completion and errors; preparation goes to preparedListener
		// instead.
		p.setOnCompletionListener(this);
		p.setOnErrorListener(this);
		// Audio attributes from API 21, the stream type before it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			p.setAudioAttributes(getAudioAttributes());
		}
		else {
			p.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		return p;
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			Player p = player;
			// Cleared before release so no check against player matches the released object, and
			// its listeners are removed so it calls nothing back.
			player = null;
			p.setOnPreparedListener(null);
			p.setOnCompletionListener(null);
			p.setOnErrorListener(null);
			p.release();
		}
	}

	/**
	 * A track that cannot be played is skipped, up to MAX_ERRORS in a row (and never more than
	 * the playlist holds); then playback stops with an error.
	 */
	private void onTrackFailed(AudioItem item) {
		errorCount++;
		String message = "Unable to play " + (item != null ? titleOf(item) : "");
		// Captured before the player is released; only playlist tracks are skipped, a failing URL
		// track stops at once.
		boolean fromPlaylist = loadedFromPlaylist;
		releasePlayer();
		// Example: two tracks that both fail; errorCount 1 moves on, errorCount 2 is not below the
		// size 2, so playback stops with the message. With ten tracks the third failure in a row
		// stops.
		if (fromPlaylist && playlist != null && errorCount < MAX_ERRORS && errorCount < playlist.size()
				&& playlist.next(Playlist.Trigger.MANUAL)) {
			playIndex(playlist.getCurrentIndex());
			return;
		}
		// Stopping first makes the error follow the Stopped state broadcast.
		stop();
		broadcastError(message);
	}

	// ---- MediaPlayer callbacks ----

	/**
	 * Called once the prepared track has started: the service is playing.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		setState(State.Playing);
		setNotificationText(getTrackTitle());
		updateNotification();
		onPlaybackStarted();
	}

	/**
	 * At a track's end an automatic playlist moves on as its repeat mode says; otherwise stop.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (mediaPlayer != player) {
			return;
		}
		// The hook runs before the next track is loaded or the service stops.
		onPlaybackCompleted();
		// URL tracks and playlists that do not advance on their own stop at the end.
		if (loadedFromPlaylist && playlist != null && playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC
				&& playlist.next(Playlist.Trigger.AUTOMATIC)) {
			playIndex(playlist.getCurrentIndex());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		if (mediaPlayer == player) {
			onTrackFailed(loadedItem);
		}
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	// ---- Playback hooks for subclasses ----

	protected void onPlaybackStarted() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackStopped() {
	}

	protected void onPlaybackCompleted() {
	}

	/**
	 * Called with the new track's uri before it enters Preparing.
	 */
	protected void onTrackChanged(String url) {
	}

	/**
	 * offset is in milliseconds, sent once a second while playing and at each seek.
	 */
	protected void onTrackPosition(String url, long offset) {
	}

	// ---- State, broadcasts, notification ----

	/**
	 * Sets the state, keeps the playlist's state in step (its playing row reads it), runs the
	 * position updates while playing and tells the screens.
	 */
	void setState(State newState) {
		state = newState;
		// Only a playlist track, or a stop, moves the playlist's state, so a URL track leaves the
		// playlist rows unhighlighted.
		if (playlist != null && (loadedFromPlaylist || newState == State.Stopped)) {
			playlist.state = newState;
		}
		// Removing before posting keeps at most one ticker pending, first firing one interval
		// after Playing begins.
		handler.removeCallbacks(positionTicker);
		if (newState == State.Playing) {
			handler.postDelayed(positionTicker, POSITION_INTERVAL_MS);
		}
		broadcastState();
	}

	private void broadcastState() {
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		// PLAYER_TYPE is always 0 from this service.
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		broadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Receivers must list CATEGORY_DEFAULT in their filters, since every category of an intent
		// has to appear in a filter for it to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (broadcaster == null) {
			broadcaster = LocalBroadcastManager.getInstance(this);
		}
		broadcaster.sendBroadcast(intent);
	}

	void setNotificationText(String text) {
		notificationText = text != null ? text : "";
	}

	/**
	 * The title of the track in the player, its file name when untitled, or the no-track text.
	 */
	String getTrackTitle() {
		if (loadedItem != null) {
			return titleOf(loadedItem);
		}
		return getString(R.string.no_track);
	}

	private static String titleOf(AudioItem item) {
		if (item.title != null && item.title.length() > 0) {
			return item.title;
		}
		String uri = item.uri != null ? item.uri : "";
		// Example: "music/song.mp3" gives "song.mp3"; a uri with no slash is returned whole, as
		// lastIndexOf gives -1.
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	/**
	 * Shows the notification while a track is in the player: the service goes to the foreground
	 * the first time, later calls only replace the notification.
	 */
	void updateNotification() {
		// Nothing is shown while stopped; stop() takes the service out of the foreground.
		if (state == State.Stopped) {
			return;
		}
		Notification notification = buildNotification();
		if (!foreground) {
			startForeground(getNotificationId(), notification);
			foreground = true;
		}
		else if (notificationManager != null) {
			notificationManager.notify(getNotificationId(), notification);
		}
	}

	private Notification buildNotification() {
		createNotificationChannel();
		// The play icon shows only while playing; the notification is ongoing only while playing
		// or preparing, so a paused one can be swiped away.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(state == State.Playing ? R.drawable.ic_play_arrow_black_24dp : R.drawable.ic_pause_black_24dp)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setOngoing(state == State.Playing || state == State.Preparing)
				.setOnlyAlertOnce(true);
		// A tap opens the screen the playlist belongs to.
		if (loadedFromPlaylist && playlist != null && playlist.className != null && playlist.className.length() > 0) {
			// URL tracks and playlists without a className get no tap action.
			Intent open = new Intent();
			open.setClassName(this, playlist.className);
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Immutable from API 23, since nothing fills in the intent later.
			int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
			builder.setContentIntent(PendingIntent.getActivity(this, getNotificationId(), open, flags));
		}
		return builder.build();
	}

	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null
				&& notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
			// Created only when missing; IMPORTANCE_LOW shows it without sound.
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}
	}

	// ---- Audio focus ----

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	/**
	 * Built once, so focus is abandoned with the request it was asked with.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	AudioFocusRequest getAudioFocusRequest() {
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		}
		return focusRequest;
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.O)
	void tryToGetAudioFocus() {
		// Already focused: no second request.
		if (audioFocus == AudioFocus.Focused || audioFocusHelper == null) {
			return;
		}
		boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? audioFocusHelper.requestFocus(getAudioFocusRequest())
				: audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC);
		// A refused or delayed request leaves audioFocus as it was, so the prepared listener holds
		// the track.
		if (granted) {
			audioFocus = AudioFocus.Focused;
		}
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.O)
	void giveUpAudioFocus() {
		if (audioFocus != AudioFocus.Focused || audioFocusHelper == null) {
			return;
		}
		boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? audioFocusHelper.abandonFocus(getAudioFocusRequest())
				: audioFocusHelper.abandonFocus();
		// audioFocus drops only when the system confirms the abandon.
		if (abandoned) {
			audioFocus = AudioFocus.NoFocusNoDuck;
		}
	}

	/**
	 * From AudioFocusHelper: full volume again, and playback that a focus loss paused resumes.
	 */
	void onGainedAudioFocus() {
		audioFocus = AudioFocus.Focused;
		// Restores full volume after ducking.
		applyVolume();
		// A pause by the user is not undone: only a pause caused by focus loss resumes.
		if (pausedByFocusLoss && state == State.Paused) {
			pausedByFocusLoss = false;
			resume();
		}
	}

	/**
	 * From AudioFocusHelper: a loss pauses; one that allows ducking only lowers the volume, unless
	 * the focus request says the service pauses when ducked.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	void onLostAudioFocus(boolean canDuck) {
		audioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
		// Example: a duckable loss on API 26 and later pauses only when the request says so, and
		// the request built above never calls setWillPauseWhenDucked.
		boolean pauses = !canDuck
				|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getAudioFocusRequest().willPauseWhenDucked());
		if (pauses) {
			if (state == State.Playing || state == State.Preparing) {
				pause(true);
				// Set after pause(), which clears it.
				pausedByFocusLoss = true;
			}
		}
		else {
			// Ducking: playback goes on at DUCK_VOLUME.
			applyVolume();
		}
	}

	private void applyVolume() {
		if (player != null) {
			float volume = audioFocus == AudioFocus.NoFocusCanDuck ? DUCK_VOLUME : 1.0f;
			player.setVolume(volume, volume);
		}
	}

	// ---- A PLAY waiting for its playlist ----

	/**
	 * Sends the intent's PLAYLIST_LOAD_INTENT and keeps the request until the manager delivers
	 * the playlist (onPlaylistLoaded) or reports that it could not load it.
	 */
	private void requestPlaylist(Intent intent, String playlistId, int index) {
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// Without a load intent there is no way to fetch the playlist.
		if (loadIntent == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// A newer PLAY replaces an earlier wait and its receiver.
		clearPendingPlay();
		// The delivered playlist then starts through setPlaylist.
		autoPlay = true;
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		pendingTitle = intent.getStringExtra(EXTRA_TITLE);
		String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		// Without a prefix no failure can be heard; the wait then ends only with the playlist, a
		// new request or auto-play turned off.
		if (prefix != null && prefix.length() > 0) {
			// Example: prefix "p." listens for "p.broadcast.PLAYLIST_NOT_LOADED" and
			// "p.broadcast.ERROR".
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			pendingLoadReceiver = new PendingLoadReceiver();
			if (broadcaster == null) {
				broadcaster = LocalBroadcastManager.getInstance(this);
			}
			broadcaster.registerReceiver(pendingLoadReceiver, filter);
		}
		try {
			// The playlist itself arrives later through onPlaylistLoaded.
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e) {
			// A cancelled intent ends the wait at once.
			clearPendingPlay();
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	private void clearPendingPlay() {
		pendingPlaylistId = null;
		pendingTrackIndex = -1;
		pendingTitle = null;
		// Unregistered so a later failure broadcast no longer cancels anything.
		if (pendingLoadReceiver != null) {
			if (broadcaster != null) {
				broadcaster.unregisterReceiver(pendingLoadReceiver);
			}
			pendingLoadReceiver = null;
		}
	}

	/**
	 * Drops the waiting PLAY when its playlist manager could not load the playlist.
	 */
	private class PendingLoadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast after the wait has ended is ignored.
			if (pendingPlaylistId == null || intent.getAction() == null) {
				return;
			}
			// An ERROR cancels only for a failed or cancelled load; PLAYLIST_NOT_LOADED always
			// cancels.
			if (intent.getAction().endsWith("broadcast.ERROR")) {
				String status = intent.getStringExtra(PLAYLIST_STATUS_EXTRA);
				if (!PlaylistStatus.ERROR_LOADING.name().equals(status)
						&& !PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
					return;
				}
			}
			clearPendingPlay();
			broadcastError(getString(R.string.error_no_playlist));
		}
	}
}
