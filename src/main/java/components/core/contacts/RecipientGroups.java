package components.core.contacts;

/**
 * Recipient group choices besides the defined groups.
 */
public enum RecipientGroups
{
	/**
	 * A choice outside the defined groups; getValue returns -2 for it.
	 */
	suppliersManagers(-2);

	private final int value;

	RecipientGroups(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
