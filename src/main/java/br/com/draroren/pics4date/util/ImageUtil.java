package br.com.draroren.pics4date.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64InputStream;
import android.util.Log;

import com.draroren.corelibrary.billing.Base64;
import com.draroren.corelibrary.util.VLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;

/**
 * Class is used for manipulating byte array, string files and bitmap.
 */
public class ImageUtil
{
	/**
	 * Static helpers. A null bitmap or null byte array throws InvalidParameterException rather
	 * than returning null.
	 */
	private static final String TAG = "ImageUtil";

	private static final String ERROR_INVALID_BITMAP     = "The bitmap is null.";
	private static final String ERROR_INVALID_BYTE_ARRAY = "The byte array is null or empty.";         

	/**
	 * Bound for both sides in loadBitmap(String): neither width nor height ends above this many
	 * pixels.
	 */
	private static final int    MAX_PICTURE_WIDTH   = 1024;

	/**
	 * Returns a Base64 representation of a specified image.
	 * @param bitmap The image.
	 * @return the Base64 image's representation.
	 * @throws FileNotFoundException
	 */
	public static final String getAsBase64(Bitmap bitmap) throws FileNotFoundException 
	{
		if (bitmap == null)
		{
			throw new InvalidParameterException(ERROR_INVALID_BITMAP);             
		}

		VLog.d(TAG, "Transforming to Image to Base64");

		// Goes through getBitmapAsByteArray, so the text length follows the lossless PNG size.
		String imgAsBase64 = Base64.encode(getBitmapAsByteArray(bitmap));

		VLog.d(TAG, "Base64 size: " + imgAsBase64.length());

		return imgAsBase64;
	}

	/**
	 * Returns a Base64 representation of a specified byte array that represents an image
	 * @param imageByteArray The image.
	 * @return the Base64 image's representation.
	 * @throws FileNotFoundException
	 */
	public static final String getAsBase64(byte[] imageByteArray) throws FileNotFoundException 
	{
		// Only null is rejected here; an empty array is passed on to the encoder.
		if (imageByteArray == null)
		{
			throw new InvalidParameterException();                
		}

		VLog.d(TAG, "Transforming to Image to Base64");

		String imgAsBase64 = Base64.encode(imageByteArray);

		VLog.d(TAG, "Base64 size: " + imgAsBase64.length());

		return imgAsBase64;
	}

	/***
	 * This method is used for reading an image file through a Base64 stream into a String.
	 * @param imageFilePath the Path that represents the file where the image resides.
	 * @return the content read from the image file.
	 * @throws FileNotFoundException
	 */
	public static final String getAsBase64(String imageFilePath) throws FileNotFoundException
	{
		StringBuilder imgAsBase64 = new StringBuilder();

		if(TextUtils.isEmpty(imageFilePath))
		{
			throw new InvalidParameterException();
		}

		File img = new File(imageFilePath);

		if(!img.exists())
		{
			throw new FileNotFoundException();
		}

		InputStream is = new FileInputStream(img);

		Base64InputStream encoder = new Base64InputStream(is, android.util.Base64.URL_SAFE, true);

		byte[] reader = new byte[1024];

		int count;

		try 
		{
			// Each chunk becomes text in the platform charset. A read error ends the loop, and
			// whatever was collected so far is returned without throwing.
			while((count = encoder.read(reader, 0, reader.length)) > 0)  
			{
				imgAsBase64.append(new String(reader, 0, count));
			}
		}
		catch (IOException e) 
		{
			Log.e(TAG, "DBG - Error parsing image to Base64.");
		}
		finally
		{
			try { is.close(); } 
			catch (IOException e) 
			{
				Log.e(TAG, "DBG - Error parsing image to Base64.");
			}

			if(encoder != null) 
			{
				try { encoder.close(); } 
				catch (IOException e) 
				{
					Log.e(TAG, "DBG - Error parsing image to encoder.");
				}
			}
		}

		return imgAsBase64.toString();
	}

