/*
 * Looks up a printer's supplies by id, part id or index through the inherited find, and copies the
 * supplies that have at least one order into a new TonerList.
 */
package components.core.device.list;

import components.core.device.Toner;

/**
 * The supplies of a printer.
 */
public class TonerList extends LockList<Toner>
{
	private static final long serialVersionUID = 1L;

	public Toner getById(String tonerId)
	{
		// A null id matches no supply, because the null check runs before equals.
		return find(t -> tonerId != null && tonerId.equals(t.tonerId));
	}

	public Toner getByPartId(String partId)
	{
		return find(t -> partId != null && partId.equals(t.partId));
	}

	public Toner getByIndex(int tonerIndex)
	{
		return find(t -> t.tonerIndex == tonerIndex);
	}

	/** The supplies that have orders. */
	public TonerList getOrderedToners()
	{
		// A null order list and an empty one both count as having no orders.
		return select(new TonerList(), t -> t.tonerOrders != null && !t.tonerOrders.isEmpty());
	}
}
