package net.bradalin.android.foundation.util;

import java.util.ArrayList;

/**
 * Remote paths: absolute, "/"-separated, the root being "/".
 */
public class PathUtils {
    private PathUtils() {
    }

    public static String join(String parent, String name) {
        if (parent.endsWith("/")) {
            return parent + name;
        }

        return parent + "/" + name;
    }

    /** "/a/b" gives "/a", "/a" and "/" give "/". */
    public static String parent(String path) {
        int i = path.lastIndexOf('/');

        return i <= 0 ? "/" : path.substring(0, i);
    }

    /** The last segment: "/a/b" gives "b". */
    public static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The extension of a name without its dot, "" when it has none; never null. */
    public static String getExtension(String name) {
        int i = name.lastIndexOf('.');

        return i < 0 ? "" : name.substring(i + 1);
    }

    /** The name without its extension. */
    public static String getBaseName(String name) {
        int i = name.lastIndexOf('.');

        return i < 0 ? name : name.substring(0, i);
    }

    /** The non-empty segments of a path: "/a/b" gives [a, b]. */
    public static ArrayList<String> split(String path) {
        ArrayList<String> items = new ArrayList<String>();

        for (String item : path.split("/")) {
            if (!item.isEmpty()) {
                items.add(item);
            }
        }

        return items;
    }
}
