/*
 * Exercises the chat side of the app end to end against SERVER. Each test registers an owner,
 * creates matched users on the server with match, restarts into the gallery and waits until the
 * Facade's owner holds the expected contacts. Screens are driven by hand: open pauses the current
 * Activity and builds the one it started, back pauses one and resumes the other, and texts lays a
 * view out before collecting its visible texts, so assertions read what a user would see. Pushes
 * arrive asynchronously, so results are polled with await. The fields set by match are shared by
 * helpers and assertions within one test.
 */
package br.com.draroren.pics4date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.draroren.pics4date.activity.ChatActivity;
import br.com.draroren.pics4date.activity.ContactProfileActivity;
import br.com.draroren.pics4date.activity.GalleryFragmentActivity;
import br.com.draroren.pics4date.activity.MenuActivity;
import br.com.draroren.pics4date.activity.RegistrationActivity;
import br.com.draroren.pics4date.activity.SplashActivity;
import br.com.draroren.pics4date.manager.PushManager;
import br.com.draroren.pics4date.model.Contact;
import br.com.draroren.pics4date.model.Facade;
import br.com.draroren.pics4date.model.Message;
import br.com.draroren.pics4date.model.Owner;
import br.com.draroren.pics4date.model.Picture;
import br.com.draroren.pics4date.model.User;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The slide-out menu, the chat, the contact's profile, blocking, and the two push channels: the
 * long-polled listening call and GCM. Ana is the app's owner; her matches are made on the server.
 */
public class ChatTest extends AppTest {

	/**
	 * Set by createOwner in each test; its id is the sender or receiver of every message sent
	 * through SERVER.
	 */
	private Owner owner;
	/**
	 * Server id of the first matched user, set by match; its birthdate 1988-01-05 is what the
	 * profile test turns into an age.
	 */
	private String caio;
	/**
	 * Server id of an extra matched user; match overwrites it for each extra name, so it holds the
	 * last one created.
	 */
	private String davi;

	@Test
	public void messagesGoBothWaysThroughThePushTheMenuAndTheChat() throws Exception {
		// matched waits for exactly one stored contact before the menu opens, so the row can
		// appear without a message yet.
		MenuActivity menu = menu(matched());
		await("the match in the menu", () -> texts(menu).contains("Caio"));
		// With no message exchanged, the row shows the new-match text instead of a last message.
		assertTrue(texts(menu).contains(app.getString(R.string.default_new_match)));

		// SERVER.send returns whether the server accepted the message; a blocked pair makes it
		// false.
		assertTrue(SERVER.send(caio, owner.getId(), "Oi Ana"));
		// One unread message must show both the count 1 and the message text on the same row.
		await("the message and its unread count in the menu", () -> texts(row(menu, "Caio")).contains("1")
				&& texts(row(menu, "Caio")).contains("Oi Ana"));

		row(menu, "Caio").performClick();
		ChatActivity chat = open(menu, ChatActivity.class);
		await("the conversation", () -> texts(chat.findViewById(R.id.list)).contains("Oi Ana"));
		// The conversation shows a timestamp of two digits, a word and a clock time, for example
		// "05 Jan 14:30".
		assertTrue(texts(chat.findViewById(R.id.list)).stream().anyMatch(t -> t.matches("\\d\\d \\S+ \\d\\d:\\d\\d")));
		((TextView) chat.findViewById(R.id.chat_text)).setText("  Oi Caio ");
		chat.findViewById(R.id.chat_send).performClick();
		await("the own message shown", () -> texts(chat.findViewById(R.id.list)).contains("Oi Caio"));
		assertEquals("[Oi Caio]", SERVER.messages(owner.getId(), caio).toString());
		assertTrue(SERVER.send(caio, owner.getId(), "Tudo bem?"));
		await("the answer in the open chat", () -> texts(chat.findViewById(R.id.list)).contains("Tudo bem?"));

		// onBackPressed finishes the chat; back then pauses it and resumes the menu, since no real
		// activity stack runs here.
		chat.onBackPressed();
		back(chat, menu);
		await("the last message, read, in the menu", () -> texts(row(menu, "Caio")).contains("Tudo bem?"));
		// Opening the chat marked the messages read, so the row no longer carries the count.
		assertFalse(texts(row(menu, "Caio")).contains("1"));

		// After restart the Facade is initialised again so the contact is read from storage rather
		// than from memory.
		restart();
		Facade.getInstance().init(app);
		Contact stored = Facade.getInstance().getAppOwner().getContact(caio);
		// Sorted because messages stored within the same second may come back in either order.
		assertEquals("[Oi Ana, Oi Caio, Tudo bem?]", sortedTexts(stored.getMessages()));
		// The unread count persisted as zero, so reading in the chat is saved, not just shown.
		assertEquals(0, stored.getUnreadMessagesCount());
	}

