package components.core.device;

/**
 * Which data a tracking run reads from a device.
 */
public class DeviceUpdateOptions
{
	public boolean type;
	public boolean toners;
	public boolean tonerLevels;
	public boolean counters;
	public boolean inputtrayLevels;
	public boolean outputtrayLevels;
	public boolean coverStatus;
	public boolean alerts;
	public boolean console;
	public boolean status;
	/** Also write the management data (location, contact ...) to the device. */
	public boolean setManagement;

	public DeviceUpdateOptions()
	{
	}

	/** Options reading everything (true) or nothing (false). */
	public DeviceUpdateOptions(boolean all)
	{
		// setManagement is not part of "all" and stays false.
		type = toners = tonerLevels = counters = inputtrayLevels = outputtrayLevels = coverStatus = alerts = console = status = all;
	}

	public boolean hasOneActive()
	{
		// setManagement is not counted, so it alone does not make a run necessary.
		return type || toners || tonerLevels || counters || inputtrayLevels || outputtrayLevels || coverStatus || alerts || console || status;
	}
}
