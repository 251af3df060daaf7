/*
 * Loads its rules through the generic cleanup helpers; getNewestDefinition rereads the file only
 * when it exists and is newer than at the last load.
 */
package components.core.device.definition;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Cleanup rules for the supply texts read from devices (supplycleanup.xml).
 */
@XmlRootElement(name = "supplyCleanup")
public class SupplyCleanup extends CleanupDefinition
{
	private static final String FILE = "supplycleanup.xml";

	public static SupplyCleanup loadDefinition(String agentId) throws Exception
	{
		return load(SupplyCleanup.class, FILE, agentId);
	}

	public SupplyCleanup getNewestDefinition(String agentId) throws java.io.IOException
	{
		return newest(SupplyCleanup.class, FILE, agentId);
	}
}
