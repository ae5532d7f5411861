/*
 * Unpacks a zip archive into a destination directory, one entry at a time in the archive's order.
 * Each entry path is first checked with isInsideDir so that names such as "../x" cannot write
 * outside the destination; such entries are skipped and logged. Directory entries become
 * directories through FileUtil.createDir, and file entries have their parent directory created
 * before their bytes are copied in 8 KB blocks. The method returns true only when every entry was
 * extracted or skipped. A missing archive, a directory that cannot be created or an I/O error
 * gives false and may leave earlier entries on disk.
 */
package com.draroren.corelibrary.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipUtil {
    private final static String TAG = "ZilUtil";
    private static final String NEW_DIR_PATH = "%s/%s";

    public static boolean decompress(File zipFile, File destDir) {
        BufferedOutputStream dest = null;
        BufferedInputStream is = null;
        ZipFile zipf = null;
        int currentByte;
        boolean success = false;

        byte data[] = new byte[8192];
        File fileToUnzip;
        File dirToCreate;
        try {
            if (!zipFile.exists()) {
                // A missing archive returns false before anything is opened, so the finally block
                // has nothing to close.
                return success;
            }
            zipf = new ZipFile(zipFile, ZipFile.OPEN_READ);
            for (Enumeration<?> e = zipf.entries(); e.hasMoreElements();) {
                ZipEntry ze = (ZipEntry) e.nextElement();

                // Skip entries whose path would leave the destination dir.
                if (destDir != null && !isInsideDir(destDir, new File(destDir, ze.getName()))) {
                    // This check runs only when destDir is not null.
                    Log.e(TAG, "DBG - Skipping zip entry outside of the destination dir: " + ze.getName());
                    continue;
                }

                if (ze.isDirectory()) {
                    dirToCreate = FileUtil.createDir(String.format(NEW_DIR_PATH, destDir, ze.getName()));

                    if (dirToCreate != null) {
                        VLog.d(TAG, "Unzipping dir: [" + dirToCreate.getAbsolutePath() + "]");
                    } else {
                        Log.e(TAG, "DBG - Could not unzip the dir " + ze.getName()
                                + ", please check storage available space.");
                        return success;
                    }
                } else {
                    fileToUnzip = new File(destDir, ze.getName());

                    // createDir returns the directory if it already exists and creates it
                    // otherwise. Entries listed before their own directory entry therefore still
                    // extract.
                    if (FileUtil.createDir(fileToUnzip.getParent()) != null) {
                        VLog.d(TAG, "Unzipping file: [" + fileToUnzip.getAbsolutePath() + "]");

                        is = new BufferedInputStream(zipf.getInputStream(ze));

                        // FileOutputStream replaces an existing file of the same name.
                        dest = new BufferedOutputStream(new FileOutputStream(fileToUnzip), 8192);

                        while ((currentByte = is.read(data, 0, 8192)) != -1) {
                            dest.write(data, 0, currentByte);
                        }
                        dest.flush();
                        dest.close();
                        is.close();
                    } else {
                        Log.e(TAG, "DBG - Could not unzip the file " + ze.getName()
                                + ", please check storage available space.");
                        return success;
                    }
                }
            }

            success = true;

        } catch (FileNotFoundException e) {
            Log.e(TAG, "DBG - Could not find the zipped file to decompress.", e);
        } catch (IOException e) {
            Log.e(TAG, "DBG - Error decompressing zip file.", e);
        } finally {
            // Closing the archive also closes the entry stream read from it.
            try {
                if (dest != null) {
                    dest.close();
                }
                if (zipf != null) {
                    zipf.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "DBG - Error closing the zip file.", e);
            }
        }
        return success;
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links, so with dir /data/out an entry "../x"
     * gives /data/x and is rejected. Adding the separator stops a sibling such as /data/out2 from
     * passing the prefix test. An IOException here propagates to decompress, which stops and
     * returns false.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
    }

}
