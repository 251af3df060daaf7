package components.core.device.alerts;

import components.core.device.list.LockList;
import components.core.manager.AgentManager;

import java.io.File;

/**
 * The alert handling sets of an agent, loaded from the alert sets path.
 */
public class AlertHandlingSets extends LockList<AlertHandlingSet>
{
	private static final long serialVersionUID = 1L;

	/** Reads all sets of the agent's alert sets path. */
	public void load(String agentId) throws Exception
	{
		File[] files = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAlertSetsPath())
				.listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));
		// The folder is listed before the lock is taken; the files are read while it is held.
		getWriteLock();
		try
		{
			clear();
			if (files != null)
				for (File file : files)
					add(AlertHandlingSet.load(file));
		}
		finally
		{
			releaseWriteLock();
		}
	}

	public AlertHandlingSet getById(String setId)
	{
		// A null id matches no set.
		return find(s -> setId != null && setId.equals(s.setId));
	}

	/** Replaces the set of the same id, or adds it. */
	public void replace(AlertHandlingSet set, String agentId)
	{
		removeById(set.setId);
		add(set);
	}

	public boolean removeById(String setId)
	{
		return removeIf(s -> setId != null && setId.equals(s.setId));
	}
}
