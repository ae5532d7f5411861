package br.com.draroren.pics4date.model;

import java.util.Date;

/**
 * Plain holder for one chat message: text, date, the User it belongs to and an owner flag. Every
 * field starts null; the owner flag is a Boolean, so getOwner returns null until it is set.
 */
public class ChatItem {
    private Boolean mOwner;
    private String mMessage;
    private Date mDate;
    private User mUser;

    public Boolean getOwner() {
        return mOwner;
    }

    public void setOwner(Boolean owner) {
        this.mOwner = owner;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        this.mUser = user;
    }
}
