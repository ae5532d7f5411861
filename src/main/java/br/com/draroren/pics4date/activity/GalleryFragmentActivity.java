/*
 * Shows one contact at a time as a vertically paged set of pictures, and lets the user answer yes,
 * no or with a chat message, report a picture, or ask for the next contact. Each server call goes
 * through the shared controller and is tracked by the single ResultHandler, whose owner and id say
 * which command is pending. Its callbacks are posted to the main thread, and it returns to idle
 * after STATUS_DONE, so only one command runs at a time. Location updates reach update() as an
 * observer, and broadcast messages either raise the menu badge or open the match screen.
 * Registrations made in onResume are undone in onPause.
 */
package br.com.draroren.pics4date.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.DirectionalViewPager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.draroren.pics4date.MainApplication;
import br.com.draroren.pics4date.R;
import br.com.draroren.pics4date.adapter.ImagePageAdapter;
import br.com.draroren.pics4date.dialog.CustomDialogFragment;
import br.com.draroren.pics4date.manager.AdvertisementManager;
import br.com.draroren.pics4date.manager.PushManager;
import br.com.draroren.pics4date.model.Contact;
import br.com.draroren.pics4date.model.Picture;
import br.com.draroren.pics4date.model.Status;
import br.com.draroren.pics4date.util.SharedPreferencesUtil;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.draroren.corelibrary.activity.SlideoutActivity;
import com.draroren.corelibrary.manager.LocationManagerUtil;
import com.draroren.corelibrary.model.LocationType;
import com.draroren.corelibrary.model.ResultHandlerQueue;
import com.draroren.corelibrary.util.DateUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

/**
 * Besides click and page events, this activity receives update() calls from the location manager
 * and PushManager, which onResume adds it to as an observer and onPause removes it from.
 */
