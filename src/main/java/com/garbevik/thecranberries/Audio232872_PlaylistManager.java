/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a file through a
 * PlaylistStore, EXPAND rebuilds the loaded playlist from string-array resources through a
 * PlaylistExpander, and SAVE writes the loaded playlist back. The current playlist sits in the
 * static loadedPlaylist, which expand reads as its template and which load and expand replace.
 * Each step records its outcome with setStatus, in both the field and shared preferences, and then
 * sends a broadcast. CANCEL is acted on in onStartCommand, which sets the flag and cancels the
 * store and expander so the running handler sees it in its checks.
 */
package com.garbevik.thecranberries;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the current playlist and
 * records its progress in shared preferences.
 * @see android.app.IntentService
 */
public class Audio232872_PlaylistManager extends IntentService {

  /**
   * The status lives in shared preferences so the static isLoadingOrExpanding, isExpanding and
   * isSavingOrExpanding checks can read it from any component without a running service.
   */
  private static final String PREFS_NAME = "com.garbevik.thecranberries.Audio232872.PlaylistManager";
  /**
   * Key whose value is a PlaylistStatus constant name, written by setStatus and parsed by
   * readStatus.
   */
  private static final String PK_STATUS = "STATUS";

  /**
   * Actions sent to this service; onHandleIntent handles the first three one at a time, and
   * onStartCommand handles CANCEL.
   */
  private static final String ACTION_LOAD = "com.garbevik.thecranberries.Audio232872.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.garbevik.thecranberries.Audio232872.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.garbevik.thecranberries.Audio232872.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.garbevik.thecranberries.Audio232872.PlaylistManager.action.CANCEL";

  /**
   * Broadcast actions sent when work ends; ERROR carries EXTRA_STATUS and, where known, the file
   * name or playlist id.
   */
  private static final String ACTION_PLAYLIST_LOADED = "com.garbevik.thecranberries.Audio232872.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = "com.garbevik.thecranberries.Audio232872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = "com.garbevik.thecranberries.Audio232872.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = "com.garbevik.thecranberries.Audio232872.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = "com.garbevik.thecranberries.Audio232872.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_PLAYLIST_FILE = "com.garbevik.thecranberries.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.garbevik.thecranberries.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.garbevik.thecranberries.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_PLAYLIST_AGE = "com.garbevik.thecranberries.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILE_PATHS_RESOURCE_ID = "com.garbevik.thecranberries.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RESOURCE_ID = "com.garbevik.thecranberries.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.garbevik.thecranberries.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.garbevik.thecranberries.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garbevik.thecranberries.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // one day
  private static final long MAX_PLAYLIST_AGE_DEFAULT = 86400000L;

  /**
   * Mirrors the last setStatus value so broadcasts and onDestroy can read it; volatile because
   * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
   * thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in a field, like fileStore, so a CANCEL or onDestroy on the main thread can cancel work
   * in progress.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistStore fileStore;
  /**
   * Set only by a CANCEL in onStartCommand and never cleared here, so it is tested after loading
   * and after expanding.
   */
  private volatile boolean cancelled;

