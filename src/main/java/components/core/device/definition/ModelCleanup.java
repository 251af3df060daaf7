/*
 * Supplies the file name to the generic load and newest helpers; read errors surface as
 * IOException from getNewestDefinition but as any Exception from loadDefinition.
 */
package components.core.device.definition;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Cleanup rules for the model texts read from devices (modelcleanup.xml).
 */
@XmlRootElement(name = "modelCleanup")
public class ModelCleanup extends CleanupDefinition
{
	private static final String FILE = "modelcleanup.xml";

	public static ModelCleanup loadDefinition(String agentId) throws Exception
	{
		return load(ModelCleanup.class, FILE, agentId);
	}

	public ModelCleanup getNewestDefinition(String agentId) throws java.io.IOException
	{
		return newest(ModelCleanup.class, FILE, agentId);
	}
}
