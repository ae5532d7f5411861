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

import com.draroren.corelibrary.billing.Base64;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void emptyStoreRoutesToRegistrationAndStoredOwnerToGallery() throws Exception {
		assertNotNull(launch(RegistrationActivity.class).findViewById(R.id.register_save));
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
		prefs.setAdsInfo(null);
		assertNull(prefs.getAdsInfo());
		prefs.clear();
		assertTrue(prefs.isFirstTime());
		assertEquals(0, prefs.getCountUpdate());
	}

	@Test
	public void chatTextSurvivesBase64ThroughTheParserAndBadBase64DropsTheMessage() {
		String json = "{\"senderid\":\"u1\",\"addresseeid\":\"u2\",\"datetime\":\"2026-01-02T03:04:05\",\"message\":\"%s\"}";
		String text = "Ol\u00e1, tudo bem? \u2713";
		assertEquals(text, DrarorenParser.getMessageFromJson(String.format(json, Base64.encode(text.getBytes()))).getMessage());
		assertNull(DrarorenParser.getMessageFromJson(String.format(json, "not*base64")));
		assertFalse(Base64.encode(new byte[200]).contains("\n"));
	}
}
