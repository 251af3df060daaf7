package components.common.objects;

/**
 * A number with an optional name and the text shown for it, e.g. a count in a statistic or an enum entry.
 */
public class IntValue
{
	public int value;
	public String name;
	public String displayValue;

	public IntValue()
	{
	}

	public IntValue(int value)
	{
		// Without a given text the number is shown as itself, e.g. 42 as "42", and no name is set.
		this(value, null, String.valueOf(value));
	}

	public IntValue(int value, String displayValue)
	{
		// The text serves as the name as well.
		this(value, displayValue, displayValue);
	}

	public IntValue(int value, String name, String displayValue)
	{
		this.value = value;
		this.name = name;
		this.displayValue = displayValue;
	}
}
