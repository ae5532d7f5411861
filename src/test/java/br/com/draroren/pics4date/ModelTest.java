/*
 * Checks model rules the screens depend on, each test on its own: Message equality, Owner equality
 * with missing pictures, a batch read through UserDAO, the ChatListAdapter positions, an idle
 * DownloadManager, and ImageUtil's Base64 output. The helpers always use sender "a1" and addressee
 * "b2" for messages and a birth date of 0 for owners and contacts. Picture files come from
 * picture() in AppTest, which is used here only for the file it writes.
 */
package br.com.draroren.pics4date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.util.Base64;

import br.com.draroren.pics4date.adapter.ChatListAdapter;
import br.com.draroren.pics4date.dao.UserDAO;
import br.com.draroren.pics4date.manager.DownloadManager;
import br.com.draroren.pics4date.model.Contact;
import br.com.draroren.pics4date.model.Message;
import br.com.draroren.pics4date.model.Owner;
import br.com.draroren.pics4date.model.Picture;
import br.com.draroren.pics4date.model.User;
import br.com.draroren.pics4date.util.ImageUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** The model's rules that the screens rest on: equality, the stored users, the chat list and the picture encoding. */
public class ModelTest extends AppTest {

	@Test
	public void equalMessagesCountOnceAndAUserMissingAPictureIsUnequal() throws Exception {
		Date date = new Date();
		// The two dates are distinct objects with the same time, so the set keeps one entry only
		// if Message's equals and hashCode both compare by value.
		assertEquals(1, new HashSet<Message>(Arrays.asList(message("Oi", date), message("Oi", new Date(date.getTime())))).size());

		Owner full = owner(Picture.Type.values());
		Owner lacking = owner(Picture.Type.FACE, Picture.Type.BUST);
		for (Picture.Type type : new Picture.Type[] { Picture.Type.FACE, Picture.Type.BUST }) {
			// Both owners now point at the same files for FACE and BUST, so they differ only in
			// the picture types that lacking never got.
			lacking.getPicture(type).setLocalFilePath(full.getPicture(type).getLocalFilePath());
		}
		assertFalse(full.equals(lacking));
	}

	@Test
	public void usersReadTogetherGetTheirOwnRows() {
		UserDAO dao = new UserDAO(app);
		assertTrue(dao.create(contact("a1", "Ana")) && dao.create(contact("b2", "Bia")));
		// The ids are given in the opposite order to creation and the names are null, so read()
		// must fill each object by its id, not by row order.
		List<Contact> users = Arrays.asList(contact("b2", null), contact("a1", null));
		assertTrue(dao.read(users));
		assertEquals("Bia", users.get(0).getName());
		assertEquals("Ana", users.get(1).getName());
	}

	@Test
	public void chatListShowsTheGrownListItWasGivenAndNoDownloadIsCurrentWhenIdle() {
		List<Message> messages = new ArrayList<Message>(Arrays.asList(message("Oi", new Date())));
		ChatListAdapter adapter = new ChatListAdapter(app, messages);
		messages.add(message("Tudo bem?", new Date()));
		adapter.update(messages);
		// Two messages give a count of 3, and the second message is at position 2, so each message
		// sits one position after its index in the list.
		assertEquals(3, adapter.getCount());
		assertEquals("Tudo bem?", adapter.getItem(2).getMessage());

		assertNull(DownloadManager.getInstance().getCurrentDownload());
	}

	@Test
	public void imageFileIsEncodedAsBase64() throws Exception {
		String file = picture(Picture.Type.FACE, Color.RED).getLocalFilePath();
		// Decoding with Base64.URL_SAFE must give back the file's bytes exactly, so getAsBase64
		// has to use an alphabet that this flag accepts.
		assertArrayEquals(Files.readAllBytes(Paths.get(file)), Base64.decode(ImageUtil.getAsBase64(file), Base64.URL_SAFE));
	}

	private static Message message(String text, Date date) {
		return new Message.Builder().senderId("a1").addresseeId("b2").message(text).date(date).build();
	}

	private Owner owner(Picture.Type... types) throws Exception {
		Owner owner = new Owner();
		owner.setId("a1");
		owner.setName("Ana");
		owner.setBirthDate(0L);
		owner.setInterest(User.Interest.MEN);
		for (Picture.Type type : types) {
			owner.setPicture(picture(type, Color.RED));
		}
		return owner;
	}

	private static Contact contact(String id, String name) {
		Contact contact = new Contact();
		contact.setId(id);
		contact.setName(name);
		contact.setBirthDate(0L);
		return contact;
	}
}
