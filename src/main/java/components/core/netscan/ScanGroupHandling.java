package components.core.netscan;

/**
 * What a scan does with a found device that no device group takes.
 */
public enum ScanGroupHandling
{
	/**
	 * The int values, not the names, are what ScanSettings.scanGroupHandling holds, so keep them
	 * stable.
	 */
	addManaged(0, "Add as managed device"),
	addUnmanaged(1, "Add as unmanaged device"),
	ignore(2, "Ignore the device"),
	createManufacturerGroup(3, "Create a group for the manufacturer");

	private final int value;
	private final String displayValue;

	ScanGroupHandling(int value, String displayValue)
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

	/** The entry with the given value, addManaged when unknown. */
	public static ScanGroupHandling get(int value)
	{
		for (ScanGroupHandling e : values())
			if (e.value == value)
				return e;
		// Unknown values such as 7 fall back to addManaged.
		return addManaged;
	}
}
