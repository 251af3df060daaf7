package components.core.history;

import components.core.device.list.LockList;

import java.util.Map;

/**
 * A list of history records for the statistics views, filtered and sorted by the records' public fields.
 */
public class HistoryList<T> extends LockList<T>
{
	private static final long serialVersionUID = 1L;

	/** @return a new list of the records matching all filters (field name to value) */
	public HistoryList<T> getFiltered(Map<String, ?> filters)
	{
		// The result is a new HistoryList, so it can be filtered again.
		return filterInto(new HistoryList<T>(), filters);
	}
}
