/*
 * Stand-in for Firebase Storage (com.google.firebase:firebase-storage is not served): the storage
 * bucket is a local folder, the one the app's config key "storage_dir" names (remote_config.json,
 * served by the Remote Config stand-in). The object "icon/a.png" is the file <storage_dir>/icon/a.png.
 */
package com.google.firebase.storage;

import com.welsaro.base.config.ConfigManager;

import java.io.File;

public class FirebaseStorage {
    public static final String CONFIG_KEY = "storage_dir";

    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    /** The bucket as the config names it now; without the setting every object is missing. */
    public static FirebaseStorage getInstance() {
        // Each call builds a new instance from the current "storage_dir" setting, where Firebase
        // hands back the one cached instance for the app.
        String dir = ConfigManager.getInstance().getConfigString(CONFIG_KEY, null);
        return new FirebaseStorage(dir == null || dir.isEmpty() ? null : new File(dir));
    }

    /** The bucket's root. */
    public StorageReference getReference() {
        return new StorageReference(root, "");
    }
}
