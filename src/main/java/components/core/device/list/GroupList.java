package components.core.device.list;

import components.common.backend.login.UserLogin;
import components.core.device.DeviceGroup;
import components.core.device.TonerThresholdValue;
import components.common.objectchanges.ObjectChangesList;
import components.core.interfaces.IAgentHandlers;
import components.core.manager.AgentManager;

import java.sql.Timestamp;

import java.util.Comparator;

/**
 * The device groups of an agent.
 */
public class GroupList extends LockList<DeviceGroup>
{
	private static final long serialVersionUID = 1L;

	public DeviceGroup getById(String groupId)
	{
		// A null id matches no group, even a group whose own id is null.
		return find(g -> groupId != null && groupId.equals(g.groupId));
	}

	/** The group with the name, case ignored. */
	public DeviceGroup getByNameCI(String groupName)
	{
		// Both names are trimmed before comparing, so " Sales " finds "Sales"; a null name on
		// either side matches nothing.
		return find(g -> groupName != null && g.groupName != null && groupName.trim().equalsIgnoreCase(g.groupName.trim()));
	}

	/** The groups the user may see: all without group restriction (or with group "0"), else its groups. */
	public GroupList getByUser(UserLogin user)
	{
		// A null user, a user without groups or a user holding group "0" sees every group;
		// otherwise only groups whose id the user holds.
		boolean all = user == null || !user.hasGroups() || user.hasGroup("0");
		return select(new GroupList(), g -> all || user.hasGroup(g.groupId));
	}

	/** Replaces the group of the same id, or adds it. */
	public void replace(DeviceGroup group)
	{
		// Removing first keeps at most one entry per id; the new group goes to the end of the
		// list.
		removeById(group.groupId);
		add(group);
	}

	public GroupList getUnsynced(boolean forced, ObjectChangesList changes, Timestamp lastSync)
	{
		return unsynced(new GroupList(), forced, changes, lastSync);
	}

	/** Takes over the groups received by the sync (local changes win per field) and stores them. */
	public void Sync(GroupList received, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers handlers) throws Exception
	{
		if (received == null)
			return;
		for (DeviceGroup group : received)
		{
			DeviceGroup local = getById(group.groupId);
			// When a local group exists, merge returns it updated in place, so only a new group is
			// added; every kept group is stored either way.
			DeviceGroup kept = merge(group, local, localChanges, remoteChanges);
			if (local == null)
				add(kept);
			AgentManager.getInstance().getStoreHandler(handlers.getAgentId()).persistDeviceGroup(kept);
		}
	}

	public void sortByName()
	{
		sort(Comparator.comparing((DeviceGroup g) -> g.groupName == null ? "" : g.groupName, String.CASE_INSENSITIVE_ORDER));
	}

	public boolean removeById(String groupId)
	{
		return removeIf(g -> groupId != null && groupId.equals(g.groupId));
	}

	/** Groups using a deleted threshold fall back to the system threshold. */
	public void removeTonerThresholdValue(TonerThresholdValue value)
	{
		// Each slot is reset on its own, so a group using the threshold in several slots loses it
		// in all of them, with one timestamp update per group.
		for (DeviceGroup g : this)
			if (value.thresholdId.equals(g.tonerOrderThresholdId) || value.thresholdId.equals(g.tonerOrderPackThresholdId) || value.thresholdId.equals(g.tonerChangeThresholdId))
			{
				if (value.thresholdId.equals(g.tonerOrderThresholdId))
					g.tonerOrderThresholdId = "-1";
				if (value.thresholdId.equals(g.tonerOrderPackThresholdId))
					g.tonerOrderPackThresholdId = "-1";
				if (value.thresholdId.equals(g.tonerChangeThresholdId))
					g.tonerChangeThresholdId = "-1";
				g.updateTimestamp();
			}
	}
}
