/*
 * Checks how recipients are grouped and picked for supply orders. A recipient list and a client
 * with one login are saved to a temporary directory. Both are loaded into fresh objects, and a
 * recipient and a login are found again by their ids and login name.
 */
package components.core.contacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.backend.login.UserLogin;
import components.common.contacts.ContactTypes;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecipientRulesTest
{
	@TempDir
	Path dir;

	private static Recipient recipient(ContactTypes type, String mail)
	{
		Recipient r = new Recipient();
		r.setTypeDefaults(type);
		r.mail = mail;
		return r;
	}

	@Test
	void supplyOrdersGoToSuppliersOnlyAndFlagsOverride()
	{
		RecipientGroup group = new RecipientGroup();
		Recipient supplier = recipient(ContactTypes.Supplier, "s@example.org");
		Recipient manager = recipient(ContactTypes.Manager, "m@example.org");
		group.addRecipient(supplier);
		group.addRecipient(manager);
		// The same manager instance is added twice but counted once, so adding an instance already
		// in the group changes nothing.
		group.addRecipient(manager);

		assertEquals(2, group.getRecipients().size());
		assertEquals(supplier, group.getRecipientsSuppliesOrders().get(0));
		assertEquals(1, group.getRecipientsSuppliesOrders().size());
		// Type flags override the type default: with "1" set, a manager also receives supply
		// orders, which raises the count from 1 to 2.
		manager.setTypeFlags("1");
		assertEquals(2, group.getRecipientsSuppliesOrders().size());
	}

	@Test
	void exportedRecipientsAndLoginsAreImportedAgain() throws Exception
	{
		RecipientList list = new RecipientList();
		list.add(recipient(ContactTypes.Manager, "m@example.org"));
		list.save(dir.toString());
		Client client = new Client();
		UserLogin admin = new UserLogin();
		admin.userLogin = "admin";
		client.logins.add(admin);
		client.save(dir.toString());

		RecipientList imported = new RecipientList();
		assertTrue(imported.load(dir.toString()));
		assertEquals("m@example.org", imported.getById(list.get(0).contactId).mail);
		Client loaded = new Client();
		assertTrue(loaded.load(dir.toString()));
		// The login saved as "admin" is found as "ADMIN", so getByLogin ignores case. The userId
		// held by the saved object matches the loaded one.
		assertEquals(admin.userId, loaded.logins.getByLogin("ADMIN").userId);
	}
}
