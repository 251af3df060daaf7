/*
 * Gives each device kind a fixed number, read back with getValue, starting at 0 for Unknown.
 */
package components.core.device.enums;

/**
 * Kinds of devices.
 */
public enum DeviceTypes
{
	Unknown(0),
	NetworkPrinter(1),
	NetworkDevice(2),
	SCLocalAgent(3),
	SCPushLocalAgent(4);

	private final int value;

	DeviceTypes(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
