package components.core.contacts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.common.contacts.ContactTypes;
import components.common.mapper.StoreMapper;

/**
 * The agent's client (the dealer running the agent) with its user logins.
 */
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class Client extends LoginContact
{
	public Client()
	{
		// The constructor fixes the contact type, so a new instance is stored as the client.
		contactType = ContactTypes.Client.getValue();
	}
}
