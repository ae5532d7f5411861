/*
 * Gives activities one entry point over the app's managers, the web-service client and its parser,
 * and the in-memory account owner. Each remote call follows the same path: the client writes the
 * raw response into a StringBuilder, and only when the call reports Status.SUCCESS does the parser
 * read it; after a second success, local stores and the cached owner are updated. The owner object
 * and its contact list are shared state, guarded by locking on mOwner itself. init must run before
 * any other call, and most calls also need a loaded owner.
 */
package br.com.draroren.pics4date.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import br.com.draroren.pics4date.listener.DownloadListener;
import br.com.draroren.pics4date.manager.AdvertisementManager;
import br.com.draroren.pics4date.manager.ChatManager;
import br.com.draroren.pics4date.manager.ContactManager;
import br.com.draroren.pics4date.manager.DownloadManager;
import br.com.draroren.pics4date.manager.MessageManager;
import br.com.draroren.pics4date.manager.PictureManager;
import br.com.draroren.pics4date.manager.PushManager;
import br.com.draroren.pics4date.manager.UserManager;
import br.com.draroren.pics4date.manager.DrarorenManager;
import br.com.draroren.pics4date.parser.DrarorenParser;
import br.com.draroren.pics4date.provider.ThreePicsForDateProvider;
import br.com.draroren.pics4date.util.GCMConfig;
import br.com.draroren.pics4date.util.ImageUtil;
import br.com.draroren.pics4date.util.SharedPreferencesUtil;

