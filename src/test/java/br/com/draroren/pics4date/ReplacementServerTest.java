/*
 * Tests the replacement server on its own. JUnit builds a new instance for each test, so each test
 * gets a fresh server, and @After stops it. Users and answers are created through the server's
 * Java methods. The results are read over HTTP through get(), which returns an empty string for
 * 204 and fails on any code other than 200.
 */
package br.com.draroren.pics4date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import server.ReplacementServer;

/** The replacement server's rules that the gallery and its matches rest on, on a server of its own, over HTTP. */
public class ReplacementServerTest {

	private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 };

	/**
	 * Port 0 is passed here, and the tests read the actual port back through getPort().
	 */
	private final ReplacementServer server = ReplacementServer.start(0);

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void matchOnlyAfterTwoYesToldToBoth() throws Exception {
		String ana = server.createUser("Ana", "1990-04-12", 'F', 'M', JPEG);
		String caio = server.createUser("Caio", "1988-01-05", 'M', 'F', JPEG);
		assertTrue(server.answer(ana, caio, "Y"));
		// "N" does not make a match. The text answer that follows counts as a yes and is also kept
		// as a message from Caio to Ana.
		assertTrue(server.answer(caio, ana, "N"));
		assertFalse(server.isMatch(ana, caio));
		assertTrue(server.answer(caio, ana, "Hi Ana"));
		assertTrue(server.isMatch(ana, caio));
		assertEquals(Arrays.asList("Hi Ana"), server.messages(caio, ana));
		// After the match, each user's listening response lists the other user under matches.
		assertTrue(get("/v1/listening/3pics/" + ana).contains("\"matches\":[{\"profileid\":\"" + caio + "\""));
		assertTrue(get("/v1/listening/3pics/" + caio).contains("\"matches\":[{\"profileid\":\"" + ana + "\""));
	}

	@Test
	public void galleryOffersFittingUsersNotAnsweredNorBlocked() throws Exception {
		String me = server.createUser("Caio", "1988-01-05", 'M', 'F', JPEG);
		server.createUser("Davi", "1994-11-21", 'M', 'B', JPEG);
		String ana = server.createUser("Ana", "1990-04-12", 'F', 'M', JPEG);
		String bia = server.createUser("Bia", "1992-09-30", 'F', 'B', JPEG);
		String eva = server.createUser("Eva", "1991-02-03", 'F', 'M', JPEG);
		// Caio is a man seeking women, so Davi is never offered. Ana, Bia and Eva come in the
		// order they were created.
		assertEquals(ana, next(me));
		server.answer(me, ana, "N");
		assertEquals(bia, next(me));
		// Bia blocking Caio hides her from him. Later Caio blocking Eva hides Eva, so a block
		// works whichever side sets it, and unblocking Bia offers her again.
		server.block(bia, me, true);
		assertEquals(eva, next(me));
		server.block(me, eva, true);
		assertNull(next(me));
		server.block(bia, me, false);
		assertEquals(bia, next(me));
	}

	/** The profileid of the next gallery candidate, or null for 204. */
	private String next(String wsid) throws Exception {
		Matcher id = Pattern.compile("\"profileid\":\"(\\w+)\"").matcher(get("/v1/gallery/next/" + wsid));
		// A 204 reaches here as an empty body, which has no profileid, so the method returns null.
		return id.find() ? id.group(1) : null;
	}

	private String get(String path) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
		if (http.getResponseCode() == 204) {
			return "";
		}
		assertEquals(200, http.getResponseCode());
		// The delimiter "\\A" makes the whole stream a single token.
		Scanner body = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A");
		return body.hasNext() ? body.next() : "";
	}
}
