/*
 * Runs the gallery screen under Robolectric against the local SERVER. Each test registers an owner
 * with owner(), creates male candidates with candidate(age), and only then opens the gallery with
 * gallery(), because the screen asks for its next candidate when it opens. isolate blocks every
 * user made before the owner, both for the owner and for each new candidate, so each test meets
 * only its own candidates, in the order they were made. The helpers read views and the dialog
 * fragment tagged "dialog", and await polls until the background loads show up. The last two tests
 * check LocationManagerUtil's observers and DrarorenParser's blocked-picture rule directly,
 * without the screen.
 */
package br.com.draroren.pics4date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.draroren.pics4date.activity.GalleryFragmentActivity;
import br.com.draroren.pics4date.activity.InfoActivity;
import br.com.draroren.pics4date.activity.MatchWithEmotionActivity;
import br.com.draroren.pics4date.activity.MenuActivity;
import br.com.draroren.pics4date.activity.RegistrationActivity;
import br.com.draroren.pics4date.activity.TutorialActivity;
import br.com.draroren.pics4date.model.Contact;
import br.com.draroren.pics4date.model.Picture;
import br.com.draroren.pics4date.model.User;
import br.com.draroren.pics4date.parser.DrarorenParser;

import com.draroren.corelibrary.manager.LocationManagerUtil;
import com.draroren.corelibrary.model.LocationType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Observer;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

/** The gallery (home screen) against the replacement server, with candidates made by each test. */
public class GalleryTest extends AppTest {

	/**
	 * Id of the owner made by owner(); answers, blocks and server queries in every test are made
	 * against it.
	 */
	private String me;
	/**
	 * Number in the owner's id, e.g. "u7" gives 7, so users u1 to u6 are the ones blocked. It is 0
	 * until owner() runs, and then isolate's loop blocks nobody.
	 */
	private int firstOwn;

	/** An owner, a woman looking for men; the users made before her are kept out of the tests' galleries. */
	private void owner() throws Exception {
		launch(RegistrationActivity.class);
		me = createOwner("Ana", User.Sex.FEMALE, User.Interest.MEN).getId();
		// substring(1) drops the leading letter; parseInt throws for an id that isn't one letter
		// followed by digits.
		firstOwn = Integer.parseInt(me.substring(1));
		isolate(me);
	}

	/** Blocks, as the user would, every user made before the owner (the stand-in numbers them u1, u2, ...). */
	private void isolate(String id) {
		for (int i = 1; i < firstOwn; i++) {
			// The block is made by the given id against each earlier user, so candidates made
			// after the owner are never blocked here.
			SERVER.block(id, "u" + i, true);
		}
	}

	/** A man looking for women, born on 1 January, age years ago. */
	private String candidate(int age) throws Exception {
		// A blank 30x40 RGB image, encoded as JPEG, is the only picture data the candidate gets.
		BufferedImage image = new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		// The birth date is 1 January of (current year - age), so the age is already reached all
		// year: in year Y, age 30 gives "(Y-30)-01-01" and the name "Caio30". 'M' and 'F' match
		// the owner, a woman looking for men.
		String id = SERVER.createUser("Caio" + age, (Calendar.getInstance().get(Calendar.YEAR) - age) + "-01-01", 'M',
				'F', jpeg.toByteArray());
		// Blocking earlier users from the candidate's side too makes the candidate's own gallery
		// reach the owner first, which the mutual-match test checks through /v1/gallery/next.
		isolate(id);
		return id;
	}