	/**
	 * Reads image file into a Bitmap.
	 * @param imageFilePath the Path that represents the file where the image resides.
	 * @return the Bitmap representation of the image.
	 * @throws FileNotFoundException in case the file does not exists or is no image.
	 */
	public static final Bitmap loadBitmap(String imageFilePath, int width, int height) throws FileNotFoundException
	{
		File img = new File(imageFilePath);

		if(!img.exists())
		{
			throw new FileNotFoundException(imageFilePath);
		}

		BitmapFactory.Options bmOptions = new BitmapFactory.Options();

		// The first pass fills only outWidth and outHeight and allocates no pixels.
		bmOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(imageFilePath, bmOptions);

		bmOptions.inJustDecodeBounds = false;          

		VLog.d(TAG, "Original image size w:" + bmOptions.outWidth + " h:" + bmOptions.outHeight);

		// If the image would be rotated, change the width and height accordingly.
		if (isImageInLandscape(imageFilePath))
		{         
			// For a 90 or 270 degree image the sides are swapped, so the requested width applies
			// to the side that ends up horizontal.
			bmOptions.inSampleSize = calculateInSampleSize(bmOptions.outHeight, bmOptions.outWidth, width, height);
		}
		else
		{
			bmOptions.inSampleSize = calculateInSampleSize(bmOptions.outWidth, bmOptions.outHeight, width, height);
		}

		VLog.d(TAG, "inSampleSize:" + bmOptions.inSampleSize);

		Matrix matrix = new Matrix();

		getRotationMatrix(imageFilePath, matrix);

		// After this decode, outWidth and outHeight hold the sampled size, which is the size
		// createBitmap below needs; the values from the bounds pass would be larger than the
		// bitmap.
		Bitmap initialBmp = BitmapFactory.decodeFile(imageFilePath, bmOptions);

		if (initialBmp == null)
		{
			throw new FileNotFoundException(imageFilePath);
		}

		return Bitmap.createBitmap(initialBmp, 0, 0, bmOptions.outWidth, bmOptions.outHeight, matrix, true); 
	}

	/**
	 * Reads image file into a Bitmap.
	 * @param imageFilePath the Path that represents the file where the image resides.
	 * @return the Bitmap representation of the image.
	 * @throws FileNotFoundException in case the file does not exists or is no image.
	 */
	public static final Bitmap loadBitmap(String imageFilePath) throws FileNotFoundException
	{
		File img = new File(imageFilePath);

		if(!img.exists())
		{
			throw new FileNotFoundException(imageFilePath);
		}

		BitmapFactory.Options bmOptions = new BitmapFactory.Options();

		bmOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(imageFilePath, bmOptions);

		bmOptions.inJustDecodeBounds = false;          

		VLog.d(TAG, "Original image size w:" + bmOptions.outWidth + " h:" + bmOptions.outHeight);

		// If the image would be rotated, change the width and height accordingly.
		if (isImageInLandscape(imageFilePath))
		{         
			// A desired height of 1 makes the height ratio huge, so the width ratio decides. For
			// 4000x3000 this gives min(3000, round(3.9)) = 4.
			bmOptions.inSampleSize = calculateInSampleSize(bmOptions.outHeight, bmOptions.outWidth, 
					MAX_PICTURE_WIDTH, 1);
		}
		else
		{
			bmOptions.inSampleSize = calculateInSampleSize(bmOptions.outWidth, bmOptions.outHeight, 
					MAX_PICTURE_WIDTH, 1);
		}

		VLog.d(TAG, "inSampleSize:" + bmOptions.inSampleSize);

		Bitmap initialBmp = BitmapFactory.decodeFile(imageFilePath, bmOptions);

		if (initialBmp == null)
		{
			throw new FileNotFoundException(imageFilePath);
		}

		Matrix matrix = new Matrix();

		// Scaling uses the sampled size. For 6000x4000, round(5.86) = 6 decodes at 4, giving
		// 1500x1000; the scale is min(1024/1000, 1024/1500) = 0.683, giving 1024x683.
		getScalingMatrix(bmOptions, matrix, MAX_PICTURE_WIDTH);        

		// The rotation is post-concatenated, so it applies after the scaling. Because both sides
		// are capped, the rotation cannot break the bound.
		getRotationMatrix(imageFilePath, matrix);

		return Bitmap.createBitmap(initialBmp, 0, 0, bmOptions.outWidth, bmOptions.outHeight, matrix, true); 
	}

	/**
	 * Adds to the matrix the scaling needed to fit the picture into the maximum size.
	 */
	private static void getScalingMatrix(BitmapFactory.Options bmOptions, Matrix matrix, int maxSize)
	{
		// The smaller factor is used, so the longer side ends exactly at maxSize and the aspect
		// ratio is kept.
		if(bmOptions.outHeight > maxSize || bmOptions.outWidth > maxSize)
		{
			float scaling = Math.min((float)maxSize / bmOptions.outHeight, 
					(float)maxSize / bmOptions.outWidth);          

			VLog.d(TAG, "Scaling factor:" + scaling);

			matrix.postScale(scaling, scaling);
		}
	}

