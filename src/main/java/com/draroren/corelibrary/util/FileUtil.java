package com.draroren.corelibrary.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Locale;

/**
 * Static helpers for storage space, file creation, deletion, copying and moving. Most methods
 * report failure by logging and returning null or false rather than throwing.
 */
public class FileUtil {
	private final static String TAG = "FileUtil";

	public final static int AVAILABLE_RW = 0;
	public final static int AVAILABLE_RO = 1;
	public final static int NOT_AVAILABLE = 2;

	/**
	 * 1024 * 1024, used to turn byte counts into megabytes.
	 */
	private final static int NUMBER_OF_BYTES_IN_ONE_MEGABYTE = 1048576;

	/**
	 * Returns the space available to the app at the given path, in megabytes, keeping the
	 * fraction.
	 */
	public static double getAvailableSpace(String path) {
		StatFs sdCardStat = new StatFs(path);
		// Both factors are widened to double before multiplying, so large volumes do not overflow
		// int. Example: 1048576 blocks of 4096 bytes is 4294967296 bytes, returned as 4096.0.
		double bytesAvailable = (double) sdCardStat.getAvailableBlocks()
				* (double) sdCardStat.getBlockSize();

		VLog.d(TAG, "DBG - The space in bytes is:" + bytesAvailable);

		// Return value in megabytes.
		return bytesAvailable / NUMBER_OF_BYTES_IN_ONE_MEGABYTE;
	}

	/**
	 * Return the available space on external media in megabytes.
	 */
	public static double getAvailableSpaceOnExternalFS() {
		return getAvailableSpace(Environment.getExternalStorageDirectory()
				.getPath());
	}

	/**
	 * Free space on the data partition, in megabytes.
	 */
	public static double getAvailableSpaceOnInternalFS() {
		return getAvailableSpace(Environment.getDataDirectory().getPath());
	}

	/**
	 * Save a file to the external media.
	 * 
	 * @param fileName
	 *            File name to be saved.
	 * @param dirName
	 *            The dir to be stored the file.
	 * @param data
	 *            The file itself.
	 * @return The full path of the file created in the external media.
	 */
	public static synchronized String saveFileToExternalMedia(String fileName,
			String dirName, byte[] data) {
		// Stays null unless the write succeeds, so null signals any failure. The class lock covers
		// this overload only; the stream overloads take it only at their final call.
		String fullFilename = null;

		// createFile returns an existing file as is. FileOutputStream without append truncates it,
		// so its old contents are replaced.
		File fileImage = FileUtil.createFile(dirName, fileName);

		if (fileImage != null) {
			OutputStream os = null;
			try {
				os = new BufferedOutputStream(new FileOutputStream(fileImage));
				os.write(data);
				fullFilename = fileImage.getPath();
			} catch (IOException e) {
				Log.e(TAG, "DBG - Error writing file:" + fileName);
			} finally {
				if (os != null) {
					try {
						// The path is recorded before this point, so a failure while closing is
						// only logged and the path is still returned.
						os.flush();
						os.close();
					} catch (IOException e) {
						Log.e(TAG, "DBG - IOException: ", e);
					}
				}
			}
		}

		return fullFilename;
	}

	public static String saveFileToExternalMedia(String fileName,
			String dirName, InputStream is) {
		// The stream is read to its end into one buffer and then closed here, so the caller cannot
		// reuse it. A read error saves nothing and gives null.
		byte[] buf = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			for (int read; (read = is.read(chunk)) != -1;) {
				out.write(chunk, 0, read);
			}
			buf = out.toByteArray();
			is.close();
		} catch (IOException e) {
			Log.e(TAG, "DBG - Error at saveFileToExternalMedia()", e);
			return null;
		}

