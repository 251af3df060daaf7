package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;

/**
 * A contingent contract (pages included) of a device, a group or the system (deviceId and deviceGroupId "0").
 * A global contract pools the pages of all its devices.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Contract extends DeviceObject
{
	/** Where a contract applies and whether its contingent is pooled. */
	public enum Types
	{
		device, groupDevice, groupGlobal, systemDevice, systemGlobal
	}

	public String contractId;
	public String deviceId = "0";
	public String deviceGroupId = "0";
	public boolean isGlobal;
	/** Pages included in the contract period. */
	public long contingentMono;
	public long contingentColor;
	/** Warning when no more than this percent of the contingent is left. */
	public int contingentThresholdMono;
	public int contingentThresholdColor;
	public boolean contingentLow;
	public boolean contingentLowNotified;

	public Types getType()
	{
		// A device id takes precedence over a group id; isGlobal is read only for group and system
		// contracts.
		if (!StringUtils.isNullOrEmpty0(deviceId))
			return Types.device;
		if (!StringUtils.isNullOrEmpty0(deviceGroupId))
			return isGlobal ? Types.groupGlobal : Types.groupDevice;
		return isGlobal ? Types.systemGlobal : Types.systemDevice;
	}

	public boolean hasContingent()
	{
		return contingentMono > 0 || contingentColor > 0;
	}

	private static boolean low(long contingent, int threshold, long used)
	{
		// Low when what is left is at most threshold percent of the contingent, rounded down.
		// Example: contingent 1000, threshold 10, used 920 leaves 80 <= 100, so low. No contingent
		// or an UNSET counter is never low.
		return contingent > 0 && used != PrintCounter.UNSET && contingent - used <= contingent * threshold / 100;
	}

	/** Whether the pages counted in sum leave no more than the threshold of the mono or color contingent. */
	public boolean checkContingentLow(PrintCounter sum)
	{
		// No sum is never low; one low color (mono or color) is enough.
		return sum != null && (low(contingentMono, contingentThresholdMono, sum.totalMono) || low(contingentColor, contingentThresholdColor, sum.totalColor));
	}

	public void setNotified()
	{
		contingentLowNotified = true;
		updateTimestamp();
	}

	/** Starts a new contract period. */
	public void clearStates()
	{
		// Both flags go back to false so the next period can warn and notify again.
		contingentLow = false;
		contingentLowNotified = false;
		updateTimestamp();
	}
}
