package components.core.contacts;

import components.common.contacts.Contact;
import components.common.objectchanges.ObjectChangesList;

import java.sql.Timestamp;

/**
 * A contact with user logins, synced and exported as one record: the agent's client and its customer.
 */
public abstract class LoginContact extends Contact
{
	/**
	 * A public field, so the field-only JSON mapper exports and imports the logins together with
	 * the contact.
	 */
	public UserLoginList logins = new UserLoginList();

	/** @return true when the record must be sent to the server */
	public boolean needsSync(boolean forced, ObjectChangesList changes, Timestamp lastSync)
	{
		// Uses the same rule as records kept in a SyncList.
		return SyncList.needsSync(contactId, recordTimestamp, forced, changes, lastSync);
	}

	/** exports the record with its logins to path */
	public void save(String path) throws Exception
	{
		JsonFile.save(this, path);
	}

	/** imports the record exported to path; @return false if there is none */
	public boolean load(String path) throws Exception
	{
		return JsonFile.load(this, path);
	}
}
