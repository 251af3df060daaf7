package components.core.device.enums;

/**
 * Kinds of counter clearings.
 */
public enum ClearingTypes
{
	counterPeriod(1, "Counter period"),
	contingentPeriod(2, "Contingent period");

	private final int value;
	private final String displayValue;

	ClearingTypes(int value, String displayValue)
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

}
