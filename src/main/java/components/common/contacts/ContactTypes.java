package components.common.contacts;

/**
 * Kinds of contacts; Manager, Supplier and Other are the recipient kinds.
 */
public enum ContactTypes
{
	/**
	 * Contact.contactType holds these numbers, so they must not change.
	 */
	Client(1, "Client"),
	Customer(2, "Customer"),
	Location(3, "Location"),
	Manager(4, "Manager"),
	Supplier(5, "Supplier"),
	Other(6, "Other");

	private final int value;
	private final String displayValue;

	ContactTypes(int value, String displayValue)
	{
		this.value = value;
		this.displayValue = displayValue;
	}

	public int getValue()
	{
		return value;
	}

	public String getDisplayValue()
	{
		return displayValue;
	}

	/** The entry with the given value, null when none. */
	public static ContactTypes get(int value)
	{
		// Unknown numbers give null, so callers must check.
		for (ContactTypes e : values())
			if (e.value == value)
				return e;
		return null;
	}

	/** The kinds a recipient may have. */
	public static ContactTypes[] publicValues()
	{
		// A new array is built on each call, so callers may change it.
		return new ContactTypes[] { Manager, Supplier, Other };
	}
}
