/*
 * Static helpers over path strings: an existence check, emptying and deleting folders, reading a
 * file extension, and a recursive walk that adds every non-directory file below a path to a list.
 * deleteFolder empties the folder through clearFolder before deleting it, because File.delete only
 * removes empty directories.
 */
package com.quadevia.tabridge.utils;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TaFile {

    /**
     * Check if a file exists
     */
    public static boolean exists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Empties the folder, then removes the folder itself.
     */
    public static boolean deleteFolder(String folderPath) {
        // Returns true when the folder was emptied and then deleted or is already gone, so a path
        // that never existed also returns true.
        return clearFolder(folderPath) && (new File(folderPath).delete() || !exists(folderPath));
    }

    public static boolean clearFolder(String folderPath) {

        try {
            File folder = new File(folderPath);
            // A plain file is deleted and reported as success whatever delete returns.
            if(folder.isFile()) {
                folder.delete();
                return true;
            }

            File[] files = folder.listFiles();

            if (files != null && files.length > 0) {
                for (File f : files) {
                    // Subdirectories are emptied first so the following delete can succeed; each
                    // single delete failure is ignored.
                    if (!f.isFile()) {
                        clearFolder(f.getPath());
                    }
                    f.delete();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getExtension(String filePath) {
        String extension = "";
        int i = filePath.lastIndexOf('.');
        int p = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));

        // Dots before the last separator don't count: "a.b/c" gives i=1 and p=3, so no extension,
        // while "dir/x.tar.gz" yields "gz".
        if (i > p) {
            extension = filePath.substring(i + 1);
        }
        return extension;
    }

    public static void scanFolder(File filesDir, List<File> filesAll) {
        try {
            if (filesAll == null) {
                filesAll = new ArrayList<File>();
            }
            if (filesDir != null) {
                if (filesDir.isDirectory()) {
                    Log.d("FILE_UTILS", filesDir.getPath());
                    File[] files = filesDir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            scanFolder(f, filesAll);
                        }
                    }
                } else {
                    // Only non-directories are collected; directories are walked into but never
                    // added.
                    filesAll.add(filesDir);
                    Log.d("FILE_UTILS", filesDir.getPath());
                }
            } else {
                Log.d("FILE_UTILS", "file is null");
            }

        } catch (Exception err) {
            if (filesDir != null ) {
                Log.d("FILE_UTILS", "something went wrong with: " + filesDir.toString());
            }
        }
    }
}
