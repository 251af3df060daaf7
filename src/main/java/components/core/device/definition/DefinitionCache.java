package components.core.device.definition;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The definitions used for the devices of an agent, loaded once per model.
 */
public class DefinitionCache
{
	private static final Map<String, DefinitionCache> instances = new ConcurrentHashMap<String, DefinitionCache>();

	private final String agentId;
	private final Map<String, DeviceDefinition> definitions = new ConcurrentHashMap<String, DeviceDefinition>();
	/** the last change of the model file when its definition was loaded, 0 when there was none */
	private final Map<String, Long> loaded = new ConcurrentHashMap<String, Long>();

	private DefinitionCache(String agentId)
	{
		this.agentId = agentId;
	}

	public static DefinitionCache getInstance(String agentId)
	{
		// One cache per agent id, made on first use; computeIfAbsent makes concurrent first calls
		// get the same instance.
		return instances.computeIfAbsent(agentId, DefinitionCache::new);
	}

	/**
	 * The model definition of the device, else the default definition (defaults.scmf); unreadable files are logged.
	 * A model file added or changed since (upload, model update) is loaded again.
	 */
	public DeviceDefinition getDeviceDefinition(NetworkDevice device)
	{
		// The custom manufacturer and model, when set, take precedence over the values read from
		// the device.
		String manufacturer = !StringUtils.isNullOrEmpty(device.cmanufacturer) ? device.cmanufacturer : device.manufacturer;
		String model = !StringUtils.isNullOrEmpty(device.cmodel) ? device.cmodel : device.model;
		String key = (manufacturer + "/" + model).toUpperCase();
		DeviceDefinition definition = definitions.get(key);
		try
		{
			// The key holds a "/", so this is MANUFACTURER/MODEL.scmf; lastModified is 0 for a
			// missing file, which still matches a stored 0.
			Long changed = new File(DefinitionFiles.path(agentId), key + ModelDefinition.EXTENSION).lastModified();
			// Reused only while the file's change time equals the one seen at load, so a new or
			// touched file is loaded again.
			if (definition != null && changed.equals(loaded.get(key)))
				return definition;
			// Recorded before loading, so a file that fails is not retried until it changes; the
			// fallback stays cached meanwhile.
			loaded.put(key, changed);
			definition = manufacturer == null || model == null ? null : ModelDefinition.loadDefinition(manufacturer, model, true, agentId);
			if (definition == null)
				definition = loadDefaults();
		}
		catch (Exception e)
		{
			LogManager.logger.getLog().warning("Cannot load the definition " + key + ": " + e);
			// Any failure, including an unreadable defaults.scmf, falls back to the built-in
			// default definition.
			definition = DeviceDefinition.getDefaultDefinition();
		}
		definitions.put(key, definition);
		return definition;
	}

	private DeviceDefinition loadDefaults() throws Exception
	{
		File file = new File(DefinitionFiles.path(agentId), "defaults" + ModelDefinition.EXTENSION);
		if (!file.isFile())
			return DeviceDefinition.getDefaultDefinition();
		try (InputStream in = new FileInputStream(file))
		{
			return DeviceDefinition.loadDefaultDefinition(in, true);
		}
	}

}
