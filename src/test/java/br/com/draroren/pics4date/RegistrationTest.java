/*
 * Drives account registration under Robolectric. open() starts at the splash and builds
 * RegistrationActivity from the intent the splash started, and fill() completes the form and
 * returns the intent that opens TOSActivity. Each test then hands a terms result back with
 * receiveResult and checks what follows: the gallery opens, nothing is created, or an error dialog
 * appears. Dialogs are found through the fragment tagged "dialog". Server faults are switched on
 * with SERVER.setFailing and always reset to 0 in a finally block.
 */
package br.com.draroren.pics4date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.draroren.pics4date.activity.GalleryFragmentActivity;
import br.com.draroren.pics4date.activity.RegistrationActivity;
import br.com.draroren.pics4date.activity.SplashActivity;
import br.com.draroren.pics4date.activity.TOSActivity;
import br.com.draroren.pics4date.dialog.CustomDialogFragment;
import br.com.draroren.pics4date.model.Facade;
import br.com.draroren.pics4date.model.Owner;
import br.com.draroren.pics4date.model.Picture;
import br.com.draroren.pics4date.model.User;
import br.com.draroren.pics4date.parser.DrarorenParser;

import com.draroren.corelibrary.util.DateUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Registering a new account, through the registration and terms screens, against the replacement server. */
public class RegistrationTest extends AppTest {

	@Test
	public void registerWithPicturesAndAcceptedTermsStoresOwnerAndOpensGallery() throws Exception {
		ActivityController<RegistrationActivity> controller = open();
		RegistrationActivity reg = controller.get();
		Intent termsRequest = fill(reg);
		// The registration screen is paused while the terms screen runs and is resumed only after
		// the result arrives, as when another screen covers it and then returns.
		controller.pause();
		ActivityController<TOSActivity> terms = Robolectric.buildActivity(TOSActivity.class, termsRequest).setup();
		WebView page = (WebView) terms.get().findViewById(R.id.webview);
		// The terms page loads asynchronously, so the test waits for the WebView to record a URL
		// before checking that the URL points at the local server's port.
		await("the terms page", () -> shadowOf(page).getLastLoadedUrl() != null);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://127.0.0.1:" + SERVER.getPort() + "/tos/"));
		terms.get().findViewById(R.id.btnAccept).performClick();
		assertTrue(terms.get().isFinishing());
		terms.pause();
		// The result goes back under the same request intent that fill() returned, with the code
		// and data that the terms screen set when it finished.
		shadowOf(reg).receiveResult(termsRequest, shadowOf(terms.get()).getResultCode(),
				shadowOf(terms.get()).getResultIntent());
		controller.resume();
		// Saving happens after the resume and is asynchronous, so the screen finishing is the sign
		// that it has started the gallery.
		await("the gallery to open", reg::isFinishing);
		assertEquals(GalleryFragmentActivity.class.getName(),
				shadowOf(reg).getNextStartedActivity().getComponent().getClassName());

		// After restart() the owner is read through Facade, so the checks below see what
		// registration stored locally, and SERVER.name and idTos check the server's copy.
		restart();
		launch(GalleryFragmentActivity.class);
		Owner owner = Facade.getInstance().getAppOwner();
		assertEquals("Bruna", owner.getName());
		assertEquals(User.Sex.FEMALE, owner.getSex());
		assertEquals(User.Interest.MEN, owner.getInterest());
		// fill() picks January 1 ten years back, so an age of 18 shows that the screen raised the
		// date to the 18-year limit.
		assertEquals(18, DateUtil.getAge(owner.getBirthDate()));
		for (Picture.Type type : Picture.Type.values()) {
			assertTrue(owner.getPicture(type).getData().length > 0);
		}
		assertEquals("Bruna", SERVER.name(owner.getId()));
		assertEquals("1", SERVER.idTos(owner.getId()));
	}

