package components.core.device.alerts;

/**
 * What is done with an alert of a code.
 */
public enum AlertHandlingMethods
{
	/**
	 * These numbers are stored as handlingMethod in saved sets; renumbering changes what existing
	 * sets mean.
	 */
	ignore(0, "Ignore"), notify(1, "Notify"), ticket(2, "Notify and create ticket");

	private final int value;
	private final String displayValue;

	AlertHandlingMethods(int value, String displayValue)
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
