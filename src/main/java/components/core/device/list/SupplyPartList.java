package components.core.device.list;

import components.common.objectchanges.ObjectChangesList;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.interfaces.IAgentHandlers;
import components.core.manager.AgentManager;

import java.sql.Timestamp;
import components.core.device.Toner;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The supply parts (order data of the supplies of the models) of an agent.
 */
public class SupplyPartList extends LockList<SupplyPart>
{
	private static final long serialVersionUID = 1L;

	public SupplyPart getById(String partId)
	{
		// A null id matches no part.
		return find(p -> partId != null && partId.equals(p.partId));
	}

	/** The first part describing the same supply of the same model. */
	public SupplyPart getByPart(SupplyPart part)
	{
		return find(p -> p.sameSupply(part));
	}

	public List<SupplyPart> getAllByPart(SupplyPart part)
	{
		return select(new SupplyPartList(), p -> p.sameSupply(part));
	}

	/** The part of a supply of the model, null when none. */
	public SupplyPart getByToner(String manufacturer, String model, Toner toner)
	{
		return find(p -> p.matches(manufacturer, model, toner));
	}

	/** The part of the model with the supply index (the key before parts were told by description). */
	public SupplyPart getByTonerOldKey(NetworkDevice device, Toner toner)
	{
		// Compares only manufacturer, model and supply index, not the fields getByToner uses.
		return find(p -> SupplyPart.same(p.manufacturer, device.manufacturer) && SupplyPart.same(p.model, device.model) && p.tonerIndex == toner.tonerIndex);
	}

	public SupplyPartList getUnsynced(boolean forced, ObjectChangesList changes, Timestamp lastSync)
	{
		return unsynced(new SupplyPartList(), forced, changes, lastSync);
	}

	/** Takes over the parts received by the sync (local changes win per field) and stores them; true when any came. */
	public boolean Sync(SupplyPartList received, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers handlers) throws Exception
	{
		// Returns false for an empty list too, so the caller can tell that nothing arrived.
		if (received == null || received.isEmpty())
			return false;
		for (SupplyPart part : received)
		{
			SupplyPart local = getById(part.partId);
			// When a local part exists, merge updates it in place, so only a new part is added;
			// every kept part is stored.
			SupplyPart kept = merge(part, local, localChanges, remoteChanges);
			if (local == null)
				add(kept);
			AgentManager.getInstance().getStoreHandler(handlers.getAgentId()).persistSupplyPart(kept);
		}
		return true;
	}

	public SupplyPartList getByManufacturer(String manufacturer)
	{
		return select(new SupplyPartList(), p -> manufacturer != null && manufacturer.equalsIgnoreCase(p.manufacturer));
	}

	public SupplyPartList getFiltered(Map<String, ?> filters)
	{
		return filterInto(new SupplyPartList(), filters);
	}

	/** Removes the part (by id). */
	public void delete(SupplyPart part)
	{
		// Removes by identity or by equal non-null id, so other copies with the same id go too; a
		// part without an id removes only itself.
		removeIf(p -> p == part || part.partId != null && part.partId.equals(p.partId));
	}

	/** A copy sorted by manufacturer, model and supply index. */
	public SupplyPartList sortByManuModel()
	{
		// The copy is taken under the read lock; sorting it leaves this list's order untouched.
		SupplyPartList sorted = select(new SupplyPartList(), p -> true);
		// A null manufacturer or model sorts as "", so before all others; ties fall to the supply
		// index.
		sorted.sort(Comparator.comparing((SupplyPart p) -> p.manufacturer == null ? "" : p.manufacturer, String.CASE_INSENSITIVE_ORDER)
				.thenComparing(p -> p.model == null ? "" : p.model, String.CASE_INSENSITIVE_ORDER).thenComparingInt(p -> p.tonerIndex));
		return sorted;
	}
}
