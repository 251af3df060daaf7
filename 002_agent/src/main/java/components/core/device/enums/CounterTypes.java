package components.core.device.enums;

/**
 * Kinds of stored print counters: read from the device or built by clearings.
 */
public enum CounterTypes
{
	ReadOut(0, "Read out"),
	PeriodStart(1, "Period start"),
	PeriodEnd(2, "Period end"),
	PeriodSum(3, "Period sum"),
	ContingentStart(4, "Contingent start"),
	ContingentEnd(5, "Contingent end"),
	ContingentSum(6, "Contingent sum");

	private final int value;
	private final String displayValue;

	CounterTypes(int value, String displayValue)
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
