package com.ralnotor.troposphere.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/** Files of the app. */
public class IOUtil {
    private IOUtil() {
    }

    /** A new empty file "prefix...extension" in the app's cache folder, or in its subfolder dir. */
    public static File createTempFile(Context context, String dir, String prefix, String extension) throws IOException {
        File folder = dir == null ? context.getCacheDir() : new File(context.getCacheDir(), dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        return File.createTempFile(prefix, "." + extension, folder);
    }
}