	@Test
	public void blockMovesTheContactToBlockedAndEndsTheChatUntilUnblocked() throws Exception {
		MenuActivity menu = menu(matched());
		await("the match in the menu", () -> texts(menu).contains("Caio"));

		// A tap through the window rather than performClick, because the block button sits inside
		// a list row and must receive the touch as a user's would.
		tap(menu, row(menu, "Caio").findViewById(R.id.match_child_block));
		await("the Blocked group", () -> texts(menu).contains(app.getString(R.string.blocked)));
		// Blocking reaches the server, which then refuses messages from the blocked user.
		assertTrue(SERVER.isBlocked(owner.getId(), caio));
		assertTrue(texts(row(menu, "Caio")).contains(app.getString(R.string.unblock)));
		assertFalse(SERVER.send(caio, owner.getId(), "Oi?"));

		// The same button now reads unblock and toggles the state back.
		tap(menu, row(menu, "Caio").findViewById(R.id.match_child_block));
		await("the contact back in the matches", () -> !texts(menu).contains(app.getString(R.string.blocked)));
		assertFalse(SERVER.isBlocked(owner.getId(), caio));
		assertTrue(SERVER.send(caio, owner.getId(), "Oi!"));
	}

	@Test
	public void homeAndBackCloseTheMenuOverTheGalleryScreenshot() throws Exception {
		// Registration then restart leaves a stored owner, so the gallery opens without matches.
		launch(RegistrationActivity.class);
		owner = createOwner("Ana", User.Sex.FEMALE, User.Interest.MEN);
		restart();
		GalleryFragmentActivity gallery = launch(GalleryFragmentActivity.class);
		MenuActivity menu = menu(gallery);
		// The menu's cover holds a bitmap of the gallery screen it slides over.
		ImageView cover = (ImageView) menu.findViewById(com.draroren.corelibrary.R.id.slidedout_cover);
		assertNotNull(((BitmapDrawable) cover.getDrawable()).getBitmap());
		menu.findViewById(R.id.gallery_menu_home).performClick();
		// The close animation must run to its end before the menu finishes with its result.
		animate(cover);
		assertTrue(menu.isFinishing());
		assertEquals(MenuActivity.HOME, shadowOf(menu).getResultCode());

		back(menu, gallery);
		// The gallery receives HOME as the menu's result, then a second menu is opened from the
		// same gallery.
		shadowOf(gallery).receiveResult(menu.getIntent(), MenuActivity.HOME, null);
		MenuActivity again = menu(gallery);
		// The back key takes the same closing path as the home button.
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		animate(again.findViewById(com.draroren.corelibrary.R.id.slidedout_cover));
		assertTrue(again.isFinishing());
	}

