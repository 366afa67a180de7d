/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * reporting each outcome through broadcasts and a status name kept in private SharedPreferences.
 * LOAD, EXPAND and SAVE intents are handled one at a time in onHandleIntent. A successful LOAD or
 * EXPAND replaces the static currentPlaylist, which a later SAVE or EXPAND then reads. CANCEL is
 * caught in onStartCommand on the calling thread before it is queued, so it can flag the loader or
 * expander that a running job holds in volatile fields. Static helpers let other components read
 * the persisted status without binding to the service.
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

public class Audio232873_PlaylistManager
extends IntentService
{
    /**
     * Static so it outlives each service instance, which stops once its queue empties. It is the
     * only link between a LOAD or EXPAND and a later SAVE or EXPAND.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the store of the current load or save, so onStartCommand and onDestroy on the main
     * thread can mark it CANCELLED while the worker thread uses it.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    /**
     * Kept after an expansion ends, so a later LOAD in the same instance also checks whether this
     * expander was cancelled.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only onStartCommand sets this, and nothing resets it, so once set every later LOAD or EXPAND
     * handled by this instance ends as a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set. Broadcasts read this field, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio232873_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio232873_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only if the loader ends neither cancelled nor failed and its timestamp
     * is within maxAge. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING, or
     * leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader == null) return playlist;

        try {
            // The age is measured from a time taken before opening. With the default maxAge of
            // 86,400,000 ms, a timestamp 90,000,000 ms old gives STALE and nothing is read. A
            // timestamp in the future gives a negative age, which also counts as stale.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // If the store ends cancelled or failed without throwing, no status is set here, so
            // the status stays LOADING.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long age = now - playlistLoader.timestamp;
                // A maxAge of zero or less turns off the age check entirely.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no STATUS key has been written yet. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name, but setStatus only
     * ever writes status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper appContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = appContext.getSharedPreferences("com.garbevik.thecranberries.Audio232873.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast. The early return after a successful save means the error path runs only on
     * failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader with a store that wraps this playlist means a cancel
            // arriving now targets the save.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.garbevik.thecranberries.Audio232873.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before persisting, so a broadcastError call made afterwards carries this
     * status. commit writes synchronously, so getStatus in another component sees the value once
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.garbevik.thecranberries.Audio232873.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell cancellations from failures. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garbevik.thecranberries.Audio232873.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the persisted status, so the result reflects the last recorded step even after the
     * service has stopped, until a later step overwrites it.
     */
    static boolean isExpanding(ContextWrapper appContext) {
        return getStatus(appContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper appContext) {
        PlaylistStatus status = getStatus(appContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper appContext) {
        PlaylistStatus status = getStatus(appContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running load or save is marked cancelled unless the status is SAVING, so a save in
        // progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garbevik.thecranberries.Audio232873.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms,
                // one day.
                final long maxAge = intent.getLongExtra("com.garbevik.thecranberries.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation can come from the flag, the store's own state, or an expander
                    // left over from an earlier EXPAND in this instance.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.garbevik.thecranberries.Audio232873.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sendBroadcast, so receivers calling
                                // getCurrentPlaylist get the loaded playlist. The status stays
                                // FRESH.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garbevik.thecranberries.Audio232873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING when the store ended cancelled or failed without throwing.
                            broadcastIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename is reported as a load error without trying to open
                    // anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.garbevik.thecranberries.Audio232873.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist prevPlaylist = currentPlaylist;
                if (prevPlaylist != null) {
                    String prevPlaylistId = prevPlaylist.id;
                    // An absent resource extra leaves 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.garbevik.thecranberries.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.garbevik.thecranberries.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.garbevik.thecranberries.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME");
                    // True only when the flag is set and the filename is not empty. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.garbevik.thecranberries.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        // Reported below with a cancel that arrives during the expansion.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    } else if (prevPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander keeps the previous playlist's id and name and
                            // copies its description, author, category and version. Only the
                            // tracks come from the four resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(prevPlaylist.id, prevPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = prevPlaylist.description;
                                playlistExpander.author = prevPlaylist.author;
                                playlistExpander.category = prevPlaylist.category;
                                playlistExpander.version = prevPlaylist.version;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }
                    // Checked after building, so a cancel that arrives during addTracks or build
                    // discards the result and broadcasts the previous id.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prevPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garbevik.thecranberries.Audio232873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // which carries the new playlist's id.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, prevPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.garbevik.thecranberries.Audio232873.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.garbevik.thecranberries.Audio232873.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a job is
     * still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garbevik.thecranberries.Audio232873.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a pending or running
                // expander.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued. CANCEL therefore later
        // reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
