/*
 * Keeps the customer's locations, found, synced and exported by their contactId field.
 */
package components.core.contacts;

/**
 * The customer's locations.
 */
public class LocationList extends SyncList<Location, LocationList>
{
	private static final long serialVersionUID = 1L;

	public LocationList()
	{
		super("contactId");
	}
}
