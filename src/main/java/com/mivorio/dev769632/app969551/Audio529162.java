/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a bound AudioCacheService for downloads and cache status. onCreate either
 * builds the playlist at once from resource arrays or asks the playlist manager service to load or
 * expand it, and the result comes back by local broadcast to PlaylistManagerReceiver. onStart
 * binds both services and registers the receivers, and onStop undoes all of it. When the player
 * service connects, the activity's playlist is reconciled with the service's, so both can share
 * one instance and one current index. Player broadcasts then keep the title, seek bar, times and
 * play/pause buttons in step, and PlaylistCacheTask reconciles each track's cache entry with the
 * files on disk and the player state.
 */
package com.mivorio.dev769632.app969551;

import android.Manifest;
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
import android.content.res.AssetManager;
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
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for the list, so refreshPlaylistView passes this three times when it
 * builds the adapter.
 */
public class Audio529162 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The one file name the playlist manager uses for this screen's playlist, in load, expand and
     * save requests and in the load intent packed into download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio529162_playlist.json";
    /**
     * On each cache-service connection the service is switched to this file before the older
     * per-screen cache file is merged into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Appended in getEventName, so the event name works out to "audio" + "_event" = "audio_event".
     */
    private static final String EVENT_ACTION_SUFFIX = "_event";

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo.
     */
    int themeId = -1;
    /**
     * Set only in onServiceConnected and cleared on disconnect or in onStop, so it says whether
     * audioService was handed over by a live connection.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called, so onStart does not bind a second time while a
     * connection is still pending, and onStop unbinds even if no connection ever arrived.
     */
    private boolean bindRequested = false;
    /**
     * Flipped by each blinkTicker tick to alternate the current-time label between visible and
     * invisible while playback is paused.
     */
    private boolean blinkState = false;
    private int displayRotation = -1;
    /**
     * These flags gate the context-menu entries and their handlers. Nothing in this class changes
     * them after they are set here.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Set from the toolbar swatch and painted onto the music-controls bar, so the bar matches the
     * toolbar.
     */
    private int toolbarColor;
    /**
     * The default is kept until applyThemeColors finds a text color.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Color for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
     * it from primaryColor as the toolbar theme's inactive color.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * The list's playlist. It can be swapped for the service's instance on connection, or for the
     * manager's shared playlist after a load or expand, so do not keep other references to an
     * earlier value.
     */
    private Playlist playlist;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing. It is
     * saved in the instance state and compared with the no_track string to decide whether the
     * title may be overwritten.
     */
    private String statusText;
    private boolean cacheBound;
    /**
     * Only cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheMonitor;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * These receivers are non-null only between onStart, which registers them, and onStop, which
     * unregisters and clears them. The null checks in onStart stop a double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private static boolean defaultEnabled = true;
    /**
     * One checker shared by all instances and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * View references are looked up lazily and cached. titleView and seekBar are cleared in
     * onStop, and titleView also in playTrackAt, so the next use looks them up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * At most one sync task runs at a time: startCacheSync cancels the previous one and onStop
     * cancels and clears it.
     */
    private PlaylistCacheTask cacheSyncTask;
    /**
     * A track index to play as soon as a service and playlist are both ready, taken from the
     * launching intent's "AutoPlayTrack" extra. -1 means none. It is reset to -1 once acted on, so
     * it fires at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track-info dialog (id 2) is meant to be open. Its OK button and cancel clear
     * it, and it is saved across recreation so the dialog can be rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * When set and no explicit track is pending, the first track (index 0) is played once the
     * service is ready. It is consumed in the same places as autoPlayTrack.
     */
    private boolean autoPlayPending;

    /**
     * The refresh menu item, held only while needRefreshAction keeps it in the menu.
     * progressStarted remembers that a refresh was asked to show progress before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean progressStarted;
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the manager must expand, and not one
     * that can be built directly in onCreate.
     */
    private boolean playlistExpandable;

    private boolean retainingInstance;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private MediaMode streamMode = MediaMode.STREAM;

    /**
     * Built with no Looper argument, so it posts to the thread that constructs the activity. The
     * lookup callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Created on first use and then reused by showToast.
     */
    private Toast toast = null;

    /**
     * Carry the chosen sound type (1 ringtone, 2 notification, 3 alarm) and list position across
     * the permission dialogs, the settings screen and the permission result. -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The inflated body of the track-info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The running track-info lookup, if any. It is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    MetadataTask pendingInfoTask;
    /**
     * The track whose info is being fetched. It is set before showDialog(3) and read in
     * onPrepareDialog, which starts the lookup.
     */
    AudioItem pendingItem;
    /**
     * The last page URI whose lookup failed, so isNewHtml can skip it next time. Declared
     * volatile, so a write on any thread is seen by later reads on others.
     */
    volatile String lastBadHtml;
    /**
     * The text the info dialog shows. An empty or null value hides that section, except for the
     * title, which falls back to a "no title" string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, saved on recreation and re-applied after the description
     * is laid out.
     */
    int trackInfoScrollY;

    /**
     * Connection to the player service. It is bound from onStart with the START action, or from
     * playTrackAt if nothing is bound yet.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // service.get() can yield null, so every later use of audioService in this
            // class checks for null first.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            // Marks the binding live before the UI refresh below, which reads the service state.
            serviceBound = true;

            // Refreshes the controls first, so they reflect the service before the playlists are
            // reconciled.
            updatePlaybackUi();

            // A paused service playing this screen's playlist makes the current time blink, as the
            // Paused broadcast would.
            if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
            {
                if (blinkTicker != null)
                    blinkTicker.start();
            }

            // A non-empty service playlist that isSamePlaylist ours replaces our instance, so the
            // activity and the service share one current index and state. An empty service is
            // given our playlist. A different, non-empty service playlist is left as it is, and
            // ours stays local.
            if (playlist != null && audioService != null)
            {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0)
                {
                    // Use the service's copy of this playlist
                    if (playlist.isSamePlaylist(current))
                    {
                        // From here the activity and the service hold the same object, so index
                        // and state changes made by either one are seen by both.
                        playlist = current;
                        // Clearing errorCount and autoplay here, and again after setPlaylist
                        // below, makes sure a playlist handover starts no playback by itself. Only
                        // the autoplay block further down starts a track.
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(current);
                    }
                }
                else
                {
                    // An idle service (no playlist, or an empty one) is handed this screen's
                    // playlist so the controls can act on it at once.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent beats the generic pending flag. Both are
                // cleared, so reconnecting later does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Repeat and shuffle icons are redrawn from the stored preferences, which may differ
            // from what the service held.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder's service.get() result is used with no null check before switchFile
            // below.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // switchFile runs before mergeAndDelete, so the cache service is already on
            // CACHE_FILENAME when the older per-screen file is merged into it and removed.
            audioCacheService.switchFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete("Audio529162_cache.dat");
            // The sync task reads audioCacheService, which only becomes available here, so any
            // sync started earlier did nothing.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Acts only while the service plays this screen's playlist (isCurrentPlaylist). Broadcasts
     * about any other playlist are ignored, so this screen's controls never show another list's
     * progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isCurrentPlaylist())
            {
                if ("com.mivorio.dev769632.app969551.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev769632.app969551.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a State constant, because Enum.valueOf
                    // throws for null or unknown names.
                    switch (AudioService.State.valueOf(state))
                    {
                        // Preparing shows the pause button, stops any blink and zeroes the
                        // position, so a newly chosen track starts its display at 0:00.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlink();

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            break;
                        }

                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before it is reset.
                        case Stopped:
                        {
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            stopBlink();

                            // The title is cleared unless it already holds the no_track text. For
                            // example, "Song A" becomes "", but the no_track text stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;
                        }

                        // Paused shows the play button and blinks the current time until the next
                        // Preparing, Stopped or Playing state calls stopBlink.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (blinkTicker != null)
                                blinkTicker.start();

                            break;
                        }

                        // Playing rereads duration, position and title from the service, and
                        // updatePlaybackUi schedules the one-second progress updates.
                        case Playing:
                        {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlink();

                            break;
                        }
                    }

                    // Each state change redraws every row, so the highlighting of the current
                    // track follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev769632.app969551.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position is in the same units as the seek-bar maximum, which
                        // updatePlaybackUi takes from getDuration. A missing extra gives 0.
                        int pos = intent.getIntExtra("com.mivorio.dev769632.app969551.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                }
                else if ("com.mivorio.dev769632.app969551.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string. A non-empty text is
                    // blanked while the service is stopped, unless the title already reads
                    // no_track.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        // Don't show the text while stopped unless there really is no track
                        if (audioService != null)
                        {
                            AudioService.State state = audioService.getState();
                            if (state == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev769632.app969551.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev769632.app969551.broadcast.ERROR".equals(action))
                {
                    // A message with no text leaves the title unchanged.
                    String message = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev769632.app969551.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev769632.app969551.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev769632.app969551.Audio529162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // && binds tighter than ||, so this is false when there is no service, or when the
                // service's playlist is non-null and not the same as ours. A service with a null
                // playlist counts as current, and audioService is then known to be non-null at the
                // setPlaylist call below.
                boolean incomingIsCurrent = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    incomingIsCurrent = false;

                // The modes are read before the field is replaced, so the incoming playlist takes
                // the user's stored shuffle and repeat choices and not the ones saved with the
                // file.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();

                // The manager hands its result over through a static shared slot and not through
                // the intent. A null result leaves the screen as it was.
                Playlist loaded = Audio529162_PlaylistManager.getSharedPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    // adoptPlaylist moves the service's current track and state onto the new
                    // object. It also gives the object to the service, unless the service plays a
                    // different playlist.
                    adoptPlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // A freshly loaded playlist is saved back at once. The expand path relies on
                    // SAVE_AFTER_EXPANDING, which startPlaylistExpand sets.
                    savePlaylist();

                    if (incomingIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // A new playlist object needs its cache status worked out again, which is only
                    // possible while the cache service is bound.
                    if (cacheBound)
                        startCacheSync();

                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.State.Paused)
                        {
                            if (blinkTicker != null)
                                blinkTicker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev769632.app969551.Audio529162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A saved playlist that could not be loaded, for example one older than the
                // requested maximum age, is rebuilt by expanding the resource arrays.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev769632.app969551.Audio529162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean incomingIsCurrent = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    incomingIsCurrent = false;

                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();

                Playlist expanded = Audio529162_PlaylistManager.getSharedPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    adoptPlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (incomingIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    if (cacheBound)
                        startCacheSync();
                }
                // The refresh spinner is stopped even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev769632.app969551.Audio529162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev769632.app969551.Audio529162.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Enum.valueOf throws for a name that is not a PlaylistStatus constant. Of the
                // error cases, only a failed expansion changes the UI, by stopping the refresh
                // spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Raw AsyncTask that reads the activity's fields on its worker thread. The activity field must
     * be set before execute, as startCacheSync does.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio529162 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // True once any cache entry was changed, so onPostExecute redraws the list only when
            // something changed.
            boolean result = false;

            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            if (playlist != null && cacheService != null)
            {
                // When the first flag is off, no cached file counts as present, so every entry is
                // reset. The second flag only decides whether queued entries are sent to download.
                boolean allowNetwork = CachePreferences.isCachingEnabled();
                boolean allowMobileNetwork = CachePreferences.isDownloadEnabled();

                // With a player service, the loop also writes each track's play status. Without
                // one, only the files on disk are checked.
                if (activity.audioService != null)
                {
                    // When this playlist is not the service's, currentItem is AudioItem.empty(),
                    // which the loop compares each track against.
                    boolean playlistIsCurrent = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // Checking isCancelled between items lets cancel(true) from startCacheSync or
                    // onStop end a long pass early.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Untracked URIs skip the file checks but can still receive a play
                            // status in the block below.
                            if (cacheService.isTracked(fromUri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);

                                if (cacheItem.cached)
                                {
                                    // A cached entry loses its downloaded mark if caching is off
                                    // or its file is gone. For example, a deleted file makes
                                    // isCachedFileAvailable return false, so setDownloaded(uri,
                                    // false) runs.
                                    if (!(allowNetwork && activity.isCachedFileAvailable(cacheItem.filePath)))
                                    {
                                        cacheService.setDownloaded(fromUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // Check cache status for downloaded files
                                    if (allowNetwork && activity.isCachedFileAvailable(cacheItem.filePath))
                                        cacheService.setDownloaded(fromUri, true);
                                    else
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    result = true;
                                }

                                // The status comes from the cacheItem fetched before the updates
                                // above.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (allowMobileNetwork && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    // Queued entries are only resumed for items that can be cached
                                    // and are not live streams.
                                    if (item.isCacheable() && !item.trackType.isLiveStream())
                                        cacheService.queueDownload(item.uri);
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playlistIsCurrent || !isCurrentItem))
                                {
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }

                            // The service's current track gets its status from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other state continue leaves it unchanged and does not set result.
                            if (playlistIsCurrent && isCurrentItem)
                            {
                                CacheItem.CacheStatus status;
                                if (activity.audioService.isPlaying())
                                {
                                    status = activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }
                                cacheService.setStatus(fromUri, status);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;

                            if (cacheService.isTracked(fromUri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);

                                // A cached entry whose file is present needs no change, so
                                // continue skips setting result.
                                if (cacheItem.cached)
                                {
                                    if (allowNetwork && activity.isCachedFileAvailable(cacheItem.filePath))
                                        continue;
                                    cacheService.setDownloaded(fromUri, false);
                                }
                                else
                                {
                                    // Check cache status for downloaded files
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;
                                    if (allowNetwork && activity.isCachedFileAvailable(cacheItem.filePath))
                                        cacheService.setDownloaded(fromUri, true);
                                    else
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Unboxes the flag from doInBackground. A cancelled task leaves the list alone, even
            // if it changed entries before it stopped.
            Boolean didSomething = (Boolean)result;

            if (!isCancelled() && didSomething)
            {
                RecyclerView recyclerView = activity.recyclerView;
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Runs the cache-sync task over the screen's playlist, in place of one still running.
     */
    private void startCacheSync()
    {
        // cancel(true) interrupts the old worker, whose loop also stops on isCancelled, so two
        // passes never overlap their writes for long.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new PlaylistCacheTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise the name
     * goes through getCachePath and the file's existence is checked.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * The menu group id carries the action (6 track info, 1 ringtone, 2 notification sound, 3
     * alarm, 4 share, 11-19 the cache actions), and the item id carries the list position. The ringtone entry needs
     * telephony. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            // A null item at a valid position gets the generic header and no track-info entry, but
            // the other actions are still offered.
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices with no phone radio, which hasTelephony
            // reports.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

            // The cache actions that onContextItemSelected handles: downloads for tracks that can
            // be cached, and pause, stop and rewind for the track the service is on.
            if (item != null && item.isCacheable())
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            // Pause, stop and rewind are only offered for the row the service is on, and only when
            // the service plays this playlist.
            if (isCurrentPlaylist() && playlist.isCurrentIndex(position))
            {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items from the track menu carry a list position as their id, so an id of -1 is handed to
        // the superclass.
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info stores the item and opens the progress dialog (id 3). onPrepareDialog starts
        // the lookup for pendingItem.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                    selected.trackType.isLiveStream();
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // The sound actions need two grants in turn: writing system settings (Android M and
            // later), then external storage. Either step can end in a dialog, and the request code
            // 1, 2 or 3 names the sound type through every step until setAsSound.
            case 1:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        ensureStoragePermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;
            }

            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        ensureStoragePermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;
            }

            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        ensureStoragePermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;
            }

            case 4:
            {
                if (shareAllowed)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            // describeItem wraps its text in the listening_to string, and the
                            // app-name fallback is used if that comes back empty.
                            String text = describeItem(selected);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getName(this, themeId));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Nothing is started when the item or the playlist was missing. The toast
                    // above explains why.
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            }

            case 11:
            {
                // Download the track and play it once it is cached
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator.next().
                        // With flags 0, a second getService call with an equal intent and the same
                        // code would return the first PendingIntent along with its old extras,
                        // such as TRACK_INDEX and TITLE.
                        int requestCode = RequestCodeGenerator.next();
                        // The playlist is copied to a local variable so the id put in the intent
                        // belongs to the playlist the item came from.
                        Playlist current = playlist;
                        String title = selected.title;

                        // Besides the track index, the play intent carries the player type, the
                        // playlist id, the manager's action prefix and, if present, the title.
                        Intent playIntent = new Intent("com.mivorio.dev769632.app969551.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev769632.app969551.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev769632.app969551.extra.PLAYER_TYPE", 0);
                        if (current != null)
                            playIntent.putExtra("com.mivorio.dev769632.app969551.extra.PLAYLIST_ID", current.id);
                        playIntent.putExtra("com.mivorio.dev769632.app969551.extra.PLAYLIST_MANAGER_PREFIX", Audio529162_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev769632.app969551.extra.TITLE", title);

                        // The load intent is wrapped in a PendingIntent with its own fresh request
                        // code, so it is not merged with any other PendingIntent made here.
                        Intent loadIntent = Audio529162_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev769632.app969551.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With no PendingIntent, the download is not started.
                        if (service == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Both paths ask for the download with autoplay and hand over the same
                        // PendingIntent. The bound service is called directly, and otherwise the
                        // cache service is started with a DOWNLOAD intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selected.uri, false, true, service);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev769632.app969551.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev769632.app969551.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev769632.app969551.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev769632.app969551.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Download only: it is queued with no autoplay intent, through the bound service or,
            // if not bound, a DOWNLOAD intent with AUTOPLAY false.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(selected.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev769632.app969551.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev769632.app969551.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev769632.app969551.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case 13:
            {
                // Cancelling needs the bound cache service. There is no intent fallback here.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                        audioCacheService.cancelDownload(selected.uri);
                }
                break;
            }

            case 14:
            case 15:
            {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16:
            {
                // Acts only when the chosen row is the service's current track in the service's
                // playlist. Other rows are ignored because the service has nothing of theirs to
                // pause.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 17:
            {
                // Same guard as pause. The stop action string comes from the service, so the
                // intent targets the service's own class.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 18:
            {
                // Rewind the track to its start
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // For the current track, both the player and the stored cache progress go back
                    // to 0. For any other track only the stored progress is reset, which needs the
                    // cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    // Redraws rows only when a progress value was actually reset.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19:
            {
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        // Deleting the cached copy goes through the bound service or, if not
                        // bound, a DELETE intent naming the URI.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(selected.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev769632.app969551.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev769632.app969551.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            // Group ids not handled above, including those of other menus, go to the superclass.
            // Every case that breaks out of the switch reports the item handled.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private boolean hasTelephony()
    {
        // Assumes telephony when there is no TelephonyManager. Only PHONE_TYPE_NONE gives false.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }
        return result;
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being
        // removed, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();

        getActivityTitleForAnalytics();
    }

    private void playTrackAt(int trackIndex)
    {
        // The index is set first, so the playlist handed to the service already points at the
        // chosen track. It stays set even if no service is available.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a position the adapter does not know gives null and
        // nothing plays.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                // The service gets this exact playlist and the index in the intent. Clearing
                // errorCount and autoplay first means only this explicit request starts playback.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev769632.app969551.extra.TRACK_INDEX", trackIndex);

                startService(playIntent);

                // Clearing titleView forces updatePlaybackUi to take the title from the service
                // again, because its refresh condition tests titleView == null.
                titleView = null;

                // If the service is not yet bound, the play intent doubles as the bind intent.
                // onServiceConnected then refreshes the controls.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updatePlaybackUi();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio529162_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 means none was found, and the controls bar keeps its background.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor)
    {
        // With no text color given, the toolbar theme's text color is used. If the theme attribute
        // is missing, primaryColor keeps its previous value, which starts as the default.
        if (textColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                primaryColor = textColor;
            }
        }
        else
        {
            primaryColor = textColor;
        }

        // tintColor equals primaryColor unless the toolbar theme gives an inactive variant of it.
        tintColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // The indicators get the inactive tint here. updateShuffleIndicator and
        // updateRepeatIndicator recolor them with primaryColor when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio529162_activity_title);

        // On first creation music_controls is a ViewStub. With an inflated id of View.NO_ID,
        // the inflated root keeps the id from its own layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);

            // A null result from inflate hides the stub, so no empty controls area is left.
            View stubView = musicControlsStub.inflate();
            if (stubView == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // The play and pause buttons are kept as fields because updatePlayPauseButtons swaps their
        // visibility. The others are only wired up.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The layout must contain the recycler. The calls below would throw on a missing view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId is only filled when it is still -1, so a value set before onCreate is kept.
        if (themeId == -1)
        {
            themeId = AppInfo.getThemeId(this);
        }

        // gettingTrackInfo is true when the info dialog was open or a lookup was pending. Either
        // one makes the playlist load below accept only a fresh file (age 0).
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The bundle keys must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once so the bar is not blank before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is missing, which means no track should autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is sent, and its
        // broadcast will deliver the playlist. Only a fresh start recomputes whether the playlist
        // is expandable.
        if (Audio529162_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio529162_track_types, R.array.Audio529162_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show "working" icon if task is running
            if (Audio529162_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio529162_track_types, R.array.Audio529162_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Saved playlists up to one day old (86,400,000 ms) are accepted. A missing or
                // older file leads to PLAYLIST_NOT_LOADED and then an expansion.
                long age = DateUtils.DAY_IN_MILLIS;

                if (showingTrackInfo || gettingTrackInfo)
                    age = 0;
                startPlaylistLoad(age);
            }
            else
            {
                // A playlist that needs no expansion is built in place from the resource arrays,
                // with the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio529162/playlist_969551_769632_529162";
                Playlist.PlaylistExpander loaded = expander.loadTracks(this, R.array.Audio529162_track_files, R.array.Audio529162_track_titles, R.array.Audio529162_track_descriptions, R.array.Audio529162_track_types);
                loaded.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();

                playlist = loaded.build();

                // audioService is still null in onCreate, because binding starts in onStart, so no
                // autoplay happens here. onServiceConnected handles it.
                refreshPlaylistView();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyThemeColors take the text color from the toolbar theme until a
        // swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its icon, or removed when hidden.
        if (shareVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is only kept for expandable playlists. A progress request made before
        // the menu existed (progressStarted) is shown now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // The radio item matching the stored shuffle mode is checked: SEQUENTIAL checks
                // "off" and anything else checks "on".
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the "off" item. ALL_TRACKS checks "all" and ONE_TRACK checks
                // "single".
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                // The share text is built from the service's now-playing text, plus the URI of a
                // remote track, when a track is loaded. Otherwise it comes from describeItem for
                // the playlist's current track. For example, a remote "Song" gives
                // "listening_to(Song) <uri>", with the placeholder filled in as the string
                // resource defines.
                String currentStatus = "";

                if (audioService != null && audioService.isTrackLoaded())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        currentStatus = getString(R.string.listening_to, nowPlayingText);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (currentStatus.length() > 0)
                            currentStatus += " ";
                        currentStatus += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    currentStatus = describeItem(currentItem);
                }

                // With nothing to describe, the app name is shared.
                if (currentStatus.length() == 0)
                {
                    currentStatus = getString(R.string.listening_to, AppInfo.getName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, currentStatus);
                startActivity(sendIntent);

                break;
            }

            // Shuffle items set handled to false, so the superclass also sees them and its answer
            // decides the return value.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat changes need a playlist. Without one, the item is passed to the
                // superclass.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.refresh:
            {
                // The scroll position and track are saved before the expansion replaces the
                // playlist.
                savePlaybackState();
                startPlaylistExpand();

                getEventName();

                getActivityTitleForAnalytics();
                break;
            }

            default:
                handled = false;
                break;
        }

        // Anything not fully handled here is offered to the superclass.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                handled = true;
        }

        return handled;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            // Play resends the playlist and asks for its current index, or index 0 when there is
            // no playlist. Nothing happens while the service is not bound.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev769632.app969551.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev769632.app969551.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service plays this playlist, next and previous go to the service.
                // Otherwise only the local index moves and the rows are redrawn, with no playback.
                if (isCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }

                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next)
            {
                if (isCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }

                if (playlist != null)
                {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                boolean shuffleOff = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                if (shuffleOff)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored. One Toast object is reused, so quick repeated
        // changes update a single toast.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener is used for OK and Cancel, and callers switch on the button id.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void savePlaybackState()
    {
        // Saves the first fully visible list position and the playlist state
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example in an empty list,
            // and is stored as 0.
            if (index == RecyclerView.NO_POSITION)
               index = 0;

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // The player state is stored by enum name, together with the current
                        // index, under private per-activity preferences.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // moves on.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a change made in preferences elsewhere applies when the user
        // returns.
        streamMode = PodcastPreferences.getMediaMode(this);

        // The first bind uses the START action, and the connection callback then reconciles the
        // playlists.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev769632.app969551.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev769632.app969551.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service binding is repeated on every start until it connects. onStop unbinds
        // it.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // All three receivers use LocalBroadcastManager, so they only hear broadcasts sent inside
        // this process.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev769632.app969551.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev769632.app969551.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev769632.app969551.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev769632.app969551.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev769632.app969551.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev769632.app969551.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev769632.app969551.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev769632.app969551.Audio529162.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev769632.app969551.Audio529162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev769632.app969551.Audio529162.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev769632.app969551.Audio529162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev769632.app969551.Audio529162.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Shows the best known state until the service connects.
        updatePlaybackUi();
    }

    private boolean canWriteSettings()
    {
        // Before Android M, writing system settings needs no runtime grant, so true is returned.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    private void ensureStoragePermission(int requestCode, int trackIndex)
    {
        // The code and index are stored first, so the dialog path and onRequestPermissionsResult
        // can find the track later. They are cleared once the action runs or is declined.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // With storage already granted, the sound is set at once. Codes other than 1-3 do nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int button)
                            {
                                switch (button)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Requests with the stored code, so
                                        // onRequestPermissionsResult maps it back to a sound type.
                                        ActivityCompat.requestPermissions(Audio529162.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    }
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Stored here because the settings screen returns through onActivityResult with code 50,
        // which carries no track.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system screen where the user allows this app to write
                                // settings, for this package.
                                permIntent.setData(Uri.parse("package:com.mivorio.dev769632.app969551"));
                                startActivityForResult(permIntent, 50);
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                // Code 50 is the settings screen. If the grant is now present, the stored request
                // goes on to the storage step. If not, it is dropped.
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm. An empty grant array,
                // which a cancelled request produces, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, so a later request starts from nothing.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setAsSound(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage. Otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            String errorMessage = null;
            if (playlist != null)
            {
                AudioItem item = null;
                // An index outside the playlist leaves item null and shows the selected-item
                // error.
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    if (!item.trackType.isLiveStream())
                    {
                        // A ringtone needs telephony, but notification and alarm sounds do not.
                        // For example, type TYPE_ALARM on a device with no phone radio still
                        // starts the service.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            // SetRingtoneService gets the item, the playlist's folder and the
                            // sound type, and reports back through the RINGTONE_SET or ERROR
                            // broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev769632.app969551.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev769632.app969551.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev769632.app969551.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        }
                    }
                    else
                    {
                        String typeName = getSoundTypeName(type);
                        errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
                    }
                }
                else
                {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                }
            }
            else
            {
                errorMessage = getString(R.string.error_no_playlist);
            }

            if (errorMessage != null)
            {
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type)
    {
        // Callers pass only the three RingtoneManager types. Any other value throws
        // IllegalArgumentException.
        int typeNameKey = R.string.ringtone;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                typeNameKey = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameKey = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeNameKey = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeNameKey);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, and appends the URI for
     * remote items. An item with no title uses its URI. For example, title "Song", no artist,
     * album "LP" and year "1999" give "Song (LP, 1999)". The result is always wrapped in
     * listening_to.
     */
    private String describeItem(AudioItem item)
    {
        String currentStatus = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                // Item has a title
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    currentStatus = item.title + " (";
                    if (hasArtist)
                    {
                        currentStatus += artist;
                        if (hasAlbum)
                            currentStatus += ", " + album;
                        if (hasYear)
                            currentStatus += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        currentStatus += album;
                        if (hasYear)
                            currentStatus += ", " + year;
                    }
                    else if (hasYear)
                    {
                        currentStatus += year;
                    }

                    currentStatus += ")";
                }
                else
                {
                    currentStatus = item.title;
                }

                if (item.isRemote())
                {
                    if (currentStatus.length() > 0)
                        currentStatus += " ";
                    currentStatus += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                    currentStatus = item.uri;
            }
        }

        return getString(R.string.listening_to, currentStatus);
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once, with this activity for all three listener roles. Later
        // calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529162));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the row saved by savePlaybackState, or to the top when none was
            // saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    // Autoplay only starts when the service is stopped, or paused on another
                    // playlist, so a track already playing or paused from this list is not
                    // interrupted. The request is consumed either way.
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent))
                    {
                        // Start playing
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent))
                    {
                        // Start playing
                        playTrackAt(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Carries the service's current track and player state over to a newly loaded or expanded
     * playlist, then hands that playlist to the service. Callers assign the playlist field before
     * calling, so the field and incoming are the same object here. If the service holds a
     * different playlist (isSamePlaylist is false), it returns early, and the service keeps its own
     * playlist.
     */
    private void adoptPlaylist(Playlist incoming)
    {
        if (audioService != null && incoming != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.sync();
                // A service playlist that matches ours needs no index carried over, only the state
                // below. A different playlist returns early and is not given to the service.
                if (!current.matches(playlist))
                {
                    if (!current.isSamePlaylist(incoming))
                        return;

                    // Find the track to make current, if possible
                    int trackIndex = current.getCurrentIndex();
                    // The service's own index is kept if it still names the track the service is
                    // on. Otherwise the new playlist is searched for that item, then for its URI.
                    // For example, a track at index 4 in the old list but at 2 in the new one
                    // gives 2.
                    if (trackIndex == -1 || !AudioItem.same(current.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Does current track exist in new playlist?
                            trackIndex = incoming.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = incoming.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index not found (-1) leaves the new playlist's current index unchanged.
                    if (incoming.isValidIndex(trackIndex))
                    {
                        incoming.setCurrentIndex(trackIndex);
                    }
                }

                // The incoming playlist takes the service's player state, so the rows show the
                // same playing or paused mark.
                incoming.state = audioService.getState();
            }

            audioService.setPlaylist(incoming);
            audioService.errorCount = 0;
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only while playing this screen's playlist, and exactly one of the two
        // buttons is visible.
        boolean showPause = playing && isCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updatePlaybackUi()
    {
        // The seek bar is looked up on every call, because onStop clears the field. Without it,
        // nothing else is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            boolean playlistIsCurrent = audioService != null && isCurrentPlaylist();
            if (playlistIsCurrent)
            {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded())
                {
                    // The seek bar's range is the track duration, so positions from the service
                    // and from POSITION_CHANGED map straight onto it.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced from the service only when it was never shown, when no
                    // text is known, or when it reads no_track. Other text, such as an error
                    // message, stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String timeString = "0:00";
                    // A position or duration of -1 means unknown and shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);

                    int duration = audioService.getDuration();
                    timeString = "0:00";
                    if (duration != -1)
                        timeString = TimeFormatter.format(duration);
                    setTotalTime(timeString);

                    // Update progress
                    if (audioService.isPlaying())
                    {
                        // The progress loop starts only while playing, and progressRunnable keeps
                        // it going itself.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. Only drags by the user seek, and only
                // while the service still plays this playlist, though the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // When this playlist is not the service's, the bar is disabled and every control
                // is reset to the idle look.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads the service position once a second and posts itself again only while the service is
     * playing, so it stops when playback stops.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private void setTotalTime(String time)
    {
        // The view is looked up lazily, because these setters can run before the controls are
        // inflated or after onStop.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so the text is kept for instance
        // state and for the checks in updatePlaybackUi.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void stopBlink()
    {
        // Only acts once currentTimeView is cached. It stops the ticker and leaves the time label
        // visible.
        if (blinkTicker != null)
        {
            if (currentTimeView != null)
            {
                blinkTicker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible. It is started when the
     * service is paused and stopped by stopBlink.
     */
    private Blinker blinkTicker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * True whenever the service holds a playlist that isSamePlaylist ours, in any player state, playing
     * or not.
     */
    private boolean isCurrentPlaylist()
    {
        boolean result = false;
        if (audioService != null)
        {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                result = true;
        }
        return result;
    }

    private static String getEventName()
    {
        // Lowercasing "Audio" and adding the suffix gives "audio_event".
        return "Audio".toLowerCase() + EVENT_ACTION_SUFFIX;
    }

    private void startPlaylistLoad(long ageMillis)
    {
        // Asks the manager to load the saved playlist file, unless it is older than ageMillis. The
        // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev769632.app969551.Audio529162.PlaylistManager.action.LOAD", null, this, Audio529162_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);

        startService(intent);
    }

    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.mivorio.dev769632.app969551.Audio529162.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio529162_PlaylistManager.class);

        // The template carries the path, advance mode, stored modes and class name. It goes into
        // the static shared slot before the service starts, so the manager can find it with the
        // resource array ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio529162/playlist_969551_769632_529162";
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Playlist template = expander.build();
        Audio529162_PlaylistManager.setSharedPlaylist(template);

        intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529162_track_files);
        intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529162_track_titles);
        intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529162_track_descriptions);
        intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529162_track_types);
        intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows progress on the refresh item, or remembers to do so once the menu is created.
        showRefreshAction();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and track every time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, which would
        // write the same file.
        if (playlistExpandable && !Audio529162_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The sync task holds the activity and its bound service, so it is stopped before the
        // bindings go away.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested also covers a bind that never connected, so each bindService call is
        // matched by one unbindService.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these references makes the next use look the views up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev769632.app969551.Audio529162.PlaylistManager.action.SAVE", null, this, Audio529162_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes into the manager's shared slot before the save request starts.
        Audio529162_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running info lookup before the activity goes away.
        if (pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // The flag is cleared as well, so onCreateOptionsMenu does not start the spinner again.
        progressStarted = false;
    }

    private void showRefreshAction()
    {
        // Without the menu item yet, progressStarted records the request, and onCreateOptionsMenu
        // expands the item later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        }
        else
            progressStarted = true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change. onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status expands again, and
        // a SAVED one reloads the file with a one-day maximum age.
        if (playlistExpandable)
        {
            AdManager.onRestart();
            PlaylistStatus status = Audio529162_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 1000 ms × 60 × 60 × 24 = 86,400,000 ms, the same as DateUtils.DAY_IN_MILLIS in
                // onCreate.
                long ageMillis = 1000L * 60L * 60L * 24L; // 1 Day
                startPlaylistLoad(ageMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is only written when a lookup is in progress. onCreate treats its
        // presence as a lookup to resume.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is only read while the info dialog is shown and its view exists.
        // Otherwise the last stored value is written.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let the recreated activity rebuild the refresh item and resume its progress
        // display.
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the dialog in either way clears showingTrackInfo, so it
                                // is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and drops the dialog, so the
                // next request builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Each optional section (artist, album, year, trackInfoShoutcast, description)
                // shows its heading, line and text only when its value is non-empty, and is hidden
                // otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted, so it runs after the text is laid out.
                                // Scrolling before layout would use the old content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case 3:
            {
                AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams ask for the status page by the item's URI, unless that URI
                    // failed last time (isNewHtml). A failed lookup records the URI in lastBadHtml
                    // and still shows the dialog with empty info.
                    if (item.trackType.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            final ITrackCallbacks callback = new ITrackCallbacks()
                            {
                                @Override
                                public void onTrackLoaded(final AudioItem audioItem, final TrackInfo trackInfo)
                                {
                                    showTrackInfo(item, trackInfo);
                                }

                                @Override
                                public void onError(final AudioItem audioItem)
                                {
                                    // Remember the page that failed so it isn't requested again
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, TrackInfo.empty());
                                }
                            };
                            TrackCallbacks task = new TrackCallbacks(callback);
                            pendingInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        final ITrackCallbacks callback = new ITrackCallbacks()
                        {
                            @Override
                            public void onTrackLoaded(final AudioItem audioItem, final TrackInfo trackInfo)
                            {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onError(final AudioItem audioItem)
                            {
                                pendingInfoTask = null;

                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(3);
                                            if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                                                trackInfoTitle = item.title;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset tracks are read from the APK. The playlist folder is put in front
                        // of the URI, so folder "music" and URI "a.mp3" give "music/a.mp3". A
                        // failed open drops the lookup and closes the progress dialog.
                        if (item.isAsset())
                        {
                            AssetTagReader task = new AssetTagReader(new Audio529162_TagCallback(this, item));
                            pendingInfoTask = task;
                            try
                            {
                                String fromUri = item.uri;

                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    fromUri = folder + "/" + fromUri;

                                AssetManager assetManager = getAssets();
                                AssetFileDescriptor assetFileDescriptor = assetManager.openFd(fromUri);

                                task.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Other tracks are read from their URI by a remote tag reader. Both
                            // readers report through Audio529162_TagCallback.
                            RemoteTagReader task = new RemoteTagReader(new Audio529162_TagCallback(this, item));
                            pendingInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // With no pending item, the progress dialog is closed. The removal is posted,
                    // so it runs after onPrepareDialog has returned.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    static void onTrackProcessed(Audio529162 owner, AudioItem item, TrackInfo trackInfo)
    {
        // Static entry that hands a finished lookup to showTrackInfo on the given activity.
        owner.showTrackInfo(item, trackInfo);
    }

    /**
     * Ends the progress state of a track-info lookup.
     */
    static void clearTrackInfoLookup(Audio529162 owner)
    {
        owner.pendingInfoTask = null;
        owner.pendingItem = null;
    }

    /**
     * The info dialog opens at its top.
     */
    static void resetTrackInfoScroll(Audio529162 owner)
    {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Drops the managed info dialog so the next showDialog builds it from the new fields.
     */
    static void removeTrackInfoDialog(Audio529162 owner)
    {
        owner.removeDialog(2);
    }

    private boolean isNewHtml(String html)
    {
        // Null is never new. Any URI other than the last failed one is new.
        return html != null && !html.equals(lastBadHtml);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            // The local playlist is reshuffled each time SHUFFLE is chosen. SEQUENTIAL only
            // changes the mode.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist current = null;
        if (audioService != null)
        {
            current = audioService.getPlaylist();
        }
        if (current != null)
        {
            current.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service holds this very instance, it was already shuffled above.
                // hasSameOrder decides whether the service's copy is shuffled again.
                boolean needsShuffle = playlist != null ? !current.hasSameOrder(playlist) : true;
                if (needsShuffle)
                    current.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // The mode is stored by enum name under "PLAYLIST_MODE", which getShuffleMode
                // reads first.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev769632.app969551.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences preferences = getPrefs();
        // valueOf throws for a stored name that is not a ShuffleMode. Because getString returns
        // the default when the key is missing, the fallbacks below only run when there are no
        // preferences.
        if (preferences != null)
            playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (playlistMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            // The service gets the new mode through its setter. The local playlist and the stored
            // "REPEAT_MODE" preference are then updated too.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();
        // Preferences win, with OFF as the default for a missing key. The playlist and service
        // fallbacks apply only when there are no preferences.
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            // Shuffle on keeps the current drawable in primaryColor. Off, or any other mode, shows
            // the shuffle icon in tintColor.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            // Off uses the plain repeat icon in tintColor. ONE_TRACK switches to the repeat-one
            // icon, and ALL_TRACKS to the plain icon, both ending in primaryColor.
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showTrackInfo(final AudioItem original, final TrackInfo info)
    {
        // The lookup fields are cleared at once, on the calling thread. The dialog work is posted
        // to the handler's thread.
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);
                    // TrackInfo.empty() is compared by identity, so only the shared empty instance
                    // counts as no info.
                    if (info != null && info != TrackInfo.empty())
                    {
                        String lineBreak = System.getProperty("line.separator");
                        // A live song title goes under the track title after a blank line. For
                        // example, "Radio" and "Song" give "Radio", two line breaks, then "Song".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = original.title + lineBreak + lineBreak + info.getSongTitle();
                        else
                            trackInfoTitle = original.title;
                        // Builds the status block from the info: online when status is non-zero,
                        // then current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = original.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so their sections are hidden. The
                    // description comes from the playlist item, and the dialog opens scrolled to
                    // the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = original.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(original.uri);
                }
            });
        }
    }
}
