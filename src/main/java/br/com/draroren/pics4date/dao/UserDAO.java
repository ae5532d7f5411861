/*
 * Maps User objects to and from rows of the user table through the app's content provider.
 * getContentValues flattens a user for inserts and updates. getUserFromCursor fills an existing
 * User in place, so reads change the objects callers pass in instead of returning new ones. Single
 * reads choose their filter by the user's role, and list reads fetch many users in one IN query
 * and match each row back to its object by id. Writes run at once or are queued as
 * ContentProviderOperations for a batch.
 */
package br.com.draroren.pics4date.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import br.com.draroren.pics4date.model.User;
import br.com.draroren.pics4date.provider.ThreePicsForDateProvider;
import br.com.draroren.pics4date.table.UserTable;

import com.draroren.corelibrary.util.VLog;

import java.util.Arrays;
import java.util.List;

/**
 * User Data Access Class
 */
public final class UserDAO {
    private static final String TAG = "UserDAO";
    private final ContentResolver mResolver;

    /**
     * Required constructor for all DAOs.
     *
     * @param context calling context.
     */
    public UserDAO(Context context) {
        mResolver = context.getContentResolver();
    }

    /**
     * Converts  {@link User} into {@link ContentValues} so it can be
     * saved or updated into {@link UserTable} via {@link android.content.ContentProvider}.
     *
     * @param user User parameter of a method in this Data Access Class.
     * @return ContentValues.
     * @see {@link ContentValues}
     * @see {@link UserTable}
     */
    private ContentValues getContentValues(User user) {
        ContentValues cv = new ContentValues();
        cv.put(UserTable.USER_ID.getColumnName(), user.getId());
        cv.put(UserTable.NAME.getColumnName(), user.getName());
        cv.put(UserTable.CITY.getColumnName(), user.getCity());
        // The birthday is stored as epoch milliseconds from getTime, so the user must have a birth
        // date set before any create or update.
        cv.put(UserTable.BIRTHDAY.getColumnName(), user.getBirthDate().getTime());
        cv.put(UserTable.PERSONAL_INFO.getColumnName(), user.getPersonalInfo());
        VLog.d("USERDAO", "USER_INTEREST " + user.getInterest());
        return cv;
    }

    /**
     * Columns are read by UserTable enum ordinal, so the projection must follow that enum's order.
     * The birthday comes back as a long and personal info as an int.
     */
    private void getUserFromCursor(User user, Cursor cursor) {
        user.setId(cursor.getString(UserTable.USER_ID.ordinal()));
        user.setName(cursor.getString(UserTable.NAME.ordinal()));
        user.setCity(cursor.getString(UserTable.CITY.ordinal()));
        user.setBirthDate(cursor.getLong(UserTable.BIRTHDAY.ordinal()));
        user.setPersonalInfo(cursor.getInt(UserTable.PERSONAL_INFO.ordinal()));
    }

    public boolean create(User user) {
        Uri url = mResolver.insert(ThreePicsForDateProvider.CONTENT_URI_USER,
                getContentValues(user));

        return url != null;
    }

    public void create(User user, List<ContentProviderOperation> ops) {
        ops.add(ContentProviderOperation
                .newInsert(ThreePicsForDateProvider.CONTENT_URI_USER)
                .withValues(getContentValues(user))
                .build());
    }

    /**
     * For an owner, the query uses SELECTION_OWNER bound to the text of the user's personal info
     * value. For any other role it has no selection, and the first row returned is copied into the
     * user. With no row, the method returns false and the user is left unchanged.
     */
    public boolean read(User user) {
        boolean isSuccess = false;
        String selection = null;
        String[] selArg = null;
        if(user.getRole() == User.Role.OWNER)
        {
            selection = UserTable.SELECTION_OWNER;
            selArg = new String[] {String.valueOf(user.getPersonalInfo())};
        }
        Cursor cursor = mResolver.query(ThreePicsForDateProvider.CONTENT_URI_USER,
                UserTable.PROJECTION_ALL_COLUMNS, selection , selArg, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                getUserFromCursor(user, cursor);
                isSuccess = true;
            }
            cursor.close();
        }

        return isSuccess;
    }

    /**
     * A null or empty list returns false without querying. Otherwise one query fetches every
     * listed id, and true means at least one row matched.
     */
    public boolean read(List<? extends User> users) {
        boolean result = false;

        if (users != null && !users.isEmpty()) {
            // array holds the ids in list order, so an id's index in it is also its user's index
            // in the list. For example, users [a, b] give the arguments {"a","b"} and the
            // placeholders "?,?".
            String[] array = new String[users.size()];
            for (int x = 0; x < users.size(); x++) {
                array[x] = users.get(x).getId();
            }
            Cursor cursor = mResolver.query(ThreePicsForDateProvider.CONTENT_URI_USER, UserTable.PROJECTION_ALL_COLUMNS,
                    UserTable.USER_ID.getColumnName() + " IN ( " + makePlaceholders(users.size()) + " )", array,
                    null);

            VLog.d(TAG, "Contact user cursor is null ? " + (cursor == null));
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Rows are paired with users by id, as the rows come in no set order. Users
                    // with no row are left as they were.
                    do {
                        // indexOf returns the first match, so if the same id appears twice in the
                        // list only the earlier user is filled from the row.
                        getUserFromCursor(users.get(Arrays.asList(array).indexOf(cursor.getString(UserTable.USER_ID.ordinal()))), cursor);
                    } while (cursor.moveToNext());
                    result = true;
                }
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Builds len comma-separated question marks. For example, len 3 gives "?,?,?", whose 5
     * characters equal 3*2-1, the builder's initial capacity. A len below 1 throws, which read
     * never triggers because it rejects empty lists first.
     */
    private String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * The values include the id itself and SELECTION_BY_ID matches that same id, so the row keeps
     * its key. The method returns true when at least one row changed.
     */
    public boolean update(User user) {
        String selection = UserTable.SELECTION_BY_ID;
        ContentValues cv = getContentValues(user);
        String[] selectionArgs = {String.valueOf(user.getId())};
        int rowsAffected = mResolver.update(ThreePicsForDateProvider.CONTENT_URI_USER,
                cv, selection, selectionArgs);

        return rowsAffected > 0;
    }

    /**
     * Queued twin of update(User), with the same selection and values, which is applied only when
     * the caller runs ops.
     */
    public void update(User user, List<ContentProviderOperation> ops) {
        String selection = UserTable.SELECTION_BY_ID;
        String[] selectionArgs = {String.valueOf(user.getId())};
        ops.add(ContentProviderOperation
                .newUpdate(ThreePicsForDateProvider.CONTENT_URI_USER)
                .withValues(getContentValues(user))
                .withSelection(selection, selectionArgs)
                .build());
    }

    /**
     * Deletes the user related to that ID.
     *
     * @param user User to be deleted.
     * @return boolean value indicating whether one row was affected (true) or not.
     */
    public boolean delete(User user) {
        // The row is chosen by the user's id alone, whatever its role.
        String selection = UserTable.SELECTION_BY_ID;
        String[] selectionArgs = {String.valueOf(user.getId())};
        int rowsAffected = mResolver.delete(ThreePicsForDateProvider.CONTENT_URI_USER,
                selection, selectionArgs);

        return rowsAffected > 0;
    }

    /**
     * A null selection deletes every user row. The method returns true only if the table was not
     * empty.
     */
    public boolean clear() {
        int rowsAffected =
                mResolver.delete(ThreePicsForDateProvider.CONTENT_URI_USER, null, null);

        return rowsAffected > 0;
    }
}
