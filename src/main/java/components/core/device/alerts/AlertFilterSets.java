package components.core.device.alerts;

import components.core.manager.AgentManager;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The alert filter sets of an agent by manufacturer (upper case), loaded from the alert filter path.
 */
public class AlertFilterSets extends ConcurrentHashMap<String, AlertFilterSet>
{
	private static final long serialVersionUID = 1L;

	public void load(String agentId) throws Exception
	{
		File[] files = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAlertFilterPath())
				.listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));
		// The map is cleared only after listing; a missing or unreadable folder gives a null
		// listing and leaves it empty.
		clear();
		if (files != null)
			for (File file : files)
			{
				AlertFilterSet set = AlertFilterSet.load(file);
				// Keys are upper case; a later file of the same manufacturer replaces an earlier
				// one.
				put(set.manufacturer.toUpperCase(), set);
			}
	}

}
