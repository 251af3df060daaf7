package components.core.device.definition;

import components.core.device.Toner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * How supplies and counters of a device are evaluated: plausibility checks and custom level translations.
 * The defaults (defaults.scmf) apply to models without a model definition.
 */
@XmlRootElement(name = "deviceDefinition")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceDefinition
{
	/** The default definition loaded from defaults.scmf, null before. */
	private static DeviceDefinition defaultDefinition;

	/** No plausibility check of supply changes by counted pages. */
	public boolean noChangePlausi;
	/** No plausibility check of supply orders by counted pages. */
	public boolean noOrderPlausi;
	/**
	 * Read by translateLevel in list order.
	 */
	public List<CustomTonerLevel> customTonerLevels = new ArrayList<CustomTonerLevel>();
	public List<CustomTonerLevel> customLevelAlerts = new ArrayList<CustomTonerLevel>();

	public boolean isNoChangePlausi()
	{
		return noChangePlausi;
	}

	public boolean isNoOrderPlausi()
	{
		return noOrderPlausi;
	}

	/** The percent level of a raw level of the supply by the custom levels, -1 when none applies. */
	public int translateLevel(Toner toner, int level)
	{
		// Entries are tried in order and tonerIndex 0 matches every supply, so an all-supply entry
		// listed first wins over a later supply-specific one.
		if (customTonerLevels != null)
			for (CustomTonerLevel custom : customTonerLevels)
				if (custom.tonerIndex == 0 || custom.tonerIndex == toner.tonerIndex)
				{
					int percent = custom.translate(level);
					if (percent >= 0)
						return percent;
				}
		return -1;
	}

	/** Loads defaults.scmf and keeps it as the default definition. */
	public static DeviceDefinition loadDefaultDefinition(InputStream in, boolean crypted) throws Exception
	{
		DeviceDefinition definition = DefinitionFiles.read(DeviceDefinition.class, in, crypted);
		// Static and replaced on every load, so the last defaults loaded apply to all agents.
		defaultDefinition = definition;
		return definition;
	}

	/** The default definition, an empty one when none was loaded. */
	public static DeviceDefinition getDefaultDefinition()
	{
		// Without loaded defaults, each call gets a fresh empty definition: both plausibility
		// flags false and no translations.
		return defaultDefinition != null ? defaultDefinition : new DeviceDefinition();
	}
}