	@Test
	public void cancelledTermsCreateNothing() throws Exception {
		ActivityController<RegistrationActivity> controller = open();
		RegistrationActivity reg = controller.get();
		Intent termsRequest = fill(reg);
		controller.pause();
		TOSActivity terms = Robolectric.buildActivity(TOSActivity.class, termsRequest).setup().get();
		terms.findViewById(R.id.btnCancel).performClick();
		assertTrue(terms.isFinishing());
		// Cancel finishes the terms screen with RESULT_CANCELED, and this code is passed back
		// unchanged.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());
		shadowOf(reg).receiveResult(termsRequest, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
		controller.resume();
		// Runs any work posted on the main thread after the resume, so the null check below is not
		// made before a dialog could appear.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialog(reg));
		assertFalse(reg.isFinishing());
		restart();
		// After the restart the app still routes to registration, which confirms that no owner was
		// stored.
		launch(RegistrationActivity.class);
	}

	@Test
	public void serverErrorAndNoConnectionShowTheirDialogs() throws Exception {
		RegistrationActivity reg = open().get();
		Intent termsRequest = fill(reg);
		// A made-up accepted result carrying idTos "1" lets the test retry the save twice without
		// opening the terms screen.
		Intent accepted = new Intent().putExtra("idTos", "1");
		try {
			// A status of 500 must show saving_user_error. The -1 setting, used next, must show
			// connection_error_message instead.
			SERVER.setFailing(500);
			shadowOf(reg).receiveResult(termsRequest, Activity.RESULT_OK, accepted);
			// Pressing the positive button closes the first dialog before the second save is
			// tried.
			awaitDialog(reg, R.string.saving_user_error).findViewById(R.id.positive).performClick();
			SERVER.setFailing(-1);
			shadowOf(reg).receiveResult(termsRequest, Activity.RESULT_OK, accepted);
			awaitDialog(reg, R.string.connection_error_message).findViewById(R.id.positive).performClick();
		} finally {
			// Resetting in finally keeps the server working for later tests even when an assertion
			// above fails.
			SERVER.setFailing(0);
		}
		assertFalse(reg.isFinishing());
		// Neither failed save may leave an owner behind.
		assertNull(Facade.getInstance().getAppOwner());
	}

	@Test
	public void termsThatDidNotLoadCannotBeAccepted() throws Exception {
		// The app goes through the splash to registration first, and the terms screen is then
		// built without any intent.
		open().pause();
		SERVER.setFailing(500);
		try {
			TOSActivity terms = Robolectric.buildActivity(TOSActivity.class).setup().get();
			awaitDialog(terms, R.string.connection_error_message);
			terms.findViewById(R.id.btnAccept).performClick();
			// Accept must not finish the screen while the terms page has failed to load.
			assertFalse(terms.isFinishing());
		} finally {
			SERVER.setFailing(0);
		}
	}

	@Test
	public void locationOffAsksToOpenTheSettings() throws Exception {
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both the GPS and network providers off, the registration screen must ask for
		// location.
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		RegistrationActivity reg = open().get();
		awaitDialog(reg, R.string.location_needed).findViewById(R.id.positive).performClick();
		// The dialog's positive button opens the system location settings for a result.
		Intent settings = startedForResult(reg);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPS is turned on before the result comes back, so the screen's check after the result
		// finds location available and shows no new dialog.
		shadowOf(reg).receiveResult(settings, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialog(reg));
	}

	@Test
	public void parserRefusesUnacceptedStatusAndEmptyOrBrokenBody() {
		Owner owner = new Owner();
		owner.setName("Bruna");
		// The parser returns 1 both for a 404 status and for a body that has name and wsid but no
		// statuscode field. It returns 2 for an empty body and for a body that is not JSON.
		assertEquals(1, DrarorenParser.parseCreateAccountResult(owner, "{\"statuscode\":404,\"statusmessage\":\"no\"}"));
		assertEquals(1, DrarorenParser.parseCreateAccountResult(owner, "{\"name\":\"Bruna\",\"wsid\":\"u1\"}"));
		assertEquals(2, DrarorenParser.parseCreateAccountResult(owner, ""));
		assertEquals(2, DrarorenParser.parseCreateAccountResult(owner, "<html>busy</html>"));
		// No refused answer sets the owner's id, not even the one that carries wsid "u1".
		assertNull(owner.getId());
	}

	/** Starts the app with an empty store and builds the registration screen the splash routes to. */
	private ActivityController<RegistrationActivity> open() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash routes asynchronously. Its finishing marks the moment its started intent can
		// be read.
		await("the splash to route", splash::isFinishing);
		Intent intent = shadowOf(splash).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(RegistrationActivity.class, intent).setup();
	}

