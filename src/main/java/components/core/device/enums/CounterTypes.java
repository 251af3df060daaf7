package components.core.device.enums;

/**
 * Kinds of stored print counters: read from the device or built by clearings.
 */
public enum CounterTypes
{
	/**
	 * getValue returns these explicit numbers, not ordinals; keep them when reordering.
	 */
	ReadOut(0),
	PeriodStart(1),
	PeriodEnd(2),
	PeriodSum(3),
	ContingentStart(4),
	ContingentEnd(5),
	ContingentSum(6);

	private final int value;

	CounterTypes(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