	private GalleryFragmentActivity gallery() throws Exception {
		// restart() runs before every launch, so a test such as the location one can open a fresh
		// gallery a second time.
		restart();
		GalleryFragmentActivity gal = launch(GalleryFragmentActivity.class);
		// Focus is given by hand so the screen reacts as it would on becoming visible; the
		// candidate loads and the tutorial start depend on the screen being shown.
		gal.onWindowFocusChanged(true);
		return gal;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Waits until the gallery shows the candidate of that age. */
	private static void shows(final Activity gal, int age) throws Exception {
		// Candidates have no city, so the header is the unknown-city string, a comma and the age,
		// e.g. "<unknown_city>, 30". The age alone tells apart the candidates made by a test.
		final String header = gal.getString(R.string.unknown_city) + ", " + age;
		// The header's visibility is checked as well as its text, since the text alone may be
		// stale while a new candidate loads.
		await("the candidate of " + age, () -> shown(gal, R.id.gallery_header) && header.equals(text(gal, R.id.gallery_city)));
	}

	/** The view of the dialog on top: the screen shows each under the tag "dialog". */
	private static View dialog(FragmentActivity a) {
		// With no dialog shown, findFragmentByTag returns null and this throws
		// NullPointerException, so callers must first know that a dialog is up.
		return a.getSupportFragmentManager().findFragmentByTag("dialog").getView();
	}

	private static String message(FragmentActivity a) {
		return ((TextView) dialog(a).findViewById(R.id.message)).getText().toString();
	}

	/** Types the text, if any, into the dialog's field and taps OK. */
	private static void ok(FragmentActivity a, String text) {
		if (text != null) {
			((TextView) dialog(a).findViewById(R.id.edit_text)).setText(text);
		}
		dialog(a).findViewById(R.id.positive).performClick();
	}

	private static boolean noDialog(FragmentActivity a) {
		// Idling the main looper applies pending fragment transactions, such as a dismissal after
		// OK, before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		return a.getSupportFragmentManager().findFragmentByTag("dialog") == null;
	}

	private static String get(String path) throws Exception {
		Scanner in = new Scanner(new URL("http://127.0.0.1:" + SERVER.getPort() + path).openStream(), "UTF-8");
		// The delimiter "\A" matches only at the start of input, so next() returns the whole body
		// as one token; an empty body gives "".
		String body = in.useDelimiter("\\A").hasNext() ? in.next() : "";
		in.close();
		return body;
	}

	@Test
	public void showsTheCandidatesPicturesAgeAndHisYesWithMessage() throws Exception {
		// The candidate has already answered the owner with a message, which the gallery marks and
		// shows when the mark is tapped.
		owner();
		String caio = candidate(30);
		SERVER.answer(caio, me, "Oi Ana");
		final GalleryFragmentActivity gal = gallery();
		shows(gal, 30);
		final ViewPager pager = (ViewPager) gal.findViewById(R.id.pager);
		// Polls until three pager children hold a decoded BitmapDrawable, one for each of the
		// candidate's pictures.
		await("the three pictures", () -> {
			int loaded = 0;
			for (int i = 0; i < pager.getChildCount(); i++) {
				ImageView image = (ImageView) pager.getChildAt(i).findViewById(R.id.image_item);
				loaded += image.getDrawable() instanceof BitmapDrawable ? 1 : 0;
			}
			return loaded == 3;
		});
		// The frame counter is one-based: item 0 shows "1" and item 2 shows "3".
		assertEquals("1", text(gal, R.id.gallery_frame_text));
		pager.setCurrentItem(2);
		assertEquals("3", text(gal, R.id.gallery_frame_text));
		assertTrue(shown(gal, R.id.gallery_marked) && shown(gal, R.id.gallery_marked_chat));
		gal.findViewById(R.id.gallery_marked).performClick();
		assertEquals("Oi Ana", message(gal));
		ok(gal, null);
		assertTrue(noDialog(gal));
	}

	@Test
	public void likeAndDislikeReachTheServerAndLoadTheNextUntilNoneThenRetry() throws Exception {
		// The owner answers yes and then no; after the last candidate the gallery shows the
		// no-contact area, and tapping it loads a candidate made later.
		owner();
		final String first = candidate(30), second = candidate(31);
		GalleryFragmentActivity gal = gallery();
		shows(gal, 30);
		// No mark is shown, because this candidate has not answered.
		assertFalse(shown(gal, R.id.gallery_marked));
		gal.findViewById(R.id.gallery_ok).performClick();
		shows(gal, 31);
		// The answer is checked only after the next candidate shows; "Y" is stored for the first
		// candidate and "N" for the second.
		assertEquals("Y", SERVER.answer(me, first));
		gal.findViewById(R.id.gallery_cancel).performClick();
		await("no more candidates", () -> shown(gal, R.id.gallery_no_contact));
		assertEquals("N", SERVER.answer(me, second));
		assertEquals(gal.getString(R.string.no_more_matchs), text(gal, R.id.no_contact_error_text));
		candidate(32);
		gal.findViewById(R.id.gallery_no_contact).performClick();
		shows(gal, 32);
	}

	@Test
	public void aConnectionErrorIsToldAndTappingTheAreaRetries() throws Exception {
		owner();
		candidate(30);
		// The server fails from the first request, so the gallery's first load ends in the
		// connection error dialog; failing is turned off once the error shows, so the retry
		// succeeds.
		SERVER.setFailing(-1);
		final GalleryFragmentActivity gal = gallery();
		final String error = gal.getString(R.string.connection_error_message);
		await("the connection error", () -> !noDialog(gal) && error.equals(message(gal)));
		SERVER.setFailing(0);
		// Behind the dialog the tappable no-contact area already shows the generic error text.
		assertTrue(shown(gal, R.id.gallery_no_contact));
		assertEquals(gal.getString(R.string.some_error), text(gal, R.id.no_contact_error_text));
		ok(gal, null);
		await("no dialog left", () -> noDialog(gal));
		gal.findViewById(R.id.gallery_no_contact).performClick();
		shows(gal, 30);
	}

	@Test
	public void aMessageAnswerSendsTheTrimmedTextAndAnEmptyOneOnlyWarns() throws Exception {
		owner();
		String first = candidate(30);
		candidate(31);
		GalleryFragmentActivity gal = gallery();
		shows(gal, 30);
		// Text that is only spaces counts as empty: the screen shows a warning dialog, sends
		// nothing and stays on the same candidate.
		gal.findViewById(R.id.gallery_chat).performClick();
		ok(gal, "   ");
		assertEquals(gal.getString(R.string.empty_message), message(gal));
		ok(gal, null);
		gal.findViewById(R.id.gallery_chat).performClick();
		// The surrounding spaces are trimmed before sending, and a sent message also moves on to
		// the next candidate, as shows(gal, 31) then proves.
		ok(gal, " Oi, tudo bem? ");
		shows(gal, 31);
		assertEquals("Oi, tudo bem?", SERVER.answer(me, first));
	}

	@Test
	public void aReportReachesTheServerAndThePictureShowsBlocked() throws Exception {
		owner();
		final String caio = candidate(30);
		final GalleryFragmentActivity gal = gallery();
		shows(gal, 30);
		ViewPager pager = (ViewPager) gal.findViewById(R.id.pager);
		// Item 1 is the picture the server counts as "bust", and the report is made on it.
		pager.setCurrentItem(1);
		gal.findViewById(R.id.gallery_alert).performClick();
		ok(gal, "Not a person");
		await("the report", () -> SERVER.reports(caio, "bust") == 1);
		assertEquals(gal.getString(R.string.report_success_message), message(gal));
		ok(gal, null);
		// After a successful report the page at position 1 no longer has an image view, and the
		// report button is hidden while that page is current.
		assertNull(pager.getChildAt(1).findViewById(R.id.image_item));
		pager.setCurrentItem(1);
		assertFalse(shown(gal, R.id.gallery_alert));
	}

	@Test
	public void tutorialsThenAMutualYesShowsTheMatchAndStartChatOpensTheMenuOnIt() throws Exception {
		owner();
		String first = candidate(30), second = candidate(31);
		// Both candidates answer yes before the owner answers, so each of the owner's yes answers
		// completes a match.
		SERVER.answer(first, me, "Y");
		// The second candidate's own gallery offers the owner, which shows that the owner can be
		// reached from his side too.
		assertTrue(get("/v1/gallery/next/" + second).contains("\"profileid\":\"" + me + "\""));
		SERVER.answer(second, me, "Y");
		GalleryFragmentActivity gal = gallery();
		shows(gal, 30);
		// The answer buttons' tutorial, once, on the first candidate: three spots, then it closes.
		TutorialActivity marks = follow(gal, TutorialActivity.class);
		for (int text : new int[] { R.string.tutorial_thumb_up, R.string.tutorial_ballom, R.string.tutorial_thumb_down }) {
			assertEquals(gal.getString(text), text(marks, R.id.control_description));
			tap(marks);
		}
		assertTrue(marks.isFinishing());
		// The first notification (the first match) only shows the badge and the menu's tutorial.
		gal.findViewById(R.id.gallery_ok).performClick();
		// The answer reaches the server in the background, so this waits until the gallery has
		// started the next screen.
		await("the menu tutorial", () -> shadowOf(gal).peekNextStartedActivity() != null);
		TutorialActivity menu = follow(gal, TutorialActivity.class);
		assertEquals(gal.getString(R.string.tutorial_menu), text(menu, R.id.control_description));
		tap(menu);
		assertTrue(menu.isFinishing());
		// The badge counts the first match.
		assertEquals("1", text(gal, R.id.actionbar_count_text));
		assertTrue(SERVER.isMatch(me, first));
		// The next match shows both faces; "start chat" opens the menu on that contact.
		shows(gal, 31);
		gal.findViewById(R.id.gallery_ok).performClick();
		await("the match screen", () -> shadowOf(gal).peekNextStartedActivity() != null);
		Intent started = shadowOf(gal).peekNextStartedActivity();
		// The gallery is paused as it would be on leaving for the match screen, before the match
		// screen is built.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(gal);
		final MatchWithEmotionActivity match = follow(gal, MatchWithEmotionActivity.class);
		// The listening endpoint for the second candidate now lists the owner, so the match is
		// known on his side as well.
		assertTrue(get("/v1/listening/3pics/" + second).contains("\"profileid\":\"" + me + "\""));
		await("both faces", () -> ((ImageView) match.findViewById(R.id.owner_photo)).getDrawable() instanceof BitmapDrawable
				&& ((ImageView) match.findViewById(R.id.contact_photo)).getDrawable() instanceof BitmapDrawable);
		match.findViewById(R.id.btn_start_chat).performClick();
		assertEquals(MatchWithEmotionActivity.RESULT_CHAT, shadowOf(match).getResultCode());
		// The result is handed back with the intent the gallery started, so the gallery links it
		// to its request; on RESULT_CHAT it opens the menu on that contact.
		shadowOf(gal).receiveResult(started, MatchWithEmotionActivity.RESULT_CHAT, shadowOf(match).getResultIntent());
		Intent menuIntent = shadowOf(gal).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), menuIntent.getComponent().getClassName());
		assertEquals(second, menuIntent.getStringExtra("contactId"));
	}

	private static void tap(Activity a) {
		// A single ACTION_UP at (10, 10), with zero times and meta state, is enough to move the
		// tutorial to its next spot.
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	@Test
	public void theMenuOpensAndClosesAndInfoOpens() throws Exception {
		owner();
		candidate(30);
		GalleryFragmentActivity gal = gallery();
		shows(gal, 30);
		// The answer-buttons tutorial opens first and must be taken from the started screens
		// before the info screen can be followed.
		follow(gal, TutorialActivity.class);
		gal.findViewById(R.id.actionbar_info_btn).performClick();
		follow(gal, InfoActivity.class);
		gal.findViewById(R.id.actionbar_settings_btn).performClick();
		// The settings button stays disabled while the menu is open, which keeps it from being
		// opened twice, and is enabled again once the menu's result comes back.
		assertFalse(gal.findViewById(R.id.actionbar_settings_btn).isEnabled());
		Intent started = shadowOf(gal).peekNextStartedActivity();
		MenuActivity menu = follow(gal, MenuActivity.class);
		menu.onBackPressed();
		// Gives the back press one second of main-looper time before checking that the menu is
		// finishing.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(menu.isFinishing());
		shadowOf(gal).receiveResult(started, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		assertTrue(gal.findViewById(R.id.actionbar_settings_btn).isEnabled());
	}

	@Test
	public void theRequestCarriesTheLocationOnlyWhenOneIsKnown() throws Exception {
		owner();
		candidate(30);
		String near = candidate(31);
		get("/v1/gallery/next/" + near + "/-8.05/-34.9");
		GalleryFragmentActivity gal = gallery();
		// Without a location the server cannot rank by distance and gives the first made.
		shows(gal, 30);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-8.06);
		here.setLongitude(-34.91);
		here.setAccuracy(5);
		here.setTime(System.currentTimeMillis());
		// The simulated position is 0.01 from his in both latitude and longitude; the gallery
		// opened again sends it, and the nearer candidate is ranked first.
		shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
		gal = gallery();
		shows(gal, 31);
	}

	@Test
	public void locationsStillReachTheObserverLeftWhenAnotherLeaves() throws Exception {
		// One observer is removed after another is added; the one left must still get each
		// location exactly once.
		LocationManagerUtil location = LocationManagerUtil.getInstance(app, LocationType.BOTH);
		final List<Object> seen = new ArrayList<Object>();
		Observer leaves = (o, arg) -> {
		};
		location.addObserver((o, arg) -> seen.add(arg));
		location.addObserver(leaves);
		location.deleteObserver(leaves);
		shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one entry shows that the remaining observer got the simulated location once,
		// with no duplicate and nothing else.
		assertEquals(Collections.singletonList(here), seen);
	}

	@Test
	public void aPictureIsBlockedFromThreeReportsOrTheNoFlag() throws Exception {
		Contact contact = new Contact();
		String url = "http://127.0.0.1/p.jpg";
		// Parsing returns 0. FACE has 3 reports and is blocked; BUST has only 2 reports but its no
		// flag is 1, so it is blocked; BODY has 2 reports and no flag, so it stays shown.
		assertEquals(0, DrarorenParser.parseGetGalleryResult(contact, "{\"statuscode\":200,\"profileid\":\"u9\",\"birthdate\":"
				+ "\"1990-01-01\",\"face\":\"" + url + "\",\"r_face\":3,\"no_face\":0,\"bust\":\"" + url + "\",\"r_bust\":2,"
				+ "\"no_bust\":1,\"body\":\"" + url + "\",\"r_body\":2,\"no_body\":0}"));
		assertTrue(contact.getPicture(Picture.Type.FACE).isBlocked());
		assertTrue(contact.getPicture(Picture.Type.BUST).isBlocked());
		assertFalse(contact.getPicture(Picture.Type.BODY).isBlocked());
	}
}
