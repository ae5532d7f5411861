/*
 * Tests the profile editing screen against SERVER. Each test registers an owner, restarts on the
 * gallery and opens EditAccountActivity through the menu with profile, which waits until the
 * owner's name is shown. New pictures reach the screen as results of the picker and camera intents
 * it starts, with JPEG files written by write, and dialogs are found by the "dialog" fragment tag.
 * Server effects are checked through SERVER and by fetching the profile as another user's gallery
 * would with seenBy; local effects are checked by restarting and reading the Facade's owner.
 */
package br.com.draroren.pics4date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.draroren.pics4date.activity.EditAccountActivity;
import br.com.draroren.pics4date.activity.GalleryFragmentActivity;
import br.com.draroren.pics4date.activity.MenuActivity;
import br.com.draroren.pics4date.activity.RegistrationActivity;
import br.com.draroren.pics4date.dialog.CustomDialogFragment;
import br.com.draroren.pics4date.model.Facade;
import br.com.draroren.pics4date.model.Owner;
import br.com.draroren.pics4date.model.Picture;
import br.com.draroren.pics4date.model.User;
import br.com.draroren.pics4date.util.SharedPreferencesUtil;

import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Each test creates the owner through RegistrationActivity first, so it exists on the server
 * before the edit screen opens.
 */
public class EditAccountTest extends AppTest {

	@Test
	public void showsTheProfileAndSavesTheChangedNameAndPicturesToServerAndDatabase() throws Exception {
		launch(RegistrationActivity.class);
		Owner owner = createOwner("Ana", User.Sex.FEMALE, User.Interest.MEN);
		// A stored terms id that the update must send; the server is checked for the same value
		// afterwards.
		SharedPreferencesUtil.getIntance(app).seTosId("2");
		String viewer = SERVER.createUser("Caio", "1990-01-01", 'M', 'F', jpeg(Color.BLUE));
		// The viewer records the server's face before the change, to compare with the one after
		// it.
		String oldFace = seenBy(viewer, owner.getId()).getString("face");
		restart();
		final EditAccountActivity edit = profile(menu(launch(GalleryFragmentActivity.class)));
		assertEquals("Ana", text(edit, R.id.edit_account_me_name));
		// Sex can't be changed: the woman button is disabled and shown in red.
		assertFalse(edit.findViewById(R.id.edit_account_me_woman).isEnabled());
		assertEquals(R.drawable.btn_red, shadowOf(edit.findViewById(R.id.edit_account_me_woman).getBackground()).getCreatedFromResId());
		final View save = edit.findViewById(R.id.btn_save_changes);
		// Save stays disabled until something changes.
		assertFalse(save.isEnabled());

		// A face from the gallery app, a bust from the camera, then a typed name not yet committed.
		File face = new File(app.getCacheDir(), "new-face.jpg");
		write(face, Color.RED);
		edit.findViewById(R.id.edit_account_img_1).performClick();
		// The positive choice picks from the gallery app; its result carries a media uri for the
		// written file.
		dialog(edit).getView().findViewById(R.id.positive).performClick();
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(media(face.getPath())));
		await("the picked face", () -> save.isEnabled());
		edit.findViewById(R.id.edit_account_img_2).performClick();
		// The negative choice starts the camera, which must write to the path given in
		// EXTRA_OUTPUT.
		dialog(edit).getView().findViewById(R.id.negative).performClick();
		Intent camera = shadowOf(edit).getNextStartedActivity();
		final String bust = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		// The test writes the photo itself at that path before sending the camera's result.
		write(new File(bust), Color.GREEN);
		final ImageView bustView = (ImageView) edit.findViewById(R.id.edit_account_img_2);
		// Kept to detect when the bust view's drawable is replaced.
		final Drawable before = bustView.getDrawable();
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		await("the photographed bust", () -> bustView.getDrawable() != before);
		edit.findViewById(R.id.edit_account_me_birthday).performClick();
		DatePicker picker = (DatePicker) dialog(edit).getView().findViewById(R.id.datePicker);
		Calendar adult = Calendar.getInstance();
		adult.add(Calendar.YEAR, -18);
		// The latest birthdate is 18 years ago, within a minute of the test's clock.
		assertEquals(adult.getTimeInMillis(), picker.getMaxDate(), 60000);
		picker.updateDate(1990, Calendar.MAY, 20);
		dialog(edit).getView().findViewById(R.id.positive).performClick();
		((EditText) edit.findViewById(R.id.edit_account_me_name)).setText("Anna");
		// Name, birthdate, face and bust all change in one save.
		save.performClick();
		await("the update", () -> edit.isFinishing());

