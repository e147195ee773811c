package com.veldavan.face.utils;

import java.io.File;

public class FileUtil {

    /** Deletes a file, or a folder with all it holds. */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /** Empties a folder, keeping the folder; a null or missing one is left alone. */
    public static void deleteDirChildren(String dir) {
        File[] children = dir == null ? null : new File(dir).listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
    }
}
