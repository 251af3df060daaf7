/*
 * Names how a scan was started, each with an int code (the form ScanSettings.scanMode stores) and
 * display text; the codes jump from 2 to 99.
 */
package components.core.netscan;

/**
 * How a network scan was started.
 */
public enum ScanModes
{
	manual(0, "Manual"),
	auto(1, "Automatic"),
	group(2, "Device group"),
	device(99, "Single device");

	private final int value;
	private final String displayValue;

	ScanModes(int value, String displayValue)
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