		assertEquals("Anna", SERVER.name(owner.getId()));
		// The terms id set earlier was sent with the update.
		assertEquals("2", SERVER.idTos(owner.getId()));
		JSONObject seen = seenBy(viewer, owner.getId());
		assertEquals("1990-05-20", seen.getString("birthdate"));
		String newFace = seen.getString("face");
		// The server's face changed, since a new picture was uploaded.
		assertFalse(newFace.equals(oldFace));
		restart();
		launch(GalleryFragmentActivity.class);
		Owner stored = Facade.getInstance().getAppOwner();
		assertEquals("Anna", stored.getName());
		// The bust keeps the camera's file path locally.
		assertEquals(bust, stored.getPicture(Picture.Type.BUST).getLocalFilePath());
		// The stored face bytes equal the face the server now gives out.
		assertArrayEquals(download(newFace), stored.getPicture(Picture.Type.FACE).getData());
	}

	@Test
	public void leavingWithChangesAsksToSaveOrDiscardAndAnIncompleteProfileToLeave() throws Exception {
		launch(RegistrationActivity.class);
		Owner owner = createOwner("Ana", User.Sex.FEMALE, User.Interest.MEN);
		restart();
		MenuActivity menu = menu(launch(GalleryFragmentActivity.class));
		EditAccountActivity edit = profile(menu);
		((EditText) edit.findViewById(R.id.edit_account_me_name)).setText("Anna");
		// Leaving with an unsaved name asks whether to update the profile.
		edit.onBackPressed();
		assertEquals(app.getString(R.string.update_user_message), text(dialog(edit).getView(), R.id.message));
		// Discarding finishes the screen and the server keeps the old name.
		dialog(edit).getView().findViewById(R.id.negative).performClick();
		assertTrue(edit.isFinishing());
		assertEquals("Ana", SERVER.name(owner.getId()));

		edit = profile(menu);
		((EditText) edit.findViewById(R.id.edit_account_me_name)).setText(" ");
		edit.onBackPressed();
		assertEquals(app.getString(R.string.user_changes_not_saved_message), text(dialog(edit).getView(), R.id.message));
		// The positive choice stays on the screen to complete it.
		dialog(edit).getView().findViewById(R.id.positive).performClick();
		assertFalse(edit.isFinishing());
		edit.onBackPressed();
		dialog(edit).getView().findViewById(R.id.negative).performClick();
		assertTrue(edit.isFinishing());
	}

	@Test
	public void updateRefusedByTheServerShowsTheErrorAndKeepsTheScreen() throws Exception {
		launch(RegistrationActivity.class);
		createOwner("Ana", User.Sex.FEMALE, User.Interest.MEN);
		restart();
		final EditAccountActivity edit = profile(menu(launch(GalleryFragmentActivity.class)));
		((EditText) edit.findViewById(R.id.edit_account_me_name)).setText("Anna");
		// The server answers with status 500 until reset; finally resets it so later tests see a
		// working server.
		SERVER.setFailing(500);
		try {
			edit.findViewById(R.id.btn_save_changes).performClick();
			// The dialog and its view show asynchronously, so both are checked before its text.
			await("the update error", () -> dialog(edit) != null && dialog(edit).getView() != null
					&& app.getString(R.string.updating_user_error).equals(text(dialog(edit).getView(), R.id.message)));
		} finally {
			SERVER.setFailing(0);
		}
		assertFalse(edit.isFinishing());
		// The refused update leaves the stored name unchanged.
		assertEquals("Ana", Facade.getInstance().getAppOwner().getName());
	}

	/** The screen is recreated while the camera is in front: the photo is taken once the owner is loaded again. */
	@Test
	public void photoTakenWhileTheScreenWasRecreatedIsKept() throws Exception {
		launch(RegistrationActivity.class);
		createOwner("Ana", User.Sex.FEMALE, User.Interest.MEN);
		restart();
		launch(GalleryFragmentActivity.class);
		ActivityController<EditAccountActivity> edit = Robolectric.buildActivity(EditAccountActivity.class).setup();
		await("the owner shown", () -> text(edit.get(), R.id.edit_account_me_name).length() > 0);
		edit.get().findViewById(R.id.edit_account_img_2).performClick();
		dialog(edit.get()).getView().findViewById(R.id.negative).performClick();
		// The intent for result keeps the request code needed to deliver the photo later.
		IntentForResult camera = shadowOf(edit.get()).getNextStartedActivityForResult();
		write(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.GREEN);
		Bundle state = new Bundle();
		// The state is saved and the screen destroyed while the camera is in front.
		edit.pause().saveInstanceState(state).stop().destroy();
		final ActivityController<EditAccountActivity> again = Robolectric.buildActivity(EditAccountActivity.class).create(state).start();
		// The camera's result comes before resume, as it does after a real recreation.
		shadowOf(again.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		again.resume();
		// Save becomes enabled only once the reloaded owner has taken the photo.
		await("the photographed bust", () -> again.get().findViewById(R.id.btn_save_changes).isEnabled());

		// A dialog open when the screen is recreated has lost its settings: it closes, not shown blank.
		again.get().findViewById(R.id.edit_account_img_1).performClick();
		again.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialog(again.get()));
	}

	@Test
	public void deleteWipesTheAccountHereAndOnTheServerAndReturnsToRegistration() throws Exception {
		launch(RegistrationActivity.class);
		Owner owner = createOwner("Bia", User.Sex.FEMALE, User.Interest.BOTH);
		SharedPreferencesUtil.getIntance(app).seTosId("1");
		restart();
		GalleryFragmentActivity gallery = launch(GalleryFragmentActivity.class);
		await("the GCM registration", () -> registration() != null);
		Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(registration());
		assertEquals(GCMRegistrar.getRegistrationId(app), SERVER.deviceToken(owner.getId()));
		MenuActivity menu = menu(gallery);
		final EditAccountActivity edit = profile(menu);
		edit.findViewById(R.id.btn_delete_account).performClick();
		dialog(edit).getView().findViewById(R.id.positive).performClick();
		await("the delete", () -> edit.isFinishing());

		assertEquals(EditAccountActivity.RESULT_DELETE_USER, shadowOf(edit).getResultCode());
		assertFalse(SERVER.hasUser(owner.getId()));
		assertNull(Facade.getInstance().getAppOwner());
		assertNull(SharedPreferencesUtil.getIntance(app).geTosId());
		// The GCM registration id is emptied.
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		// The delete result is passed to the menu and then to the gallery, as the finished screens
		// would return it.
		shadowOf(menu).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
		assertTrue(menu.isFinishing());
		shadowOf(gallery).receiveResult(menu.getIntent(), shadowOf(menu).getResultCode(), null);
		// The gallery starts registration, and a fresh start opens registration again.
		follow(gallery, RegistrationActivity.class);
		restart();
		launch(RegistrationActivity.class);
	}

	private static MenuActivity menu(GalleryFragmentActivity gallery) {
		gallery.findViewById(R.id.actionbar_settings_btn).performClick();
		return follow(gallery, MenuActivity.class);
	}

	/** Opens the profile from the menu and waits for the owner to show. */
	private static EditAccountActivity profile(MenuActivity menu) throws Exception {
		// The menu's profile item starts the edit screen.
		menu.findViewById(R.id.gallery_menu_profile).performClick();
		final EditAccountActivity edit = follow(menu, EditAccountActivity.class);
		await("the owner shown", () -> text(edit, R.id.edit_account_me_name).length() > 0);
		return edit;
	}

	/** The registration request that the GCM stand-in gave the app's GCMIntentService, if any. */
	private Intent registration() {
		// Only the registration action counts; other started services are skipped.
		for (Intent intent : shadowOf(app).getAllStartedServices())
			if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()))
				return intent;
		return null;
	}

	private static CustomDialogFragment dialog(FragmentActivity activity) {
		return (CustomDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static byte[] jpeg(int color) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		compress(color, out);
		return out.toByteArray();
	}

	private static void write(File file, int color) throws Exception {
		OutputStream out = new FileOutputStream(file);
		compress(color, out);
		out.close();
	}

	private static void compress(int color, OutputStream out) {
		// A 60 by 80 bitmap of one colour, saved as JPEG at quality 90.
		Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
	}

	/** The profile as the viewer's gallery shows it, answering no to the others on the way. */
	private static JSONObject seenBy(String viewer, String profile) throws Exception {
		// Each profile shown before the wanted one is answered no, so the next request moves on.
		while (true) {
			JSONObject next = new JSONObject(new String(download("http://127.0.0.1:" + SERVER.getPort()
					+ "/v1/gallery/next/" + viewer), "UTF-8"));
			if (next.getString("profileid").equals(profile))
				return next;
			assertTrue(SERVER.answer(viewer, next.getString("profileid"), "N"));
		}
	}

	private static byte[] download(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads in 8192 byte blocks until the stream has no more.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
