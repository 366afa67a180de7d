/*
 * Runs playlist work on a background worker as an IntentService: LOAD reads a stored playlist
 * through a Playlist.PlaylistStore, EXPAND builds a new playlist from string-array resources
 * through a Playlist.PlaylistExpander, and SAVE writes the current playlist. Results go into a
 * static field, so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist. Each stage
 * writes a PlaylistStatus to a field and to shared preferences, where the static helpers read it,
 * and announces its outcome by broadcast. A CANCEL intent is seen in onStartCommand before queuing
 * and cancels the active store or expander.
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

public class Audio232876_PlaylistManager extends IntentService {

    /**
     * Last status this instance set, also used as the STATUS extra of broadcasts; volatile because
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Store of the load or save in progress, replaced on each call so the main-thread cancel paths
     * can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives the service instance; the handlers and the static accessors
     * all share it.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates a Audio232876_PlaylistManager.
     */
    public Audio232876_PlaylistManager() {
        // The name is given to the worker thread, which processes queued intents one at a time.
        super("Audio232876_PlaylistManager");
    }

    /**
     * Reads the persisted status, so any component with a ContextWrapper can ask while the service
     * is not running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus currentStatus = readStatus(wrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus currentStatus = readStatus(wrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when no STATUS key is stored; a stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.garbevik.thecranberries.Audio232876.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                currentStatus =
                        PlaylistStatus.valueOf(
                                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return currentStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While this instance's status is SAVING the store is left alone, so a save in progress is
        // not marked cancelled; otherwise a loading or saving store is marked CANCELLED.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isLoading() || loader.isSaving())) {
            // ask a running load to stop
            loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // onHandleIntent is still busy with an earlier request; the CANCEL intent is still passed
        // on and queued, where onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garbevik.thecranberries.Audio232876.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent an Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = null;
        if (intent != null) {

            action = intent.getAction();

            if ("com.garbevik.thecranberries.Audio232876.PlaylistManager.action.LOAD".equals(action)) {

                // Persisted before the work starts so readStatus in other components reports
                // LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);

                Playlist loaded = null;
                // A MAX_AGE value of zero or less turns off the staleness check in loadPlaylist.
                final String filename =
                    intent.getStringExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMS =
                    intent.getLongExtra("com.garbevik.thecranberries.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAgeMS);
                    // Checked before the result, so a playlist read just before a cancel is
                    // dropped and currentPlaylist keeps its previous value; a cancelled expander
                    // left from an earlier EXPAND of this instance also counts.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())
                       ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            currentPlaylist = loaded;
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                .setAction("com.garbevik.thecranberries.Audio232876.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent
                                .putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the STATUS
                        // extra then gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING,
                        // or still LOADING when the store reported failure.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent
                            .setAction("com.garbevik.thecranberries.Audio232876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent
                            .putExtra("com.garbevik.thecranberries.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent
                            .putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null filename gives an error broadcast without a FILENAME extra, since
                    // broadcastError omits null values.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.garbevik.thecranberries.Audio232876.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist,
                             intent.getStringExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME"));

            } else if ("com.garbevik.thecranberries.Audio232876.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                boolean saveAfterExpanding = false;
                // Local copy of the static field, so a setCurrentPlaylist from another thread
                // during the build does not change which playlist is expanded.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {

                    final String playlistId = playlist.id;

                    // All four ids must name string-array resources; each defaults to 0 when its
                    // extra is absent.
                    final int filesResId =
                            intent.getIntExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId =
                            intent.getIntExtra("com.garbevik.thecranberries.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId =
                            intent.getIntExtra("com.garbevik.thecranberries.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                            intent.getIntExtra("com.garbevik.thecranberries.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filenameToSaveAs = intent.getStringExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME");
                    // SAVE_AFTER_EXPANDING is read only when FILENAME is not ""; a null filename
                    // still passes this check and later ends in ERROR_SAVING inside savePlaylist.
                    if (!"".equals(filenameToSaveAs)) {
                        saveAfterExpanding =
                            intent.getBooleanExtra("com.garbevik.thecranberries.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                   false);
                    }

                    if (cancelled) {
                        // Reported below with a cancel that arrives during the expansion.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    } else {
                        if (playlist != null) {
                            final Resources r = getResources();
                            if (r != null) {
                                // A new expander per request, kept in the field so onStartCommand
                                // and onDestroy can cancel it mid-build; it copies the source
                                // playlist's id, name and metadata before the four arrays are
                                // added.
                                expander = new Playlist.PlaylistExpander(playlist.id,
                                                                         playlist.name);
                                if (expander != null) {
                                    final String[] files =
                                        r.getStringArray(filesResId);
                                    final String[] titles =
                                        r.getStringArray(titlesResId);
                                    final String[] descriptions =
                                        r.getStringArray(descsResId);
                                    final String[] trackTypes =
                                        r.getStringArray(trackTypesResId);
                                    expander.description =
                                        playlist.description;
                                    expander.author =
                                        playlist.author;
                                    expander.category =
                                        playlist.category;
                                    expander.version =
                                        playlist.version;
                                    // A null result from build() is reported below as
                                    // ERROR_EXPANDING.
                                    expanded =
                                        expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Checked again after the build because a cancel can arrive during it; the
                    // built playlist is then dropped and currentPlaylist keeps the source
                    // playlist.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                .setAction("com.garbevik.thecranberries.Audio232876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so a receiver of
                            // PLAYLIST_EXPANDED that calls getCurrentPlaylist gets the expanded
                            // playlist.
                            currentPlaylist = expanded;
                            broadcastIntent
                                .putExtra("com.garbevik.thecranberries.PlaylistManager.extra.PLAYLIST_ID",
                                          expanded.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Runs in the same worker call after EXPANDED is broadcast, moving the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filenameToSaveAs);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // has neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.garbevik.thecranberries.Audio232876.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand() handles cancellation
            }
        }

    }

    /**
     * Sets the field first, then persists with commit(), which writes synchronously on the worker
     * thread so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences("com.garbevik.thecranberries.Audio232876.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the status field at call time, so every caller sets the error or
     * cancel status before calling.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garbevik.thecranberries.Audio232876.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.STATUS",
                                 status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME",
                                     filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.PLAYLIST_ID",
                                     playlistID);
        }
        sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(final Playlist playlist,
                              final String filenameToSaveAs)
    {
        // Starts true so that a null playlist or a null or empty filename, which skip the save,
        // still end in ERROR_SAVING.
        boolean error = true;

        if (playlist != null && filenameToSaveAs != null && !"".equals(filenameToSaveAs)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the loader field so onStartCommand or onDestroy can reach the store during
            // the write.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                // Cleared before the write; an IOException sets it back, so ERROR_SAVING and an
                // error broadcast follow the catch instead of PLAYLIST_SAVED.
                error = false;
                loader.save(this, filenameToSaveAs);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction("com.garbevik.thecranberries.Audio232876.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast
                    .putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", filenameToSaveAs);
                sendBroadcast(broadcast);
            } catch (final IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSaveAs, null);
        }
    }

    /**
     * Returns null unless the file opens, the store is neither cancelled nor failed, and the data
     * is fresh enough; the reason for a null is left in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMS) {

        Playlist loaded = null;

        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                final long currentTimeMS = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long elapsedMS = currentTimeMS - loader.timestamp;
                    // Example: with maxAgeMS 86400000 and a timestamp 25 hours old, elapsedMS is
                    // 90000000, which is larger, so the status is STALE and nothing is read; a
                    // timestamp in the future gives a negative elapsedMS and is also STALE.
                    if (maxAgeMS > 0 && (elapsedMS < 0 || elapsedMS > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loaded = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file gives
                // NOT_FOUND without a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }
}
