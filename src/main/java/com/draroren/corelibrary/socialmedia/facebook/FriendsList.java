/*
 * Holds one process-wide friends list: FacebookConnector's friend-list methods store each fetch
 * here through setList, and getList hands back whatever was last stored.
 */
package com.draroren.corelibrary.socialmedia.facebook;

import com.draroren.corelibrary.socialmedia.facebook.model.FbObject;

import java.util.ArrayList;

public class FriendsList {

    private ArrayList<FbObject> list;
    private static FriendsList INSTANCE;

    private FriendsList() {
    }

    public static synchronized FriendsList getInstance(){
        if(INSTANCE == null){
            INSTANCE = new FriendsList();
        }
        return INSTANCE;
    }

    /**
     * @return the list
     */
    public ArrayList<FbObject> getList(){
        // Null before any fetch, and also after a fetch that failed or found no friends, because
        // the connector then stores null.
        return list;
    }

    /**
     * @param list the list to set
     */
    public void setList(ArrayList<FbObject> list){
        // Keeps the caller's list object itself, not a copy.
        this.list = list;
    }

}
