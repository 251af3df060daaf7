package components.common.objects;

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
}
