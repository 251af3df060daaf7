package components.core.device.enums;

/**
 * What a toner threshold value is used for.
 */
public enum ThresholdTypes
{
	supplyOrder(1),
	supplyOrderPack(2),
	changeRequest(3);

	private final int value;

	ThresholdTypes(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/** The entry with the given value, supplyOrder when unknown. */
	public static ThresholdTypes get(int value)
	{
		for (ThresholdTypes e : values())
			if (e.value == value)
				return e;
		// Unknown values fall back to supplyOrder.
		return supplyOrder;
	}
}
