package com.garbevik.thecranberries;

/**
 * Per-URL cache records: status, playback progress, file path and the saved flag. Implemented by
 * AudioCacheMap, which holds the records, and by AudioCacheService, which delegates to it.
 */
public interface CacheSession {

    /** Told of every status change made through setItemStatus or setItemStatusWithProgress. */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState status);
    }

    void setListener(StatusListener listener);

    /** Stores the playback progress (resume position) of the item; 0 restarts it. */
    void setItemProgress(String url, int progress);

    void setItemStatusWithProgress(String url, int progress, CacheItem.CacheState status);

    void setItemStatus(String url, CacheItem.CacheState status);

    void setItemPath(String url, String filePath);

    void setItemSaved(String url, boolean saved);

    CacheItem getItem(String url);

    boolean hasItem(String url);

    /** True when the item is saved and has a file path. */
    boolean isCached(String url);

    CacheItem.CacheState getItemStatus(String url);

    /** The absolute path of the item's file, or "" when it has none. */
    String getItemPath(String url);

    /** The URL whose file is at filePath, or "" when no item has it. */
    String getItemUrl(String filePath);

    /** The absolute path of the folder that holds the downloaded files. */
    String getCachePath();

    /** The absolute path in the cache folder where the file of url is stored. */
    String generateFileName(String url);
}
