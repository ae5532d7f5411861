/*
 * Checks startup and shared infrastructure. The app routes to registration on an empty store and
 * to the gallery once an owner is stored. The preferences have defaults and a clear() that resets
 * them. Chat text survives Base64 through DrarorenParser. The WorkerThread service runs every
 * queued task and ends its threads when destroyed. A Controller request still runs when a callback
 * unregisters all callbacks.
 */
package br.com.draroren.pics4date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.draroren.pics4date.activity.GalleryFragmentActivity;
import br.com.draroren.pics4date.activity.RegistrationActivity;
import br.com.draroren.pics4date.model.Owner;
import br.com.draroren.pics4date.model.User;
import br.com.draroren.pics4date.parser.DrarorenParser;
import br.com.draroren.pics4date.util.SharedPreferencesUtil;

import com.draroren.corelibrary.Callback;
import com.draroren.corelibrary.Controller;
import com.draroren.corelibrary.billing.Base64;
import com.draroren.corelibrary.service.WorkerThread;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	@Test
	public void emptyStoreRoutesToRegistrationAndStoredOwnerToGallery() throws Exception {
		assertNotNull(launch(RegistrationActivity.class).findViewById(R.id.register_save));
		// createOwner also registers the account on the server, as SERVER.name shows.
		Owner owner = createOwner("Ana", User.Sex.FEMALE, User.Interest.MEN);
		assertEquals("Ana", SERVER.name(owner.getId()));
		restart();
		assertNotNull(launch(GalleryFragmentActivity.class).findViewById(R.id.pager));
	}

	@Test
	public void freshSettingsAskForTutorialsAndHaveNoCursorAndClearWipesThem() {
		SharedPreferencesUtil prefs = SharedPreferencesUtil.getIntance(app);
		assertTrue(prefs.isFirstTime() && prefs.isFirstNotification());
		assertNull(prefs.getLastNotification());
		prefs.setFirstTime(false);
		prefs.setAdsInfo("{}");
		prefs.setCountUpdate(3);
		// Setting null removes the stored value, so the "{}" set earlier no longer reads back.
		prefs.setAdsInfo(null);
		assertNull(prefs.getAdsInfo());
		// clear() returns the first-time flag to true and the update count from 3 to 0.
		prefs.clear();
		assertTrue(prefs.isFirstTime());
		assertEquals(0, prefs.getCountUpdate());
	}

	@Test
	public void chatTextSurvivesBase64ThroughTheParserAndBadBase64DropsTheMessage() {
		String json = "{\"senderid\":\"u1\",\"addresseeid\":\"u2\",\"datetime\":\"2026-01-02T03:04:05\",\"message\":\"%s\"}";
		String text = "Ol\u00e1, tudo bem? \u2713";
		// The message field holds the Base64 of the text's bytes. The accented and check-mark
		// characters must come back unchanged after decoding.
		assertEquals(text, DrarorenParser.getMessageFromJson(String.format(json, Base64.encode(text.getBytes()))).getMessage());
		// A message field that is not valid Base64 makes the parser return no message at all.
		assertNull(DrarorenParser.getMessageFromJson(String.format(json, "not*base64")));
		// 200 bytes encode to 268 characters, above the 76 at which some encoders break lines, so
		// this checks that no line break is added.
		assertFalse(Base64.encode(new byte[200]).contains("\n"));
	}

	@Test
	public void requestsQueuedWhileBothWorkersAreBusyAllRun() throws Exception {
		WorkerThread worker = Robolectric.setupService(WorkerThread.class);
		final CountDownLatch busy = new CountDownLatch(1);
		final AtomicInteger done = new AtomicInteger();
		// Every task blocks until countDown, so the first tasks hold the workers while the rest of
		// the 13 wait in the queue.
		Callable<Integer> task = () -> {
			busy.await();
			return done.incrementAndGet();
		};
		for (int i = 0; i < 13; i++) {
			worker.put("task", task);
		}
		busy.countDown();
		await("every task", () -> done.get() == 13);
	}

	@Test
	public void destroyedServiceEndsBothItsWorkers() throws Exception {
		// Counts the worker threads that already exist, because other services in the same JVM may
		// have left some running.
		final long before = workers();
		Robolectric.buildService(WorkerThread.class).create().destroy();
		await("the workers to end", () -> workers() == before);
	}

	private static long workers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("WorkerThread[")).count();
	}

	@Test
	public void aClientLeavingFromItsCallbackStopsNoRequest() throws Exception {
		launch(RegistrationActivity.class);
		Controller.getInstance().registerCallback(new Callback() {
			public void executionProgress(long id, int progress, int status) {
				// Removes every callback from inside a callback, and the request added below must
				// still run to completion.
				Controller.getInstance().unregisterCallbacks();
			}

			public void executionResult(long id, Object result) {
			}
		});
		final AtomicBoolean ran = new AtomicBoolean();
		Controller.getInstance().addRequestWithCallback(1, "run", () -> ran.getAndSet(true));
		await("the request to run", () -> ran.get());
	}
}
