/*
 * Stores the agent's devices, supplies, counters, alerts, contacts, notifications and change
 * records in a JDBC database, and reads them back as beans. Writes go through save: it collects
 * column values from name/value maps first and then from the beans' public fields, which are
 * matched to the table's columns without regard to case. It then takes new ids from the id
 * manager, skips beans no newer than the stored row, and replaces the row by primary key in
 * writeRow before recording an ObjectChange. Reads go through query: it builds a select from a
 * condition, a filter, an order and paging, creates one bean per row (the stored subclass where
 * recorded), and copies the columns onto the bean's fields through map and set. Column types and
 * primary keys are cached per table, and public fields per class; running a script clears the
 * table caches. openConnection has to run before any other database call, because every helper
 * uses the connection it opens.
 */
package components.agent.store;

import components.agent.handler.StoreHandler;
import components.agent.history.CounterHistory;
import components.agent.history.TCounterHistory;
import components.agent.manager.AgentManager;
import components.base.exceptions.SchemaUpdateException;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.contacts.Contact;
import components.common.notifications.NotificationBase;
import components.common.notifications.NotificationQueue;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.store.DataStoreConfig;
import components.common.store.DbEngineTypes;
import components.common.store.StoreIdManager;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;
import components.core.device.Contract;
import components.core.device.CounterClearing;
import components.core.device.DeviceAlert;
import components.core.device.DeviceGroup;
import components.core.device.InputTray;
import components.core.device.IpRange;
import components.core.device.NetworkDevice;
import components.core.device.OrderRun;
import components.core.device.OutputTray;
import components.core.device.PrintCounter;
import components.core.device.PrintDevice;
import components.core.device.SupplyPart;
import components.core.device.TCounter;
import components.core.device.TCounterRow;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerChangeRequest;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.enums.AlertGroups;
import components.core.device.list.ClearingList;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.OrderRunList;
import components.core.device.list.PrintCounterList;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TCounterList;
import components.core.device.list.TonerChangeList;
import components.core.device.list.TonerLevelList;
import components.core.device.list.TonerOrderList;
import components.core.device.tickets.Ticket;
import components.core.device.tickets.TicketList;
import components.core.events.DeviceEvent;
import components.core.events.DeviceEventList;
import components.core.notifications.AgentNotificationBase;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

/**
 * The agent database on JDBC, on the engine of its store config (HSQLDB, H2, MySQL, SQL Server). Beans are written
 * to and read from their tables by matching public field names to column names; every written or deleted bean leaves
 * an ObjectChange for the sync
 * (kept in {@link #changelist} instead of the table while a change list is set).
 */
public class AgentStore
{
	/** schema file in the ddl path, shipped as resource ddl/agent.sql */
	public static final String SCHEMA = "agent.sql";

	/**
	 * Given as the first constructor argument to beans whose smallest constructor starts with a
	 * String (see query). Also used to reach this agent's config and device handler through
	 * AgentManager, and in log lines.
	 */
	public String agentId;
	/**
	 * While this is non-null, addChange and addDeletedItem append their ObjectChange here and
	 * write nothing to objectchanges. loadDeviceChangedItems creates the list when it is missing,
	 * which switches later changes over to it.
	 */
	public ObjectChangesList changelist;
	/** write beans even when the stored row is as new as the bean */
	public boolean forceUpdate = false;
	/** assign the supply parts to the toners on load */
	public boolean assignParts = true;

	/**
	 * Source of the engine name, the file paths, host, port, catalog, credentials and ddlPath, all
	 * read by openConnection.
	 */
	private final DataStoreConfig config;
	private final DataStore dataStore = new DataStore();
	/**
	 * newId looks up this manager's getter methods by name through reflection, so setIdManager
	 * must keep the getters it expects.
	 */
	private AgentStoreIdManager idManager = new AgentStoreIdManager();
	/**
	 * The shared statement handed out by getStatement(false). closeDatabase and compactDatabase
	 * drop it together with the connection.
	 */
	private Statement statement;
	/**
	 * Maps each table name to its columns (upper case) and their java.sql.Types codes, in metadata
	 * order. columns(table) fills it on first use, and runStatements clears it because a script
	 * may alter tables.
	 */
	private final Map<String, Map<String, Integer>> columns = new ConcurrentHashMap<>();
	/**
	 * The primary key columns of each table in upper case, filled together with the column map.
	 * save, byKey and writeRow read it with a plain get, so columns(table) must have run for the
	 * table first, and each of them calls it before the get.
	 */
	private final Map<String, List<String>> keys = new ConcurrentHashMap<>();
	/**
	 * Static, so it is shared by every store instance. For each class it holds the public
	 * non-static fields by upper-case name, and it is filled once per class by field().
	 */
	private static final Map<Class<?>, Map<String, Field>> fields = new ConcurrentHashMap<>();

	/**
	 * The JDBC side of the store: connection, engine and the SQL fragments of the engine.
	 */
	public static class DataStore
	{
		public Connection connection;
		public DbEngineTypes dbEngineType = DbEngineTypes.HSQLEmbedded;
		public int dbVersion;
		public int dbFixLevel;
		public Timestamp dbTimestamp;
		public int cachedRows = 50000;
		/**
		 * Boolean literals spliced into SQL text, as in loadNotificationQueue's isSend condition.
		 * openConnection sets this pair and the value pair to 1 and 0 on SQL Server.
		 */
		public String trueString = "true";
		public String falseString = "false";
		public String trueValue = "true";
		public String falseValue = "false";
		public String timestampFormat = "yyyy-MM-dd HH:mm:ss.SSS";
		public String upperCaseFunc = "UPPER(%s)";
		public String lowerCaseFunc = "LOWER(%s)";
		public String hourFunc = "HOUR(%s)";
		/**
		 * openConnection sets this to true only for embedded HSQLDB, the engine whose BACKUP
		 * DATABASE statement backupDatabase issues.
		 */
		public boolean supportsBackup = true;
		public boolean supportsThreading = true;

		public void clearStoreTable(String table) throws SQLException
		{
			// Removes every row of the table directly. Unlike the store's delete helpers, no
			// ObjectChange is recorded.
			exec("DELETE FROM " + table);
		}

		/** shuts an embedded database down; a database server is left running and only the connection closed */
		public void shutdownDb() throws SQLException
		{
			if (connection != null) {
				// The embedded engines get SHUTDOWN, which also closes their database files. Any
				// other engine only has its connection closed.
				if (dbEngineType == DbEngineTypes.HSQLEmbedded || dbEngineType == DbEngineTypes.H2Embedded) {
					exec("SHUTDOWN");
				} else {
					connection.close();
				}
				// With the reference cleared, the store's openConnection opens a fresh connection
				// on its next call. getStatement recreates its shared statement once that
				// statement reports closed.
				connection = null;
			}
		}

		public void checkpointDb(boolean defrag) throws SQLException
		{
			// With defrag set, CHECKPOINT DEFRAG is issued, which also rewrites the data file
			// compactly. Otherwise a plain CHECKPOINT is issued.
			exec(defrag ? "CHECKPOINT DEFRAG" : "CHECKPOINT");
		}

		public void changePassword(String userName, String password) throws SQLException
		{
			// Single quotes in the password are doubled so it stays one SQL string literal: it's
			// becomes 'it''s'. The user name is inserted exactly as given.
			exec("ALTER USER " + userName + " SET PASSWORD '" + password.replace("'", "''") + "'");
		}

		/** writes a tar.gz copy of the database to the archive file */
		public void backupDatabase(String archive) throws SQLException
		{
			// The archive path is quoted the same way as the password in changePassword. BLOCKING
			// makes the statement return only after the archive is written.
			exec("BACKUP DATABASE TO '" + archive.replace("'", "''") + "' BLOCKING");
		}

		/**
		 * Package-private helper that creates a fresh Statement for each call and closes it
		 * through try-with-resources. It suits DDL and updates whose results are not read.
		 */
		void exec(String sql) throws SQLException
		{
			try (Statement st = connection.createStatement()) {
				st.execute(sql);
			}
		}
	}

	public AgentStore(DataStoreConfig config, String agentId)
	{
		this.config = config;
		this.agentId = agentId;
		// When DbEngineTypes.get gives null for the configured name, the default embedded HSQLDB
		// engine is kept.
		DbEngineTypes type = DbEngineTypes.get(config.dbEngineType);
		if (type != null) {
			dataStore.dbEngineType = type;
		}
	}

	public DataStore getDataStore()
	{
		return dataStore;
	}

	public AgentStoreIdManager getIdManager()
	{
		return idManager;
	}

	public void setIdManager(StoreIdManager idManager)
	{
		// The cast means only an AgentStoreIdManager can be passed; any other StoreIdManager
		// throws ClassCastException here.
		this.idManager = (AgentStoreIdManager) idManager;
	}

	// ---------------------------------------------------------------- database

