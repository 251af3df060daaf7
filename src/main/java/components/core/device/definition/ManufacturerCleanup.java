/*
 * Both methods go through CleanupDefinition with the fixed file name; callers keep the instance
 * getNewestDefinition returns, since a changed file yields a new object.
 */
package components.core.device.definition;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Cleanup rules for the manufacturer texts read from devices (manufacturercleanup.xml).
 */
@XmlRootElement(name = "manufacturerCleanup")
public class ManufacturerCleanup extends CleanupDefinition
{
	private static final String FILE = "manufacturercleanup.xml";

	public static ManufacturerCleanup loadDefinition(String agentId) throws Exception
	{
		return load(ManufacturerCleanup.class, FILE, agentId);
	}

	public ManufacturerCleanup getNewestDefinition(String agentId) throws java.io.IOException
	{
		return newest(ManufacturerCleanup.class, FILE, agentId);
	}
}
