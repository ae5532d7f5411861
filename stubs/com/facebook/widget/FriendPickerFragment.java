// Stand-in for the Facebook SDK's FriendPickerFragment: Facebook can't be reached here, so it lists the friends held in sFriends.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class FriendPickerFragment extends PickerFragment<GraphUser> {

	public static final String USER_ID_BUNDLE_KEY = "user_id";
	public static final String MULTI_SELECT_BUNDLE_KEY = "multi_select";

	/**
	 * The signed-in user's friends, filled by a test or the start command.
	 */
	public static final List<GraphUser> sFriends = new ArrayList<GraphUser>();

	private final List<GraphUser> mFriends = new ArrayList<GraphUser>();
	private ArrayAdapter<GraphUser> mAdapter;
	private ListView mListView;

	public FriendPickerFragment() {
		this(null);
	}

	public FriendPickerFragment(Bundle args) {
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		// USER_ID_BUNDLE_KEY is never read: the list is always sFriends, not the friends of the
		// given user as in the Facebook SDK.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		boolean multiSelect = args.getBoolean(MULTI_SELECT_BUNDLE_KEY, true);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (args.getBoolean(SHOW_TITLE_BAR_BUNDLE_KEY, true)) {
			Button done = new Button(context);
			done.setText("Done");
			done.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mOnDoneButtonClickedListener != null) {
						mOnDoneButtonClickedListener.onDoneButtonClicked(FriendPickerFragment.this);
					}
				}
			});
			layout.addView(done);
		}
		mAdapter = new ArrayAdapter<GraphUser>(context, multiSelect ? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_single_choice, mFriends);
		mListView = new ListView(context);
		mListView.setChoiceMode(multiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		mListView.setAdapter(mAdapter);
		layout.addView(mListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		return layout;
	}

	/**
	 * Needs an open session; otherwise the error listener hears of it.
	 */
	@Override
	public void loadData(boolean forceReload) {
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			if (mOnErrorListener != null) {
				mOnErrorListener.onError(this, new FacebookException("Session is not open"));
			}
			return;
		}
		// forceReload is ignored and sFriends is copied at once on the calling thread; the SDK
		// fetches the friends from Facebook in the background.
		mFriends.clear();
		mFriends.addAll(sFriends);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public List<GraphUser> getSelection() {
		List<GraphUser> selection = new ArrayList<GraphUser>();
		if (mListView != null) {
			SparseBooleanArray checked = mListView.getCheckedItemPositions();
			for (int i = 0; i < mFriends.size(); i++) {
				if (checked.get(i)) {
					selection.add(mFriends.get(i));
				}
			}
		}
		return selection;
	}
}
