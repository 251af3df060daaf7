package components.core.manager;

import components.core.interfaces.IConfigHandler;

/**
 * Holds the configuration handler of the running agent.
 */
public class ConfigManager
{
	/**
	 * Null until setCurrentConfig is called; both accessors synchronize on the class.
	 */
	protected static IConfigHandler currentConfig;

	public synchronized static IConfigHandler getCurrentConfig()
	{
		return currentConfig;
	}

	public synchronized static void setCurrentConfig(IConfigHandler config)
	{
		currentConfig = config;
	}
}
