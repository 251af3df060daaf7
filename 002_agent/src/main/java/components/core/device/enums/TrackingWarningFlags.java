package components.core.device.enums;

/**
 * Warning bits of NetworkDevice.trackingWarningFlags.
 */
public enum TrackingWarningFlags
{
	NotScanned(1, "Not scanned"),
	Mac(2, "MAC address missing"),
	DeviceValidate(4, "Device validation failed"),
	TonerChangeSupressed(8, "Supply change suppressed"),
	TonerOrderSupressed(16, "Supply order suppressed"),
	licenseDeactivated(32, "License deactivated"),
	pendingSet(64, "Pending settings");

	private final int value;
	private final String displayValue;

	TrackingWarningFlags(int value, String displayValue)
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
