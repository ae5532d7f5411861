// Stand-in for the Facebook SDK's PickerFragment: the listeners shared by the pickers.
package com.facebook.widget;

import android.support.v4.app.Fragment;

import com.facebook.FacebookException;

public abstract class PickerFragment<T> extends Fragment {

	public static final String SHOW_TITLE_BAR_BUNDLE_KEY = "show_title_bar";

	OnErrorListener mOnErrorListener;
	OnDoneButtonClickedListener mOnDoneButtonClickedListener;

	public interface OnErrorListener {
		void onError(PickerFragment<?> fragment, FacebookException error);
	}

	public interface OnDoneButtonClickedListener {
		void onDoneButtonClicked(PickerFragment<?> fragment);
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnDoneButtonClickedListener(OnDoneButtonClickedListener listener) {
		mOnDoneButtonClickedListener = listener;
	}

	/**
	 * Abstract here, with no loading of its own, unlike the SDK's fragment, which fetches its data
	 * itself.
	 */
	public abstract void loadData(boolean forceReload);
}
