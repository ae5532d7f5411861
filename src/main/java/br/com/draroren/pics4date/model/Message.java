/*
 * Holds one chat message: an id, a date, the text, the sender and addressee ids, and a status int
 * whose bits mark whether the message is read and whether it is the owner's. Instances come from
 * Builder, which refuses to build unless the date, text, sender and addressee are all set.
 * EMPTY_MESSAGE is the only instance made without those checks. Equality and hashing use the
 * sender, the addressee and the date, while ordering uses only the date, so sorted messages come
 * out in chronological order.
 */
package br.com.draroren.pics4date.model;

import android.text.TextUtils;
import android.util.Log;

import java.security.InvalidParameterException;
import java.util.Date;
import java.util.Objects;

public final class Message implements Comparable<Message> {

    private static final String TAG = "Message";
    /**
     * Shared instance made by the no-argument constructor, so its date and strings are null and
     * its id and status are 0, not the builder's default id of -1.
     */
    public static final Message EMPTY_MESSAGE = new Message();

    private long id;
    private Date date;
    private String message;
    private String senderid;
    private String addresseeid;
    /**
     * Bit field: 0x01 means read and 0x02 means the owner's message. setStatus replaces every bit,
     * including any outside these two masks.
     */
    private int status;

    private static final int MASK_STATUS_READ = 0x01;
    private static final int MASK_STATUS_OWNER_MSG = 0x02;

    private Message(Builder builder) {
        this.id = builder.id;
        this.date = builder.date;
        this.message = builder.message;
        this.senderid = builder.senderId;
        this.addresseeid = builder.addresseeId;
        this.status = builder.status;
    }

    private Message() {
        //Empty constructor for Message empty object.
    }

    public final long getId() {
        return this.id;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final Date getDate() {
        return this.date;
    }

    /**
     * A missing date yields 0 rather than null.
     */
    public final Long getDateInMillis() {
        return (this.date != null) ? this.date.getTime() : 0;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    public final void setDateInMillis(long date) {
        this.date = new Date(date);
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }

    public final boolean isRead() {
        return (this.status & MASK_STATUS_READ) == MASK_STATUS_READ;
    }

    /**
     * Only the read bit changes. For example, status 0x02 becomes 0x03 after setRead(true) and
     * 0x02 again after setRead(false), so the owner bit survives.
     */
    public final void setRead(boolean isRead) {
        if (isRead)
            this.status = this.status | MASK_STATUS_READ;
        else
            this.status = this.status & ~MASK_STATUS_READ;
    }

    public boolean isOwnerMessage() {
        return (this.status & MASK_STATUS_OWNER_MSG) == MASK_STATUS_OWNER_MSG;
    }

    /**
     * Mirrors setRead for bit 0x02. For example, 0x01 becomes 0x03 after setOwner(true).
     */
    public void setOwner(boolean isOwnerMsg) {
        if(isOwnerMsg)
            this.status |= MASK_STATUS_OWNER_MSG;
        else
            this.status &= (~MASK_STATUS_OWNER_MSG);
    }

    public final String getMessage() {
        return this.message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public String getSenderid() {
        return senderid;
    }

    public void setSenderid(String senderid) {
        this.senderid = senderid;
    }

    public String getAddresseeid() {
        return addresseeid;
    }

    public void setAddresseeid(String addresseeId) {
        this.addresseeid = addresseeId;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        // Dates are compared with compareTo, so they must match to the millisecond. The id, text
        // and status are ignored.
        if(o != null && o instanceof Message) {
            Message msg = (Message) o;

            // A message with a null date is unequal to everything, itself included.
            if(msg.date != null && this.date != null) {
                result = this.senderid.equals(msg.senderid) && this.addresseeid.equals(msg.addresseeid)
                        && this.date.compareTo(msg.getDate()) == 0;
            } else {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal messages get equal hashes.
        return Objects.hash(senderid, addresseeid, date);
    }

    @Override
    public int compareTo(Message another) {
        // Stays -1 when either date or the other message is missing, and an error is logged.
        int result = -1;

        if(this.date != null && another != null && another.date != null) {
            result = this.date.compareTo(another.getDate());
        } else {
            Log.e(TAG, "Comparing invalid dates.");
        }

        return result;
    }

    /**
     * Only the date and the strings are reset; the id and status keep their values.
     */
    public void clear() {
        this.date = null;
        this.message = null;
        this.senderid = null;
        this.addresseeid = null;
    }

    public static class Builder {
        /**
         * -1 stands when id() is never called.
         */
        private long id = -1;
        private Date date;
        private String message;
        private String senderId;
        private String addresseeId;
        private int status;

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public Builder date(Date date) {
            this.date = date;
            return this;
        }

        public Builder date(long date) {
            this.date = new Date(date);
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder senderId(String senderId) {
            this.senderId = senderId;
            return this;
        }

        public Builder addresseeId(String addresseeId) {
            this.addresseeId = addresseeId;
            return this;
        }

        /**
         * read() and owner() each set a single bit of the pending status. status() overwrites the
         * whole value, so calling it after read() or owner() discards their bits.
         */
        public Builder read(boolean isRead) {
            if (isRead)
                this.status = this.status | MASK_STATUS_READ;
            else
                this.status = this.status & ~MASK_STATUS_READ;

            return this;
        }

        public Builder owner(boolean isOwnerMsg) {
            if(isOwnerMsg)
                this.status |= MASK_STATUS_OWNER_MSG;
            else
                this.status &= (~MASK_STATUS_OWNER_MSG);

            return this;
        }

        public Builder status(int status) {
            this.status = status;
            return this;
        }

        /**
         * Throws when the date is null, or when the text, the sender or the addressee is null or
         * empty, since TextUtils.isEmpty treats both the same. The id and status are optional.
         */
        public Message build() throws InvalidParameterException {
            if(this.date == null || TextUtils.isEmpty(this.message) ||
                    TextUtils.isEmpty(this.senderId) || TextUtils.isEmpty(this.addresseeId)) {
                throw new InvalidParameterException();
            }

            return new Message(this);
        }
    }
}
