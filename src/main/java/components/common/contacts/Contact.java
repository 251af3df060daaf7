package components.common.contacts;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;

import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Base of all contacts (client, customer, locations, recipients): name lines, address and communication data.
 */
public class Contact
{
	public String contactId;
	public String contactNo = "";
	/** a ContactTypes value */
	public int contactType = ContactTypes.Other.getValue();
	public String company = "";
	public String name2 = "";
	public String name3 = "";
	public String firstName = "";
	public String lastName = "";
	public String street = "";
	public String zip = "";
	public String city = "";
	public String country = "";
	public String phone = "";
	public String fax = "";
	public String mail = "";
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	/**
	 * Null and whitespace-only strings both count as unset.
	 */
	private static boolean isSet(String s)
	{
		return s != null && !s.trim().isEmpty();
	}

	/** @return the company, or first and last name for a person */
	public String fqName()
	{
		// A set company always wins over the person's name.
		if (isSet(company)) return company.trim();
		// Null name parts count as empty, and the trim removes the lone space. For example, first
		// name "" and last name "Miller" give "Miller", and both empty give "".
		return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
	}

	/** @return the name with the second name line */
	public String fqName2()
	{
		// For example, company "Acme" with name2 "Sales" gives "Acme, Sales".
		return isSet(name2) ? fqName() + ", " + name2.trim() : fqName();
	}

	/** @return the name with the second and third name line */
	public String fqName3()
	{
		return isSet(name3) ? fqName2() + ", " + name3.trim() : fqName2();
	}

	/** @return the first address line: the street */
	public String getAddressPart1()
	{
		return street == null ? "" : street.trim();
	}

	/** @return the second address line: zip code and city (and country if set) */
	public String getAddressPart2()
	{
		// For example, zip "123", city "Town" and country "X" give "123 Town, X". Without zip and
		// city the country follows a leading ", ".
		String line = ((zip == null ? "" : zip) + " " + (city == null ? "" : city)).trim();
		return isSet(country) ? line + ", " + country.trim() : line;
	}

	public void updateTimestamp()
	{
		// Uses the local wall clock.
		recordTimestamp = new Timestamp(System.currentTimeMillis());
	}

	/** sets the record timestamp to the given one if that is later */
	public void updateMaxTimestamp(Timestamp timestamp)
	{
		// A null timestamp is ignored, and an equal one does not replace the current one.
		if (timestamp != null && (recordTimestamp == null || timestamp.after(recordTimestamp))) recordTimestamp = timestamp;
	}

	/**
	 * Merges this contact, received from the server, with the local one: fields changed locally and not on the
	 * server keep the local value.
	 * @return true if a local value was kept
	 */
	public boolean syncPropertyChanges(Contact local, ObjectChangesList localChanges, ObjectChangesList remoteChanges)
			throws IllegalAccessException
	{
		// Field values are compared over the mapper's field list, and reflective access can fail
		// with IllegalAccessException.
		return ObjectChangesList.keepLocalChanges(this, local, StoreMapper.getFields(getClass()).values(), localChanges,
				remoteChanges);
	}
}
