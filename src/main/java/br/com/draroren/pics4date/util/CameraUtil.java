/*
 * Gives camera code a place on external storage for photos, plus helpers around those photos.
 * `setUpPhotoFile` asks `getAlbumDir` for the album folder, which first checks that external
 * storage is mounted and then resolves the path through `getDirectoryAlbum`. A uniquely named JPEG
 * file is then created there. Two helpers are unrelated to that chain:
 * `getPhotoOrientationFromMediaStore` reads a stored orientation back from MediaStore by file
 * path, and `galleryAddPic` asks the media scanner to index a saved file. No state is shared
 * between calls.
 */
package br.com.draroren.pics4date.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.draroren.corelibrary.util.DateUtil;
import com.draroren.corelibrary.util.VLog;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class CameraUtil
{
    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    
    private static final String CAMERA_DIR = "/dcim/";

    private static final String TAG = "CameraUtil";
        
    private static File getDirectoryAlbum(String albumName) 
    {
    	File directoryAlbum = null;
    	// From API 8 on, the album goes under the public Pictures directory; older releases build
    	// the path by hand as the storage root plus "/dcim/" plus the album name.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
    	{
    		directoryAlbum = new File(Environment.getExternalStoragePublicDirectory(
            	Environment.DIRECTORY_PICTURES), albumName);
    	}
    	else
    	{
			directoryAlbum = new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);
		}
    	
    	return directoryAlbum;
    }

    /**
     * Retrieves the album the picture will be saved to.
     * @param albumName diretory album that is going to be used to save photo.
     * @return the album dir.
     */
    public static File getAlbumDir(String albumName) 
    {
        File storageDir = null;
        
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
        {
        	storageDir = getDirectoryAlbum(albumName);
        	if (storageDir != null)
        	{
	            // `mkdirs` also returns false when the folder already exists, so `exists()`
	            // separates an existing album from a real failure; only a real failure returns
	            // null.
	            if (! storageDir.mkdirs()) {
	                if (!storageDir.exists()){
	                    Log.d(TAG, "failed to create directory");
	                    return null;
	                }
	            }
        	}
        } 
        else 
        {
            Log.v(TAG, "External storage is not mounted READ/WRITE.");
        }

        // Null when storage is not mounted.
        return storageDir;
    }

    public static int getPhotoOrientationFromMediaStore(ContentResolver cr, String imagePath)
    {
        // -1 is returned when the cursor is null, when no row matches, or when the stored
        // orientation is itself -1.
        int rotation = -1;
        
        String[] projection = { MediaStore.Images.Media.ORIENTATION };
        
        VLog.d(TAG, "Looking for image: [" + imagePath + "]");
        
        // The path is used as a LIKE pattern, so any % or _ in it act as wildcards; only the first
        // matching row is read.
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media.DATA + " LIKE ?", new String[] { imagePath }, null);
        
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                int columnIndex = cursor.getColumnIndex(projection[0]);
                
                rotation = cursor.getInt(columnIndex);
                
                if (rotation != -1)
                {
                    // The rotation value is already acquired.
                    VLog.d(TAG, "The rotation value is already stored at MediaStore DB."
                                            + " Rotation: [" + rotation + "]");
                    
                    cursor.close();
                    
                    return rotation;
                }                
            }
            else
            {
                Log.e(TAG, "DBG - The image could not be found at MediaStore.");
            }
            
            // This covers every path except the early return, which closes the cursor itself.
            cursor.close();
        }
        else
        {
            Log.e(TAG, "DBG - Could not find the picture on MediaStore.");
        }
        
        return rotation;
    }
    
    public static File setUpPhotoFile(String albumName) throws IOException 
    {
        // The name becomes "IMG_" plus the yyyyMMdd_HHmmss time plus "_", and `createTempFile`
        // then appends its own unique digits and ".jpg".
        String timeStamp = DateUtil.convertDateToString(new Date(), "yyyyMMdd_HHmmss");
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";

        File albumF = getAlbumDir(albumName);
        // If `getAlbumDir` returned null, `createTempFile` falls back to the system default temp
        // directory; creation failure surfaces as IOException.
        File imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
        return imageF;
    }
    
    /**
     * Notifies the gallery that a picture was added.
     */
    public static void galleryAddPic(String currentPhotoPath, Context context) 
    {
        // The broadcast carries a file URI for the path so the media scanner indexes it and
        // galleries list the photo.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(currentPhotoPath);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }
}
