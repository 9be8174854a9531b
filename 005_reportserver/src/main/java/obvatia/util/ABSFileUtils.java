/*
 * Static file helpers: zipping a list of files, and existence checks for a folder or a file.
 */
package obvatia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ABSFileUtils {

    private ABSFileUtils() {
    }

    /** Zips the files that exist (flat, by their names) into zipPath. */
    public static void zipFiles(List<String> files, String zipPath) throws IOException {
        // The zip file is created or overwritten even when no listed file qualifies, and
        // try-with-resources closes it on success and on failure.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String name : files) {
                File file = new File(name);
                // Missing paths and directories are logged and skipped instead of failing the
                // whole zip.
                if (!file.isFile()) {
                    ExceptionHandler.addToLog("Not zipped, missing: " + name);
                    continue;
                }
                // Entries use only the file name, so two paths ending in the same name give a
                // duplicate entry and putNextEntry throws ZipException.
                zip.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
        }
    }

    public static void checkFolderExists(String folder) throws IOException {
        if (!new File(folder).isDirectory()) {
            throw new IOException("Folder " + folder + " does not exist");
        }
    }

    public static boolean fileExist(String folder, String fileName) {
        return new File(folder, fileName).isFile();
    }
}
