/*
 * Tests the no-connection screen and the core library's billing, picture zoom and manager
 * singletons, each screen built directly with Robolectric. Billing tests reset the static
 * inventory before each test and start BillingActivity through billing, which idles the main
 * looper so the screen's answer arrives before its result is read. Connection tests swap the
 * active network and broadcast the change. The manager test checks through a WeakReference and
 * repeated garbage collection that no Activity is held after it is destroyed. The zoom test sends
 * multi-pointer touch events and reads the view's image matrix.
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
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import br.com.draroren.pics4date.activity.NoDataConnectionActivity;
import br.com.draroren.pics4date.activity.RegistrationActivity;
import br.com.draroren.pics4date.model.Picture;

import com.draroren.corelibrary.activity.PictureZoomActivity;
import com.draroren.corelibrary.billing.BillingActivity;
import com.draroren.corelibrary.billing.IabHelper;
import com.draroren.corelibrary.billing.Inventory;
import com.draroren.corelibrary.billing.Purchase;
import com.draroren.corelibrary.billing.SkuDetails;
import com.draroren.corelibrary.manager.LocationManagerUtil;
import com.draroren.corelibrary.manager.NetworkManager;
import com.draroren.corelibrary.model.LocationType;
import com.draroren.corelibrary.view.ZoomView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The no-connection screen and the core library's billing and picture zoom screens. */
public class CoreScreensTest extends AppTest {

	@Before
	public void emptyStore() {
		// The inventory is a static field, so a fresh one keeps purchases from one test out of the
		// next.
		IabHelper.sInventory = new Inventory();
	}

