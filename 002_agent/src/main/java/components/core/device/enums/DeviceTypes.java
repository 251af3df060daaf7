package components.core.device.enums;

/**
 * Kinds of devices.
 */
public enum DeviceTypes
{
	Unknown(0, "Unknown"),
	NetworkPrinter(1, "Network printer"),
	NetworkDevice(2, "Network device"),
	SCLocalAgent(3, "Local agent printer"),
	SCPushLocalAgent(4, "Push local agent printer");

	private final int value;
	private final String displayValue;

	DeviceTypes(int value, String displayValue)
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
