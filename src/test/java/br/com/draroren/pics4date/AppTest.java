package br.com.draroren.pics4date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import br.com.draroren.pics4date.activity.SplashActivity;

import com.draroren.corelibrary.service.WorkerThread;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ReplacementServer;

/**
 * The host's part for every test: the replacement server (one for the run, the app pointed at it
 * before its classes load), a fresh app process per test (the app's singletons dropped), the
 * WorkerThread binder handed to bindService, a device id and a location provider that is on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final ReplacementServer SERVER = ReplacementServer.start(0);

	static {
		SERVER.setHoldMillis(1000);
		System.setProperty("pics4date.server.host", "127.0.0.1");
		System.setProperty("pics4date.server.port", String.valueOf(SERVER.getPort()));
	}

	protected Application app;

	@Before
	public void boot() throws Exception {
		ImageLoader.getInstance().destroy();
		for (String name : new String[] { "com.draroren.corelibrary.Controller",
				"com.draroren.corelibrary.SocialController",
				"com.draroren.corelibrary.model.ResultHandlerQueue",
				"com.draroren.corelibrary.manager.NetworkManager",
				"com.draroren.corelibrary.manager.LocationManagerUtil",
				"com.draroren.corelibrary.socialmedia.SocialMediaFacade",
				"com.draroren.corelibrary.socialmedia.facebook.FacebookConnector",
				"com.draroren.corelibrary.socialmedia.facebook.FriendsList",
				"com.draroren.corelibrary.socialmedia.twitter.TwitterConnector",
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
			Class<?> type = Class.forName(name);
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
						&& field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev" + System.nanoTime());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		WorkerThread worker = Robolectric.setupService(WorkerThread.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WorkerThread.class),
				worker.onBind(null));
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Creates, starts and resumes the activity that {@code from} started last. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the app at its launcher and returns the screen that the splash routes to. */
	public static <T extends Activity> T launch(Class<T> expected) throws Exception {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		await("the splash to route", new Callable<Boolean>() {
			public Boolean call() {
				return splash.isFinishing();
			}
		});
		return follow(splash, expected);
	}
}