		return saveFileToExternalMedia(fileName, dirName, buf);
	}

	/**
	 * Splits the path into parent directory and name. A bare name has a null parent.
	 */
	public static String saveFileToExternalMedia(File fullPath, InputStream is) {
		return saveFileToExternalMedia(fullPath.getName(),
				fullPath.getParent(), is);
	}

	/**
	 * Deletes regular files only. Null, missing paths and directories are logged and give false.
	 */
	public static boolean deleteFile(File file) {
		boolean ret = false;

		if (file != null) {
			if (file.exists()) {
				if (file.isFile()) {
					ret = file.delete();
					if (ret) {
						String absoluteFilePath = file.getAbsolutePath();
						// Logs only the last path segment.
						VLog.d(TAG, "DBG - The file "
								+ absoluteFilePath.substring(absoluteFilePath
										.lastIndexOf("/") + 1)
								+ " was successfuly removed from sdcard.");
					}
				} else {
					Log.e(TAG,
							"DBG - You are trying to delete a directory instead of a file.");
				}
			} else {
				Log.e(TAG,
						"DBG - The file you are trying to delete does not exist.");
			}
		} else {
			Log.e(TAG, "DBG - A null reference file was passed to delete.");
		}
		return ret;
	}

	/**
	 * Removes the directory and everything under it. A path that is missing or is not a directory
	 * is ignored without logging an error.
	 */
	public static void deleteDictory(String path) {
	    VLog.d(TAG, "Trying to delete following dir: [" + path + "]");
        File dictory = new File(path);
        if (dictory != null && dictory.exists() && dictory.isDirectory()) {
            deleteDictory(dictory);
        }
	}
	
	private static void deleteDictory(File dictory) {
		// Children go first because File.delete() fails on a non-empty directory.
		deleteFilesFromDirectory(dictory);
		if(dictory.delete()){
	           VLog.d(TAG, "Deleted directory " + dictory.getPath() + " with success");
		}else{
			VLog.d(TAG, "Fail on delete directory "+ dictory.getPath());
		}
	}
	
	/**
	 * Empties dir, recursing into subdirectories, but leaves dir itself. A failed delete is logged
	 * and the loop continues.
	 */
	public static void deleteFilesFromDirectory(File dir) {
		File[] files = FileUtil.getFilesInDirectory(dir, null);
		if (files != null && files.length > 0) {
			for (File file : files) {
				if(file.isFile()){
					if (file.delete()) {
						VLog.d(TAG, "File delete with success, " + file.getName());
					}else{
						VLog.d(TAG, "File delete with fail, " + file.getName());
					}
				}else{
					// Anything that is not a regular file is treated as a directory.
					FileUtil.deleteDictory(file);
				}
			}
		} else {
			Log.e(TAG, "DBG - There is no file in this directory to be deleted.");
		}
	}

	@SuppressLint("DefaultLocale")
	public static FileFilter getFileFilter(final String[] fileExtentionsToFilter) {
		FileFilter ff = null;
		if (fileExtentionsToFilter != null && fileExtentionsToFilter.length > 0) {
			ff = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					boolean isAccepted = false;
					for (int i = 0; i < fileExtentionsToFilter.length; i++) {
						// Locale.US keeps lowercasing independent of the device locale. This is a
						// plain suffix match: "pdf" also accepts "xpdf", so include the dot to
						// match extensions only.
						if (pathname.getName().toLowerCase(Locale.US)
								.endsWith(
										fileExtentionsToFilter[i]
												.toLowerCase(Locale.US))) {
							isAccepted = true;
							break;
						}
					}
					return isAccepted;
				}
			};
		}
		return ff;
	}

	/**
	 * Returns the files inside the given directory according to the used
	 * filter or all the files inside if it is not used.
	 * 
	 * @param filesInDir
	 *            The directory to be inspected.
	 * @param filter
	 *            The filter to apply, or null for all files.
	 * @return An array of files that belongs to the given directory.
	 */
	public static File[] getFilesInDirectory(File filesInDir, FileFilter filter) {
		// Null for a null argument, a non-directory, or a failed listing. An empty directory gives
		// an empty array.
		File[] files = null;

		// Checks if the directory is not null and if it is a directory.
		if (filesInDir == null) {
			Log.e(TAG, "DBG - The directory being inspected is null.");
		} else if (filesInDir.isDirectory()) {
			files = filesInDir.listFiles(filter);
		} else {
			Log.e(TAG, "DBG - The file passed is not a directory.");
		}

		return files;

	}

	/**
	 * Copies the whole file through channels, overwriting dst. Failures are thrown, not logged.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		FileInputStream inpuStream = new FileInputStream(src);
		FileOutputStream outputStream = null;
		FileChannel inChannel = inpuStream.getChannel();
		FileChannel outChannel = null;
		try {
			// Opened inside the try, so the source is closed when the destination cannot be.
			outputStream = new FileOutputStream(dst);
			outChannel = outputStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
			if (inpuStream != null)
				inpuStream.close();
			if (outputStream != null)
				outputStream.close();
		}
	}

	/**
	 * Move a file to another directory allowing to use a new name for this
	 * file.
	 * 
	 * @param originalFile
	 * @param dstFolder
	 * @param newName
	 * @return True if the file was moved. False otherwise.
	 */
	public static boolean moveFileToDir(File originalFile, File dstFolder,
			String newName) {
		File destinationFile = null;
		boolean moved = false;
		// The move is a copy followed by a delete. The destination folder is created first if
		// missing.
		boolean dirChecked = dstFolder.exists();

		if (!dirChecked) {
			dirChecked = dstFolder.mkdirs();
		}

		if (dirChecked) {
			if (!TextUtils.isEmpty(newName)) {
				destinationFile = new File(dstFolder, newName);

				try {
					copyFile(originalFile, destinationFile);
					// The delete result is not checked, so a true result only means the copy
					// completed.
					originalFile.delete();
					moved = true;
				} catch (IOException e) {
					Log.e(TAG, "DBG - Could not move the file " + originalFile.getName(), e);
				}
			} else {
				Log.e(TAG,
						"DBG - Could not move file because the file name is empty.");
			}
		}

		return moved;
	}

	/**
	 * Create a directory if it does not exist yet.
	 * 
	 * @param dirName
	 *            The path of the dir to be created.
	 * @return The dir, or null if it could not be created.
	 */
	public static File createDir(String dirName) {
		// exists() is also true for a regular file, so such a path is returned as if it were a
		// directory.
		File dirOnExternalMedia = new File(dirName);
		// Make sure the directory exists.
		boolean isDirAvailable = dirOnExternalMedia.exists()
				|| dirOnExternalMedia.mkdirs();
		if (!isDirAvailable) {
			dirOnExternalMedia = null;
		}
		return dirOnExternalMedia;

	}

	/**
	 * Creates an empty file into the specified directory. If there is already a
	 * file with the name passed that file is returned.
	 * 
	 * @param path
	 *            The directory where this file will be created.
	 * @param fileName
	 *            The name of the file to be created.
	 * @return Reference to the file that was created.
	 */
	public static File createFile(String path, String fileName) {
		VLog.d(TAG, "DBG - Saving file [" + fileName + "] on dir: [" + path + "]");

		File fileOnExternalMedia = null;

		// Null here means the directory neither existed nor could be created.
		File externalDirToCreateFile = createDir(path);

		if (externalDirToCreateFile == null) {
			Log.e(TAG, "DBG - Could not create the dir on external media.");
		} else {
			fileOnExternalMedia = new File(externalDirToCreateFile, fileName);
			try {
				// An existing file is returned untouched, without truncation.
				if (!fileOnExternalMedia.exists()) {
					if (!fileOnExternalMedia.createNewFile()) {
						fileOnExternalMedia = null;
						Log.e(TAG,
								"DBG - Could not create the file on external media.");
					}
				}
			} catch (IOException e) {
				fileOnExternalMedia = null;
				Log.e(TAG,
						"DBG - Could not create the file that will store book data.");
			}
		}

		return fileOnExternalMedia;
	}

	/**
	 * App-private internal storage, independent of the external media state.
	 */
	public static String getInternalMediaAppPath(Context context) {

		return (context.getFilesDir()).toString();

	}

	/**
	 * Null unless external storage is mounted read-write and the app directory resolves.
	 */
	public static String getExternalMediaAppPath(Context c) {
		String path = null;
		if (isExternalMediaAvailable() == AVAILABLE_RW) {
			File externalAppDir = c.getExternalFilesDir(null);
			if (externalAppDir != null) {
				path = externalAppDir.getPath();
			}
		}
		return path;
	}

	/**
	 * Returns AVAILABLE_RW, AVAILABLE_RO or NOT_AVAILABLE. Every other storage state, such as
	 * removed or shared, maps to NOT_AVAILABLE.
	 */
	public static int isExternalMediaAvailable() {
		int available = NOT_AVAILABLE;
		String externalStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			available = AVAILABLE_RW;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY
				.equals(externalStorageState)) {
			available = AVAILABLE_RO;
		}

		return available;
	}
}
