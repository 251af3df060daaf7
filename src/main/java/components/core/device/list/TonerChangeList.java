package components.core.device.list;

import components.core.device.Toner;
import components.core.device.TonerChange;

import java.util.Comparator;

/**
 * The changes (supply lives) of a supply; the open one is the change not changed yet.
 */
public class TonerChangeList extends LockList<TonerChange>
{
	private static final long serialVersionUID = 1L;

	public TonerChangeList()
	{
	}

	public TonerChangeList(Toner toner)
	{
		this.parent = toner;
	}

	/** The newest open change (supply still inserted). */
	public TonerChange getMaxUnChanged()
	{
		// Newest means the highest id, not the latest date.
		return select(new TonerChangeList(), c -> !c.tonerChanged).stream().max(Comparator.comparingInt(c -> c.tonerChangeId)).orElse(null);
	}

	/** The newest finished change. */
	public TonerChange getMaxChanged()
	{
		return select(new TonerChangeList(), c -> c.tonerChanged).stream().max(Comparator.comparingInt(c -> c.tonerChangeId)).orElse(null);
	}

	/** The finished changes not notified yet. */
	public TonerChangeList getUnsend()
	{
		return select(new TonerChangeList(), c -> c.tonerChanged && !c.tonerChangeSend);
	}

	/** Removes the notified changes, keeping the open one and (keepLast) the newest finished one. */
	public void clearSend(boolean keepLast)
	{
		// The newest finished change is picked before removal, so it survives.
		TonerChange last = keepLast ? getMaxChanged() : null;
		removeIf(c -> c.tonerChanged && c.tonerChangeSend && c != last);
	}

	public void addTonerChange(TonerChange change)
	{
		add(change);
	}

	/** Adds a change to the calculation base, keeping only the newest count ones (all when count is 0 or less). */
	public void addTonerChangeCalcBase(TonerChange change, int count)
	{
		add(change);
		// Sorting by id in place lets remove(0) drop the oldest; with count 3 and 4 entries, the
		// lowest id goes.
		sortById();
		while (count > 0 && size() > count)
			remove(0);
	}

	public boolean removeById(int tonerChangeId)
	{
		return removeIf(c -> c.tonerChangeId == tonerChangeId);
	}

	public void sortById()
	{
		sort(Comparator.comparingInt(c -> c.tonerChangeId));
	}
}