	/**
	 * Compress a image represented as a Bitmap and parses it into a byte array.
	 * @param bitmap the image represented as a Bitmap.
	 * @return the byte array representing the image.
	 */
	public static final byte[] getBitmapAsByteArray(Bitmap bitmap)
	{
		if (bitmap == null)
		{
			throw new InvalidParameterException(ERROR_INVALID_BITMAP);             
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// PNG is lossless and ignores the quality argument, so 0 loses no detail.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);

		return bos.toByteArray();
	}

	/**
	 * Returns an Image (in Bitmap format) from a byte array.
	 * @param byteArray The byte array used to retrieve the image.
	 * @return The image in Bitmap format.
	 */
	public static final Bitmap getByteArrayAsBitmap(byte[] byteArray)
	{
		if (byteArray == null || byteArray.length == 0)
		{
			throw new InvalidParameterException(ERROR_INVALID_BYTE_ARRAY);             
		}

		// decodeByteArray returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
	}

	/**
	 * Compresses an image.
	 * @param bitmap  the bitmap the is going to be compressed.
	 * @param format  one of the formats allowed by Android API.
	 * @param quality compressing rate - goes from 0 to 100.
	 * @return a byte array containing the compressed bitmap.
	 */
	public static final byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality)
	{
		if (bitmap == null)
		{
			throw new InvalidParameterException(ERROR_INVALID_BITMAP);             
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// Quality only matters for lossy formats; PNG ignores it.
		bitmap.compress(format, quality, bos);

		return bos.toByteArray();
	}

	/**
	 * Get desired sample size based on actual and desired dimensions from a picture.
	 * @param width current image width.
	 * @param height current image height.
	 * @param desiredWidth desired image width.
	 * @param desiredHeight desired image height.
	 * @return sample size used.
	 */
	public static final int calculateInSampleSize(int width, int height, int desiredWidth, int desiredHeight)
	{
		// Ratios are rounded, so 1100 against 1024 gives 1 and the image may stay slightly larger
		// than asked. A ratio that rounds to 0 is treated as 1 by BitmapFactory, which also rounds
		// any other value down to a power of two, so 3 decodes as 2.
		int inSampleSize  = 1;     

		if (height > desiredHeight || width > desiredWidth) 
		{
			// A desired size of 0 gives an infinite ratio, which Math.round turns into
			// Integer.MAX_VALUE.
			final int heightRatio = Math.round((float) height / (float) desiredHeight);
			final int widthRatio = Math.round((float) width / (float) desiredWidth);

			// Keeps the smallest ratio as the inSampleSize.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;               
		}

		return inSampleSize;
	}

	/**
	 * Adds to the matrix the rotation read from the image's EXIF.
	 */
	public static final void getRotationMatrix(String imageFilePath, Matrix matrix)
	{
		int rotation;

		rotation = getImageRotation(imageFilePath);        

		// A rotation of 0 adds nothing. postRotate appends, so any scaling already in the matrix
		// happens first.
		if(rotation > 0)
		{               
			matrix.postRotate(rotation);
		}        
	}  

	/**
	 * Return the current rotation of the image based on its EXIF.
	 * @param imageFilePath
	 * @return The image rotation angle based on its EXIF.
	 */
	public static int getImageRotation(String imageFilePath)
	{
		int rotation = 0;

		try
		{
			File imageFile = new File(imageFilePath);

			ExifInterface exifReader = new ExifInterface(imageFile.getAbsolutePath());

			// A missing orientation tag reads as normal, giving 0.
			int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
					ExifInterface.ORIENTATION_NORMAL);            

			// Flipped and transposed orientations are not listed, so they leave the rotation at 0.
			switch (orientation) 
			{
			case ExifInterface.ORIENTATION_NORMAL:
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation = 270;
				break;
			}

			VLog.d(TAG, "Exif orientation: " + orientation);
		}
		catch(Exception e)
		{
			// Any failure while reading the EXIF data yields 0.
			e.printStackTrace();
		}

		VLog.d(TAG, "The value of rotation is: [" + rotation + "]");

		return rotation;
	}

	/**
	 * Checks if the image would be rendered in a landscape mode.
	 * @param imageFilePath path for the image file.
	 * @return true if the image would be rendered in landscape. 
	 */
	public static boolean isImageInLandscape(String imageFilePath)
	{
		int rotation = getImageRotation(imageFilePath);

		// Only quarter turns swap the displayed sides; 180 keeps the original width and height.
		return (rotation == 90 || rotation == 270);
	}
}
