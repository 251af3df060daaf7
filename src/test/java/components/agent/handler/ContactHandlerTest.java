/*
 * Checks that a ContactHandler running on a real AgentStore in a temp directory stores an admin
 * login on its first load, and that later loads neither lose nor duplicate it. A dynamic proxy
 * maps the handler's store calls onto the AgentStore, and an anonymous subclass makes each new
 * handler use that proxy.
 */
package components.agent.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import components.agent.store.AgentStore;
import components.common.backend.login.UserLogin;
import components.common.contacts.Contact;
import components.common.store.DataStoreConfig;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.LocationList;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;
import components.core.interfaces.IStoreHandler;

import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContactHandlerTest
{
	/**
	 * Holds the database files and the DDL path of the store.
	 */
	@TempDir
	Path dir;

	/** a store handler doing the contact calls on a real agent store */
	private IStoreHandler storeHandler(AgentStore store)
	{
		// Each listed name calls the store method of the same name, passing null, null, 0, 0 for
		// its extra parameters, and then returns null. Any other method throws
		// UnsupportedOperationException, so an unlisted handler call fails with the method's name.
		return (IStoreHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IStoreHandler.class }, (p, m, a) -> {
			switch (m.getName())
			{
				case "loadClient": store.loadClient((Client) a[0], null, null, 0, 0); break;
				case "loadCustomer": store.loadCustomer((Customer) a[0], null, null, 0, 0); break;
				case "loadLocations": store.loadLocations((LocationList) a[0], null, null, 0, 0); break;
				case "loadRecipients": store.loadRecipients((RecipientList) a[0], null, null, 0, 0); break;
				case "loadRecipientGroups": store.loadRecipientGroups((RecipientGroupList) a[0], null, null, 0, 0); break;
				// Also stores the contact's logins, which is how the admin login reaches the
				// database.
				case "persistContact": store.persistContact((Contact) a[0]); store.persistContactLogins((Contact) a[0]); break;
				case "persistRecipientGroup": store.persistRecipientGroup((RecipientGroup) a[0]); break;
				default: throw new UnsupportedOperationException(m.getName());
			}
			return null;
		});
	}

	/**
	 * A new handler per call, so all its contacts and logins come from the store alone, as after a
	 * restart.
	 */
	private ContactHandler load(IStoreHandler storeHandler, boolean checkContact) throws Exception
	{
		ContactHandler handler = new ContactHandler("agent1")
		{
			@Override protected IStoreHandler store() { return storeHandler; }
		};
		handler.load(checkContact);
		return handler;
	}

	@Test
	void newInstallHasStoredAdminLoginWithReadmePassword() throws Exception
	{
		DataStoreConfig config = new DataStoreConfig();
		config.path = dir.toString();
		config.ddlPath = dir.toString();
		AgentStore store = new AgentStore(config, "agent1");
		store.openConnection();
		try
		{
			IStoreHandler storeHandler = storeHandler(store);
			load(storeHandler, true);
			// With checkContact false, the admin can only come from what the first load stored.
			ContactHandler restarted = load(storeHandler, false);
			UserLogin admin = restarted.getClient().logins.getByLogin("admin");
			assertNotNull(admin, "admin login stored on the new install");
			assertEquals("admin", admin.userPassword);
			assertEquals(ContactHandler.CLIENT_ID, admin.contactId);
			// Looking the login up by client id and user id finds the same login.
			assertEquals(admin.userId, restarted.getLogin(ContactHandler.CLIENT_ID, admin.userId).userId);
			// A third load with checkContact true still finds exactly one login.
			assertEquals(1, load(storeHandler, true).getClient().logins.size(), "a restart adds no second admin");
		}
		finally
		{
			// Shuts the database down before the temp directory is removed.
			store.getDataStore().shutdownDb();
		}
	}
}