	@Test
	public void losingTheConnectionOpensTheNoConnectionScreenUntilItReturns() throws Exception {
		RegistrationActivity registration = launch(RegistrationActivity.class);
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online network info is kept so the connection can be restored later.
		NetworkInfo online = manager.getActiveNetworkInfo();
		connect(manager, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Losing the connection makes the registration screen start the no-connection screen.
		NoDataConnectionActivity noData = follow(registration, NoDataConnectionActivity.class);
		// A full back key press, down and up, must not close the no-connection screen while
		// offline.
		noData.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		noData.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(noData.isFinishing());
		connect(manager, online);
		// The connection coming back closes the screen by itself.
		assertTrue(noData.isFinishing());
	}

	private void connect(ConnectivityManager manager, NetworkInfo info) {
		shadowOf(manager).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the broadcast receivers on the main looper before the caller checks the screens.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A screen that is the first to ask for a core manager, as their documented use shows, is freed once it is gone. */
	@Test
	public void theManagersKeepNoScreen() throws Exception {
		assertFreed(screen -> NetworkManager.getInstance(screen));
		assertFreed(screen -> LocationManagerUtil.getInstance(screen, LocationType.BOTH));
	}

	private static void assertFreed(Consumer<Activity> firstCall) throws Exception {
		// A plain Activity that only makes the first call to the manager.
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		firstCall.accept(screen.get());
		WeakReference<Activity> gone = new WeakReference<Activity>(screen.get());
		screen.pause().stop().destroy();
		// Drops the last strong reference the test holds, so only the manager could keep the
		// screen alive.
		screen = null;
		// Up to 20 rounds of garbage collection and 50 ms sleeps, about one second, before the
		// reference must be cleared.
		for (int i = 0; i < 20 && gone.get() != null; i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertNull(gone.get());
	}

	@Test
	public void buyAsksWithTheConfirmationTextAndEndsUnpaid() throws Exception {
		BillingActivity billing = billing(BillingActivity.ACTION_BUY, "Gold");
		assertEquals(View.VISIBLE, billing.findViewById(R.id.billing_layout).getVisibility());
		// The intro text is the confirmation message passed in the intent.
		assertEquals("Buy gold?", ((TextView) billing.findViewById(R.id.billing_intro_text)).getText().toString());
		billing.findViewById(R.id.billing_buy).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With the empty inventory, pressing buy ends the screen with RESULT_CANCELED.
		assertResult(billing, Activity.RESULT_CANCELED);
	}

	@Test
	public void ownedItemReturns95AndBuyWithoutDialogAsksNothingAndEndsUnpaid() throws Exception {
		// The purchase is stored as gold while the screen is asked for Gold, and it is still found
		// as owned.
		IabHelper.sInventory.addPurchase(new Purchase("gold"));
		assertResult(billing(BillingActivity.ACTION_BUY, "Gold"), BillingActivity.RESULT_ITEM_INVENTORY_OK);
		BillingActivity billing = billing(BillingActivity.ACTION_BUY_NO_DIALOG, "Silver");
		// The no-dialog action never shows the billing layout.
		assertEquals(View.GONE, billing.findViewById(R.id.billing_layout).getVisibility());
		assertResult(billing, Activity.RESULT_CANCELED);
	}

	@Test
	public void inventoryReachesTheCaller() throws Exception {
		// Product details added as their JSON text.
		IabHelper.sInventory.addSkuDetails(new SkuDetails("{\"productId\":\"gold\",\"price\":\"$1\"}"));
		BillingActivity billing = billing(BillingActivity.ACTION_INVENTORY, null);
		assertResult(billing, Activity.RESULT_OK);
		// The caller receives the same JSON strings in the inventory extra.
		assertEquals(Arrays.asList("{\"productId\":\"gold\",\"price\":\"$1\"}"), shadowOf(billing).getResultIntent()
				.getStringArrayListExtra(BillingActivity.BUNDLE_INVENTORY));
	}

	/** Starts the billing screen with the extras its caller gives and lets the stand-in answer. */
	private BillingActivity billing(int action, String sku) {
		// sku may be null, as for the inventory action.
		Intent intent = new Intent(app, BillingActivity.class).putExtra(BillingActivity.INTENT_SKU_ITEM, sku)
				.putExtra(BillingActivity.INTENT_APP_KEY, "a2V5").putExtra(BillingActivity.INTENT_ACTION, action)
				.putExtra(BillingActivity.INTENT_CONFIRMATION_MSG, "Buy gold?");
		BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
		// Lets the screen's billing setup and answer run before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
		return billing;
	}

	private static void assertResult(Activity activity, int code) {
		// Every billing path ends by finishing the screen with a result code.
		assertTrue(activity.isFinishing());
		assertEquals(code, shadowOf(activity).getResultCode());
	}

	@Test
	public void zoomScreenShowsTheGivenPictureAndZoomsAndPans() throws Exception {
		String path = picture(Picture.Type.FACE, Color.RED).getLocalFilePath();
		PictureZoomActivity zoom = Robolectric.buildActivity(PictureZoomActivity.class,
				new Intent(app, PictureZoomActivity.class).putExtra(PictureZoomActivity.IMAGE_PATH, path)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ZoomView view = (ZoomView) zoom.findViewById(R.id.img_zoom_container);
		// The loaded bitmap is 60 pixels wide, so the file at the path was shown.
		assertEquals(60, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		float fitted = scale(view);
		// A small picture is scaled up to fit the view.
		assertTrue(fitted > 1);
		touch(view, MotionEvent.ACTION_DOWN, 60, 0);
		// The second finger goes down at 260, 200 pixels from the first.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 260);
		touch(view, MotionEvent.ACTION_MOVE, 10, 310);
		touch(view, MotionEvent.ACTION_MOVE, 0, 360);
		// 1.2 equals 360 / 300, the spread at the second move over the spread at the first, not
		// over the 200 at the second finger's down.
		assertEquals(fitted * 1.2f, scale(view), 0.01f);
		touch(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 360);
		// With the second finger lifted, the one left pans the picture.
		float[] before = values(view);
		touch(view, MotionEvent.ACTION_MOVE, 30, 0);
		// Moving from x 0 to x 30 shifts the translation by 30 at the same scale.
		assertEquals(before[Matrix.MTRANS_X] + 30, values(view)[Matrix.MTRANS_X], 0.01f);
	}

	/** One touch event with a finger at y 200 and x {@code first}, and a second at x {@code second} unless 0. */
	private static void touch(View view, int action, float first, float second) {
		// A second finger at x 0 can't be expressed; 0 means one finger.
		int count = second == 0 ? 1 : 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? first : second;
			coords[i].y = 200;
		}
		long now = SystemClock.uptimeMillis();
		// No meta or button state, precision 1, and zero device, edge flags, source and flags.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static float[] values(ZoomView view) {
		// The nine values of the 3 by 3 image matrix.
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values;
	}

	private static float scale(ZoomView view) {
		return values(view)[Matrix.MSCALE_X];
	}
}
