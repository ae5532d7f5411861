/*
 * Checks the ad flow end to end against the replacement server. An ad running on the server is
 * fetched into the stored ad text and its zip is downloaded. On a later start the ad is shown once
 * in a web view, and it is not shown again soon after. Ended or future ads store nothing, and an
 * expired stored ad has its files deleted and the next ad fetched. The remaining tests cover the
 * helpers under that flow: a bodiless PUT reply, zip unpacking and saving a stream to a file. Each
 * phase of a test calls restart, so it runs as a new app process over the same stored data.
 */
package br.com.draroren.pics4date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import br.com.draroren.pics4date.activity.AdsActivity;
import br.com.draroren.pics4date.activity.GalleryFragmentActivity;
import br.com.draroren.pics4date.activity.RegistrationActivity;
import br.com.draroren.pics4date.model.Advertisement;
import br.com.draroren.pics4date.model.Facade;
import br.com.draroren.pics4date.model.User;
import br.com.draroren.pics4date.util.SharedPreferencesUtil;

import com.draroren.corelibrary.util.FileUtil;
import com.draroren.corelibrary.util.WebServiceUtil;
import com.draroren.corelibrary.util.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class AdsTest extends AppTest {

	/**
	 * One day in milliseconds, used for ad start and end dates.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@Test
	public void serverAdIsDownloadedShownOnceAndNotAgainBeforeItsFrequency() throws Exception {
		addRunningAd("<h1>Pics on sale</h1>");
		launch(RegistrationActivity.class);
		createOwner("Ana", User.Sex.FEMALE, User.Interest.MEN);
		restart();
		launch(GalleryFragmentActivity.class);
		final SharedPreferencesUtil prefs = SharedPreferencesUtil.getIntance(app);
		// The download runs off the main thread, so the stored text is read again on every round
		// until it names a local file.
		await("the ad zip", () -> prefs.getAdsInfo() != null && new Advertisement(prefs.getAdsInfo()).getLocalFilePath() != null);
		assertTrue(new File(new Advertisement(prefs.getAdsInfo()).getLocalFilePath()).length() > 0);

		// The second start finds the downloaded ad, and the gallery opens the ad screen.
		restart();
		GalleryFragmentActivity gallery = launch(GalleryFragmentActivity.class);
		AdsActivity ads = follow(gallery, AdsActivity.class);
		WebView web = (WebView) ads.findViewById(R.id.ads_webview);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Pics on sale</h1>"));
		// Robolectric's WebView reports no progress: give the page's final 100 as the WebView would.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.VISIBLE, ads.findViewById(R.id.ads_layout).getVisibility());
		ads.findViewById(R.id.ads_close).performClick();
		await("the ad to close", () -> ads.isFinishing());
		// Closing the ad stores the date it was shown.
		assertNotNull(new Advertisement(prefs.getAdsInfo()).getLastShowDate());

		restart();
		// Right after a showing, the third start opens no ad screen.
		assertNoAdScreen(launch(GalleryFragmentActivity.class));
	}

	/** The server has an ended ad and one yet to start: nothing is stored and no ad screen opens. */
	@Test
	public void noRunningAdShowsNothing() throws Exception {
		long now = System.currentTimeMillis();
		SERVER.addAd("7", new Date(now - 3 * DAY), new Date(now - DAY), 1, "<h1>Ended</h1>");
		SERVER.addAd("8", new Date(now + DAY), new Date(now + 3 * DAY), 1, "<h1>Soon</h1>");
		launch(RegistrationActivity.class);
		createOwner("Ana", User.Sex.FEMALE, User.Interest.MEN);
		// The fetch is called directly. With nothing running on the server, it leaves the stored
		// ad null.
		assertEquals(1, Facade.getInstance().getNextAds());
		assertNull(SharedPreferencesUtil.getIntance(app).getAdsInfo());
		restart();
		assertNoAdScreen(launch(GalleryFragmentActivity.class));
	}

	/** While no ad runs the server answers 204, which has no body. */
	@Test
	public void replyWithoutABodyGivesNull() throws Exception {
		long now = System.currentTimeMillis();
		SERVER.addAd("7", new Date(now - 3 * DAY), new Date(now - DAY), 1, "<h1>Ended</h1>");
		launch(RegistrationActivity.class);
		String id = createOwner("Ana", User.Sex.FEMALE, User.Interest.MEN).getId();
		// The next-ad endpoint is called for this owner while no ad runs. The null result shows
		// that the util turns a reply with no body into null.
		assertNull(WebServiceUtil.requestMethodPut(URI.create("http://127.0.0.1:" + SERVER.getPort() + "/v1/ads/next/" + id)));
	}

	@Test
	public void unpackingLeavesTheZipClosedAndFailsWhenItsFolderCannotBeMade() throws Exception {
		File zip = new File(app.getCacheDir(), "ad.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("index.html"));
		out.write("<h1>Ad</h1>".getBytes());
		out.close();
		assertTrue(ZipUtil.decompress(zip, new File(app.getCacheDir(), "ad")));
		// Unpacking leaves no descriptor of the zip open.
		assertEquals(0, opened(zip));
		File file = new File(app.getCacheDir(), "file");
		assertTrue(file.createNewFile());
		// The target's parent is a plain file, so the target folder cannot be made and unpacking
		// reports false.
		assertFalse(ZipUtil.decompress(zip, new File(file, "ad")));
	}

	/** How many of this process's open files are the given one (Linux). */
	private static int opened(File file) throws IOException {
		int count = 0;
		// Each entry is a link to one open file, and resolving it gives that file's path.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			count += fd.getCanonicalPath().equals(file.getCanonicalPath()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void aStreamIsSavedWholeAndAClosedOneGivesNull() throws Exception {
		File saved = new File(app.getCacheDir(), "saved.txt");
		// A sequence of two streams hands over at most one part per read, so the whole text
		// arrives only if the copy reads to the end.
		assertEquals(saved.getPath(), FileUtil.saveFileToExternalMedia(saved, new SequenceInputStream(
				new ByteArrayInputStream("first part, ".getBytes()), new ByteArrayInputStream("second part".getBytes()))));
		assertEquals("first part, second part", new String(Files.readAllBytes(saved.toPath())));
		FileInputStream closed = new FileInputStream(saved);
		closed.close();
		// Reading a closed stream fails, and the save then gives null instead of a path.
		assertNull(FileUtil.saveFileToExternalMedia(new File(app.getCacheDir(), "copy.txt"), closed));
	}

	@Test
	public void expiredAdIsDeletedAndTheNextOneFetched() throws Exception {
		addRunningAd("<h1>Next</h1>");
		launch(RegistrationActivity.class);
		createOwner("Ana", User.Sex.FEMALE, User.Interest.MEN);
		// The unpacked folder sits beside the zip, under the zip's name without .zip.
		File unpacked = new File(app.getExternalCacheDir(), "old");
		File zip = new File(app.getExternalCacheDir(), "old.zip");
		assertTrue(unpacked.mkdirs() && zip.createNewFile());
		Advertisement old = new Advertisement();
		old.setId("old");
		old.setStartDate(new Date(System.currentTimeMillis() - 3 * DAY));
		old.setEndDate(new Date(System.currentTimeMillis() - DAY));
		old.setLocalFilePath(zip.getPath());
		final SharedPreferencesUtil prefs = SharedPreferencesUtil.getIntance(app);
		prefs.setAdsInfo(old.getJson());
		restart();
		launch(GalleryFragmentActivity.class);
		// By the time the gallery is up, both files of the expired ad are gone.
		assertFalse(unpacked.exists() || zip.exists());
		await("the next ad", () -> prefs.getAdsInfo() != null && new Advertisement(prefs.getAdsInfo()).getLocalFilePath() != null);
		assertEquals("7", new Advertisement(prefs.getAdsInfo()).getId());

		// An ad that ended before its zip was downloaded has no zip: it is cleared all the same.
		old.setLocalFilePath(null);
		prefs.setAdsInfo(old.getJson());
		restart();
		launch(GalleryFragmentActivity.class);
		await("the next ad again", () -> prefs.getAdsInfo() != null && new Advertisement(prefs.getAdsInfo()).getLocalFilePath() != null);
		// In both cases the expired ad is replaced by the running one, id 7.
		assertEquals("7", new Advertisement(prefs.getAdsInfo()).getId());
	}

	/** Every test's ad has id 7, so each test's own replaces the one an earlier test left on the shared server. */
	private static void addRunningAd(String body) {
		// Started a day ago and ending in a day, so the ad is running whenever the test runs.
		SERVER.addAd("7", new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + DAY), 1, body);
	}

	private static void assertNoAdScreen(GalleryFragmentActivity gallery) {
		// Drains every intent the gallery started, so an ad screen started before or after other
		// screens is still caught.
		for (Intent next; (next = shadowOf(gallery).getNextStartedActivity()) != null;) {
			assertNotEquals(AdsActivity.class.getName(), next.getComponent().getClassName());
		}
	}
}
