/*
 * Returns the inherited current configuration, cast to the agent-side IConfigHandler.
 */
package components.agent.manager;

import components.agent.interfaces.IConfigHandler;

public class ConfigManager  extends components.core.manager.ConfigManager
{
	public synchronized static IConfigHandler getCurrentConfig()
	{
		return (IConfigHandler) currentConfig;
	}
}
