/*
 * Shows a side menu with three fixed entries and an expandable list of matched contacts. The
 * hosting activity must implement View.OnClickListener, because it receives clicks from the three
 * entries through a cast. setMatchClickListener has to be called before onCreateView builds the
 * adapter. setItens, getContactUser and notifyDataSetChanged all use that adapter, so they only
 * work after the view exists.
 */
package br.com.draroren.pics4date.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import br.com.draroren.pics4date.R;
import br.com.draroren.pics4date.adapter.MatchsListAdapter;
import br.com.draroren.pics4date.model.Contact;
import br.com.draroren.pics4date.model.OnMatchItemClickListener;

import java.util.List;

public class MenuFragment extends Fragment {

    private RelativeLayout mMyProfile;
    private RelativeLayout mMoreProfile;
    private RelativeLayout mInviteFriends;

    private ExpandableListView mMatchsExpandableListView;

    private OnMatchItemClickListener mMatchListener;
    private MatchsListAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_menu, null);
        mMyProfile = (RelativeLayout) view.findViewById(R.id.gallery_menu_profile);
        mMoreProfile = (RelativeLayout) view.findViewById(R.id.gallery_menu_home);
        mInviteFriends = (RelativeLayout) view.findViewById(R.id.gallery_menu_invite_friends);
        mMatchsExpandableListView = (ExpandableListView) view.findViewById(R.id.gallery_matchs);

        // The adapter receives whatever listener was set before this point. setMatchClickListener
        // must be called before the view is created.
        mAdapter = new MatchsListAdapter(getActivity(), mMatchListener);
        // Row contents may take focus, while the list itself cannot take focus.
        mMatchsExpandableListView.setItemsCanFocus(true);
        mMatchsExpandableListView.setFocusable(false);
        mMatchsExpandableListView.setFocusableInTouchMode(false);
        mMatchsExpandableListView.setAdapter(mAdapter);

        // The cast throws ClassCastException if the host activity does not implement
        // View.OnClickListener.
        mMyProfile.setOnClickListener((View.OnClickListener) getActivity());
        mMoreProfile.setOnClickListener((View.OnClickListener) getActivity());
        mInviteFriends.setOnClickListener((View.OnClickListener) getActivity());

        return view;
    }

    public void setMatchClickListener(OnMatchItemClickListener listener) {
        mMatchListener = listener;
    }

    /**
     * Replaces the adapter's data and then expands every group, so all matches are visible at
     * once. Calling it before onCreateView fails, because mAdapter is still null.
     */
    public void setItens(List<Contact> userList) {
        mAdapter.setList(userList);
        int groupCount = mAdapter.getGroupCount();

        for (int i = 0; i < groupCount; i++) {
            mMatchsExpandableListView.expandGroup(i);
        }
    }

    /**
     * The positions are the group and child indexes the adapter reports for a clicked row.
     */
    public Contact getContactUser(int groupPosition, int childPosition) {
        return mAdapter.getChild(groupPosition, childPosition);
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

}
