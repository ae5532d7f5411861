package br.com.draroren.pics4date.manager;

import android.content.ContentProviderOperation;
import android.content.Context;

import br.com.draroren.pics4date.dao.UserDAO;
import br.com.draroren.pics4date.model.Owner;
import br.com.draroren.pics4date.model.User;

import com.draroren.corelibrary.util.VLog;

import java.util.List;

/**
 * Handle the all user entities requests to the appropriate data access object responsible
 * for it.
 * @see Owner
 * @see User
 */
public class UserManager {

	private static final String TAG = "UserManager";	
	
	/**
	 * Singleton instance.
	 */
	private static UserManager INSTANCE;
	
	/**
	 * User DAO object reference.
	 * @see UserDAO
	 */
	private UserDAO mUserDAO;
	
	/**
	 * Get the single UserManager instance.
	 * @return Single UserManager instance.
	 */
	public static final synchronized UserManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new UserManager();
		}
		return INSTANCE;
	}
	
	
	/**
	 * Private constructor because it's a Singleton class.
	 */
	private UserManager() { }
	
	/**
	 * Initialize the UserManager objects and references.
	 * @param context A {@code Context} object.
	 */
	public void init(Context context) {
		// Must be called before any other method. finish() nulls the DAO, so any call after it
		// throws NullPointerException until init() runs again.
		mUserDAO = new UserDAO(context);
	}
	
	/**
	 * Finalize all the UserManager objects and references.
	 */
	public void finish() {
		mUserDAO = null;
	}

	/**
	 * Get the application owner from DB.
	 * @return the application owner object, or null if it could not be read.
	 */
	public Owner getAppOwner() {		
		Owner owner = new Owner();
		// The Owner is filled in place; on a failed read, null is returned instead of a partly
		// filled object.
		boolean isRead = mUserDAO.read(owner);
		VLog.d(TAG,"Getting Application owner from DB");  
		
		return isRead ?  owner : null ;
	}
	
	/**
	 * Load a list of users from the database.
	 * @param users List of <code>User</code> objects, which will be read 
	 * from the DB.
	 * @return True if the users were successfully read.
	 */
	public boolean loadUsers(List<? extends User> users) {
		return mUserDAO.read(users);
	}	
	
	/**
	 * Create a user entity in the database.
	 * @param user <code>User</code> object, which will be create into the DB.
	 * @return True if the user was successfully created.
	 */
	public boolean createUser(User user) {
		return mUserDAO.create(user);
	}
	
	/**
	 * Create the user object in the DB.
	 * This method is only for batch operations.
	 * @param user <code>User</code> object to be saved.
	 * @param ops List of {@code ContentProviderOperation} objects.
	 * @see ContentProviderOperation
	 */
	public void createUser(User user, List<ContentProviderOperation> ops) {
		// Unlike createUser(User), this form reports no result; ops is the caller's batch list.
		mUserDAO.create(user, ops);		
	}
	
	/**
	 * Update a user DB entry, with all the values inside the
	 * {@code User} reference.
	 * @param user <code>User</code> object to be updated.
	 * @return True if the user has been successfully updated.
	 */
	public boolean updateUser(User user) {
		return mUserDAO.update(user);
	}
	
	/**
	 * Update the user object in the DB.
	 * This method is only for batch operations.
	 * @param user <code>User</code> object, which has the
	 * new values.
	 * @param ops List of {@code ContentProviderOperation} objects.
	 * @see ContentProviderOperation
	 */
	public void updateUser(User user, List<ContentProviderOperation> ops) {
		// Same as the batch create: there is no result, and ops belongs to the caller.
		mUserDAO.update(user, ops);		
	}
	
	/**
	 * Delete the user reference from the DB.
	 * @param user <code>User</code> object to be deleted.
	 */
	public void deleteUser(User user) {
		// There is no success flag, unlike create and update.
		mUserDAO.delete(user);
	}
	
	/**
	 * Delete all the user entities in the database.
	 * @return True if the whole table has been successfully deleted.
	 */
	public boolean clear() {
		// Removes every user entity, not just the ones loaded.
		return mUserDAO.clear();
	}

}
