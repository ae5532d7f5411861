/*
 * Persists chat messages through the app's content provider and converts between Message objects
 * and rows with one helper in each direction. Writes either run at once and report success, or are
 * appended as ContentProviderOperations to a caller's list for a later batch. The message id ties
 * the object to its row. On insert a negative id is left out so the provider assigns one, and
 * create copies the new id back into the object. Update and delete then select the row by that id.
 */
package br.com.draroren.pics4date.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import br.com.draroren.pics4date.model.Message;
import br.com.draroren.pics4date.provider.ThreePicsForDateProvider;
import br.com.draroren.pics4date.table.MessageTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Access Object for {@link Message}.
 */
public final class MessageDAO {
    private final ContentResolver mResolver;

    /**
     * Required constructor for all DAOs.
     *
     * @param context calling context.
     */
    public MessageDAO(Context context) {
        mResolver = context.getContentResolver();
    }

    /**
     * Ids below zero mark an unsaved message, so the id column is omitted and the provider picks
     * one. An id of zero or more is written as given, which sets the row's id on insert.
     */
    private ContentValues getContentValues(Message message) {
        ContentValues cv = new ContentValues();
        if (message.getId() >= 0) {
            cv.put(MessageTable.MESSAGE_ID.getColumnName(), message.getId());
        }
        cv.put(MessageTable.SENDER_ID.getColumnName(), message.getSenderid());
        cv.put(MessageTable.ADDRESSEE_ID.getColumnName(), message.getAddresseeid());
        cv.put(MessageTable.TEXT.getColumnName(), message.getMessage());
        cv.put(MessageTable.TIMESTAMP.getColumnName(), message.getDateInMillis());
        // The status is stored in the INFO column.
        cv.put(MessageTable.INFO.getColumnName(), message.getStatus());

        return cv;
    }

    /**
     * Each column is read at its MessageTable enum ordinal, so PROJECTION_ALL_COLUMNS must list
     * its columns in that enum's order.
     */
    private Message getMessage(Cursor cursor){
        return new Message.Builder()
                .id(cursor.getLong(MessageTable.MESSAGE_ID.ordinal()))
                .senderId(cursor.getString(MessageTable.SENDER_ID.ordinal()))
                .addresseeId(cursor.getString(MessageTable.ADDRESSEE_ID.ordinal()))
                .message(cursor.getString(MessageTable.TEXT.ordinal()))
                .date(cursor.getLong(MessageTable.TIMESTAMP.ordinal()))
                .status(cursor.getInt(MessageTable.INFO.ordinal()))
                .build();
    }

    /**
     * Inserts a message into {@link MessageTable}.
     *
     * @param message The message.
     * @return Boolean value indicating whether the message was saved successfully.
     */
    public boolean create(Message message) {
        boolean isSuccess = false;
        Uri url = mResolver.insert(ThreePicsForDateProvider.CONTENT_URI_MESSAGE,
                getContentValues(message));
        if (url != null) {
            isSuccess = true;
            // parseId reads the trailing number of the returned URI. A URI ending in /42, for
            // example, sets the message id to 42, so a later update or delete on this object
            // targets that row.
            long id = ContentUris.parseId(url);
            message.setId(id);
        }

        return isSuccess;
    }

    /**
     * Appends one insert per message in list order, and an empty list adds nothing. Ids assigned
     * by the provider are not copied back into these objects, unlike the immediate create.
     */
    public void create(List<Message> messageList,
                       List<ContentProviderOperation> ops) {

        for (Message message : messageList) {
            ops.add(ContentProviderOperation
                    .newInsert(ThreePicsForDateProvider.CONTENT_URI_MESSAGE)
                    .withValues(getContentValues(message))
                    .build());
        }
    }

    public void create(Message message,
                       List<ContentProviderOperation> ops) {
        ops.add(ContentProviderOperation
                .newInsert(ThreePicsForDateProvider.CONTENT_URI_MESSAGE)
                .withValues(getContentValues(message))
                .build());
    }

    /**
     * Returns null, not an empty list, when the cursor is null or empty. The arguments are bound
     * to the selection's placeholders in sender, addressee order.
     */
    public List<Message> read(String senderId, String addresseeId) {
        List<Message> messages = null;
        Cursor cursor = mResolver.query(ThreePicsForDateProvider.CONTENT_URI_MESSAGE,
                MessageTable.PROJECTION_ALL_COLUMNS, MessageTable.SELECTION_BY_SENDER_AND_ADDRESSEE_ID,
                new String[]{senderId, addresseeId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                messages = new ArrayList<>(cursor.getCount());
                do {
                    messages.add(getMessage(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return messages;
    }

    /**
     * The selection argument is the decimal text of the message's current id, so the object must
     * hold the id of its row. For example, the id 42 set by create becomes the argument "42". True
     * means at least one row changed.
     */
    public boolean update(Message message) {
        boolean isSuccess = false;
        String selection = MessageTable.SELECTION_BY_MSG_ID;
        String[] selectionArgs = {String.valueOf(message.getId())};
        int rowsAffected = mResolver.update(ThreePicsForDateProvider.CONTENT_URI_MESSAGE,
                getContentValues(message), selection, selectionArgs);
        if (rowsAffected > 0) {
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * Queued twin of update(Message), with the same selection and values, which is applied only
     * when the caller runs ops.
     */
    public void update(Message message,
                       List<ContentProviderOperation> ops) {
        String selection = MessageTable.SELECTION_BY_MSG_ID;
        String[] selectionArgs = {String.valueOf(message.getId())};
        ops.add(ContentProviderOperation
                .newUpdate(ThreePicsForDateProvider.CONTENT_URI_MESSAGE)
                .withValues(getContentValues(message))
                .withSelection(selection, selectionArgs)
                .build());
    }

    /**
     * Deletes the message related to that ID.
     *
     * @param message Message to be deleted.
     * @return boolean value indicating whether one row was affected (true) or not.
     */
    public boolean delete(Message message) {
        boolean isSuccess = false;
        String selection = MessageTable.SELECTION_BY_MSG_ID;
        String[] selectionArgs = {String.valueOf(message.getId())};
        // The row is chosen by the id the object currently holds, so a message must have been read
        // or created here first.
        int rowsAffected = mResolver.delete(ThreePicsForDateProvider.CONTENT_URI_MESSAGE,
                selection, selectionArgs);
        if (rowsAffected > 0) {
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * A null selection removes all messages for every user. The method returns true only when the
     * table held at least one row.
     */
    public boolean clear(){
        int rowsAffected =
                mResolver.delete(ThreePicsForDateProvider.CONTENT_URI_MESSAGE, null, null);

        return rowsAffected > 0;
    }
}