	/**
	 * opens the connection to the engine of the store config (embedded ones below its path, servers at host:port with
	 * the catalog as database), creates the schema of a new database and reads the version row
	 */
	public synchronized void openConnection() throws Exception
	{
		// With a connection already open the call returns at once, so openDatabase and
		// compactDatabase can call it freely. Being synchronized, two threads cannot open two
		// connections.
		if (dataStore.connection != null) {
			return;
		}
		// A fixed default user name is used when none is configured, and a null password is sent
		// as an empty string.
		String user = StringUtils.isNullOrEmpty(config.userName) ? "SA" : config.userName;
		String url;
		switch (dataStore.dbEngineType) {
			case H2Embedded:
				// H2 keeps its files below path/h2 under an absolute path. The default HSQLDB URL
				// uses path/hsql with shutdown=true, which makes HSQLDB close the database when
				// its last connection closes.
				url = "jdbc:h2:file:" + new File(config.path, "h2/db").getAbsolutePath();
				break;
			case MySql:
				// createDatabaseIfNotExist lets the driver create the catalog on the first
				// connect, so a new server database needs no manual setup.
				url = "jdbc:mariadb://" + config.host + ":" + config.port + "/" + config.catalog + "?createDatabaseIfNotExist=true";
				break;
			case MsSql:
				url = "jdbc:sqlserver://" + config.host + ":" + config.port + ";databaseName=" + config.catalog + ";trustServerCertificate=true";
				break;
			default:
				url = "jdbc:hsqldb:file:" + new File(config.path, "hsql/db").getPath() + ";shutdown=true";
		}
		dataStore.connection = DriverManager.getConnection(url, user, config.password == null ? "" : config.password);
		// HSQLDB's BACKUP DATABASE; SQL Server has no boolean literals
		dataStore.supportsBackup = dataStore.dbEngineType == DbEngineTypes.HSQLEmbedded;
		// On SQL Server booleans are compared as 1 and 0, and the hour of a time is taken with
		// DATEPART instead of HOUR.
		if (dataStore.dbEngineType == DbEngineTypes.MsSql) {
			dataStore.trueString = dataStore.trueValue = "1";
			dataStore.falseString = dataStore.falseValue = "0";
			dataStore.hourFunc = "DATEPART(HOUR, %s)";
		}
		if (dataStore.dbEngineType == DbEngineTypes.HSQLEmbedded) {
			// each commit is written through at once: the agent stops on a kill without closing the database
			dataStore.exec("SET FILES WRITE DELAY FALSE");
		}
		// Whether a version table exists decides whether the schema script runs. metaName
		// upper-cases the name for HSQLDB and H2, whose metadata would otherwise not find the
		// table.
		try (ResultSet rs = dataStore.connection.getMetaData().getTables(dataStore.connection.getCatalog(),
				dataStore.connection.getSchema(), metaName("version"), null)) {
			if (!rs.next()) {
				// A null ddlPath means the current directory. A schema file found on disk is used
				// in place of the bundled /ddl resource.
				File file = new File(config.ddlPath == null ? "." : config.ddlPath, SCHEMA);
				try {
					if (file.exists()) {
						runStatements(ddl(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
					} else {
						try (InputStream in = AgentStore.class.getResourceAsStream("/ddl/" + SCHEMA)) {
							runStatements(ddl(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
						}
					}
				} catch (Exception e) {
					// Any failure while creating the schema surfaces as a SchemaUpdateException
					// that carries the cause. This includes a missing resource, where
					// getResourceAsStream gives null and readAllBytes throws.
					throw new SchemaUpdateException("Unable to create the database schema", e);
				}
			}
		}
		// When the version table has no row, the cached version, fix level and timestamp keep
		// their earlier values (0, 0 and null on a new store). getResultSet opens a statement for
		// each query, and that statement is closed here explicitly.
		try (ResultSet rs = getResultSet("SELECT version, fixLevel, dbTimestamp FROM version", false)) {
			if (rs.next()) {
				dataStore.dbVersion = rs.getInt(1);
				dataStore.dbFixLevel = rs.getInt(2);
				dataStore.dbTimestamp = rs.getTimestamp(3);
			}
			rs.getStatement().close();
		}
	}

	/**
	 * the HSQLDB schema script in the SQL of the store's engine: without HSQLDB's table type; on the servers the key
	 * and id columns with a length a key can hold, the other texts, times and (SQL Server) booleans in the engine's types,
	 * the column that is a reserved word there quoted
	 */
	private String ddl(String script) throws SQLException
	{
		// HSQLDB runs the script unchanged. H2 only loses the CACHED table-type statement. MySQL
		// and SQL Server get the type rewrites below.
		if (dataStore.dbEngineType == DbEngineTypes.HSQLEmbedded) {
			return script;
		}
		script = script.replace("SET DATABASE DEFAULT TABLE TYPE CACHED;", "");
		if (dataStore.dbEngineType == DbEngineTypes.H2Embedded) {
			return script;
		}
		boolean mySql = dataStore.dbEngineType == DbEngineTypes.MySql;
		String reserved = mySql ? "lines" : "lineNo";
		// The order of the replacements matters. Id and NOT NULL columns become VARCHAR(255)
		// first, so key columns get a type that can be indexed, and only the remaining
		// VARCHAR(32000) columns become MEDIUMTEXT or NVARCHAR(MAX). The \bTIMESTAMP\b pattern is
		// case-sensitive and needs word boundaries, so CURRENT_TIMESTAMP stays as it is: the
		// underscore is a word character.
		script = script.replace("Id VARCHAR(32000)", "Id VARCHAR(255)").replace("VARCHAR(32000) NOT NULL", "VARCHAR(255) NOT NULL")
				.replace("VARCHAR(32000)", mySql ? "MEDIUMTEXT" : "NVARCHAR(MAX)")
				.replaceAll("\\bTIMESTAMP\\b", mySql ? "DATETIME(3)" : "DATETIME2").replaceAll("\\b" + reserved + "\\b", quote(reserved));
		// The plain text replace turns every BOOLEAN in the script into BIT on SQL Server. MySQL
		// keeps BOOLEAN.
		return mySql ? script : script.replace("BOOLEAN", "BIT");
	}

	/** the column name quoted for the engine: a few bean fields are reserved words there (lines on MySQL, lineNo on SQL Server) */
	private String quote(String column) throws SQLException
	{
		// The quote string comes from the driver's metadata. writeRow and byKey quote every column
		// this way, so reserved column names work there.
		String q = dataStore.connection.getMetaData().getIdentifierQuoteString();
		return q + column + q;
	}

	/** a table or column name as the engine's metadata holds it (HSQLDB and H2 in upper case) */
	private String metaName(String name) throws SQLException
	{
		return dataStore.connection.getMetaData().storesUpperCaseIdentifiers() ? name.toUpperCase() : name;
	}

	public synchronized void openDatabase(Logger log) throws Exception
	{
		// The connection comes first because loadStoreIds reads its starting ids from this store.
		openConnection();
		idManager.loadStoreIds(this, log);
	}

	public synchronized void closeDatabase() throws Exception
	{
		if (dataStore.connection != null) {
			// dbTimestamp is stamped before closing. getTimestamp and the next openConnection
			// later read it back.
			execStatement("UPDATE version SET dbTimestamp = CURRENT_TIMESTAMP");
			dataStore.connection.close();
			dataStore.connection = null;
			statement = null;
		}
	}

	/** rewrites the database files; the database is closed afterwards */
	public synchronized void compactDatabase() throws Exception
	{
		// Opens the connection first if needed, since both statements below need it.
		openConnection();
		execStatement("UPDATE version SET dbTimestamp = CURRENT_TIMESTAMP");
		// SHUTDOWN COMPACT closes the database by itself, so the connection is only dropped, not
		// closed. Any later use needs openConnection or openDatabase again.
		dataStore.exec("SHUTDOWN COMPACT");
		dataStore.connection = null;
		statement = null;
	}

	public void defragDatabase() throws Exception
	{
		// Needs an open connection, and issues CHECKPOINT DEFRAG through checkpointDb.
		dataStore.checkpointDb(true);
	}

	/** a redo log larger than the data file is left by an unclean stop and is worth a compact */
	public boolean dbNeedsCompact()
	{
		// Only HSQLDB's directory is checked, and a missing file counts as length 0. Example: with
		// a 4 MiB data file and a 12 MiB log, the limit is max(4 MiB, 10 MiB) = 10 MiB and 12 > 10
		// gives true. With a 50 MiB data file and a 30 MiB log the result is false. With no files
		// at all, 0 > 10 MiB gives false.
		File dir = new File(config.path, "hsql");
		return new File(dir, "db.log").length() > Math.max(new File(dir, "db.data").length(), 10L << 20);
	}

	/**
	 * runs the statements of a script file
	 * @return false when the file does not exist
	 */
	public boolean runScript(String fileName) throws Exception
	{
		File file = new File(fileName);
		// A path that is a directory also gives false, because only regular files are run.
		if (!file.isFile()) {
			return false;
		}
		LogManager.logger.getLog().info("Running script " + fileName + " on database for agent: " + agentId);
		runStatements(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		return true;
	}

	private void runStatements(String script) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		// A statement ends at the first line whose trimmed text ends in a semicolon, and that last
		// semicolon is removed before execution. A semicolon in the middle of a line does not
		// split. Example: "CREATE TABLE a (", "  x INT", ");" runs as one statement ending in ")".
		// Lines starting with -- are dropped entirely.
		for (String line : script.split("\r?\n")) {
			if (line.trim().startsWith("--")) {
				continue;
			}
			sql.append(line).append('\n');
			if (line.trim().endsWith(";")) {
				execStatement(sql.toString().trim().replaceAll(";$", ""));
				sql.setLength(0);
			}
		}
		// Text left after the last semicolon still runs, as one final statement.
		if (sql.toString().trim().length() > 0) {
			execStatement(sql.toString());
		}
		// The script may have created or changed tables, so the column and key caches are dropped
		// and columns() reads the metadata again on next use.
		columns.clear();
		keys.clear();
	}

	public int getFixLevel() throws Exception
	{
		return versionValue("fixLevel");
	}

	public void updateFixLevel(int fixLevel) throws Exception
	{
		// The database row and the cached dbFixLevel are updated together, so both show the new
		// level.
		execStatement("UPDATE version SET fixLevel = " + fixLevel);
		dataStore.dbFixLevel = fixLevel;
	}

	public int getVersion() throws Exception
	{
		return versionValue("version");
	}

	public Timestamp getTimestamp() throws Exception
	{
		try (ResultSet rs = getResultSet("SELECT dbTimestamp FROM version", false)) {
			// An empty version table gives null here, not an exception.
			Timestamp ts = rs.next() ? rs.getTimestamp(1) : null;
			rs.getStatement().close();
			return ts;
		}
	}

	private int versionValue(String column) throws Exception
	{
		try (ResultSet rs = getResultSet("SELECT " + column + " FROM version", false)) {
			// An empty version table gives 0. The column name is put into the SQL as given, and
			// the callers here pass fixed names.
			int value = rs.next() ? rs.getInt(1) : 0;
			rs.getStatement().close();
			return value;
		}
	}

	public void refreshStoreIds(Logger log) throws Exception
	{
		// The stored ids are loaded first; the five refresh calls then bring the toner level,
		// toner change, counter, alert and change id counters up to date from this store.
		idManager.loadStoreIds(this, log);
		idManager.refreshTonerLevelId(this);
		idManager.refreshTonerChangeId(this);
		idManager.refreshCounterId(this);
		idManager.refreshAlertId(this);
		idManager.refreshChangeId(this);
	}

	public void setAutoCommit(boolean enabled) throws Exception
	{
		// These transaction calls act on the single connection of the store, so they cover every
		// statement of the store, on any thread, until the next commit or rollback.
		dataStore.connection.setAutoCommit(enabled);
	}

	public boolean isAutoCommit() throws Exception
	{
		return dataStore.connection.getAutoCommit();
	}

	public void commitTransaction() throws Exception
	{
		dataStore.connection.commit();
	}

	public void rollbackTransaction() throws Exception
	{
		dataStore.connection.rollback();
	}

	public synchronized Statement getStatement(boolean createNew) throws Exception
	{
		// With createNew the caller gets its own statement and must close it. Otherwise one shared
		// statement is reused and recreated once it is closed.
		if (createNew) {
			return dataStore.connection.createStatement();
		}
		if (statement == null || statement.isClosed()) {
			statement = dataStore.connection.createStatement();
		}
		return statement;
	}

	public ResultSet getResultSet(String sql, boolean scrollable) throws Exception
	{
		return getResultSet(sql, scrollable, 0);
	}

	/** runs a query on its own statement (closed by the caller), with a timeout in seconds when above 0 */
	public ResultSet getResultSet(String sql, boolean scrollable, int timeout) throws Exception
	{
		// A new statement is made for each query, so callers close it through
		// rs.getStatement().close(). Scrollable results are scroll-insensitive and read-only.
		Statement st = scrollable ? dataStore.connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY) : dataStore.connection.createStatement();
		// A timeout of 0 means no limit in JDBC.
		st.setQueryTimeout(timeout);
		return st.executeQuery(sql);
	}

	public void execStatement(String sql) throws SQLException
	{
		dataStore.exec(sql);
	}

	/** copies the rows of a table (optionally restricted by a condition) into the same table of another store */
	public void copyTableToStore(String table, AgentStore dest, String constraint, Logger log) throws Exception
	{
		log.info("Copying table " + table + " for agent: " + dest.agentId);
		// The constraint is passed as the filter, so a null or blank constraint copies the whole
		// table.
		try (ResultSet rs = getResultSet(sql(table, null, constraint, null, 0, 0), false)) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// Column labels are upper-cased to match the upper-case column keys that
					// writeRow looks up.
					row.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
				}
				// writeRow is called directly, so the copy does no id assignment and no timestamp
				// check and records no ObjectChange in the destination. Columns that the
				// destination table lacks are left out, because writeRow only takes the columns of
				// its own table.
				dest.writeRow(table, row);
			}
			rs.getStatement().close();
		}
	}

