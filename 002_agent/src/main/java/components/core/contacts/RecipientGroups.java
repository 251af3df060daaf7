package components.core.contacts;

/**
 * Recipient group choices besides the defined groups.
 */
public enum RecipientGroups
{
	suppliersManagers(-2, "Suppliers and managers");

	private final int value;
	private final String displayValue;

	RecipientGroups(int value, String displayValue)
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
