/*
 * Hosts a Facebook friend picker fragment and returns the chosen friends to the caller as one
 * comma-separated string of ids, stored under FRIENDS_LIST_ID with RESULT_OK. Callers fill the
 * launch intent with populateParameters, onCreate hands those extras to the fragment, onStart
 * loads its data, and the done button builds the result and finishes the activity.
 */
package br.com.draroren.pics4date.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import br.com.draroren.pics4date.R;

import com.facebook.FacebookException;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collection;

public class PickFriendsActivity extends FragmentActivity implements PickerFragment.OnErrorListener,
        PickerFragment.OnDoneButtonClickedListener {

    private static final String TAG = "PickFriendsActivity";
    public static final String FRIENDS_LIST_ID = "friendsListId";
    
    FriendPickerFragment friendPickerFragment;

    /**
     * Writes the user id, the multi-select flag and the title-bar flag into the intent extras that
     * onCreate later passes as the fragment's arguments.
     */
    public static void populateParameters(Intent intent, String userId, boolean multiSelect, boolean showTitleBar) {
        intent.putExtra(FriendPickerFragment.USER_ID_BUNDLE_KEY, userId);
        intent.putExtra(FriendPickerFragment.MULTI_SELECT_BUNDLE_KEY, multiSelect);
        intent.putExtra(PickerFragment.SHOW_TITLE_BAR_BUNDLE_KEY, showTitleBar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pick_friends_activity);

        FragmentManager fm = getSupportFragmentManager();
        // On first creation the fragment is built from the intent extras. After recreation the
        // fragment manager has already restored it, so it is looked up by container id rather than
        // added a second time.
        if (savedInstanceState == null) {
            
          Bundle args = getIntent().getExtras();
          friendPickerFragment = new FriendPickerFragment(args);
          fm.beginTransaction().add(R.id.friend_picker_fragment, friendPickerFragment).commit();
          
        } else {
            friendPickerFragment = (FriendPickerFragment) fm.findFragmentById(R.id.friend_picker_fragment);
        }

        // Listeners are attached in both branches, to either the new or the restored fragment
        // instance.
        friendPickerFragment.setOnErrorListener(this);
        friendPickerFragment.setOnDoneButtonClickedListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This analytics session is paired with onEndSession in onStop.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));

        try {
            // Data is loaded on every start; any exception is only logged, and the activity stays
            // open.
            friendPickerFragment.loadData(false);
        } catch (Exception ex) {
            Log.i(TAG, "Picker Friends Fragment error", ex);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onDoneButtonClicked(PickerFragment<?> fragment) {
        Intent intent = new Intent();

        // Ids are joined with ", ", so selecting users 12 and 34 gives "12, 34". With no selection
        // the extra is an empty string, still returned with RESULT_OK.
        String friendsListaIds = "";
        Collection<GraphUser> selectedUsers = friendPickerFragment.getSelection();
        if (selectedUsers != null && selectedUsers.size() > 0) {

            ArrayList<String> friendIds = new ArrayList<String>();
            for (GraphUser user : selectedUsers) {
                friendIds.add(user.getId());
            }
            friendsListaIds = TextUtils.join(", ", friendIds);
        }
        intent.putExtra(FRIENDS_LIST_ID, friendsListaIds);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onError(PickerFragment<?> fragment, FacebookException error) {
        // Picker errors are only logged; the activity stays open and sets no result.
        Log.i(TAG, "Picker Friends Fragment error", error);
    }
}
