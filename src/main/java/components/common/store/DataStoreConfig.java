package components.common.store;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Connection settings of one data store engine (DbEngineTypes value in <code>dbEngineType</code>).
 * Embedded engines keep their files below <code>path</code>; server engines are reached at host:port.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataStoreConfig
{
	/**
	 * A DbEngineTypes number; getDbEngineName shows numbers without an entry as they are.
	 */
	public int dbEngineType = DbEngineTypes.HSQLEmbedded.getValue();
	/** database (catalog / schema) name */
	public String catalog = "";
	public String host = "127.0.0.1";
	public int port = 0;
	public String userName = "sa";
	public String password = "";
	/** directory of the database files of embedded engines */
	public String path = "";
	/** directory of the DDL scripts */
	public String ddlPath = "";
	/** directory for the engine's log files */
	public String logPath = "";

	public DataStoreConfig()
	{
	}

	public DataStoreConfig(DbEngineTypes engine, String catalog)
	{
		this.dbEngineType = engine.getValue();
		this.catalog = catalog;
		// Default ports of MySQL and SQL Server; all other engines keep 0.
		if (engine == DbEngineTypes.MySql) port = 3306;
		if (engine == DbEngineTypes.MsSql) port = 1433;
		// Server engines get no default user; embedded ones keep sa.
		if (!isEmbedded()) userName = "";
	}

	/** @return true for engines running inside this process on local files */
	public boolean isEmbedded()
	{
		return dbEngineType == DbEngineTypes.HSQLEmbedded.getValue() || dbEngineType == DbEngineTypes.H2Embedded.getValue();
	}

	public String getDbEngineName()
	{
		DbEngineTypes engine = DbEngineTypes.get(dbEngineType);
		return engine == null ? String.valueOf(dbEngineType) : engine.getDisplayValue();
	}

	/** @return a copy, with the password masked if <code>maskPassword</code> */
	public DataStoreConfig copy(boolean maskPassword)
	{
		DataStoreConfig c = new DataStoreConfig();
		c.dbEngineType = dbEngineType;
		c.catalog = catalog;
		c.host = host;
		c.port = port;
		c.userName = userName;
		// The mask is in the copy only, so a masked copy does not equal the original.
		c.password = maskPassword ? "############" : password;
		c.path = path;
		c.ddlPath = ddlPath;
		c.logPath = logPath;
		return c;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof DataStoreConfig)) return false;
		DataStoreConfig c = (DataStoreConfig) o;
		return dbEngineType == c.dbEngineType && port == c.port && Objects.equals(catalog, c.catalog)
				&& Objects.equals(host, c.host) && Objects.equals(userName, c.userName)
				&& Objects.equals(password, c.password) && Objects.equals(path, c.path)
				&& Objects.equals(ddlPath, c.ddlPath) && Objects.equals(logPath, c.logPath);
	}

	@Override
	public int hashCode()
	{
		// Uses a subset of the fields compared in equals, so equal configs always have equal
		// hashes.
		return Objects.hash(dbEngineType, catalog, host, port, path);
	}
}
