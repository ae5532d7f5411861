/*
 * Drives the invite screen and the Facebook, Twitter, email and store screens it starts. Each test
 * opens InviteFriendsActivity for a new owner and clicks a button. Where a screen is started for a
 * result, the test builds that screen from a copy of the started intent, waits for it to finish
 * and passes its result back through finish(); it then reads the message of the invite screen's
 * dialog. The Facebook classes keep static records (sFriends, sPosts, sRequests, sCancelLogin),
 * which openInvite resets before each test. Twitter sharing goes through the local SERVER's OAuth
 * pages in tweet(), and SERVER.statuses() lists the statuses it accepted.
 */
package br.com.draroren.pics4date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import br.com.draroren.pics4date.activity.InviteFriendsActivity;
import br.com.draroren.pics4date.activity.PickFriendsActivity;
import br.com.draroren.pics4date.activity.RegistrationActivity;
import br.com.draroren.pics4date.model.User;

import com.draroren.corelibrary.Controller;
import com.draroren.corelibrary.socialmedia.facebook.FacebookActivity;
import com.draroren.corelibrary.socialmedia.facebook.FacebookConnector;
import com.draroren.corelibrary.socialmedia.facebook.model.FbObject;
import com.draroren.corelibrary.socialmedia.twitter.TwitterActivity;
import com.draroren.corelibrary.socialmedia.twitter.TwitterConnector;
import com.facebook.android.Facebook;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.WebDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class InviteFriendsTest extends AppTest {

	/**
	 * Built fresh before each test, after the owner is registered; every started() and finish()
	 * call acts on it.
	 */
	private InviteFriendsActivity invite;

	@Before
	public void openInvite() throws Exception {
		// These static records outlive a test, so without clearing them posts, requests and
		// friends from earlier tests would show up in the assertions.
		FriendPickerFragment.sFriends.clear();
		Facebook.sCancelLogin = false;
		Facebook.sPosts.clear();
		WebDialog.sRequests.clear();
		launch(RegistrationActivity.class);
		createOwner("Ana", User.Sex.FEMALE, User.Interest.MEN);
		invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
	}

	@Test
	public void facebookShareIsPostedAndReturnsDone() throws Exception {
		Activity facebook = share(R.id.share_facebook_btn, FacebookActivity.class).get();
		assertEquals(FacebookConnector.PUBLISHING_DONE, finish(facebook));
		// The first post carries the feed path and the app's name, icon URL, link and message as
		// its fields.
		Bundle post = Facebook.sPosts.get(0);
		assertEquals(Arrays.asList("me/feed", app.getString(R.string.app_name), app.getString(R.string.app_url_icon),
				app.getString(R.string.app_url), app.getString(R.string.facebook_message)), Arrays.asList(post.getString("path"),
				post.getString("name"), post.getString("picture"), post.getString("link"), post.getString("description")));
		assertEquals(app.getString(R.string.share_successfully_message), dialog());
	}

	@Test
	public void cancelledFacebookLoginReturnsCancelled() throws Exception {
		// The login is cancelled, so nothing is posted and the invite screen shows
		// could_not_publish.
		Facebook.sCancelLogin = true;
		assertEquals(FacebookConnector.PUBLISHING_CANCELED, finish(share(R.id.share_facebook_btn, FacebookActivity.class).get()));
		assertTrue(Facebook.sPosts.isEmpty());
		assertEquals(app.getString(R.string.could_not_publish), dialog());
	}

	@Test
	public void facebookPostRunningWhileTheScreenTurnsIsPostedOnce() throws Exception {
		keepFacebookToken();
		final CountDownLatch busy = new CountDownLatch(1);
		for (int i = 0; i < 2; i++) {
			// Two requests that block on the latch are queued first, so the share is still pending
			// when recreate() rebuilds the Facebook screen.
			Controller.getInstance().addRequest("busy", () -> {
				busy.await();
				return null;
			});
		}
		ActivityController<FacebookActivity> facebook = share(R.id.share_facebook_btn, FacebookActivity.class);
		facebook.recreate();
		busy.countDown();
		assertEquals(FacebookConnector.PUBLISHING_DONE, finish(facebook.get()));
		// Only one post after the latch is released shows that the rebuilt screen did not share a
		// second time.
		assertEquals(1, Facebook.sPosts.size());
	}

	@Test
	public void facebookFriendListComesBackAsResult301() throws Exception {
		FriendPickerFragment.sFriends.add(new GraphUser("11", "Bia"));
		keepFacebookToken();
		Activity friends = friends();
		assertEquals(301, finish(friends));
		// The friend list comes back under "FRIENDS" as FbObject parcelables, with result code
		// 301.
		FbObject friend = (FbObject) shadowOf(friends).getResultIntent().getParcelableArrayListExtra("FRIENDS").get(0);
		assertEquals("Bia", friend.getName());
	}

	@Test
	public void loginForAFacebookFriendListPostsNothing() throws Exception {
		assertEquals(FacebookConnector.PUBLISHING_DONE, finish(share(R.id.share_facebook_btn, FacebookActivity.class).get()));
		// Removing the stored token makes friends() log in again; sPosts staying at 1 shows that
		// this login posts nothing.
		app.getSharedPreferences("social_media_preferences", 0).edit().remove("facebook_access_token").commit();
		finish(friends());
		assertEquals(1, Facebook.sPosts.size());
	}

	private void keepFacebookToken() {
		// A stored token lets the Facebook screen skip the login step.
		app.getSharedPreferences("social_media_preferences", 0).edit().putString("facebook_access_token", "kept").commit();
	}

	/** The Facebook screen in the mode that fetches the friend list. */
	private Activity friends() {
		Intent intent = started(R.id.share_facebook_btn, FacebookActivity.class).putExtra(FacebookActivity.INFO_TYPE, "getFriends");
		return Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
	}

	@Test
	public void pickedFriendsGetTheInvite() throws Exception {
		Collections.addAll(FriendPickerFragment.sFriends, new GraphUser("11", "Bia"), new GraphUser("22", "Caio"),
				new GraphUser("33", "Duda"));
		invite.findViewById(R.id.invite_friends_btn).performClick();
		await("the friend picker", () -> shadowOf(invite).peekNextStartedActivityForResult() != null);
		PickFriendsActivity pick = share(0, PickFriendsActivity.class).get();
		Fragment picker = pick.getSupportFragmentManager().findFragmentById(R.id.friend_picker_fragment);
		ViewGroup layout = (ViewGroup) picker.getView();
		// Goes down through each first child until a level whose first child is a Button; at that
		// level the button is child 0 and the friend list is child 1.
		while (!(layout.getChildAt(0) instanceof Button)) {
			layout = (ViewGroup) layout.getChildAt(0);
		}
		((ListView) layout.getChildAt(1)).setItemChecked(0, true);
		((ListView) layout.getChildAt(1)).setItemChecked(2, true);
		layout.getChildAt(0).performClick();
		assertEquals(Activity.RESULT_OK, finish(pick));
		// The invite is sent in the background, so this waits until the outcome dialog appears.
		await("the invite to be sent", () -> dialog() != null);
		Bundle request = WebDialog.sRequests.get(0);
		// Checking items 0 and 2 picks "11" and "33", joined with ", " in the request's "to"
		// field.
		assertEquals(Arrays.asList("11, 33", app.getString(R.string.facebook_message)),
				Arrays.asList(request.getString("to"), request.getString("message")));
		assertEquals(app.getString(R.string.invite_sent_successfully), dialog());
	}

	@Test
	public void tweetGoesThroughOAuthAndReachesTwitter() throws Exception {
		assertEquals(TwitterConnector.PUBLISHING_DONE, tweet(started(R.id.share_twitter_btn, TwitterActivity.class)));
		// The server holds exactly one status, the app's Twitter message.
		assertEquals(Collections.singletonList(app.getString(R.string.twitter_message)), SERVER.statuses());
		assertEquals(app.getString(R.string.share_successfully_message), dialog());
	}

	/** With its own dialogs, TwitterActivity waits for OK on the outcome; Twitter refuses an empty status, so none is kept. */
	@Test
	public void tweetWithItsOwnDialogsReturnsToTheInviteScreen() throws Exception {
		assertEquals(TwitterConnector.PUBLISHING_ERROR, tweet(started(R.id.share_twitter_btn, TwitterActivity.class)
				.putExtra(TwitterActivity.INFO_IS_SHOW_DIALOGS, true).putExtra(TwitterActivity.INFO_MESSAGE, "")));
	}

	@Test
	public void tweetWithoutAConsumerKeyEndsAsAnError() throws Exception {
		Intent intent = started(R.id.share_twitter_btn, TwitterActivity.class);
		// Without a consumer key the Twitter screen ends with PUBLISHING_ERROR before any
		// authorization page.
		intent.removeExtra(TwitterActivity.INFO_CONSUMER_KEY);
		assertEquals(TwitterConnector.PUBLISHING_ERROR, finish(Robolectric.buildActivity(TwitterActivity.class, intent).setup().get()));
	}

	@Test
	public void twitterWithoutATokenClaimsNothing() {
		TwitterConnector twitter = TwitterConnector.getInstance();
		// With no token kept, no permission is claimed and a direct message doesn't end as
		// PUBLISHING_DONE.
		assertFalse(twitter.getPublishingPermission());
		assertNotEquals(TwitterConnector.PUBLISHING_DONE, twitter.sendDirectMessage("Hi", 22));
	}

	@Test
	public void refusedTweetsShowTheAppsDialog() throws Exception {
		// The first tweet keeps the token, so the next share skips OAuth and is refused as a
		// duplicate.
		tweet(started(R.id.share_twitter_btn, TwitterActivity.class));
		// The token is kept: the same status again is refused by Twitter as a duplicate.
		assertEquals(TwitterConnector.PUBLISHING_PREVIOUSLY_DONE, finish(share(R.id.share_twitter_btn, TwitterActivity.class).get()));
		assertEquals(app.getString(R.string.already_publish_twitter), dialog());
		// A kept token that Twitter no longer accepts.
		app.getSharedPreferences("social_media_preferences", 0).edit().putString("twitter_access_token", "revoked")
				.commit();
		assertEquals(TwitterConnector.PUBLISHING_ERROR, finish(share(R.id.share_twitter_btn, TwitterActivity.class).get()));
		assertEquals(app.getString(R.string.could_not_publish), dialog());
		// Neither refused share added a status; only the first tweet's is kept.
		assertEquals(1, SERVER.statuses().size());
	}

	@Test
	public void shareByEmailOpensTheChooser() {
		// The chooser wraps an ACTION_SEND email with the app name as subject and the email
		// message as text.
		invite.findViewById(R.id.share_email_btn).performClick();
		Intent chooser = shadowOf(invite).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Arrays.asList(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "message/rfc822",
				app.getString(R.string.app_name), app.getString(R.string.email_message)),
				Arrays.asList(chooser.getAction(), send.getAction(), send.getType(),
						send.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString(), send.getStringExtra(Intent.EXTRA_TEXT)));
	}

	@Test
	public void rateOpensTheStorePage() {
		invite.findViewById(R.id.rating_btn).performClick();
		Intent view = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(app.getString(R.string.app_url_market)), view.getData());
	}

	/**
	 * Shares on Twitter without a kept token: the authorization page is fetched as a browser would,
	 * the callback comes back to TwitterActivity (which, with its dialogs, waits for OK), and the
	 * first instance returns the result.
	 */
	private int tweet(Intent start) throws Exception {
		ActivityController<TwitterActivity> first = Robolectric.buildActivity(TwitterActivity.class, start).setup();
		// The first instance opens the authorization page with an ACTION_VIEW intent; this waits
		// until it has started it.
		await("the authorization page", () -> Intent.ACTION_VIEW.equals(shadowOf(first.get()).peekNextStartedActivity().getAction()));
		Uri page = shadowOf(first.get()).getNextStartedActivity().getData();
		// Pausing and stopping it matches leaving the app for a browser.
		first.pause().stop();
		InputStream in = new URL(page.toString()).openStream();
		// The page is read to the end and its content is not used.
		while (in.read() >= 0) {
		}
		in.close();
		String token = page.getQueryParameter("oauth_token");
		Intent callback = new Intent(Intent.ACTION_VIEW,
				Uri.parse("pics4date-oauth://callback?oauth_token=" + token + "&oauth_verifier=" + SERVER.verifier(token)));
		// The class is resolved from the manifest for the callback URI, so the intent goes to
		// whichever activity handles that scheme.
		callback.setClassName(app, app.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		TwitterActivity second = Robolectric.buildActivity(TwitterActivity.class, callback).setup().get();
		// When the extra is absent the default is true, so the outcome dialog is awaited then as
		// well.
		if (start.getBooleanExtra(TwitterActivity.INFO_IS_SHOW_DIALOGS, true)) {
			await("the outcome dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		await("the tweet", () -> second.isFinishing());
		// Bringing the first instance back to the front, as on return from the browser, lets it
		// return the outcome that finish() reads.
		first.restart().resume();
		return finish(first.get());
	}

	/** Clicks the button (0: none) and starts the screen that the invite screen started for result. */
	private <T extends Activity> ActivityController<T> share(int button, Class<T> type) {
		return Robolectric.buildActivity(type, started(button, type)).setup();
	}

	/** Clicks the button (0: none) and returns a copy of the intent that the invite screen started for result. */
	private Intent started(int button, Class<? extends Activity> type) {
		// Button 0 clicks nothing and reads the start already made, as after the friend-picker
		// click in pickedFriendsGetTheInvite.
		if (button != 0) {
			invite.findViewById(button).performClick();
		}
		// Peeking doesn't consume the recorded start, so repeated calls see the same intent until
		// the screen starts another; the copy lets callers add or remove extras without changing
		// the recorded intent.
		Intent intent = shadowOf(invite).peekNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return new Intent(intent);
	}

	/** Waits for the screen to finish and hands its result to the invite screen; returns the code. */
	private int finish(Activity screen) throws Exception {
		await(screen.getClass().getSimpleName() + " to finish", () -> screen.isFinishing());
		int code = shadowOf(screen).getResultCode();
		// The finished screen's own intent is passed back as the request, so the invite screen
		// handles the result as its own.
		shadowOf(invite).receiveResult(screen.getIntent(), code, shadowOf(screen).getResultIntent());
		// Idling runs the invite screen's handling, so any dialog it shows is added before
		// dialog() looks.
		shadowOf(Looper.getMainLooper()).idle();
		return code;
	}

	/** The message of the invite screen's dialog, or null. */
	private String dialog() {
		DialogFragment dialog = (DialogFragment) invite.getSupportFragmentManager().findFragmentByTag("dialog");
		// Returns null when no dialog fragment is shown, which lets await poll for it.
		return dialog == null ? null : ((TextView) dialog.getDialog().findViewById(R.id.message)).getText().toString();
	}
}
