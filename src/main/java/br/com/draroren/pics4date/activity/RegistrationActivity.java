/*
 * Runs a registration screen that collects sex, interest, name, birth date and three pictures into
 * an Owner, enabling Save only when every field passes verifyRegisterComplete. Save opens
 * TOSActivity; the returned terms id goes to the controller's createNewUser, whose progress and
 * result come back through ResultHandler, which picks the next dialog or moves on to the gallery.
 * Pictures come from the camera or the gallery and are decoded off the main thread by LoadImages.
 * Across rotation, the Owner is kept as the non-configuration instance, while the chosen picture
 * slot and the pending camera file path go into the saved-state Bundle. Location updates are
 * observed between onResume and onPause and stored on MainApplication.
 */
package br.com.draroren.pics4date.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.draroren.pics4date.MainApplication;
import br.com.draroren.pics4date.R;
import br.com.draroren.pics4date.dialog.CustomDialogFragment;
import br.com.draroren.pics4date.model.Owner;
import br.com.draroren.pics4date.model.Picture;
import br.com.draroren.pics4date.model.User;
import br.com.draroren.pics4date.model.Status;
import br.com.draroren.pics4date.util.CameraUtil;
import br.com.draroren.pics4date.util.ImageUtil;
import br.com.draroren.pics4date.util.SharedPreferencesUtil;
import br.com.draroren.pics4date.view.ImeEditText;

import com.flurry.android.FlurryAgent;
import com.draroren.corelibrary.manager.LocationManagerUtil;
import com.draroren.corelibrary.model.LocationType;
import com.draroren.corelibrary.model.ResultHandlerQueue;
import com.draroren.corelibrary.util.DateUtil;
import com.draroren.corelibrary.util.VLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Observable;

/**
 * Lets the user register with name, sex, interest, birth date and three pictures.
 */
@SuppressLint("NewApi")
public class RegistrationActivity extends NetworkSherlockFragmentActivity implements View.OnClickListener {

	/**
	 * Saved-state key for the camera output path, which has to survive the activity being
	 * recreated while the camera app is in front.
	 */
	public static final String CURRENT_PHOTO_PATH = "currentPhotoPath";

	/**
	 * Dialog ids handled by showDialogFragment(int); any id it does not list leaves the dialog
	 * null.
	 */
	private static final int DIALOG_BIRTHDATE = 6;

	private static final int DIALOG_CHOOSE_IMAGE = 7;
	private static final int DIALOG_LOCATION_CONFIG = 5;
	private static final int DIALOG_SAVING_USER = 2;
	private static final int DIALOG_USER_SAVED_ERROR = 4;
	private static final int DIALOG_USER_SAVED_SUCCESS = 3;
	/**
	 * Bundle keys shared by the gallery loader, onActivityResult and LoadImages.
	 */
	private static final String IMAGE_PATH = "path";
	private static final String MIME_TYPE_IMAGE = "image/*";
	/**
	 * Request codes matched in onActivityResult; a result only counts when it returns RESULT_OK.
	 */
	private static final int REQUEST_CAMERA = 106;
	private static final int REQUEST_GALLERY = 105;
	private static final int REQUEST_ID_TOS = 104;
	private static final int REQUEST_LOCATION_CONFIG = 103;
	private static final String SELECTED_PICTURE_URI = "pictureUri";
	/**
	 * Only one gallery loader exists, so a second pick restarts it instead of adding another.
	 */
	private static final int GALLERY_PICTURE_LOADER = 0;
	private static final String TAG = "RegistrationActivity";
	private static final String PICTURE_TYPE = "pictureType";
	private Location mActualLocation;
	private MainApplication mApplication;
	private String mCurrentPhotoPath;
	private LoadImages mLoader;
	private LocationManagerUtil mLocationManager;
	private Button mLookingMan;
	private Button mLookingWoman;
	private EditText mMeBirthday;
	private ImageView mMeImg1;
	private ImageView mMeImg2;
	private ImageView mMeImg3;
	private Button mMeMan;
	private ImeEditText mMeName;
	private Button mMeWoman;
	private Owner mOwner;
	/**
	 * Picture slot that the next camera or gallery result fills; set when an image view is tapped
	 * and saved across recreation, because the result arrives after the activity has left the
	 * foreground.
	 */
	private Picture.Type mPictureType;
	private Button mSave;
	/**
	 * Result of the last verifyRegisterComplete; the Save click checks it again before starting
	 * the terms screen.
	 */
	private boolean mShouldEnabled;
	private final ThreePicsForDateController mController = ThreePicsForDateController.getInstance();
	private final Handler mHandler = new Handler();
	/**
	 * Owner -1 marks the handler as idle (see isCallbackAvailable); createNewUser sets a real
	 * owner and id, and STATUS_DONE resets both.
	 */
	private final ResultHandler mResultHandler = new ResultHandler(-1);
	private final ResultHandlerQueue mResultHandlerQueue = ResultHandlerQueue.getInstance();
	/**
	 * Holds the dialog most recently built, so the birth date OK listener can reach its DatePicker
	 * through getView().
	 */
	private CustomDialogFragment dialog = null;

