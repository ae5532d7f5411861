/*
 * Singleton front for ContactDAO that forwards each call unchanged. init creates the DAO and must
 * run before any other call; finish drops it, so later calls fail with a null DAO until init runs
 * again. The overloads that take a ContentProviderOperation list hand the caller's list to the DAO
 * instead of returning a result.
 */
package br.com.draroren.pics4date.manager;

import android.content.ContentProviderOperation;
import android.content.Context;

import br.com.draroren.pics4date.dao.ContactDAO;
import br.com.draroren.pics4date.model.Contact;

import java.util.List;

public final class ContactManager {

	private ContactDAO mContactDAO;

	private static ContactManager INSTANCE;
	
	public static synchronized ContactManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ContactManager();
		}
		return INSTANCE; 
	}
 	
	private ContactManager() {
	}

	public void init(Context ctx) {
		mContactDAO = new ContactDAO(ctx);
	}
	
	public void finish() {
		mContactDAO = null;
	}
	
	public boolean saveContact(final String profileId, final Contact contact) {
		return mContactDAO.create(profileId, contact);
	}

	public void saveContact(final String profileId, final Contact contact, final List<ContentProviderOperation> ops) {
		mContactDAO.create(profileId, contact, ops);
	}

	public void updateContact(final String profileId, final Contact contact, final List<ContentProviderOperation> ops) {
		mContactDAO.update(profileId, contact, ops);
	}

	public List<Contact> getContacts(final String profileId) {
		return mContactDAO.read(profileId);
	}
	
	public boolean clear() {
		return mContactDAO.clear();
	}
}
