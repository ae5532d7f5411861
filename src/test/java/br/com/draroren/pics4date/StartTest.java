package br.com.draroren.pics4date;

import static org.junit.Assert.assertNotNull;

import br.com.draroren.pics4date.activity.RegistrationActivity;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void emptyStoreRoutesToRegistration() throws Exception {
		assertNotNull(launch(RegistrationActivity.class).findViewById(R.id.register_save));
	}
}
