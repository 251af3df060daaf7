/*
 * Gives one agent's code a single object for saving, loading, querying and deleting its device,
 * toner, counter, contact, order, ticket and notification data, with all SQL work done by an
 * AgentStore built in getNewInstance. Almost every instance method hands its arguments to the
 * store, and on failure passes the exception to AgentErrorHandler and rethrows it wrapped in a
 * LoggedException. A few methods chain store calls in a set order, such as full device saves,
 * device loading with its per-device sets, and the toner reach base built from raw SQL. Static
 * helpers copy, clear, back up and restore tables between stores. On HSQLEmbedded they turn off
 * file logging and row caching for the bulk work and restore both in a finally block. A handler
 * must come from getNewInstance, which opens the database, and close() releases it.
 */
package components.agent.handler;

import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.store.AgentStore;
import components.base.exceptions.LoggedException;
import components.base.locking.ReadWriteLockList;
import components.base.log.LogManager;
import components.common.Globals;
import components.common.backend.login.UserLogin;
import components.common.configuration.DatabaseConfig;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationBase;
import components.common.notifications.NotificationQueue;
import components.common.notifications.NotificationTypes;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.store.DbEngineTypes;
import components.common.store.StoreIdManager;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.LocationList;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;
import components.core.device.Contract;
import components.core.device.CounterClearing;
import components.core.device.DeviceAlert;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.OrderRun;
import components.core.device.PrintCounter;
import components.core.device.SupplyPart;
import components.core.device.TCounter;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerChangeRequest;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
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
import components.core.error.AgentErrorHandler;
import components.core.events.DeviceEvent;
import components.core.events.DeviceEventList;
import components.core.notifications.AgentNotificationBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Implementation of IStoreHandler for storing local data at database 
 *
 */
public class StoreHandler implements IStoreHandler{
	
	/**
	 * Agent whose configuration and store this handler serves; set once in getNewInstance and then
	 * used for config lookups in loadDevices and loadManagedDevices and in the delete log lines.
	 */
	protected String agentId;
	/**
	 * The store that every instance method delegates to; assigned in getNewInstance and set to
	 * null by finalize after closing.
	 */
	private AgentStore store;
	/**
	 * Configuration the store was built from, kept so getDatabaseConfig can return the exact
	 * object used, including the one looked up when the caller passed null.
	 */
	private DatabaseConfig databaseConfig;

	/**
	 * Returns the store's changelist field itself rather than a copy, so changes made through this
	 * list are changes to the store's list.
	 */
	@Override
	public ObjectChangesList getObjectChanges() {
		// Reads the field through getStore(), so it fails with a NullPointerException once
		// finalize has cleared the store.
		return getStore().changelist;
	}

	/**
	 * Closes the database before dropping the store reference; close() swallows its own
	 * exceptions, so super.finalize is still reached when closing fails.
	 */
	@Override
	protected void finalize() throws Throwable {
		close();
		store = null;
		super.finalize();
	}

	@Override
	public AgentStore getStore() {
		return store;
	}
	
	/**
	 * Convenience overload: no id manager, and the database config is looked up from
	 * AgentManager's config handler for agentId, so that handler must already exist.
	 */
	public static IStoreHandler getNewInstance(String agentId) throws Exception{
		return getNewInstance(agentId, null, AgentManager.getInstance().getConfigHandler(agentId).getDatabaseConfig());
	}

	/**
	 * Same lookup as the one-argument form, but forwards the id manager so the store uses it
	 * instead of its own.
	 */
	public static IStoreHandler getNewInstance(String agentId, StoreIdManager storeIdManager) throws Exception{
		return getNewInstance(agentId, storeIdManager, AgentManager.getInstance().getConfigHandler(agentId).getDatabaseConfig());
	}
	
	/**
	 * Forwards null as the id manager; a null dbConfig here falls back to the agent's config
	 * inside the four-argument version.
	 */
	public static IStoreHandler getNewInstance(String agentId, DatabaseConfig dbConfig) throws Exception{
		return getNewInstance(agentId, null, dbConfig);
	}
	
	/**
	 * Builds and opens a handler in a fixed order: resolve config, create the store, compact if
	 * needed, install the id manager, open with the application log, then defrag if configured.
	 * Example: compactOnStart false, dbNeedsCompact true, Globals.isCompacted false, not server
	 * site gives one compaction and sets the flag, so a handler created next for another agent
	 * skips it. Any exception from compaction, opening or defrag propagates out and no handler is
	 * returned.
	 */
	public static IStoreHandler getNewInstance(String agentId, StoreIdManager storeIdManager, DatabaseConfig dbConfig) throws Exception{

		StoreHandler handler = new StoreHandler();
		// A null config falls back to the agent's own config, so callers may pass null to mean
		// "use the configured database".
		if (dbConfig == null) {
			dbConfig = AgentManager.getInstance().getConfigHandler(agentId).getDatabaseConfig();
		}
		handler.databaseConfig = dbConfig;
		handler.agentId = agentId;
		// The store is only constructed here; no connection exists until one of the openDatabase
		// calls below runs.
		handler.store = new AgentStore(dbConfig.getStoreConfig(), agentId);
		
		// check if db must compacted on startup
		if ((dbConfig.isCompactOnStart() || handler.store.dbNeedsCompact()) && !Globals.isCompacted && !AgentManager.getInstance().isServerSite()) {
			// Compaction needs a live connection; when none exists yet, the database is opened
			// with a null logger just for this step.
			if (handler.store.getDataStore().connection == null) {
				handler.store.openDatabase(null);
			}
			handler.store.compactDatabase();
			// Set only after compactDatabase returns, so a failed compaction leaves the flag false
			// and a later handler will try again.
			Globals.isCompacted = true;
		}
		
		// Installed after compaction and before the main open; with null the store keeps whatever
		// id manager it created itself.
		if (storeIdManager != null) {
			handler.store.setIdManager(storeIdManager);
		}
		
		// The main open with the application log runs every time, including when the compaction
		// branch already opened a connection above.
		handler.store.openDatabase(LogManager.logger.getLog());
		
		// check if db must defragged on startup
		if (dbConfig.isDefragOnStart() && !Globals.isDefracted && !AgentManager.getInstance().isServerSite()) {
			// Defrag also needs a live connection; if the main open left none, a logger-less open
			// is tried first.
			if (handler.store.getDataStore().connection == null) {
				handler.store.openDatabase(null);
			}
			handler.store.defragDatabase();
			Globals.isDefracted = true;
		}
		
		return handler;
	}

	/**
	 * These transaction and statement pass-throughs do not go through AgentErrorHandler; store
	 * exceptions reach the caller unwrapped.
	 */
	public void setAutoCommit(boolean enabled) throws Exception {
		store.setAutoCommit(enabled);
	}

	public boolean isAutoCommit() throws Exception {
		return store.isAutoCommit();
	}
	
	/**
	 * Compacts the database and discards any failure, so shutdown never throws because of
	 * compaction; it does not close the connection, which is close()'s job.
	 */
	public void shutdown() throws Exception {
		try {
			store.compactDatabase();
		} catch (Exception e) {
		}
	}

