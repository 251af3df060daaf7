package components.core.contacts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import components.common.contacts.Contact;
import components.common.contacts.ContactTypes;
import components.common.mapper.StoreMapper;

/**
 * A location of the customer where devices stand; a device group can be made of it.
 */
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class Location extends Contact
{
	public Location()
	{
		contactType = ContactTypes.Location.getValue();
	}

	/** @return the name for a device group of this location: its name, else city and street */
	public String buildGroupName()
	{
		String name = fqName();
		// When fqName() is empty, city and street are used with null read as "": city "Lyon" and
		// street null give "Lyon"; both null give "".
		return name.isEmpty() ? ((city == null ? "" : city) + " " + (street == null ? "" : street)).trim() : name;
	}
}
