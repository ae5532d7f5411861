/*
 * Stores and fetches links between an owner id and a contact id through the app's content
 * provider, with one row per pair under the contact URI. Each write either runs at once and
 * returns whether the provider reported success, or is appended as a ContentProviderOperation to a
 * list the caller supplies. A queued write reaches the provider only when the caller applies that
 * list as a batch. One helper builds the row values, so the immediate and queued forms of a write
 * send the same columns.
 */
package br.com.draroren.pics4date.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import br.com.draroren.pics4date.model.Contact;
import br.com.draroren.pics4date.provider.ThreePicsForDateProvider;
import br.com.draroren.pics4date.table.ContactTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Access Object for {@link Contact}.
 */
public class ContactDAO {

    private final ContentResolver mResolver;

    /**
     * Required constructor for all DAOs.
     *
     * @param context calling context.
     */
    public ContactDAO(Context context) {
        this.mResolver = context.getContentResolver();
    }

    /**
     * Only the owner id and the contact's id are stored, so any other fields of the Contact are
     * not saved here.
     */
    private ContentValues getContentValues(String ownerId, Contact contact) {
        ContentValues cv = new ContentValues();
        cv.put(ContactTable.OWNER_ID.getColumnName(), ownerId);
        cv.put(ContactTable.CONTACT_ID.getColumnName(), contact.getId());
        return cv;
    }

    /**
     * Returns true when the provider hands back a URI for the new row, and false when insert
     * returns null.
     */
    public boolean create(String ownerId, Contact contact) {
        Uri url = mResolver.insert(ThreePicsForDateProvider.CONTENT_URI_CONTACT,
                getContentValues(ownerId, contact));

        return url != null;
    }

    /**
     * Queued twin of create. The row is written only when the caller applies ops.
     */
    public void create(String ownerId, Contact contact,
                       List<ContentProviderOperation> ops) {
        ops.add(ContentProviderOperation
                .newInsert(ThreePicsForDateProvider.CONTENT_URI_CONTACT)
                .withValues(getContentValues(ownerId, contact))
                .build());
    }

    /**
     * Returns null, not an empty list, when the cursor is null or has no rows, so callers must
     * check for null. The id is read at position CONTACT_ID.ordinal() of the projection, so the
     * projection must list its columns in the table enum's order.
     */
    public List<Contact> read(String ownerId) {
        // Contact will have the ID only.
        List<Contact> contactList = null;
        Cursor cursor = mResolver.query(ThreePicsForDateProvider.CONTENT_URI_CONTACT,
                ContactTable.PROJECTION_CONTACT_COLUMN, ContactTable.SELECTION_BY_ID, new String[]{ownerId}, null);
        // The cursor is closed whether or not it had rows.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactList = new ArrayList<>(cursor.getCount());
                Contact contact;
                do {
                    contact = new Contact();
                    contact.setId(cursor.getString(ContactTable.CONTACT_ID.ordinal()));
                    contactList.add(contact);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return contactList;
    }

    /**
     * Selects by owner and contact id and rewrites those same two values. True means at least one
     * row changed.
     */
    public boolean update(String ownerId, Contact contact) {
        int rowsAffected =
                mResolver.update(ThreePicsForDateProvider.CONTENT_URI_CONTACT,
                        getContentValues(ownerId, contact),
                        ContactTable.SELECTION_BY_OWNER_AND_CONTACT_ID, new String[]{ownerId, contact.getId()});

        return rowsAffected > 0;
    }

    /**
     * Queued twin of update, with the same selection and values, which is applied when the caller
     * runs the batch.
     */
    public void update(String ownerId, Contact contact,
                       List<ContentProviderOperation> ops) {
        ops.add(ContentProviderOperation
                .newUpdate(ThreePicsForDateProvider.CONTENT_URI_CONTACT)
                .withValues(getContentValues(ownerId, contact))
                .withSelection(ContactTable.SELECTION_BY_OWNER_AND_CONTACT_ID,
                        new String[]{ownerId, contact.getId()})
                .build());
    }

    /**
     * Deletes the contact related to that ID.
     *
     * @param ownerId   User ID.
     * @param contactId Contact ID.
     * @return boolean value indicating whether one row was affected (true) or not.
     */
    public boolean delete(String ownerId, String contactId) {
        // Both ids must match, so other contacts of the same owner are kept.
        int rowsAffected =
                mResolver.delete(ThreePicsForDateProvider.CONTENT_URI_CONTACT,
                        ContactTable.SELECTION_BY_OWNER_AND_CONTACT_ID, new String[]{ownerId, contactId});

        return rowsAffected > 0;
    }

    /**
     * A null selection deletes every contact row of every owner. The method returns true only if
     * at least one row existed.
     */
    public boolean clear() {
        int rowsAffected =
                mResolver.delete(ThreePicsForDateProvider.CONTENT_URI_CONTACT, null, null);

        return rowsAffected > 0;
    }
}
