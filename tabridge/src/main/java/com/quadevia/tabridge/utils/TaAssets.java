/*
 * Copies bundled assets to a folder on disk and keeps their relative paths. copyFileOrDir lists a
 * path and calls itself for each child. copyFile streams one asset to destination/file and first
 * creates any missing parent folders.
 */
package com.quadevia.tabridge.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TaAssets {

    /**
     * Copies the asset at path file, a single file or a folder with all that is under it, to
     * destination/file. Any failure is thrown to the caller.
     */
    public static void copyFileOrDir(Context context, String file, String destination) throws IOException {
        AssetManager assets = context.getAssets();
        // An asset that is a file lists no children, so a null or empty list sends the path to
        // copyFile.
        String[] children = assets.list(file);
        if (children == null || children.length == 0) {
            copyFile(assets, file, destination);
        } else {
            File dir = new File(destination, file);
            // isDirectory is checked first so an existing folder is reused. Only a failed mkdirs
            // aborts the copy.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            for (String child : children) {
                // Children keep the parent prefix. For example, "www" with child "js" recurses as
                // "www/js" and lands at destination/www/js.
                copyFileOrDir(context, file + File.separator + child, destination);
            }
        }
    }

    private static void copyFile(AssetManager assets, String file, String destination) throws IOException {
        File target = new File(destination, file);
        File parent = target.getParentFile();
        // parent is null only when file has no folder part, in which case destination itself must
        // already exist.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        // A missing asset throws here.
        try (InputStream in = assets.open(file); OutputStream out = new FileOutputStream(target)) {
            // Copies in 8192-byte chunks. read returns -1 only at end of stream, and only the
            // bytes actually read are written.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
