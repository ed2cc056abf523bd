/*
 * Maps each localstorage URL to a file in a localstorage folder under the app's files directory,
 * and reads, writes and deletes those files. Every method is synchronized on the class, so their
 * file operations never interleave.
 */
package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.BaseApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Data kept on the device under http://localstorage/... URLs, one file per URL. */
public class Localstorage {
    public static final String URL_PREFIX = "http://localstorage/";

    private Localstorage() {
    }

    public static boolean isLocalstorageUrl(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    private static File file(String url) {
        // Precondition: the URL starts with URL_PREFIX. Example: a URL ending in
        // localstorage/a/b.json maps to localstorage/a/b.json, and ".." is replaced with "_", so
        // "../x" becomes "_/x".
        String path = url.substring(URL_PREFIX.length()).replace("..", "_");
        return new File(new File(BaseApp.getInstance().getFilesDir(), "localstorage"), path);
    }

    /** The stored data, or null. */
    public static synchronized byte[] get(String url) {
        File f = file(url);
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            // A read error is reported the same way as a missing file, as null.
            return null;
        }
    }

    public static synchronized void put(String url, byte[] data) {
        File f = file(url);
        try {
            // Parent folders are created first. Unlike a read, a failed write throws.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), data);
        } catch (IOException e) {
            throw new IllegalStateException("Can't store " + url, e);
        }
    }

    public static synchronized void delete(String url) {
        // Deleting a file that is not there is ignored.
        file(url).delete();
    }
}