	// ---------------------------------------------------------------- mapping helpers

	private Map<String, Integer> columns(String table) throws SQLException
	{
		// Nothing here holds a lock, so two threads may both read the metadata for a table. The
		// later put wins, and its content is the same.
		Map<String, Integer> cols = columns.get(table);
		if (cols == null) {
			cols = new LinkedHashMap<>();
			try (ResultSet rs = dataStore.connection.getMetaData().getColumns(dataStore.connection.getCatalog(),
					dataStore.connection.getSchema(), metaName(table), null)) {
				while (rs.next()) {
					// DATA_TYPE is the java.sql.Types code that dbValue and setNull use for this
					// column.
					cols.put(rs.getString("COLUMN_NAME").toUpperCase(), rs.getInt("DATA_TYPE"));
				}
			}
			List<String> key = new ArrayList<>();
			try (ResultSet rs = dataStore.connection.getMetaData().getPrimaryKeys(dataStore.connection.getCatalog(),
					dataStore.connection.getSchema(), metaName(table))) {
				while (rs.next()) {
					key.add(rs.getString("COLUMN_NAME").toUpperCase());
				}
			}
			// The keys are stored before the columns. Once a table appears in the column cache,
			// keys.get(table) returns a list for it.
			keys.put(table, key);
			columns.put(table, cols);
		}
		return cols;
	}

