/*
 * Shows a playlist of audio tracks in a RecyclerView, with transport controls that drive a bound
 * AudioService and mirror its state. Controls send start-service intents to the service and read
 * its current state directly, and local broadcasts from the service update the title, seek bar and
 * play/pause buttons. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio529157_PlaylistManager, whose broadcasts hand the result back to be merged into
 * the service's playlist. A bound AudioCacheService is reconciled in a background task, and
 * shuffle and repeat choices are kept in private preferences. onStart binds the services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them.
 */
package com.mivorio.dev769632.app969551;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and as the track click and context-menu
 * listener that refreshList passes to AudioListAdapter.
 */
public class Audio529157 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it from AppInfo.getThemeId, and
	 * it is later passed to AppInfo.getName for the fallback share text.
	 */
	int themeId = -1;

	/**
	 * Lowercases the literal, so the result is "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean sEnabled = true;

	/**
	 * One checker shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * A private preferences file named from the package plus ".AudioActivity", holding only
	 * PLAYLIST_MODE and REPEAT_MODE; the scroll position and player state go to getPreferences
	 * instead, which is a separate file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev769632.app969551" + ".AudioActivity", MODE_PRIVATE);
	}

	private int toolbarColor;
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Codes 1 to 3 serve both as runtime-permission request codes and as pendingRequestCode
	 * values, and each maps to one RingtoneManager type in requestSetPermission and
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	private Playlist playlist;
	/**
	 * Starts as STREAM and is replaced in every onStart from PodcastPreferences.
	 */
	private MediaMode mediaMode = MediaMode.STREAM;
	/**
	 * The stored name, defaulting to SEQUENTIAL, decides the mode. valueOf either returns a
	 * constant or throws for an unknown name, so the fallback chain below is reached only when
	 * getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	/**
	 * Same lookup as getShuffleMode, for the REPEAT_MODE key with OFF as the default; the playlist
	 * and service fallbacks run only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}
	/**
	 * Both are set in onCreate, and several methods below dereference recyclerView without a null
	 * check, so they rely on onCreate having run first.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Hands newPlaylist to the service while keeping the service on the track it is already
	 * playing. If the service's playlist matches the activity's, or there is none, newPlaylist is
	 * taken as is. If it is a different playlist altogether the method returns and changes
	 * nothing. Otherwise the current index is carried over: the service's index is kept when it
	 * still points at the service's current item, and is otherwise looked up in newPlaylist by
	 * item and then by URI. For example, if the service plays X at index 3 and the new list holds
	 * X at 5, the new list's current index becomes 5.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                	if (servicePlaylist.isSamePlaylist(newPlaylist)) {
                		int current = servicePlaylist.getCurrentIndex();
            			boolean needNew = false;
                		if (current != -1) {
                			AudioItem item = servicePlaylist.getItem(current);
                			if (!AudioItem.same(item, audioService.getCurrentItem())) {
                				needNew = true;
                			}
                		}
                		else {
                			needNew = true;
                		}
                		if (needNew) {
                			AudioItem item = audioService.getCurrentItem(); 
                			if (item != null) {
                				current = newPlaylist.indexOf(item);
                				if (current == -1) {
                					current = newPlaylist.indexOfUri(item.uri);
                				}
                			}
                			else {
                				current = -1;
                			}
                		}
                		// A lookup that found nothing leaves -1, which fails isValidIndex, so
                		// newPlaylist keeps its own current index.
                		if (newPlaylist.isValidIndex(current)) {
                			newPlaylist.setCurrentIndex(current);
                		}
                	}
                	else {
                		return;
                	}
                }
                // Copies the service's playback state so the new list shows the same playing or
                // paused state before it replaces the service's list.
                newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// The service's error count restarts at zero with every new playlist.
			audioService.errorCount = 0;
		}
	}

	/**
	 * Runs when the bind from onStart or playTrack completes. The order matters: controls are
	 * refreshed, then the playlist is reconciled, and only then can a pending auto-play start,
	 * because playTrack needs audioService and the final playlist.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder whose holder yields an AudioService; any other
			// binder fails the cast.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			updateControls();
			if (audioService != null && isCurrentPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					startBlinking();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// If the service has no tracks, it gets this playlist without starting playback.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// When both sides hold the same playlist, the activity adopts the service's
					// instance so both work on one object, and the adapter is pointed at it too.
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
                // An index from the launching intent's AutoPlayTrack extra takes priority over
                // pendingAutoPlay, which plays the first track. Both are consumed here so neither
                // plays twice.
                if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
            updateModeIndicators();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheApi audioCacheApi;
	/**
	 * On connect, the older "audio_cache.dat" store is merged and deleted, then the cache switches
	 * to this activity's own file, in that order. A CacheSyncTask is then started against this
	 * activity; onStop cancels it.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.switchFile("Audio529157_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio529157.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheApi = null;
		}
	};
	
	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED install the new list with the
	 * stored modes, merge it into the service and redraw. NOT_LOADED falls back to expanding from
	 * resources. Expansion errors stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev769632.app969551.Audio529157.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// needMerge must be decided before playlist is replaced, because it compares the
				// service's list with the old activity playlist. It is true when the service has
				// no list or shares this one.
				boolean needMerge = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.isSamePlaylist(playlist)) {
						needMerge = true;
					}
				}
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio529157_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Modes come from preferences rather than from the loaded file, so a mode the
					// user changed while the load ran still applies.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (needMerge) {
						// needMerge is only set inside the audioService != null branch, so the
						// service is non-null here.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateControls();
					if (audioService != null) {
						// The nested ifs mean blinking starts only when the service plays this
						// playlist and is paused.
						if (isCurrentPlaylist())
						if (audioService.getState() == AudioService.State.Paused) {
							startBlinking();
						}
					}
				}
			}
			else if ("com.mivorio.dev769632.app969551.Audio529157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev769632.app969551.Audio529157.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except nothing is saved here, since
				// expandPlaylist asks the manager to save after expanding, and the refresh spinner
				// is then hidden.
				boolean needMerge = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.isSamePlaylist(playlist)) {
						needMerge = true;
					}
				}
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio529157_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (needMerge) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// Runs even when no playlist was returned, so the spinner never stays up after an
				// expansion finishes.
				hideRefresh();
			}
			else if ("com.mivorio.dev769632.app969551.Audio529157.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev769632.app969551.Audio529157.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
				// other name.
				String status = intent.getStringExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus value = PlaylistStatus.valueOf(status);
					switch (value) {
					case ERROR_SAVING:
					case ERROR_LOADING: {
						break;
					}
					case ERROR_EXPANDING: {
						hideRefresh();
					}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService results; neither branch takes any
	 * action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev769632.app969551.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev769632.app969551.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Turns AudioService broadcasts into control updates. Everything is ignored unless the service
	 * is playing this activity's playlist, so playback from another list leaves these controls
	 * alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev769632.app969551.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name an AudioService.State constant, or valueOf throws.
				String stateStr = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.STATE");
				intent.getIntExtra("com.mivorio.dev769632.app969551.extra.PLAYER_TYPE", 0);
				final AudioService.State state = AudioService.State.valueOf(stateStr);
				switch (state) {
				// Preparing shows the pause button ahead of playback, stops any paused blinking
				// and rewinds the displayed position to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPause(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPause(false);
					stopBlinking();
					// A stopped player blanks the title unless it already shows the no-track
					// placeholder, which stays visible.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateControls();
					updatePlayPause(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPause(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Every state change rebinds all rows so per-row playing markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev769632.app969551.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same unit as the duration that updateControls sets as
					// the seek bar maximum, so it can be applied to the bar directly.
					int progress = intent.getIntExtra("com.mivorio.dev769632.app969551.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeCurrent(TimeFormatter.format(progress));
				}
			}
			else if ("com.mivorio.dev769632.app969551.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder. Real text is blanked while the
				// player is stopped, unless the placeholder is showing, which matches the Stopped
				// handling above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev769632.app969551.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev769632.app969551.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}
	/**
	 * serviceBinding is set as soon as bindService is requested and serviceBound once connected.
	 * onStart checks both to avoid a second bind, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Both default to white at alpha 0xDF until applyTheme replaces them. Active tints the
	 * buttons, and inactive tints shuffle and repeat when they are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * These flags decide which context-menu entries are offered and whether their actions run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareItem = true;

	/**
	 * Builds the share text for one item. A title comes first, followed by any artist, album and
	 * year in parentheses: title "Song", artist "A" and year "1999" give "Song (A, 1999)". Remote
	 * items get their URI appended after a space. Without a title only the URI is used. The result
	 * is always wrapped in the listening_to string, even for a null item.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = false;
				boolean haveAlbum = false;
				boolean haveYear = false;
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}
				if (year != null && year.length() > 0) {
					haveYear = true;
				}
				description = title;
				if (haveArtist || haveAlbum || haveYear) {
					description += " (";
					if (haveArtist) {
						description += artist;
						if (haveAlbum) {
							description += ", " + album;
						}
						if (haveYear) {
							description += ", " + year;
						}
					}
					else if (haveAlbum) {
						description += album;
						if (haveYear) {
							description += ", " + year;
						}
					}
					else if (haveYear) {
						description += year;
					}
					description += ")";
				}
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}
	
	/**
	 * Stores the request so the asynchronous callbacks know which sound type and track to set.
	 * Without storage permission it shows a rationale dialog or requests the permission directly,
	 * and onRequestPermissionsResult finishes the job. With permission already granted it maps the
	 * code to a RingtoneManager type, sets the sound at once and clears the pending pair. An
	 * unknown code just clears it.
	 */
	private void requestSetPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case Dialog.BUTTON_POSITIVE: {
									// Uses the stored pendingRequestCode, which equals requestCode
									// because it was assigned at the top of this method.
									ActivityCompat.requestPermissions(Audio529157.this,
											new String[] {
											android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
									}, pendingRequestCode);
									break;
								}
								case Dialog.BUTTON_NEGATIVE:
								default: {
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			}, requestCode);
			}
		}
		else {
			switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE: {
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case PERMISSIONS_REQUEST_SET_ALARM: {
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	private int displayRotation = -1;
	/**
	 * The track index from the launching intent's AutoPlayTrack extra, with -1 for none. It is
	 * consumed once, by refreshList or by onServiceConnected, whichever has both playlist and
	 * service first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxDiffMs as the
	 * maximum age. onCreate passes 0 when a track-info dialog was open and a day otherwise. The
	 * outcome comes back as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxDiffMs) {
		Intent intent = new Intent("com.mivorio.dev769632.app969551.Audio529157.PlaylistManager.action.LOAD", null,
				Audio529157.this, Audio529157_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDiffMs);
		startService(intent);
	}

	/**
	 * These fields hold the track-info dialog's text and are carried across recreation by
	 * onSaveInstanceState and onCreate. onPrepareDialog renders them each time the dialog is
	 * shown.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. While it is non-null, the progress dialog's
	 * preparation starts a fetch, and a recreated activity reloads with maximum age 0.
	 */
	AudioItem gettingTrackInfo;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	MetadataTask metadataTask;
	/**
	 * A stream URI for which the stream fetch is skipped; isNewHtml compares against it. It is
	 * volatile because it can be read from more than one thread.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * The two ids that showDialog, removeDialog, onCreateDialog and onPrepareDialog use for the
	 * managed dialogs.
	 */
	static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Views are looked up once and cached, and a failed lookup is retried on the next call. onStop
	 * clears titleView and seekBar but not the time views.
	 */
	private void setTimeCurrent(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}
	private void setTimeTotal(String text) {
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null) {
			this.timeTotalView.setText(text);
		}
	}

	/**
	 * statusText records the last text shown so other handlers can tell whether the no-track
	 * placeholder is up; it is also saved in the instance state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * Moves the activity playlist to the given index and, if the adapter has an item there and the
	 * service exists, pushes the playlist to the service without auto-play and sends a play intent
	 * with TRACK_INDEX. Without a service only the index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio529157.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev769632.app969551.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing titleView makes the next setTrackTitle look the view up again.
				titleView = null;
				// If the connection has dropped while the service object remains, the play intent
				// is also used to rebind, and onServiceConnected then refreshes the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * Most UI updates go through this gate: it is true only when the service holds the same
	 * playlist as the activity, and false when either is missing.
	 */
	private boolean isCurrentPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

	private static final String PLAYLIST_FILENAME = "Audio529157_playlist.json";
	/**
	 * The intent carries only the file name, so the playlist goes to the manager through its
	 * static slot, which must be filled before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev769632.app969551.Audio529157.PlaylistManager.action.SAVE", null,
				Audio529157.this, Audio529157_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio529157_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call, with this activity as click and context-menu
	 * listener, and otherwise swaps the playlist. It then restores the scroll row saved by
	 * savePrefs and handles any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio529157));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !samePlaylist). A paused track on this same playlist is therefore never replaced
				// by auto-play.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is consumed even when the service's state blocks playback, so it
				// is never retried later.
				autoPlayTrack = -1;
			}
			else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Rebuilds the control panel from the service. When the service plays this playlist the seek
	 * bar is enabled, sized to the duration, set to the current position (or 0 when the position
	 * is -1) and ticked by progressUpdater while playing. In every other case the panel is reset
	 * to 0:00 and the no-track placeholder.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only replaced when none is shown or the placeholder is up, so
					// an error message or blank title set by a broadcast survives.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setTimeCurrent(time);
					int duration = audioService.getDuration();
					setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only changes made by the user seek, so the broadcast and timer updates
						// calling setProgress do not feed back into the service; seeking also
						// requires this playlist to be current.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPause(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPause(false);
			setTimeCurrent("0:00");
			setTimeTotal("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Only redraws the two indicator icons from the stored modes; nothing is saved.
	 */
	private void updateModeIndicators() {
		setShuffleMode(getShuffleMode());
		setRepeatMode(getRepeatMode());
	}

	CacheSyncTask cacheSyncTask;
	/**
	 * A background pass that reconciles the cache service's records for this playlist with files
	 * on disk and with playback. It holds the activity, which its creator sets before execute. The
	 * task returns whether any record changed, and onPostExecute then redraws the list unless the
	 * task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio529157 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean listChanged = false;
			// Without both a playlist and a bound cache service the pass does nothing and reports
			// no change.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CachePreferences.isCachingEnabled();
				boolean allowDownload = CachePreferences.isDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in as the
					// playing one, so no row counts as current.
					AudioItem playingItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(playingItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record marked cached is kept only when caching is enabled and
								// its file exists; otherwise it is marked not downloaded. A record
								// with DOWNLOADED status but not marked cached is promoted when
								// the file exists and reset to NONE when it does not.
								if (cacheItem.cached) {
									// hasCachedFile is given the record's filePath and resolves it
									// through getCachePath before checking the disk.
									if (cachingEnabled && activity.hasCachedFile(cacheItem.filePath)) {
										
									}
									else {
										activity.audioCacheService.setDownloaded(uri, false);
										listChanged = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (cachingEnabled && activity.hasCachedFile(cacheItem.filePath)) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									listChanged = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
				    			// Queued downloads are submitted again when downloading is
				    			// allowed, but only for cacheable items that are not live streams.
				    			if (allowDownload && status == CacheItem.CacheStatus.QUEUED) {
				    				if (item.isCacheable() && !item.trackType.isLiveStream()) {
		    							activity.audioCacheService.queueDownload(item.uri);
				    				}
			    				}
			    				else if (status == CacheItem.CacheStatus.PLAYING
			    					||
			    					status == CacheItem.CacheStatus.STREAMING) {
			    					// PLAYING or STREAMING left on any row that is not the
			    					// service's current item is turned into STOPPED so stale
			    					// markers clear.
			    					if (!playlistMatch || !isCurrentItem) {
				    					activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
				    					listChanged = true;
			    					}
			    				}
							}
			    			// The current item's status follows the service: STREAMING or PLAYING
			    			// while it plays, PAUSED while paused. A stopped service leaves the
			    			// status as is.
			    			if (playlistMatch && isCurrentItem) {
			    				if (activity.audioService.isPlaying()) {
			    					if (activity.audioService.isStreaming()) {
				    					activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
			    					}
			    					else {
				    					activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
			    					}
									listChanged = true;
			    				}
			    				else if (activity.audioService.isPaused()) {
		    						activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									listChanged = true;
			    				}
			    			}
						}
					}
				}
				else {
					// Without a playback service only the disk reconciliation runs, and no
					// playback statuses are touched.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
			    			String uri = item.uri;
			    			if (activity.audioCacheService.isTracked(uri)) {
			    				CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
			    				if (cacheItem.cached) {
			    					if (cachingEnabled && activity.hasCachedFile(cacheItem.filePath)) {
			    						
									}
			    					else {
				    					activity.audioCacheService.setDownloaded(uri, false);
										listChanged = true;
			    					}
			    				}
			    				else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
			    					if (cachingEnabled && activity.hasCachedFile(cacheItem.filePath)) {
				    					activity.audioCacheService.setDownloaded(uri, true);
			    					}
			    					else {
				    					activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
			    					}
									listChanged = true;
			    				}
			    			}
			    		}
					}
				}
    		}
    		else if (activity.playlist != null) {
    			AudioCacheService service = activity.audioCacheService;
    		}
			return new Boolean(listChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is only redrawn when the pass changed something and the activity still has
			// its list view.
			Boolean listChanged = (Boolean) result;
			
			if (!isCancelled() && listChanged && activity.recyclerView != null) {
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		String eventName = getEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info (group 6) is offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony hardware, as reported by isCellular.
			if (ringtoneEnabled && isCellular()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The cache actions that onContextItemSelected handles: downloads for tracks that can
			// be cached, and pause, stop and rewind for the track the service is on.
			if (item != null && item.isCacheable()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
			// Pause, stop and rewind appear only for the service's current track on this same
			// playlist.
			if (isCurrentPlaylist() && playlist.isCurrentIndex(position)) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
			}
		}
	}
	
	/**
	 * Whether the options menu keeps the refresh item; it is set when the playlist can be expanded
	 * and is carried across recreation.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Fills the dialog fields from the item and an optional stream TrackInfo. The empty TrackInfo
	 * is detected by reference. A real one appends the stream's song title after a blank line and
	 * builds a status, listeners, peak, max and bitrate block. Artist, album and year are cleared
	 * so their sections are hidden.
	 */
	private void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
		if (trackInfo != null && trackInfo != TrackInfo.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? (item.title + newline + newline + trackInfo.getSongTitle()) : item.title;
			trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
				getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
				getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
				getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
				getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * The task state is cleared at once, but the dialog work is posted to the handler, which
	 * belongs to the thread that created the activity. This lets stream callbacks deliver results
	 * from another thread.
	 */
	private void showTrackInfoDialog(final AudioItem item, final TrackInfo trackInfo) {
		metadataTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio529157.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					Audio529157.this.showTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
		    		Audio529157.this.showDialog(TRACK_INFO_DIALOG);
					Audio529157.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Static entry point that hands a finished stream-info result to the activity.
	 */
	static void onTrackProcessed(Audio529157 activity, AudioItem item, TrackInfo trackInfo) {
		activity.showTrackInfoDialog(item, trackInfo);
	}

	/**
	 * Ends the progress state of a track-info fetch.
	 */
	static void clearTrackInfoLookup(Audio529157 activity) {
		activity.metadataTask = null;
		activity.gettingTrackInfo = null;
	}

	/**
	 * The info dialog opens at its top.
	 */
	static void resetTrackInfoScroll(Audio529157 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Drops the managed info dialog so the next showDialog builds it from the new fields.
	 */
	static void removeTrackInfoDialog(Audio529157 activity) {
		activity.removeDialog(TRACK_INFO_DIALOG);
	}

	/**
	 * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null value counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Blinking flashes the elapsed-time text while playback is paused.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			// The blinker is only stopped once the time view has been looked up, and the view is
			// forced visible so a stop mid-blink never leaves it hidden.
			if (timeCurrentView != null) {
				blinker.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that a ringtone is only set on a device
	 * with telephony. Each failure shows a toast, and success passes the item, folder and type to
	 * SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
			}
			else {
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				return;			
			}
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(type)), Toast.LENGTH_LONG).show();
					return;			
				}
				if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(Audio529157.this,
						SetRingtoneService.class)
				.putExtra("com.mivorio.dev769632.app969551.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.mivorio.dev769632.app969551.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
				.putExtra("com.mivorio.dev769632.app969551.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type)), Toast.LENGTH_LONG).show();
		}		
	}
	
	/**
	 * Maps the three RingtoneManager types to their display names and throws for any other value;
	 * the callers only pass those three.
	 */
	private String getSetTypeName(int type) {
		int typeStringId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			typeStringId = R.string.ringtone;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			typeStringId = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			typeStringId = R.string.alarm_sound;
			break;
		}
		default: {	
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return getString(typeStringId);
	}

	private boolean isCellular() {
		TelephonyManager telM = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as cellular, so only a device that reports
		// PHONE_TYPE_NONE loses the ringtone option.
		return telM == null || telM.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Created with the activity, so it posts to the thread that built it; the task callbacks use
	 * it to reach the UI.
	 */
	private final Handler handler = new Handler();

	private boolean blinkVisible = false;

	/**
	 * Each tick shows or hides the elapsed time and flips blinkVisible for the next tick; the tick
	 * rate is set inside Blinker.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Refreshes the seek bar and elapsed time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The runnable reposts itself only while the service is playing, so pausing or
			// stopping ends the chain. A position of -1 goes to the seek bar, which clamps it to
			// 0, and the text shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio529157.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the service is playing this
	 * activity's playlist, even if isPlaying is true for another list.
	 */
	private void updatePlayPause(boolean isPlaying) {
		boolean playing = isPlaying && isCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Dispatches control taps by view id. Play pushes this playlist to the service and plays its
	 * current index, or 0 without a playlist. Prev and next go through the service when it plays
	 * this list and otherwise only move the local index and redraw. Shuffle toggles, and repeat
	 * cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		Intent intent;
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				intent = new Intent(audioService.getPlayAction(), null,
					Audio529157.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev769632.app969551.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev769632.app969551.extra.PLAYER_TYPE", 0);
				startService(intent);
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(),
						null,
					Audio529157.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(),
						null,
					Audio529157.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isCurrentPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null,
					Audio529157.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
			    RecyclerView.Adapter adapterForUpdating = recyclerView.getAdapter();
			    if (adapterForUpdating != null) {
			        	adapterForUpdating.notifyDataSetChanged();
			    	}
			}
			else {
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null,
					Audio529157.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.Trigger.MANUAL);
			    RecyclerView.Adapter adapterForUpdating = recyclerView.getAdapter();
			    if (adapterForUpdating != null) {
			        	adapterForUpdating.notifyDataSetChanged();
			    	}
			}
			else {
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF: {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			}
			case ONE_TRACK: {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}
			case ALL_TRACKS: {
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
			}
		}
	}

	/**
	 * Saves the first fully visible row, with NO_POSITION becoming 0, in the activity's default
	 * preferences for refreshList to restore. The playlist's state name and current index are
	 * saved with it. Nothing is written when layoutManager is null.
	 */
	private void savePrefs() {
		int listIndex = 0;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_REQUEST_CODE: {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSetPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		default: {
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio529157_activity_title);
		View controlsView;
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's own root id in place instead of assigning a new
			// one.
			stub.setInflatedId(ViewStub.NO_ID);
			controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton view = (ImageButton) findViewById(R.id.prev);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = (ImageButton) findViewById(R.id.next);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = (ImageButton) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1) {
			themeId = AppInfo.getThemeId(this);
		}
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			wasShowingTrackInfo = showingTrackInfo;
			// Keys must match onSaveInstanceState exactly, including "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		if (!Audio529157_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio529157_track_types, R.array.Audio529157_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A pending or open info dialog forces maximum age 0; otherwise a saved list up to
				// a day old is acceptable.
				requestPlaylistLoad(showingTrackInfo || wasShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio529157/playlist_969551_769632_529157";
				Playlist.PlaylistExpander loaded = expander.loadTracks(this, R.array.Audio529157_track_files,
						R.array.Audio529157_track_titles,
						R.array.Audio529157_track_descriptions, R.array.Audio529157_track_types);
				// A fixed playlist gets automatic advance plus the stored modes, and the class
				// name ties it to this activity.
				loaded.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, both flags are recomputed; after
				// recreation the saved values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio529157_track_types, R.array.Audio529157_track_files);
			}
			if (Audio529157_PlaylistManager.isExpanding(this)) {
				showRefresh();
			}
		}
		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
		applyTheme(-1);
	}

	/**
	 * A color of -1 means the text color of the toolbar theme, and any other value is used as is.
	 * The inactive color is derived from the active one and equals it when no toolbar theme is
	 * found. Playback controls and texts take the active color. Shuffle and repeat take the
	 * inactive color here, and setShuffleMode and setRepeatMode recolor them.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int activeThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (activeThemeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, activeThemeId));
			}
		}
		else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int activeThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (activeThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, activeThemeId), activeColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog alertDialog = null;
		switch (id) {
		case TRACK_INFO_DIALOG: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			alertDialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		}
		case TRACK_INFO_PROGRESS_DIALOG: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						gettingTrackInfo = null;
						Audio529157.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
			});
			alertDialog = progressDialog;
			break;
		}
		default: {
			return super.onCreateDialog(id);
		}
		}
		return alertDialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefresh();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}	

	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		Intent intent;
		boolean foundId = false;
		switch (itemId) {
		case R.id.goto_current_track: {
			Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
			foundId = true;
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, Audio529157.this,
						audioService.getClass());
				startService(intent);
			}
			foundId = true;
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				foundId = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				foundId = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				foundId = true;
			}
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.refresh: {
			savePrefs();
			// savePrefs runs first so the scroll row survives the list being replaced by the
			// expanded one.
			expandPlaylist();
			String eventName = getEventName();
			String activityTitle = getActivityTitleForAnalytics();
			foundId = true;
			break;
		}
		case R.id.share: {
			// The share text prefers the service's now-playing text when a track is loaded and
			// adds the URI for remote items. Otherwise it describes the playlist's current item,
			// and as a last resort it names the app.
			String description = "";
			if (audioService != null && audioService.isTrackLoaded()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.uri;
				}
			}
			else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeTrack(playlist.getCurrentItem());
				}
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to, AppInfo.getName(this, themeId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(shareIntent);
			foundId = true;
			break;
		}
		default: {
			foundId = false;
			break;
		}
		}
		if (!foundId) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int handled = 0;
		final int position = item.getItemId();
		if (position != -1) {
			handled = 1;
			Intent intent = null;
			final int groupId = item.getGroupId();
			switch (groupId) {
			// Groups 1 to 3 first need write-settings access (API 23 and up), then storage
			// permission, and only then start SetRingtoneService.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSetPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
					}
					else {
						requestWriteSettings(PERMISSIONS_REQUEST_SET_RINGTONE, position);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSetPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
					}
					else {
						requestWriteSettings(PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSetPermission(PERMISSIONS_REQUEST_SET_ALARM, position);
					}
					else {
						requestWriteSettings(PERMISSIONS_REQUEST_SET_ALARM, position);
					}
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					AudioItem audioItem;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String description = describeTrack(audioItem);
							if (description.length() == 0) {
								description = getString(R.string.listening_to, AppInfo.getName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else {
							Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Download and play: builds a PendingIntent that starts AudioService on this position
			// with the playlist id, plus a nested PendingIntent that reloads the playlist file.
			// The cache service, or a DOWNLOAD intent with AUTOPLAY when it is unbound, fires it
			// once the download is done. Each PendingIntent gets its own request code so equal
			// intents are not merged.
			case 11: {
				if (playlist == null) {
					break;
				}
	    		AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null || !audioItem.isCacheable() || audioItem.trackType.isLiveStream()) {
					break;
				}
				int reqId = RequestCodeGenerator.next();
				PendingIntent openIntent = null;
				Playlist localPlaylist = playlist;
				String title = audioItem.title;
				Intent openServiceIntent = new Intent("com.mivorio.dev769632.app969551.audio.action.PLAY", null,
						this, AudioService.class)
					.putExtra("com.mivorio.dev769632.app969551.extra.TRACK_INDEX", position)
					.putExtra("com.mivorio.dev769632.app969551.extra.PLAYER_TYPE", 0);
				if (localPlaylist != null) {
					openServiceIntent.putExtra("com.mivorio.dev769632.app969551.extra.PLAYLIST_ID", localPlaylist.id);
				}
				openServiceIntent
					.putExtra("com.mivorio.dev769632.app969551.extra.PLAYLIST_MANAGER_PREFIX", Audio529157_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					openServiceIntent
						.putExtra("com.mivorio.dev769632.app969551.extra.TITLE", title);
				}
				Intent loadServiceIntent = Audio529157_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
				openServiceIntent
					.putExtra("com.mivorio.dev769632.app969551.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadServiceIntent, 0));
				openIntent = PendingIntent.getService(this, reqId, openServiceIntent, 0);
				if (openIntent != null) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, openIntent);
					}
					else {
						startService(new Intent("com.mivorio.dev769632.app969551.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class)
							.putExtra("com.mivorio.dev769632.app969551.extra.FROM_URI", audioItem.uri)
							.putExtra("com.mivorio.dev769632.app969551.extra.AUTOPLAY", true)
							.putExtra("com.mivorio.dev769632.app969551.extra.AUTOPLAY_INTENT", openIntent));
					}
					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
				else {
					Toast.makeText(this, getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
				}
				break;
			}
			// Only queues the download, with AUTOPLAY false; live streams and non-cacheable items
			// are skipped.
			case 12: {
				if (playlist == null) {
					break;
				}
	    		AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null || !audioItem.isCacheable() || audioItem.trackType.isLiveStream()) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.queueDownload(audioItem.uri);
				}
				else {
					startService(new Intent("com.mivorio.dev769632.app969551.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class)
					.putExtra("com.mivorio.dev769632.app969551.extra.FROM_URI",
					    audioItem.uri)
					    .putExtra("com.mivorio.dev769632.app969551.extra.AUTOPLAY",
					    false));
				}
				break;
			}
			case 13: {
				// Cancelling needs the bound cache service; without it nothing is sent.
				if (playlist == null || audioCacheService == null) {
					break;
				}
	    		AudioItem audioItem = playlist.getItem(position);
	    		if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
	    		}
				break;
			}
			case 14:
			case 15: {
				playTrack(position);
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the tapped row is the service's current track on this
			// playlist, and both turn auto-play off first.
			case 16: {
				if (audioService == null || playlist == null) {
					break;
				}
				if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
					break;
				}
				audioService.errorCount = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
				}
				break;
			}
			case 18: {
				// Rewind seeks to 0 for the service's current track. For any other row it only
				// resets the stored cache progress, which needs the cache service. The list is
				// redrawn only if something changed.
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String uri = playlist.getUri(position);
							audioCacheService.setProgress(uri, 0);
						}
						updated = true;
					}
					else if (audioCacheService != null) {
						String uri = playlist.getUri(position);
						audioCacheService.setProgress(uri, 0);
						updated = true;
					}
					if (updated) {
		    			RecyclerView.Adapter a = recyclerView.getAdapter();
		    			if (a != null) {
							a.notifyDataSetChanged();
			    		}
					}
				}
				break;
			}
			// Deletes the cached copy through the bound service or, when unbound, by a DELETE
			// intent.
			case 19: {
				if (playlist == null) {
					break;
				}
	    		AudioItem audioItem = playlist.getItem(position);
	    		if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(audioItem.uri);
					}
					else {
						startService(new Intent("com.mivorio.dev769632.app969551.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class)
            			.putExtra("com.mivorio.dev769632.app969551.extra.FROM_URI",
            			    audioItem.uri));
					}
	    		}
				break;
			}
			case 6: {
				if (playlist == null) {
					break;
				}
	    		AudioItem audioItem = playlist.getItem(position);
	    		if (audioItem != null) {
	    			audioItem.trackType.isLiveStream();
	    			// The fetch itself starts in onPrepareDialog for the progress dialog;
	    			// gettingTrackInfo tells it which item to read.
	    			gettingTrackInfo = audioItem;
	    			showDialog(TRACK_INFO_PROGRESS_DIALOG);
	    		}
				break;
			}
			default: {
				handled = 0;
				break;
			}
			}
		}
		if (handled == 0) {
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Only redraws the icon. SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL
	 * and any other mode restore the shuffle icon in the inactive tint.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode) {
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			switch (mode) {
			case SEQUENTIAL: {
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE: {
				ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, then redraws and saves
	 * it. Turning shuffle off only changes the mode and leaves the order as is. When both
	 * references are one object, it is shuffled once, and the second check then sees the same
	 * order and skips it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (needShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		setShuffleMode(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is reused, so rapid taps replace its text rather than stacking messages.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio529157.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted active, and OFF and
	 * any other mode inactive.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (mode) {
			case OFF: {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK: {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	/**
	 * Sets the mode on the service and the activity playlist, redraws the icon, saves REPEAT_MODE
	 * and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		setRepeatMode(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * When true, the first track plays once both the playlist and the service are ready; onCreate
	 * resets it to false.
	 */
	private boolean pendingAutoPlay;
	@Override
	protected void onPause() {
		super.onPause();
		savePrefs();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO_DIALOG: {
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View header = trackInfoView.findViewById(R.id.artist_heading);
				View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				horizontalLine = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.year_heading);
				horizontalLine = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				horizontalLine = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
				                public void run() {
									// Posting delays the scroll until the new text has been laid
									// out; an earlier scroll would be clamped to the old content
									// height.
									scrollView.scrollTo(0, trackInfoScrollY);
				                }
				            });
						}
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case TRACK_INFO_PROGRESS_DIALOG: {
			if (gettingTrackInfo != null) {
				final AudioItem item = gettingTrackInfo;
				// Live streams fetch stream details. A stream whose URI equals lastBadHtml skips
				// the fetch and shows only the basic info.
				if (item.trackType.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						gettingTrackInfo = item;
						TrackCallbacks.Listener listener = new TrackCallbacks.Listener() {
							@Override
							public void onTrackInfoLoaded(TrackInfo trackInfo) {
								showTrackInfoDialog(item, trackInfo);
							}
						};
						// The stream-info task is kept in metadataTask so cancelling the progress
						// dialog or destroying the activity can stop it.
						TrackCallbacks task = new TrackCallbacks(new Audio529157_StreamInfoCallback(this, item));
						metadataTask = task;
				        task.execute(new String[] { item.uri });
					}
					else {
						showTrackInfoDialog(item, TrackInfo.empty());
					}
				}
				else {
					gettingTrackInfo = item;
					// On tags loaded, the task state is cleared at once and the UI work is posted
					// to the handler. An empty title falls back to the item's own title, and the
					// stream block stays empty for files.
					MetadataTask.TagListener callbacks = new MetadataTask.TagListener() {
				        @Override
				        public void onTagsLoaded(final String title, final String artist, final String album, final String year) {
	                        metadataTask = null;
	                        gettingTrackInfo = null;
	                        if (handler != null) {
	                            handler.post(new Runnable() {
	                                @Override
	                                public void run() {
	                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
	                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
	                                    trackInfoArtist = artist;
	                                    trackInfoAlbum = album;
	                                    trackInfoYear = year;
	                                    trackInfoShoutcast = "";
	                                    trackInfoDescription = item.description;
	                                    trackInfoScrollY = 0;
	                                    showingTrackInfo = true;
	                                    showDialog(TRACK_INFO_DIALOG);
	                                }
	                            });
	                        }
				        }
					};
		    		if (item.isAsset()) {
		    			AssetTagReader assetTask = new AssetTagReader(callbacks);
		    			metadataTask = assetTask;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is prefixed: folder "music" and uri
							// "a.mp3" open "music/a.mp3". Without a folder the uri is used as is.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
							AssetFileDescriptor fd = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException exception) {
							exception.printStackTrace();
	                        metadataTask = null;
	                        gettingTrackInfo = null;
	                        if (handler != null) {
	                            handler.post(new Runnable() {
									@Override
		                            public void run() {
		                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
		                                showTrackInfo(item, TrackInfo.empty());
		                                trackInfoScrollY = 0;
		                                showingTrackInfo = true;
		                                showDialog(TRACK_INFO_DIALOG);
		                            }
		                        });
	                        }
						}
		    		}
		    		else {
						// Non-asset items are read by their URI in a RemoteTagReader.
						RemoteTagReader fileReadTask = new RemoteTagReader(callbacks);
						metadataTask = fileReadTask;
						fileReadTask.execute(new String[] { item.uri });
		    		}
				}
			}
			else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				});
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int itemId;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF: {
					itemId = R.id.repeat_mode_off;
					break;
				}
				case ONE_TRACK: {
					itemId = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					itemId = R.id.repeat_mode_all;
					break;
				}
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_SET_RINGTONE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case PERMISSIONS_REQUEST_SET_ALARM: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The same click listener handles both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog alert = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
		.create();
		alert.show();
	}

	/**
	 * True when showRefresh ran before the refresh item existed; onCreateOptionsMenu then starts
	 * the spinner, and the flag is carried across recreation.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	
	/**
	 * The spinner is the expanded action view of the refresh item. Without the item, the request
	 * is remembered in startProgressWhenReady instead.
	 */
	private void showRefresh() {
		boolean startProgress = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgress = false;
		}
		startProgressWhenReady = startProgress;
	}

	private void hideRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Audio529157_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	/**
	 * Seeds the manager's static playlist from an expander set up with path, modes and class name,
	 * then asks it to expand from the resource arrays and save afterwards. The spinner shows until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev769632.app969551.Audio529157.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio529157_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio529157/playlist_969551_769632_529157";
		expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio529157_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529157_track_files);
		intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529157_track_titles);
		intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529157_track_descriptions);
		intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529157_track_types);
		intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefresh();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mediaMode = PodcastPreferences.getMediaMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev769632.app969551.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev769632.app969551.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev769632.app969551.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev769632.app969551.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev769632.app969551.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev769632.app969551.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev769632.app969551.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev769632.app969551.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev769632.app969551.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev769632.app969551.Audio529157.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev769632.app969551.Audio529157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev769632.app969551.Audio529157.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev769632.app969551.Audio529157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev769632.app969551.Audio529157.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio529157_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefresh();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Whether the playlist is built by expansion through the manager rather than directly from
	 * resources. It controls loading in onCreate, onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int urlColor, int swatchColor) {
		if (urlColor != -1) {
			toolbarColor = urlColor;
		    LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
		    if (ll != null) {
		    	ll.setBackgroundColor(toolbarColor);
		    }
		}
		applyTheme(swatchColor);
	}

	@Override
	protected boolean isParentReachable() {
		return Audio529157.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio529157_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Set when a non-configuration instance is retained and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The permission flow's pending request code and track index; both are -1 while no request is
	 * open.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * API 23 and up ask Settings.System.canWrite; earlier versions always return true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}
	
	/**
	 * Stores the request, explains it in a dialog, and on OK opens the system write-settings
	 * screen for this package. onActivityResult then picks up the flow under
	 * WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE: {
	                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                Uri uri = Uri.parse("package:com.mivorio.dev769632.app969551");
	                intent.setData(uri);
	                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					break;
				}
				case Dialog.BUTTON_NEGATIVE:
				default: {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * True only when the cache service is bound, the path is non-empty, and the file that
	 * getCachePath resolves exists on disk.
	 */
	private boolean hasCachedFile(String uri) {
		boolean cached = false;
		if (audioCacheService != null) {
			if (uri != null && uri.length() > 0) {
	    		String filePath = audioCacheService.getCachePath(uri);
				final File file = new File(filePath);
	    		if (file.exists()) {
	    			cached = true;
	    		}
			}
		}
		return cached;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
