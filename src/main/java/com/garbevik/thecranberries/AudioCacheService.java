/*
 * Keeps a URL-keyed store of audio download items and exposes it through the CacheSession methods,
 * most of which forward to that store. It also drives three helper services (a file downloader, a
 * cache saver and a cache loader) by intent and follows their results through three inner
 * receivers that onCreate registers and onDestroy unregisters. Every status change on the store is
 * sent out as a STATUS_CHANGE broadcast and then passed to the bound listener. Switching cache
 * files is a chain: queueFile saves the loaded file and remembers the new one as pending, the
 * saver receiver starts loading it, and the loader receiver swaps in the loaded store.
 */
package com.garbevik.thecranberries;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.garbevik.thecranberries.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSession {

    /**
     * Bound client's listener. The store's listener lambda calls it after the STATUS_CHANGE
     * broadcast, so it stays null-safe even when no client has set one.
     */
    private StatusListener listener;
    private final Handler handler = new Handler();
    /**
     * Replaced wholesale when a load completes and set to null in onDestroy. That is why every
     * delegate and action method checks it for null first.
     */
    private CacheSession cacheStore;

    private boolean saving;
    /**
     * Name of the save in flight, or empty when none. saveCache refuses to start a second save
     * under this name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Name of the file whose contents are in cacheStore. It stays empty until the first LOADED
     * result, and queueFile uses it to decide between loading directly and saving first.
     */
    private String loadedFileName;
    private boolean loading;
    /**
     * Name of the load in flight, or empty. loadCache refuses a repeat of this name, and the
     * loader receiver only acts on results that match it.
     */
    private String loadingFileName;
    /**
     * File to load once the current save reports back, whether it succeeded, was cancelled or
     * failed. Empty means nothing is waiting.
     */
    private String pendingFileName;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Starts with a fresh map so the delegates work even before onCreate. Empty strings stand for
     * "no file" throughout, and every check tests length rather than null alone.
     */
    public AudioCacheService() {
        super();
        cacheStore = new AudioCacheMap();
        pendingFileName = loadedFileName = "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, so clients call the CacheSession
        // methods on the same instance the receivers update.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, for clients that bind
        // again after all have unbound.
        return true;
    }

    /**
     * From Android 13 the three-argument overload exists, and RECEIVER_NOT_EXPORTED keeps these
     * receivers from getting broadcasts sent from outside the app. Older versions register without
     * the flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onCreate() {
        // A null or EMPTY store is swapped for a real map so that setListener and later writes
        // have something to act on.
        if(cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
            cacheStore = new AudioCacheMap();
        }
        // This lambda is the single fan-out point for status changes. The loader receiver installs
        // the same lambda again on each newly loaded store, so the two copies must be kept in
        // step.
        cacheStore.setListener((url, status) -> {
            broadcastStatusChange(url, status);
            if(listener!=null) {
                listener.onStatusChanged(url, status);
            }
        });
        // The null checks stop a second onCreate pass from registering the same receiver twice.
        // Each receiver is matched on four or three explicit actions plus the default category.
        if(downloaderReceiver==null) {

            IntentFilter filter = new IntentFilter("com.garbevik.thecranberries.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garbevik.thecranberries.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garbevik.thecranberries.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garbevik.thecranberries.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver!=null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver==null) {
            IntentFilter filter = new IntentFilter("com.garbevik.thecranberries.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garbevik.thecranberries.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garbevik.thecranberries.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver!=null) {
                registerAppReceiver(saverReceiver, filter);
                // Saving and loading state is reset only when its receiver is freshly registered,
                // so results from before registration cannot match.
                saving = false;
                savingFileName = "";
            }
        }
        if(loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.garbevik.thecranberries.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garbevik.thecranberries.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garbevik.thecranberries.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver!=null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result can reach this service once the
        // store is about to be dropped.
        if(downloaderReceiver!=null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver!=null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if(loaderReceiver!=null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Save the cache to disk.
        saveCache(loadedFileName);
        if(cacheStore!=null) {
            // The listener is detached from the store before the reference is dropped, so status
            // changes on that object no longer produce broadcasts from this service.
            cacheStore.setListener(null);
        }
        cacheStore = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM do nothing beyond starting the
        // service; the other four actions read their extras and call the matching method.
        final String action = intent.getAction();
        if(action.equals("com.garbevik.thecranberries.AudioCache.action.START")){

        } else if(action.equals("com.garbevik.thecranberries.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garbevik.thecranberries.extra.FILENAME");
            if(filename==null || filename.length()==0) {
                // A missing or empty FILENAME extra falls back to the default cache file name. The
                // same fallback is used for loading below, so save and load meet on one file.
                filename = "com.garbevik.thecranberries_cache.dat";
            }
            saveCache(filename);
        } else if(action.equals("com.garbevik.thecranberries.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garbevik.thecranberries.extra.FILENAME");
            if(filename==null || filename.length()==0) {
                filename = "com.garbevik.thecranberries_cache.dat";
            }
            loadCache(filename);
        } else if(action.equals("com.garbevik.thecranberries.AudioCache.action.SET_ITEM")) {

        } else if(action.equals("com.garbevik.thecranberries.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.garbevik.thecranberries.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garbevik.thecranberries.extra.OVERWRITE",false);
            boolean play = intent.getBooleanExtra("com.garbevik.thecranberries.extra.AUTOPLAY",false);
            download(url, overwrite, play);
        } else if(action.equals("com.garbevik.thecranberries.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.garbevik.thecranberries.extra.FROM_URI"));
        }
        // NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver these commands.
        return Service.START_NOT_STICKY;
    }

    @Override
    public final void setListener(StatusListener itemStatusListener) {
        listener = itemStatusListener;
    }

    /**
     * This setter and the getters below forward to cacheStore. While it is null they do nothing or
     * return a neutral value: an empty item, false, NONE or an empty string.
     */
    @Override
    public final void setItemProgress(String url, int progress) {
        if(cacheStore!=null) {
            cacheStore.setItemProgress(url, progress);
        }
    }

    @Override
    public final void setItemStatusWithProgress(String url, int progress, CacheState status) {
        if(cacheStore!=null) {
            cacheStore.setItemStatusWithProgress(url, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String url, CacheState status) {
        if(cacheStore!=null) {
            cacheStore.setItemStatus(url, status);
        }
    }

    @Override
    public final void setItemPath(String url, String filePath) {
        if(cacheStore!=null) {
            cacheStore.setItemPath(url, filePath);
        }
    }

    @Override
    public final void setItemSaved(String url, boolean saved) {
        if(cacheStore!=null) {
            cacheStore.setItemSaved(url, saved);
        }
    }

    @Override
    public final CacheItem getItem(String url) {
        return cacheStore != null ? cacheStore.getItem(url) :  CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String url) {
        if(cacheStore!=null) {
            return cacheStore.hasItem(url);
        }
        return false;
    }

    @Override
    public final boolean isCached(String url) {
        return cacheStore!=null && cacheStore.isCached(url);
    }

    @Override
    public final CacheState getItemStatus(String url) {
        if(cacheStore!=null) {
            return cacheStore.getItemStatus(url);
        }
        return CacheState.NONE;
    }

    @Override
    public final String getItemPath(String url) {
        return cacheStore != null ? cacheStore.getItemPath(url) : "";
    }

    @Override
    public final String getItemUrl(String filePath) {
        return cacheStore != null ? cacheStore.getItemUrl(filePath) : "";
    }

    @Override
    public final String getCachePath() {
        return cacheStore != null ? cacheStore.getCachePath() : "";
    }

    @Override
    public final String generateFileName(String url) {
        return cacheStore != null ? cacheStore.generateFileName(url) : "";
    }

    /**
     * The guard ignores a load whose name equals the load in flight. For example, a second "b.dat"
     * request while "b.dat" loads is dropped, but "c.dat" starts. Note that c's result will later
     * replace loadingFileName, so b's result is then ignored.
     */
    final void loadCache(String filename) {
        // Prevent loading the same tracks twice at the same time.
        boolean loadMe = filename != null && filename.length() > 0 && cacheStore != null && !filename.equals(loadingFileName);
        if(loadMe) {
            Intent intent = new Intent(this,AudioCacheLoader.class);
            intent.putExtra("com.garbevik.thecranberries.extra.FILENAME", filename);
            // The loading name is recorded before the service starts, so the LOADED, CANCELLED or
            // ERROR broadcast carrying this filename is recognised by the loader receiver.
            loading = true;
            loadingFileName = filename;
            startService(intent);
            // Clearing pending here stops the saver receiver from starting the same load a second
            // time.
            if(filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Generic error with an empty FILE extra and no message. It is used when a save or load fails,
     * and when the downloader reports an error without text.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garbevik.thecranberries.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garbevik.thecranberries.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    final void broadcastStatusChange(String url, CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garbevik.thecranberries.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name (for example "READY"), so receivers must
        // turn it back with CacheState.valueOf.
        broadcast.putExtra("com.garbevik.thecranberries.extra.STATUS", status.name());
        broadcast.putExtra("com.garbevik.thecranberries.extra.FILE", url);
        sendBroadcast(broadcast);
    }

    /**
     * Returns true on a cache hit or when a download was handed to FileDownloader. It returns
     * false when the store is null, the URL is empty, or downloads are disabled and there was no
     * usable hit.
     */
    public final boolean download (String url, boolean overwrite, boolean autoplay) {
        if(cacheStore!=null && url!=null && url.length()>0) {
            // Cache Hit
            if(!overwrite && cacheStore.isCached(url)) {
                // A cached item counts as a hit only while its file still exists. If the file is
                // gone, the item falls through to a fresh download when downloads are enabled.
                final String filePath = cacheStore.getItemPath(url);
                File file = new File(filePath);
                if(file.exists()) {
                    // The item's status is set to READY and ALREADY_IN_CACHE carries the existing
                    // path and autoplay flag, so callers can act the same way as after a
                    // DOWNLOADED broadcast.
                    cacheStore.setItemStatus(url, CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.garbevik.thecranberries.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garbevik.thecranberries.extra.FROM_URI", url);
                    broadcast.putExtra("com.garbevik.thecranberries.extra.TO_PATH", filePath);
                    broadcast.putExtra("com.garbevik.thecranberries.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                    return true;
                }
            }
            // Allow downloads only when enabled
            if(AudioPrefs.isEnabled()) {
                // QUEUED is set before dispatch. FileDownloaderReceiver later moves the item to
                // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR, and only for items the store
                // already has.
                cacheStore.setItemStatus(url, CacheState.QUEUED);
                final File cacheFolder = new File(cacheStore.getCachePath());
                // Creates the cache folder before the download so the target path has a parent
                // directory. The boolean result is ignored because the folder may already exist.
                cacheFolder.mkdirs();
                String fileName  = cacheStore.generateFileName(url);
                // The generated name is stored on the item, then read back through getItemPath.
                // The downloader therefore gets whatever path the store actually keeps for this
                // URL.
                cacheStore.setItemPath(url, fileName);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", url);
                intent.putExtra("com.garbevik.thecranberries.extra.TO_PATH", cacheStore.getItemPath(url));
                intent.putExtra("com.garbevik.thecranberries.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garbevik.thecranberries.extra.AUTOPLAY", autoplay);
                // OVERWRITE is always false for the downloader. The caller's overwrite flag only
                // decides whether the cache-hit shortcut above is skipped.
                intent.putExtra("com.garbevik.thecranberries.extra.OVERWRITE", false);
                final ArrayList<String> mimetypes = new ArrayList<>();
                mimetypes.add("text/html");
                intent.putStringArrayListExtra("com.garbevik.thecranberries.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garbevik.thecranberries.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garbevik.thecranberries.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    /**
     * Cancelling only sends a CANCEL request. The item becomes CANCELLED later, when
     * FileDownloaderReceiver gets the downloader's CANCELLED broadcast for the URL.
     */
    public final void cancelDownload(final String url) {
        if(cacheStore!=null && url!=null && url.length()>0) {
            final CacheState status = cacheStore.getItemStatus(url);
            // Only a running download is cancelled; queued items are left alone.
            if(status == CacheState.QUEUED) {

            } else if(status == CacheState.DOWNLOADING) {
                // The intent names both the CANCEL action and the FileDownloader class, so it
                // reaches that service directly, carrying the URL of the download to stop.
                final Intent intent = new Intent("com.garbevik.thecranberries.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.garbevik.thecranberries.extra.FROM_URI", url);
                startService(intent);
            }
        }
    }

    /**
     * Acts only when downloads are enabled and the item is cached. It returns true as soon as
     * those checks pass, even if the path is empty or deletion later fails; the real outcome
     * arrives asynchronously as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String url) {
        if(cacheStore!=null && url!=null && url.length()>0 && AudioPrefs.isEnabled() && cacheStore.isCached(url)) {
            final String filePath = cacheStore.getItemPath(url);
            if(filePath != null && filePath.length() > 0) {
                final File file = new File(filePath);
                if(file.exists()) {
                    // The callback gets whether the file was removed. On success the item is
                    // marked unsaved with status READY, and DELETED reports its URL and former
                    // path.
                    new FileDeleter(deleted -> {
                        if (deleted) {
                            cacheStore.setItemSaved(url, false);
                            cacheStore.setItemStatus(url, CacheState.READY);
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.garbevik.thecranberries.AudioCache.broadcast.DELETED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.garbevik.thecranberries.extra.FROM_URI", url);
                            broadcast.putExtra("com.garbevik.thecranberries.extra.TO_PATH", filePath);
                            sendBroadcast(broadcast);
                        } else {
                            // On failure the error message is built from a string resource with
                            // the path filled in, and sent with the URL in FILE like downloader
                            // errors.
                            final String error = getString(R.string.unable_to_delete_file, filePath);
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.garbevik.thecranberries.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.garbevik.thecranberries.extra.ERROR_MESSAGE", error);
                            broadcast.putExtra("com.garbevik.thecranberries.extra.FILE", url);
                            sendBroadcast(broadcast);
                        }
                    }).execute(filePath);
                } else {
                    // If the file is already gone, the entry is reset the same way as after a
                    // deletion, but without any DELETED broadcast.
                    cacheStore.setItemSaved(url, false);
                    cacheStore.setItemStatus(url, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A save whose name matches the save in flight is skipped. For example, onDestroy during a
     * save of the loaded file starts no second save.
     */
    final void saveCache(String filename) {
        if(filename!=null && filename.length()>0 && cacheStore!=null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this,AudioCacheSaver.class);
            // The cast requires the store to be an AudioCacheMap. The constructor, onCreate and
            // the loader receiver only ever assign that type, and it is parcelled whole into the
            // saver intent.
            intent.putExtra("com.garbevik.thecranberries.extra.AUDIO_CACHE", (AudioCacheMap) cacheStore);
            intent.putExtra("com.garbevik.thecranberries.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(intent);
        }
    }

    public final void queueFile(final String filePath) {
        // Three cases. With nothing loaded, the file is loaded at once. With a different file
        // loaded, that file is saved first and the new one waits as pending. With the same file
        // loaded, any pending switch is cancelled.
        if(filePath.length() > 0) {
            if(loadedFileName == null || loadedFileName.length() == 0) {
                // Nothing cached, lets load the cache.
                loadCache(filePath);
            } else {
                // If the same file is already loaded, do nothing.
                if (!filePath.equals(loadedFileName)) {
                    // Loading a different file triggers some actions.
                    pendingFileName = filePath;
                    // Save the cache then load the next cache.
                    saveCache(loadedFileName);
                } else {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Each of the three outcomes, saved, cancelled or error, clears the saving state and then
     * starts the pending load. A failed save therefore still switches files, and results for a
     * name other than savingFileName are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.garbevik.thecranberries.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.garbevik.thecranberries.extra.FILENAME");
                if(filename!=null && filename.equals(savingFileName)) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.garbevik.thecranberries.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garbevik.thecranberries.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    saving = false;
                    savingFileName = "";
                    // Start another loading task.
                    if(pendingFileName!=null && pendingFileName.length()>0) {
                        // loadCache already clears pending when it starts the load. The extra
                        // clear also drops the name when loadCache refuses it, for example because
                        // that file is already loading.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.garbevik.thecranberries.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.garbevik.thecranberries.extra.FILENAME");
                if(filename!=null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    // Start another loading task.
                    if(pendingFileName!=null && pendingFileName.length()>0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.garbevik.thecranberries.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.garbevik.thecranberries.extra.FILENAME");
                if(filename!=null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    // Start another loading task.
                    if(pendingFileName!=null && pendingFileName.length()>0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Only LOADED changes the store. Cancelled or failed loads leave cacheStore and loadedFileName
     * as they were and only report the outcome.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.garbevik.thecranberries.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.garbevik.thecranberries.extra.FILENAME");
                if(filename!=null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // The parcelled map replaces the current store, so every item held before is
                    // dropped. The listener set on the old object does not carry over, which is
                    // why it is installed again below.
                    cacheStore = (AudioCacheMap) intent.getParcelableExtra("com.garbevik.thecranberries.extra.AUDIO_CACHE");
                    if(filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    cacheStore.setListener((url, status) -> {
                        broadcastStatusChange(url, status);
                        if(listener!=null) {
                            listener.onStatusChanged(url, status);
                        }
                    });
                    // Notify that the cache was loaded
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.garbevik.thecranberries.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garbevik.thecranberries.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    // The loading state is cleared only after the LOADED broadcast is sent, so a
                    // loadCache call for the same name made during that broadcast is still
                    // refused.
                    loading = false;
                    loadingFileName = "";
                }
            } else if("com.garbevik.thecranberries.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.garbevik.thecranberries.extra.FILENAME");
                if(filename!=null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if("com.garbevik.thecranberries.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.garbevik.thecranberries.extra.FILENAME");
                if(filename!=null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Turns the downloader's broadcasts into store updates and re-broadcasts them under the
     * AudioCache prefix. Events for URLs the store does not hold, for example after a different
     * cache was loaded, are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // DOWNLOADING is tested in its own if. The chain below only matches the other three
            // actions, so each broadcast takes at most one branch.
            if("com.garbevik.thecranberries.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.garbevik.thecranberries.extra.FROM_URI");
                if(url!=null && url.length()>0 && cacheStore.hasItem(url)) {
                    final String filePath = intent.getStringExtra("com.garbevik.thecranberries.extra.TO_PATH");
                    cacheStore.setItemStatus(url, CacheState.DOWNLOADING);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.garbevik.thecranberries.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garbevik.thecranberries.extra.FROM_URI", url);
                    broadcast.putExtra("com.garbevik.thecranberries.extra.TO_PATH", filePath);
                    sendBroadcast(broadcast);
                }
            }
            if("com.garbevik.thecranberries.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.garbevik.thecranberries.extra.FROM_URI");
                if(url!=null && url.length()>0 && cacheStore.hasItem(url)) {
                    final String filePath = intent.getStringExtra("com.garbevik.thecranberries.extra.TO_PATH");
                    // The item is marked saved before its status changes, so it is already saved
                    // by the time DOWNLOADED is set and broadcast to listeners.
                    cacheStore.setItemSaved(url, true);
                    cacheStore.setItemStatus(url, CacheState.DOWNLOADED);
                    // The autoplay flag comes back from the downloader, which got it from
                    // download(). It is passed on so the receiver of DOWNLOADED can decide whether
                    // to play.
                    boolean play = intent.getBooleanExtra("com.garbevik.thecranberries.extra.AUTOPLAY", false);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.garbevik.thecranberries.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garbevik.thecranberries.extra.FROM_URI", url);
                    broadcast.putExtra("com.garbevik.thecranberries.extra.TO_PATH", filePath);
                    broadcast.putExtra("com.garbevik.thecranberries.extra.AUTOPLAY", play);
                    sendBroadcast(broadcast);
                }
            } else if("com.garbevik.thecranberries.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.garbevik.thecranberries.extra.FROM_URI");
                if(url!=null && url.length()>0 && cacheStore.hasItem(url)) {
                    // Only the status changes. The path set by download() stays on the item, and
                    // no AudioCache broadcast is sent beyond the STATUS_CHANGE from the store
                    // listener.
                    cacheStore.setItemStatus(url, CacheState.CANCELLED);
                }
            } else if("com.garbevik.thecranberries.FileDownloader.broadcast.ERROR".equals(action)) {
                String originalUrl = intent.getStringExtra("com.garbevik.thecranberries.extra.FROM_URI");
                if(originalUrl!=null && originalUrl.length()>0 && cacheStore.hasItem(originalUrl)) {
                    cacheStore.setItemStatus(originalUrl, CacheState.ERROR);
                    // The downloader's own message is forwarded with the URL when present.
                    // Otherwise the generic error goes out, with an empty FILE and no message.
                    String error = intent.getStringExtra("com.garbevik.thecranberries.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.garbevik.thecranberries.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.garbevik.thecranberries.extra.ERROR_MESSAGE", error);
                        broadcast.putExtra("com.garbevik.thecranberries.extra.FILE", originalUrl);
                        sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }
}
