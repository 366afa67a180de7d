/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a broadcast in the default category. LOAD reads a
 * stored playlist if it is young enough and makes it current. EXPAND builds a new playlist from
 * the current one plus four string-array resources and may then save it. SAVE writes the current
 * playlist to a file. The current playlist lives in a static field, and each status change is
 * stored in private shared preferences so the static query helpers can report progress to any
 * component. A CANCEL is handled in onStartCommand on the main thread, which flags the running
 * store or expander and stops the service.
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

public class Audio232871_PlaylistManager extends IntentService {
    
    /**
     * Held statically so it outlives each service instance; LOAD and EXPAND replace it, while
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status, read by onDestroy and copied into the STATUS extra of
     * error and not-loaded broadcasts; getStatus reads the stored copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread, so
     * both fields are volatile and a cancel sees the current object.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore fileLoader;
    /**
     * Set only by a CANCEL in onStartCommand; LOAD and EXPAND check it after their work to choose
     * a cancelled status.
     */
    private volatile boolean cancelled;
    
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns the playlist only when the file opens, is neither cancelled nor failed, and is young
     * enough. Every other path returns null, and the status it leaves tells why: STALE, NOT_FOUND,
     * ERROR_LOADING, or LOADING unchanged after a cancelled or failed open.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        // Assigned to the field before opening so a CANCEL arriving during the open can mark it.
        fileLoader =  new Playlist.PlaylistStore();
        if(fileLoader != null) {
            try {
                // The clock is read before the open, so time spent opening does not count toward
                // the age.
                long now = System.currentTimeMillis();
                fileLoader.open(this, filename);
                if(fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    // cancelled or failed: nothing is read
                } else {
                    // a non-positive max age accepts a playlist of any age
                    long age = now - fileLoader.timestamp;
                    // With the default one-day limit of 86400000 ms, a file stamped two hours ago
                    // has age 7200000 and is read as FRESH. A file stamped 25 hours ago, or one
                    // with a future timestamp giving a negative age, is STALE and not read.
                    if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        pl = fileLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass, and it gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }
    
    /**
     * Ends with either a PLAYLIST_SAVED broadcast carrying the filename or an error broadcast with
     * ERROR_SAVING. A null playlist, or a null or empty filename, fails before anything is
     * written.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if(pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set before writing so isSavingOrExpanding reports true during the write, and so onDestroy
        // leaves the loader running.
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field lets a CANCEL reach this store during the write.
        fileLoader = new Playlist.PlaylistStore(pl);
        if(fileLoader == null) return;
        
        try {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.garbevik.thecranberries.Audio232871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Static so any component can read the status through its own context; returns UNKNOWN when
     * nothing has been stored yet. Only setStatus writes this key, always with an enum constant's
     * name, so valueOf finds a match.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus current = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.garbevik.thecranberries.Audio232871.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
        	current = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return current;
    }
    
    /**
     * Updates the field and the preference. commit writes synchronously, so the stored value is in
     * place before the broadcast that usually follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.garbevik.thecranberries.Audio232871.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if(e != null) {
                e.putString("STATUS", newStatus.name());
                e.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the status first. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.garbevik.thecranberries.Audio232871.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            intent.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }


    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Reads the stored status, so the answer reflects the last status written, not a live check of
     * running work.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here, and in isSavingOrExpanding, because an expand may be followed by a
     * save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }
    
    /**
     * SAVE, and EXPAND with save-after, both pass through SAVING, which savePlaylist sets before
     * writing.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio232871_PlaylistManager() {
        super("Audio232871_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other loading or saving store is marked
        // cancelled, and a pending or running expansion is cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
                fileLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent in turn; a null intent or unmatched action
     * does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if("com.garbevik.thecranberries.Audio232871.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, one day, when the sender gives no age.
                long maxAge = intent.getLongExtra("com.garbevik.thecranberries.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel during the read is
                    // reported as CANCELLED_LOADING even though the playlist is null.
                    if(cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(pl == null) {
                        Intent pi = new Intent();
                        pi.setAction("com.garbevik.thecranberries.Audio232871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        pi.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as NOT_FOUND or STALE, so
                        // receivers learn why nothing was loaded.
                        pi.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.STATUS", status.name());
                        pi.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(pi);
                    } else {
                        if(pl != null) {
                            Intent pi = new Intent();
                            pi.setAction("com.garbevik.thecranberries.Audio232871.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            pi.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast, so receivers
                            // calling getCurrentPlaylist see it.
                            setCurrentPlaylist(pl);
                            pi.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(pi);
                        }
                    }
                }
            } else if("com.garbevik.thecranberries.Audio232871.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                // Expansion starts from the last playlist made current; with none, it fails at
                // once with ERROR_EXPANDING and an error broadcast without an id.
                final Playlist basePlaylist = getCurrentPlaylist();
                if(basePlaylist != null) {
                    
                    Resources r = getResources();
                    String playlistId = basePlaylist.id;
                    
                    // Each of the four ids must name a string-array resource; each defaults to 0
                    // when the extra is absent.
                    int filesResId = intent.getIntExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.garbevik.thecranberries.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.garbevik.thecranberries.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.garbevik.thecranberries.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A missing one still allows saveAfter
                    // when the flag is true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.garbevik.thecranberries.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    if(cancelled) {
                        // reported below, with a cancel that arrives during the expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    } else if(basePlaylist == null || r == null) {
                        // pl stays null and is reported as an error below
                    } else {
                        // The expander gets the base playlist's id, name, description, version,
                        // author and category before the resource tracks are added.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if(expander != null) {
                            final String [] files = r.getStringArray(filesResId);
                            final String [] titles = r.getStringArray(titlesResId);
                            final String [] descriptions = r.getStringArray(descriptionsResId);
                            final String [] trackTypes = r.getStringArray(trackTypesResId);
                            expander.description = basePlaylist.description;
                            expander.version = basePlaylist.version;
                            expander.author = basePlaylist.author;
                            expander.category = basePlaylist.category;
                            pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    
                    // Checked again after building, so a cancel that arrives while tracks are
                    // added is reported instead of the result.
                    if(cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(pl == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(pl != null) {
                            Intent pi = new Intent();
                            pi.setAction("com.garbevik.thecranberries.Audio232871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            pi.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(pl);
                            pi.putExtra("com.garbevik.thecranberries.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            sendBroadcast(pi);
                        }
                        // Saving runs after EXPANDED is set, so the status then moves to SAVING
                        // and on to SAVED or ERROR_SAVING.
                        if(saveAfter) {
                            savePlaylist(pl, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if("com.garbevik.thecranberries.Audio232871.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist or missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.garbevik.thecranberries.PlaylistManager.extra.FILENAME"));
            } else if("com.garbevik.thecranberries.Audio232871.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach a
     * load or expansion the worker is already running. The CANCEL intent is still passed on and
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && "com.garbevik.thecranberries.Audio232871.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(fileLoader != null) {
                fileLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels any pending or running expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
