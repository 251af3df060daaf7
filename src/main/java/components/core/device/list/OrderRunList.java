package components.core.device.list;

import components.core.device.OrderRun;

/**
 * The order runs of an agent.
 */
public class OrderRunList extends LockList<OrderRun>
{
	private static final long serialVersionUID = 1L;

	/** Removes the runs whose order and ordered notifications are both built. */
	public void clearFinished()
	{
		// A run stays in the list until both notification flags are set.
		removeIf(r -> r.orderNotificationsBuild && r.orderedNotificationsBuild);
	}
}
