/*
 * Each value is a distinct power of two, so several warnings combine by bitwise OR in one int and
 * are tested with AND.
 */
package components.core.device.enums;

/**
 * Warning bits of NetworkDevice.trackingWarningFlags.
 */
public enum TrackingWarningFlags
{
	NotScanned(1),
	Mac(2),
	DeviceValidate(4),
	TonerChangeSupressed(8),
	TonerOrderSupressed(16),
	licenseDeactivated(32),
	pendingSet(64);

	private final int value;

	TrackingWarningFlags(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
