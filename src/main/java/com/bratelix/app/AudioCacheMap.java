package com.bratelix.app;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: each audio URI with its CacheItem. The service changes a map on the main thread
 * while AudioCacheSaver saves it on its worker thread, so every access to the entries holds the
 * map's lock. The listeners are called outside it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean wasDeleted);
    }

    /**
     * A shared placeholder for "no cache yet".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items;
    volatile DeleteListener deleteListener;
    volatile StatusListener statusListener;

    public AudioCacheMap() {
        this(16, null);
    }

    public AudioCacheMap(int initialCapacity, DeleteListener deleteListener) {
        this.items = new HashMap<>(initialCapacity);
        this.deleteListener = deleteListener;
    }

    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.flag;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? "" : item.path;
    }

    public String getName(String uri) {
        return AudioCacheService.getFileName(getPath(uri));
    }

    /**
     * Android points java.io.tmpdir at the app's cache folder, so this needs no Context.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /**
     * A path in getDirectory() that no file and no other entry holds yet. It keeps the URI's file
     * name, with "-1", "-2", ... before the extension while that name is taken.
     */
    public synchronized String createPath(String uri) {
        String name = AudioCacheService.getFileName(uri.replaceAll("[?#].*", ""));
        if (name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isHeldByOther(uri, file.getPath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    private boolean isHeldByOther(String uri, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && path.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * A replaced path whose file exists loses that file; the outcome goes to deleteListener.
     */
    public void setPath(String uri, String path) {
        String replaced;
        synchronized (this) {
            CacheItem item = obtain(uri);
            replaced = item.path;
            item.path = path;
        }
        if (replaced.length() > 0 && !replaced.equals(path) && new File(replaced).exists()) {
            boolean deleted = new File(replaced).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(uri, replaced, deleted);
            }
        }
    }

    public synchronized void setFlag(String uri, boolean flag) {
        obtain(uri).flag = flag;
    }

    public synchronized void setSize(String uri, int size) {
        obtain(uri).size = size;
    }

    public void setStatus(String uri, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            obtain(uri).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public void setSizeAndStatus(String uri, int size, CacheItem.CacheItemStatus status) {
        setSize(uri, size);
        setStatus(uri, status);
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Adds the other map's entries. Where both hold a URI, the other's entry wins unless only this
     * one's is flagged.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            String uri = entry.getKey();
            CacheItem theirs = entry.getValue();
            if (!theirs.flag && isCached(uri)) {
                continue;
            }
            setPath(uri, theirs.path);
            setFlag(uri, theirs.flag);
            setSizeAndStatus(uri, theirs.size, theirs.status);
        }
    }

    /**
     * Writes the entries to the app's private file. A cancelled save writes nothing, so the old
     * file stays whole.
     */
    public void save(Context context, String fileName, CancelToken token) throws IOException {
        Map<String, CacheItem> entries = snapshot();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            if (token.isCancelled()) {
                return;
            }
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.flag);
        }
        try (OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            bytes.writeTo(file);
        }
    }

    /**
     * Reads the entries of the app's private file into this map, until the token is cancelled.
     * A missing file throws FileNotFoundException.
     */
    public void load(Context context, String fileName, CancelToken token) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            for (int count = in.readInt(); count > 0 && !token.isCancelled(); count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.size = in.readInt();
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                item.flag = in.readBoolean();
                synchronized (this) {
                    items.put(uri, item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not an audio cache file: " + fileName, e);
        }
    }
}
