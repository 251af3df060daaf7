package components.core.contacts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.common.contacts.Contact;
import components.common.contacts.ContactTypes;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;

import java.sql.Timestamp;

/**
 * The agent's client (the dealer running the agent) with its user logins.
 */
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class Client extends Contact
{
	public UserLoginList logins = new UserLoginList();

	public Client()
	{
		contactType = ContactTypes.Client.getValue();
	}

	/** @return true when the record must be sent to the server */
	public boolean needsSync(boolean forced, ObjectChangesList changes, Timestamp lastSync)
	{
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
