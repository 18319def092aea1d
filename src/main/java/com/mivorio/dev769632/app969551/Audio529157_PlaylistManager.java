/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued request at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: load goes to loadPlaylist, expand runs inline, and save goes to savePlaylist. Each step
 * records progress through setStatus, which writes both a volatile field and private shared
 * preferences, so static helpers such as readStatus can query the state from other components. A
 * successful load or expansion is kept in a static field that later expand and save requests read
 * back. A cancel intent is handled at once in onStartCommand on the main thread, flagging the
 * running loader or expander so the worker notices and reports a cancelled status.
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

public class Audio529157_PlaylistManager extends IntentService
{
   /**
    * Every request action and every broadcast action built below begins with this string, so
    * getActionPrefix lets a receiver match all of them. For example, ACTION_LOAD is this prefix
    * followed by "action.LOAD".
    */
   private final static String ACTION_BASE = "com.mivorio.dev769632.app969551.Audio529157.PlaylistManager.";
   private final static String NOTIFICATION_ACTION_BASE = "com.mivorio.dev769632.app969551.Audio529157.PlaylistManager.broadcast.";

   private final static String PACKAGE_NAME = "com.mivorio.dev769632.app969551";
   private final static String ACTION_LOAD   = PACKAGE_NAME + ".Audio529157.PlaylistManager.action.LOAD";
   private final static String ACTION_EXPAND = PACKAGE_NAME + ".Audio529157.PlaylistManager.action.EXPAND";
   private final static String ACTION_SAVE   = PACKAGE_NAME + ".Audio529157.PlaylistManager.action.SAVE";
   private final static String ACTION_CANCEL = PACKAGE_NAME + ".Audio529157.PlaylistManager.action.CANCEL";

   /**
    * Unlike the action strings, the extra keys omit the "Audio529157" segment, so they do not
    * begin with ACTION_BASE.
    */
   public  final static String PLAYLIST_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
   public  final static String EXTRA_STATUS                     = PLAYLIST_PREFIX + "extra.STATUS";
   public  final static String EXTRA_FILENAME                   = PLAYLIST_PREFIX + "extra.FILENAME";
   public  final static String EXTRA_MAX_AGE_MILLISECS          = PLAYLIST_PREFIX + "extra.MAX_AGE_MILLISECS";
   public  final static String EXTRA_PLAYLIST_ID                = PLAYLIST_PREFIX + "extra.PLAYLIST_ID";
   public  final static String EXTRA_FILES_RES_ID               = PLAYLIST_PREFIX + "extra.FILES_RES_ID";
   public  final static String EXTRA_TITLES_RES_ID              = PLAYLIST_PREFIX + "extra.TITLES_RES_ID";
   public  final static String EXTRA_DESCRIPTIONS_RES_ID        = PLAYLIST_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   public  final static String EXTRA_TRACK_TYPES_RES_ID         = PLAYLIST_PREFIX + "extra.TRACK_TYPES_RES_ID";
   public  final static String EXTRA_SAVE_AFTER_EXPANDING       = PLAYLIST_PREFIX + "extra.SAVE_AFTER_EXPANDING";
   public  final static String ACTION_PLAYLIST_LOADED           = NOTIFICATION_ACTION_BASE + "PLAYLIST_LOADED";
   public  final static String ACTION_PLAYLIST_EXPANDED         = NOTIFICATION_ACTION_BASE + "PLAYLIST_EXPANDED";
   public  final static String ACTION_PLAYLIST_NOT_LOADED       = NOTIFICATION_ACTION_BASE + "PLAYLIST_NOT_LOADED";
   public  final static String ACTION_PLAYLIST_SAVED            = NOTIFICATION_ACTION_BASE + "PLAYLIST_SAVED";
   public  final static String ACTION_PLAYLIST_ERROR            = NOTIFICATION_ACTION_BASE + "ERROR";

   /**
    * Name of the private preferences file. Under PREF_STATUS it holds the name() of the last
    * PlaylistStatus passed to setStatus.
    */
   private final static String PLAYLIST_PREFERENCES = PACKAGE_NAME + ".Audio529157.PlaylistManager";
   private final static String PREF_STATUS = "STATUS";