	@Test
	public void contactProfileShowsThreePicturesNameAndAge() throws Exception {
		MenuActivity menu = menu(matched());
		await("the match in the menu", () -> texts(menu).contains("Caio"));
		row(menu, "Caio").performClick();
		ChatActivity chat = open(menu, ChatActivity.class);
		// Age is whole years since the birthdate, so one day before a birthday it is still one
		// year less.
		String nameAndAge = "Caio, " + Period.between(LocalDate.of(1988, 1, 5), LocalDate.now()).getYears();
		await("the chat header", () -> texts(chat.findViewById(R.id.chat_contact_layout)).contains(nameAndAge));
		chat.findViewById(R.id.chat_contact_layout).performClick();
		ContactProfileActivity profile = open(chat, ContactProfileActivity.class);
		await("the contact's info", () -> nameAndAge
				.equals(((TextView) profile.findViewById(R.id.contact_info_bar_personal)).getText().toString()));
		// The contact's profile pager holds three pictures.
		assertEquals(3, ((ViewPager) profile.findViewById(R.id.pager)).getAdapter().getCount());
	}

	/** The open chat's badge counts the other contacts' unread messages, after its own were read. */
	@Test
	public void openChatCountsOtherContactsUnreadMessages() throws Exception {
		// Two matches are created before the app starts, and a message is sent before the gallery
		// first polls.
		match("Davi");
		assertTrue(SERVER.send(caio, owner.getId(), "Oi"));
		GalleryFragmentActivity gallery = gallery(2);
		// The badge counts the two new matches plus the one unread message, which gives 3.
		await("two matches and a message on the badge",
				() -> texts(gallery.findViewById(R.id.actionbar_count_layout)).contains("3"));
		// After a layout pass the badge must sit right of the settings button, not overlap it.
		layout(gallery);
		assertTrue(gallery.findViewById(R.id.actionbar_count_layout).getLeft()
				>= gallery.findViewById(R.id.actionbar_settings_btn).getRight());
		MenuActivity menu = menu(gallery);
		await("Caio's message in the menu", () -> texts(menu).contains("Oi"));
		row(menu, "Caio").performClick();
		ChatActivity chat = open(menu, ChatActivity.class);
		await("the conversation", () -> texts(chat.findViewById(R.id.list)).contains("Oi"));
		// Opening the chat read the only unread message of this contact.
		assertEquals(0, contact(caio).getUnreadMessagesCount());

		assertTrue(SERVER.send(davi, owner.getId(), "Olá"));
		// The badge in the chat leaves out the open contact, so only the other contact's new
		// message counts.
		await("the other contact's message in the badge",
				() -> texts(chat.findViewById(R.id.actionbar_count_layout)).contains("1"));
	}

	/** One screen leaving the pushes does not stop them for another that still observes them. */
	@Test
	public void pushesGoOnWhileAnObserverRemains() throws Exception {
		matched();
		// An observer that is added and removed at once, as a screen leaving the pushes would.
		Observer other = (pushes, data) -> { };
		PushManager.getInstance().addObserver(other);
		PushManager.getInstance().deleteObserver(other);
		// Lets the main looper run the delayed work for three seconds and the background listening
		// call cycle before the next message is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Thread.sleep(2000);
		assertTrue(SERVER.send(caio, owner.getId(), "Oi Ana"));
		// The message still arrives, so removing one observer did not stop the pushes for the one
		// that remains.
		await("the message stored", () -> contact(caio).getMessages().size() == 1);
	}

