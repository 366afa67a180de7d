/*
 * Handles load, expand and save requests for a playlist, one intent at a time on the IntentService
 * worker thread, and reports each outcome as a broadcast. onHandleIntent dispatches on the intent
 * action: loading reads a stored playlist through a PlaylistStore if it is young enough, expanding
 * builds a new playlist from the current one plus string-array resources through a
 * PlaylistExpander, and saving writes the current playlist out. A successful load or expansion
 * replaces a static current playlist that other classes reach through getCurrentPlaylist and
 * setCurrentPlaylist. Every step records a status both in a field and in private shared
 * preferences, so the static helpers can query progress from any context. A cancel intent is acted
 * on in onStartCommand on the main thread, where it flags cancellation, marks the store and
 * expander cancelled and stops the service.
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

public class Audio232869_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service; expansion and saving read it, and a successful load
     * or expansion replaces it.
     */
    private static Playlist sCurrentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, read it and set its state to CANCELLED.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand when a cancel intent arrives, and not cleared anywhere in this
     * class; the load and expand branches check it after their work to report a cancellation.
     */
    private volatile boolean cancelRequested;
    /**
     * Mirrors the value last written by setStatus; broadcasts read this field rather than the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio232869_PlaylistManager() {
        super("Audio232869_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * Returns null unless the store opens without being cancelled or failing and its timestamp is
     * within the allowed age. For example, with a max age of 86400000 and a file stored two hours
     * ago, age is 7200000, so the playlist is read and status becomes FRESH. A max age of zero or
     * less disables the check, and a negative age (timestamp in the future) counts as STALE. On a
     * cancelled or failed open the status is left as LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist result = null;

        this.store = new Playlist.PlaylistStore();

        if (this.store != null) {
            try {
                // Taken before open, so the time spent opening the file does not count towards the
                // playlist's age.
                long now = System.currentTimeMillis();
                this.store.open(this, filename);

                if (!this.store.isCancelled()) {
                    if (!this.store.hasFailed()) {
                        long age = now - this.store.timestamp;

                        if (max_age_millisecs <= 0 ||
                            (age >= 0 && age <= max_age_millisecs)) {
                            result = this.store.read(this);
                            this.setStatus(PlaylistStatus.FRESH);
                        } else {
                            this.setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass, and it marks a missing file as NOT_FOUND instead of as a load error.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status persisted by setStatus, so any component can ask without holding the
     * service instance; it gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        Context appContext = context;
        SharedPreferences sharedPreference = appContext
                .getSharedPreferences("com.garbevik.thecranberries.Audio232869.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreference != null) {
            if (sharedPreference.contains("STATUS")) {
                String statusString = sharedPreference
                        .getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusString);
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio232869_PlaylistManager.sCurrentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast, which may carry no file name. Otherwise the status passes through SAVING to SAVED
     * and a PLAYLIST_SAVED broadcast names the file, or an IOException ends in ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        IOException ioException;

        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistStore(playlist);

            if (this.store != null)
                try {
                    this.store.save(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast
                            .setAction("com.garbevik.thecranberries.Audio232869.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", fileName);
                    this.sendBroadcast(broadcast);
                } catch (IOException e) {
                    ioException = e;
                    ioException.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(fileName, null);
                }
        }
    }

    /**
     * The field is assigned first so that broadcastError and the not-loaded broadcast, which read
     * this.status, carry the new value. commit writes synchronously, so a getStatus call on
     * another thread sees the change as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        Context appContext = this;
        SharedPreferences sharedPreference = appContext
                .getSharedPreferences("com.garbevik.thecranberries.Audio232869.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreference != null) {
            SharedPreferences.Editor editor = sharedPreference.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name in the broadcast, so every caller sets the status before
     * calling this. The file name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garbevik.thecranberries.Audio232869.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.STATUS", this.status.name());

        if (fileName != null) {
            broadcast.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast( broadcast );
    }

    /**
     * Reads the persisted status, not the field, so it works from any context without a service
     * instance.
     */
    static boolean isExpanding( ContextWrapper context ) {
        boolean result = ( getStatus( context ) == PlaylistStatus.EXPANDING );
        return result;
    }

    /**
     * True while a load or an expansion is in progress, according to the persisted status.
     */
    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        boolean result;
        PlaylistStatus status = getStatus( context );

        result = ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );

        return result;
    }

    /**
     * True while a save or an expansion is in progress, according to the persisted status.
     */
    static boolean isSavingOrExpanding( ContextWrapper context ) {
        boolean result;
        PlaylistStatus status = getStatus( context );
        result = ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Playlist loading can be interrupted, not saving!
        if (!(this.status == PlaylistStatus.SAVING)) {
            if (this.store != null) {
                if (this.store.isLoading() || this.store.isSaving()) {
                    this.store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
            }
        }

        if (this.expander != null) {
            // Only an expander that has not finished is cancelled.
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, so a load, expand and save never overlap
     * within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.garbevik.thecranberries.Audio232869.PlaylistManager.action.LOAD".equals(action)) { // Load playlist
                                                                                                          // file
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent
                        .getStringExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME");
                // A missing max-age extra defaults to 86400000 ms, which is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.garbevik.thecranberries.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                Playlist playlist = null;

                if (fileName != null && !"".equals(fileName)) {
                    playlist = this.loadPlaylist(fileName, maxAgeMillisecs);

                    // A cancellation takes precedence even when a playlist was read, so a cancel
                    // arriving after the read still discards it. The expander is checked too
                    // because a cancel marks both objects.
                    if (this.cancelRequested || (this.store != null && this.store.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {

                            // Broadcast the fact that we successfully
                            // loaded the playlist
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast
                                        .setAction("com.garbevik.thecranberries.Audio232869.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist see the new one.
                                Audio232869_PlaylistManager.sCurrentPlaylist = playlist;
                                broadcast.putExtra(
                                        "com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", fileName);
                                this.sendBroadcast(broadcast);
                            }

                        } else {
                            // We didn't load the playlist.

                            Intent broadcast = new Intent();
                            // The status extra tells receivers why nothing was loaded, for example
                            // STALE for a file older than the max age or NOT_FOUND for a missing
                            // one.
                            broadcast
                                    .setAction("com.garbevik.thecranberries.Audio232869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcast.putExtra(
                                    "com.garbevik.thecranberries.PlaylistManager.extra.STATUS",
                                    this.status.name());
                            broadcast.putExtra(
                                    "com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", fileName);
                            this.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A missing or empty file name is treated as a load error.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            } else if ("com.garbevik.thecranberries.Audio232869.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Works on a local snapshot, so a concurrent setCurrentPlaylist does not change
                // the source partway through.
                Playlist inPlaylist = sCurrentPlaylist;

                if (inPlaylist != null) {

                    String playlistId = inPlaylist.id;

                    // An absent resource extra yields 0; the four arrays are passed together to
                    // addTracks.
                    int fileRes = intent.getIntExtra(
                            "com.garbevik.thecranberries.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRes = intent.getIntExtra(
                            "com.garbevik.thecranberries.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsRes = intent.getIntExtra(
                            "com.garbevik.thecranberries.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int tracktypesRes = intent.getIntExtra(
                            "com.garbevik.thecranberries.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent
                            .getStringExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME");

                    // An empty file name turns saving off. A null name with the flag set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(fileName))
                            && intent
                                    .getBooleanExtra(
                                            "com.garbevik.thecranberries.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);
                    Playlist expandedPlaylist = null;

                    // If a cancel already came in, the build is skipped and expandedPlaylist stays
                    // null. The check below then reports the cancellation, so only one error
                    // broadcast is sent.
                    if (this.cancelRequested) {
                        // Reported below with a cancel that arrives during the expansion.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    } else if (inPlaylist != null) {
                        Resources res = this.getResources();

                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(inPlaylist.id,
                                    inPlaylist.name);

                            if (this.expander != null) {
                                String files[] = res.getStringArray(fileRes);
                                String titles[] = res.getStringArray(titlesRes);
                                String descriptions[] = res
                                        .getStringArray(descriptionsRes);
                                String trackTypes[] = res
                                        .getStringArray(tracktypesRes);

                                // Copies the source playlist's metadata onto the builder so the
                                // expanded playlist keeps it.
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = inPlaylist.description;
                                playlistExpander.author = inPlaylist.author;
                                playlistExpander.category = inPlaylist.category;
                                playlistExpander.version = inPlaylist.version;

                                expandedPlaylist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel seen during or before the build wins over a built result, and the
                    // error broadcast names the source playlist's id.
                    if (this.cancelRequested || ((this.expander != null) && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {

                        // EXPANDED is recorded before any save, so when saving is requested the
                        // persisted status then moves on to SAVING and SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast the fact that we successfully expanded
                        // the playlist
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast
                                    .setAction("com.garbevik.thecranberries.Audio232869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one before the broadcast,
                            // and the broadcast carries its id rather than a file name.
                            Audio232869_PlaylistManager.sCurrentPlaylist = expandedPlaylist;
                            broadcast.putExtra(
                                    "com.garbevik.thecranberries.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            this.sendBroadcast(broadcast);
                        }

                        // Save the expanded playlist if requested
                        if (saveAfterExpanding) {
                            // Saves the expanded playlist directly, not through sCurrentPlaylist.
                            this.savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // Reached when no resources or expander were available, or when build
                        // returned null without a cancel.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // Expansion needs a playlist that was loaded or set first; without one it
                    // fails with no id or file name in the broadcast.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.garbevik.thecranberries.Audio232869.PlaylistManager.action.SAVE".equals(action)) { // Save
                                                                                                                 // playlist
                                                                                                                 // file
                this.setStatus(PlaylistStatus.SAVING);

                // Saves whatever the current playlist is; a null playlist or file name ends in
                // ERROR_SAVING inside savePlaylist.
                String fileName = intent
                        .getStringExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME");
                this.savePlaylist(sCurrentPlaylist, fileName);
            } else if ("com.garbevik.thecranberries.Audio232869.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a load or
     * expansion that is already running on the worker thread instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.garbevik.thecranberries.Audio232869.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelRequested = true;

                if (this.store != null) {
                    this.store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for
        // that action.
        return super.onStartCommand(intent, flags, startId);
    }
}