  /**
   * Static so the playlist outlives each service instance and can be read through
   * getLoadedPlaylist or seeded through setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;

  public Audio232872_PlaylistManager() {
    super("Audio232872_PlaylistManager");
  }

  /**
   * @return playlist being managed, or null
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus current = readStatus(context);
    return (current == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus current = readStatus(context);
    // EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
    return ((current == PlaylistStatus.LOADING) ||
            (current == PlaylistStatus.EXPANDING));
  }

  /**
   * @return the status last stored in shared preferences, or UNKNOWN
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // A stored name that is not a PlaylistStatus constant makes valueOf throw
    // IllegalArgumentException.
    if ((prefs != null) && prefs.contains(Audio232872_PlaylistManager.PK_STATUS)) {
      String statusString =
      prefs.getString(Audio232872_PlaylistManager.PK_STATUS,
      result.name());
      result = PlaylistStatus.valueOf(statusString);
    }
    return result;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus current = readStatus(context);
    return ((current == PlaylistStatus.SAVING) ||
            (current == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override // IntentService
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // Loading goes LOADING, then FRESH, STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
      // then one of three broadcasts.
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILE);
        final long maxAgeMillis =
        intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE, MAX_PLAYLIST_AGE_DEFAULT);
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation wins over a result, so a playlist read before the cancel is dropped and
          // loadedPlaylist keeps its old value.
          if (cancelled || ((fileStore != null) && fileStore.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = playlist;
              broadcast.putExtra(EXTRA_PLAYLIST_FILE, filename);
              sendBroadcast(broadcast);
            }
          } else {
            // A null result with no cancel leaves the status as STALE, NOT_FOUND or ERROR_LOADING,
            // or LOADING when the store failed or was cancelled on open; the status name is sent
            // so receivers can tell these apart.
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_PLAYLIST_FILE, filename);
            sendBroadcast(broadcast);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        boolean saveAfterExpanding = false;
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist templatePlaylist = loadedPlaylist;
        String playlistId = null;
        Playlist expandedPlaylist = null;
        String filename = null;
        // Expanding needs a template, so with no loaded playlist it reports ERROR_EXPANDING with
        // neither file name nor id.
        if (templatePlaylist != null) {
          int filePathsResourceId = 0;
          int titlesResourceId = 0;
          int descriptionsResourceId = 0;
          int trackTypesResourceId = 0;
          playlistId = templatePlaylist.id;
          // Missing resource extras default to 0, and getStringArray throws
          // Resources.NotFoundException for an id of 0.
          filePathsResourceId = intent.getIntExtra(EXTRA_FILE_PATHS_RESOURCE_ID, 0);
          titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
          descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
          trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
          filename = intent.getStringExtra(EXTRA_PLAYLIST_FILE);
          // An empty file name turns off the save, but a null one does not: with the extra true
          // and no file name, saveAfterExpanding is true and savePlaylist then reports
          // ERROR_SAVING.
          saveAfterExpanding = (!("".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
          if (cancelled) {
            // Reported below with a cancel that arrives during the expansion.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          } else {
            if (templatePlaylist != null) {
              Resources resources = getResources();
              if (resources != null) {
                // The expander gets the template's id and name, and the remaining metadata is
                // copied below, so only the tracks come from the resources.
                expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);
                if (expander != null) {
                  String[] filePaths = resources.getStringArray(filePathsResourceId);
                  String[] titles = resources.getStringArray(titlesResourceId);
                  String[] descriptions = resources.getStringArray(descriptionsResourceId);
                  String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                  expander.description = templatePlaylist.description;
                  expander.version = templatePlaylist.version;
                  expander.author = templatePlaylist.author;
                  expander.category = templatePlaylist.category;
                  expandedPlaylist =
                                   expander.addTracks(filePaths, titles, descriptions, trackTypes)
                                   .build();
                }
              }
            }
          }
          // Checked after the build because a CANCEL can reach expander.cancel from onStartCommand
          // while addTracks is running.
          if (cancelled || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Replacing the template means a later SAVE writes the expanded playlist.
              loadedPlaylist = expandedPlaylist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              sendBroadcast(broadcast);
            }
            // The save runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
            // before PLAYLIST_SAVED or ERROR.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever loadedPlaylist holds now; if it is null, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILE);
        savePlaylist(loadedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread as soon as the intent arrives, while onHandleIntent
      // would queue the cancel behind the running work.
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (fileStore != null) {
          fileStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The superclass still queues the CANCEL intent, which onHandleIntent ignores when it reaches
    // it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A store in the middle of a save is left alone, so a destroy during SAVING does not cut a
    // write short; any other load or save in progress is marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (fileStore != null) {
         if (fileStore.isLoading() || fileStore.isSaving()) {
           fileStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
         }
      }
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Reads the playlist file unless it is older than the given age in milliseconds.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    fileStore = new Playlist.PlaylistStore();
    if (fileStore != null) {
      try {
        // The time is taken before open, so a slow open does not add to the measured age.
        long now = System.currentTimeMillis();
        fileStore.open(this, filename);
        // On a cancelled or failed open the status stays LOADING and the result is null.
        if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
          long age = now - fileStore.timestamp;
          // A maxAgeMillis of 0 or less turns off the age check. A negative age, meaning a
          // modification time ahead of now, counts as stale. For example, with the default
          // 86400000 an age of 90000000 gives STALE and a null result.
          if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = fileStore.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        // A missing file maps to NOT_FOUND, distinct from other I/O failures, which become
        // ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty file name skips the write and falls through to
    // ERROR_SAVING.
    final boolean validData = ((playlist != null) && (filename != null) && !("".equals(filename)));
    boolean stored = false;
    if (validData) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing fileStore lets onDestroy and CANCEL reach the store doing this save.
      fileStore = new Playlist.PlaylistStore(playlist);
      if (fileStore == null) {
        return;
      }
      try {
        fileStore.save(this, filename);
        stored = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Only a save that returns without an IOException counts as stored; every other path sends an
    // ERROR broadcast with the file name.
    if (stored) {
      setStatus(PlaylistStatus.SAVED);
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_PLAYLIST_FILE, filename);
      sendBroadcast(broadcast);
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Sets the field first so broadcastError sees the new status, then persists it with commit,
   * which writes synchronously so readStatus elsewhere sees it once this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    final SharedPreferences prefs =
    getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PK_STATUS, newStatus.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Takes the status from the field, so callers set the status before calling; null arguments are
   * left out of the extras.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_FILE, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcast);
  }

}