	/**
	 * Checks the form again when the keyboard's Done action is pressed on the name field.
	 */
	private final TextView.OnEditorActionListener mEditorListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				verifyRegisterComplete();
			}
			// Returning false leaves the action unconsumed, so the default Done handling still
			// runs.
			return false;
		}
	};

	/**
	 * Checks the form again when the keyboard is dismissed with Back, so the name is counted
	 * without pressing Done.
	 */
	private final ImeEditText.ImeBackListener mBackKeyListener = new ImeEditText.ImeBackListener() {

		@Override
		public void onImeBack() {
			verifyRegisterComplete();
		}
	};

	/**
	 * Resolves a gallery content Uri to a file path with a CursorLoader, then passes that path to
	 * LoadImages.
	 */
	private final LoaderManager.LoaderCallbacks<Cursor> mGalleryLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

		/**
		 * Type of the picture being loaded, kept between creating the loader and receiving its result.
		 */
		private Picture.Type type;

		@Override
		public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
			VLog.d(TAG, "LoaderManager onCreateLoader");
			CursorLoader loader = null;
			// For any other id, or without a Uri, this returns null and no loader is created.
			if ((id == GALLERY_PICTURE_LOADER) && (args.containsKey(SELECTED_PICTURE_URI))) {
				final Uri pictureUri = args.getParcelable(SELECTED_PICTURE_URI);
				type = (Picture.Type) args.getSerializable(PICTURE_TYPE);
				// Only the DATA column is queried; it holds the image's file path, which
				// LoadImages decodes.
				final String[] projection = { MediaStore.Images.Media.DATA };
				loader = new CursorLoader(getApplicationContext(), pictureUri, projection, null, null, null);
			}
			return loader;
		}

		@Override
		public void onLoaderReset(final Loader<Cursor> loader) {
			VLog.d(TAG, "LoaderManager onLoaderReset");
		}

		@Override
		public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
			if (cursor != null) {
				VLog.d(TAG, "LoaderManager onLoadFinished");
				// Throws if the provider does not expose the DATA column.
				final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst()) {
					final String imagePath = cursor.getString(column_index);
					if (!TextUtils.isEmpty(imagePath)) {
						final Bundle bndl = new Bundle();
						bndl.putString(IMAGE_PATH, imagePath);
						bndl.putSerializable(PICTURE_TYPE, type);
						mLoader = new LoadImages();
						mLoader.execute(bndl);
					} else {
						Log.e(TAG, "Could not load the path from Gallery.");
					}
				}
				// Destroying the loader after use keeps the same cursor from being delivered
				// again, e.g. when the activity is recreated.
				getSupportLoaderManager().destroyLoader(GALLERY_PICTURE_LOADER);
			}
		}

	};

	/**
	 * With no saved state this starts a blank Owner; after rotation it reuses the retained Owner
	 * and redraws every widget from it.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		mApplication = (MainApplication) getApplication();
		mLocationManager = LocationManagerUtil.getInstance(getApplicationContext(), LocationType.BOTH);
		initXmlComponents();
		// The slot type is read from the launching intent on a fresh start and from the saved
		// Bundle otherwise.
		if (savedInstanceState == null) {
			VLog.d(TAG, "Starting activity from intent.");
			initOwner();
			mPictureType = (Picture.Type) getIntent().getSerializableExtra(PICTURE_TYPE);
		} else {
			mPictureType = (Picture.Type) savedInstanceState.getSerializable(PICTURE_TYPE);
			mCurrentPhotoPath = savedInstanceState.getString(CURRENT_PHOTO_PATH);
			// Non-null only after a configuration change within the same process; when the process
			// was recreated it is null and a blank Owner is built.
			mOwner = (Owner) getLastCustomNonConfigurationInstance();
			if (mOwner == null) {
				initOwner();
			} else {
				VLog.d(TAG, "Starting activity from orientation change.");
				reloadOwner();
				mActualLocation = mApplication.getLocation();
				reloadImagesFromOwner();
				verifyRegisterComplete();
			}
		}
	}

	/**
	 * Relies on initOwner having created a Picture for each type, since getPicture(type) is
	 * dereferenced without a check.
	 */
	private void reloadImagesFromOwner() {
		for (final Picture.Type type : Picture.Type.values()) {
			final byte[] image = mOwner.getPicture(type).getData();
			final ImageView view = getImageViewForPictureType(type);
			if (image != null) {
				view.setImageBitmap(ImageUtil.getByteArrayAsBitmap(image));
			} else {
				view.setImageDrawable(getResources().getDrawable(R.drawable.placeholder));
			}
		}
	}

	/**
	 * Maps FACE, BUST and BODY to the first, second and third image views; any other value returns
	 * null.
	 */
	private ImageView getImageViewForPictureType(final Picture.Type type) {
		ImageView imageView = null;
		switch (type) {
		case FACE:
			imageView = mMeImg1;
			break;
		case BUST:
			imageView = mMeImg2;
			break;
		case BODY:
			imageView = mMeImg3;
			break;
		default:
			Log.e(TAG, "Unknown picture type.");
			break;
		}
		return imageView;
	}

	/**
	 * Creates one empty Picture per slot, so later getPicture calls for FACE, BUST and BODY never
	 * return null.
	 */
	private void initOwner() {
		mOwner = new Owner();
		final Picture pic1 = new Picture();
		pic1.setType(Picture.Type.FACE);
		final Picture pic2 = new Picture();
		pic2.setType(Picture.Type.BUST);
		final Picture pic3 = new Picture();
		pic3.setType(Picture.Type.BODY);
		mOwner.setPicture(pic1);
		mOwner.setPicture(pic2);
		mOwner.setPicture(pic3);
	}

	/**
	 * Draws the selection state back from the Owner: selected buttons get btn_red, the rest
	 * btn_gray.
	 */
	private void reloadOwner() {
		if (mOwner.getSex() != null) {
			mMeWoman.setBackgroundResource(mOwner.getSex() == User.Sex.FEMALE ? R.drawable.btn_red : R.drawable.btn_gray);
			mMeMan.setBackgroundResource(mOwner.getSex() == User.Sex.MALE ? R.drawable.btn_red : R.drawable.btn_gray);
		}
		// Man is highlighted for MEN or BOTH and Woman for WOMEN or BOTH; a null interest leaves
		// both gray.
		mLookingMan.setBackgroundResource(mOwner.getInterest() == null || mOwner.getInterest() == User.Interest.WOMEN ? R.drawable.btn_gray : R.drawable.btn_red);
		mLookingWoman.setBackgroundResource(mOwner.getInterest() == null || mOwner.getInterest() == User.Interest.MEN ? R.drawable.btn_gray : R.drawable.btn_red);
		if (!TextUtils.isEmpty(mOwner.getName())) {
			mMeName.setText(mOwner.getName());
		}
		if (mOwner.getBirthDate() != null) {
			// Uses the locale's default date format, and falls back to MM/dd/yyyy if that
			// formatted string is empty.
			String dateFormatted = DateFormat.getDateInstance().format(mOwner.getBirthDate());
			if (TextUtils.isEmpty(dateFormatted)) {
				dateFormatted = DateUtil.convertDateToString(mOwner.getBirthDate(), "MM/dd/yyyy");
			}
			mMeBirthday.setText(dateFormatted);
		}

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		VLog.d(TAG, "Saving user info to be restored afterwards.");
		if (!TextUtils.isEmpty(mMeName.getText().toString().trim())) {
			mOwner.setName(mMeName.getText().toString().trim());
		}
		return mOwner;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics session bounded by onStart and onStop, keyed by the flurry_id string resource.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Result callbacks are delivered only while the activity is resumed; onPause clears this
		// registration.
		mResultHandlerQueue.setCallback(mResultHandler);
		initLocationManager();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// With the callback cleared, results that arrive while paused do not reach this handler.
		mResultHandlerQueue.setCallback(null);
		if (mLocationManager != null) {
			// The manager is dropped here, so onResume fetches it again before adding the
			// observer.
			mLocationManager.deleteObserver(this);
			mLocationManager = null;
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The Owner itself is not written here; it travels through
		// onRetainCustomNonConfigurationInstance instead.
		outState.putSerializable(PICTURE_TYPE, mPictureType);
		outState.putString(CURRENT_PHOTO_PATH, mCurrentPhotoPath);
	}

	private void initXmlComponents() {
		mMeMan = (Button) findViewById(R.id.register_me_man);
		mMeWoman = (Button) findViewById(R.id.register_me_woman);
		mLookingMan = (Button) findViewById(R.id.register_looking_man);
		mLookingWoman = (Button) findViewById(R.id.register_looking_woman);
		mMeName = (ImeEditText) findViewById(R.id.register_me_name);
		mMeBirthday = (EditText) findViewById(R.id.register_me_birthday);

		mMeImg1 = (ImageView) findViewById(R.id.register_img_1);
		mMeImg2 = (ImageView) findViewById(R.id.register_img_2);
		mMeImg3 = (ImageView) findViewById(R.id.register_img_3);
		mSave = (Button) findViewById(R.id.register_save);

		mMeMan.setOnClickListener(this);
		mMeWoman.setOnClickListener(this);
		mLookingMan.setOnClickListener(this);
		mLookingWoman.setOnClickListener(this);
		mMeBirthday.setOnClickListener(this);

		mMeImg1.setOnClickListener(this);
		mMeImg2.setOnClickListener(this);
		mMeImg3.setOnClickListener(this);
		mSave.setOnClickListener(this);

		// Not focusable, so tapping the birthday field raises onClick and the date dialog rather
		// than the keyboard.
		mMeBirthday.setFocusable(false);

		mMeName.setOnEditorActionListener(mEditorListener);
		mMeName.onImeBackListener(mBackKeyListener);
	}

	private void initLocationManager() {
		if (mLocationManager == null) {
			mLocationManager = LocationManagerUtil.getInstance(getApplicationContext(), LocationType.BOTH);
		}
		// If no provider is enabled, a dialog sends the user to location settings; a RESULT_OK
		// return from there calls this again.
		if (mLocationManager.isProviderEnabled()) {
			VLog.d("Location", "Add observer");
			mLocationManager.addObserver(this);
		} else {
			showDialogFragment(DIALOG_LOCATION_CONFIG);
		}
	}

	/**
	 * Builds the dialog for the given id into the dialog field, then shows it through the overload
	 * that takes a dialog.
	 */
	private void showDialogFragment(final int id) {
		// Cleared first, so an id with no case passes null on to the overload.
		dialog = null;
		switch (id) {
		case DIALOG_SAVING_USER:
			dialog = new CustomDialogFragment.Builder().type(CustomDialogFragment.Type.Progress).title(R.string.saving_user_title).message(R.string.saving_user_message).cancelable(false).build();
			break;
		case DIALOG_USER_SAVED_ERROR:
		case DIALOG_USER_SAVED_SUCCESS:
			// One dialog covers both save outcomes; only the message differs, chosen by id.
			dialog = new CustomDialogFragment.Builder().type(CustomDialogFragment.Type.Alert).title(R.string.saving_answer_title).message((id == DIALOG_USER_SAVED_SUCCESS ? R.string.saving_user_success : R.string.saving_user_error)).okBtnResource(R.string.ok).cancelable(false).build();
			break;
		case DIALOG_LOCATION_CONFIG:
			dialog = new CustomDialogFragment.Builder().type(CustomDialogFragment.Type.Alert).title(R.string.saving_answer_title).message(R.string.location_needed).okBtnResource(R.string.configure).okBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					VLog.d(TAG, "Going to get location.");
					// The settings result comes back as REQUEST_LOCATION_CONFIG and re-runs
					// initLocationManager.
					startActivityForResult(LocationManagerUtil.getIntentLocationSettings(), REQUEST_LOCATION_CONFIG);
				}
			}).cancelable(false).build();
			break;
		case DIALOG_BIRTHDATE:
			dialog = new CustomDialogFragment.Builder().type(CustomDialogFragment.Type.Alert).title(R.string.birth_date).setView(R.layout.date_picker).okBtnResource(R.string.ok).okBtnListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Reads the picker through the dialog field, so that field must still point at
					// this dialog when OK is pressed.
					final DatePicker date = (DatePicker) dialog.getView().findViewById(R.id.datePicker);
					final Calendar calendar = GregorianCalendar.getInstance();
					// Only year, month and day are set, so the stored millis keep the current time
					// of day.
					calendar.set(date.getYear(), date.getMonth(), date.getDayOfMonth());
					mOwner.setBirthDate(calendar.getTimeInMillis());
					String dateFormatted = DateFormat.getDateInstance().format(mOwner.getBirthDate());
					if (TextUtils.isEmpty(dateFormatted)) {
						dateFormatted = DateUtil.convertDateToString(mOwner.getBirthDate(), "MM/dd/yyyy");
					}
					mMeBirthday.setText(dateFormatted);
					verifyRegisterComplete();
				}
			}).cancelBtnResource(R.string.cancel).cancelBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
				}
			}).cancelable(false).initListener(new OnLayoutDoneListener() {

				@Override
				public void layoutDone(final View view) {
					// calendar is today moved back 18 years and serves as the latest allowed birth
					// date; year20 is two years before that, 20 years before today, and is the
					// default when no date is stored.
					final Calendar calendar = GregorianCalendar.getInstance();
					calendar.set(calendar.get(Calendar.YEAR) - 18, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					final Calendar year20 = GregorianCalendar.getInstance();
					year20.set(calendar.get(Calendar.YEAR) - 2, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					final DatePicker date = (DatePicker) view.findViewById(R.id.datePicker);
					// From Honeycomb on, setMaxDate enforces the limit; a stored birth date is
					// shown, otherwise the 20-years-ago default.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						date.setMaxDate(calendar.getTimeInMillis());
						if (mOwner.getBirthDate() != null) {
							final Calendar c = Calendar.getInstance();
							c.setTime(mOwner.getBirthDate());
							date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
						} else {
							date.updateDate(year20.get(Calendar.YEAR), year20.get(Calendar.MONTH), year20.get(Calendar.DAY_OF_MONTH));
						}
					} else {
						final int minYear = calendar.get(Calendar.YEAR);
						final int minMonth = calendar.get(Calendar.MONTH);
						final int minDay = calendar.get(Calendar.DAY_OF_MONTH);

						// Older platforms have no setMaxDate, so the listener resets the picker to
						// the 18-years-ago date whenever a later date is chosen.
						date.init(minYear, minMonth, minDay, new DatePicker.OnDateChangedListener() {

							@Override
							public void onDateChanged(final DatePicker view, final int year, final int month, final int day) {
								final Calendar newDate = Calendar.getInstance();
								newDate.set(year, month, day);
								// Example: with the limit at day D eighteen years back, choosing D
								// plus one day re-inits the picker to D.
								if (calendar.before(newDate)) {
									view.init(minYear, minMonth, minDay, this);
								}
							}
						});
						if (mOwner.getBirthDate() != null) {
							final Calendar c = Calendar.getInstance();
							c.setTime(mOwner.getBirthDate());
							date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
						} else {
							date.updateDate(year20.get(Calendar.YEAR), year20.get(Calendar.MONTH), year20.get(Calendar.DAY_OF_MONTH));
						}
						Log.w("DatePicker", "API Level < 11 so not restricting date range...");
					}
				}
			}).build();
			break;
		case DIALOG_CHOOSE_IMAGE:
			dialog = new CustomDialogFragment.Builder().type(CustomDialogFragment.Type.Alert).title(R.string.choose_image_title).okBtnIconResource(R.drawable.ico_gallery).okBtnResource(R.string.gallery_str)
					.okBtnListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// Gallery route: ACTION_GET_CONTENT for any image type wrapped in a
							// chooser; the Uri comes back under REQUEST_GALLERY.
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType(MIME_TYPE_IMAGE);
							intent = Intent.createChooser(intent, getString(R.string.select_picture));
							startActivityForResult(intent, REQUEST_GALLERY);
						}
					})
					.cancelBtnIconResource(R.drawable.ico_camera)
					.cancelBtnResource(R.string.camera)
					.cancelBtnListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {
							final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							try {
								// Camera route: the output file is created first and its path
								// kept, so the full-size photo can be read once the camera
								// returns.
								final File file = CameraUtil.setUpPhotoFile(getString(R.string.album_name));
								mCurrentPhotoPath = file.getAbsolutePath();
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

							} catch (final IOException e) {
								e.printStackTrace();
								mCurrentPhotoPath = null;
							}
							// The camera is started only when the file was created; after an
							// IOException nothing happens.
							if (mCurrentPhotoPath != null) {
								startActivityForResult(intent, REQUEST_CAMERA);
							}
						}
					}).cancelable(true).build();
			break;
		default:
			break;
		}
		showDialogFragment(dialog);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_LOCATION_CONFIG:
				initLocationManager();
				break;
			case REQUEST_ID_TOS:
				handleTOSResult(data);
				break;
			case REQUEST_GALLERY:
				final Bundle bndl = new Bundle();
				bndl.putSerializable(PICTURE_TYPE, mPictureType);
				bndl.putParcelable(SELECTED_PICTURE_URI, data.getData());
				// initLoader would hand back the old result for an existing loader, so
				// restartLoader is used to query the new Uri.
				if (getSupportLoaderManager().getLoader(GALLERY_PICTURE_LOADER) == null) {
					getSupportLoaderManager().initLoader(GALLERY_PICTURE_LOADER, bndl, mGalleryLoader);
				} else {
					getSupportLoaderManager().restartLoader(GALLERY_PICTURE_LOADER, bndl, mGalleryLoader);
				}
				break;
			case REQUEST_CAMERA:
				final Bundle photoBundle = new Bundle();
				photoBundle.putSerializable(PICTURE_TYPE, mPictureType);
				// Without a stored path, as when file creation failed, the camera result is
				// ignored.
				if (!TextUtils.isEmpty(mCurrentPhotoPath)) {
					photoBundle.putString(IMAGE_PATH, mCurrentPhotoPath);
					final LoadImages loader = new LoadImages();
					loader.execute(photoBundle);
					// The photo is registered with the media gallery, and the path is cleared so a
					// later camera result cannot reuse it.
					CameraUtil.galleryAddPic(mCurrentPhotoPath, this);
					mCurrentPhotoPath = null;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Stores the accepted terms id in shared preferences, then starts saving the user with it.
	 */
	private void handleTOSResult(final Intent data) {
		final String idTos = data.getExtras().getString("idTos");
		SharedPreferencesUtil.getIntance(getApplicationContext()).seTosId(idTos);
		createNewUser(mOwner, idTos);
	}

	@Override
	public void onClick(final View v) {
		// Every click falls through to verifyRegisterComplete below, so Save's state follows each
		// change.
		switch (v.getId()) {
		case R.id.register_me_woman:
			mOwner.setSex(User.Sex.FEMALE);
			mMeWoman.setBackgroundResource(R.drawable.btn_red);
			mMeMan.setBackgroundResource(R.drawable.btn_gray);
			break;
		case R.id.register_me_man:
			mOwner.setSex(User.Sex.MALE);
			mMeWoman.setBackgroundResource(R.drawable.btn_gray);
			mMeMan.setBackgroundResource(R.drawable.btn_red);
			break;
		// Only the clicked interest button is redrawn; setInterestButtonsState is written so the
		// other button's state never needs to change.
		case R.id.register_looking_man:
			setInterestButtonsState(User.Interest.MEN);
			mLookingMan.setBackgroundResource(mOwner.getInterest() == null || mOwner.getInterest() == User.Interest.WOMEN ? R.drawable.btn_gray : R.drawable.btn_red);
			break;
		case R.id.register_looking_woman:
			setInterestButtonsState(User.Interest.WOMEN);
			mLookingWoman.setBackgroundResource(mOwner.getInterest() == null || mOwner.getInterest() == User.Interest.MEN ? R.drawable.btn_gray : R.drawable.btn_red);
			break;
		case R.id.register_me_birthday:
			showDialogFragment(DIALOG_BIRTHDATE);
			break;
		case R.id.register_img_1:
			mPictureType = Picture.Type.FACE;
			showDialogFragment(DIALOG_CHOOSE_IMAGE);
			break;
		case R.id.register_img_2:
			mPictureType = Picture.Type.BUST;
			showDialogFragment(DIALOG_CHOOSE_IMAGE);
			break;
		case R.id.register_img_3:
			mPictureType = Picture.Type.BODY;
			showDialogFragment(DIALOG_CHOOSE_IMAGE);
			break;
		case R.id.register_save:
			// Save is also disabled by verifyRegisterComplete; this check keeps a stale click from
			// opening the terms screen.
			if (mShouldEnabled) {
				final Intent intent = new Intent(this, TOSActivity.class);
				startActivityForResult(intent, REQUEST_ID_TOS);
			}
			break;

		default:
			break;
		}
		verifyRegisterComplete();
	}

	/**
	 * Toggles the clicked option within the interest. Example: null plus Men gives MEN; MEN plus
	 * Women gives BOTH; BOTH plus Men gives WOMEN; MEN plus Men gives null.
	 */
	private void setInterestButtonsState(final User.Interest buttonClicked) {
		if (mOwner.getInterest() == null) {
			mOwner.setInterest(buttonClicked);
		} else if (mOwner.getInterest() == User.Interest.MEN) {
			mOwner.setInterest(buttonClicked != User.Interest.MEN ? User.Interest.BOTH : null);
		} else if (mOwner.getInterest() == User.Interest.WOMEN) {
			mOwner.setInterest(buttonClicked == User.Interest.MEN ? User.Interest.BOTH : null);
		} else if (mOwner.getInterest() == User.Interest.BOTH) {
			mOwner.setInterest(buttonClicked == User.Interest.MEN ? User.Interest.WOMEN : User.Interest.MEN);
		}
	}

	/**
	 * Save is enabled only with sex, interest, a name that is not blank, a local path for each of
	 * the three pictures and a birth date at least 18 years back.
	 */
	private void verifyRegisterComplete() {
		mShouldEnabled = (mOwner.getSex() != null) && (mOwner.getInterest() != null) && !TextUtils.isEmpty(mMeName.getText()) && (TextUtils.getTrimmedLength(mMeName.getText()) > 0)
				&& (mOwner.getPicture(Picture.Type.FACE).getLocalFilePath() != null) && (mOwner.getPicture(Picture.Type.BUST).getLocalFilePath() != null)
				&& (mOwner.getPicture(Picture.Type.BODY).getLocalFilePath() != null) && (mOwner.getBirthDate() != null) && (DateUtil.getAge(mOwner.getBirthDate()) >= 18);
		// Syncs the trimmed name into the Owner on each check, which is how typed text reaches the
		// Owner.
		mOwner.setName(mMeName.getText().toString().trim());
		mSave.setEnabled(mShouldEnabled);
		mSave.setBackgroundResource(mShouldEnabled ? R.drawable.btn_green : R.drawable.btn_gray);
	}

	/**
	 * A millisecond timestamp is used as the command id, and the callbacks ignore any other id;
	 * the owner code tells them which flow is running.
	 */
	private void createNewUser(final Owner newUser, final String idTos) {
		mResultHandler.setOwner(ResultHandler.CREATE_NEW_USER);
		mResultHandler.setId(System.currentTimeMillis());
		mController.createNewUser(mResultHandler.getId(), newUser, idTos);
	}

	private void startActivityNoReturn(final Class<?> cls) {
		final Intent intent = new Intent(this, cls);
		// CLEAR_TOP with SINGLE_TOP, followed by finish, removes this screen so Back does not
		// return to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		VLog.d(TAG, "Starting Gallery activity, destroying RegistrationActivity.");
		startActivity(intent);
		finish();
	}

	@Override
	public void update(final Observable observable, final Object data) {
		// Location updates are merged using the manager's getBetterLocation and published on
		// MainApplication; other notifications go to the superclass.
		if (data instanceof Location) {
			final Location location = (Location) data;
			if (mActualLocation != null) {
				mActualLocation = mLocationManager.getBetterLocation(location, mActualLocation);
			} else {
				mActualLocation = location;
			}
			mApplication.setLocation(mActualLocation);
			VLog.d("Location", "Actual location, latitude:" + mActualLocation.getLatitude() + ", longitude:" + mActualLocation.getLongitude() + ", accuracy:" + mActualLocation.getAccuracy());
		} else {
			super.update(observable, data);
		}
	}

	/**
	 * Decodes an image path into compressed bytes on the Picture for the slot named in the Bundle,
	 * then shows it and checks the form again.
	 */
	private class LoadImages extends AsyncTask<Bundle, Void, Picture.Type> {

		@Override
		protected Picture.Type doInBackground(final Bundle... params) {
			Picture.Type type = null;
			try {
				final String imagePath = params[0].getString(IMAGE_PATH);
				type = (Picture.Type) params[0].getSerializable(PICTURE_TYPE);
				if (mOwner != null) {
					final Picture pic = mOwner.getPicture(type);
					if (pic != null) {
						final ImageView view = getImageViewForPictureType(type);
						// Decodes at the target view's size and stores it as JPEG at quality 30. The
						// path is kept only for a picture that decoded.
						pic.setData(ImageUtil.compress(ImageUtil.loadBitmap(imagePath, view.getWidth(), view.getHeight()), Bitmap.CompressFormat.JPEG, 30));
						pic.setLocalFilePath(imagePath);
					}
				}
			} catch (final FileNotFoundException fnfe) {
				Log.e(TAG, "Error loading user image.", fnfe);
			}
			// The type is returned even when loading failed; onPostExecute then skips pictures
			// that have no data.
			return type;
		}

		@Override
		protected void onPostExecute(final Picture.Type type) {
			final ImageView view = getImageViewForPictureType(type);
			// Only a picture with bytes is drawn, and only then is the form checked again.
			if ((view != null) && (mOwner != null) && (mOwner.getPicture(type).getData() != null)) {
				view.setImageBitmap(ImageUtil.getByteArrayAsBitmap(mOwner.getPicture(type).getData()));
				verifyRegisterComplete();
			}
		}
	}

	/**
	 * Receives command callbacks from the controller, keeps only those matching the current id,
	 * and posts them through mHandler to the thread that created the activity.
	 */
	final class ResultHandler implements com.draroren.corelibrary.Callback {
		private static final int CREATE_NEW_USER = 1;
		private static final int GET_TOS = 2;
		private int resultStatus;
		private int owner;
		private long id;

		public ResultHandler(final int callbackOwner) {
			owner = callbackOwner;
			id = -1L;
		}

		public int getOwner() {
			return owner;
		}

		public void setOwner(final int callbackOwner) {
			owner = callbackOwner;
		}

		public long getId() {
			return id;
		}

		public void setId(final long id) {
			this.id = id;
		}

		/**
		 * True while no command is tracked, the -1 state set by the constructor and after
		 * STATUS_DONE.
		 */
		public boolean isCallbackAvailable() {
			return owner == -1;
		}

		@Override
		public void executionProgress(final long cmdId, final int progress, final int status) {
			// Both callbacks post to the same Handler, so they run in arrival order; the result
			// has to arrive before STATUS_DONE, or the outcome is judged on an old resultStatus.
			if (id == cmdId) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						VLog.d(TAG, "Owner: " + owner + " Progress: " + progress + " Status: " + status);
						switch (status) {
						case STATUS_STARTING:
							switch (owner) {
							case CREATE_NEW_USER:
								showDialogFragment(DIALOG_SAVING_USER);
								break;
							default:
								break;
							}
							break;
						case STATUS_DONE:
							switch (owner) {
							case CREATE_NEW_USER:
								removeDialogFragment();
								// 0: user registered, 4: connection error
								if (resultStatus == Status.SUCCESS) {
									VLog.d(TAG, "User registered with success, going to gallery.");
									startActivityNoReturn(GalleryFragmentActivity.class);
								} else if (resultStatus == Status.CONNECTION_ERROR) {
									showDialogFragment(CONNECTION_ERROR);
								} else {
									VLog.d(TAG, "User registered with fail, show the dialog error.");
									showDialogFragment(DIALOG_USER_SAVED_ERROR);
								}
								break;
							default:
								break;
							}
							// Resetting owner and id makes any later callback for this command
							// miss the id check.
							owner = -1;
							id = -1L;
							break;
						default:
							break;
						}
					}
				});
			}
		}

		@Override
		public void executionResult(final long cmdId, final Object obj) {
			if (id == cmdId) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Only an Integer result is stored, as the status that STATUS_DONE then
						// reads.
						if ((obj != null) && (obj instanceof Integer)) {
							switch (owner) {
							case CREATE_NEW_USER:
							case GET_TOS:
								resultStatus = (Integer) obj;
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
}
