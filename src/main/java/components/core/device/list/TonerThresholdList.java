package components.core.device.list;

import components.base.utils.StringUtils;
import components.core.device.TonerThresholdValue;

import java.util.UUID;

/**
 * The supply level thresholds of the notification settings.
 */
public class TonerThresholdList extends LockList<TonerThresholdValue>
{
	private static final long serialVersionUID = 1L;

	/** adds the threshold, a new one (no id yet, as the GUI sends it) with a new id */
	@Override
	public boolean add(TonerThresholdValue value)
	{
		// Only a threshold without an id gets a random UUID, so re-adding a stored threshold keeps
		// its id.
		if (StringUtils.isNullOrEmpty0(value.thresholdId))
			value.thresholdId = UUID.randomUUID().toString();
		return super.add(value);
	}

	public boolean removeById(String thresholdId)
	{
		// A null id matches nothing, so removeById(null) removes nothing and returns false.
		return removeIf(t -> thresholdId != null && thresholdId.equals(t.thresholdId));
	}
}
