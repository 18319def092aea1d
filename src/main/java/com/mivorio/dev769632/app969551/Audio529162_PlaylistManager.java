/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by action strings built from getActionPrefix. Each request records its
 * progress through setStatus, which keeps the status in a field and also writes its name to
 * SharedPreferences, so the static getStatus and the is… helpers can read it from any
 * ContextWrapper. Requests hand results to each other through the static sharedPlaylist: a
 * successful load or expand stores its playlist there, and EXPAND and SAVE read it, so a load or
 * setSharedPlaylist must come first. Outcomes go out as local broadcasts with filename, playlist
 * id or status extras. CANCEL is caught in onStartCommand on the main thread, so it can flag the
 * running loader or expander instead of waiting in the queue.
 */
package com.mivorio.dev769632.app969551;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio529162_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue
     * drains. onHandleIntent and setSharedPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later request handled by this same
     * instance also sees it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it to report why a request failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio529162_PlaylistManager() {
        super("Audio529162_PlaylistManager");
    }

    /**
     * A max age of 0 accepts a cached playlist of any age. Without the extra, the default of
     * one day applies.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes this intent start this service, and the action matches the
        // LOAD check in onHandleIntent.
        Intent intent = new Intent(Audio529162_PlaylistManager.getActionPrefix() + "action.LOAD",
                null,
                context,
                Audio529162_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME", filename);
        // With 0, the test maxAgeMillis > 0 in loadPlaylist is false, so the STALE branch is never
        // taken for intents built here.
        intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file reads without exception, the loader is neither
     * cancelled nor removing, and the age check passes. Every other path returns null. Those paths
     * set STALE, NOT_FOUND or ERROR_LOADING, except cancel and remove, which leave LOADING for
     * onHandleIntent to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before reading so a CANCEL handled in onStartCommand can mark this
        // loader while loadFromFile runs.
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // now is taken before the file is read, so the age is measured against the moment
                // the request started.
                long now = System.currentTimeMillis();
                this.loader.loadFromFile(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isRemoving()) {
                    // Example: with a max age of 86,400,000 ms (one day), a playlist whose
                    // loadedAt is 90,000,000 ms before now is STALE. A negative age, where
                    // loadedAt is later than now, is also STALE.
                    long ageMillis = now - this.loader.loadedAt;
                    // A max age of zero or less accepts a playlist of any age.
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // sharedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught first to
                // report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the written status rather than the field, so callers with no service instance see the
     * outcome of the last request; UNKNOWN when nothing has been written. valueOf throws
     * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Must match the preferences name used in setStatus, or reads and writes go to different
        // files.
        String id = "com.mivorio.dev769632.app969551.Audio529162.PlaylistManager";
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(id, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                String name = sharedPrefs.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(name);
            }
        }
        return playlistStatus;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR"; senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev769632.app969551.Audio529162.PlaylistManager.";
    }

    /**
     * Provides the playlist that a later EXPAND or SAVE intent will work on, without a LOAD.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Success sets SAVING, then SAVED, and sends PLAYLIST_SAVED with the filename. A null
     * playlist, a null or empty filename, or an IOException from saveToFile all end in
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if ((playlist != null)
                && (filename != null) && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being written; onDestroy skips cancelling it
            // while the status is SAVING.
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.saveToFile(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Audio529162_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(intent);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the calling thread, so the status is stored before the next
     * step runs, such as a broadcast whose receiver calls getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        String id = "com.mivorio.dev769632.app969551.Audio529162.PlaylistManager";
        SharedPreferences sharedPrefs = this.getSharedPreferences(id, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("STATUS", status.name());
                sharedPrefsEditor.commit();

            }
        }
    }

    /**
     * Reports the current status by name, so callers set the failure status first. Filename and
     * playlist id are added only when non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio529162_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Like the two helpers below, this reads the stored status, so the answer reflects the last
     * setStatus call even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio529162_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio529162_PlaylistManager.getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio529162_PlaylistManager.getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every handler sends through this manager, and onCreate runs before any intent is
        // delivered.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a load that is still loading or reading, but not while the status is SAVING, so
        // a write is not abandoned partway. A running expansion is cancelled whatever the status.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
            if (this.loader.isLoading() || this.loader.isReading()) {
                this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isExpanding() || this.expander.isRemoving()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio529162_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the intent lacks this extra;
                // createLoadIntent always sets it to 0.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over the result. A CANCEL during loadPlaylist
                    // sets the loader's state to CANCELLED, and loadPlaylist then returns null
                    // with LOADING still set; this branch turns that into CANCELLED_LOADING. The
                    // expander test can also match an expander left from an earlier EXPAND on this
                    // instance.
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(Audio529162_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the input for later EXPAND and SAVE
                            // requests.
                            sharedPlaylist = playlist;
                            bcast.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME", filename);
                            bcast.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(bcast);
                        }
                    } else {
                        // A null result without cancellation carries the status loadPlaylist left,
                        // such as STALE or NOT_FOUND, in the STATUS extra.
                        Intent bcast = new Intent();
                        bcast.setAction(Audio529162_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.STATUS", this.status.name());
                        bcast.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME", filename);
                        this.broadcaster.sendBroadcast(bcast);
                    }
                }
            } else if ((Audio529162_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expands the playlist in sharedPlaylist using four string-array resources named
                // by the intent. With no shared playlist, it fails at once with ERROR_EXPANDING
                // and an ERROR broadcast with no ids.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = Audio529162_PlaylistManager.sharedPlaylist;
                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // A missing extra gives resource id 0, for which getStringArray throws
                    // Resources.NotFoundException, so the intent must supply all four ids.
                    int filesResId = intent.getIntExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL received earlier by this instance stops the expansion before any
                    // resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Stored in the field before expand runs, so onStartCommand or
                            // onDestroy can cancel it partway through.
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (this.expander != null) {
                                String[] urls = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander takes id, name and these fields from the source
                                // playlist and the track data from the four arrays.
                                this.expander.description = playlistToExpand.description;
                                this.expander.album = playlistToExpand.album;
                                this.expander.artist = playlistToExpand.artist;
                                this.expander.artworkUrl = playlistToExpand.artworkUrl;
                                expandedPlaylist = this.expander.expand(urls, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // As with loading, a cancelled expander wins over any result it produced.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent bcast = new Intent();
                                bcast.setAction(Audio529162_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the source in sharedPlaylist, so
                                // a later SAVE writes the expanded version.
                                sharedPlaylist = expandedPlaylist;
                                bcast.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.broadcaster.sendBroadcast(bcast);
                            }
                            // Runs after the EXPANDED broadcast and moves the status on to SAVING,
                            // then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ((Audio529162_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // Writes whatever sharedPlaylist holds now; if nothing was loaded, expanded or
                // set, savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = Audio529162_PlaylistManager.sharedPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlistToSave, filename);
            } else if ((Audio529162_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Nothing to do here: cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach
        // the loader or expander that onHandleIntent is using on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio529162_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service means intents still queued behind the current one are not
                // handled, and onDestroy runs its own cancel checks.
                this.stopSelf();
            }
        }

        // CANCEL is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
