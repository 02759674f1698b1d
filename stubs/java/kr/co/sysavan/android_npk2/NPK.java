package kr.co.sysavan.android_npk2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the native package library behind NPK (not in this repo, served by no registry): it
 * reads a zip file as the package. Handles are numbers handed out here, 0 meaning failure; the
 * open parameters (block size, sample interval, alignment, encrypted entities) are not needed to
 * read a zip and are ignored.
 */
public final class NPK {
    private static final AtomicLong next = new AtomicLong(1);
    private static final Map<Long, ZipFile> packages = new ConcurrentHashMap<>();
    private static final Map<Long, ZipEntry> entities = new ConcurrentHashMap<>();
    private static final Map<Long, ZipFile> entityPackages = new ConcurrentHashMap<>();

    private NPK() {
    }

    public static long openNPKPackage(String path, int blockSize, int sampleInterval, int alignment, int encEntities) {
        try {
            long handle = next.getAndIncrement();
            packages.put(handle, new ZipFile(path));
            return handle;
        } catch (IOException e) {
            return 0L;
        }
    }

    public static void closeNPKPackage(long handle) {
        ZipFile zip = packages.remove(handle);
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The entry of that name, or 0 when the package has none. */
    public static long getEntity(long handle, String name) {
        ZipFile zip = packages.get(handle);
        ZipEntry entry = zip == null ? null : zip.getEntry(name);
        if (entry == null || entry.isDirectory()) {
            return 0L;
        }
        long entity = next.getAndIncrement();
        entities.put(entity, entry);
        entityPackages.put(entity, zip);
        return entity;
    }

    public static int getEntitySize(long entity) {
        ZipEntry entry = entities.get(entity);
        return entry == null ? -1 : (int) entry.getSize();
    }

    /**
     * Copies up to size bytes of the entry, from offset on, to the start of buffer; returns how
     * many were copied, or -1 when the entry or its package is gone.
     */
    public static int readEntity(long entity, byte[] buffer, int offset, int size) {
        ZipEntry entry = entities.get(entity);
        ZipFile zip = entityPackages.get(entity);
        if (entry == null || !packages.containsValue(zip)) {
            return -1;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            in.skipNBytes(offset);
            return in.readNBytes(buffer, 0, Math.min(size, buffer.length));
        } catch (IOException e) {
            return -1;
        }
    }
}
