/*
 * Joins a folder and a name with the platform separator, e.g. "a" and "b.txt" give "a/b.txt".
 */
package app.common.io.file;

import java.io.File;

public class PathUtils {
    public static String combine(String dir, String name) {
        return new File(dir, name).getPath();
    }
}