import com.google.android.gcm.GCMRegistrar;
import com.draroren.corelibrary.util.DeviceUtil;
import com.draroren.corelibrary.util.VLog;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Facade {
	private static final String TAG = "Facade";
	/**
	 * Created lazily under the class lock in getInstance, so concurrent first calls still yield
	 * one instance.
	 */
	private static Facade INSTANCE = null;
	private final DrarorenManager mDrarorenManager;
	private final DownloadManager mDownload;
	private final UserManager mUserManager;
	private final PictureManager mPictureManager;
	private final ContactManager mContactManager;
	private final MessageManager mMessageManager;
	private final PushManager mPushManager;
	private final ChatManager mChatManager;
	private Context mContext;
	/**
	 * The cached account owner, loaded from the user store or set after account creation; methods
	 * also lock on this object, so they need it to be non-null, or synchronized throws
	 * NullPointerException.
	 */
	private Owner mOwner;

	public static synchronized Facade getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new Facade();
		}
		return INSTANCE;
	}

	/**
	 * The constructor only looks up the manager singletons; none of them can be used until init
	 * hands them a Context.
	 */
	private Facade() {
		mDrarorenManager = DrarorenManager.getInstance();
		mDownload = DownloadManager.getInstance();
		mUserManager = UserManager.getInstance();
		mPictureManager = PictureManager.getInstance();
		mContactManager = ContactManager.getInstance();
		mMessageManager = MessageManager.getInstance();
		mPushManager = PushManager.getInstance();
		mChatManager = ChatManager.getInstance();
	}

	/**
	 * The managers are initialised before getAppOwner, because loading the owner reads users,
	 * pictures, contacts and messages through them.
	 */
	public void init(Context context) {
		mContext = context;

		mDownload.init(context);
		mUserManager.init(context);
		mPictureManager.init(context);
		mContactManager.init(context);
		mMessageManager.init(context);
		mPushManager.init(context);
		mChatManager.init(context);
		mOwner = getAppOwner();
	}

	/**
	 * The owner is cleared but the reference is kept, so a later init finds mOwner set and reuses
	 * the same object.
	 */
	public void finish() {
		mDownload.finish();
		mUserManager.finish();
		mPictureManager.finish();
		mContactManager.finish();
		mMessageManager.finish();
		mPushManager.finish();
		mChatManager.finish();
		if (mOwner != null) {
			mOwner.clear();
		}
	}

	// ####################################################
	// ########## Exposed methods to Activities ###########
	// ####################################################

	// ##################### WEB-SERVICE INTERFACE ################

	public int createUserAccount(Owner owner, String idTos) {
		int result = Status.SUCCESS;

		StringBuilder sb = new StringBuilder();
		// The device id goes with the request; the response text lands in sb for the parser.
		result = mDrarorenManager.createUserAccount(
				DeviceUtil.getDeviveID(mContext), owner, sb, idTos);

		if (result == Status.SUCCESS) {
			// The parser fills the server's reply into owner, and local state changes only when
			// both parsing and local user creation succeed.
			result = DrarorenParser.parseCreateAccountResult(owner,
					sb.toString());
			if (result == Status.SUCCESS
					&& mUserManager.createUser(owner)) {
				// Pictures are stored under the id that the parser just set, and only then does
				// the owner become the cached app owner.
				mPictureManager.savePictures(owner.getId(), owner.getPictures());
				mOwner = owner;
			}
		}

		return result;
	}

	public int updateUserAccount(Owner newOwner, String idTos) {
		int result = Status.SUCCESS;
		StringBuilder sb = new StringBuilder();
		result = mDrarorenManager.updateUserAccount(
				DeviceUtil.getDeviveID(mContext), mOwner, newOwner, sb, idTos);

		if (result == Status.SUCCESS) {
			synchronized (mOwner) {
				// Profile fields are written to the store and copied into mOwner together, and
				// only when at least one of name, birth date or interest differs.
				if (!mOwner.getName().equals(newOwner.getName())
						|| !mOwner.getBirthDate().equals(newOwner.getBirthDate())
						|| !mOwner.getInterest().equals(newOwner.getInterest())) {
					mUserManager.updateUser(newOwner);
					mOwner.setName(newOwner.getName());
					mOwner.setBirthDate(newOwner.getBirthDate());
					mOwner.setInterest(newOwner.getInterest());
				}

				// Each picture slot is compared on its own, so only the slots that changed are
				// reloaded and rewritten.
				for (Picture.Type type : Picture.Type.values()) {
					if (!mOwner.getPicture(type).equals(newOwner.getPicture(type))) {
						try {
							VLog.d(TAG, "Replacing picture: " + mOwner.getPicture(type).getLocalFilePath() + 
									" to " + newOwner.getPicture(type).getLocalFilePath());
							// The cached owner's Picture object is updated in place, so anyone
							// holding mOwner sees the new data.
							Picture pic = mOwner.getPicture(type);
							
							String path = newOwner.getPicture(type).getLocalFilePath();
							Bitmap bitmap = ImageUtil.loadBitmap(path);
							// The stored picture is the bitmap re-encoded as JPEG at quality 30,
							// not the original file; the path follows only a picture that loaded.
							byte[] data = ImageUtil.compress(bitmap, Bitmap.CompressFormat.JPEG, 30);
							pic.setData(data);
							pic.setLocalFilePath(path);
							
							// The new owner's copy loses its byte data; mOwner's picture is the
							// one that carries it.
							newOwner.getPicture(type).setData(null);

							mPictureManager.updatePictures(mOwner.getId(), mOwner.getPicture(type));
						} catch (FileNotFoundException fnfe) {
							// A missing file skips only this slot, which keeps its old data and
							// path while the other slots go on.
							Log.e(TAG, "Could not find the image path.", fnfe);
						}
					} else {
						newOwner.getPicture(type).setData(null);
					}
				}
			}
		}

		return result;
	}

	public int deleteUserAccount(Owner owner) {
		int result = Status.SUCCESS;

		StringBuilder sb = new StringBuilder();
		result = mDrarorenManager.deleteUserAccount(owner.getId(), sb);

		if (result == Status.SUCCESS) {
			// Resets the whole app!
			mDownload.stop();
			mPushManager.stop(true);
			mUserManager.clear();
			mPictureManager.clear();
			mContactManager.clear();
			mMessageManager.clear();
			// finish then init restarts every manager on the same Context; init finds mOwner still
			// set, so that object is the one cleared and dropped below.
			finish();
			init(mContext);
			synchronized (mOwner) {
				mOwner.clear();
				mOwner = null;
			}
		}

		return result;
	}

	public Owner getAppOwner() {
		// The owner is read from the user store only on first use; a null result is returned as is
		// and retried on the next call.
		if (mOwner == null) {
			mOwner = mUserManager.getAppOwner();
			if (mOwner != null) {
				synchronized (mOwner) {
					// Pictures and contacts are attached under the owner's lock, so no other
					// method sees a half-built owner.
					getPictures(mOwner);
					getContacts();
				}
			}
		}
		return mOwner;
	}

	public void getContacts() {
		synchronized (mOwner) {
			// The contacts come from the contact store for this owner; loadUsers then completes
			// their user data, and only if it succeeds does each contact get its messages and
			// pictures and the list replace the owner's contacts.
			List<Contact> list = mContactManager.getContacts(mOwner.getId());
			if (list != null) {
				if (mUserManager.loadUsers(list)) {  // List cannot be null
					for (Contact contact : list) {
						VLog.d(TAG, "Get messages exchanged between: " + mOwner.getName() + " and " + contact.getName());
						contact.setMessages(getMessagesExchangedBy(mOwner, contact));
						getPictures(contact);
					}
					mOwner.setContacts(list);
				}
			}
		}
	}

	public void getPictures(User user) {
		// The list is presized to the profile photo limit, and it is assigned only when the
		// picture manager reports success, so on failure the user keeps its current pictures.
		List<Picture> pictures = new ArrayList<Picture>(User.MAX_NUMBER_OF_PHOTOS_PER_PROFILE);
		if (mPictureManager.getPictures(user.getId(), pictures)) {
			user.setPictures(pictures);
		}
	}

	public List<Message> getMessagesExchangedBy(User owner, User contact) {
		return mMessageManager.getMessagesExchangedBy(owner.getId(), contact.getId());
	}
	
	public int setUserLocation(User user, Location location) {
		int result = Status.SUCCESS;

		StringBuilder sb = new StringBuilder();
		result = mDrarorenManager.setUserLocation(user.getId(), location, sb);
		if (result == Status.SUCCESS) {
			result = DrarorenParser.parseUserLocationResult(sb.toString());
		}

		return result;
	}

	public int getGallery(Contact contact, Location location) {
		int result = Status.SUCCESS;

		StringBuilder sb = new StringBuilder();
		String appUserId;
		synchronized (mOwner) {
			appUserId = mOwner.getId();
		}
		// A null location selects the request without coordinates; otherwise the location is sent
		// along.
		if (location == null) {
			result = mDrarorenManager.getGallery(appUserId, sb);
		} else {
			result = mDrarorenManager.getGallery(appUserId, location, sb);
		}

		if (result == Status.SUCCESS) {
			// The parser fills the gallery result into the given contact.
			result = DrarorenParser.parseGetGalleryResult(contact, sb.toString());
		}

		return result;
	}

	public int blockContact(Contact contact, boolean block) {
		int result = Status.SUCCESS;
		
		StringBuilder sb = new StringBuilder();
		String appUserId;
		synchronized (mOwner) {
			appUserId = mOwner.getId();
		}

		result = mDrarorenManager.blockContact(appUserId, contact.getId(), block, sb);
		VLog.d(TAG, "Response: " + sb.toString());
		if (result == Status.SUCCESS) {
			result = DrarorenParser.parseBlockUser(sb.toString());
			if (result == Status.SUCCESS) {
				synchronized (mOwner) {
					// Both the caller's contact and the matching entry in the owner's list are
					// updated, because they may be different objects; only the first entry that
					// equals the contact is written to the user store.
					contact.setBlock(block);
					for (Contact value : mOwner.getContacts()) {
						if (value.equals(contact)) {
							value.setBlock(block);
							VLog.d(TAG, "Update block user, blocked: " + value.isBlocked() + ", blockedUser: " + block);
							mUserManager.updateUser(value);
							break;
						}
					}
				}
			}
		}

		return result;
	}

	public int galleryAnswer(Contact contact, String answer) {
		int result = Status.SUCCESS;
		
		StringBuilder sb = new StringBuilder();
		String appUserId;
		synchronized (mOwner) {
			appUserId = mOwner.getId();
		}
		result = mDrarorenManager.galleryAnswer(appUserId, contact.getId(), answer, sb);

		if (result == Status.SUCCESS) {
			result = DrarorenParser.parseGalleryAnswerResult(contact, answer, sb.toString());
		}

		return result;
	}

	public boolean addContact(String id, Contact contact) {
		return true; 
	}

	public int getMatchList(List<Contact> contacts, DownloadListener downloadListener) {
		int result = Status.SUCCESS;

		synchronized (mOwner) {
			List<Contact> owners_contacts = mOwner.getContacts();
			VLog.d(TAG, "getMatchList");
			// Cached contacts are copied into the caller's list without a server call; the server
			// is asked only when the owner has none.
			if (owners_contacts != null && !owners_contacts.isEmpty()) {
				VLog.d(TAG, "userContacts IS NOT NULL!");
				contacts.addAll(owners_contacts);
			} else {
				VLog.d(TAG, "Get contacts from server");
				StringBuilder sb = new StringBuilder();
				result = mDrarorenManager.getMatchList(mOwner.getId(), sb);
				if (result == Status.SUCCESS) {
					// The parser receives mOwner and fills the caller's list.
					result = DrarorenParser.parseGetMatchListResult(mOwner, contacts, sb.toString());
				}
			}
		}

		return result;
	}

	public Contact getContact(final String contactId, final StringBuilder unreadMessage) {
		synchronized (mOwner) {
			Contact contact = mOwner.getContact(contactId);
			if (contact == null) {
				return null;
			}

			// Mark MessageTable as READ.
			int count = 0;
			// Updates are gathered into one batch so that all messages are marked read in a single
			// content-provider call.
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			List<Message> messages = contact.getUnreadMessages();
			for (Message message : messages) {
				// Only messages not yet read add to the count, but each one in the unread list is
				// set read and queued. For example, 3 such messages give a count of 3.
				if (!message.isRead()) {   // Message is being counted as unread!
					count++; 
					VLog.d(TAG, "Unread message, value:" + count);
				}
				message.setRead(true);
				mMessageManager.update(message, ops);
			}

			if (!ops.isEmpty()) {
				try {
					mContext.getContentResolver().applyBatch(ThreePicsForDateProvider.AUTHORITY, ops);
				} catch (RemoteException re) {
					Log.e(TAG, "DBG - Error applying DB batch.", re);
				} catch (OperationApplicationException oae) {
					Log.e(TAG, "DBG - Error applying DB batch.", oae);
				}
			}

			if (unreadMessage != null) {
				// The builder's old content is replaced, so a caller reusing it reads just the new
				// count, such as "3"; a null builder skips this step.
				unreadMessage.delete(0, unreadMessage.length());
				unreadMessage.append(count);
			}

			return contact;
		}
	}

	public int getContactList(List<Contact> contactList) {
		int result = Status.SUCCESS;
		
		if (contactList != null) {
			synchronized (mOwner) {
				VLog.d(TAG, "Contacts populated with success!");
				// This returns SUCCESS even for a null list, which is only logged.
				contactList.addAll(mOwner.getContacts());
			}
		} else {
			Log.e(TAG, "DBG - The contact list reference points to a null object.");
		}

		return result;
	}

	public int sendMessage(String contactId, String text) {
		int result = Status.SUCCESS;
		
		StringBuilder sb = new StringBuilder();
		String appUserId;
		synchronized (mOwner) {
			appUserId = mOwner.getId();
		}
		result = mDrarorenManager.sendMessage(appUserId, contactId, text, sb);
		if (result == Status.SUCCESS) {
			result = DrarorenParser.parseSendMessageResult(sb.toString());
			if (result == Status.SUCCESS) {
				Message message = new Message.Builder()
									.senderId(appUserId)
									.addresseeId(contactId)
									.message(text)
									.date(System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS * DateUtils.SECOND_IN_MILLIS)
									.read(true)
									.owner(true)
									.build();

				// The && short-circuits, so the message joins the contact's list only after it was
				// saved.
				if (mMessageManager.saveMessage(message) 
						&& addMessageToContact(message.getAddresseeid(), message)) {
					VLog.d(TAG, "Message added to contact with success!");
				}
			}
		}

		return result;
	}

	public List<Message> getMessages(String contactId) {
		List<Message> result = null;

		synchronized (mOwner) {
			Contact contact = mOwner.getContact(contactId);

			// The result stays null when no contact has this id.
			if (contact != null) {
				// I found the user, lets get the messages.
				VLog.d(TAG, "The contact was found, lets get the messages.");
				result = contact.getMessages();
			} else
				Log.e(TAG, "The contact was not found, could not retrieve the message list.");
		}

		return result;
	}

	public boolean addMessageToContact(String contactId, Message message) {
		boolean result = false;

		synchronized (mOwner) {
			List<Contact> contacts = mOwner.getContacts();

			// The search matches by id, and the first match wins; false means no contact matched
			// or the contact's addMessage refused it, which getServerPush treats as a duplicate.
			for (Contact contact : contacts) {
				if (contact.getId().equals(contactId)) {
					VLog.d(TAG, "Adding message " + (message.isOwnerMessage() ? "sent to contact." : "received from contact."));
					result = contact.addMessage(message);
					break;
				}
			}
		}

		return result;
	}

	public int getServerPush(StringBuilder lastNotificationId) {
		// Lista de alteracoes desde lastNoticationId. 
		// Getting parsed values from WebService. 
		int result = Status.SUCCESS;
		// notify becomes true only after a batch is applied; messageCounter counts each pushed
		// contact and each newly inserted message, and contactId ends as the id of the last newly
		// inserted contact.
		boolean notify = false;
		int messageCounter = 0;
		String contactId = null;

		StringBuilder sb = new StringBuilder();
		String appUserId;
		synchronized (mOwner) {
			appUserId = mOwner.getId();
		}
		// The builder's text is the point the server lists changes from, and the same builder is
		// passed to the parser.
		result = mDrarorenManager.getPushes(appUserId, lastNotificationId.toString(), sb);
		if (result == Status.SUCCESS) {

			// Creating lists for the parsed contact list and message list.
			List<Contact> contacts = new ArrayList<Contact>();
			List<Message> messages = new ArrayList<Message>();
			List<Message> inserted = null;
			int i = 0;
			result = DrarorenParser.parsePushResult(lastNotificationId, contacts, messages, sb.toString());

			if (result == Status.SUCCESS) {

				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				synchronized (mOwner) {
					// Seeking contacts...
					List<Contact> list = mOwner.getContacts();
					if (!contacts.isEmpty()) {
						for (Contact contact : contacts) {
							messageCounter++;
							// Contacts are matched with equals; an existing one keeps its current
							// messages, then the parsed object replaces it at the end of the list,
							// and its contact, user and picture updates are queued in ops.
							if (list.contains(contact)) {

								// Contact already exists, replace and update it.
								VLog.d(TAG, "< getServerPush > Updating Contact: [" + contact.getName() + "]");
								
								contact.setMessages(list.get(list.indexOf(contact)).getMessages());
								list.remove(contact);
								list.add(contact);
								mContactManager.updateContact(appUserId, contact, ops);
								mUserManager.updateUser(contact, ops);
								mPictureManager.updatePictures(contact.getId(), contact.getPictures(), ops);
							} else {

								// Insert contact in our Database.
								VLog.d(TAG, "< getServerPush > Inserting Contact: [" + contact.getName() + "]");
								list.add(contact);	
								mContactManager.saveContact(appUserId, contact, ops);
								mUserManager.createUser(contact, ops);
								// The pictures of a new contact are saved directly rather than
								// through ops, so they are not in the batch applied below.
								mPictureManager.savePictures(contact.getId(), contact.getPictures());
								contactId = contact.getId();
							}
						}
					}

					// Checking messages...
					if (!messages.isEmpty()) {
						// Inserting messages in our Database.
						i = ops.size();
						inserted = new ArrayList<Message>();
						for (Message message : messages) {
							// A message whose sender is the app user is outgoing; its conversation
							// is filed under the other party, the addressee for outgoing messages
							// and the sender for incoming ones.
							message.setOwner(TextUtils.equals(appUserId, message.getSenderid()));
							String addresseeId = message.isOwnerMessage() ? message.getAddresseeid() : message.getSenderid();
							if (addMessageToContact(addresseeId, message)) {
								mMessageManager.saveMessage(message, ops);
								inserted.add(message);
								messageCounter ++;
								VLog.d(TAG, "< getServerPush > Adding new message from contact: [" + message.getSenderid() + "]");
							} else {
								VLog.d(TAG, "Trying to add a message that is already present in contact list of messages.");
							}
							VLog.d(TAG, "< getServerPush > Message: [" + message.getMessage() + "]");
						}
					}

					if (!ops.isEmpty()) {
						try {
							ContentProviderResult[] results = mContext.getContentResolver().applyBatch(ThreePicsForDateProvider.AUTHORITY, ops);

							// Set Ids on message.
							if (inserted != null) {
								for (Message msg : inserted) {
									// Ids are read from the results in order from index i, one for
									// each inserted message. If 4 contact operations came first, i
									// is 4, and the first inserted message gets its id from
									// results[4].
									msg.setId(ContentUris.parseId(results[i++].uri));
								}
							}
							
							notify = true;
						} catch (RemoteException re) {
							notify = false;
							Log.e(TAG, "DBG - Error applying DB batch.", re);
						} catch (OperationApplicationException oae) {
							notify = false;
							Log.e(TAG, "DBG - Error applying DB batch.", oae);
						}
					}
				}
				// The chat manager is notified only when a non-empty batch was applied. For
				// example, 1 new contact and 2 new messages give messageCounter 3 and that
				// contact's id.
				if (notify) {
					mChatManager.notifyNewUpdate(messageCounter, contactId);
				}
			}
		}

		return result;
	}

	public int getTos(TOS tos){
		int result = Status.SUCCESS;
		StringBuilder sb = new StringBuilder();
		result = mDrarorenManager.getTos(sb);
		if (result == Status.SUCCESS) {
			// The parser fills the terms into tos.
			result = DrarorenParser.parseGetTosResult(tos, sb.toString());
		}
		return result;
	}
	
	public int galleryReport(String profileId, String image, String justification){
		int result = Status.SUCCESS;
		StringBuilder sb = new StringBuilder();
		String userId;
		
		synchronized (mOwner) {
			userId = mOwner.getId();
		}
		
		// The report names the app user, the reported profile, the image and the justification.
		result = mDrarorenManager.galleryReport(userId, profileId, image, justification, sb);
		
		if (result == Status.SUCCESS) {
			VLog.d(TAG, sb.toString());
			result = DrarorenParser.parseGalleryReportResult(sb.toString());
		}
		return result;
	}

	public int getMatchInfo(String contactId, List<User> users) {
		int result = Status.SUCCESS;
		// With a null builder no count is returned, but getContact still marks this contact's
		// unread messages as read.
		User user = this.getContact(contactId, null);

		// NO_CONTENT marks an unknown contact or a missing owner; on success the owner comes first in
		// users and the contact second.
		if (mOwner == null || user == null) {
			result = Status.NO_CONTENT;
		}

		if (result == Status.SUCCESS) {
			// users receives the cached owner object itself.
			users.add(mOwner);
			users.add(user);
		}

		return result;
	}

	public Boolean registerInGcm() {
		VLog.d(TAG, "Check device in GCM");
		// checkDevice runs before the registration id is read.
		GCMRegistrar.checkDevice(mContext);
		final String regId = GCMRegistrar.getRegistrationId(mContext);

		// With no id yet, registration with the sender is started and nothing is sent to the
		// server here; with an id that the server has not been told about, it is sent now. This
		// always returns true.
		if (TextUtils.isEmpty(regId)) {
			VLog.d(TAG,"Register ID IS NULL, init first register");
			GCMRegistrar.register(mContext, GCMConfig.SENDER_ID);
		} else {
			if (!GCMRegistrar.isRegisteredOnServer(mContext))
				registerGCMIdOnServer(regId);
		}

		return true;
	}

	public int registerGCMIdOnServer(String gcmId) {
		int result = Status.SUCCESS;

		VLog.d(TAG, "Register in GCM ok, send register to 3Pics Server");

		StringBuilder sb = new StringBuilder();
		String appUserId;
		synchronized (mOwner) {
			appUserId = mOwner.getId();
		}
		result = mDrarorenManager.registerGcmIdOnServer(appUserId, gcmId, sb);
		if (result == Status.SUCCESS) {
			VLog.d(TAG, sb.toString());
			result = DrarorenParser.parseRegisterGcmOnServer(sb.toString());

			// A parsed success marks the id as known to the server; a parsed failure unregisters
			// the device from GCM, and a failed request leaves the GCM state unchanged.
			if(result == Status.SUCCESS)
				GCMRegistrar.setRegisteredOnServer(mContext, true);
			else
				GCMRegistrar.unregister(mContext);
		}

		return result;
	}
	
	public int getNextAds(){
		int result = Status.SUCCESS;

		StringBuilder sb = new StringBuilder();
		Advertisement ads = new Advertisement();
		
		String appUserId;
		synchronized (mOwner) {
			appUserId = mOwner.getId();
		}
		result = mDrarorenManager.getNextAds(appUserId, sb);
		if (result == Status.SUCCESS) {
			VLog.d(TAG, sb.toString());
			result = DrarorenParser.parseGetNextAds(sb.toString(), ads);

			// Only an ad whose end date is set and still in the future is stored in shared
			// preferences before the advertisement manager is asked to load ads; any other result
			// leaves the stored ad as it was.
			if(result == Status.SUCCESS && ads.getEndDate()!=null && ads.getEndDate().after(new Date())){
				SharedPreferencesUtil sharedUtil = SharedPreferencesUtil.getIntance(mContext);
				sharedUtil.setAdsInfo(ads.getJson());
				AdvertisementManager.getInstance(mContext).getAds();
			}
		}
		
		return result;
	}

}
