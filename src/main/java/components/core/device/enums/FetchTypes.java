package components.core.device.enums;

/**
 * Whether a group fetches extra counters, or follows the system setting.
 */
public enum FetchTypes
{
	/**
	 * systemDefault is declared first but has value 2; use getValue, not the ordinal.
	 */
	systemDefault(2),
	no(0),
	yes(1);

	private final int value;

	FetchTypes(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
