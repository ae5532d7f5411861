/*
 * Singleton front for MessageDAO; init creates the DAO and must run first, and finish drops it.
 * Apart from the merged conversation read, each call forwards to the DAO unchanged.
 */
package br.com.draroren.pics4date.manager;

import android.content.ContentProviderOperation;
import android.content.Context;

import br.com.draroren.pics4date.dao.MessageDAO;
import br.com.draroren.pics4date.model.Message;

import com.draroren.corelibrary.util.VLog;

import java.util.Collections;
import java.util.List;

public final class MessageManager {

	private static final String TAG = "MessageManager";

	private MessageDAO mMessageDAO;

	private static MessageManager INSTANCE;

	public static synchronized MessageManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MessageManager();
		}
		return INSTANCE;
	}

	private MessageManager() {
	}

	public void init(Context ctx) {
		mMessageDAO = new MessageDAO(ctx);
	}

	public void finish() {
		mMessageDAO = null;
	}

	/**
	 * Reads with the two users in both orders. When both reads return a list, the second is
	 * appended to the first, which is changed in place, and the result is sorted by Message's
	 * natural order. A single non-null list is returned as the DAO gave it, without sorting, and
	 * null means neither read returned a list.
	 */
	public List<Message> getMessagesExchangedBy(String userA, String userB) {

		List<Message> msgsTo = mMessageDAO.read(userA, userB);
		List<Message> msgsFrom = mMessageDAO.read(userB, userA);

		List<Message> result;
		if (msgsTo != null && msgsFrom != null) {
			VLog.d(TAG, "There are messages sent and received between users.");
			msgsTo.addAll(msgsFrom);
			result = msgsTo;
			Collections.sort(result);
		} else if (msgsTo != null) {
			result = msgsTo;
		} else if (msgsFrom != null) {
			result = msgsFrom;
		} else {
			result = null;
			VLog.d(TAG, "There is no message exchanged between Users: " + userA
					+ " and " + userB);
		}

		return result;
	}

	public boolean saveMessage(Message m) {
		return mMessageDAO.create(m);
	}

	public void saveMessages(List<Message> messages,
							 List<ContentProviderOperation> bufferedOps) {
		mMessageDAO.create(messages, bufferedOps);
	}

	public void saveMessage(Message message,
							List<ContentProviderOperation> bufferedOps) {
		mMessageDAO.create(message, bufferedOps);
	}

	public void update(Message message,
							List<ContentProviderOperation> bufferedUpdateOps) {
		mMessageDAO.update(message, bufferedUpdateOps);
	}

	public boolean clear() {
		return mMessageDAO.clear();
	}
}
