package components.core.device;

import java.sql.Timestamp;

/**
 * A paper input tray; low and empty states are notified once until the tray is filled again.
 */
public class InputTray extends Tray
{
	/** Percent of the capacity under which the tray counts as low. */
	public static final int lowPercent = 10;

	public boolean trayLowReported;
	public Timestamp trayLowReportedTime;
	public boolean trayEmptyReported;
	public Timestamp trayEmptyReportedTime;

	public boolean isEmpty()
	{
		return trayCurrentLevel == 0;
	}

	public boolean isLow()
	{
		// Example: capacity 500, level 50 gives 5000 <= 5000, so low. A negative (unknown) level
		// or no capacity is never low.
		return trayCurrentLevel >= 0 && trayMaxCapacity > 0 && trayCurrentLevel * 100 <= trayMaxCapacity * lowPercent;
	}

	public boolean needsLowLevelNotify()
	{
		// An empty tray is reported as empty, not as low.
		return isLow() && !isEmpty() && !trayLowReported;
	}

	public boolean needsEmptyLevelNotify()
	{
		return isEmpty() && !trayEmptyReported;
	}
}
