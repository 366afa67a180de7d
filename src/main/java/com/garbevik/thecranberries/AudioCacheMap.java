package com.garbevik.thecranberries;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records by URL. It is handed between AudioCacheService and its loader and saver as a
 * Parcelable; the listener stays behind. The methods are synchronized because the screens' cache
 * sync tasks use the map off the main thread.
 */
public class AudioCacheMap implements CacheSession, Parcelable {

    /** Stands for "no map"; AudioCacheService never delegates to it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private String cachePath;
    private StatusListener listener;

    /**
     * Needs no Context, as it runs in the service's constructor. Android sets java.io.tmpdir to the
     * app's cache folder (Context.getCacheDir()) before it creates any component, so the downloads
     * go to a folder in there.
     */
    public AudioCacheMap() {
        cachePath = new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    private AudioCacheMap(Parcel in) {
        cachePath = in.readString();
        for (int i = in.readInt(); i > 0; i--) {
            items.put(in.readString(), readItem(in.readInt() != 0, in.readString(), in.readString(), in.readInt()));
        }
    }

    private static CacheItem readItem(boolean saved, String state, String path, int progress) {
        CacheItem item = new CacheItem();
        item.saved = saved;
        item.state = CacheItem.CacheState.valueOf(state);
        item.path = path;
        item.progress = progress;
        return item;
    }

    /** Reads the records that write stored. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int i = in.readInt(); i > 0; i--) {
            map.items.put(in.readUTF(), readItem(in.readBoolean(), in.readUTF(), in.readUTF(), in.readInt()));
        }
        return map;
    }

    /** Stores every record; the cache folder is that of the process that reads them back. */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.saved);
            out.writeUTF(item.state.name());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    /** The record of url, made when it is missing. */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemProgress(String url, int progress) {
        item(url).progress = progress;
    }

    @Override
    public void setItemStatusWithProgress(String url, int progress, CacheItem.CacheState status) {
        StatusListener target;
        synchronized (this) {
            item(url).progress = progress;
            item(url).state = status;
            target = listener;
        }
        if (target != null) {
            target.onStatusChanged(url, status);
        }
    }

    @Override
    public void setItemStatus(String url, CacheItem.CacheState status) {
        StatusListener target;
        synchronized (this) {
            item(url).state = status;
            target = listener;
        }
        if (target != null) {
            target.onStatusChanged(url, status);
        }
    }

    @Override
    public synchronized void setItemPath(String url, String filePath) {
        item(url).path = filePath;
    }

    @Override
    public synchronized void setItemSaved(String url, boolean saved) {
        item(url).saved = saved;
    }

    @Override
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    @Override
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.saved && item.path.length() > 0;
    }

    @Override
    public synchronized CacheItem.CacheState getItemStatus(String url) {
        return getItem(url).state;
    }

    @Override
    public synchronized String getItemPath(String url) {
        return getItem(url).path;
    }

    @Override
    public synchronized String getItemUrl(String filePath) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(filePath)) {
                return entry.getKey();
            }
        }
        return "";
    }

    @Override
    public synchronized String getCachePath() {
        return cachePath;
    }

    /**
     * The hash keeps URLs that end in the same name apart; the name keeps the file's extension.
     */
    @Override
    public synchronized String generateFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(cachePath, Integer.toHexString(url.hashCode()) + "_" + name).getAbsolutePath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeString(cachePath);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.saved ? 1 : 0);
            out.writeString(item.state.name());
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
