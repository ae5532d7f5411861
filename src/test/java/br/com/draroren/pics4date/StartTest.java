package br.com.draroren.pics4date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import br.com.draroren.pics4date.activity.GalleryFragmentActivity;
import br.com.draroren.pics4date.activity.RegistrationActivity;
import br.com.draroren.pics4date.model.Owner;
import br.com.draroren.pics4date.model.User;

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
}
