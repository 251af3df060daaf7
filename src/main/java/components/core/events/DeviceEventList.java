package components.core.events;

import components.agent.interfaces.IAgentHandlers;
import components.base.locking.ReadWriteLockList;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.list.LockList;

/**
 * A list of device events, and the import of the events received by a sync.
 */
public class DeviceEventList extends ReadWriteLockList<DeviceEvent>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stores the received events, except those changed locally since the last sync (the local state wins).
	 * @param refreshTickets also record a refresh change for each stored event
	 */
	public void sync(DeviceEventList received, ObjectChangesList localChanges, ObjectChangesList receivedChanges,
			IAgentHandlers handlers, boolean refreshTickets) throws Exception
	{
		// A null received list changes nothing.
		if (received == null) return;
		for (DeviceEvent event : received)
		{
			// Events changed locally since the last sync are skipped, so the local state wins. The
			// others are persisted before they are added, so a store failure throws before that
			// event is added.
			if (!LockList.changedLocally(event.eventId, localChanges))
			{
				handlers.getStoreHandler().persistEvent(event, refreshTickets);
				add(event);
			}
		}
	}
}
