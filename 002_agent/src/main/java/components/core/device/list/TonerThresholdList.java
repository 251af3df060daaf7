package components.core.device.list;

import components.core.device.TonerThresholdValue;

/**
 * The supply level thresholds of the notification settings.
 */
public class TonerThresholdList extends LockList<TonerThresholdValue>
{
	private static final long serialVersionUID = 1L;

	public TonerThresholdValue getById(String thresholdId)
	{
		return find(t -> thresholdId != null && thresholdId.equals(t.thresholdId));
	}

	public boolean removeById(String thresholdId)
	{
		return removeIf(t -> thresholdId != null && thresholdId.equals(t.thresholdId));
	}
}
