/*
 * Ties the shared cleanup loading to one file name: loadDefinition reads it unencrypted, and
 * getNewestDefinition returns this same instance until the file's modification time grows.
 */
package components.core.device.definition;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Cleanup rules for the firmware texts read from devices (firmwarecleanup.xml).
 */
@XmlRootElement(name = "firmwareCleanup")
public class FirmwareCleanup extends CleanupDefinition
{
	private static final String FILE = "firmwarecleanup.xml";

	public static FirmwareCleanup loadDefinition(String agentId) throws Exception
	{
		return load(FirmwareCleanup.class, FILE, agentId);
	}

	public FirmwareCleanup getNewestDefinition(String agentId) throws java.io.IOException
	{
		return newest(FirmwareCleanup.class, FILE, agentId);
	}
}
