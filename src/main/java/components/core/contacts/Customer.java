package components.core.contacts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.common.contacts.ContactTypes;
import components.common.mapper.StoreMapper;

/**
 * The customer whose printers the agent tracks, with the customer's user logins.
 */
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer extends LoginContact
{
	/**
	 * Empty rather than null by default.
	 */
	public String name1 = "";

	public Customer()
	{
		// The constructor fixes the contact type as customer.
		contactType = ContactTypes.Customer.getValue();
	}
}
