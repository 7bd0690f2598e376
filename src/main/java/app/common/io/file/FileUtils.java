/*
 * Wraps java.io.File and NIO calls so callers get null or false instead of exceptions.
 */
package app.common.io.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class FileUtils {
    /**
     * The file's text in the platform default charset, the one saveToFile writes; null when it
     * cannot be read.
     */
    public static String readFileToString(String path) {
        try {
            // The whole file is read into memory; any read failure, including a missing file,
            // gives null.
            return new String(Files.readAllBytes(new File(path).toPath()), Charset.defaultCharset());
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isFileExists(String path) {
        // A directory path gives false, as does null.
        return path != null && new File(path).isFile();
    }

    public static boolean deleteFile(String path) {
        // False for null, a missing file or a failed delete; a folder is deleted only when empty.
        return path != null && new File(path).delete();
    }
}
