package components.core.device.tickets;

import components.common.objectchanges.ObjectChangesList;
import components.core.device.list.LockList;
import components.core.interfaces.IAgentHandlers;
import components.core.manager.AgentManager;


/**
 * Tickets, read from the store or received by the sync.
 */
public class TicketList extends LockList<Ticket>
{
	private static final long serialVersionUID = 1L;

	/** Stores the received tickets that were not changed locally meanwhile and adds them to this list. */
	public void sync(TicketList received, ObjectChangesList localChanges, ObjectChangesList receivedChanges, IAgentHandlers handlers,
			boolean refresh) throws Exception
	{
		// A null received list changes nothing.
		if (received == null)
			return;
		// Tickets changed locally are skipped, so the local copy wins. The rest are persisted
		// before they join this list, so a failing store throws before that ticket is added.
		for (Ticket ticket : received)
			if (!changedLocally(ticket.ticketId, localChanges))
			{
				AgentManager.getInstance().getStoreHandler(handlers.getAgentId()).persistTicket(ticket, refresh);
				add(ticket);
			}
	}

}
