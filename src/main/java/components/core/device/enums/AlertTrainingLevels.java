package components.core.device.enums;

/**
 * Printer MIB alert training levels (prtAlertTrainingLevel).
 */
public enum AlertTrainingLevels
{
	/**
	 * Declared by importance, not by value: noInterventionRequired has value 7 yet comes first,
	 * since getSortId returns the ordinal.
	 */
	noInterventionRequired(7, "No intervention required"),
	untrained(3, "Untrained"),
	trained(4, "Trained"),
	fieldService(5, "Field service"),
	management(6, "Management"),
	other(1, "Other"),
	unknown(2, "Unknown");

	private final int value;
	private final String displayValue;

	AlertTrainingLevels(int value, String displayValue)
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

	/** The entry with the given value, other when unknown. */
	public static AlertTrainingLevels get(int value)
	{
		for (AlertTrainingLevels e : values())
			if (e.value == value)
				return e;
		// Unknown values map to other(1), not unknown(2).
		return other;
	}

	/** Position in lists shown to the user (most important first). */
	public int getSortId()
	{
		return ordinal();
	}
}