	private static Field field(Class<?> type, String name)
	{
		// Only public fields are seen, including inherited ones, and static fields are skipped.
		// When two names differ only in case, the first one getFields returns is kept.
		Map<String, Field> map = fields.computeIfAbsent(type, t -> {
			Map<String, Field> m = new HashMap<>();
			for (Field f : t.getFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !m.containsKey(f.getName().toUpperCase())) {
					m.put(f.getName().toUpperCase(), f);
				}
			}
			return m;
		});
		Field f = map.get(name.toUpperCase());
		// the device beans keep their change time as timestamp
		return f == null && name.equalsIgnoreCase("recordTimestamp") ? map.get("TIMESTAMP") : f;
	}

	/** public field value of a bean by name (any case), null if there is none */
	static Object get(Object bean, String name) throws IllegalAccessException
	{
		// A null bean or an unknown name gives null, so callers cannot tell a missing field from a
		// null value.
		Field f = bean == null ? null : field(bean.getClass(), name);
		return f == null ? null : f.get(bean);
	}

	/** sets a public field of a bean by name (any case) from a database value, converting to the field type */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void set(Object bean, String name, Object v) throws IllegalAccessException
	{
		Field f = field(bean.getClass(), name);
		// Unknown names and final fields are skipped without error, so extra columns in a row do
		// no harm to a bean.
		if (f == null || Modifier.isFinal(f.getModifiers())) {
			return;
		}
		Class<?> t = f.getType();
		// A null value is not written into a primitive field, which then keeps its current value,
		// for example 0 for a new int field.
		if (v == null) {
			if (!t.isPrimitive()) {
				f.set(bean, null);
			}
			return;
		}
		// Numbers are narrowed through Number, strings are parsed. Examples: a BigDecimal 12.0
		// into an int field gives 12; "42" into a long field gives 42L; the number 0 into a
		// boolean gives false and 1 gives true; the string "TRUE" gives true and any text other
		// than true, in any case, gives false.
		String s = v.toString();
		if (t == String.class) {
			v = s;
		} else if (t == int.class || t == Integer.class) {
			v = v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(s);
		} else if (t == long.class || t == Long.class) {
			v = v instanceof Number ? ((Number) v).longValue() : Long.valueOf(s);
		} else if (t == double.class || t == Double.class) {
			v = v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(s);
		} else if (t == float.class || t == Float.class) {
			v = v instanceof Number ? ((Number) v).floatValue() : Float.valueOf(s);
		} else if (t == short.class || t == Short.class) {
			v = v instanceof Number ? ((Number) v).shortValue() : Short.valueOf(s);
		} else if (t == boolean.class || t == Boolean.class) {
			v = v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.valueOf(s);
		} else if (t.isEnum()) {
			// A number picks the constant by ordinal, so 2 gives the third constant and an
			// out-of-range number throws ArrayIndexOutOfBoundsException. A string must equal a
			// constant's name, or Enum.valueOf throws IllegalArgumentException.
			v = v instanceof Number ? t.getEnumConstants()[((Number) v).intValue()] : Enum.valueOf((Class<Enum>) t, s);
		} else if (v instanceof java.util.Date && t == java.sql.Date.class) {
			v = new java.sql.Date(((java.util.Date) v).getTime());
		}
		// Primitive fields take the converted boxed value. Reference fields take the value only
		// when it is an instance of the field type: a Timestamp goes into a java.util.Date field,
		// while a value of an unrelated type is left out without error.
		if (t.isPrimitive() || t.isInstance(v)) {
			f.set(bean, v);
		}
	}

	/** maps the columns of the current row onto the bean's public fields of the same name */
	static void map(ResultSet rs, Object bean) throws Exception
	{
		// Column labels are used, so an alias in a select maps onto the field that has the alias's
		// name.
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			set(bean, meta.getColumnLabel(i), rs.getObject(i));
		}
	}

	private static Object dbValue(Object v, int sqlType)
	{
		// Enums are stored as their ordinal in INTEGER columns and as their name otherwise. For
		// example, the third constant goes in as 2 or as its name.
		if (v instanceof Enum) {
			v = sqlType == Types.INTEGER ? (Object) ((Enum<?>) v).ordinal() : ((Enum<?>) v).name();
		}
		// Plain java.util.Date values become Timestamps, which JDBC drivers map to SQL time types.
		// A Timestamp is left as it is.
		if (v instanceof java.util.Date && !(v instanceof Timestamp)) {
			v = new Timestamp(((java.util.Date) v).getTime());
		}
		// Text columns get the value's toString, so an Integer 5 is written to a VARCHAR column as
		// "5".
		if (v != null && (sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR || sqlType == Types.CHAR)) {
			v = v.toString();
		}
		return v;
	}

	/** name/value pairs as extra column values for {@link #save} */
	private static Map<String, Object> with(Object... pairs)
	{
		Map<String, Object> map = new HashMap<>();
		// Keys are upper-cased to match the column keys of save and writeRow, so with("deviceId",
		// "d1") gives {DEVICEID=d1}. A trailing element without a partner is ignored.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			map.put(pairs[i].toString().toUpperCase(), pairs[i + 1]);
		}
		return map;
	}

	private static String q(Object value)
	{
		// Quotes are doubled inside a literal, so O'Neil becomes 'O''Neil'. A null becomes the
		// unquoted keyword NULL.
		return value == null ? "NULL" : "'" + value.toString().replace("'", "''") + "'";
	}

	private static String and(String a, String b)
	{
		// Null or blank parts are dropped. and("a=1", null) gives a=1, both present give (a=1) and
		// (b=2), and both empty give null, which makes sql() leave out the where clause.
		boolean hasA = a != null && !a.trim().isEmpty(), hasB = b != null && !b.trim().isEmpty();
		return hasA && hasB ? "(" + a + ") and (" + b + ")" : hasA ? a : hasB ? b : null;
	}

	private static String sql(String table, String where, String filter, String order, int start, int limit)
	{
		String w = and(where, filter);
		// Paging is appended whenever limit or start is above 0. For example, first() passes 0 and
		// 1, which gives " limit 1 offset 0" after the order by.
		return "select * from " + table + (w == null ? "" : " where " + w)
				+ (order == null || order.trim().isEmpty() ? "" : " order by " + order)
				+ (limit > 0 || start > 0 ? " limit " + limit + " offset " + start : "");
	}

	/**
	 * Writes a bean as row of the table: the column values come from the name/value maps, then from the beans given,
	 * first match wins. The first bean is the object written: unless {@link #forceUpdate} it is skipped when the stored row
	 * is at least as new (recordTimestamp), otherwise its ObjectChange is recorded.
	 * @return true when the row was written
	 */
	private boolean save(String table, Object... sources) throws Exception
	{
		// Maps are taken first so that explicit values win over bean fields. For example,
		// with("deviceId", device.deviceId) overrides a toner's own deviceId.
		Map<String, Integer> cols = columns(table);
		Map<String, Object> row = new HashMap<>();
		Object bean = null;
		for (Object src : sources) {
			if (src instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) src).entrySet()) {
					row.putIfAbsent(e.getKey().toString(), e.getValue());
				}
			}
		}
		// Beans are taken in argument order, and each fills only the columns still missing.
		// persistDevice therefore takes the NetworkDevice's value first and the PrintDevice's only
		// for the rest.
		for (Object src : sources) {
			if (src != null && !(src instanceof Map)) {
				// The first non-map source is the object written: it gets the id, the timestamp
				// check, the className and the ObjectChange. Calls that pass only maps, such as
				// the covers, console, usergroups and groupcontacts rows, get none of these.
				bean = bean == null ? src : bean;
				for (String col : cols.keySet()) {
					if (!row.containsKey(col) && field(src.getClass(), col) != null) {
						row.put(col, get(src, col));
					}
				}
			}
		}
		// The class name is stored so that query can recreate the same subclass when the row is
		// read.
		if (bean != null && cols.containsKey("CLASSNAME")) {
			row.putIfAbsent("CLASSNAME", bean.getClass().getName());
		}
		List<String> key = keys.get(table);
		// The last primary key column is taken as the object's id, which matters for tables with
		// composite keys.
		String idCol = key.isEmpty() ? null : key.get(key.size() - 1);
		Object id = idCol == null ? null : row.get(idCol);
		// A new id is drawn only when the bean has a field of that name. It is written back into
		// the bean, so the caller sees the id; persistDeviceGroup and persistCounter rely on this.
		if (bean != null && idCol != null && (id == null || id instanceof Number && ((Number) id).intValue() == 0)
				&& field(bean.getClass(), idCol) != null) {
			// a new object (no id, or numeric id 0): its id from the id manager
			row.put(idCol, newId(table, idCol));
			set(bean, idCol, row.get(idCol));
		}
		// The row is skipped when the stored recordTimestamp is the same as or later than the
		// bean's. Example: stored 10:00:05 and bean 10:00:05 means nothing is written and no
		// change is recorded, while a bean at 10:00:06 is written. A bean with no Date timestamp,
		// or forceUpdate set, is written without this check.
		Object ts = row.get("RECORDTIMESTAMP");
		if (bean != null && !forceUpdate && ts instanceof java.util.Date) {
			try (PreparedStatement ps = byKey("select recordTimestamp from ", table, row); ResultSet rs = ps.executeQuery()) {
				Timestamp stored = rs.next() ? rs.getTimestamp(1) : null;
				if (stored != null && stored.getTime() >= ((java.util.Date) ts).getTime()) {
					return false;
				}
			}
		}
		writeRow(table, row);
		// Rows of objectchanges record no change, or saving a change would create another change
		// without end. Inserts are recorded as "update" too.
		if (bean != null && !table.equals("objectchanges")) {
			addChange(bean.getClass().getSimpleName(), row.get(key.get(key.size() - 1)), "update");
		}
		return true;
	}

	/** the next id of the id manager for the key column of the table (getDeviceGroupId for devicegroups.groupId ...) */
	private Object newId(String table, String col) throws Exception
	{
		// Examples of the getter searched for: devicegroups gives getDeviceGroupId, and inputtrays
		// gives "input" + "TrayId", matched without case to getInputTrayId. Other tables use the
		// key column, such as getTonerLevelId. When no getter returns a String or int, null is
		// returned and becomes the id.
		String name = table.equals("devicegroups") ? "DeviceGroupId" : table.equals("recipientgroups") ? "RecipientGroupId"
				: table.endsWith("trays") ? table.substring(0, table.length() - 5) + "TrayId" : col;
		for (Method m : idManager.getClass().getMethods()) {
			if (m.getName().equalsIgnoreCase("get" + name) && m.getParameterCount() == 0
					&& (m.getReturnType() == String.class || m.getReturnType() == int.class)) {
				return m.invoke(idManager);
			}
		}
		return null;
	}

	/** a statement on the row of the table with the primary key values of the given row */
	private PreparedStatement byKey(String statement, String table, Map<String, Object> row) throws SQLException
	{
		Map<String, Integer> cols = columns(table);
		List<String> key = keys.get(table);
		StringBuilder where = new StringBuilder();
		// Every key column in key order becomes a quoted equality with a placeholder. The values
		// go through dbValue, so enums and dates are bound the same way writeRow binds them.
		for (String k : key) {
			where.append(where.length() == 0 ? "" : " and ").append(quote(k)).append(" = ?");
		}
		PreparedStatement ps = dataStore.connection.prepareStatement(statement + table + " where " + where);
		for (int i = 0; i < key.size(); i++) {
			ps.setObject(i + 1, dbValue(row.get(key.get(i)), cols.get(key.get(i))));
		}
		return ps;
	}

	/** replaces the row with the same primary key by the given column values */
	synchronized void writeRow(String table, Map<String, Object> row) throws Exception
	{
		// A row is replaced by deleting and then inserting rather than by UPDATE. Columns missing
		// from the row map therefore end up NULL or at their default, not at their old values.
		// Being synchronized, one table's delete and insert do not interleave with another
		// writeRow call on this store.
		Map<String, Integer> cols = columns(table);
		List<String> key = keys.get(table);
		List<String> names = new ArrayList<>(), quoted = new ArrayList<>();
		// Only the table's columns that appear in the row map are written, in table order. Row
		// keys that are not columns of the table are ignored, and the keys must be upper case to
		// match.
		for (String col : cols.keySet()) {
			if (row.containsKey(col)) {
				names.add(col);
				quoted.add(quote(col));
			}
		}
		// A table without a primary key gets no delete, so each write adds a row.
		if (!key.isEmpty()) {
			try (PreparedStatement ps = byKey("delete from ", table, row)) {
				ps.executeUpdate();
			}
		}
		String marks = String.join(",", java.util.Collections.nCopies(names.size(), "?"));
		try (PreparedStatement ps = dataStore.connection.prepareStatement("insert into " + table + " ("
				+ String.join(",", quoted) + ") values (" + marks + ")")) {
			for (int i = 0; i < names.size(); i++) {
				Object v = dbValue(row.get(names.get(i)), cols.get(names.get(i)));
				// Nulls are bound with the column's SQL type, which setNull expects.
				if (v == null) {
					ps.setNull(i + 1, cols.get(names.get(i)));
				} else {
					ps.setObject(i + 1, v);
				}
			}
			ps.executeUpdate();
		}
	}

	/** records an ObjectChange in the change list when one is set, else in the table */
	private void addChange(String objectType, Object objectId, String changeType) throws Exception
	{
		// The id is kept as a string. The change time is set through set(), which converts it to
		// the type of the recordTimestamp field.
		ObjectChange change = new ObjectChange(objectId == null ? null : objectId.toString(), objectType, changeType, null, null);
		set(change, "recordTimestamp", new Timestamp(System.currentTimeMillis()));
		if (changelist != null) {
			changelist.add(change);
		} else {
			persistObjectChange(change);
		}
	}

	/** deletes the rows matching the condition and records a deletion of the bean type */
	private void delete(String table, String where, String objectType, Object objectId) throws Exception
	{
		// The condition is raw SQL. With no objectType the rows are removed without a change
		// record, which is how dependent rows are removed before their owner.
		execStatement("delete from " + table + " where " + where);
		if (objectType != null) {
			addChange(objectType, objectId, "delete");
		}
	}

	/** deletes the rows of every table that has the column, apart from the change tables */
	private void deleteEverywhere(String column, Object value) throws Exception
	{
		List<String> tables = new ArrayList<>();
		// The metadata search covers every table that has the column, matching the upper-case name
		// that metaName gives on HSQLDB and H2.
		try (ResultSet rs = dataStore.connection.getMetaData().getColumns(dataStore.connection.getCatalog(),
				dataStore.connection.getSchema(), null, metaName(column))) {
			while (rs.next()) {
				tables.add(rs.getString("TABLE_NAME"));
			}
		}
		for (String table : tables) {
			// objectchanges and tables ending in _bak keep their rows, so the deletion history
			// stays.
			if (!table.equalsIgnoreCase("objectchanges") && !table.toLowerCase().endsWith("_bak")) {
				execStatement("delete from " + table + " where " + column + " = " + q(value));
			}
		}
	}

	/**
	 * reads rows as beans; tables with a className column give the stored subclass, made with its constructor of the
	 * fewest arguments (the notifications built for an agent get this store's agent id, further arguments null)
	 */
	@SuppressWarnings("unchecked")
	private <T> List<T> query(Class<T> type, String table, String where, String filter, String order, int start, int limit)
			throws Exception
	{
		List<T> list = new ArrayList<>();
		try (ResultSet rs = getResultSet(sql(table, where, filter, order, start, limit), false)) {
			// The className column is checked once per query through the column cache.
			boolean typed = columns(table).containsKey("CLASSNAME");
			while (rs.next()) {
				// A stored class name that cannot be loaded throws ClassNotFoundException and ends
				// the whole query.
				Class<?> c = typed && rs.getString("className") != null ? Class.forName(rs.getString("className")) : type;
				// The declared constructor with the fewest parameters is chosen. setAccessible
				// lets it be private or protected.
				java.lang.reflect.Constructor<?> make = Arrays.stream(c.getDeclaredConstructors())
						.min(java.util.Comparator.comparingInt(java.lang.reflect.Constructor::getParameterCount)).get();
				Object[] args = new Object[make.getParameterCount()];
				// Only a first String parameter is filled, with this store's agent id. Other
				// arguments stay null, and a primitive parameter would make newInstance throw.
				if (args.length > 0 && make.getParameterTypes()[0] == String.class)
					args[0] = agentId;
				make.setAccessible(true);
				T bean = (T) make.newInstance(args);
				map(rs, bean);
				list.add(bean);
			}
			rs.getStatement().close();
		}
		return list;
	}

	private <T> T first(Class<T> type, String table, String where, String order) throws Exception
	{
		// first() takes the first row of the ordered result, or null when there is none.
		List<T> list = query(type, table, where, null, order, 0, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void refill(Collection target, List<?> rows)
	{
		// The target is refilled in place, so every holder of the collection sees the new
		// contents.
		target.clear();
		target.addAll(rows);
	}

	private static String dev(NetworkDevice device)
	{
		// The device id is quoted through q(), so dev and ton give conditions such as deviceId =
		// 'd1' for the where clause of a query.
		return "deviceId = " + q(device.deviceId);
	}

	private static String ton(Toner toner)
	{
		return "tonerId = " + q(toner.tonerId);
	}

	// ---------------------------------------------------------------- devices

	public void persistDevice(NetworkDevice device) throws Exception
	{
		// The devices row takes the NetworkDevice's fields first and the PrintDevice's for the
		// remaining columns. The change is recorded for the NetworkDevice.
		save("devices", device, device.printDevice);
	}

	public void deleteDevice(NetworkDevice device) throws Exception
	{
		// Every non-change table with a deviceId column loses the device's rows. One delete change
		// is then recorded under the device's class name.
		deleteEverywhere("deviceId", device.deviceId);
		addChange(device.getClass().getSimpleName(), device.deviceId, "delete");
	}

	public void loadDevices(DeviceList devices, String filter, String order, int start, int limit) throws Exception
	{
		// Each device's print data, toners, trays and console load on the calling thread before
		// the device is added.
		for (NetworkDevice device : query(NetworkDevice.class, "devices", null, filter, order, start, limit)) {
			loadDeviceData(device);
			devices.add(device);
		}
	}

	/** loads the devices, then their counters, levels, changes, requests, orders and alerts in parallel */
	public void loadDevicesThreaded(DeviceList devices, String filter, String order, int start, int limit, StoreHandler handler)
			throws Exception
	{
		List<NetworkDevice> list = query(NetworkDevice.class, "devices", null, filter, order, start, limit);
		// The number of recent changes used for the reach calculation is read once from the
		// agent's SNMP config, before any task starts.
		int nLastChanges = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getCalcNLastChanges();
		// At least two threads are used. All tasks share this store's single connection.
		ExecutorService pool = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));
		try {
			List<Future<Object>> tasks = new ArrayList<>();
			for (NetworkDevice device : list) {
				tasks.add(pool.submit(() -> {
					loadDeviceData(device);
					handler.loadCounterSet(device);
					handler.loadTonerLevelSet(device);
					handler.loadTonerChangeSet(device);
					handler.loadTonerReachCalculationBase(device, nLastChanges);
					handler.loadTonerChangeRequestSet(device);
					handler.loadTonerOrderSet(device);
					handler.loadAlertSet(device);
					return null;
				}));
			}
			// get() waits for each task in turn and rethrows a failure as ExecutionException. The
			// pool is shut down in every case by the finally block.
			for (Future<Object> task : tasks) {
				task.get();
			}
		} finally {
			pool.shutdown();
		}
		// Devices are added only after every task has finished, so a failed load leaves the
		// caller's list as it was.
		devices.addAll(list);
	}

	/** the print device values of the devices row, toners, contract, trays and console */
	private void loadDeviceData(NetworkDevice device) throws Exception
	{
		// The devices row is mapped onto the print device, so shared columns land in both the
		// NetworkDevice and its PrintDevice.
		if (device.printDevice == null) {
			device.initPrintDevice();
		}
		PrintDevice pd = device.printDevice;
		try (ResultSet rs = getResultSet(sql("devices", dev(device), null, null, 0, 0), false)) {
			if (rs.next()) {
				map(rs, pd);
			}
			rs.getStatement().close();
		}
		refill(pd.toners, query(Toner.class, "toners", dev(device), null, "tonerIndex", 0, 0));
		device.setParent(device);
		for (Toner toner : pd.toners) {
			if (assignParts) {
				// A toner without a resolvable part is logged and the load goes on, so one bad
				// supply does not stop the device.
				try {
					toner.getPart();
				} catch (Exception e) {
					LogManager.logger.getLog().warning("No supply part for toner " + toner.tonerId + ": " + e.getMessage());
				}
			}
		}
		Contract contract = first(Contract.class, "contracts", dev(device), null);
		// Without a stored contract, the device keeps the contract it already has.
		if (contract != null) {
			pd.contract = contract;
		}
		refill(pd.inputTrays, query(InputTray.class, "inputtrays", dev(device), null, null, 0, 0));
		refill(pd.outputTrays, query(OutputTray.class, "outputtrays", dev(device), null, null, 0, 0));
		loadDeviceConsole(device, null, null, 0, 0);
	}

	public void persistDeviceContract(NetworkDevice device) throws Exception
	{
		if (device.printDevice != null && device.printDevice.contract != null) {
			// The map gives the contract row the device's id, in place of any value in the
			// contract bean.
			save("contracts", device.printDevice.contract, with("deviceId", device.deviceId));
		}
	}

	public void persistDeviceInputTrays(NetworkDevice device) throws Exception
	{
		for (InputTray tray : device.printDevice.inputTrays) {
			save("inputtrays", tray, with("deviceId", device.deviceId));
		}
	}

	public void persistDeviceOutputTrays(NetworkDevice device) throws Exception
	{
		for (OutputTray tray : device.printDevice.outputTrays) {
			save("outputtrays", tray, with("deviceId", device.deviceId));
		}
	}

	/** the cover states the device reports by its cover alerts (not cleared) */
	public void persistDeviceCovers(NetworkDevice device) throws Exception
	{
		// The stored covers are replaced as a whole. They are built from maps only, so they get no
		// id, no timestamp check and no change record.
		execStatement("delete from covers where " + dev(device));
		for (DeviceAlert alert : device.printDevice.alerts) {
			if (alert.alertGroup == AlertGroups.cover.getValue() && !alert.alertCleared) {
				save("covers", with("deviceId", device.deviceId, "coverIndex", alert.alertGroupIndex, "coverDesc",
						alert.alertDescription, "coverStatus", alert.alertCode, "recordTimestamp", alert.alertDate));
			}
		}
	}

	/** writes the display lines of the console */
	public void persistDeviceConsole(NetworkDevice device) throws Exception
	{
		execStatement("delete from console where " + dev(device));
		// Lines are numbered from 0 in list order. loadDeviceConsole reads them by lineNo, so the
		// order comes back as written.
		int lineNo = 0;
		for (String line : device.printDevice.console.displayLines) {
			save("console", with("deviceId", device.deviceId, "lineNo", lineNo++, "displayLine", line,
					"recordTimestamp", new Timestamp(System.currentTimeMillis())));
		}
	}

	public void loadDeviceConsole(NetworkDevice device, String filter, String order, int start, int limit) throws Exception
	{
		List<String> lines = device.printDevice.console.displayLines;
		// The list is emptied first, so a device without console rows ends with an empty console.
		lines.clear();
		try (ResultSet rs = getResultSet(sql("console", dev(device), filter, order == null ? "lineNo" : order, start, limit), false)) {
			while (rs.next()) {
				lines.add(rs.getString("displayLine"));
			}
			rs.getStatement().close();
		}
	}

	/** the tracked changes of the devices (server site) into the change list */
	public void loadDeviceChangedItems() throws Exception
	{
		// Creating the list here also redirects every later addChange of this store into it,
		// instead of the table.
		if (changelist == null) {
			changelist = new ObjectChangesList();
		}
		loadObjectChanges(changelist, "objectType = 'NetworkDevice'", "changeId", 0, 0);
	}

	// ---------------------------------------------------------------- toners and levels

	public void persistDeviceToner(NetworkDevice device) throws Exception
	{
		for (Toner toner : device.printDevice.toners) {
			persistToner(device, toner);
		}
	}

	public void persistToner(NetworkDevice device, Toner toner) throws Exception
	{
		// A part is assigned only when assignParts is set and the supply has none yet.
		if (assignParts && toner.partId == null) {
			assignPart(device, toner);
		}
		// a supply read before its device was added has no device id yet
		toner.deviceId = device.deviceId;
		save("toners", toner);
	}

	/** links the supply to the part of its model's supply, a new part from the supply's data when there is none yet */
	private void assignPart(NetworkDevice device, Toner toner) throws Exception
	{
		SupplyPartList parts = AgentManager.getInstance().getDeviceHandler(agentId).getSupplyParts();
		// An existing part is looked up by manufacturer, model and the supply's data from the
		// agent's device handler.
		SupplyPart part = parts.getByToner(device.manufacturer, device.model, toner);
		if (part == null) {
			part = new SupplyPart();
			part.manufacturer = device.manufacturer;
			part.model = device.model;
			part.tonerIndex = toner.tonerIndex;
			part.tonerDescription = toner.tonerDescription;
			part.tonerColor = toner.tonerColor;
			part.tonerType = toner.tonerType;
			part.tonerMaxLevel = toner.tonerMaxLevel;
			// save gives the new part its id, and the part is then added to the handler's list so
			// the next supply of the same model finds it.
			persistSupplyPart(part);
			parts.add(part);
		}
		toner.partId = part.partId;
	}

	public void deleteToner(Toner toner) throws Exception
	{
		// Every non-change table with a tonerId column loses the toner's rows, and one delete
		// change is recorded.
		deleteEverywhere("tonerId", toner.tonerId);
		addChange(toner.getClass().getSimpleName(), toner.tonerId, "delete");
	}

	public List<Toner> getToners(String filter, String order, int start, int limit) throws Exception
	{
		return query(Toner.class, "toners", null, filter, order, start, limit);
	}

	public void persistTonerLevel(NetworkDevice device, Toner toner, TonerLevel level) throws Exception
	{
		// The map supplies the device and toner ids, in place of any ids the level bean holds.
		save("tonerlevels", level, with("deviceId", device.deviceId, "tonerId", toner.tonerId));
	}

	public void persistDeviceTonerLevels(NetworkDevice device) throws Exception
	{
		for (Toner toner : device.printDevice.toners) {
			for (TonerLevel level : toner.tonerLevels) {
				persistTonerLevel(device, toner, level);
			}
		}
	}

	public void persistDeviceLastTonerLevels(NetworkDevice device) throws Exception
	{
		for (Toner toner : device.printDevice.toners) {
			// Only the level that getMaxLevel picks is written; a toner without levels is skipped.
			TonerLevel level = toner.tonerLevels.getMaxLevel();
			if (level != null) {
				persistTonerLevel(device, toner, level);
			}
		}
	}

	public void persistTonerIncLevel(NetworkDevice device, Toner toner, TonerLevel level) throws Exception
	{
		save("inctonerlevels", level, with("deviceId", device.deviceId, "tonerId", toner.tonerId));
	}

	public void persistTonerIncLevel(TonerLevel level) throws Exception
	{
		// Without the map, the device and toner ids come from the level bean's own fields.
		save("inctonerlevels", level);
	}

	/** the last inconsistent level decrease and increase of each toner */
	public void persistDeviceIncTonerLevels(NetworkDevice device) throws Exception
	{
		for (Toner toner : device.printDevice.toners) {
			for (TonerLevel level : new TonerLevel[] { toner.lastIncLevelDecrease, toner.lastIncLevelIncrease }) {
				if (level != null) {
					persistTonerIncLevel(device, toner, level);
				}
			}
		}
	}

	public void deleteTonerLevels(NetworkDevice device) throws Exception
	{
		// Both level tables are emptied for the device without change records.
		delete("tonerlevels", dev(device), null, null);
		delete("inctonerlevels", dev(device), null, null);
	}

	/** keeps the latest level of each toner */
	public void loadTonerLevelSet(NetworkDevice device) throws Exception
	{
		for (Toner toner : device.printDevice.toners) {
			// Ordered by id descending with a limit of 1, this keeps the single newest level of
			// each toner.
			refill(toner.tonerLevels, query(TonerLevel.class, "tonerlevels", and(dev(device), ton(toner)), null,
					"tonerLevelId desc", 0, 1));
		}
	}

	public void loadDeviceTonerLevels(NetworkDevice device, Toner toner, String filter, String order, int start, int limit)
			throws Exception
	{
		refill(toner.tonerLevels, query(TonerLevel.class, "tonerlevels", and(dev(device), ton(toner)), filter, order, start, limit));
	}

	public List<TonerLevel> getTonerLevels(Toner toner, String filter, String order, int start, int limit) throws Exception
	{
		return query(TonerLevel.class, "tonerlevels", ton(toner), filter, order, start, limit);
	}

	public List<TonerLevel> getTonerLevels(String filter, String order, int start, int limit) throws Exception
	{
		return query(TonerLevel.class, "tonerlevels", null, filter, order, start, limit);
	}

	public TonerLevel getTonerLevel(Toner toner, int tonerLevelId) throws Exception
	{
		return first(TonerLevel.class, "tonerlevels", and(ton(toner), "tonerLevelId = " + tonerLevelId), null);
	}

	public TonerLevel getTonerLevelByOrigin(Toner toner, int originId) throws Exception
	{
		return first(TonerLevel.class, "tonerlevels", and(ton(toner), "originId = " + originId), null);
	}

	public TonerLevel getIncTonerLevelByOrigin(Toner toner, int originId) throws Exception
	{
		return first(TonerLevel.class, "inctonerlevels", and(ton(toner), "originId = " + originId), null);
	}

	public TonerLevel getDeviceFirstTonerLevel(NetworkDevice device, Toner toner) throws Exception
	{
		return first(TonerLevel.class, "tonerlevels", and(dev(device), ton(toner)), "tonerLevelId");
	}

	public void loadIncTonerLevels(TonerLevelList levels, String filter, String order, int start, int limit) throws Exception
	{
		levels.addAll(query(TonerLevel.class, "inctonerlevels", null, filter, order, start, limit));
	}

	// ---------------------------------------------------------------- toner changes, requests and orders

	public void persistTonerChange(NetworkDevice device, TonerChange change) throws Exception
	{
		save("tonerchanges", change, with("deviceId", device.deviceId));
	}

	public void persistDeviceTonerChanges(NetworkDevice device) throws Exception
	{
		for (Toner toner : device.printDevice.toners) {
			for (TonerChange change : toner.tonerChanges) {
				// The map puts the owning toner's id on each change, as well as the device id.
				save("tonerchanges", change, with("deviceId", device.deviceId, "tonerId", toner.tonerId));
			}
		}
	}

	public void deleteTonerChange(TonerChange change) throws Exception
	{
		deleteTonerChange(change.tonerChangeId);
	}

	public void deleteTonerChange(int tonerChangeId) throws Exception
	{
		// A missing id deletes nothing but still records the delete change.
		delete("tonerchanges", "tonerChangeId = " + tonerChangeId, "TonerChange", tonerChangeId);
	}

	public TonerChange getTonerChange(int tonerChangeId) throws Exception
	{
		return first(TonerChange.class, "tonerchanges", "tonerChangeId = " + tonerChangeId, null);
	}

	public List<TonerChange> getTonerChanges(Toner toner, String filter, String order, int start, int limit) throws Exception
	{
		return query(TonerChange.class, "tonerchanges", ton(toner), filter, order, start, limit);
	}

	public List<TonerChange> getTonerChanges(NetworkDevice device, String filter, String order, int start, int limit)
			throws Exception
	{
		return query(TonerChange.class, "tonerchanges", dev(device), filter, order, start, limit);
	}

	public TonerChangeList getTonerChanges(String filter, String order, int start, int limit) throws Exception
	{
		TonerChangeList list = new TonerChangeList(null);
		list.addAll(query(TonerChange.class, "tonerchanges", null, filter, order, start, limit));
		return list;
	}

	/** keeps the unsent changes and the latest change of each toner */
	public void loadTonerChangeSet(NetworkDevice device) throws Exception
	{
		for (Toner toner : device.printDevice.toners) {
			// Example: a toner with changes 5 (sent), 7 (unsent) and 9 (sent) keeps 7 and 9, in id
			// order.
			refill(toner.tonerChanges, query(TonerChange.class, "tonerchanges", and(dev(device), ton(toner)),
					"tonerChangeSend = false or tonerChangeId = (select max(tonerChangeId) from tonerchanges where "
							+ and(dev(device), ton(toner)) + ")", "tonerChangeId", 0, 0));
		}
	}

	public void loadDeviceTonerChanges(NetworkDevice device, Toner toner, String filter, String order, int start, int limit)
			throws Exception
	{
		refill(toner.tonerChanges, query(TonerChange.class, "tonerchanges", and(dev(device), ton(toner)), filter, order, start, limit));
	}

	public void persistTonerChangeRequest(NetworkDevice device, TonerChangeRequest request) throws Exception
	{
		save("changerequests", request, with("deviceId", device.deviceId));
	}

	public void persistDeviceTonerChangeRequests(NetworkDevice device) throws Exception
	{
		for (Toner toner : device.printDevice.toners) {
			for (TonerChangeRequest request : toner.tonerChangeRequests) {
				save("changerequests", request, with("deviceId", device.deviceId, "tonerId", toner.tonerId));
			}
		}
	}

	/** keeps the unsent requests and the latest request of each toner */
	public void loadTonerChangeRequestSet(NetworkDevice device) throws Exception
	{
		for (Toner toner : device.printDevice.toners) {
			// Same selection as the toner changes: unsent requests plus the one with the highest
			// id.
			refill(toner.tonerChangeRequests, query(TonerChangeRequest.class, "changerequests", and(dev(device), ton(toner)),
					"tonerRequestSend = false or tonerChangeRequestId = (select max(tonerChangeRequestId) from changerequests where "
							+ and(dev(device), ton(toner)) + ")", "tonerChangeRequestId", 0, 0));
		}
	}

	public void loadDeviceTonerChangeRequests(NetworkDevice device, Toner toner, String filter, String order, int start,
			int limit) throws Exception
	{
		refill(toner.tonerChangeRequests, query(TonerChangeRequest.class, "changerequests", and(dev(device), ton(toner)), filter,
				order, start, limit));
	}

	public void persistTonerOrder(NetworkDevice device, TonerOrder order) throws Exception
	{
		save("tonerorders", order, with("deviceId", device.deviceId));
	}

	public void persistTonerOrder(TonerOrder order, boolean createRefreshObjectChange) throws Exception
	{
		save("tonerorders", order);
		if (createRefreshObjectChange) {
			// The refresh change is recorded even when save skipped a stale order. It comes on top
			// of save's own update change.
			addChange(order.getClass().getSimpleName(), order.tonerOrderId, "refresh");
		}
	}

	public void persistDeviceTonerOrders(NetworkDevice device) throws Exception
	{
		for (Toner toner : device.printDevice.toners) {
			for (TonerOrder order : toner.tonerOrders) {
				save("tonerorders", order, with("deviceId", device.deviceId, "tonerId", toner.tonerId));
			}
		}
	}

	public void deleteTonerOrder(TonerOrder order) throws Exception
	{
		delete("tonerorders", "tonerOrderId = " + q(order.tonerOrderId), order.getClass().getSimpleName(), order.tonerOrderId);
	}

	public TonerOrder getTonerOrder(String tonerOrderId) throws Exception
	{
		return first(TonerOrder.class, "tonerorders", "tonerOrderId = " + q(tonerOrderId), null);
	}

	public List<TonerOrder> getTonerOrders(Toner toner, String filter, String order, int start, int limit) throws Exception
	{
		return query(TonerOrder.class, "tonerorders", ton(toner), filter, order, start, limit);
	}

	public TonerOrderList getTonerOrders(NetworkDevice device, String filter, String order, int start, int limit) throws Exception
	{
		TonerOrderList list = new TonerOrderList(null);
		list.addAll(query(TonerOrder.class, "tonerorders", dev(device), filter, order, start, limit));
		return list;
	}

	public TonerOrderList getTonerOrders(String filter, String order, int start, int limit) throws Exception
	{
		TonerOrderList list = new TonerOrderList(null);
		list.addAll(query(TonerOrder.class, "tonerorders", null, filter, order, start, limit));
		return list;
	}

	public void loadTonerOrderSet(NetworkDevice device) throws Exception
	{
		for (Toner toner : device.printDevice.toners) {
			loadTonerOrderSet(device, toner);
		}
	}

	/** keeps the unhandled orders and the latest order of the toner */
	public void loadTonerOrderSet(NetworkDevice device, Toner toner) throws Exception
	{
		// Kept are unhandled orders plus those at the latest order date. Two orders sharing that
		// date are both kept.
		refill(toner.tonerOrders, query(TonerOrder.class, "tonerorders", and(dev(device), ton(toner)),
				"orderHandled = false or tonerOrderDate = (select max(tonerOrderDate) from tonerorders where "
						+ and(dev(device), ton(toner)) + ")", "tonerOrderDate", 0, 0));
	}

	public void loadDeviceTonerOrders(NetworkDevice device, Toner toner, String filter, String order, int start, int limit)
			throws Exception
	{
		refill(toner.tonerOrders, query(TonerOrder.class, "tonerorders", and(dev(device), ton(toner)), filter, order, start, limit));
	}

	public void persistOrderRun(OrderRun orderRun) throws Exception
	{
		save("orderruns", orderRun);
	}

	public void loadOrderRuns(OrderRunList orderRuns, String filter, String order, int start, int limit) throws Exception
	{
		orderRuns.addAll(query(OrderRun.class, "orderruns", null, filter, order, start, limit));
	}

	// ---------------------------------------------------------------- counters

	private void persistCounter(Object deviceId, PrintCounter counter) throws Exception
	{
		// The counter is saved first, so a new counter already has its id when its tcounters row
		// is written with it.
		save("counters", counter, with("deviceId", deviceId));
		if (counter.tCounter != null) {
			save("tcounters", counter.tCounter, with("deviceId", deviceId, "counterId", counter.counterId));
		}
	}

	public void persistDeviceCounters(NetworkDevice device) throws Exception
	{
		for (PrintCounter counter : device.printDevice.counters) {
			persistCounter(device.deviceId, counter);
		}
	}

	public void persistLastDeviceCounters(NetworkDevice device) throws Exception
	{
		// Only the counter that getMaxCounter picks is written; a device without counters writes
		// nothing.
		PrintCounter counter = device.printDevice.counters.getMaxCounter();
		if (counter != null) {
			persistCounter(device.deviceId, counter);
		}
	}

	public void persistCounters(PrintCounterList counters) throws Exception
	{
		for (PrintCounter counter : counters) {
			// Each counter supplies its own device id, so the list may mix devices.
			persistCounter(counter.deviceId, counter);
		}
	}

	/** keeps the latest reading of the device and its running (not cleared) period and contingent counters */
	public void loadCounterSet(NetworkDevice device) throws Exception
	{
		// The type 0 counter with the highest id comes first. The types 1, 3, 4 and 6 with
		// clearingId 0 follow in id order, and each counter gets its tCounter row.
		List<PrintCounter> list = query(PrintCounter.class, "counters", and(dev(device), "counterType = 0"), null, "counterId desc", 0, 1);
		list.addAll(query(PrintCounter.class, "counters", and(dev(device), "counterType in (1, 3, 4, 6) and clearingId = 0"), null, "counterId", 0, 0));
		for (PrintCounter counter : list) {
			loadTCounter(counter);
		}
		refill(device.printDevice.counters, list);
	}

	public void loadCounters(PrintCounterList counters, String filter, String order, int start, int limit) throws Exception
	{
		counters.addAll(query(PrintCounter.class, "counters", null, filter, order, start, limit));
	}

	public List<PrintCounter> getCounters(String filter, String order, int start, int limit) throws Exception
	{
		return query(PrintCounter.class, "counters", null, filter, order, start, limit);
	}

	public List<PrintCounter> getDeviceCounters(NetworkDevice device, String filter, String order, int start, int limit)
			throws Exception
	{
		return query(PrintCounter.class, "counters", dev(device), filter, order, start, limit);
	}

	public void loadDeviceCounters(NetworkDevice device, String filter, String order, int start, int limit) throws Exception
	{
		refill(device.printDevice.counters, getDeviceCounters(device, filter, order, start, limit));
	}

	public PrintCounter getPrintCounter(NetworkDevice device, int counterId) throws Exception
	{
		return first(PrintCounter.class, "counters", and(dev(device), "counterId = " + counterId), null);
	}

	/**
	 * the counter with the id, or with isOldest the first one from that id on; isClearing restricts to counters of a
	 * clearing
	 */
	public PrintCounter getPrintCounter(int counterId, boolean isOldest, boolean isClearing) throws Exception
	{
		// Example: (100, true, true) queries counterId >= 100 and clearingId > 0, ordered by id,
		// and returns the first match.
		String where = isOldest ? "counterId >= " + counterId : "counterId = " + counterId;
		return first(PrintCounter.class, "counters", and(where, isClearing ? "clearingId > 0" : null), "counterId");
	}

	public PrintCounter getPrintCounterByOrigin(NetworkDevice device, int originId) throws Exception
	{
		return first(PrintCounter.class, "counters", and(dev(device), "originId = " + originId), null);
	}

	public void setCountersCleared(NetworkDevice device) throws Exception
	{
		// Updated in place, without touching recordTimestamp and without change records.
		execStatement("update counters set cleared = true where " + dev(device));
	}

	public void deleteCounters(NetworkDevice device, boolean clearedOnly) throws Exception
	{
		// The tcounters and colorlevelcounters rows go first. Their subquery reads counters, which
		// would find nothing once the counters were deleted.
		String where = and(dev(device), clearedOnly ? "cleared = true" : null);
		for (String table : new String[] { "tcounters", "colorlevelcounters" }) {
			execStatement("delete from " + table + " where " + dev(device) + " and counterId in (select counterId from counters where "
					+ where + ")");
		}
		delete("counters", where, null, null);
	}

	public void loadTCounter(PrintCounter counter) throws Exception
	{
		// The tCounter is null when the counter has no tcounters row.
		counter.tCounter = first(TCounterRow.class, "tcounters", "counterId = " + counter.counterId, null);
	}

	/** the extended counter values of the history row */
	public void fillTCounter(TCounterHistory history) throws Exception
	{
		fillRow("tcounters", history);
	}

	/** the color level counter values of the history row */
	public void fillColorLevelCounter(CounterHistory history) throws Exception
	{
		fillRow("colorlevelcounters", history);
	}

	private void fillRow(String table, PrintCounter counter) throws Exception
	{
		// Without a matching row the bean is left as it was.
		try (ResultSet rs = getResultSet(sql(table, "deviceId = " + q(counter.deviceId) + " and counterId = " + counter.counterId,
				null, null, 0, 0), false)) {
			if (rs.next()) {
				map(rs, counter);
			}
			rs.getStatement().close();
		}
	}

	public void persistTCounterName(TCounter tCounter) throws Exception
	{
		// The row key comes from the bean's own fields; a new id comes from the id manager when
		// the key field is 0 or null.
		save("tcounternames", tCounter);
	}

	public void persistTCounterNames(TCounterList tCounters) throws Exception
	{
		for (TCounter tCounter : tCounters) {
			persistTCounterName(tCounter);
		}
	}

	public void loadTCounterNames(TCounterList tCounters, String filter, String order, int start, int limit) throws Exception
	{
		tCounters.addAll(query(TCounter.class, "tcounternames", null, filter, order, start, limit));
	}

	public void persistClearing(CounterClearing clearing) throws Exception
	{
		save("counterclearings", clearing);
	}

	public void loadClearings(ClearingList clearings, String filter, String order, int start, int limit) throws Exception
	{
		clearings.addAll(query(CounterClearing.class, "counterclearings", null, filter, order, start, limit));
	}

	// ---------------------------------------------------------------- alerts, tickets, events

	public void persistAlert(NetworkDevice device, DeviceAlert alert) throws Exception
	{
		// The map gives the alert row this device's id over the alert's own value.
		save("alerts", alert, with("deviceId", device.deviceId));
	}

	public void persistDeviceAlerts(NetworkDevice device) throws Exception
	{
		for (DeviceAlert alert : device.printDevice.alerts) {
			persistAlert(device, alert);
		}
	}

	public void deleteAlerts(NetworkDevice device) throws Exception
	{
		delete("alerts", dev(device), null, null);
	}

	/** keeps the alerts not cleared */
	public void loadAlertSet(NetworkDevice device) throws Exception
	{
		// The literal false is used in the filter here, not the engine's falseString.
		refill(device.printDevice.alerts, query(DeviceAlert.class, "alerts", dev(device), "alertCleared = false", "alertId", 0, 0));
		device.setParent(device);
	}

	public void loadDeviceAlerts(NetworkDevice device, String filter, String order, int start, int limit) throws Exception
	{
		refill(device.printDevice.alerts, getDeviceAlerts(device, filter, order, start, limit));
		device.setParent(device);
	}

	public List<DeviceAlert> getDeviceAlerts(NetworkDevice device, String filter, String order, int start, int limit)
			throws Exception
	{
		return query(DeviceAlert.class, "alerts", dev(device), filter, order, start, limit);
	}

	public DeviceAlert getAlert(int alertId) throws Exception
	{
		return first(DeviceAlert.class, "alerts", "alertId = " + alertId, null);
	}

	public DeviceAlert getAlertByTicket(String ticketId) throws Exception
	{
		// The newest alert (highest id) for the ticket is returned when several refer to it.
		return first(DeviceAlert.class, "alerts", "ticketId = " + q(ticketId), "alertId desc");
	}

	public DeviceAlert getAlertByOrigin(NetworkDevice device, int originId) throws Exception
	{
		return first(DeviceAlert.class, "alerts", and(dev(device), "originId = " + originId), null);
	}

	public void persistTicket(Ticket ticket, boolean createRefreshObjectChange) throws Exception
	{
		save("tickets", ticket);
		if (createRefreshObjectChange) {
			addChange(ticket.getClass().getSimpleName(), ticket.ticketId, "refresh");
		}
	}

	public TicketList getTickets(String filter, String order, int start, int limit) throws Exception
	{
		TicketList list = new TicketList();
		list.addAll(query(Ticket.class, "tickets", null, filter, order, start, limit));
		return list;
	}

	public Ticket getTicket(String ticketId) throws Exception
	{
		return first(Ticket.class, "tickets", "ticketId = " + q(ticketId), null);
	}

	/** the event row carries group and address of its device for the event history */
	public void persistEvent(DeviceEvent event, boolean createRefreshTicketObjectChange) throws Exception
	{
		Map<String, Object> device = new HashMap<>();
		// The device's group and address come from its row. When the device is missing, the map
		// stays empty and the event's own fields are used.
		try (ResultSet rs = getResultSet("select groupId, ipAddress from devices where deviceId = " + q(event.deviceId), false)) {
			if (rs.next()) {
				device = with("groupId", rs.getString(1), "ipAddress", rs.getString(2));
			}
			rs.getStatement().close();
		}
		save("events", event, device);
		if (createRefreshTicketObjectChange) {
			// The event id is read through reflection after save, so a newly assigned id is the
			// one recorded.
			addChange(event.getClass().getSimpleName(), get(event, "eventId"), "refresh");
		}
	}

	public DeviceEventList getEvents(String filter, String order, int start, int limit) throws Exception
	{
		DeviceEventList list = new DeviceEventList();
		list.addAll(query(DeviceEvent.class, "events", null, filter, order, start, limit));
		return list;
	}

	public DeviceEvent getEvent(String eventId) throws Exception
	{
		return first(DeviceEvent.class, "events", "eventId = " + q(eventId), null);
	}

	// ---------------------------------------------------------------- groups, contracts, parts

	public void persistDeviceGroup(DeviceGroup group) throws Exception
	{
		save("devicegroups", group);
		// a new group has its id only now: its contract belongs to it
		if (group.contract != null) {
			// save has written the group's new id back into the bean before this line reads it.
			group.contract.deviceGroupId = group.groupId;
		}
	}

	public void persistGroupRanges(DeviceGroup group) throws Exception
	{
		// The group's ranges are replaced as a whole, each saved with the group's id.
		execStatement("delete from groupipranges where groupId = " + q(group.groupId));
		for (IpRange range : group.ipRanges) {
			save("groupipranges", range, with("groupId", group.groupId));
		}
	}

	public void deleteDeviceGroup(DeviceGroup group) throws Exception
	{
		// The ranges go first, without a change record, and the group's deletion is then recorded
		// once.
		delete("groupipranges", "groupId = " + q(group.groupId), null, null);
		delete("devicegroups", "groupId = " + q(group.groupId), group.getClass().getSimpleName(), group.groupId);
	}

	/** the groups with their ip ranges and contract */
	public void loadDeviceGroups(GroupList groups, String filter, String order, int start, int limit) throws Exception
	{
		for (DeviceGroup group : query(DeviceGroup.class, "devicegroups", null, filter, order, start, limit)) {
			// Each group costs two more queries, one for its ranges and one for its contract.
			refill(group.ipRanges, query(IpRange.class, "groupipranges", "groupId = " + q(group.groupId), null, null, 0, 0));
			Contract contract = first(Contract.class, "contracts", "deviceGroupId = " + q(group.groupId), null);
			if (contract != null) {
				group.contract = contract;
			}
			// a group stored without contract gets its own, not one with the system contract's ids
			group.contract.deviceGroupId = group.groupId;
			groups.add(group);
		}
	}

	public void persistContract(Contract contract) throws Exception
	{
		if (contract != null) {
			save("contracts", contract);
		}
	}

	public void deleteContract(Contract contract) throws Exception
	{
		if (contract != null) {
			// The contract id is read through reflection and quoted, so a null id gives contractId
			// = NULL.
			Object id = get(contract, "contractId");
			delete("contracts", "contractId = " + q(id), contract.getClass().getSimpleName(), id);
		}
	}

	public Contract getContract(String contractId) throws Exception
	{
		return first(Contract.class, "contracts", "contractId = " + q(contractId), null);
	}

	/** the contract of the device and group given: ("0", "0") is the system contract */
	public Contract getContract(String deviceId, String deviceGroupId) throws Exception
	{
		// Both ids are compared as quoted strings, so the system contract is found by deviceId '0'
		// and deviceGroupId '0'.
		return first(Contract.class, "contracts", "deviceId = " + q(deviceId) + " and deviceGroupId = " + q(deviceGroupId), null);
	}

	public void persistSupplyPart(SupplyPart part) throws Exception
	{
		save("parts", part);
	}

	public void deletePart(SupplyPart part) throws Exception
	{
		delete("parts", "partId = " + q(part.partId), part.getClass().getSimpleName(), part.partId);
	}

	public void loadSupplyParts(SupplyPartList parts, String filter, String order, int start, int limit) throws Exception
	{
		parts.addAll(query(SupplyPart.class, "parts", null, filter, order, start, limit));
	}

	// ---------------------------------------------------------------- contacts, logins, recipients

	public void persistContact(Contact contact) throws Exception
	{
		save("contacts", contact);
	}

	/** the logins of a customer or client */
	public void persistContactLogins(Contact contact) throws Exception
	{
		// The logins are read through reflection because only some Contact subclasses have them.
		// Every element is cast to UserLogin for the group rows.
		Object logins = get(contact, "logins");
		if (logins instanceof Iterable) {
			for (Object login : (Iterable<?>) logins) {
				save("userlogins", login, with("contactId", contact.contactId));
				persistUserGroups((UserLogin) login);
			}
		}
	}

	public void persistLogin(UserLogin login) throws Exception
	{
		save("userlogins", login);
		persistUserGroups(login);
	}

	private void persistUserGroups(UserLogin login) throws Exception
	{
		// The user's group rows are replaced as a whole. They are built from maps only, so they
		// get no change records.
		execStatement("delete from usergroups where userId = " + q(login.userId));
		for (String groupId : login.getGroupIds()) {
			save("usergroups", with("userId", login.userId, "groupId", groupId, "recordTimestamp",
					new Timestamp(System.currentTimeMillis())));
		}
	}

	public void deleteLogin(UserLogin login) throws Exception
	{
		// The group rows go first without a change record; the login's deletion is then recorded
		// once.
		delete("usergroups", "userId = " + q(login.userId), null, null);
		delete("userlogins", "userId = " + q(login.userId), login.getClass().getSimpleName(), login.userId);
	}

	public void deleteContact(Contact contact) throws Exception
	{
		// The group memberships are removed first without a change record, and the contact's
		// deletion is then recorded once.
		delete("groupcontacts", "contactId = " + q(contact.contactId), null, null);
		delete("contacts", "contactId = " + q(contact.contactId), contact.getClass().getSimpleName(), contact.contactId);
	}

	private String ofClass(Class<?> type)
	{
		// The stored class name tells apart the contact kinds that share the contacts table.
		return "className = " + q(type.getName());
	}

	/** maps the stored contact row of the bean's class onto it, with its logins */
	private void loadContact(Contact contact, Collection<UserLogin> logins, String filter, String order) throws Exception
	{
		// The first row of the bean's class, after filter and order, is mapped onto the bean; with
		// no row the bean keeps its values.
		try (ResultSet rs = getResultSet(sql("contacts", ofClass(contact.getClass()), filter, order, 0, 1), false)) {
			if (rs.next()) {
				map(rs, contact);
			}
			rs.getStatement().close();
		}
		// The logins are read after the mapping, so the contact id comes from the stored row.
		refill(logins, query(UserLogin.class, "userlogins", "contactId = " + q(contact.contactId), null, "userId", 0, 0));
	}

	public void loadCustomer(Customer customer, String filter, String order, int start, int limit) throws Exception
	{
		loadContact(customer, customer.logins, filter, order);
	}

	public void loadClient(Client client, String filter, String order, int start, int limit) throws Exception
	{
		loadContact(client, client.logins, filter, order);
	}

	public void loadLocations(LocationList locations, String filter, String order, int start, int limit) throws Exception
	{
		locations.addAll(query(Location.class, "contacts", ofClass(Location.class), filter, order, start, limit));
	}

	public void loadRecipients(RecipientList recipients, String filter, String order, int start, int limit) throws Exception
	{
		recipients.addAll(query(Recipient.class, "contacts", ofClass(Recipient.class), filter, order, start, limit));
	}

	public void persistRecipientGroup(RecipientGroup group) throws Exception
	{
		save("recipientgroups", group);
		// The memberships are rewritten after save, so a new group already has its id here.
		execStatement("delete from groupcontacts where groupId = " + q(group.groupId));
		for (Recipient recipient : group.getRecipients()) {
			save("groupcontacts", with("groupId", group.groupId, "contactId", recipient.contactId, "recordTimestamp",
					new Timestamp(System.currentTimeMillis())));
		}
	}

	public void deleteRecipientGroup(RecipientGroup group) throws Exception
	{
		delete("groupcontacts", "groupId = " + q(group.groupId), null, null);
		delete("recipientgroups", "groupId = " + q(group.groupId), group.getClass().getSimpleName(), group.groupId);
	}

	/** the groups with their recipients */
	public void loadRecipientGroups(RecipientGroupList groups, String filter, String order, int start, int limit)
			throws Exception
	{
		for (RecipientGroup group : query(RecipientGroup.class, "recipientgroups", null, filter, order, start, limit)) {
			// Members are found through the join table by group id, in contactId order.
			for (Recipient recipient : query(Recipient.class, "contacts", "contactId in (select contactId from groupcontacts where groupId = "
					+ q(group.groupId) + ")", null, "contactId", 0, 0)) {
				group.addRecipient(recipient);
			}
			groups.add(group);
		}
	}

	// ---------------------------------------------------------------- notifications and object changes

	public void persistNotification(NotificationBase notification) throws Exception
	{
		save("notifications", notification);
	}

	public void deleteNotification(NotificationBase notification) throws Exception
	{
		// The row is removed without a change record.
		delete("notifications", "notificationId = " + q(notification.notificationId), null, null);
	}

	/** deletes the notifications of the same type created before this one */
	public void deletePreviousNotifications(NotificationBase notification) throws Exception
	{
		String sql = "delete from notifications where notificationType = ? and createDate < ?";
		try (PreparedStatement ps = dataStore.connection.prepareStatement(sql)) {
			// The type is bound as its ordinal and the time as a Timestamp. For example, a
			// notification of the third type created at 12:00 deletes the rows of type 2 created
			// before 12:00.
			ps.setObject(1, dbValue(notification.notificationType, Types.INTEGER));
			ps.setObject(2, dbValue(notification.createDate, Types.TIMESTAMP));
			ps.executeUpdate();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<AgentNotificationBase> getNotifications(String filter, String order, int start, int limit) throws Exception
	{
		// The raw cast lets query's list of NotificationBase-typed rows pass as the subtype list.
		return (List) query(AgentNotificationBase.class, "notifications", null, filter, order, start, limit);
	}

	/** adds the notifications not sent yet to the queue */
	public void loadNotificationQueue(NotificationQueue queue, String filter, String order, int start, int limit) throws Exception
	{
		// The engine's literal is used: false, or 0 on SQL Server.
		String unsent = "isSend = " + dataStore.falseString;
		// A given filter is wrapped in parentheses so that an or inside it cannot escape the
		// unsent condition: "a or b" becomes "(a or b) and isSend = false". Without an order, the
		// queue is filled oldest first.
		for (NotificationBase notification : query(NotificationBase.class, "notifications", null, filter == null ? unsent : "(" + filter + ") and " + unsent,
				order == null ? "createDate" : order, start, limit)) {
			queue.add(notification);
		}
	}

	/** writes the change with the next change id if it has none */
	public void persistObjectChange(ObjectChange change) throws Exception
	{
		Object id = get(change, "changeId");
		// Only a missing or 0 change id gets the next one from the id manager; an existing id is
		// kept.
		if (id == null || (id instanceof Number && ((Number) id).intValue() == 0)) {
			set(change, "changeId", idManager.getObjectChangeId());
		}
		// save records no change for objectchanges rows, so persisting a change adds nothing
		// further.
		save("objectchanges", change);
	}

	public void loadObjectChanges(ObjectChangesList changes, String filter, String order, int start, int limit) throws Exception
	{
		changes.addAll(query(ObjectChange.class, "objectchanges", null, filter, order, start, limit));
	}

	public void clearObjectChanges(String filter) throws Exception
	{
		// A null or blank filter empties the whole table.
		execStatement("delete from objectchanges" + (filter == null || filter.trim().isEmpty() ? "" : " where " + filter));
	}

	/** records the deletion of a row known by table and key (a second key as parent) */
	public void addDeletedItem(String tableName, String primaryKey1, String primaryKey1Value, String primaryKey2) throws Exception
	{
		// The key column names are carried in the change, unlike addChange. The rest follows
		// addChange: a time stamp, then the change list or the table.
		ObjectChange change = new ObjectChange(primaryKey1Value, tableName, "delete", primaryKey1, primaryKey2);
		set(change, "recordTimestamp", new Timestamp(System.currentTimeMillis()));
		if (changelist != null) {
			changelist.add(change);
		} else {
			persistObjectChange(change);
		}
	}
}