public class GalleryFragmentActivity extends NetworkSherlockFragmentActivity
		implements View.OnClickListener, ViewPager.OnPageChangeListener {
	private static final String TAG = "GalleryActivity";

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to decide what
	 * to do next.
	 */
	private static final int REQUEST_LOCATION_CONFIG = 103;
	private static final int REQUEST_MENU = 104;
	private static final int REQUEST_MATCH_EMOTION = 105;

	/**
	 * Ids accepted by showDialogFragment(int); an id with no case leaves the dialog null, and that
	 * null is passed to the superclass.
	 */
	private static final int DIALOG_LOCTAION_CONFIG = 1;
	private static final int DIALOG_PROGRESS_CONTACT_USER = 2;
	private static final int DIALOG_SEND_MESSAGE = 3;
	private static final int DIALOG_MARKED_CHAT = 4;
	private static final int DIALOG_GALLERY_REPORT = 5;
	private static final int DIALOG_EMPTY_MESSAGE = 6;
	private static final int DIALOG_GALLERY_REPORT_SUCCESS = 7;

	/**
	 * Argument to startTutorial: true highlights the three answer buttons, false highlights the
	 * settings button.
	 */
	private static final boolean TUTORIAL_TYPE_MENU = false;
	private static final boolean TUTORIAL_TYPE_MARKS = true;

	/**
	 * Filled with the city (or the unknown-city string) and the age, e.g. city "Lisbon" and age 29
	 * give "Lisbon, 29".
	 */
	private static final String CONTACT_INFO_HEADER = "%s, %s";

	private MainApplication mApplication;
	private SharedPreferencesUtil mSharedUtil;

	private View mSettingsLayout;
	private View mSettingsBtn;
	private View mInfoBtn;

	private View mActionCountLayout;
	private TextView mActionCountText;

	private Animation mMenuAnimation;

	private ChatReceiver mChatReceiver;
	private IntentFilter mFilter;

	private View mActionBarLayout;
	private DirectionalViewPager mViewPager;
	private ImageButton mAlertBtn;
	private ImageButton mAFrameBtn;
	private View mMarkedLayout;
	private ImageButton mMarkedBtn;
	private ImageView mMarkedChat;
	private Animation mMarkedAnimation;
	private RelativeLayout mAnswerLayout;
	private ImageButton mCancelBtn;
	private ImageButton mChatBtn;
	private ImageButton mOkBtn;
	private TextView mCity;
	private TextView mFrameText;
	private TextView noContactErrorText;
	private View mNoContact;

	private View mGalleryHeader;

	/**
	 * Singleton shared with other screens; every gallery, answer, report and registration request
	 * goes through it.
	 */
	private final ThreePicsForDateController mController = ThreePicsForDateController
			.getInstance();
	/**
	 * Created during field initialisation, which Android does on the main thread, so runnables
	 * posted from controller callbacks touch views on the UI thread.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * One handler for every command, so a new request is only sent while it is idle (owner
	 * NONE_CALLBACK).
	 */
	private final ResultHandler mResultHandler = new ResultHandler(
			ResultHandler.NONE_CALLBACK);
	/**
	 * The queue delivers controller callbacks to mResultHandler only after onResume sets it;
	 * onPause clears it again.
	 */
	private final ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue
			.getInstance();

	private LocationManagerUtil mLocationManager;
	/**
	 * Best fix known so far; it may start as null when the application has none. It is refined in
	 * update() and sent with each gallery request.
	 */
	private Location mActualLocation;

	private ImagePageAdapter mImageAdapter;

	/**
	 * Replaced by a fresh empty Contact on every getNextGallery call; after a SUCCESS result its
	 * city, pictures, match flag and message are read from it.
	 */
	private Contact mContactUser;

	/**
	 * Index of the page on screen; it is also used as an index into Picture.Type.values().
	 */
	private int mActualImagePosition;

	/**
	 * Set when the menu tutorial was due while the window had no focus, so onWindowFocusChanged
	 * can show it later.
	 */
	private boolean mShowMenuTutorial = false;
	/**
	 * Follows window focus; it gates the chat dialog, the menu tutorial and whether a broadcast
	 * opens the match screen.
	 */
	private boolean mHasFocus = false;

	/**
	 * The last dialog built; the OK listeners of the send-message and report dialogs read their
	 * EditText through it when clicked.
	 */
	private CustomDialogFragment dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gallery);

		mApplication = (MainApplication) getApplication();

		// The receiver is only built here; it is registered in onResume and unregistered in
		// onPause.
		mFilter = new IntentFilter("br.com.draroren.pic4date.message");
		mChatReceiver = new ChatReceiver();
		mSharedUtil = SharedPreferencesUtil.getIntance(getApplicationContext());
		mLocationManager = LocationManagerUtil.getInstance(
				getApplicationContext(), LocationType.BOTH);
		mActualLocation = mApplication.getLocation();

		AdvertisementManager.startAds(getApplicationContext(), this);

		setupActionBar();
		initXmlComponents();

		mMarkedAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.marked_anim);
		mMenuAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.count_anim);

		// onResume runs right after this and repeats the check, but its getNextGallery call does
		// nothing while this request is still pending.
		if (isNetworkAvailable()) {
			registerInGcm();
			getNextGallery(true);
		}
	}

	/**
	 * Expects the action bar to already carry a custom view holding the settings, info and badge
	 * views.
	 */
	private void setupActionBar() {
		ActionBar mActionBar = getSupportActionBar();

		mActionBarLayout = mActionBar.getCustomView();

		mSettingsLayout = mActionBarLayout
				.findViewById(R.id.actionbar_settings);
		mSettingsLayout.setVisibility(View.VISIBLE);

		mSettingsBtn = mActionBarLayout
				.findViewById(R.id.actionbar_settings_btn);
		mSettingsBtn.setOnClickListener(this);

		mInfoBtn = mActionBarLayout.findViewById(R.id.actionbar_info_btn);
		mInfoBtn.setOnClickListener(this);
		mInfoBtn.setVisibility(View.VISIBLE);

		mActionCountLayout = mActionBarLayout
				.findViewById(R.id.actionbar_count_layout);
		// The badge is shown, filled and animated only by updateMenuAnimation.
		mActionCountText = (TextView) mActionBarLayout
				.findViewById(R.id.actionbar_count_text);
	}

	private void initXmlComponents() {
		mViewPager = (DirectionalViewPager) findViewById(R.id.pager);
		mAlertBtn = (ImageButton) findViewById(R.id.gallery_alert);
		mAFrameBtn = (ImageButton) findViewById(R.id.gallery_frame);
		mMarkedLayout = findViewById(R.id.gallery_marked_layout);
		mMarkedBtn = (ImageButton) findViewById(R.id.gallery_marked);
		mMarkedChat = (ImageView) findViewById(R.id.gallery_marked_chat);
		mAnswerLayout = (RelativeLayout) findViewById(R.id.gallery_answer);
		mCancelBtn = (ImageButton) findViewById(R.id.gallery_cancel);
		mChatBtn = (ImageButton) findViewById(R.id.gallery_chat);
		mOkBtn = (ImageButton) findViewById(R.id.gallery_ok);
		mCity = (TextView) findViewById(R.id.gallery_city);
		mFrameText = (TextView) findViewById(R.id.gallery_frame_text);
		mNoContact = findViewById(R.id.gallery_no_contact);
		mGalleryHeader = findViewById(R.id.gallery_header);
		noContactErrorText = (TextView) findViewById(R.id.no_contact_error_text);

		mAlertBtn.setOnClickListener(this);
		mAFrameBtn.setOnClickListener(this);
		mMarkedBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
		mChatBtn.setOnClickListener(this);
		mOkBtn.setOnClickListener(this);
		mNoContact.setOnClickListener(this);

		// Kept hidden until a gallery loads; handleGallerySuccess shows it.
		mGalleryHeader.setVisibility(View.INVISIBLE);

		mImageAdapter = new ImagePageAdapter(getApplicationContext());

		// The pager restores no saved state because its pages are rebuilt from a new contact.
		mViewPager.setSaveEnabled(false);
		mViewPager.setAdapter(mImageAdapter);
		// vertical paging
		mViewPager.setOrientation(DirectionalViewPager.VERTICAL);
		mViewPager.setOnPageChangeListener(this);
		// Keeps up to two pages on each side of the current one alive, so nearby pictures are not
		// reloaded while swiping.
		mViewPager.setOffscreenPageLimit(2);
	}

	@Override
	protected void onResume() {
		super.onResume();

		mResultHandlerQueue.setCallback(mResultHandler);

		// Brings the badge up to date with the stored count, which may have changed while the
		// activity was not visible.
		updateMenuAnimation(mSharedUtil.getCountUpdate());
		registerReceiver(mChatReceiver, mFilter);

		// onPause nulls the manager, so this fetches it again and re-adds the observer, or asks
		// for location settings.
		initLocationManager();

		PushManager.getInstance().addObserver(this);

		// A contact with an empty id means no gallery has loaded yet, e.g. the first load failed
		// or was never sent for lack of network.
		if (isNetworkAvailable()) {
			if (mContactUser == null
					|| TextUtils.isEmpty(mContactUser.getId())) {
				registerInGcm();
				getNextGallery(true);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Clearing the callback means controller results are not handled here while the activity
		// is paused.
		mResultHandlerQueue.setCallback(null);

		if (mLocationManager != null) {
			mLocationManager.deleteObserver(this);
			// Nulling forces initLocationManager to get the instance again on the next resume.
			mLocationManager = null;
		}

		PushManager.getInstance().deleteObserver(this);
		// Must match the registerReceiver in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(mChatReceiver);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Analytics session opened here and closed in onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	/**
	 * When no provider is enabled, the dialog's button opens location settings under
	 * REQUEST_LOCATION_CONFIG, and the result calls this method again, so the prompt returns until
	 * a provider is on.
	 */
	private void initLocationManager() {
		if (mLocationManager == null) {
			mLocationManager = LocationManagerUtil.getInstance(
					getApplicationContext(), LocationType.BOTH);
		}

		if (mLocationManager.isProviderEnabled()) {
			VLog.d("Location", "Add observer");
			mLocationManager.addObserver(this);
		} else
			showDialogFragment(DIALOG_LOCTAION_CONFIG);
	}

	/**
	 * Builds the dialog for the id, stores it in the dialog field, and hands it to the superclass
	 * to show.
	 */
	private void showDialogFragment(int id) {

		dialog = null;

		switch (id) {
		case DIALOG_LOCTAION_CONFIG: {
			dialog = new CustomDialogFragment.Builder()
					.type(CustomDialogFragment.Type.Alert)
					.title(R.string.saving_answer_title)
					.message(R.string.location_needed)
					.okBtnResource(R.string.configure)
					.okBtnListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The prompt is removed before leaving, so the check on return starts
							// without a stale dialog.
							removeDialogFragment();
							startActivityForResult(LocationManagerUtil
									.getIntentLocationSettings(),
									REQUEST_LOCATION_CONFIG);
						}
					}).cancelable(false).build();

			break;
		}
		case DIALOG_PROGRESS_CONTACT_USER: {
			dialog = new CustomDialogFragment.Builder()
					.type(CustomDialogFragment.Type.Progress)
					.title(R.string.loading_next_user_title).cancelable(false)
					.build();

			break;
		}
		case DIALOG_SEND_MESSAGE: {
			dialog = new CustomDialogFragment.Builder()
					.type(CustomDialogFragment.Type.Alert)
					.title(R.string.send_message_title)
					.setView(R.layout.edit_text_to_dialog)
					.okBtnResource(R.string.ok)
					.okBtnListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Reads the field when clicked, so it points at this dialog only if no
							// other dialog was built since.
							View view = dialog.getView();

							if (view != null) {
								EditText edt = (EditText) view
										.findViewById(R.id.edit_text);

								if (edt != null) {
									String chatMessage = edt.getText()
											.toString();

									// Whitespace-only input such as "   " counts as empty and
									// brings up the warning instead of sending.
									if (TextUtils.isEmpty(chatMessage)
											|| TextUtils
													.getTrimmedLength(chatMessage) <= 0) {
										showDialogFragment(DIALOG_EMPTY_MESSAGE);
									} else {
										// Trimmed text is sent as the answer, in place of "Y" or
										// "N".
										galleryAnswer(chatMessage.trim());
									}
								}
							}
						}
					})
					.cancelBtnResource(R.string.cancel)
					.cancelBtnListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					}).cancelable(false).build();

			break;
		}
		case DIALOG_MARKED_CHAT: {
			dialog = new CustomDialogFragment.Builder()
					.type(CustomDialogFragment.Type.Alert)
					.title(R.string.marked_with_chat)
					.message(mContactUser.getChatMessage())
					.okBtnResource(R.string.ok)
					.okBtnListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							removeDialogFragment();
						}
					}).cancelable(true).build();

			break;
		}
		case DIALOG_GALLERY_REPORT: {
			dialog = new CustomDialogFragment.Builder()
					.type(CustomDialogFragment.Type.Alert)
					.title(R.string.gallery_report_title)
					.setView(R.layout.edit_text_to_dialog)
					.okBtnResource(R.string.ok)
					.okBtnListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							EditText edt = (EditText) dialog.getView()
									.findViewById(R.id.edit_text);
							String justification = edt.getText().toString();
							// The page index is used as an enum ordinal: page 0 maps to the first
							// Picture.Type constant, so page order must follow enum order.
							Picture.Type type = Picture.Type.values()[mActualImagePosition];

							// The picture is flagged locally before the request;
							// updateViewPagerPhotoProperties hides the alert button for flagged
							// pictures.
							mContactUser.getPicture(type).setBlock(true);

							VLog.d(TAG,
									"Report, type:" + type.toString()
											+ ", position:"
											+ mActualImagePosition
											+ ", justification:"
											+ justification);

							galleryReport(
									mContactUser.getId(),
									type.name().toLowerCase(Locale.ENGLISH),
									justification.trim());
						}
					})
					.cancelBtnResource(R.string.cancel)
					.cancelBtnListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					}).cancelable(true).build();

			break;
		}
		case DIALOG_EMPTY_MESSAGE: {
			dialog = new CustomDialogFragment.Builder()
					.type(CustomDialogFragment.Type.Alert)
					.title(R.string.warning_title)
					.message(R.string.empty_message)
					.okBtnResource(R.string.ok)
					.okBtnListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					}).cancelable(false).build();

			break;
		}
		case DIALOG_GALLERY_REPORT_SUCCESS: {
			dialog = new CustomDialogFragment.Builder()
					.type(CustomDialogFragment.Type.Alert)
					.title(R.string.report_success_title)
					.message(R.string.report_success_message)
					.okBtnResource(R.string.ok)
					.okBtnListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Reloading the pictures resets to page 0 and re-evaluates blocked
							// flags, so the reported picture loses its alert button.
							setImageAdapter(mContactUser.getPictures());
						}
					}).cancelable(false).build();

			break;
		}
		default:
			break;
		}

		super.showDialogFragment(dialog);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_settings_btn:
			goToMenu(null);
			break;
		case R.id.actionbar_info_btn:
			Intent intent = new Intent(this, InfoActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		case R.id.gallery_alert:
			VLog.d(TAG, "Alert clicked.");
			showDialogFragment(DIALOG_GALLERY_REPORT);
			break;
		case R.id.gallery_frame:
			VLog.d(TAG, "Frame clicked.");
			break;
		case R.id.gallery_marked:
			// Opens the marked-chat dialog only when the contact actually sent a message.
			if (!TextUtils.isEmpty(mContactUser.getChatMessage()))
				showDialogFragment(DIALOG_MARKED_CHAT);
			break;
		case R.id.gallery_cancel:
			// "N" and "Y" are the answer values sent for the cancel and ok buttons.
			galleryAnswer("N");
			VLog.d(TAG, "Gallery answer cancel");
			break;
		case R.id.gallery_chat:
			// The chat dialog opens only with window focus and no command pending; the yes and no
			// buttons rely on galleryAnswer's own idle check.
			if (mHasFocus && mResultHandler.isCallbackAvailable()) {
				showDialogFragment(DIALOG_SEND_MESSAGE);
				VLog.d(TAG, "Gallery answer chat");
			}
			break;
		case R.id.gallery_ok:
			galleryAnswer("Y");
			VLog.d(TAG, "Gallery answer yes");
			break;
		case R.id.gallery_no_contact:
			// The no-contact view doubles as a retry button after an empty or failed load.
			getNextGallery(true);
			break;
		default:
			break;
		}
	}

	/**
	 * The settings button stays disabled until the REQUEST_MENU result enables it again, which
	 * stops a second menu being opened. Opening the menu also clears the stored badge count.
	 */
	private void goToMenu(String contactId) {
		mSettingsBtn.setEnabled(false);
		mSharedUtil.setCountUpdate(0);
		updateMenuAnimation(0);

		Intent intent = new Intent(this, MenuActivity.class);

		if (!TextUtils.isEmpty(contactId))
			intent.putExtra("contactId", contactId);

		// 40dp in pixels, e.g. 80 px on a display with density 2.0.
		int width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
						.getDisplayMetrics());
		SlideoutActivity.prepare(this, R.id.inner_content, width);
		startActivityForResult(intent, REQUEST_MENU);
		// Passing 0 for both resources turns off the default activity transition.
		overridePendingTransition(0, 0);
	}

	/**
	 * Does nothing while another command is pending. The owner decides whether STATUS_STARTING
	 * shows a progress dialog, and the timestamp id lets callbacks from older commands be ignored.
	 */
	private void getNextGallery(boolean withDialog) {
		if (mResultHandler.isCallbackAvailable()) {
			VLog.d(TAG, "GET NEXT GALLERY");

			mContactUser = new Contact();
			mResultHandler
					.setOwner(withDialog ? ResultHandler.GET_NEXT_GALLERY_WITH_DG
							: ResultHandler.GET_NEXT_GALLERY);
			mResultHandler.setId(System.currentTimeMillis());

			mController.getGallery(mResultHandler.getId(), mContactUser,
					mActualLocation);
		}
	}

	/**
	 * On a SUCCESS result, the handler's STATUS_DONE branch chains getNextGallery(false) to load
	 * the next contact.
	 */
	private void galleryAnswer(String answer) {
		if (mContactUser != null && mResultHandler.isCallbackAvailable()) {
			VLog.d(TAG, "GALLERY ANSWER");

			mResultHandler.setOwner(ResultHandler.GALLERY_ANSWER);
			mResultHandler.setId(System.currentTimeMillis());

			mController
					.galleryAnswer(mResultHandler.getId(), mContactUser, answer);
		}
	}

	private void galleryReport(String profileId, String image,
			String justification) {
		if (mContactUser != null && mResultHandler.isCallbackAvailable()) {
			VLog.d(TAG, "GALLERY REPORT");

			mResultHandler.setOwner(ResultHandler.GALLERY_REPORT);
			mResultHandler.setId(System.currentTimeMillis());

			// The id set just above identifies this request when its callbacks come back.
			mController.galleryReport(mResultHandler.getId(), profileId, image,
					justification);
		}
	}

	private void registerInGcm() {
		VLog.d(TAG, "REGISTER IN GCM");
		mController.registerInGcm();
	}

	/**
	 * Each extra is an int array {x, y, radius}; getLocationInWindow fills only the first two
	 * entries. For the answer buttons, on density 2.0 the y offset is 8 px and the radius is cut
	 * by 26 px.
	 */
	private void startTutorial(boolean type) {
		Intent intent = new Intent(this, TutorialActivity.class);
		int[] pos = new int[3];

		if (type) {
			int heightDiference = (int) (4 * getResources()
					.getDisplayMetrics().density);
			int radiusDiference = (int) (13 * getResources()
					.getDisplayMetrics().density);

			mOkBtn.getLocationInWindow(pos);
			pos[0] += mOkBtn.getWidth() / 2;
			pos[1] += heightDiference;
			pos[2] = getRadiusOfInvolvingCircle(mOkBtn) - radiusDiference;
			intent.putExtra(TutorialActivity.THUMB_UP, pos);

			pos = new int[3];
			mChatBtn.getLocationInWindow(pos);
			pos[0] += mOkBtn.getWidth() / 2 - heightDiference;
			pos[2] = getRadiusOfInvolvingCircle(mChatBtn) - radiusDiference;
			intent.putExtra(TutorialActivity.BALLON, pos);

			pos = new int[3];
			mCancelBtn.getLocationInWindow(pos);
			pos[0] += mOkBtn.getWidth() / 2;
			pos[1] += heightDiference;
			pos[2] = getRadiusOfInvolvingCircle(mCancelBtn) - radiusDiference;
			intent.putExtra(TutorialActivity.THUMB_DOWN, pos);
		} else {
			// The menu spotlight takes only a 7dp cut from the radius and no vertical offset.
			mSettingsBtn.getLocationInWindow(pos);
			pos[0] += mSettingsBtn.getWidth() / 2;
			pos[2] = getRadiusOfInvolvingCircle(mSettingsBtn)
					- (int) (7 * getResources().getDisplayMetrics().density);
			intent.putExtra(TutorialActivity.MENU, pos);
		}

		startActivity(intent);
	}

	/**
	 * Calling updateViewPagerPhotoProperties directly is needed because setCurrentItem(0) does not
	 * fire onPageSelected when the pager is already on page 0.
	 */
	private void setImageAdapter(List<Picture> pictures) {
		mImageAdapter.setImageList(pictures);
		mViewPager.setCurrentItem(0, false);
		updateViewPagerPhotoProperties(0);
	}

	/**
	 * Half of the width, squared twice, then square-rooted: e.g. width 100 gives sqrt(2500 + 2500)
	 * = 70.7, rounded to 71. Integer division means width 101 also gives 50 per half.
	 */
	private int getRadiusOfInvolvingCircle(View view) {
		return (int) Math.round(Math.sqrt(Math.pow(view.getWidth() / 2, 2)
				+ Math.pow(view.getWidth() / 2, 2)));
	}

	/**
	 * Requires the contact to have a picture for the type at this index. The counter is one-based,
	 * so page 0 shows "1".
	 */
	private void updateViewPagerPhotoProperties(int position) {
		mActualImagePosition = position;
		mFrameText.setText(String.valueOf(position + 1));

		boolean isPhotoBlocked = mContactUser.getPicture(Picture.Type.values()[position])
				.isBlocked();
		VLog.d(TAG, "This photo is blocked: " + isPhotoBlocked);
		mAlertBtn.setVisibility(isPhotoBlocked ? View.INVISIBLE : View.VISIBLE);
	}

	private void updateMenuAnimation(int count) {
		// Clearing first lets the animation restart from the beginning on each call.
		mActionCountLayout.clearAnimation();

		if (count > 0) {
			mActionCountLayout.setVisibility(View.VISIBLE);
			mActionCountText.setText(String.valueOf(count));
			mActionCountLayout.startAnimation(mMenuAnimation);

			// Without focus the tutorial could not read the button's on-screen position, so it
			// waits for onWindowFocusChanged.
			if (mHasFocus)
				showMenuTutorial();
			else
				mShowMenuTutorial = true;

		} else
			mActionCountLayout.setVisibility(View.INVISIBLE);
	}

	private void showMenuTutorial() {
		// The flag is persisted, so the menu tutorial appears once per install data, not once per
		// launch.
		if (mSharedUtil.isFirstNotification()) {
			mSharedUtil.setFirstNotification(false);
			startTutorial(TUTORIAL_TYPE_MENU);
		}
	}

	/**
	 * Called only from executionResult for gallery fetches, with the status Integer the controller
	 * returned.
	 */
	private void updateScreen(int status) {
		// 0 means success
		if (status == Status.SUCCESS) {
			// Every status but SUCCESS goes to the error screen.
			handleGallerySuccess();
		} else
			handleGalleryError(status);
	}

	private void handleGallerySuccess() {
		// Age is computed from the birth date up to now, so the header shows the contact's current
		// age.
		String header = String.format(
				CONTACT_INFO_HEADER,
				(TextUtils.isEmpty(mContactUser.getCity()) ? getResources()
						.getString(R.string.unknown_city) : mContactUser
						.getCity()),
				String.valueOf(DateUtil.getAge(mContactUser.getBirthDate(),
						new Date())));
		mCity.setText(header);

		mMarkedLayout.clearAnimation();
		// Matched contacts get the marked button with a looping animation; clearing the animation
		// first stops the previous contact's one.
		if (mContactUser.getMatch()) {
			mMarkedBtn.setVisibility(View.VISIBLE);
			mMarkedLayout.startAnimation(mMarkedAnimation);
		} else
			mMarkedBtn.setVisibility(View.INVISIBLE);

		mMarkedChat
				.setVisibility(TextUtils.isEmpty(mContactUser.getChatMessage()) ? View.INVISIBLE
						: View.VISIBLE);
		VLog.d(TAG, "MESSAGE: " + mContactUser.getChatMessage());
		setImageAdapter(mContactUser.getPictures());

		mGalleryHeader.setVisibility(View.VISIBLE);

		mAnswerLayout.setVisibility(View.VISIBLE);
		mNoContact.setVisibility(View.GONE);

		// The answer-buttons tutorial runs once, after the first gallery loads and the buttons are
		// on screen.
		if (mSharedUtil.isFirstTime()) {
			mSharedUtil.setFirstTime(false);
			startTutorial(TUTORIAL_TYPE_MARKS);
		}
	}

	private void handleGalleryError(int status) {
		// NO_CONTENT and CONNECTION_ERROR set their own text; any other status keeps the text already shown.
		mImageAdapter.setImageList(null);

		// 3: no more contacts in the gallery
		if (status == Status.NO_CONTENT)
			noContactErrorText.setText(R.string.no_more_matchs);
		// 4: generic error
		if (status == Status.CONNECTION_ERROR) {
			noContactErrorText.setText(R.string.some_error);
		}

		// Hiding the answer buttons stops any answer from being sent for a contact that did not
		// load.
		mGalleryHeader.setVisibility(View.INVISIBLE);
		mAnswerLayout.setVisibility(View.INVISIBLE);

		mNoContact.setVisibility(View.VISIBLE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		mHasFocus = hasFocus;

		// Shows a menu tutorial that updateMenuAnimation had to defer while the window lacked
		// focus.
		if (mHasFocus && mShowMenuTutorial)
			showMenuTutorial();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The account-deleted result code is checked after this switch, whatever the request
		// code was.
		switch (requestCode) {
		case REQUEST_LOCATION_CONFIG:
			// Re-checks the providers after the settings screen, which shows the prompt again if
			// they are still off.
			initLocationManager();
			break;
		case REQUEST_MENU:
			// Re-enables the button that goToMenu disabled.
			mSettingsBtn.setEnabled(true);

			// 302: gallery refresh requested
			if (resultCode == MenuActivity.HOME) {
				// Only reloads when the error view is up; a contact already on screen stays.
				if (mNoContact.getVisibility() == View.VISIBLE)
					getNextGallery(true);

			}

			break;
		case REQUEST_MATCH_EMOTION:
			// 301: user chose to chat
			if (resultCode == MatchWithEmotionActivity.RESULT_CHAT) {
				// RESULT_CHAT without data does nothing; any other result code loads the next
				// contact.
				if (data != null) {
					String contactId = data
							.getStringExtra(MatchWithEmotionActivity.CONTACT_ID);

					// An empty contact id cannot open a chat, so the next contact is loaded
					// instead.
					if (!TextUtils.isEmpty(contactId))
						goToMenu(contactId);
					else
						getNextGallery(true);
				}
			} else
				getNextGallery(true);

			break;
		default:
			break;
		}

		// Quando conta é deletada
		if (resultCode == EditAccountActivity.RESULT_DELETE_USER) {
			VLog.d(TAG, "Result delete user");

			Intent intent = new Intent(this, RegistrationActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			// Finishing stops the user from coming back to the gallery of a deleted account.
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public synchronized void update(Observable observable, Object data) {
		// The superclass also handles the update, so non-location notifications such as
		// PushManager's are not lost here.
		super.update(observable, data);

		if (data != null && data instanceof Location) {
			Location location = ((Location) data);

			// getBetterLocation picks between the new fix and the current one; the first fix is
			// taken as it is.
			if (mActualLocation != null)
				mActualLocation = mLocationManager.getBetterLocation(location,
						mActualLocation);
			else
				mActualLocation = location;

			// Stored in the application, so the next onCreate starts from this fix.
			mApplication.setLocation(mActualLocation);

			VLog.d("Location", "Actual location, latitude:"
					+ mActualLocation.getLatitude() + ", longitude:"
					+ mActualLocation.getLongitude() + ", accuracy:"
					+ mActualLocation.getAccuracy());
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the counter, the report button and the index used by the report dialog in step
		// with the visible page.
		updateViewPagerPhotoProperties(position);
	}

	/**
	 * Reads the update count and contact id from the broadcast. With focus, a non-empty contact
	 * and the first notification already seen, one update is consumed by the match screen. For
	 * example, a count of 3 is stored as 2 and the badge is hidden. Otherwise the badge shows the
	 * full count.
	 */
	class ChatReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				int newUpdateValue = intent.getIntExtra(
						"newUpdateIntent", 0);

				String newContact = intent
						.getStringExtra("newContactIntent");

				// Just if the user has focus and it is not the first time in
				// this notification
				// the notification with emotion will be showed
				// otherwise, the update will be advised in ActionBar
				if (newContact != null && newContact.length() > 0 && mHasFocus
						&& !mSharedUtil.isFirstNotification()) {
					if (newUpdateValue > 0) {
						newUpdateValue--;
						mSharedUtil.setCountUpdate(newUpdateValue);
						updateMenuAnimation(0);
					}

					Intent match = new Intent(GalleryFragmentActivity.this,
							MatchWithEmotionActivity.class);
					match.putExtra(MatchWithEmotionActivity.CONTACT_ID, newContact);
					startActivityForResult(match, REQUEST_MATCH_EMOTION);
				} else
					updateMenuAnimation(newUpdateValue);
			}
		}
	}

	/**
	 * owner says which command is pending (NONE_CALLBACK when idle) and id holds its timestamp, or
	 * -1 when idle. Both are reset only in the STATUS_DONE branch.
	 */
	final class ResultHandler implements com.draroren.corelibrary.Callback {
		private static final int NONE_CALLBACK = -1;
		private static final int GET_NEXT_GALLERY = 1;
		private static final int GET_NEXT_GALLERY_WITH_DG = 2;
		private static final int GALLERY_ANSWER = 3;
		private static final int GALLERY_REPORT = 4;

		private int owner;
		private long id;

		/**
		 * Written in executionResult and read in the STATUS_DONE branch. Because posts run in FIFO
		 * order, the result must be delivered before the done progress.
		 */
		private int resultStatus;

		public ResultHandler(int callbackOwner) {
			owner = callbackOwner;
			id = -1;
		}

		public int getOwner() {
			return owner;
		}

		public void setOwner(int callbackOwner) {
			owner = callbackOwner;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		/**
		 * True only when no command is pending; every request method checks this before sending.
		 */
		public boolean isCallbackAvailable() {
			return owner == NONE_CALLBACK;
		}

		@Override
		public void executionProgress(long cmdId, final int progress,
				final int status) {
			// Callbacks arrive from the controller's thread; the id check drops those from
			// superseded commands before anything is posted.
			if (id == cmdId) {
				mHandler.post(new Runnable() {
					// Set inside this runnable only, so each posted callback decides on its own
					// whether to chain the next fetch.
					boolean isAnwerSuccess = false;

					@Override
					public void run() {
						VLog.d(TAG, "Owner: " + owner + " Progress: "
								+ progress + " Status: " + status);

						switch (status) {
						// starting
						case STATUS_STARTING: {
							switch (owner) {
							case GET_NEXT_GALLERY: {
								break;
							}
							case GET_NEXT_GALLERY_WITH_DG: {
								VLog.d(TAG, "STATUS_STARTING GET_NEXT_GALLERY");
								showDialogFragment(DIALOG_PROGRESS_CONTACT_USER);
								break;
							}
							case GALLERY_ANSWER: {
								VLog.d(TAG, "STATUS_STARTING GALLERY_ANSWER");
								showDialogFragment(DIALOG_PROGRESS_CONTACT_USER);
								break;
							}
							case GALLERY_REPORT: {
								showDialogFragment(DIALOG_GALLERY_REPORT_SUCCESS);
								break;
							}
							default:
								break;
							}

							break;
						}
						// done
						case STATUS_DONE: {
							switch (owner) {
							case GET_NEXT_GALLERY:
							case GET_NEXT_GALLERY_WITH_DG: {
								// Also removes the GALLERY_ANSWER progress dialog when a
								// successful answer chained getNextGallery(false), which shows no
								// dialog of its own.
								removeDialogFragment();
								// Shown only now, because removeDialogFragment takes the newest dialog.
								if (resultStatus == Status.CONNECTION_ERROR)
									showDialogFragment(CONNECTION_ERROR);
								break;
							}
							case GALLERY_ANSWER: {
								// On success the progress dialog stays open through the chained
								// fetch, so the screen goes straight from the answer to the next
								// contact.
								if (resultStatus == Status.SUCCESS) {
									VLog.d(TAG,
											"GALLERY_ANSWER - STATUS_DONE exec successfully");
									isAnwerSuccess = true;
								} else {

									// The progress dialog is removed before any error dialog, so
									// the removal does not take the error dialog instead.
									removeDialogFragment();

									// 4: connection failure
									if (resultStatus == Status.CONNECTION_ERROR)
										showDialogFragment(CONNECTION_ERROR);
									break;
								}
							}
							case GALLERY_REPORT:
							default:
								break;
							}

							// The handler must go idle before getNextGallery, or that method's
							// isCallbackAvailable check would skip the chained fetch.
							owner = NONE_CALLBACK;
							id = -1;

							if (isAnwerSuccess)
								getNextGallery(false);

							break;
						}
						default:
							break;
						}
					}
				});
			}
		}

		@Override
		public void executionResult(long cmdId, final Object obj) {
			if (id == cmdId) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A non-Integer or null result leaves resultStatus unchanged; only gallery
						// fetches update the screen at once, while answers just record the status
						// for STATUS_DONE.
						switch (owner) {
						case GET_NEXT_GALLERY:
						case GET_NEXT_GALLERY_WITH_DG: {
							if (obj != null && obj instanceof Integer) {
								resultStatus = (Integer) obj;
								updateScreen(resultStatus);
								VLog.d(TAG, "GET_NEXT_GALLERY execSuccess: "
										+ resultStatus);
							}
							break;
						}
						case GALLERY_ANSWER: {
							if (obj != null && obj instanceof Integer) {
								resultStatus = (Integer) obj;
								VLog.d(TAG, "GALLERY_ANSWER execSuccess: "
										+ resultStatus);
							}
							break;
						}
						case GALLERY_REPORT:
						default:
							break;
						}
					}
				});
			}
		}
	}
}
