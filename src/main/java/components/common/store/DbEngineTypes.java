package components.common.store;

/**
 * Database engines a data store can use.
 */
public enum DbEngineTypes
{
	/**
	 * DataStoreConfig.dbEngineType stores these numbers, so renumbering changes how stored configs
	 * are read.
	 */
	HSQLEmbedded(0, "HSQLDB (embedded)"),
	H2Embedded(1, "H2 (embedded)"),
	MySql(2, "MySQL"),
	MsSql(3, "Microsoft SQL Server");

	private final int value;
	private final String displayValue;

	DbEngineTypes(int value, String displayValue)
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
	public static DbEngineTypes get(int value)
	{
		for (DbEngineTypes e : values())
			if (e.value == value)
				return e;
		return null;
	}
}
