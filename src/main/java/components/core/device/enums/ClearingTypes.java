/*
 * Names the two clearing kinds by the number stored in a clearing's clearingType field.
 */
package components.core.device.enums;

/**
 * Kinds of counter clearings.
 */
public enum ClearingTypes
{
	counterPeriod(1),
	contingentPeriod(2);

	private final int value;

	ClearingTypes(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
