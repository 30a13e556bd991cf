package com.zenvatro.utils;

public class AmazonUtils {

    /**
     * Joins a folder and a path with one slash: "a/" and "/b" give "a/b".
     */
    public static String getPath(String folder, String path) {
        if (folder.endsWith("/") && path.startsWith("/")) {
            return folder + path.substring(1);
        }
        if (folder.isEmpty() || folder.endsWith("/") || path.startsWith("/")) {
            return folder + path;
        }
        return folder + "/" + path;
    }
}
