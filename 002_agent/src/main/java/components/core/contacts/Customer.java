package components.core.contacts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.common.contacts.Contact;
import components.common.contacts.ContactTypes;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;

import java.sql.Timestamp;

/**
 * The customer whose printers the agent tracks, with the customer's user logins.
 */
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer extends Contact
{
	public String name1 = "";
	public UserLoginList logins = new UserLoginList();

	public Customer()
	{
		contactType = ContactTypes.Customer.getValue();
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
