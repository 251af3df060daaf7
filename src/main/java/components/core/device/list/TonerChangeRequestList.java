/*
 * Holds the change requests of one supply, linked through parent; clearSend drops sent requests
 * but can spare the one with the highest id, which getMaxId finds.
 */
package components.core.device.list;

import components.core.device.Toner;
import components.core.device.TonerChangeRequest;

import java.util.Comparator;

/**
 * The change requests of a supply.
 */
public class TonerChangeRequestList extends LockList<TonerChangeRequest>
{
	private static final long serialVersionUID = 1L;

	public TonerChangeRequestList()
	{
	}

	public TonerChangeRequestList(Toner toner)
	{
		this.parent = toner;
	}

	public TonerChangeRequest getMaxId()
	{
		// Highest request id, not date, decides; null when the list is empty.
		return stream().max(Comparator.comparingInt(r -> r.tonerChangeRequestId)).orElse(null);
	}

	public void addTonerChangeRequest(TonerChangeRequest request)
	{
		add(request);
	}

	/** Removes the sent requests, keeping (keepLast) the newest one. */
	public void clearSend(boolean keepLast)
	{
		TonerChangeRequest last = keepLast ? getMaxId() : null;
		// With sent requests 3 and 5 and keepLast, only 5 stays; if the newest is unsent, every
		// sent one goes.
		removeIf(r -> r.tonerRequestSend && r != last);
	}
}
