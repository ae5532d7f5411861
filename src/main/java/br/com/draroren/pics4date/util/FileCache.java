/*
 * Keeps downloaded files in one directory under the app's cache directory, reached through a
 * lazily created singleton. `init` must run first: until it succeeds `mCacheDir` is null, and
 * `getFile` returns null for every URL. `getFile` names the cache file after the URL's last path
 * segment and creates an empty file if none exists, so two URLs ending in the same name share one
 * file. `finish` deletes everything inside the cache directory recursively but keeps the directory
 * itself.
 */
package br.com.draroren.pics4date.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draroren.corelibrary.util.VLog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public final class FileCache 
{
    private static final String TAG = "FileCache";
    
    private static FileCache INSTANCE = null;
    
    private File mCacheDir;
    
    /**
     * Synchronized so that concurrent first calls still build only one instance.
     */
    public static synchronized FileCache getInstance() 
    {
        if(INSTANCE == null) 
        {
            INSTANCE = new FileCache();
        }
        
        return INSTANCE;
    }
    
    private FileCache()
    {
    }
    
    public void init(Context context)
    {
        // `createDir` yields null if the directory cannot be made, which leaves `getFile`
        // returning null.
        mCacheDir = createDir(context.getCacheDir().getAbsolutePath());
    }
    
    public void finish()
    {
        deleteFilesFromDirectory(mCacheDir);
    }
    
    public File getFile(String url) 
    {
        File cacheFile = null;
        
        if(mCacheDir != null)
        {
            // For "a/b/pic.png" the name is "pic.png"; a URL ending in '/' gives an empty name and
            // a URL with no '/' gives -1, and both return null. A null url throws
            // NullPointerException.
            int fileNameIndex = url.lastIndexOf('/');
            if(fileNameIndex >= 0) 
            {
                String fileName = url.substring(fileNameIndex + 1);
            
                if (!TextUtils.isEmpty(fileName))
                {
                    // An existing file with this name is returned as is, not emptied.
                    cacheFile = createFile(mCacheDir.getAbsolutePath(), fileName);
                    VLog.d(TAG, "DBG - File created with success.");
                }
                else
                {
                    Log.e(TAG, "DBG - Error getting file name. 1");
                }
            }
            else
            {
                Log.e(TAG, "DBG - Error getting file name. 2");
            }
        }
        
        return cacheFile;      
    }
    
    private static File createDir(String dirPath)
    {
        File dir = new File(dirPath);
        
        boolean isDirAvailable = false;

        if(dir.exists()) 
        {
            isDirAvailable = true;
        }
        else
        {
            isDirAvailable = dir.mkdirs();
        }
        
        if (!isDirAvailable)
        {
            // Null tells callers the directory is unusable.
            dir = null;
        }
        
        return dir;
    }
    
    private static void deleteFilesFromDirectory(File dir)
    {
        // A null filter lists every entry; the result is null when `dir` is null or not a
        // directory.
        File[] files = getFilesInDirectory(dir, null);
        
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isFile())
                {
                    file.delete();
                }
                else
                {
                    // Subdirectories are emptied and then removed through `deleteDictory`, which
                    // recurses back here.
                    deleteDictory(file); 
                }
            }
        }
        else
        {
            Log.e(TAG, "DBG - There is no file in this directory to be deleted.");
        }
    }
    
    private static File[] getFilesInDirectory(File dir, FileFilter filter)
    {
        File[] result = null;
        
        if (dir == null)
        {
            Log.e(TAG, "DBG - The directory being inspected is null.");
        }
        else if (dir.isDirectory())
        {
            result = dir.listFiles(filter);
        }
        else
        {
            Log.e(TAG, "DBG - The file passed is not a directory.");
        }
        
        return result;
    }
    
    private static void deleteDictory(File dir)
    {
        if (dir != null && dir.exists())
        {
            deleteFilesFromDirectory(dir);
            
            // Runs after the contents are cleared because `File.delete` removes only empty
            // directories.
            dir.delete();
            
            VLog.d(TAG, "Deleted with success");           
        }
    }
    
    /**
     * Static and independent of `init`: it creates `dirPath` if needed and may be called with any
     * directory.
     */
    public static File createFile(String dirPath, String fileName)
    {
        File result = null;
        
        VLog.d(TAG, "DBG - Saving file [" + fileName + "] on dir: [" + dirPath + "]");

        File storageDir = createDir(dirPath);
        
        if (storageDir == null)
        {
            Log.e(TAG, "DBG - Could not create the dir on external media.");            
        }
        else
        {
            File file = new File(storageDir, fileName);
            
            try
            {
                // Checking `exists()` first lets an already cached file be returned;
                // `createNewFile` returns false if the file appeared between the two calls.
                if (file.exists() || file.createNewFile())
                {
                    result = file;
                } 
                else
                {
                    Log.e(TAG, "DBG - Could not create the file on external media."); 
                }
            }
            catch(IOException e)
            {
                // On IOException the failure is logged and null is returned.
                VLog.d(TAG, "DBG - Could not create the file that will store book data.");
            }
        }
        
        return result;
    }
}
