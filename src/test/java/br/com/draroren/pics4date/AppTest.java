/*
 * Gives every test the app as it would run on a device, against the single ReplacementServer of
 * the run. The static block sets the system properties that the app's server and Twitter settings
 * come from. boot prepares each test and restart makes a new app process. launch, follow and await
 * drive screens and wait on background work. A test usually calls createOwner after launching
 * registration, then restarts and launches again, so each phase begins from stored data only.
 */
package br.com.draroren.pics4date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import br.com.draroren.pics4date.activity.SplashActivity;
import br.com.draroren.pics4date.manager.PushManager;
import br.com.draroren.pics4date.model.Facade;
import br.com.draroren.pics4date.model.Owner;
import br.com.draroren.pics4date.model.Picture;
import br.com.draroren.pics4date.model.User;

import com.draroren.corelibrary.service.WorkerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import server.ReplacementServer;

/**
 * The host's part for every test: the replacement server (one for the run, the app pointed at it
 * before its classes load), a fresh app process per test (the app's singletons dropped), the
 * WorkerThread binder handed to bindService, a device id and a location provider that is on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.BindOnce.class)
public abstract class AppTest {

	/** Android connects a ServiceConnection bound twice to the same service once; so does this host. */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class BindOnce extends ShadowContextImpl {

		/**
		 * Every connection bound so far, kept for the whole run.
		 */
		private static final Set<ServiceConnection> BOUND = new HashSet<ServiceConnection>();

		@Implementation
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			// A connection already in the set gets true with no second bind, so it is not
			// connected again.
			return !BOUND.add(connection) || super.bindService(intent, connection, flags);
		}
	}

	/**
	 * Started with the class, so every test talks to the same server and sees the accounts and ads
	 * earlier tests left. A test's own data must overwrite anything it depends on.
	 */
	protected static final ReplacementServer SERVER = ReplacementServer.start(0);

	static {
		SERVER.setHoldMillis(1000);
		System.setProperty("pics4date.server.scheme", "http");
		System.setProperty("pics4date.server.host", "127.0.0.1");
		System.setProperty("pics4date.server.port", String.valueOf(SERVER.getPort()));
		String twitter = "http://127.0.0.1:" + SERVER.getPort() + "/twitter/";
		System.setProperty("twitter4j.restBaseURL", twitter + "1.1/");
		for (String step : new String[] { "requestToken", "accessToken", "authorization", "authentication" }) {
			// Builds each twitter4j OAuth URL from the step name: requestToken gives
			// oauth/request_token, accessToken gives oauth/access_token, authorization gives
			// oauth/authorize and authentication gives oauth/authenticate.
			System.setProperty("twitter4j.oauth." + step + "URL", twitter + "oauth/"
					+ step.replaceAll("([A-Z])", "_$1").toLowerCase().replace("authorization", "authorize")
							.replace("authentication", "authenticate"));
		}
	}

	protected Application app;

	/**
	 * The device's media store, which Robolectric lacks: an image Uri's _data column is the file it
	 * names; a scanned file (the camera's file Uri is scanned first) gets such a Uri, which the camera writes to.
	 */
	public static class Media extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Answers a scan call: the path passed as arg comes back as its media Uri under
		 * EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, media(arg));
			return scanned;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Builds one column and one row, so the projection must name exactly one column. The
			// value is the Uri's path, which for a Uri from media is the file's own path.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { uri.getPath() });
			return cursor;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The media store's Uri of an image file. */
	public static Uri media(String path) {
		return Uri.parse("content://" + MediaStore.AUTHORITY + path);
	}

	@Before
	public void boot() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A new device id for each test, taken from the nano clock.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev" + System.nanoTime());
		// GPS is on, so the app's location code finds an enabled provider.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		restart();
	}

	/**
	 * The push loop ends with its process (and the test), so that no old loop reaches a database
	 * after its process is gone.
	 */
	@After
	public void stopPushes() {
		PushManager.getInstance().stop(true);
	}

	/** A new app process: the app's singletons dropped, a new WorkerThread bound; the stored data stays. */
	public void restart() throws Exception {
		// The old process's push loop is stopped before its singletons are dropped.
		stopPushes();
		for (String name : new String[] { "com.draroren.corelibrary.Controller",
				"com.draroren.corelibrary.SocialController",
				"com.draroren.corelibrary.model.ResultHandlerQueue",
				"com.draroren.corelibrary.manager.NetworkManager",
				"com.draroren.corelibrary.manager.LocationManagerUtil",
				"com.draroren.corelibrary.socialmedia.SocialMediaFacade",
				"com.draroren.corelibrary.socialmedia.facebook.FacebookConnector",
				"com.draroren.corelibrary.socialmedia.facebook.FriendsList",
				"com.draroren.corelibrary.socialmedia.twitter.TwitterConnector",
				"com.facebook.Session",
				"br.com.draroren.pics4date.activity.ThreePicsForDateController",
				"br.com.draroren.pics4date.model.Facade",
				"br.com.draroren.pics4date.util.FileCache",
				"br.com.draroren.pics4date.util.SharedPreferencesUtil",
				"br.com.draroren.pics4date.manager.DrarorenManager",
				"br.com.draroren.pics4date.manager.UserManager",
				"br.com.draroren.pics4date.manager.ContactManager",
				"br.com.draroren.pics4date.manager.PushManager",
				"br.com.draroren.pics4date.manager.AdvertisementManager",
				"br.com.draroren.pics4date.manager.ChatManager",
				"br.com.draroren.pics4date.manager.DownloadManager",
				"br.com.draroren.pics4date.manager.MessageManager",
				"br.com.draroren.pics4date.manager.PictureManager" }) {
			// A name that matches no class throws here and fails every test.
			Class<?> type = Class.forName(name);
			for (Field field : type.getDeclaredFields()) {
				// Only a static, non-final field whose type is its own class is cleared, so the
				// next access finds no instance. Other static fields keep their values.
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
						&& field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		// Each process gets a new WorkerThread, whose binder answers the app's bindService for
		// that component.
		WorkerThread worker = Robolectric.setupService(WorkerThread.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WorkerThread.class),
				worker.onBind(null));
	}

	/** Creates an account through the app's facade, as registration does, stored on the server and locally. */
	public Owner createOwner(String name, User.Sex sex, User.Interest interest) throws Exception {
		Owner owner = new Owner();
		owner.setName(name);
		// About 25 years back, counted in 365-day years.
		owner.setBirthDate(System.currentTimeMillis() - 25L * 365 * 24 * 3600 * 1000);
		owner.setSex(sex);
		owner.setInterest(interest);
		for (Picture.Type type : Picture.Type.values()) {
			// One picture of every type, each a different shade.
			owner.setPicture(picture(type, Color.rgb(40 * type.ordinal(), 120, 200)));
		}
		assertEquals(0, Facade.getInstance().createUserAccount(owner, "1"));
		return owner;
	}

	/** A picture of one colour, as a JPEG file in the app's cache. */
	public Picture picture(Picture.Type type, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		// A new temporary file on each call, so pictures never overwrite one another.
		File file = File.createTempFile(type.name(), ".jpg", app.getCacheDir());
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Picture picture = new Picture();
		picture.setType(type);
		picture.setLocalFilePath(file.getPath());
		return picture;
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs whatever has been posted to the main thread, where background results arrive,
			// before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// Lets background threads run between rounds.
			Thread.sleep(20);
		}
	}

	/** Creates, starts and resumes the activity that {@code from} started last. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup creates, starts and resumes the activity with the intent that was started, so it
		// sees the extras it was sent.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the app at its launcher and returns the screen that the splash routes to. */
	public static <T extends Activity> T launch(Class<T> expected) throws Exception {
		// The splash is built as the launcher would start it and left to decide where to go.
		final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		await("the splash to route", new Callable<Boolean>() {
			public Boolean call() {
				return splash.get().isFinishing();
			}
		});
		// As on a device, the finishing splash is paused before the next screen starts, so it no
		// longer takes that screen's first results.
		splash.pause();
		return follow(splash.get(), expected);
	}
}
