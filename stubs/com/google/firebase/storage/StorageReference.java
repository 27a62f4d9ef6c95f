/*
 * Stand-in for Firebase Storage's StorageReference (firebase-storage is not served): a path in
 * the local folder that stands for the bucket (see FirebaseStorage).
 */
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    /** The object at pathString below this one; "icon/a.png" and "/icon/a.png/" are the same. */
    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(root, path.isEmpty() ? child : path + "/" + child);
    }

    /** The object's full path in the bucket, starting with "/". */
    public String getPath() {
        return "/" + path;
    }

    /** Reads the object; FileNotFoundException when the bucket has no such object. */
    public InputStream openStream() throws IOException {
        // This synchronous read has no Firebase counterpart: the Firebase StorageReference reads
        // only through asynchronous tasks such as getStream() or getBytes().
        if (root == null) {
            throw new FileNotFoundException("no storage folder set: " + getPath());
        }
        return new FileInputStream(new File(root, path));
    }
}
