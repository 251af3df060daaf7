package components.common.objects;

import java.util.Objects;

/**
 * A value with the text shown for it, e.g. an entry of a combo box.
 */
public class StringValue
{
	public String value;
	public String displayValue;

	public StringValue()
	{
	}

	/** a value shown as itself */
	public StringValue(String value)
	{
		this(value, value);
	}

	public StringValue(String value, String displayValue)
	{
		this.value = value;
		this.displayValue = displayValue;
	}

	/** equal when value and shown text are equal (lists of choices hold each once) */
	@Override
	public boolean equals(Object other)
	{
		// Value and shown text must both match, so one value with two texts gives two distinct
		// entries.
		return other instanceof StringValue && Objects.equals(value, ((StringValue) other).value)
				&& Objects.equals(displayValue, ((StringValue) other).displayValue);
	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, so hash sets and maps agree with it.
		return Objects.hash(value, displayValue);
	}
}
