package com.mivorio.dev516441.app912874;

import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: a map from a track's uri to its CacheItem, holding at most maxItems
 * entries. When an entry takes it past that, the least recently used entry goes, and with it its
 * file unless the entry is locked; deleteListener hears of each such deletion. Every change of an
 * entry is told to statusListener. The members are synchronized, because the service, the screens'
 * sync tasks and the loader, saver and updater threads share the maps.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final Map<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    private final int maxItems;
    FileDeleteListener deleteListener;
    ActiveLoader.StatusListener statusListener;

    public AudioCacheMap(int maxItems, FileDeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /** Returns the uri's entry, made (and the eldest evicted) when it is missing. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxItems) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            File file = new File(eldest.getValue().fileName);
            if (!eldest.getValue().locked && file.isFile()) {
                boolean ok = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), ok);
                }
            }
        }
    }

    private void changed(String uri, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, item.state);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = item(uri);
        item.progress = progress;
        changed(uri, item);
    }

    public synchronized void setProgressStatus(String uri, int progress, CacheItem.CacheState state) {
        CacheItem item = item(uri);
        item.progress = progress;
        item.state = state;
        changed(uri, item);
    }

    public synchronized void setStatus(String uri, CacheItem.CacheState state) {
        CacheItem item = item(uri);
        item.state = state;
        changed(uri, item);
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    /** Locks (true) or unlocks the entry's file against deletion. */
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = item(uri);
        item.locked = downloaded;
        changed(uri, item);
    }

    public synchronized boolean hasFile(String uri) {
        return getItem(uri).fileName.length() > 0;
    }

    /** The file path of an entry's uri; a key that is no entry's uri is taken as a path already. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : key;
    }

    public String createFilePath(String uri) {
        return getCacheDir() + "/" + Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    public synchronized void setFilePath(String uri, String path) {
        CacheItem item = item(uri);
        item.fileName = path;
        changed(uri, item);
    }

    /** The app's own folder on external storage, where the downloaded files go. */
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + getClass().getPackage().getName() + "/cache/audio").getPath();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public String getFileUrl(String filePath) {
        return Uri.fromFile(new File(filePath)).toString();
    }

    /** Takes in all entries of other, which win over this map's entries for the same uri. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
        evict();
    }

    synchronized void load(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            for (int n = in.readInt(); n > 0; n--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.locked = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                items.put(uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + file, e);
        }
        evict();
    }

    /** Writes to a temporary file first, so a failed save leaves the old file whole. */
    synchronized void save(File file) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.locked);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }
}