	/**
	 * Discards any exception from closeDatabase, so callers, including finalize, cannot tell
	 * whether the close worked.
	 */
	@Override
	public void close() throws Exception {
		try {
			store.closeDatabase();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Together with rollbackTransaction, this is the counterpart to setAutoCommit(false); with
	 * auto-commit on there is no open transaction to end.
	 */
	public void commitTransaction() throws Exception {
		store.commitTransaction();
	}
	
	public void rollbackTransaction() throws Exception {
		store.rollbackTransaction();
	}
	
	/**
	 * The createNew flag goes straight to the store, which decides whether to reuse or create a
	 * statement.
	 */
	public Statement getStatement(boolean createNew) throws Exception {
		return store.getStatement(createNew);
	}
	
	@Override
	public ResultSet getResultSet(String sql, boolean scrollable) throws Exception {
		return store.getResultSet(sql, scrollable);
	}
	
	/**
	 * Passes null to the store's refresh, the same value the other parameterless store calls here
	 * use.
	 */
	@Override
	public void refreshStoreIds() throws Exception {
		store.refreshStoreIds(null);
	}
	
	/**
	 * Copies every table with no extra constraint; see the five-argument copyStore for the table
	 * order and the HSQL handling.
	 */
	public static void copyStore(AgentStore srcStore, AgentStore destStore, boolean importObjectChanges, Logger log) throws Exception {
		copyStore(srcStore, destStore, null, importObjectChanges, log);
	}

	/**
	 * Snapshots tonerorders into tonerorders_bak in destStore, replacing any earlier snapshot;
	 * restoreOrderStates reads from it and dropBackupOrderTable removes it. Only HSQLEmbedded,
	 * MsSql and MySql build a statement. On HSQLEmbedded, file logging and write-through are
	 * turned off and the row cache set to 0 before the copy, and the finally block restores them
	 * even when the copy fails.
	 */
	public static void backupOrderTable(AgentStore destStore, Logger log) throws Exception {
		String tablename = "tonerorders";
		String bakName = tablename + "_bak";
		String exec = "";
		// Null falls back to the application log, so the static helpers can be called without a
		// logger.
		if (log == null) {
			log = LogManager.logger.getLog();
		}
		log.info("Creating backupcopy of Table: " + tablename + " for AgentId: " + destStore.agentId);
	
		// The settings change is followed by CHECKPOINT and a commit, so data written before the
		// bulk copy is on disk before logging is turned off.
		if (destStore.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
			destStore.execStatement("SET FILES LOG FALSE");
			destStore.execStatement("SET FILES WRITE DELAY TRUE");
			destStore.execStatement("SET FILES CACHE ROWS 0");
			destStore.execStatement("CHECKPOINT");
			destStore.getDataStore().connection.commit();
			// HSQL accepts DROP ... IF EXISTS, so drop and create go to the store as one
			// semicolon-joined string in a single execStatement call.
			String exec1 = "DROP TABLE " + bakName + " IF EXISTS;";
			exec = exec1 + "CREATE TABLE " + bakName + " AS (SELECT * FROM " + tablename + ") WITH DATA;";
		} else if (destStore.getDataStore().dbEngineType == DbEngineTypes.MsSql || destStore.getDataStore().dbEngineType == DbEngineTypes.MySql) {
			String exec1 = "DROP TABLE " + bakName + ";";
			// Ignoring the drop error lets the first backup run on a database that has no
			// tonerorders_bak yet.
			try {
				destStore.execStatement(exec1);
			} catch (Exception e) {
			}
			// MySql copies with CREATE TABLE ... AS SELECT, while MsSql needs SELECT ... INTO,
			// which creates the target table itself.
			if (destStore.getDataStore().dbEngineType == DbEngineTypes.MySql) {
				exec = "CREATE TABLE " + bakName + " AS SELECT * FROM " + tablename + ";";
			} else {
				exec = "SELECT * INTO " + bakName + " FROM " + tablename + ";";
			}
		}
		// Any failure of the copy still propagates, but only after the finally block has put the
		// HSQL settings back.
		try {
			destStore.execStatement(exec);
		} finally {
			// Restores logging, write delay and the row cache, taking the cache size from the data
			// store's cachedRows field, then checkpoints and commits so the restored settings
			// apply at once.
			if (destStore.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
				destStore.execStatement("CHECKPOINT");
				destStore.execStatement("SET FILES LOG TRUE");
				destStore.execStatement("SET FILES WRITE DELAY FALSE");
				destStore.execStatement("SET FILES CACHE ROWS " + destStore.getDataStore().cachedRows);
				destStore.execStatement("CHECKPOINT");
				destStore.getDataStore().connection.commit();
			}
		}
	}
	
	/**
	 * Removes tonerorders_bak in destStore with the same HSQL settings bracket as
	 * backupOrderTable. Unlike the backup, a failing drop is not reported: the method just
	 * returns.
	 */
	public static void dropBackupOrderTable(AgentStore destStore, Logger log) throws Exception {
		String tablename = "tonerorders";
		String bakName = tablename + "_bak";
		String exec = "";
		if (log == null) {
			log = LogManager.logger.getLog();
		}
		log.info("Dropping backupcopy of Table: " + tablename + " for AgentId: " + destStore.agentId);
	
		if (destStore.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
			destStore.execStatement("SET FILES LOG FALSE");
			destStore.execStatement("SET FILES WRITE DELAY TRUE");
			destStore.execStatement("SET FILES CACHE ROWS 0");
			destStore.execStatement("CHECKPOINT");
			destStore.getDataStore().connection.commit();
			exec = "DROP TABLE " + bakName + " IF EXISTS;";
		} else if (destStore.getDataStore().dbEngineType == DbEngineTypes.MsSql || destStore.getDataStore().dbEngineType == DbEngineTypes.MySql) {
			// Without IF EXISTS on MsSql and MySql, the drop fails when no backup exists; the
			// catch below turns that into a quiet return.
			exec = "DROP TABLE " + bakName + ";";
		}
		try {
			destStore.execStatement(exec);
		} catch (Exception e) {
			// The finally block still runs before this return, so the HSQL settings are restored
			// even when the drop failed; an exception thrown inside finally would still reach the
			// caller.
			return;
		} finally {
			if (destStore.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
				destStore.execStatement("CHECKPOINT");
				destStore.execStatement("SET FILES LOG TRUE");
				destStore.execStatement("SET FILES WRITE DELAY FALSE");
				destStore.execStatement("SET FILES CACHE ROWS " + destStore.getDataStore().cachedRows);
				destStore.execStatement("CHECKPOINT");
				destStore.getDataStore().connection.commit();
			}
		}
	}
	
	/**
	 * Copies the push, ERP, shipping and delivery columns from tonerorders_bak back onto
	 * tonerorders rows with the same deviceId, tonerId and tonerorderId. Rows present in only one
	 * of the two tables are left as they are. It needs a tonerorders_bak made by backupOrderTable;
	 * each engine gets its own dialect of the same join-update, and HSQL gets the usual settings
	 * bracket.
	 */
	public static void restoreOrderStates(AgentStore destStore, Logger log) throws Exception {
		String bakName = "tonerorders_bak";
		String exec = "";
		if (log == null) {
			log = LogManager.logger.getLog();
		}
		log.info("Restoring OrderStates from Table: " + bakName + " for AgentId: " + destStore.agentId);
	
		if (destStore.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
			destStore.execStatement("SET FILES LOG FALSE");
			destStore.execStatement("SET FILES WRITE DELAY TRUE");
			destStore.execStatement("SET FILES CACHE ROWS 0");
			destStore.execStatement("CHECKPOINT");
			destStore.getDataStore().connection.commit();
			// HSQL uses MERGE with only a WHEN MATCHED branch, so backup rows with no matching
			// order are not inserted.
			String exec1 = "MERGE INTO tonerorders " +
					"USING tonerorders_bak " +
					"ON tonerorders.deviceId = tonerorders_bak.deviceId " +
							"AND tonerorders.tonerId = tonerorders_bak.tonerId " +
							"AND tonerorders.tonerorderId = tonerorders_bak.tonerorderId " +
					"WHEN MATCHED " +
					"THEN UPDATE SET tonerorders.tonerOrderPushed = tonerorders_bak.tonerOrderPushed," +
							" tonerorders.tonerOrderPushedDate = tonerorders_bak.tonerOrderPushedDate," +
							" tonerorders.erpHandled = tonerorders_bak.erpHandled," +
							" tonerorders.externalOrderId = tonerorders_bak.externalOrderId," +
							" tonerorders.orderRemark = tonerorders_bak.orderRemark," +
							" tonerorders.packageSend = tonerorders_bak.packageSend," +
							" tonerorders.packageSendDate = tonerorders_bak.packageSendDate," +
							" tonerorders.packageNo = tonerorders_bak.packageNo," +
							" tonerorders.trackingLink = tonerorders_bak.trackingLink," +
							" tonerorders.transportProvider = tonerorders_bak.transportProvider," +
							" tonerorders.deliveryState = tonerorders_bak.deliveryState," +
							" tonerorders.deliveryDate = tonerorders_bak.deliveryDate," +
							" tonerorders.deliveryPerson = tonerorders_bak.deliveryPerson";
			exec = exec1;
		} else if (destStore.getDataStore().dbEngineType == DbEngineTypes.MsSql) {
			// MsSql form: UPDATE ... SET ... FROM with an inner join, so only joined rows are
			// touched.
			exec = "UPDATE tonerorders " +
					"SET tonerorders.tonerOrderPushed = tonerorders_bak.tonerOrderPushed," +
							" tonerorders.tonerOrderPushedDate = tonerorders_bak.tonerOrderPushedDate," +
							" tonerorders.erpHandled = tonerorders_bak.erpHandled," +
							" tonerorders.externalOrderId = tonerorders_bak.externalOrderId," +
							" tonerorders.orderRemark = tonerorders_bak.orderRemark," +
							" tonerorders.packageSend = tonerorders_bak.packageSend," +
							" tonerorders.packageSendDate = tonerorders_bak.packageSendDate," +
							" tonerorders.packageNo = tonerorders_bak.packageNo," +
							" tonerorders.trackingLink = tonerorders_bak.trackingLink," +
							" tonerorders.transportProvider = tonerorders_bak.transportProvider," +
							" tonerorders.deliveryState = tonerorders_bak.deliveryState," +
							" tonerorders.deliveryDate = tonerorders_bak.deliveryDate," +
							" tonerorders.deliveryPerson = tonerorders_bak.deliveryPerson " +
					"FROM tonerorders_bak " +
					"INNER JOIN tonerorders " +
							"ON tonerorders.deviceId = tonerorders_bak.deviceId " +
							"AND tonerorders.tonerId = tonerorders_bak.tonerId " +
							"AND tonerorders.tonerorderId = tonerorders_bak.tonerorderId";
		} else if (destStore.getDataStore().dbEngineType == DbEngineTypes.MySql) {
			// MySql form: a multi-table UPDATE with the join written before SET.
			exec = "UPDATE tonerorders " +
					"INNER JOIN tonerorders_bak " +
					"ON tonerorders.deviceId = tonerorders_bak.deviceId " +
					"AND tonerorders.tonerId = tonerorders_bak.tonerId " +
					"AND tonerorders.tonerorderId = tonerorders_bak.tonerorderId " +
					"SET tonerorders.tonerOrderPushed = tonerorders_bak.tonerOrderPushed," +
							" tonerorders.tonerOrderPushedDate = tonerorders_bak.tonerOrderPushedDate," +
							" tonerorders.erpHandled = tonerorders_bak.erpHandled," +
							" tonerorders.externalOrderId = tonerorders_bak.externalOrderId," +
							" tonerorders.orderRemark = tonerorders_bak.orderRemark," +
							" tonerorders.packageSend = tonerorders_bak.packageSend," +
							" tonerorders.packageSendDate = tonerorders_bak.packageSendDate," +
							" tonerorders.packageNo = tonerorders_bak.packageNo," +
							" tonerorders.trackingLink = tonerorders_bak.trackingLink," +
							" tonerorders.transportProvider = tonerorders_bak.transportProvider," +
							" tonerorders.deliveryState = tonerorders_bak.deliveryState," +
							" tonerorders.deliveryDate = tonerorders_bak.deliveryDate," +
							" tonerorders.deliveryPerson = tonerorders_bak.deliveryPerson";
		}
		// Failures propagate, after the finally block has restored the HSQL settings.
		try {
			destStore.execStatement(exec);
		} finally {
			if (destStore.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
				destStore.execStatement("CHECKPOINT");
				destStore.execStatement("SET FILES LOG TRUE");
				destStore.execStatement("SET FILES WRITE DELAY FALSE");
				destStore.execStatement("SET FILES CACHE ROWS " + destStore.getDataStore().cachedRows);
				destStore.execStatement("CHECKPOINT");
				destStore.getDataStore().connection.commit();
			}
		}
	}

	/**
	 * Copies all known tables from srcStore into destStore, one copyTableToStore call per table,
	 * each given the same additionalConstraint. The objectchanges table is included only when
	 * importObjectChanges is true. An exception from any table stops the remaining copies and
	 * propagates, after the HSQL settings have been restored.
	 */
	public static void copyStore(AgentStore srcStore, AgentStore destStore, String additionalConstraint, boolean importObjectChanges, Logger log) throws Exception {
		if (log == null) {
			log = LogManager.logger.getLog();
		}
		
		log.info("Copying Agent Store for AgentId: " + destStore.agentId);

		// Same HSQL bulk bracket as the order backup helpers; the H2Embedded branch is empty, so
		// H2 and every other engine copy with their normal settings.
		if (destStore.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
			destStore.execStatement("SET FILES LOG FALSE");
			destStore.execStatement("SET FILES WRITE DELAY TRUE");
			destStore.execStatement("SET FILES CACHE ROWS 0");
			destStore.execStatement("CHECKPOINT");
			destStore.getDataStore().connection.commit();
		} else if (destStore.getDataStore().dbEngineType == DbEngineTypes.H2Embedded) {
		}
		try {
			// Tables are copied in this fixed order, starting with devices and the per-device
			// tables, then groups, contacts, logins, notifications and parts, and ending with
			// tickets and events.
			srcStore.copyTableToStore("devices", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("toners", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("tonerlevels", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("tonerchanges", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("tonerorders", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("orderruns", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("changerequests", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("counters", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("tcounters", destStore, additionalConstraint, log);			
			srcStore.copyTableToStore("tcounternames", destStore, additionalConstraint, log);			
			srcStore.copyTableToStore("colorlevelcounters", destStore, additionalConstraint, log);			
			srcStore.copyTableToStore("counterclearings", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("console", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("outputtrays", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("inputtrays", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("covers", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("alerts", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("devicegroups", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("groupipranges", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("contracts", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("contacts", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("userlogins", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("recipientgroups", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("groupcontacts", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("usergroups", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("notifications", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("parts", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("inctonerlevels", destStore, additionalConstraint, log);
			// Only this table depends on importObjectChanges; the other tables are always copied.
			if (importObjectChanges) {
				srcStore.copyTableToStore("objectchanges", destStore, additionalConstraint, log);
			}
			srcStore.copyTableToStore("tickets", destStore, additionalConstraint, log);
			srcStore.copyTableToStore("events", destStore, additionalConstraint, log);
		} finally {
			// Runs whether or not a copy failed, so destStore never stays with logging off; the H2
			// branch again does nothing.
			if (destStore.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
				destStore.execStatement("CHECKPOINT");
				destStore.execStatement("SET FILES LOG TRUE");
				destStore.execStatement("SET FILES WRITE DELAY FALSE");
				destStore.execStatement("SET FILES CACHE ROWS " + destStore.getDataStore().cachedRows);
				destStore.execStatement("CHECKPOINT");
				destStore.getDataStore().connection.commit();
			} else if (destStore.getDataStore().dbEngineType == DbEngineTypes.H2Embedded) {
			}
		}
	}
	
	/**
	 * Empties the same tables copyStore handles in destStore, objectchanges included, with no flag
	 * for it. Auto-commit is switched off for the duration and set to true in the finally block
	 * whatever it was before: a store that entered with auto-commit off leaves with it on.
	 */
	public static void clearStore(AgentStore destStore, Logger log) throws Exception {
		
		// Unlike the other static helpers, a null log is not replaced; the message goes straight
		// to the global logger instead.
		if (log != null) {
			log.info("Clearing Agent Store for AgentId: " + destStore.agentId);
		} else {
			LogManager.logger.getLog().info("Clearing Agent Store for AgentId: " + destStore.agentId);
		}
		// Disabled before the HSQL settings change, so the clears run with auto-commit off; the
		// finally block turns it back on.
		destStore.setAutoCommit(false);
		if (destStore.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
			destStore.execStatement("SET FILES LOG FALSE");
			destStore.execStatement("SET FILES WRITE DELAY TRUE");
			destStore.execStatement("SET FILES CACHE ROWS 0");
			destStore.execStatement("CHECKPOINT");
			destStore.getDataStore().connection.commit();
		}
		try {
			// A failing clear stops the remaining ones; tables already cleared stay as the store
			// left them, and the finally block still runs.
			destStore.getDataStore().clearStoreTable("devices");
			destStore.getDataStore().clearStoreTable("toners");
			destStore.getDataStore().clearStoreTable("tonerlevels");
			destStore.getDataStore().clearStoreTable("tonerchanges");
			destStore.getDataStore().clearStoreTable("tonerorders");
			destStore.getDataStore().clearStoreTable("orderruns");
			destStore.getDataStore().clearStoreTable("changerequests");
			destStore.getDataStore().clearStoreTable("counters");
			destStore.getDataStore().clearStoreTable("tcounters");
			destStore.getDataStore().clearStoreTable("tcounternames");			
			destStore.getDataStore().clearStoreTable("colorlevelcounters");
			destStore.getDataStore().clearStoreTable("counterclearings");			
			destStore.getDataStore().clearStoreTable("console");
			destStore.getDataStore().clearStoreTable("outputtrays");
			destStore.getDataStore().clearStoreTable("inputtrays");
			destStore.getDataStore().clearStoreTable("covers");
			destStore.getDataStore().clearStoreTable("alerts");
			destStore.getDataStore().clearStoreTable("devicegroups");
			destStore.getDataStore().clearStoreTable("groupipranges");
			destStore.getDataStore().clearStoreTable("contracts");
			destStore.getDataStore().clearStoreTable("contacts");
			destStore.getDataStore().clearStoreTable("userlogins");
			destStore.getDataStore().clearStoreTable("recipientgroups");
			destStore.getDataStore().clearStoreTable("groupcontacts");
			destStore.getDataStore().clearStoreTable("usergroups");
			destStore.getDataStore().clearStoreTable("notifications");
			destStore.getDataStore().clearStoreTable("parts");
			destStore.getDataStore().clearStoreTable("inctonerlevels");
			destStore.getDataStore().clearStoreTable("objectchanges");
			destStore.getDataStore().clearStoreTable("tickets");
			destStore.getDataStore().clearStoreTable("events");
		} finally {
			if (destStore.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
				destStore.execStatement("CHECKPOINT");
				destStore.execStatement("SET FILES LOG TRUE");
				destStore.execStatement("SET FILES WRITE DELAY FALSE");
				destStore.execStatement("SET FILES CACHE ROWS " + destStore.getDataStore().cachedRows);
				destStore.execStatement("CHECKPOINT");
				destStore.getDataStore().connection.commit();
			}
			// Runs after the HSQL restore, so auto-commit is enabled even when a clear or the
			// restore itself threw before it.
			destStore.setAutoCommit(true);
		}
	}
	
	/**
	 * Saves each device with all its parts; the first device whose base row cannot be saved stops
	 * the loop with a LoggedException, and earlier devices stay saved.
	 */
	@Override
	public void persistDevicesFull(DeviceList devices) throws Exception {
		for (Iterator<NetworkDevice> iterator = devices.iterator(); iterator.hasNext();) {
			NetworkDevice device = iterator.next();
			persistDeviceFull(device);
		}
	}
	
	/**
	 * Saves the device row first, then each part in its own try block, so a failing part is
	 * reported and logged while the remaining parts are still saved. The order is contract,
	 * toners, toner levels, inc toner levels, counters, input trays, output trays, covers,
	 * console, alerts. Only a failure of the device row itself, or of a handler call in an inner
	 * catch, reaches the outer catch and is rethrown.
	 */
	@Override
	public void persistDeviceFull(NetworkDevice device) throws Exception{
		try {
			store.persistDevice(device);
			try {
				store.persistDeviceContract(device);
			} catch (Exception e1) {
				AgentErrorHandler.handleException(e1, device);
				AgentErrorHandler.logError("Failed to save Contract.", device);
			}
			try {
				store.persistDeviceToner(device);
			} catch (Exception e1) {
				AgentErrorHandler.handleException(e1, device);
				AgentErrorHandler.logError("Failed to save Toners.", device);
			}
			try {
				store.persistDeviceTonerLevels(device);
			} catch (Exception e1) {
				AgentErrorHandler.handleException(e1, device);
				AgentErrorHandler.logError("Failed to save Toner Levels.", device);
			}
			try {
				store.persistDeviceIncTonerLevels(device);
			} catch (Exception e1) {
				AgentErrorHandler.handleException(e1, device);
				AgentErrorHandler.logError("Failed to save inconsitence Toner Levels.", device);
			}
			try {
				store.persistDeviceCounters(device);
			} catch (Exception e1) {
				AgentErrorHandler.handleException(e1, device);
				AgentErrorHandler.logError("Failed to save Counters.", device);
			}
			try {
				store.persistDeviceInputTrays(device);
			} catch (Exception e1) {
				AgentErrorHandler.handleException(e1, device);
				AgentErrorHandler.logError("Failed to save Input Trays.", device);
			}
			try {
				store.persistDeviceOutputTrays(device);
			} catch (Exception e1) {
				AgentErrorHandler.handleException(e1, device);
				AgentErrorHandler.logError("Failed to save Output Trays.", device);
			}
			try {
				store.persistDeviceCovers(device);
			} catch (Exception e1) {
				AgentErrorHandler.handleException(e1, device);
				AgentErrorHandler.logError("Failed to save Covers.", device);
			}
			try {
				store.persistDeviceConsole(device);
			} catch (Exception e1) {
				AgentErrorHandler.handleException(e1, device);
				AgentErrorHandler.logError("Failed to save Console.", device);
			}
			try {
				// Passing true makes persistAlerts remove cleared alerts from the in-memory list
				// after saving them.
				persistAlerts(device, true);
			} catch (Exception e1) {
				// persistAlerts has already passed the exception to handleException before
				// throwing, so only the message is logged here.
				AgentErrorHandler.logError("Failed to save Alerts.", device);
			}
		} catch (Exception e) {
			// Reached mainly when store.persistDevice fails; in that case none of the parts above
			// were attempted.
			AgentErrorHandler.handleException(e, device);
			AgentErrorHandler.logError("Failed to save Device.", device);
			throw new LoggedException(e);
		}
	}
	
	/**
	 * Saves only each device's own row, none of the parts persistDevicesFull adds; it stops at the
	 * first device that fails.
	 */
	public void persistDevices(DeviceList devices) throws Exception {
		for (Iterator<NetworkDevice> iterator = devices.iterator(); iterator.hasNext();) {
			NetworkDevice device = iterator.next();
			persistDevice(device);
		}
	}
	
	@Override
	public void deleteDevice(NetworkDevice device, String userId) throws Exception {
		try {
			store.deleteDevice(device);
			LogManager.logger.getLog().info(String.format("Device: %s for agent: %s deleted by User: %s", device.ipAddress +"/"+ device.deviceId, agentId, userId));
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		
	}

	@Override
	public void deletePart(SupplyPart part) throws Exception {
		try {
			store.deletePart(part);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		
	}

	/**
	 * Typical wrapper: the store does the work, and a failure goes to AgentErrorHandler, with the
	 * device when one is at hand, and is rethrown as a LoggedException. Callers therefore catch
	 * LoggedException and find the store's exception as its cause.
	 */
	@Override
	public void persistDevice(NetworkDevice device) throws Exception {
		try {
			store.persistDevice(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}

	@Override
	public void persistTicket(Ticket oTicket, boolean createRefreshObjectChange) throws Exception {
		try {
			store.persistTicket(oTicket, createRefreshObjectChange);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	
	@Override
	public void persistToners(NetworkDevice device) throws Exception{
		try {
			store.persistDeviceToner(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}
	
	@Override
	public void persistToner(NetworkDevice device, Toner toner) throws Exception{
		try {
			store.persistToner(device, toner);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}

	@Override
	public void persistTonerLevels(NetworkDevice device) throws Exception{
		try {
			store.persistDeviceTonerLevels(device);
			store.persistDeviceIncTonerLevels(device);
		
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		
	}

	@Override
	public void persistLastTonerLevels(NetworkDevice device) throws Exception{
		try {
			store.persistDeviceLastTonerLevels(device);
		
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		
	}
	
	
	@Override
	public void persistTonerLevel(NetworkDevice device, Toner toner, TonerLevel level) throws Exception{
		try {
			store.persistTonerLevel(device, toner, level);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		
	}
	
	/**
	 * Counterpart to persistTonerLevel for the inc level table; it is not part of the interface
	 * and is reached only through this class.
	 */
	public void persistTonerIncLevel(NetworkDevice device, Toner toner, TonerLevel level) throws Exception{
		try {
			store.persistTonerIncLevel(device, toner, level);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		
	}

	@Override
	public void persistTonerIncLevels(TonerLevelList levels) throws Exception {
		try {
			for (Iterator<TonerLevel> iterator = levels.iterator(); iterator.hasNext();) {
				TonerLevel incLevel = (TonerLevel) iterator.next();
				store.persistTonerIncLevel(incLevel);
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		
	}

	
	@Override
	public void persistTonerChanges(NetworkDevice device) throws Exception{
		try {
			store.persistDeviceTonerChanges(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		
	}
	
	@Override
	public void persistTonerChange(NetworkDevice device, TonerChange change) throws Exception{
		try {
			store.persistTonerChange(device, change);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		
	}

	public void persistTonerChangeRequests(NetworkDevice device) throws Exception {
		// Whole-device form; persistTonerChangeRequest below handles a single request.
		try {
			store.persistDeviceTonerChangeRequests(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	
	}
	
	@Override
	public void persistTonerChangeRequest(NetworkDevice device, TonerChangeRequest request) throws Exception {
		try {
			store.persistTonerChangeRequest(device, request);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	
	}
	
	@Override
	public void persistTonerOrders(NetworkDevice device) throws Exception{
		try {
			store.persistDeviceTonerOrders(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}
	
	@Override
	public void persistTonerOrder(NetworkDevice device, TonerOrder tonerOrder) throws Exception{
		try {
			store.persistTonerOrder(device, tonerOrder);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}

	@Override
	public void persistTonerOrder(TonerOrder tonerOrder, boolean createRefreshObjectChange) throws Exception {
		try {
			store.persistTonerOrder(tonerOrder, createRefreshObjectChange);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	@Override
	public void persistOrderRun(OrderRun tonerOrder) throws Exception{
		try {
			store.persistOrderRun(tonerOrder);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}
	
	@Override
	public void persistOrderRuns(OrderRunList tonerOrder) throws Exception{
		try {
			for (Iterator<OrderRun> iterator = tonerOrder.iterator(); iterator.hasNext();) {
				OrderRun orderRun = (OrderRun) iterator.next();
				store.persistOrderRun(orderRun);
				
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	
	@Override
	public void persistCounters(NetworkDevice device) throws Exception{
		try {
			store.persistDeviceCounters(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}
	@Override
	public void persistLastCounters(NetworkDevice device) throws Exception {
		try {
			store.persistLastDeviceCounters(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		
	}
	
	@Override
	public void persistConsole(NetworkDevice device) throws Exception {
		try {
			store.persistDeviceConsole(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		
	}

	@Override
	public void persistCounters(PrintCounterList printCounters) throws Exception {
		try {
			store.persistCounters(printCounters);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		
	}
	
	@Override
	public void persistInputTrays(NetworkDevice device) throws Exception{
		try {
			store.persistDeviceInputTrays(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}
	@Override
	public void persistOutputTrays(NetworkDevice device)  throws Exception{
		try {
			store.persistDeviceOutputTrays(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		
	}
	@Override
	public void persistCovers(NetworkDevice device) throws Exception{
		try {
			store.persistDeviceCovers(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		
	}

	@Override
	public void persistAlert(NetworkDevice device, DeviceAlert oAlert) throws Exception {
		try {
			store.persistAlert(device, oAlert);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		
	}

	@Override
	public void persistAlerts(NetworkDevice device, boolean clearAlerts) throws Exception {
		try {
			store.persistDeviceAlerts(device);
			if (clearAlerts) {
				device.getWriteLock();
				// The finally block releases the write lock even when cleanCleared throws, so
				// other threads are not left blocked on the device.
				try {
					device.printDevice.alerts.cleanCleared();
				} finally {
					device.releaseWriteLock();
				}
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}
	
	

	/**
	 * load devices
	 * @param devices
	 * @param filter
	 * @throws Exception
	 */
	public void loadDevices(DeviceList devices, String filter) throws Exception{
		// Fills the list from the store, then loads counters, toner levels, toner changes, the
		// reach base, change requests, orders and alerts for every device in the list. The reach
		// step iterates each device's printDevice.toners, so it has to follow the device load; its
		// count comes from the agent's SNMP config, where -1 skips it.
		try {
			store.loadDevices(devices, filter, null, 0, 0);
			loadCounterSets(devices);
			loadTonerLevelSets(devices);
			loadTonerChangeSets(devices);
			loadTonerReachCalculationBase(devices, AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getCalcNLastChanges());
			loadTonerChangeRequestSets(devices);
			loadTonerOrderSets(devices);
			loadAlertSets(devices);
		} catch (Exception e) {
			// Exceptions from the per-device loaders arrive here already as LoggedException; they
			// are reported again and wrapped once more.
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

		
	
	/**
	 * load devices threadded
	 * @param devices
	 * @param filter
	 * @throws Exception
	 */
	public void loadDevicesThreaded(DeviceList devices, String filter) throws Exception{
		try {
			// The store gets this handler together with the filter; none of the per-device set
			// loaders that loadDevices calls are invoked from here.
			store.loadDevicesThreaded(devices, filter, null, 0, 0, this);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}
	
	/**
	 * load managed devices
	 * @param devices
	 * @throws Exception
	 */
	@Override
	public void loadManagedDevices(DeviceList devices) throws Exception{
		// The system config chooses threaded or sequential loading; the filter uses the data
		// store's trueString so the literal suits the engine.
		if (AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().isThreadedDeviceLoad()) {
			loadDevicesThreaded(devices, "managed = " + getStore().getDataStore().trueString);
		} else {
			loadDevices(devices, "managed = " + getStore().getDataStore().trueString);
		}
	}
	
	/**
	 * load unmanaged devices
	 * @param devices
	 * @throws Exception
	 */
	@Override
	public void loadUnmanagedDevices(DeviceList devices) throws Exception{
		// Same choice as loadManagedDevices, with the engine's falseString selecting unmanaged
		// devices.
		if (AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().isThreadedDeviceLoad()) {
			loadDevicesThreaded(devices, "managed = " + getStore().getDataStore().falseString);
		} else {
			loadDevices(devices, "managed = " + getStore().getDataStore().falseString);
		}	}
	
	/**
	 * Loads counters device by device; the first failure stops the loop, and devices loaded before
	 * it keep their counters.
	 */
	public void loadCounterSets(DeviceList devices) throws Exception {
		for (Iterator<NetworkDevice> iterator = devices.iterator(); iterator.hasNext();) {
			NetworkDevice device = iterator.next();
			loadCounterSet(device);
		}
	}
	
	/**
	 * load TCounters for devices
	 * @param devices
	 * @throws Exception
	 */
	@Override
	public void loadTCounters(DeviceList devices) throws Exception {
		// Only devices that fetch extended counters and have a printDevice are considered, and for
		// each only the TCounter of its highest counter is loaded. A device with no counters,
		// where getMaxCounter returns null, is skipped.
		try {
			for (Iterator<NetworkDevice> iterator = devices.iterator(); iterator.hasNext();) {
				NetworkDevice device = iterator.next();
				if (device.isFetchExtendedCounters() && device.printDevice != null) {
					PrintCounter maxCounter = device.printDevice.counters.getMaxCounter();
					if (maxCounter != null) {
						store.loadTCounter(maxCounter);
					}
				}
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}
	
	/**
	 * load Countres for device
	 * @param device
	 * @throws Exception
	 */
	@Override
	public void loadCounterSet(NetworkDevice device) throws Exception {
		try {
			store.loadCounterSet(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}
	
	/**
	 * load Clearings
	 * @param clearings
	 * @throws Exception
	 */
	@Override
	public void loadClearings(ClearingList clearings) throws Exception{
		try {
			// No filter and 0 for start and limit, as in the other unpaged loads here; clearings
			// come ordered by clearingType, then clearingId.
			store.loadClearings(clearings, null, "clearingType, clearingId", 0, 0);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}
	
	/**
	 * get last notification typed items
	 * @param type
	 * @return
	 * @throws Exception
	 */
	@Override
	public AgentNotificationBase getLastNotification(NotificationTypes type) throws Exception{
		// Picks the notification of this type with the newest createDate and, among those with
		// that date, the highest notificationId. Example: rows (5, D2), (7, D2), (9, D1) with D2
		// newer give createDate D2, then ids 5 and 7, so 7 is returned. An empty result gives
		// null.
		String statement = String.format("notificationId = (select max(notificationId) from notifications where notificationType = %d and createDate = (select max(createDate) from notifications where notificationType = %d)) ", type.getValue(), type.getValue());
		List<AgentNotificationBase>  notifications = store.getNotifications(statement, "", 0, 0);
		if (notifications.size() > 0) {
			return notifications.get(0);
		}
		
		return null;
	}

	@Override
	public List<AgentNotificationBase> getSendNotifications() throws Exception {
		// Only notifications flagged as sent, ordered by notificationId; trueString supplies the
		// engine's literal for true.
		String sql = String.format("isSend = " + getStore().getDataStore().trueString);
		return store.getNotifications(sql, "notificationId", 0, 0);
	}
	
	public List<DeviceAlert> getAlerts(NetworkDevice device, String filter, String order, int start, int limit) throws Exception {
		// The empty list is replaced by the store's result; on failure the method throws, so the
		// empty list is never what the caller gets back. The other getters below follow the same
		// pattern.
		List<DeviceAlert> alerts = new ArrayList<DeviceAlert>();
		try {
			alerts = store.getDeviceAlerts(device, filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		return alerts;
	}

	@Override
	public void fillAlerts(NetworkDevice device, String filter, String order, int start, int limit) throws Exception {
		try {
			store.loadDeviceAlerts(device, filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}

	/**
	 * Counters of one device as a separate list; fillPrintCounters puts them into the device
	 * instead.
	 */
	public List<PrintCounter> getPrintCounters(NetworkDevice device, String filter, String order, int start, int limit) throws Exception {
		List<PrintCounter> counters = new ArrayList<PrintCounter>();
		try {
			counters = store.getDeviceCounters(device, filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		return counters;
	}

	/**
	 * Counters across all devices, limited only by the given filter.
	 */
	public List<PrintCounter> getPrintCounters(String filter, String order, int start, int limit) throws Exception {
		List<PrintCounter> counters = new ArrayList<PrintCounter>();
		try {
			counters = store.getCounters(filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return counters;
	}

	@Override
	public void fillPrintCounters(NetworkDevice device, String filter, String order, int start, int limit) throws Exception {
		try {
			store.loadDeviceCounters(device, filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}

	/**
	 * Filtered, ordered and paged load of counter names; loadTCounterNames below loads all of
	 * them.
	 */
	public void fillTCounterNames(TCounterList counterNames, String filter, String order, int start, int limit) throws Exception {
		try {
			store.loadTCounterNames(counterNames, filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	@Override
	public void loadTCounterNames(TCounterList tCounterList) throws Exception {
		try {
			store.loadTCounterNames(tCounterList, null, null, 0, 0);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	@Override
	public void fillObjectChanges(ObjectChangesList changes, String filter, String order, int start, int limit) throws Exception {
		try {
			store.loadObjectChanges(changes, filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	/**
	 * Deletes the object changes matching the filter in the store; what an empty or null filter
	 * matches is up to the store.
	 */
	public void clearObjectChanges(String filter) throws Exception{
		try {
			store.clearObjectChanges(filter);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}		
	}
	
	/**
	 * Levels of one toner; the overload below queries across all toners with only the filter.
	 */
	public List<TonerLevel> getTonerLevels(Toner toner, String filter, String order, int start, int limit) throws Exception {
		List<TonerLevel> tonerLevels = new ArrayList<TonerLevel>();
		try {
			tonerLevels = store.getTonerLevels(toner, filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return tonerLevels;
	}
	
	public List<TonerLevel> getTonerLevels(String filter, String order, int start, int limit) throws Exception {
		List<TonerLevel> tonerLevels = new ArrayList<TonerLevel>();
		try {
			tonerLevels = store.getTonerLevels(filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return tonerLevels;
	}
	
	public List<Toner> getToners(String filter, String order, int start, int limit) throws Exception {
		List<Toner> toners = new ArrayList<Toner>();
		try {
			toners = store.getToners(filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return toners;
	}
	
	/**
	 * Asks the store for the first level of this toner on this device; failures are reported
	 * without the device.
	 */
	public TonerLevel getDeviceFirstTonerLevel(NetworkDevice device, Toner toner) throws Exception {
		try {
			return store.getDeviceFirstTonerLevel(device, toner);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	@Override
	public void fillTonerLevels(NetworkDevice device, Toner toner, String filter, String order, int start, int limit)
			throws Exception {
		try {
			store.loadDeviceTonerLevels(device, toner, filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	@Override
	public void fillIncTonerLevels(TonerLevelList levels, String filter, String order, int start, int limit)
			throws Exception {
		try {
			store.loadIncTonerLevels(levels, filter,  order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		
	}

	@Override
	public void fillOrderRuns(OrderRunList orders, String filter, String order, int start, int limit) throws Exception {
		try {
			store.loadOrderRuns(orders, filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		
	}

	@Override
	public TonerLevel getTonerLevel(Toner toner, int tonerLevelId) throws Exception {
		TonerLevel tonerLevel = null;
		try {
			tonerLevel = store.getTonerLevel(toner, tonerLevelId);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return tonerLevel;
	}

	@Override
	public PrintCounterList getClearedCounters(NetworkDevice device, int clearingId) throws Exception {
		PrintCounterList counters = new PrintCounterList(device);
		try {
			String statement = String.format("deviceId = '%s' and clearingId = %d", device.deviceId, clearingId);
			store.loadCounters(counters, statement, null, 0, 0);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		return counters;
	}

	@Override
	public Contract getContract(String contractId) throws Exception {
		Contract contract = null;
		try {
			contract = store.getContract(contractId);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return contract;
	}
	
	@Override
	public Contract getContract(String deviceId, String contractId) throws Exception {
		Contract contract = null;
		try {
			contract = store.getContract(deviceId, contractId);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return contract;
	}
	
	@Override
	public PrintCounter getPrintCounter(NetworkDevice device, int counterId) throws Exception {
		PrintCounter pc = null;
		try {
			pc = store.getPrintCounter(device, counterId);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		return pc;
	}

	@Override
	public PrintCounter getPrintCounter(int counterId, boolean isOldest, boolean isClearing)
			throws Exception {
		PrintCounter pc = null;
		try {
			pc = store.getPrintCounter(counterId, isOldest, isClearing);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return pc;
	}

	/**
	 * Orders of one toner as a plain list; the overloads below return a TonerOrderList.
	 */
	public List<TonerOrder> getTonerOrders(Toner toner, String filter, String order, int start, int limit) throws Exception {
		List<TonerOrder> orders = new ArrayList<TonerOrder>();
		try {
			orders = store.getTonerOrders(toner, filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return orders;
	}
	
	@Override
	public TonerOrderList getTonerOrders(NetworkDevice device, String filter, String order, int start, int limit) throws Exception {
		// The list built with null is only a starting value; the store's list replaces it when the
		// query succeeds.
		TonerOrderList orders = new TonerOrderList(null);
		try {
			orders = store.getTonerOrders(device, filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		return orders;
	}

	public TonerOrderList getTonerOrders(String filter, String order, int start, int limit) throws Exception {
		TonerOrderList orders = new TonerOrderList(null);
		try {
			orders = store.getTonerOrders(filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return orders;
	}

	/**
	 * Single order by id; the result is whatever the store returns, null included.
	 */
	public TonerOrder getTonerOrder(String orderId) throws Exception {
		TonerOrder order = null;
		try {
			order = store.getTonerOrder(orderId);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return order;
	}

	@Override
	public TonerChange getTonerChange(int changeId) throws Exception {
		TonerChange change = null;
		try {
			change = store.getTonerChange(changeId);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return change;
	}

	@Override
	public TicketList getTickets(String filter, String order, int offset, int limit) throws Exception {
		TicketList tickets = new TicketList();
		try {
			tickets = store.getTickets(filter, order, offset, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return tickets;
	}
	
	/**
	 * Single ticket by id.
	 */
	public Ticket getTicket(String ticketId) throws Exception {
		Ticket ticket = null;
		try {
			ticket = store.getTicket(ticketId);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return ticket;
	}

	@Override
	public DeviceEventList getEvents(String filter, String order, int offset, int limit) throws Exception {
		DeviceEventList events = new DeviceEventList();
		try {
			events = store.getEvents(filter, order, offset, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return events;
	}

	/**
	 * Single event by id.
	 */
	public DeviceEvent getEvent(String eventId) throws Exception {
		DeviceEvent event = null;
		try {
			event = store.getEvent(eventId);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return event;
	}

	@Override
	public DeviceAlert getAlertByTicket(String ticketId) throws Exception {
		DeviceAlert alert = null;
		try {
			alert = store.getAlertByTicket(ticketId);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return alert;
	}

	@Override
	public void fillTonerOrders(NetworkDevice device, Toner toner, String filter, String order, int start, int limit)
			throws Exception {
		try {
			store.loadDeviceTonerOrders(device, toner, filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	@Override
	public List<TonerChange> getTonerChanges(Toner toner, String filter, String order, int offset, int limit)
			throws Exception {
		List<TonerChange> changes = new ArrayList<TonerChange>();
		try {
			changes = store.getTonerChanges(toner, filter, order, offset, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return changes;
	}

	@Override
	public void fillTonerChanges(NetworkDevice device, Toner toner, String filter, String order, int start, int limit)
			throws Exception {
		try {
			store.loadDeviceTonerChanges(device, toner, filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	@Override
	public void fillTonerChangeRequests(NetworkDevice device, Toner toner, String filter, String order, int start,
			int limit) throws Exception {
		try {
			store.loadDeviceTonerChangeRequests(device, toner, filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	@Override
	public List<TonerChange> getTonerChanges(NetworkDevice device, String filter, String order, int start, int limit) throws Exception {
		List<TonerChange> changes = new ArrayList<TonerChange>();
		try {
			changes = store.getTonerChanges(device, filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		return changes;
	}

	public TonerChangeList getTonerChanges(String filter, String order, int start, int limit) throws Exception {
		TonerChangeList changes = new TonerChangeList(null);
		try {
			changes = store.getTonerChanges(filter, order, start, limit);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return changes;
	}

	/**
	 * Per-device toner level load; the first failing device stops the loop.
	 */
	public void loadTonerLevelSets(DeviceList devices) throws Exception {
		for (Iterator<NetworkDevice> iterator = devices.iterator(); iterator.hasNext();) {
			NetworkDevice device = iterator.next();
			loadTonerLevelSet(device);
		}
	}
	
	public void loadTonerLevelSet(NetworkDevice device) throws Exception {
		try {
			store.loadTonerLevelSet(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}

	/**
	 * Per-device toner change load; the first failing device stops the loop.
	 */
	public void loadTonerChangeSets(DeviceList devices) throws Exception {
		for (Iterator<NetworkDevice> iterator = devices.iterator(); iterator.hasNext();) {
			NetworkDevice device = iterator.next();
			loadTonerChangeSet(device);
		}
	}
	
	public void loadTonerChangeSet(NetworkDevice device) throws Exception {
		try {
			store.loadTonerChangeSet(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}
	
	/**
	 * A count of -1 turns the whole step off; any other value, 0 included, goes to the per-device
	 * version for every device in the list.
	 */
	@Override
	public void loadTonerReachCalculationBase(DeviceList devices, int nLastChanges) throws Exception {
		if (nLastChanges == -1) {
			return;
		}
		for (Iterator<NetworkDevice> iterator = devices.iterator(); iterator.hasNext();) {
			NetworkDevice device = iterator.next();
			loadTonerReachCalculationBase(device, nLastChanges);
		}
	}
	
	/**
	 * For each toner, rebuilds tonerChangesCalcBase newest first: the latest change, then up to
	 * nLastChanges older ones, found by repeatedly taking the highest id below the last id read.
	 * Example: change ids 3, 8, 12, 20 with nLastChanges 2 give 20, then 12, then 8. With 0 only
	 * the latest change is kept. calculateEstimatedReach then runs on that base.
	 */
	public void loadTonerReachCalculationBase(NetworkDevice device, int nLastChanges) throws Exception {
		if (nLastChanges == -1) {
			return;
		}
		try {
			// collect the last toner change and up to nLastChanges earlier ones per toner
			for (Iterator<Toner> iterator = device.printDevice.toners.iterator(); iterator.hasNext();) {
				Toner toner = iterator.next();
				// The base is cleared before querying, so a toner with no changes ends up with an
				// empty base instead of stale entries.
				toner.tonerChangesCalcBase.clear();
				// The subquery finds the highest change id for the device/toner pair; the outer
				// select returns that whole row for mapping.
				String getLastChangeStatement = "select * from tonerchanges where tonerChangeId = (select max(tonerChangeId) as tonerChangeId from tonerchanges where deviceId = ? and tonerId = ?)";
				String getChangeWithLower = "select * from tonerchanges where tonerChangeId = (select max(tonerChangeId) as tonerChangeId from tonerchanges where deviceId = ? and tonerId = ? and tonerChangeId < ?)";
				// 0 means "no change found"; the check below skips the older-changes loop in that
				// case.
				int lastId = 0;
				PreparedStatement ps = store.getDataStore().connection.prepareStatement(getLastChangeStatement);
				try {
					// Both ids are bound as strings through String.valueOf, whatever their
					// declared type.
					ps.setString(1, String.valueOf(device.deviceId));
					ps.setString(2, String.valueOf(toner.tonerId));
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						lastId = rs.getInt("tonerChangeId");
						TonerChange change = new TonerChange();
						StoreMapper.mapFromResultSet(rs, change);
						toner.tonerChangesCalcBase.add(change);
						// Only the first row is mapped; the subquery can match only one id.
						break;
					}
					rs.close();
				} finally {
					ps.close();
				}
				// Older changes are searched only when a latest change with an id above 0 was
				// found.
				if (lastId > 0) {
					ps = store.getDataStore().connection.prepareStatement(getChangeWithLower);
					try {
						// One prepared statement is reused; all three parameters are bound again
						// on each pass so the new lastId takes effect.
						for (int step = 1; step <= nLastChanges; step++) {
							ps.setString(1, String.valueOf(device.deviceId));
							ps.setString(2, String.valueOf(toner.tonerId));
							ps.setInt(3, lastId);
							ResultSet rs = ps.executeQuery();
							while (rs.next()) {
								// lastId drops to the row just read, so the next pass finds the
								// next older change. When no older change exists, lastId stays and
								// the remaining passes rerun the same empty query.
								lastId = rs.getInt("tonerChangeId");
								TonerChange change = new TonerChange();
								StoreMapper.mapFromResultSet(rs, change);
								toner.tonerChangesCalcBase.add(change);
								break;
							}
							rs.close();
						}
					} finally {
						ps.close();
					}
				}
				try {
					// A failed reach calculation is reported but not rethrown, so the remaining
					// toners still get their base and estimate.
					toner.calculateEstimatedReach(null);
				} catch (Exception e) {
					AgentErrorHandler.handleException(e, device);
				}
			}
		} catch (Exception e) {
			// Query or mapping errors land here, stop the remaining toners of this device and are
			// rethrown.
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		
	}
	
	/**
	 * Per-device change request load; the first failing device stops the loop.
	 */
	public void loadTonerChangeRequestSets(DeviceList devices) throws Exception {
		for (Iterator<NetworkDevice> iterator = devices.iterator(); iterator.hasNext();) {
			NetworkDevice device = iterator.next();
			loadTonerChangeRequestSet(device);
		}
	}
	
	public void loadTonerChangeRequestSet(NetworkDevice device) throws Exception {
		try {
			store.loadTonerChangeRequestSet(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}
	
	/**
	 * Per-device order load; the first failing device stops the loop.
	 */
	public void loadTonerOrderSets(DeviceList devices) throws Exception {
		for (Iterator<NetworkDevice> iterator = devices.iterator(); iterator.hasNext();) {
			NetworkDevice device = iterator.next();
			loadTonerOrderSet(device);
		}
	}
	
	public void loadTonerOrderSet(NetworkDevice device) throws Exception {
		try {
			store.loadTonerOrderSet(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}
	
	@Override
	public void loadTonerOrderSet(NetworkDevice device, Toner toner) throws Exception {
		try {
			store.loadTonerOrderSet(device, toner);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}
	
	/**
	 * Per-device alert load; the first failing device stops the loop.
	 */
	public void loadAlertSets(DeviceList devices) throws Exception {
		for (Iterator<NetworkDevice> iterator = devices.iterator(); iterator.hasNext();) {
			NetworkDevice device = iterator.next();
			loadAlertSet(device);
		}
	}
	
	public void loadAlertSet(NetworkDevice device) throws Exception {
		try {
			store.loadAlertSet(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}
	
	/**
	 * Loads console data for each device; the first failure stops the loop.
	 */
	public void loadConsole(DeviceList devices) throws Exception {
		for (Iterator<NetworkDevice> iterator = devices.iterator(); iterator.hasNext();) {
			NetworkDevice device = iterator.next();
			loadConsole(device);
		}
	}
	
	public void loadConsole(NetworkDevice device) throws Exception {
		try {
			// No filter, no order and 0 for start and limit, so the store's whole console set for
			// the device is loaded.
			store.loadDeviceConsole(device, null, null, 0, 0);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);		}
	}
	
	/**
	 * Asks the store to mark the device's counters as cleared.
	 */
	public void setCountersCleared(NetworkDevice device) throws Exception {
		try {
			store.setCountersCleared(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);		
	}
	}

	@Override
	public void persistContacts(ReadWriteLockList<? extends Contact> contactList) throws Exception {
		contactList.getReadLock();
		try {
			for (Contact contact : contactList) {
				persistContact(contact);
			}
		} finally {
			contactList.releaseReadLock();
		}
	}

	@Override
	public void persistContact(Contact oContact) throws Exception {
		try {
			store.persistContact(oContact);
			store.persistContactLogins(oContact);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);		}
	}

	@Override
	public void persistClearing(CounterClearing clearing) throws Exception {
		try {
			store.persistClearing(clearing);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	@Override
	public void persistClearings(ClearingList clearings) throws Exception {
		clearings.getReadLock();
		try {
			for (Iterator<CounterClearing> iterator = clearings.iterator(); iterator.hasNext();) {
				CounterClearing clearing = iterator.next();
				store.persistClearing(clearing);
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);		
			
		} finally {
			clearings.releaseReadLock();
		}
	}

	/**
	 * Saves one counter name; persistTCounterNames below hands the whole list to the store in a
	 * single call.
	 */
	public void persistTCounterName(TCounter tCounter) throws Exception {
		try {
			store.persistTCounterName(tCounter);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);		
		}
	}
	
	public void persistTCounterNames(TCounterList tCounterList) throws Exception {
		try {
			store.persistTCounterNames(tCounterList);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);		
		}
	}

	@Override	
	public void persistContract(Contract contract) throws Exception {
		try {
			store.persistContract(contract);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);				}
	}

	@Override
	public void deleteContact(Contact contact) throws Exception {
		try {
			store.deleteContact(contact);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);				}
	}

	@Override
	public void deleteLogin(UserLogin login) throws Exception {
		try {
			store.deleteLogin(login);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);				}
	}

	/**
	 * Despite the method name, the Contract overload removes the contract through
	 * store.deleteContract.
	 */
	public void deleteContact(Contract contract) throws Exception {
		try {
			store.deleteContract(contract);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);				}
	}

	@Override
	public void loadRecipients(RecipientList recipients) throws Exception {
		try {
			store.loadRecipients(recipients, null, null, 0, 0);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);				}
	}	
	
	@Override
	public void loadLocations(LocationList locations) throws Exception {
		try {
			store.loadLocations(locations, null, null, 0, 0);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);				}
	}

	@Override
	public void loadOrderRuns(OrderRunList orderRuns) throws Exception {
		try {
			// Loads only runs for which either notification flag is still false, using the
			// engine's falseValue. Example: a run with orderNotificationsBuild true and
			// orderedNotificationsBuild false is loaded; one with both true is not.
			String filter = "orderNotificationsBuild = " + store.getDataStore().falseValue + " or orderedNotificationsBuild = " + store.getDataStore().falseValue;
			store.loadOrderRuns(orderRuns, filter, null, 0, 0);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);				}
	}

	@Override
	public void loadCustomer(Customer customer) throws Exception {
		try {
			store.loadCustomer(customer, null, null, 0, 0);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);				}
	}

	@Override
	public void loadClient(Client client) throws Exception {
		try {
			store.loadClient(client, null, null, 0, 0);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);				}
	}


	@Override
	public void loadDeviceGroups(GroupList deviceGroups) throws Exception {
		try {
			store.loadDeviceGroups(deviceGroups, null, null, 0, 0);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);				}
	}

	@Override
	public void loadSupplyParts(SupplyPartList parts) throws Exception {
		try {
			store.loadSupplyParts(parts, null, null, 0, 0); 
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);				}
	}

	@Override
	public void persistSupplyPart(SupplyPart part) throws Exception {
		try {
			store.persistSupplyPart(part);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, part, agentId);
			throw new LoggedException(e);				}
	}

	public void persistSupplyParts(SupplyPartList parts) throws Exception {
		// The read lock covers the whole loop and is released in finally; each failing part has
		// already been reported by persistSupplyPart, and the first failure stops the loop.
		parts.getReadLock();
		try {
			for (Iterator<SupplyPart> iterator = parts.iterator(); iterator.hasNext();) {
				SupplyPart part = iterator.next();
				persistSupplyPart(part);
			}
			
		} finally {
			parts.releaseReadLock();
		}
	}

	@Override
	public void persistObjectChanges(ObjectChangesList changes) throws Exception {
		changes.getReadLock();
		try {
			for (Iterator<ObjectChange> iterator = changes.iterator(); iterator.hasNext();) {
				ObjectChange change = iterator.next();
				persistObjectChange(change);
			}
		} finally {
			changes.releaseReadLock();
		}
	}

	@Override
	public void persistLogin(UserLogin oLogin) throws Exception {
		try {
			store.persistLogin(oLogin);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);				}
	}

	
	@Override
	public void persistObjectChange(ObjectChange oChange) throws Exception {
		try {
			store.persistObjectChange(oChange);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);				}
	}

	
	@Override
	public void loadNotificationQueue(NotificationQueue queue) throws Exception {
		try {
			store.loadNotificationQueue(queue, null, null, 0, 0);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);				}		
	}

		
	/**
	 * Saves each queued notification in turn with no lock on the queue; the first failure stops
	 * the loop.
	 */
	public void persistNotificationQueue(NotificationQueue queue) throws Exception {
		for (Iterator<NotificationBase> iterator = queue.iterator(); iterator.hasNext();) {
			NotificationBase base = iterator.next();
			persistNotification(base);
		}
	}

	
	@Override
	public void persistNotification(NotificationBase base) throws Exception {
		try {
			store.persistNotification(base);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}
	
	@Override
	public void deleteNotification(NotificationBase base) throws Exception {
		try {
			store.deleteNotification(base);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	@Override
	public void deletePreviousNotifications(NotificationBase base) throws Exception {
		try {
			store.deletePreviousNotifications(base);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	
	@Override
	public void persistEvent(DeviceEvent event, boolean createRefreshTicketObjectChange)  throws Exception {
		try {
			store.persistEvent(event, createRefreshTicketObjectChange);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	
	public void persistDeviceContract(NetworkDevice device) throws Exception{
		try {
			store.persistDeviceContract(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}

	/**
	 * Saves groups one by one; the first failing group stops the loop.
	 */
	public void persistDeviceGroups(GroupList devicegroups) throws Exception{
		for (Iterator<DeviceGroup> iterator = devicegroups.iterator(); iterator.hasNext();) {
			DeviceGroup group = iterator.next();
			persistDeviceGroup(group);
		}
		
	}
	
	@Override
	public void persistDeviceGroup(DeviceGroup group) throws Exception{
		try {
			store.persistDeviceGroup(group);
			store.persistGroupRanges(group);
			store.persistContract(group.contract);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}
	
	@Override
	public void deleteDeviceGroup(DeviceGroup group, String userId) throws Exception{
		try {
			store.deleteDeviceGroup(group);
			LogManager.logger.getLog().info(String.format("DeviceGroup: %s for agent: %s deleted by User: %s", group.groupName +"/"+ group.groupId, agentId, userId));
			store.deleteContract(group.contract);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}
	
	public void deleteTonerOrder(TonerOrder order) throws Exception{
		try {
			store.deleteTonerOrder(order);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	public void deleteToner(Toner toner) throws Exception {
		try {
			store.deleteToner(toner);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}
	
	@Override
	public void deleteTonerChange(TonerChange oTonerChange) throws Exception{
		try {
			store.deleteTonerChange(oTonerChange);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	public void deleteTonerChange(int tonerChangeId) throws Exception{
		// Deletes by id alone, without a loaded TonerChange object.
		try {
			store.deleteTonerChange(tonerChangeId);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}
	
	@Override
	public void loadRecipientGroups(RecipientGroupList groups) throws Exception {
		try {
			store.loadRecipientGroups(groups, null, null, 0, 0);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}
	
	@Override
	public void persistRecipientGroups(RecipientGroupList groups) throws Exception {
		for (Iterator<RecipientGroup> iterator = groups.iterator(); iterator.hasNext();) {
			RecipientGroup recipientGroup = iterator.next();
			persistRecipientGroup(recipientGroup);
		}
		
	}
	
	@Override
	public void persistRecipientGroup(RecipientGroup group) throws Exception {
		try {
			store.persistRecipientGroup(group);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	@Override
	public void deleteRecipientGroup(RecipientGroup group)  throws Exception {
		try {
			store.deleteRecipientGroup(group);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	/**
	 * clearedOnly goes to the store, which decides whether only cleared counters or all of the
	 * device's counters are removed.
	 */
	public void deleteCounters(NetworkDevice device, boolean clearedOnly) throws Exception{
		try {
			store.deleteCounters(device, clearedOnly);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
	}

	@Override
	public String getAgentId() {
		return agentId;
	}
	
	/**
	 * Synchronized read of the config set in getNewInstance before the handler is handed out.
	 */
	public synchronized DatabaseConfig getDatabaseConfig() {
		return databaseConfig;
	}

	/**
	 * Direct pass-through with no error reporting; store exceptions reach the caller unwrapped.
	 */
	public void addDeletedItem(String tableName, String primaryKey1, String primaryKey1Value, String primaryKey2)throws Exception {
		store.addDeletedItem(tableName, primaryKey1, primaryKey1Value, primaryKey2);
	}

	@Override
	public PrintCounter getPrintCounterByOrigin(NetworkDevice device, int counterOrigin) throws Exception {
		PrintCounter pc = null;
		try {
			pc = store.getPrintCounterByOrigin(device, counterOrigin);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		return pc;
	}

	@Override
	public DeviceAlert getAlertByOrigin(NetworkDevice device, int alertOrigin) throws Exception {
		DeviceAlert alert = null;
		try {
			alert = store.getAlertByOrigin(device, alertOrigin);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}
		return alert;
	}

	@Override
	public TonerLevel getTonerLevelByOrigin(Toner toner, int tonerLevelOrigin) throws Exception {
		TonerLevel level = null;
		try {
			level = store.getTonerLevelByOrigin(toner, tonerLevelOrigin);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return level;
	}

	@Override
	public TonerLevel getIncTonerLevelByOrigin(Toner toner, int tonerLevelOrigin) throws Exception {
		TonerLevel level = null;
		try {
			level = store.getIncTonerLevelByOrigin(toner, tonerLevelOrigin);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
		return level;
	}

	/**
	 * Removes all stored alerts of the device.
	 */
	public void deleteAlerts(NetworkDevice device) throws Exception {
		try {
			store.deleteAlerts(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}		
	}

	/**
	 * Removes all stored toner levels of the device.
	 */
	public void deleteTonerLevels(NetworkDevice device) throws Exception {
		try {
			store.deleteTonerLevels(device);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
			throw new LoggedException(e);
		}		
	}

}