	/** A turned device recreates the chat, which keeps its contact: header and messages show again. */
	@Test
	public void turnedChatShowsTheConversationAgain() throws Exception {
		GalleryFragmentActivity gallery = matched();
		assertTrue(SERVER.send(caio, owner.getId(), "Oi Ana"));
		await("the message stored", () -> contact(caio).getMessages().size() == 1);
		// Paused as starting another screen would pause it, before the chat is built directly with
		// the contact's id.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(gallery);
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra(ChatActivity.CONTACT_ID, caio)).setup();
		await("the conversation", () -> texts(chat.get().findViewById(R.id.list)).contains("Oi Ana"));
		// recreate simulates a turned device: the chat is destroyed and built again from its saved
		// state.
		chat.recreate();
		await("the conversation and header after turning", () -> texts(chat.get().findViewById(R.id.list))
				.contains("Oi Ana") && texts(chat.get().findViewById(R.id.chat_contact_layout)).get(0).startsWith("Caio"));
	}

	/** The push brings a known contact again (a changed profile): it is updated, not added twice. */
	@Test
	public void contactBroughtAgainByThePushIsMergedNotDuplicated() throws Exception {
		matched();
		assertTrue(SERVER.send(caio, owner.getId(), "Oi Ana"));
		await("the message stored", () -> contact(caio).getMessages().size() == 1);
		Contact before = contact(caio);
		// The server delivers the same contact again over the push, as after a profile change.
		assertTrue(SERVER.sendContactAgain(owner.getId(), caio));
		// Waits until either a duplicate appears or the stored contact object was replaced,
		// whichever shows the push was handled.
		await("the contact brought again", () -> contacts() > 1 || contact(caio) != before);
		// Exactly one contact remains, and its messages survived the merge.
		assertEquals(1, contacts());
		assertEquals("Oi Ana", contact(caio).getLastMessage());
		// Restart and init show that the merged contact, not a duplicate, was written to storage.
		restart();
		Facade.getInstance().init(app);
		assertEquals(1, contacts());
		assertEquals("Oi Ana", contact(caio).getLastMessage());
	}

	@Test
	public void gcmRegistrationSendsTheDeviceTokenToTheServer() throws Exception {
		launch(RegistrationActivity.class);
		owner = createOwner("Ana", User.Sex.FEMALE, User.Interest.MEN);
		restart();
		launch(GalleryFragmentActivity.class);
		await("the device token on the server", () -> {
			// Services are run inside the poll because the GCM registration intents are started
			// over time.
			runStartedServices();
			return GCMRegistrar.getRegistrationId(app).equals(SERVER.deviceToken(owner.getId()));
		});
		// The registrar also records that the server now has the token.
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void gcmMessageShowsANotificationThatOpensTheApp() throws Exception {
		// A GCM receive intent with a message extra, handed straight to the receiver, which starts
		// the intent service.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Caio: Oi");
		new GCMBroadcastReceiver().onReceive(app, push);
		runStartedServices();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Caio: Oi", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification starts SplashActivity, so the app opens from its start.
		assertEquals(SplashActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** Ana (the owner, on the gallery) has matched Caio and the named users, made on the server. */
	private GalleryFragmentActivity matched(String... more) throws Exception {
		// Returns the gallery only once 1 plus the extra names contacts are stored.
		match(more);
		return gallery(1 + more.length);
	}

	private void match(String... more) throws Exception {
		launch(RegistrationActivity.class);
		owner = createOwner("Ana", User.Sex.FEMALE, User.Interest.MEN);
		// The picture bytes come from a face picture file made by picture, reused for every
		// created user.
		byte[] jpeg = Files.readAllBytes(Paths.get(picture(Picture.Type.FACE, 0xff2471a3).getLocalFilePath()));
		caio = SERVER.createUser("Caio", "1988-01-05", 'M', 'F', jpeg);
		// Both sides answer yes, which makes the pair a match on the server.
		assertTrue(SERVER.answer(owner.getId(), caio, "Y") && SERVER.answer(caio, owner.getId(), "Y"));
		for (String name : more) {
			// Every extra name gets the same birthdate and picture.
			davi = SERVER.createUser(name, "1994-11-21", 'M', 'B', jpeg);
			assertTrue(SERVER.answer(owner.getId(), davi, "Y") && SERVER.answer(davi, owner.getId(), "Y"));
		}
	}

	/** The app started again on the gallery, which polls the pushes until it knows the contacts. */
	private GalleryFragmentActivity gallery(int contacts) throws Exception {
		// A fresh start, so the gallery loads the contacts from the server's pushes.
		restart();
		GalleryFragmentActivity gallery = launch(GalleryFragmentActivity.class);
		await("the matches stored", () -> contacts() == contacts);
		return gallery;
	}

	private static int contacts() {
		return Facade.getInstance().getAppOwner().getContacts().size();
	}

	private static Contact contact(String id) {
		return Facade.getInstance().getAppOwner().getContact(id);
	}

	/** Opens the menu with the gallery's settings button. */
	private static MenuActivity menu(GalleryFragmentActivity gallery) {
		// The settings button starts MenuActivity; open then builds it.
		gallery.findViewById(R.id.actionbar_settings_btn).performClick();
		return open(gallery, MenuActivity.class);
	}

	/** Pauses the screen, as starting another one does, and builds the one of that type it started. */
	private static <T extends Activity> T open(Activity from, Class<T> type) {
		// Pausing first matches the order in which a real start would pause the current screen.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
		Intent intent;
		// Each call removes one started intent, so intents for other screens started before are
		// skipped and dropped.
		do {
			intent = shadowOf(from).getNextStartedActivity();
		} while (!intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The finished screen is paused and the one below it resumes. */
	private static void back(Activity finished, Activity below) {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(finished);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(below);
	}

	/** Runs the view's animation from its first frame to its last, as drawing would. */
	private static void animate(View view) {
		// The view must carry an animation, as the menu's cover does after a close is started.
		Animation animation = view.getAnimation();
		long now = SystemClock.uptimeMillis();
		// The first call sets the start time; the second, one duration later, reaches the last
		// frame so the end listener fires.
		animation.getTransformation(now, new Transformation());
		animation.getTransformation(now + animation.getDuration(), new Transformation());
		// Runs work posted by the end listener, such as finishing the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger's tap at the view's centre, which reaches whatever the window shows there. */
	private static void tap(Activity activity, View view) {
		// The window is laid out first so the view's location in it is current.
		View window = layout(activity);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// For a 60 by 20 view at 100, 40 the touch lands at 130, 50.
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point and time make a click on whatever view is under it.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Lays the whole window out again at its size, as a frame does after texts laid out parts of it. */
	private static View layout(Activity activity) {
		View window = activity.getWindow().getDecorView();
		// Every view is marked dirty so measure really measures again instead of keeping old
		// sizes.
		requestLayout(window);
		// The decor view keeps its current size, measured exactly.
		window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
		window.layout(0, 0, window.getWidth(), window.getHeight());
		return window;
	}

	private static void requestLayout(View view) {
		view.forceLayout();
		// Recurses through all children; a plain View ends the recursion.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			requestLayout(((ViewGroup) view).getChildAt(i));
		}
	}

	/** Runs the IntentServices the app started (GCM's), as the system would. */
	private void runStartedServices() {
		// Takes started service intents until none remain, and calls onHandleIntent on the test
		// thread.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
		}
	}

	/** The menu row that shows the name. */
	private static View row(MenuActivity menu, String name) {
		View list = menu.findViewById(R.id.gallery_matchs);
		// Lays the list out first so its rows exist before they are searched.
		texts(list);
		for (View row : list.getTouchables()) {
			// Only match rows count, and the name must be one of their visible texts.
			if (row.getId() == R.id.match_child_item && texts(row).contains(name)) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static List<String> texts(MenuActivity menu) {
		return texts(menu.findViewById(R.id.gallery_matchs));
	}

	/** The texts shown in the view, after a layout pass. */
	private static List<String> texts(View view) {
		// A fixed 480 by 800 layout makes lists create their rows before the texts are read.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Hidden or gone views are skipped along with their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields extend TextView, so their texts are collected too.
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The texts of the messages in alphabetical order (the clock here may give them one second). */
	private static String sortedTexts(List<Message> messages) {
		List<String> texts = new ArrayList<String>();
		for (Message message : messages) {
			texts.add(message.getMessage());
		}
		Collections.sort(texts);
		return texts.toString();
	}
}
