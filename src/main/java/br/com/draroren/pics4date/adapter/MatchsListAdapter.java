/*
 * Shows matched contacts in an ExpandableListView with a "matches" group and, when any exist, a
 * "blocked" group. setList() splits the incoming contacts by isBlocked() into two lists and
 * rebuilds the group titles, and the group and child methods index those lists by group position,
 * 0 for matches and 1 for blocked. Child rows show the face picture, name and last message.
 * Matches also show an unread badge. Each row wires clicks back to the OnMatchItemClickListener:
 * block or unblock from the block area, and open from the row itself. setList() must run before
 * the list is drawn, because group titles come only from it.
 */
package br.com.draroren.pics4date.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.draroren.pics4date.R;
import br.com.draroren.pics4date.model.Contact;
import br.com.draroren.pics4date.model.OnMatchItemClickListener;
import br.com.draroren.pics4date.model.Picture;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MatchsListAdapter extends BaseExpandableListAdapter {

	private final LayoutInflater mInflater;
	private final Context mContext;
	private final ImageLoader imageLoader;
	private final OnMatchItemClickListener mListener;

	/**
	 * Stays null until setList() runs. The group count and titles then come from this array, which
	 * has one or two entries.
	 */
	private String[] mGroup;
	private final List<Contact> mUsers;
	private final List<Contact> mBlockedUsers;

	public MatchsListAdapter(Context context, OnMatchItemClickListener listener) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance();
		mListener = listener;
		mUsers = new ArrayList<Contact>();
		mBlockedUsers = new ArrayList<Contact>();
	}

	/**
	 * Example: three contacts with one blocked give two matches, one blocked contact, and the
	 * groups matches and blocked. With no blocked contacts only the matches group exists, so the
	 * blocked list is never asked for.
	 */
	public void setList(List<Contact> users) {
		mUsers.clear();
		mBlockedUsers.clear();

		if (users != null && !users.isEmpty()) {
			for (Contact contact : users) {
				if (!contact.isBlocked()) {
					mUsers.add(contact);
				} else {
					mBlockedUsers.add(contact);
				}
			}

			if (mBlockedUsers.isEmpty()) {
				mGroup = new String[] { mContext.getString(R.string.matches) };
			} else {
				mGroup = new String[] { mContext.getString(R.string.matches), mContext.getString(R.string.blocked) };
			}
		} else {
			// A null or empty input still shows the matches group, with zero children.
			mGroup = new String[] { mContext.getString(R.string.matches) };
		}
		notifyDataSetChanged();
	}

	@Override
	public Contact getChild(int groupPosition, int childPosition) {
		// Group positions other than 0 and 1 return null.
		Contact contact = null;
		if (groupPosition == 0) {
			if (!mUsers.isEmpty()) {
				contact = mUsers.get(childPosition);
			}
		} else if (groupPosition == 1) {
			if (!mBlockedUsers.isEmpty()) {
				contact = mBlockedUsers.get(childPosition);
			}
		}
		return contact;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child shares id 0, which matches hasStableIds() returning false.
		return 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int size = 0;
		if (groupPosition == 0) {
			if (!mUsers.isEmpty()) {
				size = mUsers.size();
			}
		} else if (groupPosition == 1) {
			if (!mBlockedUsers.isEmpty()) {
				size = mBlockedUsers.size();
			}
		}
		return size;
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		ConvertChildView holder = null;

		if (convertView == null) {
			holder = new ConvertChildView();

			// isChild marks a view inflated from the matches layout. Blocked contacts use a
			// separate layout that shares the same view ids.
			holder.isChild = groupPosition == 0;

			if (holder.isChild) {
				convertView = mInflater.inflate(R.layout.match_child_item, null);
			} else {
				convertView = mInflater.inflate(R.layout.match_child_block_item, null);
			}

			holder.name = (TextView) convertView.findViewById(R.id.match_child_text);
			holder.lastMessage = (TextView) convertView.findViewById(R.id.match_child_last_message);
			holder.countLayout = convertView.findViewById(R.id.match_child_count_layout);
			holder.countMessages = (TextView) convertView.findViewById(R.id.match_child_count_text);
			holder.image = (ImageView) convertView.findViewById(R.id.match_child_pic);
			holder.blockedBtn = (TextView) convertView.findViewById(R.id.match_child_block_text);
			holder.blockLayout = convertView.findViewById(R.id.match_child_block);
			holder.itemLayout = convertView.findViewById(R.id.match_child_item);
			convertView.setTag(holder);
		} else {
			holder = (ConvertChildView) convertView.getTag();
			// A recycled row from the other group has the wrong layout, so a fresh view is
			// inflated and tagged instead of being reused.
			if (holder.isChild != (groupPosition == 0)) {
				holder = new ConvertChildView();

				holder.isChild = groupPosition == 0;

				if (holder.isChild) {
					convertView = mInflater.inflate(R.layout.match_child_item, null);
				} else {
					convertView = mInflater.inflate(R.layout.match_child_block_item, null);
				}

				holder.name = (TextView) convertView.findViewById(R.id.match_child_text);
				holder.lastMessage = (TextView) convertView.findViewById(R.id.match_child_last_message);
				holder.countLayout = convertView.findViewById(R.id.match_child_count_layout);
				holder.countMessages = (TextView) convertView.findViewById(R.id.match_child_count_text);
				holder.image = (ImageView) convertView.findViewById(R.id.match_child_pic);
				holder.blockedBtn = (TextView) convertView.findViewById(R.id.match_child_block_text);
				holder.blockLayout = convertView.findViewById(R.id.match_child_block);
				holder.itemLayout = convertView.findViewById(R.id.match_child_item);
				convertView.setTag(holder);
			}
		}

		final Contact contact = getChild(groupPosition, childPosition);

		// Without a face picture the loader is still called with a null URI, rather than the
		// recycled ImageView being left as it was.
		Picture picture = contact.getPicture(Picture.Type.FACE);
		if (picture != null) {
			imageLoader.displayImage(picture.getUrl().toString(), holder.image);
		} else {
			imageLoader.displayImage(null, holder.image);
		}

		holder.name.setText(contact.getName());
		if (!TextUtils.isEmpty(contact.getLastMessage())) {
			holder.lastMessage.setText(contact.getLastMessage());
		} else {
			holder.lastMessage.setText(mContext.getString(R.string.default_new_match));
		}

		// The badge appears only when the contact has messages and a positive unread count.
		// INVISIBLE, not GONE, keeps the row layout the same whether or not a badge shows.
		if (groupPosition == 0) {
			if (contact.getMessages() != null && !contact.getMessages().isEmpty()
					&& contact.getUnreadMessagesCount() > 0) {
				holder.countLayout.setVisibility(View.VISIBLE);
				holder.countMessages.setText(String.valueOf(contact.getUnreadMessagesCount()));
			} else {
				holder.countLayout.setVisibility(View.INVISIBLE);
			}
			holder.blockedBtn.setText(mContext.getString(R.string.block));
			// Passes true to block a contact from the matches group. The blocked group passes
			// false, meaning unblock.
			holder.blockLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					mListener.OnContactBlockClickListener(contact, true);
				}
			});
		} else if (groupPosition == 1) {
			holder.blockedBtn.setText(mContext.getString(R.string.unblock));
			holder.countLayout.setVisibility(View.INVISIBLE);
			// Blocked rows never show an unread badge.
			holder.blockLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					mListener.OnContactBlockClickListener(contact, false);
				}
			});
		}

		// The group position tells the listener whether a matched or a blocked contact was opened.
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mListener.OnContactClickListener(contact, groupPosition);
			}
		});

		return convertView;
	}

	@Override
	public String getGroup(int groupPosition) {
		// Returns an empty title before setList() has run.
		return mGroup != null ? mGroup[groupPosition] : "";
	}

	@Override
	public int getGroupCount() {
		return mGroup != null ? mGroup.length : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ConvertGroupView holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.match_group_item, null);
			holder = new ConvertGroupView();

			holder.text = (TextView) convertView.findViewById(R.id.match_group_text);
			holder.indicator = (ImageView) convertView.findViewById(R.id.match_group_indicator);
			holder.count = (TextView) convertView.findViewById(R.id.match_group_count_text);
			convertView.setTag(holder);
		} else {
			holder = (ConvertGroupView) convertView.getTag();
		}

		// Reads mGroup directly, so this relies on setList() having filled it. Otherwise
		// getGroupCount() is 0 and this is never called.
		holder.text.setText(mGroup[groupPosition]);
		holder.indicator.setImageResource(isExpanded ? R.drawable.settings_arrow_up : R.drawable.settings_arrow_down);
		// The header count shows how many contacts are in the group, via getChildrenCount().
		holder.count.setText(Integer.toString(getChildrenCount(groupPosition)));
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows are selectable, although taps are handled by the click listeners set in
		// getChildView().
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Holds the child row's subviews so that recycled rows skip findViewById. isChild records
	 * which of the two layouts the row came from.
	 */
	private class ConvertChildView {

		boolean		isChild;

		TextView	name;
		TextView	lastMessage;
		TextView	countMessages;
		TextView	blockedBtn;
		ImageView	image;

		View		countLayout;
		View		blockLayout;
		View		itemLayout;
	}

	private class ConvertGroupView {

		TextView	text;
		TextView	count;
		ImageView	indicator;
	}
}
