/*
 * Three automatic backup intervals, each pairing a numeric code with display text.
 */
package components.common.backup;

/**
 * Intervals of the automatic backup.
 */
public enum BackupIntervalEnum
{
	daily(1, "Daily"),
	weekly(2, "Weekly"),
	monthly(3, "Monthly");

	private final int value;
	private final String displayValue;

	BackupIntervalEnum(int value, String displayValue)
	{
		this.value = value;
		this.displayValue = displayValue;
	}

	/**
	 * JSONResult's enum serializer finds this getter by name; if it were renamed, daily would be
	 * written as ordinal 0 instead of 1.
	 */
	public int getValue()
	{
		return value;
	}

	public String getDisplayValue()
	{
		return displayValue;
	}
}
