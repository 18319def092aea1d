/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeping one
 * current playlist in a static field shared with the static helpers. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static is* queries can
 * read the last status from any context. Outcomes go out as local broadcasts (loaded, not loaded,
 * expanded, saved, error) carrying the filename, playlist id or status name. EXPAND and SAVE work
 * on whatever currentPlaylist holds, so they need a prior successful LOAD or EXPAND, or a call to
 * setCurrentPlaylist. CANCEL is handled on the main thread in onStartCommand, which flags the
 * running loader or expander.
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

public class Audio529155_PlaylistManager extends IntentService
{
  /**
   * This is static, so it outlives a single service instance. LOAD, EXPAND and setCurrentPlaylist
   * replace it.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Only CANCEL sets this, and nothing here clears it. The worker thread reads it, which is why it
   * is volatile.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistFile playlistFile;
  /**
   * This mirrors the persisted STATUS value. Broadcasts copy its name, and onDestroy checks it.
   */
  private volatile PlaylistStatus status;

  public Audio529155_PlaylistManager()
  {
    super("Audio529155_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Builds the LOAD intent to pass to startService.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev769632.app969551.Audio529155.PlaylistManager.action.LOAD", null, context, Audio529155_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the staleness check. Without this extra, onHandleIntent defaults to
    // one day.
    intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
   * or is removing. In that last case no status is set, so the status stays LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
  {
    this.playlistFile = new Playlist.PlaylistFile();
    Playlist.PlaylistFile loader = this.playlistFile;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before the read, so the time spent reading does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.playlistFile.loadFromFile(this, fileName);
        if (!this.playlistFile.isCancelled() && !this.playlistFile.isRemoving())
        {
          long age = now - this.playlistFile.loadedAt;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.playlistFile.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
   * the stored string is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev769632.app969551.Audio529155.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      currentStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return currentStatus;
  }

  /**
   * Every action and broadcast name used by this service begins with this string.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev769632.app969551.Audio529155.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips the write and goes straight to ERROR_SAVING
   * with an error broadcast. An IOException ends the same way after the stack trace is printed.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      if (this.playlistFile == null)
        return;
      try
      {
        this.playlistFile.saveToFile(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev769632.app969551.Audio529155.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev769632.app969551.Audio529155.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the current status, so callers set the failure status before
   * calling this.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev769632.app969551.Audio529155.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    boolean result = false;
    if (getStatus(context) == PlaylistStatus.EXPANDING)
      result = true;
    return result;
  }

  /**
   * Both this and isSavingOrExpanding read the persisted status, so they reflect the last step of
   * any instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    boolean result = true;
    PlaylistStatus currentStatus = getStatus(context);
    if ((currentStatus != PlaylistStatus.LOADING) && (currentStatus != PlaylistStatus.EXPANDING))
      result = false;
    return result;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    boolean result = true;
    PlaylistStatus currentStatus = getStatus(context);
    if ((currentStatus != PlaylistStatus.SAVING) && (currentStatus != PlaylistStatus.EXPANDING))
      result = false;
    return result;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; only a load or read is marked cancelled.
    if (this.status != PlaylistStatus.SAVING)
      if ((this.playlistFile != null) && ((this.playlistFile.isLoading()) || (this.playlistFile.isReading())))
        this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isExpanding()) || (this.playlistExpander.isRemoving())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivorio.dev769632.app969551.Audio529155.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME");
        // Without the extra, the maximum age is one day. createLoadIntent passes 0 instead.
        long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName))) {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
          // Any of three cancel signals turns the outcome into CANCELLED_LOADING, including an
          // expander left cancelled by an earlier EXPAND on this instance.
          if (!this.cancelled && ((this.playlistFile == null) || !this.playlistFile.isCancelled()) && ((this.playlistExpander == null) || !this.playlistExpander.isCancelled())) {
            if (playlist != null) {
              if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev769632.app969551.Audio529155.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            // The load returned nothing without being cancelled. The STATUS extra tells why, for
            // example STALE or NOT_FOUND.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev769632.app969551.Audio529155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Reached when the filename is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.mivorio.dev769632.app969551.Audio529155.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A snapshot of the static playlist, so a concurrent setCurrentPlaylist does not change
        // what is expanded.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null) {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          // Each id defaults to 0 when absent, and getStringArray rejects 0 with
          // Resources.NotFoundException, so callers supply all four.
          int filesResId = intent.getIntExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME");
          // A null filename passes this check. savePlaylist then rejects it and reports
          // ERROR_SAVING.
          if (!"".equals(fileName)
              && intent.getBooleanExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else if (sourcePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander copies the source's id, name and metadata, so the expanded playlist
              // keeps the same id.
              this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (this.playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = this.playlistExpander;
                expander.artist = sourcePlaylist.artist;
                expander.imageUrl = sourcePlaylist.imageUrl;
                expander.album = sourcePlaylist.album;
                expander.genre = sourcePlaylist.genre;
                // The four resource arrays are passed together; expand builds the tracks from
                // them.
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
              } else {
                expandedPlaylist = null;
              }
            } else {
              expandedPlaylist = null;
            }
          } else {
            expandedPlaylist = null;
          }
          // The expander can be cancelled from the main thread while expand runs, so this is
          // checked after the build.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          // The order is: status EXPANDED, then AudioService is notified, then the static playlist
          // is replaced, then the broadcast goes out, and then an optional save moves the status
          // through SAVING to SAVED or ERROR_SAVING.
          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev769632.app969551.Audio529155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // Reached when no current playlist exists.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev769632.app969551.Audio529155.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static field holds; a null playlist ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev769632.app969551.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancellation is handled in onStartCommand
      "com.mivorio.dev769632.app969551.Audio529155.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL reaches a job already running
   * on the worker. The CANCEL intent is still passed to super, and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev769632.app969551.Audio529155.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.playlistFile != null)
          this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        if (this.playlistExpander != null)
          this.playlistExpander.cancel();
        // stopSelf() with no start id stops the service, which runs onDestroy.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
