/*
 * Backs a chat ListView with one row per Message: bubbles of the local user use one layout and
 * bubbles of the other party use another, both filled with the text and a formatted date. update()
 * is the refresh path. It rebuilds the backing list with a blank spacer message at index 0 and
 * notifies the view. getView() renders that spacer as an empty, transparent row. Recycled row
 * views are reused only when their holder says they were inflated for the same side of the
 * conversation.
 */
package br.com.draroren.pics4date.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.draroren.pics4date.R;
import br.com.draroren.pics4date.model.Message;

import com.draroren.corelibrary.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class ChatListAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final Context mContext;

	private List<Message> mList;

	public ChatListAdapter(Context context, List<Message> list) {
		mContext = context;
		// A null list is kept as null rather than turned into an empty one, so getCount() reports
		// 0 until update() supplies messages.
		mList = list != null ? new ArrayList<Message>(list) : null;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Message getItem(int position) {
		return mList != null ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so the index shift caused by the spacer also shifts every id after
		// each update().
		return position;
	}

	/**
	 * Replaces the messages and puts Message.EMPTY_MESSAGE at index 0 as a top spacer. A null or
	 * empty list leaves no rows, not even the spacer. The constructor's list is copied, so
	 * clearing here leaves the caller's list as it is.
	 */
	public void update(List<Message> list) {
		// The first non-empty update after a null constructor list allocates the backing list.
		// Later calls reuse and clear it.
		if (mList == null) {
			if (list != null && !list.isEmpty()) {
				mList = new ArrayList<Message>(list);
				mList.add(0, Message.EMPTY_MESSAGE);
			}
		} else {
			mList.clear();

			if (list != null && !list.isEmpty()) {
				mList.addAll(list);
				mList.add(0, Message.EMPTY_MESSAGE);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message msg = getItem(position);
		ViewHolder holder;

		if (convertView == null) {// nothing yet
			holder = new ViewHolder();
			convertView = createView(msg.isOwnerMessage(), holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// Both sides share one view type, so a recycled row may come from the other layout. A
			// mismatch, for example an owner message given a contact row, inflates a fresh view
			// rather than showing the wrong bubble.
			if (holder == null || msg.isOwnerMessage() != holder.owner) {
				holder = new ViewHolder();
				convertView = createView(msg.isOwnerMessage(), holder);
			}
		}

		// Only a message with empty text, such as the spacer at index 0, takes the else branch.
		// Any real message with blank text would also render as an empty row.
		if (!TextUtils.isEmpty(msg.getMessage())) {
			holder.ballon.setBackgroundResource(msg.isOwnerMessage() ? R.drawable.chat_me : R.drawable.chat_other);
			holder.text.setText(msg.getMessage());

			// The pattern gives day, abbreviated month and 24-hour time, for example "05 Mar
			// 14:30".
			holder.date.setText(DateUtil.convertDateToString(msg.getDate(), "dd MMM HH:mm"));
		} else {// skip space on top
			holder.ballon.setBackgroundColor(Color.TRANSPARENT);
			holder.text.setText("");
			holder.date.setText("");
		}
		return convertView;
	}

	private View createView(boolean owner, ViewHolder holder) {
		View view = mInflater.inflate(owner ? R.layout.chat_me_text : R.layout.chat_contact_text, null);
		holder.owner = owner;
		holder.text = (TextView) view.findViewById(R.id.chat_text);
		holder.date = (TextView) view.findViewById(R.id.chat_date);
		holder.ballon = view.findViewById(R.id.chat_baloon);
		view.setTag(holder);
		return view;
	}

	/**
	 * The owner flag records which layout the view was inflated from, and getView() compares it on
	 * reuse.
	 */
	private class ViewHolder {

		TextView	text;
		TextView	date;

		View ballon;
		boolean owner;
	}

}
