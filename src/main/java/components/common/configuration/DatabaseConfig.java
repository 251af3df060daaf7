package components.common.configuration;

import components.common.store.DataStoreConfig;
import components.common.store.DbEngineTypes;
import components.core.configuration.SystemConfig;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Database settings: the engine in use and one {@link DataStoreConfig} per engine. A new install uses the
 * embedded HSQLDB below the system's data path.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabaseConfig extends ConfigBase
{
	/**
	 * A new config selects the embedded HSQLDB engine until setDbEngine picks another.
	 */
	private int dbEngine = DbEngineTypes.HSQLEmbedded.getValue();
	private boolean compactOnStart = false;
	private boolean defragOnStart = false;
	/**
	 * The store configs are left out of JSON and are written to XML only, one "storeConfig"
	 * element per entry.
	 */
	@JsonIgnore
	@XmlElement(name = "storeConfig")
	private List<DataStoreConfig> storeConfigs = new ArrayList<>();

	public DatabaseConfig()
	{
	}

	/** settings with a store config for every engine, embedded ones in the system's paths */
	public DatabaseConfig(SystemConfig systemConfig, String catalog)
	{
		buildStoreConfigs(systemConfig, catalog);
	}

	/** settings of a single embedded HSQLDB store in the given paths */
	public DatabaseConfig(String catalog, String path, String ddlPath, String logPath)
	{
		DataStoreConfig c = new DataStoreConfig(DbEngineTypes.HSQLEmbedded, catalog);
		c.path = path;
		c.ddlPath = ddlPath;
		c.logPath = logPath;
		storeConfigs.add(c);
	}

	/**
	 * Adds a store config for each engine that has none yet.
	 * @return true if one was added
	 */
	public synchronized boolean buildStoreConfigs(SystemConfig systemConfig, String catalog)
	{
		boolean changed = false;
		for (DbEngineTypes engine : DbEngineTypes.values())
		{
			// Engines that already have a config are skipped, so user edits survive and a second
			// call adds nothing. Running it after loading an older file fills in only the engines
			// added since.
			if (getConfigById(engine.getValue()) != null) continue;
			DataStoreConfig c = new DataStoreConfig(engine, catalog);
			c.ddlPath = systemConfig.getDdlPath();
			c.logPath = systemConfig.getLogFilesPath();
			// Only embedded engines get the data path; other engines keep the DataStoreConfig
			// default.
			if (c.isEmbedded()) c.path = systemConfig.getEmbeddedDbPath();
			storeConfigs.add(c);
			changed = true;
		}
		return changed;
	}

	public synchronized int getDbEngine()
	{
		return dbEngine;
	}

	public synchronized void setDbEngine(int dbEngine)
	{
		this.dbEngine = dbEngine;
	}

	public synchronized boolean isCompactOnStart()
	{
		return compactOnStart;
	}

	public synchronized void setCompactOnStart(boolean compactOnStart)
	{
		this.compactOnStart = compactOnStart;
	}

	public synchronized boolean isDefragOnStart()
	{
		return defragOnStart;
	}

	public synchronized void setDefragOnStart(boolean defragOnStart)
	{
		this.defragOnStart = defragOnStart;
	}

	/**
	 * Returns the list itself, not a copy, so changes through it change this config.
	 */
	public synchronized List<DataStoreConfig> getStoreConfigs()
	{
		return storeConfigs;
	}

	/** @return copies of the store configs with masked passwords, for the GUI */
	public synchronized List<DataStoreConfig> getStoreConfigsGuiClone()
	{
		List<DataStoreConfig> result = new ArrayList<>();
		for (DataStoreConfig c : storeConfigs)
			result.add(c.copy(true));
		return result;
	}

	/** @return the store config of the engine in use (the only one if there is just one) */
	public synchronized DataStoreConfig getStoreConfig()
	{
		DataStoreConfig c = getConfigById(dbEngine);
		// If the engine in use has no config, the first entry is returned instead. Null comes back
		// only when the list is empty.
		return c != null || storeConfigs.isEmpty() ? c : storeConfigs.get(0);
	}

	/** @return the store config of the given engine, null if none */
	public synchronized DataStoreConfig getConfigById(int engine)
	{
		for (DataStoreConfig c : storeConfigs)
			if (c.dbEngineType == engine) return c;
		return null;
	}

	/** replaces (or adds) the store config of the given engine */
	public synchronized void setConfigById(int engine, DataStoreConfig config)
	{
		// The given object is changed to carry the engine, so getConfigById finds it afterwards.
		config.dbEngineType = engine;
		// Removing null does nothing, so an engine without a config is simply added.
		storeConfigs.remove(getConfigById(engine));
		storeConfigs.add(config);
	}
}
