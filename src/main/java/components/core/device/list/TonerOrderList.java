package components.core.device.list;

import components.common.objectchanges.ObjectChangesList;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.interfaces.IAgentHandlers;
import components.core.manager.AgentManager;

import java.util.Comparator;

/**
 * The orders of a supply (or orders of several supplies read from the store or received by the sync).
 */
public class TonerOrderList extends LockList<TonerOrder>
{
	private static final long serialVersionUID = 1L;

	public TonerOrderList()
	{
	}

	public TonerOrderList(Toner toner)
	{
		this.parent = toner;
	}

	public TonerOrder getById(String tonerOrderId)
	{
		return find(o -> tonerOrderId != null && tonerOrderId.equals(o.tonerOrderId));
	}

	/** The newest order (by date, then id). */
	public TonerOrder getMaxId()
	{
		// Orders without a date count as oldest; equal dates are ordered by id text, a null id
		// counting as "".
		return stream().max(Comparator.comparing((TonerOrder o) -> o.tonerOrderDate, Comparator.nullsFirst(Comparator.naturalOrder()))
				.thenComparing(o -> o.tonerOrderId == null ? "" : o.tonerOrderId)).orElse(null);
	}

	public void addTonerOrder(TonerOrder order)
	{
		add(order);
	}

	/** Removes the handled orders, keeping (keepLast) the newest one. */
	public void clearHandled(boolean keepLast)
	{
		// The newest order is kept whether or not it was handled.
		TonerOrder last = keepLast ? getMaxId() : null;
		removeIf(o -> o.orderHandled && o != last);
	}

	/**
	 * Takes over the orders received by the sync that were not changed locally meanwhile: they are stored and
	 * added to this list, which is returned.
	 */
	public TonerOrderList sync(TonerOrderList received, ObjectChangesList localChanges, ObjectChangesList receivedChanges,
			IAgentHandlers handlers, boolean refresh) throws Exception
	{
		if (received != null)
			for (TonerOrder order : received)
				if (!changedLocally(order.tonerOrderId, localChanges))
				{
					// Stored before it is added to this list.
					AgentManager.getInstance().getStoreHandler(handlers.getAgentId()).persistTonerOrder(order, refresh);
					add(order);
				}
		return this;
	}
}
