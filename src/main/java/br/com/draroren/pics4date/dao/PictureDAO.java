/*
 * Saves, loads, updates and deletes a user's pictures through the app's content provider, with
 * rows keyed by owner id and picture type. One helper flattens a Picture into row values, storing
 * its type as the enum ordinal, its URL as text and its image bytes as a blob. Another helper
 * rebuilds a Picture from a cursor row. Loads append to a list the caller owns, and list updates
 * are queued as ContentProviderOperations for a batch the caller applies.
 */
package br.com.draroren.pics4date.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.pics4date.model.Picture;
import br.com.draroren.pics4date.provider.ThreePicsForDateProvider;
import br.com.draroren.pics4date.table.PictureTable;

import com.draroren.corelibrary.util.VLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link Picture} table's Data Access Object (DAO).
 */
public final class PictureDAO {
    private static final String TAG = "PictureDAO";
    private final ContentResolver mResolver;

    /**
     * Required constructor for all DAOs.
     *
     * @param context calling context.
     */
    public PictureDAO(Context context) {
        this.mResolver = context.getContentResolver();
    }

    /**
     * The type is stored as its Picture.Type ordinal, so the second constant is stored as 1. URL
     * and image are put only when non-null, which leaves those columns out of the values entirely
     * and out of any update built from them.
     */
    private ContentValues getContentValues(String userId, Picture picture) {
        ContentValues cv = new ContentValues();
        cv.put(PictureTable.OWNER_ID.getColumnName(), userId);
        cv.put(PictureTable.TYPE.getColumnName(), picture.getType().ordinal());
        cv.put(PictureTable.LOCAL_PATH.getColumnName(), picture.getLocalFilePath());
        if (picture.getUrl() != null) {
            cv.put(PictureTable.URL.getColumnName(), picture.getUrl().toString());
        }
        if (picture.getData() != null) {
            cv.put(PictureTable.IMAGE.getColumnName(), picture.getData());
        }
        return cv;
    }

    /**
     * The type is recovered with values()[ordinal], so reordering or removing Picture.Type
     * constants changes the meaning of rows already stored. An empty URL leaves the picture's URL
     * unset. A malformed URL is printed and left unset, and the rest of the row is still read.
     */
    private Picture getPictureFromCursor(Cursor cursor) {
        Picture picture = new Picture();
        picture.setType(Picture.Type.values()[cursor.getInt(PictureTable.TYPE.ordinal())]);
        picture.setLocalFilePath(cursor.getString(PictureTable.LOCAL_PATH.ordinal()));
        String url;
        try {
            url = cursor.getString(PictureTable.URL.ordinal());
            if (!TextUtils.isEmpty(url)) {
                picture.setUrl(new URL(url));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        picture.setData(cursor.getBlob(PictureTable.IMAGE.ordinal()));

        return picture;
    }

    /**
     * Saves the given pictures to db.
     *
     * @param userId   Picture's owner.
     * @param pictures Pictures.
     * @return boolean value indicating whether they were all saved Successfully or not.
     */
    public boolean create(String userId, List<Picture> pictures) {
        ContentValues cv;
        boolean isSuccess = true;
        for (Picture picture : pictures) {
            cv = getContentValues(userId, picture);
            if (cv != null) {
                isSuccess &=
                        (mResolver.insert(ThreePicsForDateProvider.CONTENT_URI_PICTURE, cv) != null);
            } else {
                Log.e(TAG, "DBG - Trying to save a picture that could not be " +
                        "found in the phone.");
                isSuccess = false;
            }
        }

        return isSuccess;
    }

    /**
     * Single-picture form. It returns true only when the provider returns a URI for the new row.
     */
    public boolean create(String userId, Picture picture) {
        ContentValues cv;
        boolean isSuccess = true;
        cv = getContentValues(userId, picture);
        if (cv != null) {
            isSuccess &=
                    (mResolver.insert(ThreePicsForDateProvider.CONTENT_URI_PICTURE, cv) != null);
        } else {
            Log.e(TAG, "DBG - Trying to save a picture that could not be " +
                    "found in the phone.");
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Matching rows are appended to userPictures, and its existing entries are kept. With no rows,
     * or a null cursor, the list is untouched and the method returns false.
     */
    public boolean read(String userId, List<Picture> userPictures) {
        boolean isSuccess = false;
        Cursor cursor = mResolver.query(ThreePicsForDateProvider.CONTENT_URI_PICTURE,
                PictureTable.PROJECTION_ALL_COLUMNS, PictureTable.SELECTION_BY_ID, new String[]{userId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                List<Picture> pictures = new ArrayList<>(cursor.getCount());
                // DBG CODE
                do {
                    pictures.add(getPictureFromCursor(cursor));
                    VLog.d(TAG, getPictureFromCursor(cursor).getLocalFilePath());
                } while (cursor.moveToNext());
                userPictures.addAll(pictures);
                isSuccess = true;
            }
            // The cursor is closed on both the empty and the filled path.
            cursor.close();
        }

        return isSuccess;
    }

    /**
     * Selects by owner and type ordinal, so every row of this owner with this picture's type is
     * overwritten with its values.
     */
    public boolean update(String userId, Picture picture) {
        boolean isSuccess = false;
        String selection = PictureTable.SELECTION_BY_ID_AND_TYPE;
        ContentValues cv = getContentValues(userId, picture);
        if (cv != null) {
            String[] selectionArgs = {userId, String.valueOf(picture.getType().ordinal())};
            int rowsAffected = mResolver.update(ThreePicsForDateProvider.CONTENT_URI_PICTURE,
                    cv, selection, selectionArgs);
            if (rowsAffected > 0) {
                isSuccess = true;
            }
        }

        return isSuccess;
    }

    /**
     * Queues one update per picture, each selecting by owner and that picture's type. Nothing is
     * written until the caller applies ops.
     */
    public void update(String userId, List<Picture> pictures,
                       List<ContentProviderOperation> ops) {
        String selection = PictureTable.SELECTION_BY_ID_AND_TYPE;
        for (Picture picture : pictures) {
            String[] selectionArgs = {userId, String.valueOf(picture.getType().ordinal())};
            ops.add(ContentProviderOperation.newUpdate(
                    ThreePicsForDateProvider.CONTENT_URI_PICTURE)
                    .withValues(getContentValues(userId, picture))
                    .withSelection(selection, selectionArgs)
                    .build());
        }
    }

    /**
     * Removes all pictures of the given owner, whatever their type. The method returns true if any
     * existed.
     */
    public boolean delete(String userId) {
        int rowsAffected =
                mResolver.delete(ThreePicsForDateProvider.CONTENT_URI_PICTURE,
                        PictureTable.SELECTION_BY_ID, new String[]{userId});

        return rowsAffected > 0;
    }

    /**
     * A null selection empties the picture table for every owner.
     */
    public boolean clear() {
        int rowsAffected = mResolver
                .delete(ThreePicsForDateProvider.CONTENT_URI_PICTURE, null, null);
        return rowsAffected > 0;
    }
}