   /**
    * Shared by every instance of the service. A successful load or expansion replaces it, and the
    * expand and save requests read it.
    */
   private static Playlist currentPlaylist;

   private LocalBroadcastManager broadcastManager;
   /**
    * These are volatile because onStartCommand runs on the main thread and flags them for
    * cancellation while onHandleIntent is still using them on the worker thread.
    */
   private volatile Playlist.PlaylistFile playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;

   /**
    * This in-memory copy of the stored status feeds the EXTRA_STATUS of broadcasts and the check
    * in onDestroy.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Only onStartCommand sets this, and no code here clears it again.
    */
   private volatile boolean cancelled;

   public Audio529157_PlaylistManager()
   {
      super("Audio529157_PlaylistManager");
   }

   public static String getActionPrefix()
   {
      return ACTION_BASE;
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, because that check requires
    * maxAgeMillis > 0. Without the extra, onHandleIntent would fall back to one day.
    */
   static Intent createLoadIntent(final Context context, final String filename)
   {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audio529157_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
      return intent;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Returns UNKNOWN when the key has never been written. Otherwise the stored name is turned back
    * into the enum constant that setStatus saved.
    */
   static PlaylistStatus readStatus(final ContextWrapper context)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);

      if ((prefs != null) && prefs.contains(PREF_STATUS))
      {
         result = Enum.valueOf(PlaylistStatus.class, prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return result;
   }

   static boolean isExpanding(final ContextWrapper context)
   {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }

   /**
    * This and the neighbouring helpers read the persisted status, so they work from any component
    * without a reference to the running service.
    */
   static boolean isLoadingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // The broadcast manager must exist before any request is handled, and onCreate runs before
      // both onStartCommand and onHandleIntent.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // A cancel request is handled here at once, without waiting in the intent queue
      if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;

         if (playlistLoader != null)
         {
            // The loader has no cancel method here, so its state is set directly. The worker
            // thread sees the change through isCancelled after loadFromFile returns.
            playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
         }

         if (playlistExpander != null)
         {
            playlistExpander.cancel();
         }
         stopSelf();
      }
      // Even for a cancel, calling super still queues the intent, and onHandleIntent then ignores
      // it.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(final Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A missing or empty filename is reported as ERROR_LOADING together with an error
            // broadcast.
            if ((filename != null) && !"".equals(filename))
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
               // Cancellation is checked after loadPlaylist returns. A playlist that loaded in
               // full is therefore still reported as cancelled, and currentPlaylist keeps its old
               // value.
               if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                             || ((playlistExpander != null) && playlistExpander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     final Intent loadedIntent = new Intent();
                     loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     loadedIntent.putExtra(EXTRA_FILENAME, filename);
                     loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(loadedIntent);
                  }
               }
               else
               {
                  // The status sent here is the one loadPlaylist set, such as STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  final Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                  notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(notLoadedIntent);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy keeps the value that is checked and the value that is expanded the
            // same.
            final Playlist playlist = currentPlaylist;

            if (playlist != null)
            {
               final Resources resources;
               // Each id defaults to 0, which is not a valid resource id, so getStringArray would
               // throw. Callers must supply all four ids.
               final int permittedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int permittedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int permittedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int permittedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String localPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
               // The save runs only when the flag is true and the filename is not "". A null
               // filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
               final boolean saveAfterExpanding = (!"".equals(localPlaylistFilename)
                                                   && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

               Playlist expandedPlaylist = null;

               // A cancel that arrived before expansion starts exits early and never creates an
               // expander.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else if (playlist != null)
               {
                  resources = getResources();
                  if (resources != null)
                  {
                     // The new expander is stored in the field before expand runs, so a cancel
                     // arriving on the main thread during expansion can reach it.
                     playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                     if (playlistExpander != null)
                     {
                        final String[] permittedFiles = resources.getStringArray(permittedFilesResId);
                        final String[] permittedTitles = resources.getStringArray(permittedTitlesResId);
                        final String[] permittedDescriptions = resources.getStringArray(permittedDescriptionsResId);
                        final String[] permittedTrackTypes = resources.getStringArray(permittedTrackTypesResId);

                        playlistExpander.owner = playlist.ownerId;
                        playlistExpander.ownerPassword = playlist.ownerPw;
                        playlistExpander.published = playlist.isPublished;
                        playlistExpander.comment = playlist.comment;
                        expandedPlaylist = playlistExpander.expand(permittedFiles,
                                                                   permittedTitles,
                                                                   permittedDescriptions,
                                                                   permittedTrackTypes).toPlaylist();
                     }
                  }
               }

               // Cancellation takes priority over any result, so a finished expansion that was
               // flagged as cancelled is dropped.
               if ((playlistExpander != null) && playlistExpander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told about the new playlist before currentPlaylist is replaced
                  // and before the broadcast goes out.
                  AudioService.onPlaylistExpanded(expandedPlaylist);

                  if (expandedPlaylist != null)
                  {
                     final Intent expandedIntent = new Intent();
                     expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expandedPlaylist;
                     expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcastManager.sendBroadcast(expandedIntent);
                  }
                  // The save runs inside the same request, so the status moves on from EXPANDED to
                  // SAVING and then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(expandedPlaylist, localPlaylistFilename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlist.id);
               }
            }
            else
            {
               // This case is reached when no playlist has been loaded or expanded yet, so the
               // error broadcast carries no id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // The save writes whatever playlist the last successful load or expansion left in the
            // static field.
            savePlaylist(Audio529157_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Do nothing here - cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public void onDestroy()
   {
      // A running loader is flagged only when the status is not SAVING, which leaves a write in
      // progress alone.
      if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                     && (playlistLoader.isLoading() || playlistLoader.isReading()))
      {
         playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
      }

      if ((playlistExpander != null)
          && (playlistExpander.isExpanding() || playlistExpander.isRemoving()))
      {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   /**
    * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
    * or is removing. In those cases the status, not the return value, tells the caller why.
    * Example: with maxAgeMillis of 86,400,000 (one day) and loadedAt two days before startTime,
    * ageMs is 172,800,000, which exceeds the limit, so the status becomes STALE. A loadedAt later
    * than startTime gives a negative age and is also STALE, while a maxAgeMillis of 0 accepts any
    * age.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      long startTime;
      Playlist playlist = null;

      playlistLoader = new Playlist.PlaylistFile();

      if (playlistLoader != null)
      {
         try
         {
            // The time is taken before reading, so the time spent reading the file does not count
            // toward the playlist's age.
            startTime = System.currentTimeMillis();
            playlistLoader.loadFromFile(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.isRemoving())
            {
               // A playlist older than the allowed age (or dated in the future) is stale
               long ageMs = (startTime - playlistLoader.loadedAt);
               if ((maxAgeMillis > 0) && ((ageMs < 0) || (ageMs > maxAgeMillis)))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = playlistLoader.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService learns of the loaded playlist before onHandleIntent sends its
                  // broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * commit writes synchronously, so a readStatus call from another component right afterwards
    * sees the new value.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;

      final SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
      if (prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString(PREF_STATUS, status.name());
            editor.commit();
         }
      }
   }

   /**
    * EXTRA_STATUS comes from the current status field, so callers set the status before
    * broadcasting. Filename and id are added only when they are not null.
    */
   private void broadcastError(final String filename, final String playlistId)
   {
      final Intent errorIntent = new Intent();
      errorIntent.setAction(ACTION_PLAYLIST_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         errorIntent.putExtra(EXTRA_FILENAME, filename);
      }

      if (playlistId != null)
      {
         errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      broadcastManager.sendBroadcast(errorIntent);
   }

   /**
    * The loader field is replaced with a writer for this playlist, so both the cancel path in
    * onStartCommand and the check in onDestroy act on this save.
    */
   private void savePlaylist(final Playlist playlist, final String filename)
   {
      if ((playlist != null) && (filename != null) && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         playlistLoader = new Playlist.PlaylistFile(playlist);
         if (playlistLoader != null)
         {
            try
            {
               playlistLoader.saveToFile(this, filename);
               setStatus(PlaylistStatus.SAVED);

               // Send a broadcast notification that the playlist was saved
               final Intent savedIntent = new Intent();
               savedIntent.setAction(ACTION_PLAYLIST_SAVED);
               savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               savedIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(savedIntent);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
      else
      {
         // A null playlist, a null filename or an empty filename ends as ERROR_SAVING with an
         // error broadcast, and nothing is written.
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
}
