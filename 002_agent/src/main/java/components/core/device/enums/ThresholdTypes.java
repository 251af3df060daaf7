package components.core.device.enums;

/**
 * What a toner threshold value is used for.
 */
public enum ThresholdTypes
{
	supplyOrder(1, "Supply order"),
	supplyOrderPack(2, "Supply pack order"),
	changeRequest(3, "Change request");

	private final int value;
	private final String displayValue;

	ThresholdTypes(int value, String displayValue)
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

	/** The entry with the given value, supplyOrder when unknown. */
	public static ThresholdTypes get(int value)
	{
		for (ThresholdTypes e : values())
			if (e.value == value)
				return e;
		return supplyOrder;
	}
}
