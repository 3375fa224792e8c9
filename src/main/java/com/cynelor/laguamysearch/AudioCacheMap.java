package com.cynelor.laguamysearch;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache: items keyed by their URI. Kept in the app's private files, one file per
 * map (load / save). A ConcurrentHashMap, because statuses are set from background tasks while
 * the saver writes the map.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The application context, handed over by AudioCacheService.onCreate. getCacheDir needs it.
     */
    static Context context;

    CacheServiceApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * True for an item marked downloaded.
     */
    public boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.pinned;
    }

    public boolean hasItem(String key) {
        return find(key) != null;
    }

    /**
     * Returns CacheItem.empty() for an unknown key.
     */
    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.ItemStatus getItemStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Returns "" for an unknown key.
     */
    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    /**
     * A former file of the item that is left behind by the new path is deleted, and the result is
     * reported to deleteListener.
     */
    public void setPath(final String key, String path) {
        CacheItem item = obtain(key);
        final String oldPath = item.filePath;
        item.filePath = path;
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleteFinished(boolean deleted) {
                    if (deleteListener != null)
                        deleteListener.onDeleteResult(key, oldPath, deleted);
                }
            }).execute(oldPath);
        }
    }

    /**
     * statusListener hears only real changes.
     */
    public void setStatus(String key, CacheItem.ItemStatus status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        obtain(key).pinned = downloaded;
    }

    /**
     * Keeps the playback position of a known item.
     */
    public void setProgress(String key, int progress) {
        CacheItem item = find(key);
        if (item != null)
            item.progress = progress;
    }

    public String getCacheDir() {
        return new File(context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * A path in the cache dir with the URL's file name, numbered ("song-1.mp3") when a file or
     * another item already has that name.
     */
    public String generateFilePath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheDir(), name);
        for (int n = 1; file.exists() || isPathUsed(file.getPath()); n++)
            file = new File(getCacheDir(), base + "-" + n + extension);
        return file.getPath();
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath))
                return true;
        }
        return false;
    }

    /**
     * Adds the other map's entries; they replace entries under the same key.
     */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /**
     * Reads a map saved by save from the app's private files. FileNotFoundException when missing.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            while (in.readBoolean()) {
                CacheItem item = CacheItem.empty();
                String key = in.readUTF();
                item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
                item.filePath = in.readUTF();
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Each entry is preceded by true and the list ends with false, so entries added while writing
     * cannot break the file.
     */
    void save(Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeBoolean(true);
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeUTF(item.filePath);
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
            out.writeBoolean(false);
        } finally {
            out.close();
        }
    }
}
