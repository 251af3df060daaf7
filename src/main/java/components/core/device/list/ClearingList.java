package components.core.device.list;

import components.core.device.CounterClearing;

import java.sql.Timestamp;

/**
 * The counter clearings of an agent.
 */
public class ClearingList extends LockList<CounterClearing>
{
	private static final long serialVersionUID = 1L;

	/** The newest clearing of a type, null when none. */
	public CounterClearing getMaxId(int clearingType)
	{
		// Newest means the highest clearingId among the clearings of that type.
		return getByType(clearingType).stream().max(java.util.Comparator.comparingInt(c -> c.clearingId)).orElse(null);
	}

	/** The clearings changed since the last sync (all when forced). */
	public ClearingList getUnsynced(boolean forced, Timestamp lastSync)
	{
		return select(new ClearingList(), c -> c.needsSync(forced, null, lastSync));
	}

	/** The clearings of a type (ClearingTypes value). */
	public ClearingList getByType(int clearingType)
	{
		return select(new ClearingList(), c -> c.clearingType == clearingType);
	}
}
