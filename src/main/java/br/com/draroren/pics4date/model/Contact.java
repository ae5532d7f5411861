/*
 * Extends User with the CONTACT role and a message list. Every use of the list locks on the list
 * object itself, which is created once and never replaced, so all callers share one lock. Messages
 * can be added one at a time without duplicates, replaced in bulk, counted or copied by read
 * state, and marked read. Two contacts are equal when their ids are equal.
 */
package br.com.draroren.pics4date.model;

import java.util.ArrayList;
import java.util.List;

public final class Contact extends User {

    private List<Message> mMessages;

    public Contact() {
        super(Role.CONTACT);
        this.mMessages = new ArrayList<Message>();
    }

    /**
     * Returns the guarded list itself, not a copy, so code that walks it should lock on it as
     * well.
     */
    public final List<Message> getMessages() {
        synchronized (mMessages) {
            return mMessages;
        }
    }

    public final boolean addMessage(final Message msg) {
        synchronized (mMessages) {
            // Duplicates are judged by Message.equals; a message already present is not added and
            // false is returned.
            return !mMessages.contains(msg) ? mMessages.add(msg) : false;
        }
    }

    /**
     * A null or empty list is ignored, so the current messages are kept. The messages are copied
     * into the list this lock guards.
     */
    public final void setMessages(final List<Message> msgs) {
        synchronized (mMessages) {
            if (isMessageListValid(msgs)) {
                mMessages.clear();
                mMessages.addAll(msgs);
            }
        }
    }

    public final String getLastMessage() {
        synchronized (mMessages) {
            // Takes the text of the element at the end of the list, or null when there are no
            // messages.
            return (isMessageListValid(mMessages)) ? mMessages.get(mMessages.size() - 1).getMessage() : null;
        }
    }

    private final boolean isMessageListValid(final List<Message> msgs) {
        return (msgs != null && !msgs.isEmpty());
    }

    public final int getUnreadMessagesCount() {
        int count = 0;
        synchronized (mMessages) {
            for (final Message m : mMessages) {
                if (!m.isRead()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Builds a new list, so later changes to the stored messages do not change the result.
     */
    public final List<Message> getUnreadMessages() {
        final List<Message> msgs = new ArrayList<Message>();
        synchronized (mMessages) {
            for (final Message m : mMessages) {
                if (!m.isRead()) {
                    msgs.add(m);
                }
            }
        }
        return msgs;
    }

    public final void setAllMessagesAsRead() {
        synchronized (mMessages) {
            for (final Message m : mMessages) {
                m.setRead(true);
            }
        }
    }

    @Override
    public boolean equals(final Object o) {
        return (o != null && o instanceof Contact && this.getId().equals(((Contact)o).getId()));
    }

    @Override
    public void clear() {
        super.clear();
        synchronized (mMessages) {
            for (final Message m : mMessages) {
                m.clear();
            }
            mMessages.clear();
        }
    }
}
