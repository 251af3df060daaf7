package components.core.device.list;

import components.base.utils.StringUtils;
import components.core.device.IpRange;

import java.util.UUID;

/**
 * IP ranges of a group or of the network config.
 */
public class IpRangeList extends LockList<IpRange>
{
	private static final long serialVersionUID = 1L;

	/** The entry with the same bounds, null when none. */
	public IpRange getByRange(IpRange range)
	{
		return find(r -> r.isSameRange(range));
	}

	/** Gives the ranges without id a new one. */
	public void updateRangeIds()
	{
		// Ids are set on the ranges themselves; ranges that already have an id keep it.
		for (IpRange range : this)
			if (StringUtils.isNullOrEmpty0(range.rangeId))
				range.rangeId = UUID.randomUUID().toString();
	}

	public boolean matches(String ip)
	{
		// False for an empty list.
		return find(r -> r.contains(ip)) != null;
	}
}