	/**
	 * Fills the form as a person would (a birth date after the 18-year limit, two pictures from the
	 * gallery and one from the camera), checks that Save waits for all of it, saves and returns the
	 * request that opens the terms.
	 */
	private Intent fill(RegistrationActivity reg) throws Exception {
		EditText name = (EditText) reg.findViewById(R.id.register_me_name);
		name.setText("Bruna");
		// Sends the keyboard's Done action, as a person confirming the name would.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		click(reg, R.id.register_me_woman);
		click(reg, R.id.register_looking_man);
		click(reg, R.id.register_me_birthday);
		DatePicker date = (DatePicker) dialog(reg).getView().findViewById(R.id.datePicker);
		// Sets the date to ten years ago, below the 18-year limit, so the screen has to raise it.
		date.updateDate(Calendar.getInstance().get(Calendar.YEAR) - 10, 0, 1);
		click(dialog(reg).getView(), R.id.positive);
		pick(reg, R.id.register_img_1, true, Color.RED);
		pick(reg, R.id.register_img_2, true, Color.GREEN);
		click(reg, R.id.register_save);
		// With only two pictures, Save is disabled and nothing is started for a result, so all
		// three pictures are required before the terms can open.
		assertFalse(reg.findViewById(R.id.register_save).isEnabled());
		assertNull(startedForResult(reg));
		pick(reg, R.id.register_img_3, false, Color.BLUE);
		assertTrue(reg.findViewById(R.id.register_save).isEnabled());
		click(reg, R.id.register_save);
		Intent terms = startedForResult(reg);
		assertEquals(TOSActivity.class.getName(), terms.getComponent().getClassName());
		return terms;
	}

	/** Sets a picture from the gallery picker or the camera, with a JPEG of one colour, and waits until it shows. */
	private void pick(RegistrationActivity reg, int view, boolean gallery, int color) throws Exception {
		final ImageView image = (ImageView) reg.findViewById(view);
		final Drawable before = image.getDrawable();
		click(reg, view);
		// In the choice dialog, positive picks the gallery and negative picks the camera.
		click(dialog(reg).getView(), gallery ? R.id.positive : R.id.negative);
		Intent request = startedForResult(reg);
		String file = picture(Picture.Type.FACE, color).getLocalFilePath();
		if (gallery) {
			// The gallery request wraps an ACTION_GET_CONTENT intent in EXTRA_INTENT, as a chooser
			// does, and the answer carries the picture's Uri from media().
			Intent get = request.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
			shadowOf(reg).receiveResult(request, Activity.RESULT_OK, new Intent().setData(media(file)));
		} else {
			Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// For the camera, the test writes the JPEG to the output Uri the app chose and returns
			// null data, because the camera result is read from that file.
			Files.copy(new File(file).toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			shadowOf(reg).receiveResult(request, Activity.RESULT_OK, null);
		}
		// The picture is set asynchronously, so the test waits until the ImageView holds a
		// different drawable object.
		await("the picture to show", () -> image.getDrawable() != before);
	}


	/**
	 * The last activity started for a result. Plain starts are passed over: Robolectric connects the
	 * worker service once per bindService call, and the app binds twice, so the splash may route twice.
	 */
	private static Intent startedForResult(Activity activity) {
		// Plain startActivity calls are recorded with request code -1 and are skipped. Entries
		// read here are used up, so later calls see only newer starts. The method returns null
		// once none are left.
		for (IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null;) {
			if (started.requestCode >= 0) {
				return started.intent;
			}
		}
		return null;
	}

	private static void click(Activity activity, int id) {
		click(activity.getWindow().getDecorView(), id);
	}

	private static void click(View parent, int id) {
		parent.findViewById(id).performClick();
		// Runs the work that the click posted before the caller looks at the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static CustomDialogFragment dialog(FragmentActivity activity) {
		// Returns null when no fragment with that tag is shown.
		return (CustomDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	/** Waits for the dialog showing the given message and returns its view. */
	private static View awaitDialog(FragmentActivity activity, int message) throws Exception {
		String text = activity.getString(message);
		// Polls until the tagged dialog has a view and its message text equals the requested
		// string, so a dialog with a different message never satisfies the wait.
		await("the dialog \"" + text + "\"", () -> dialog(activity) != null && dialog(activity).getView() != null
				&& text.equals(((TextView) dialog(activity).getView().findViewById(R.id.message)).getText().toString()));
		return dialog(activity).getView();
	}
}
