/*
 * A user with the OWNER role that also keeps the contacts it has matched with. Passing Role.OWNER
 * to User sets the owner bit in personalInfo.
 */
package br.com.draroren.pics4date.model;

import java.util.ArrayList;
import java.util.List;

public final class Owner extends User {

    private final List<Contact> mContacts; //List of Contacts the user has got match with

    public Owner() {
        super(Role.OWNER);
        this.mContacts = new ArrayList<>();
    }

    /**
     * The new list holds the same Contact objects as the original, so clearing a contact in one
     * owner also affects the other.
     */
    public Owner(Owner original) {
        super(original);
        this.mContacts = new ArrayList<>();
        this.mContacts.addAll(original.mContacts);
    }

    public List<Contact> getContacts() {
        return this.mContacts;
    }

    /**
     * Appends to the current contacts rather than replacing them. A null or empty list changes
     * nothing.
     */
    public void setContacts(List<Contact> contacts) {
        if(contacts != null && !contacts.isEmpty()){
            this.mContacts.addAll(contacts);
        }
    }

    /**
     * Linear scan that returns the first contact whose id equals contactId, or null when none
     * matches.
     */
    public Contact getContact(String contactId) {
        Contact result = null;

        if(this.mContacts != null) {
            for(Contact contact : this.mContacts) {
                if(contact.getId().equals(contactId)) {
                    result = contact;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public void clear() {
        super.clear();

        // Each contact is cleared before the list is emptied, so any other holder of the same
        // Contact objects sees them cleared as well.
        for(Contact contact : this.mContacts) {
            contact.clear();
        }

        this.mContacts.clear();
    }
}
