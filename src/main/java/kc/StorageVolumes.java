/*
 * Builds the file picker's list of storage roots by probing the file system on every call.
 * getVolumes puts the primary external storage first when it is a directory. It then adds each
 * readable folder directly under /storage, except the ones that stand for the primary storage.
 * Each entry is a StorageVolume that records its path and whether it is read-only and removable.
 */
package kc;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage volumes the file picker offers: the primary external storage and every readable
 * volume mounted under /storage (SD cards, USB drives).
 */
public final class StorageVolumes {

    private StorageVolumes() {
    }

    public static List<StorageVolume> getVolumes() {
        List<StorageVolume> volumes = new ArrayList<>();
        File primary = Environment.getExternalStorageDirectory();
        if (primary.isDirectory()) {
            // Read-only means the app cannot write to the folder, not that the medium is locked;
            // for the primary storage, removable comes from the platform's flag.
            volumes.add(new StorageVolume(primary.getPath(), !primary.canWrite(), Environment.isExternalStorageRemovable()));
        }
        // listFiles returns null when /storage cannot be listed, which leaves only the primary
        // entry, or an empty list.
        File[] mounts = new File("/storage").listFiles();
        if (mounts != null) {
            for (File dir : mounts) {
                // "emulated" holds the primary storage and "self" links to it
                if (dir.isDirectory() && dir.canRead() && !dir.getName().equals("emulated") && !dir.getName().equals("self")) {
                    // Every mount found under /storage is marked removable.
                    volumes.add(new StorageVolume(dir.getPath(), !dir.canWrite(), true));
                }
            }
        }
        return volumes;
    }

    public static class StorageVolume {
        private final String path;
        private final boolean readOnly;
        private final boolean removable;

        public StorageVolume(String path, boolean readOnly, boolean removable) {
            this.path = path;
            this.readOnly = readOnly;
            this.removable = removable;
        }

        public String getPath() {
            return path;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public boolean isRemovable() {
            return removable;
        }
    }
}
