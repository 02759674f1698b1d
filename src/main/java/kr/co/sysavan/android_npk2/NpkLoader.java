/*
 * Wraps native NPK package and entity handles, which are raw longs from the NPK class, in Java
 * objects. Companion.openEntity reuses or opens a package, keyed by absolute file path in the
 * shared openPackages map, and then asks that package for an entity. Each Entity locks its
 * NpkPackage, the same monitor the package's synchronized methods use, so entity reads and size
 * queries never overlap a close.
 */
package kr.co.sysavan.android_npk2;

import java.io.File;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpkLoader {
	
    public static final Companion Companion = new Companion();
    
    public static final class NpkPackage {
        /**
         * Native package handle; 0 means it was never opened or is already closed, and every
         * method checks it before calling into NPK.
         */
        private long handle;
        
        public NpkPackage(long handle) {
            this.handle = handle;
        }

        /**
         * Returns null both when the package is closed and when NPK gives back a 0 entity handle,
         * so callers can't tell the two cases apart.
         */
        @Nullable
        public final synchronized Entity openEntity(@NotNull String entityPath) {
            long handle = this.handle;
            if (handle != 0L) {
                long entityHandle = NPK.getEntity(handle, entityPath);
                if (entityHandle != 0L) {
                    return new Entity(this, entityHandle);
                }
            }
            return null;
        }

        @Override
        protected final void finalize() {
            if (this.handle != 0L) {
                this.close();
            }

        }

        public final synchronized void close() {
            long handle = this.handle;
            if (handle != 0L) {
                NPK.closeNPKPackage(handle);
            }

            // Zeroing the handle makes a second close do nothing and makes later entity calls
            // return -1.
            this.handle = 0L;
        }

        public final long getHandle() {
            return this.handle;
        }
    }
    
    public static final class Entity {

        private final NpkPackage npkPackage;
        private final long entityHandle;

        public final int getEntitySize() {
            synchronized(this.npkPackage) {
                // -1 marks a closed package; the entity handle itself is never cleared, so the
                // package handle is what gets checked.
                if (this.npkPackage.getHandle() == 0L) {
                    return -1;
                }

                return NPK.getEntitySize(this.entityHandle);
            }
        }

        public final int readEntity(@NotNull byte[] buffer, int bufferOffset, int arrayOffset) {
            synchronized(this.npkPackage) {
                if (this.npkPackage.getHandle() == 0L) {
                    return -1;
                }

                return NPK.readEntity(this.entityHandle, buffer, bufferOffset, arrayOffset);
            }
        }

        public Entity(@NotNull NpkPackage obj, long handle) {
            this.npkPackage = obj;
            this.entityHandle = handle;
        }
    }
    public NpkLoader() {

    }
    
    public static final class Companion {
        @Nullable
        private final NpkPackage openPackage(String file, int blockSize, int sampleInterval, int alignment, int encEntities) {
            File npk = new File(file);
            // Holding the map lock makes the lookup and the open-and-insert one step, so two
            // threads asking for the same path don't open it twice.
            synchronized(openPackages) {
                NpkPackage pak = null;
                if (npk.isFile() && npk.exists()) {
                    String path = npk.getAbsolutePath();
                    // The cached package is reused; a new one is opened only when none is cached
                    pak = openPackages.get(path);
                    if (pak == null) {
                        long handle = NPK.openNPKPackage(path, blockSize, sampleInterval, alignment, encEntities);
                        if (handle != 0L) {
                            pak = new NpkPackage(handle);
                            openPackages.put(path, pak);
                        }
                    }
                }
                return pak;
            }
        }

        private Companion() {
            
        }

        @Nullable
        public final Entity openEntity(String npkPath, String path, int blockSize, int sampleInterval, int alignment, int encEntities) {
            NpkPackage pak = openPackage(npkPath, blockSize, sampleInterval, alignment, encEntities);
            return pak != null ? pak.openEntity(path) : null;
        }

    }
    
    /**
     * Both openers shown here lock on the map itself before they read or write it.
     */
    public static WeakHashMap<String, NpkPackage> openPackages = new WeakHashMap<>();
}
