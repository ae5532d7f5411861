/*
 * Singleton that adds incoming update counts to a total kept in shared preferences and broadcasts
 * the new total under ACTION, plus the sender when one is given. init must supply the context
 * before any notification.
 */
package br.com.draroren.pics4date.manager;

import android.content.Context;
import android.content.Intent;

import br.com.draroren.pics4date.util.SharedPreferencesUtil;

public class ChatManager {

    public static final String NEW_UPDATE = "newUpdateIntent";
    public static final String NEW_CONTACT = "newContactIntent";
    public static final String ACTION = "br.com.draroren.pic4date.message";

    private static ChatManager INSTANCE;
    private Context mContext;

    private ChatManager() {
    }

    public static synchronized ChatManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ChatManager();
        }
        return INSTANCE;
    }

    public void init(Context ctx) {
        mContext = ctx;
    }

    public void finish() {
        // NONE
    }

    /**
     * A zero value is ignored; otherwise the stored count is added to it, so stored 2 and value 3
     * saves and broadcasts 5.
     */
    public void notifyNewUpdate(int value, String senderId) {
        if (value != 0) {
            value += SharedPreferencesUtil.getIntance(mContext).getCountUpdate();
            SharedPreferencesUtil.getIntance(mContext).setCountUpdate(value);

            Intent i = new Intent();
            i.setAction(ACTION);
            i.putExtra(NEW_UPDATE, value);
            if (senderId != null && senderId.length() > 0) {
                i.putExtra(NEW_CONTACT, senderId);
            }

            mContext.sendBroadcast(i);
        }
    }
}
