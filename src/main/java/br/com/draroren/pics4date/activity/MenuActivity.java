/*
 * Shows a slide-out menu holding the user's contact list and routes menu taps to the home,
 * profile, invite-friends and chat screens. While resumed it registers as the shared result
 * queue's callback, as a push observer and as a chat broadcast receiver, and it removes all three
 * in onPause. Each backend request, loading contacts or blocking one, stamps the single
 * ResultHandler with an owner code and a time-based id. The handler drops callbacks for other ids,
 * records the integer status from executionResult, and acts on it at STATUS_DONE on the main
 * thread. A successful block starts a fresh contact load, and a successful load hands the list to
 * MenuFragment.
 */
package br.com.draroren.pics4date.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import br.com.draroren.pics4date.R;
import br.com.draroren.pics4date.fragment.MenuFragment;
import br.com.draroren.pics4date.manager.PushManager;
import br.com.draroren.pics4date.model.Contact;
import br.com.draroren.pics4date.model.OnMatchItemClickListener;
import br.com.draroren.pics4date.model.Status;

import com.facebook.Settings;
import com.draroren.corelibrary.Callback;
import com.draroren.corelibrary.helper.SlideoutHelper;
import com.draroren.corelibrary.model.ResultHandlerQueue;
import com.draroren.corelibrary.util.VLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MenuActivity extends FragmentActivity implements Observer, View.OnClickListener {

	private static final String TAG = "MenuActivity";
	public final static String PAGE_CODE = "pageCode";
	/**
	 * MY_PROFILE and INVITE_FRIENDS are request codes for startActivityForResult, while HOME is
	 * set as this activity's own result code when the home entry is tapped.
	 */
	public final static int MY_PROFILE = 301;
	public final static int INVITE_FRIENDS = 303;
	public final static int HOME = 302;

	private final ThreePicsForDateController mController = ThreePicsForDateController.getInstance();
	private final Handler mHandler = new Handler();
	/**
	 * One handler serves every request. Starting a new request overwrites owner and id, so
	 * callbacks still arriving for the previous id are ignored; -1 marks it idle.
	 */
	private final ResultHandler mResultHandler = new ResultHandler(-1);
	private final ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue.getInstance();
	private SlideoutHelper mSlideoutHelper;
	private MenuFragment mMenuFragment;
	/**
	 * Replaced with a new list on each resume and on each chat broadcast. updateList shows
	 * whichever list this field holds when a load completes.
	 */
	private ArrayList<Contact> mContactList;
	private ChatReceiver mChatReceiver;
	private IntentFilter mFilter;

	private final OnMatchItemClickListener mMatchListener = new OnMatchItemClickListener() {

		public void OnContactClickListener(Contact contactUser, int groupPosition) {

			// Only children of group 0 open a chat; taps in other groups do nothing here.
			if (groupPosition == 0) {

				Intent intent = new Intent(MenuActivity.this, ChatActivity.class);
				intent.putExtra(ChatActivity.CONTACT_ID, contactUser.getId());
				startActivity(intent);
			}
		}

		@Override
		public void OnContactBlockClickListener(Contact contactUser, boolean blockUser) {
			VLog.d(TAG, "blocked button clicked, block: " + blockUser);
			blockContact(contactUser, blockUser);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String contactId = getIntent().getStringExtra("contactId");

		// When launched with a non-empty contactId extra, the chat for that contact is opened on
		// top of the menu right away.
		if (!TextUtils.isEmpty(contactId)) {

			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("contactId", contactId);
			startActivity(intent);
		}

		// Only built here: the receiver is registered in onResume and unregistered in onPause, so
		// broadcasts are handled only while the activity is resumed.
		mFilter = new IntentFilter("br.com.draroren.pic4date.message");
		mChatReceiver = new ChatReceiver();

		mSlideoutHelper = new SlideoutHelper(this);
		mSlideoutHelper.activate();

		mMenuFragment = (MenuFragment) Fragment.instantiate(this, MenuFragment.class.getName());
		// The listener is set before the fragment is added, so contact taps reach this activity
		// from the first display.
		mMenuFragment.setMatchClickListener(mMatchListener);

		getSupportFragmentManager().beginTransaction().add(R.id.slideout_placeholder, mMenuFragment, "menu").commit();
		mSlideoutHelper.open();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Settings.publishInstallAsync(getApplicationContext(), getString(R.string.facebook_app_id));

		// Claiming the shared queue's callback here and clearing it in onPause means request
		// results reach this activity only while it is in the foreground.
		mResultHandlerQueue.setCallback(mResultHandler);
		PushManager.getInstance().addObserver(this);
		registerReceiver(mChatReceiver, mFilter);

		// A new list is built and loaded on every resume, so contacts are refreshed after
		// returning from the chat, profile or invite screens.
		mContactList = new ArrayList<Contact>();
		getContacts(mContactList);

	}

	@Override
	protected void onPause() {
		super.onPause();

		mResultHandlerQueue.setCallback(null);
		PushManager.getInstance().deleteObserver(this);
		unregisterReceiver(mChatReceiver);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

		boolean consumed = false;

		// Back is always consumed: it closes the slide-out and never reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mSlideoutHelper.close();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, keyEvent);
		}
		return consumed;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		VLog.d(TAG, "Request Code: " + requestCode + " Result code: " + resultCode);
		// When the profile screen reports that the user was deleted, that same code is passed on
		// to whoever started this menu and the menu finishes; any other result falls through.
		if (requestCode == MY_PROFILE && resultCode == EditAccountActivity.RESULT_DELETE_USER) {
			this.setResult(resultCode);
			this.finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public SlideoutHelper getSlideoutHelper() {
		return mSlideoutHelper;
	}

	@Override
	public void update(Observable observable, Object data) {

	}

	private void updateList() {
		mMenuFragment.setItens(mContactList);
	}

	private void getContacts(List<Contact> contactList) {
		// Overwrites the handler's owner and id, so callbacks for any earlier request stop
		// matching. The id is the current time in milliseconds, and the controller must pass it
		// back in its callbacks for them to be handled.
		mResultHandler.setOwner(ResultHandler.GET_CONTACT_LIST);
		mResultHandler.setId(System.currentTimeMillis());
		mController.getContactList(mResultHandler.getId(), contactList);
	}

	private void blockContact(Contact contactUser, boolean blockUser) {
		// Same stamping pattern as getContacts, with BLOCK_CONTACT as the owner so the DONE branch
		// runs the block handling.
		mResultHandler.setOwner(ResultHandler.BLOCK_CONTACT);
		mResultHandler.setId(System.currentTimeMillis());
		mController.blockUser(mResultHandler.getId(), contactUser, blockUser);
	}

	final class ResultHandler implements Callback {

		private int owner;
		private long id;
		/**
		 * Written by executionResult and read by the STATUS_DONE branch of executionProgress.
		 */
		private int resultStatus;

		private static final int GET_CONTACT_LIST = 1;
		private static final int BLOCK_CONTACT = 2;

		public ResultHandler(int owner) {
			this.owner = owner;
			this.id = -1;
		}

		public int getOwner() {
			return owner;
		}

		public void setOwner(int owner) {
			this.owner = owner;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public boolean isCallbackAvailable() {
			// True while no request is pending, since owner returns to -1 after STATUS_DONE.
			return this.owner == -1;
		}

		@Override
		public void executionProgress(long cmdId, final int progress, final int status) {
			// Callbacks for a different command id are dropped. The work is posted to mHandler,
			// which was created with the activity on the main thread, so Toasts and fragment
			// updates run there.
			if (this.id == cmdId) {

				mHandler.post(new Runnable() {

					// These flags are set inside the switch and acted on only after owner and id
					// have been reset.
					boolean isAnwerSuccess = false;
					boolean isBlockSuccess = false;

					@Override
					public void run() {
						VLog.d(TAG, "Owner: " + owner + " Progress: " + progress + " Status: " + status);
						// For a contact load, executionResult first stores a value such as
						// Status.SUCCESS, then a STATUS_DONE progress reads it here. Both
						// runnables go through the same handler, so they run in the order they
						// were posted.
						switch (status) {
						case STATUS_STARTING:
							switch (owner) {
							case GET_CONTACT_LIST:
								VLog.d(TAG, "STATUS_STARTING GET_NEXT_GALLERY");
								break;
							case BLOCK_CONTACT:
								VLog.d(TAG, "Starting block contact");
								break;
							default:
								break;
							}
							break;
						case STATUS_DONE:
							switch (owner) {
							case GET_CONTACT_LIST:
								if (resultStatus == Status.SUCCESS) {
									VLog.d(TAG, "GALLERY_ANSWER - STATUS_DONE exec successfully");
									isAnwerSuccess = true;
								} else if (resultStatus == Status.NO_CONTENT) {
									VLog.d(TAG, "GET_NEXT_GALLERY - STATUS_DONE NO CONTENT");
								} else if (resultStatus == Status.CONNECTION_ERROR) {
									// A connection error is the only outcome the user sees;
									// no-content and other failures are only logged.
									String toastMsg = getResources().getString(R.string.connection_error_message);
									Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
								} else {
									VLog.d(TAG, "GALLERY_ANSWER - STATUS_DONE exec NOT SUCCESSFULLY");
								}
								break;
							case BLOCK_CONTACT:
								if (resultStatus == Status.SUCCESS) {
									VLog.d(TAG, "Block user successfully.");
									isBlockSuccess = true;
								} else if (resultStatus == Status.CONNECTION_ERROR) {
									String toastMsg = getResources().getString(R.string.connection_error_message);
									Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
								} else {
									VLog.d(TAG, "Block user fail.");
								}
								break;
							default:
								break;
							}
							// The reset comes before the follow-up work because getContacts below
							// sets a new owner and id, and resetting afterwards would erase that
							// new request.
							owner = -1;
							id = -1;

							if (isAnwerSuccess) {
								updateList();
							}
							if (isBlockSuccess) {
								// After a successful block, the current list is emptied and
								// reloaded into the same list object.
								mContactList.clear();
								getContacts(mContactList);
							}
							break;
						}
					}
				});
			}
		}

		@Override
		public void executionResult(long id, final Object obj) {
			if (this.id == id) {
				mHandler.post(new Runnable() {

					public void run() {
						// Only Integer results are recorded; a null or non-Integer result leaves
						// resultStatus unchanged.
						if (obj != null && obj instanceof Integer) {
							switch (owner) {
							case GET_CONTACT_LIST:
								resultStatus = ((Integer) obj).intValue();
								VLog.d(TAG, "GET_NEXT_GALLERY execSuccess: " + resultStatus);
								break;
							case BLOCK_CONTACT:
								resultStatus = ((Integer) obj).intValue();
								break;
							default:
								break;
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Reloads contacts when the message broadcast filtered in onCreate arrives with a positive
	 * update count.
	 */
	class ChatReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				int newUpdateIntent = intent.getIntExtra("newUpdateIntent", 0);
				// A missing newUpdateIntent extra reads as 0 and is ignored; any positive value
				// reloads contacts into a new list.
				if (newUpdateIntent > 0) {
					mContactList = new ArrayList<Contact>();
					getContacts(mContactList);
				}
			}

		}
	}

	@Override
	public void onClick(View v) {
		// HOME sets result code 302 for the caller and closes the slide-out. The profile and
		// invite screens are started for results, but only the profile result is checked in
		// onActivityResult.
		switch (v.getId()) {
		case R.id.gallery_menu_home:
			this.setResult(HOME);
			getSlideoutHelper().close();
			break;
		case R.id.gallery_menu_profile:
			Intent intentEditAccount = new Intent(this, EditAccountActivity.class);
			startActivityForResult(intentEditAccount, MY_PROFILE);
			break;
		case R.id.gallery_menu_invite_friends:
			Intent intentInviteFriends = new Intent(this, InviteFriendsActivity.class);
			startActivityForResult(intentInviteFriends, INVITE_FRIENDS);
			break;
		default:
			break;
		}
	}
}
