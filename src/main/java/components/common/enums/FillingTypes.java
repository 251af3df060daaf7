package components.common.enums;

/**
 * How a supply level moves while the supply is used.
 */
public enum FillingTypes
{
	/**
	 * Use getValue for the number, not the ordinal.
	 */
	getsUsed(0),
	getsFilled(1);

	private final int value;

	FillingTypes(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
