package components.core.device.enums;

/**
 * Whether a group fetches extra counters, or follows the system setting.
 */
public enum FetchTypes
{
	systemDefault(2, "System default"),
	no(0, "No"),
	yes(1, "Yes");

	private final int value;
	private final String displayValue;

	FetchTypes(int value, String displayValue)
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
