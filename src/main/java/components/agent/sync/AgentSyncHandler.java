/*
 * Builds, transmits, receives and applies the synchronisation data exchanged between an agent and
 * its server. Upstream, buildSyncData takes a lock, opens the agent store and has
 * buildAgentSyncData collect changed configs, contacts, devices and store records into an
 * AgentSyncData, write them into a temp export folder and zip that folder into an archive;
 * sendSyncData then uploads the archive over HTTPS, HTTP or a mail queue and records the outcome
 * in the tasks-runned config. Downstream, receiveBidiSyncData or checkForAgentsMail fetches an
 * archive, parseDataArchive unpacks it, and handleReceivedData checks it and imports configs,
 * files and database objects in a fixed order. The syncData field carries state from build to send
 * and from receive to the import methods, and the store handler must stay open while either side
 * reads or writes the store. Static helpers poll the mail store, upload tickets and align the
 * machine clock with the server.
 */
package components.agent.sync;

import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.manager.ConfigManager;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.common.objectchanges.ObjectChangesList;
import components.core.configuration.SyncConfig;
import components.core.configuration.SystemConfig;
import components.core.manager.LockManager;
import components.core.sync.SyncModes;
import java.util.regex.Pattern;
import components.agent.handler.DefinitionHandler;
import components.agent.handler.StoreHandler;
import components.agent.interfaces.IAgentHandlers;
import components.agent.store.AgentStore;
import components.base.branding.Branding;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.common.configuration.DatabaseConfig;
import components.core.configuration.SmtpConfig;
import components.core.contacts.LocationList;
import components.core.device.NetworkDevice;
import components.core.device.list.OrderRunList;
import components.core.device.list.TonerLevelList;
import components.core.error.AgentErrorHandler;
import components.core.thinagent.ThinAgentClient;
import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import components.agent.interfaces.IConfigHandler;
import components.agent.interfaces.IDeviceHandler;
import components.base.error.ErrorHandler;
import components.common.objectchanges.ObjectChange;
import components.core.device.DeviceAlert;
import components.core.device.Toner;
import components.core.device.alerts.AlertFilterSet;
import components.core.device.alerts.AlertHandlingSet;
import components.core.device.list.DeviceAlertList;
import components.core.device.tickets.Ticket;
import components.core.device.tickets.TicketTypes;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.concurrent.Callable;
import components.agent.amq.AmqManager;
import components.agent.manager.QueueManager;
import components.agent.notifications.SyncData;
import components.agent.thinagent.ThinAgentCore;
import components.base.locking.ReadWriteLockList;
import components.base.utils.BeanUtils;
import components.base.utils.FileSplitter;
import components.core.contacts.Location;
import components.core.device.TonerOrder;
import components.core.device.list.TonerOrderList;
import components.core.device.tickets.TicketList;
import components.core.events.DeviceEventList;
import components.core.interfaces.IContactHandler;
import java.util.Iterator;
import components.agent.net.HTTPSConnection;
import components.base.mapper.XMLMapper;
import components.core.configuration.NetworkConfig;
import components.core.helpers.CertGenerator;
import components.core.locale.RestLocalizer_EN;
import components.core.locale.ThreadLocalizer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import components.agent.net.HTTPConnection;
import components.base.exceptions.ExceptionUtils;
import components.base.mapper.DateTimeAdapter;
import components.base.utils.DateUtils;
import components.common.mail.store.MailStore;
import components.common.mail.store.MailStoreTypes;
import components.common.mail.store.MailUtils;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

/**
 * Handles the upstream and downstream synchronisation of an agent.
 */
public class AgentSyncHandler
{
   /**
    * Store access for the current build or import. openAgentStore fetches it from AgentManager and
    * closeAgentStore drops it, so buildAgentSyncData, the loader tasks and the import methods must
    * run only while it is open, which buildSyncData and handleReceivedData arrange with their
    * finally blocks.
    */
   private IStoreHandler storeHandler = null;
   /**
    * Shared between the phases of one run: buildAgentSyncData fills it and sendSyncData,
    * sendAgentData and the deviceDataLoader tasks read it, while handleReceivedData replaces it
    * with received data that the import methods and runAgentRemoteCommands then read. Only the
    * getter and setter are synchronized; every other method uses the field directly.
    */
   private AgentSyncData syncData;
   /**
    * Id of the agent this instance works for; it selects the config handler, handler holder, store
    * and encryption key in every lookup and is sent as the login identity with each request.
    */
   private String agentId;
   /**
    * Local object changes since the last down-sync, rebuilt by each handleReceivedData call. Every
    * syncPropertyChanges and Sync call gets it next to the server's changedItems so local and
    * remote edits of the same object can be weighed. It stays empty on forced imports, where the
    * local data is wiped instead.
    */
   private ObjectChangesList localChangedItems = null;
   /**
    * Used with matches(), so the whole attachment name must fit: it must begin with agentdata and
    * end with .scd. For example agentdata_3_x.scd matches, while copy_agentdata.scd and
    * agentdata.scd.bak do not.
    */
   private static Pattern agentDataPattern = Pattern.compile("agentdata.*\\.scd");
   /**
    * Its negation is passed as the second argument of every cloneForSync call in
    * buildAgentSyncData.
    */
   private boolean serverSync = false;
   /**
    * When false, each upload and download method deletes the archive it handled in its finally
    * block, whether the transfer worked or not; when true the archive stays in the temp path.
    */
   private boolean keepSyncArchives = false;
   /**
    * Set once by getNewInstance from the sync mode. It adds the 3_ tag to the data file and
    * archive names, makes the archive be zipped with the agent key, and is sent to the server in
    * the CryptArchive header of every upload.
    */
   private boolean cryptData = false;
   /**
    * These numbers match what buildAgentSyncData writes into syncData.syncVersion: 2 for
    * incremental runs and 3 for forced runs, the only case that ships a database copy.
    */
   private static final int syncVersion = 2;
   private static final int forcedSyncVersion = 3;
   /**
    * The upload methods use their own local value of 4 for the RemainingRetries header, allowing
    * one initial post and up to four re-posts on busy answers.
    */
   private static final int maxRetries = 4;
   /**
    * Copied into every outgoing syncData as syncRequiredVersion; handleReceivedData performs the
    * matching check on incoming data and refuses data that requires a newer agent than the one
    * running.
    */
   private static String requiredServerVersion = "2.1.6";

   /**
    * Reads the system config of the globally current configuration, not the agent-specific one
    * from getConfigHandler(agentId); only its temp path is used here, for export folders, received
    * archives and mail attachments.
    */
   private static SystemConfig getSystemConfig()
   {
      return ConfigManager.getCurrentConfig().getSystemConfig();
   }

   /**
    * Both accessors lock on the instance, but the other methods and the loader tasks read and
    * write syncData without that lock, so the lock does not cover a whole run.
    */
   public synchronized AgentSyncData getSyncData()
   {
      return syncData;
   }

   public synchronized void setSyncData(AgentSyncData syncData)
   {
      this.syncData = syncData;
   }

   /**
    * Instances come only from getNewInstance, which also fixes agentId and cryptData; an instance
    * without them could not look up any handler.
    */
   private AgentSyncHandler()
   {
      // private constructor, only getNewInstance is allowed
   }

   /**
    * The crypt marker follows the transport: HTTPS relies on the TLS channel and never adds
    * archive encryption, while HTTP and eMail encrypt unless the sync config disables it; any
    * other mode keeps the default false. For example mode HTTP with disableEncrypt false gives
    * cryptData true, so the next archive is named agentdata_3_<time>.scd and zipped with the agent
    * key.
    */
   public static AgentSyncHandler getNewInstance(String aAgentId)
   {
      // instantiate new AgentSyncHandler and set crypt marker if necessary
      AgentSyncHandler handler = new AgentSyncHandler();
      handler.agentId = aAgentId;
      SyncConfig syncConfig = AgentManager.getInstance().
         getConfigHandler(aAgentId).getSyncConfig();

      // The mode is read from the sync config at creation time only; a later mode change needs a
      // new instance to change the crypt marker.
      switch (SyncModes.get(syncConfig.getSyncMode()))
      {
         case HTTPS:
            handler.cryptData = false; // use SSL crypt therefore no client crypt
            break;
         case HTTP:
            handler.cryptData = !syncConfig.isDisableEncrypt();
            break;
         case eMail:
            handler.cryptData = !syncConfig.isDisableEncrypt();
            break;
         default:
            break;
      }

      return handler;
   }

   /**
    * Closes a store handler left from an earlier call first, so the handler holder is cleared
    * before a new handler is taken; buildSyncData and handleReceivedData call this at their start.
    */
   public void openAgentStore() throws Exception
   {
      if (storeHandler != null)
      {
         closeAgentStore();
      }

      storeHandler = AgentManager.getInstance().getStoreHandler(agentId);
   }

   /**
    * Close Agent store and set store-handler  to null
    * @throws Exception
    */
   public void closeAgentStore() throws Exception
   {
      // Returns at once when nothing is open, so the finally blocks in buildSyncData and
      // handleReceivedData may call it even when openAgentStore was never reached or failed.
      if (storeHandler == null)
      {
         return;
      }

      // The field is cleared before the holder is told to drop its store handler, so this instance
      // stops using the store even if clearStoreHandler throws.
      storeHandler = null;
      AgentManager.getInstance().getAgentHandlerHolder(agentId).clearStoreHandler();
   }

   /**
    * Upstream step one. It returns false, or throws a LoggedException when throwOnError is set, if
    * sync is disabled or the sync config fails checkConfig for this agent. Otherwise it takes the
    * sync-data task lock, opens the store, runs buildAgentSyncData and returns true, leaving the
    * archive path in syncData.dataArchive for sendSyncData. Any failure is logged and rethrown,
    * and the finally block closes the store and frees the lock in every case.
    */
   public boolean buildSyncData(boolean aFullSync, boolean throwOnError) throws Exception
   {
      SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
      // A pending full-sync request upgrades an incremental call, so the full-sync log wording is
      // used; buildAgentSyncData applies the same OR again by itself.
      aFullSync |= AgentManager.getInstance().getConfigHandler(agentId).isFullSyncRequested();

      // A disabled sync is checked before the config test, so a disabled agent never reports a
      // setup problem.
      if (!syncConfig.isSyncEnabled())
      {
         LogManager.logger.getLog().info(new String("Agent synchronisation disabled."));

         if (throwOnError)
         {
            throw new LoggedException(new String("Agent synchronisation disabled."));
         }

         return false;
      }

      if (!syncConfig.checkConfig(agentId))
      {
         LogManager.logger.getLogSync().info(new String("Agent synchronisation not correctly setup. Skipping Upstream Agent synchronisation."));

         if (throwOnError)
         {
            throw new LoggedException(new String("Agent synchronisation not correctly setup. Skipping Upstream Agent synchronisation."));
         }

         return false;
      }

      try
      {
         // Serializes builds across callers so two runs never write export data or clear the
         // request flags at once. It is taken inside the try, so the finally block frees it
         // whatever fails afterwards.
         LockManager.getInstance().getSyncDataTaskLock();

         if (aFullSync)
         {
            LogManager.logger.getLogSync().info(new String("Starting Upstream Full Agent synchronisation."));
         }
         else
         {
            LogManager.logger.getLogSync().info(new String("Starting Upstream Agent synchronisation."));
         }

         // The store is opened only after the lock is held, so no other build can hold the store
         // handler at the same time.
         openAgentStore();
         buildAgentSyncData(aFullSync);

         if (aFullSync)
         {
            LogManager.logger.getLogSync().info(new String("Full Agent Syncdata successfully generated."));
         }
         else
         {
            LogManager.logger.getLogSync().info(new String("Agent Syncdata successfully generated."));
         }
      }
      catch (Exception e)
      {
         LogManager.logger.getLogSync().severe(new String("Agent Upstream synchronisation failed."));
         throw e;
      }
      finally
      {
         // The store is closed before the lock is freed, so the next build cannot start while this
         // one still holds the store.
         closeAgentStore();
         LockManager.getInstance().freeSyncDataTaskLock();
      }

      return true;
   }

   /**
    * Upstream step two; it needs a prior successful buildSyncData because it reads syncData
    * directly. throwOnError is handed to sendAgentData, where it limits the transfer to one
    * connection attempt. On success the last upload time becomes the build's syncTimestamp and the
    * failure marks are reset and saved; on any exception the failure flag and message are saved
    * and the exception is rethrown. The aFullSync argument is not read; the forced state comes
    * from syncData.
    */
   public boolean sendSyncData(boolean aFullSync, boolean throwOnError) throws Exception
   {
      try
      {
         // Read before the transfer only to choose between the full and the normal finish message.
         boolean forcedSync = syncData.forced;

         if (sendAgentData(throwOnError))
         {
            // This is the time the build started, not when the upload ended. The next incremental
            // build filters on recordTimestamp greater than this value, so any record stamped
            // after the build began goes into the next run, even if this run already carried it.
            AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setLastSync(syncData.syncTimestamp);
            AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFail(false);
            AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFailError("");
            AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().save(AgentManager.getInstance().getConfigHandler(agentId).
               getConfigPath(), true, true);
            LogManager.logger.getLogSync().info(new String("Setting last UpSync Timestamp to: " +
               syncData.syncTimestamp));

            if (forcedSync)
            {
               LogManager.logger.getLogSync().info(new String("Finished Upstream Full Agent synchronisation."));
            }
            else
            {
               LogManager.logger.getLogSync().info(new String("Finished Upstream Agent synchronisation."));
            }
         }

         return true;
      }
      catch (Exception e)
      {
         LogManager.logger.getLogSync().severe(new String("Agent Upstream synchronisation failed."));
         // The failure state is saved before rethrowing so it survives even when the caller
         // ignores the exception.
         AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFail(true);

         // The upload methods wrap network and status errors in LoggedException with the original
         // as cause, so the cause's message is preferred as stored error text; an exception
         // without cause supplies its own message.
         if (e.getCause() != null)
         {
            AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFailError(e.getCause().getMessage());
         }
         else
         {
            AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFailError(e.getMessage());
         }

         AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().save(AgentManager.getInstance().getConfigHandler(agentId).
            getConfigPath(), true, true);

         throw e;
      }
   }

   /**
    * Downstream entry point. It does nothing unless bidirectional sync is enabled, and only HTTPS
    * and HTTP modes fetch anything; mail-mode data arrives through checkForAgentsMail. The pull
    * variants ask the server to prepare data and poll for it, the direct variants fetch it in one
    * request. throwOnError limits the fetch to one attempt; otherwise the configured try count and
    * wait apply. Each fetch method imports the data itself through handleReceivedData, and this
    * method returns true unless an exception is thrown.
    */
   public boolean receiveBidiSyncData(boolean aFullSync, boolean throwOnError) throws Exception
   {
      SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();

      try
      {
         if (syncConfig.isSyncBidiEnabled())
         {
            switch (SyncModes.get(syncConfig.getSyncMode()))
            {
               case HTTPS:
                  LogManager.logger.getLogSync().info(new String("Starting Downstream Agent synchronisation."));

                  // Pull mode is chosen per run from the sync config, the same flag sendAgentData
                  // uses for uploads.
                  if (syncConfig.isUsePullSync())
                  {
                     getByHTTPSPullmode(throwOnError ? 1 : syncConfig.getSyncConnectTries(),
                        syncConfig.getSyncReconnectWait());
                  }
                  else
                  {
                     getByHTTPS(throwOnError ? 1 : syncConfig.getSyncConnectTries(),
                        syncConfig.getSyncReconnectWait());
                  }

                  LogManager.logger.getLogSync().info(new String("Finished Downstream Agent synchronisation."));
                  break;

               case HTTP:
                  LogManager.logger.getLogSync().info(new String("Starting Downstream Agent synchronisation."));

                  if (syncConfig.isUsePullSync())
                  {
                     getByHTTPPullmode(throwOnError ? 1 : syncConfig.getSyncConnectTries(),
                        syncConfig.getSyncReconnectWait());
                  }
                  else
                  {
                     getByHTTP(throwOnError ? 1 : syncConfig.getSyncConnectTries(),
                        syncConfig.getSyncReconnectWait());
                  }

                  LogManager.logger.getLogSync().info(new String("Finished Downstream Agent synchronisation."));
                  break;

               default:
                  break;
            }
         }

         return true;
      }
      catch (Exception e)
      {
         LogManager.logger.getLogSync().severe(new String("Agent Downstream synchronisation failed."));
         throw e;
      }
   }

	/**
	 * Collects everything the server needs and packs it into an archive. Incremental runs filter
	 * store records by the last upload time and add only objects whose needsSync or getUnsynced
	 * ask for it; forced runs attach config sections per needsSync and copy the whole store into a
	 * db folder. Device history is loaded by parallel deviceDataLoader tasks that write one XML
	 * file per device. Template, alert, definition, ticket and MIB walk folders are copied,
	 * syncData is serialized, the export folder is zipped into dataArchive and deleted, and the
	 * full, push and log request flags are cleared. The store must be open.
	 */
	private void buildAgentSyncData(boolean force) throws Exception
	{
		LogManager.logger.getLogSync().info(new String("Preparing Agent SyncData."));

		IAgentHandlers agentHandlers = AgentManager.getInstance().getAgentHandlerHolder(agentId);

		// Same OR as in buildSyncData so a direct caller still honours a pending full-sync
		// request; the value can still become true below when no earlier upload exists.
		boolean forcedSync = force | AgentManager.getInstance().getConfigHandler(agentId).isFullSyncRequested();
		// A fresh data object each run, so nothing from an earlier build or received import
		// remains in the field.
		syncData = new AgentSyncData();
		syncData.forced = forcedSync;

		syncData.agentId = AgentManager.getInstance().getConfigHandler(agentId).getAgentConfig().getAgentId();
		syncData.syncId = agentHandlers.getSyncId();
		// Taken before any data is read, so any record written while this run collects data
		// carries a later stamp and is picked up by the next incremental build.
		syncData.syncTimestamp = new Timestamp((new Date()).getTime());
		syncData.lastUpSync = agentHandlers.getConfigHandler().getTasksRunned().getLastSync();
		syncData.lastDownSync = agentHandlers.getConfigHandler().getTasksRunned().getLastDownSync();

		// Logs whichever of the two last-sync stamps exist; when neither exists, as on a first
		// run, nothing is logged.
		if ((syncData.lastUpSync != null) && (syncData.lastDownSync != null))
			LogManager.logger.getLogSync().info(
					new String("Using Agent SyncData Timestamps (ST:" + syncData.syncTimestamp + "/LU:"
							+ syncData.lastUpSync + "/LD:" + syncData.lastDownSync + ")"));
		else if (syncData.lastUpSync != null)
			LogManager.logger.getLogSync().info(
					new String("Using Agent SyncData Timestamps (ST:" + syncData.syncTimestamp + "/LU:"
							+ syncData.lastUpSync + "/LD:)"));
		else if (syncData.lastDownSync != null)
			LogManager.logger.getLogSync().info(
					new String("Using Agent SyncData Timestamps (ST:" + syncData.syncTimestamp + "/LU:/LD:"
							+ syncData.lastDownSync + ")"));

		// Version, build and build date come from the manifest attributes of the agent.service
		// package; the specification version must hold a date in dd.MM.yyyy form, otherwise parse
		// throws and the whole build fails.
		syncData.agentVersion = RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion;
		syncData.agentBuild = RuntimeUtils.getInstance().getPackage("agent.service").specificationVendor;
		syncData.agentBuildDate = (new SimpleDateFormat("dd.MM.yyyy")).parse(RuntimeUtils.getInstance()
				.getPackage("agent.service").specificationVersion);

		syncData.agentBrand = Branding.brand;
		syncData.agentBrandDate = Branding.brandDate;
		syncData.agentBrandName = Branding.agentShortName;

		syncData.agentIP = agentHandlers.getConfigHandler().getNetworkConfig().getIpAddress();
		syncData.agentHostname = agentHandlers.getConfigHandler().getNetworkConfig().getHostName();

		syncData.syncRequiredVersion = requiredServerVersion;
		syncData.agentGUIVersion = RuntimeUtils.getInstance().getPackage("agent.gui").implementationVersion;
		syncData.agentDbVersion = this.storeHandler.getStore().getVersion();
		syncData.agentDbFixLevel = this.storeHandler.getStore().getFixLevel();
		syncData.agentOs = "" + RuntimeUtils.getInstance().osName + " ("
				+ RuntimeUtils.getInstance().osVersion + ")";
		syncData.agentJREVersion = RuntimeUtils.getInstance().javaVersion;
		syncData.agentSysArch = RuntimeUtils.getInstance().osArch;
		// Only the first and third values of the statistics array are sent, stored as
		// agentDiskSpace and agentDiskFreeSpace.
		int[] diskSpaceStats = RuntimeUtils.getInstance().getDiskSpaceStats();
		syncData.agentDiskSpace = diskSpaceStats[0];
		syncData.agentDiskFreeSpace = diskSpaceStats[2];

		// An empty filter selects all records; forced runs keep it empty, which both the database
		// copy and the fill calls rely on.
		String syncextrawhere = "";
		if (!forcedSync)
		{
			// The filter uses the store's own timestamp format so the comparison fits its query
			// text, giving (recordTimestamp > '<lastUpSync in that format>'). The comparison is
			// strict, so a record stamped exactly at the last upload time is not sent again.
			if (syncData.lastUpSync != null)
				syncextrawhere = new String(String
						.format("(recordTimestamp > '%s')", (new SimpleDateFormat(
								storeHandler.getStore().getDataStore().timestampFormat))
								.format(syncData.lastUpSync)));
			else
			{
				// Without a previous upload time there is nothing to compare with, so the run
				// becomes a forced one, with the local flag and the data flag changed together.
				forcedSync = true;
				syncData.forced = forcedSync;
			}
		}

		// Version 2 marks incremental and 3 forced data; as this method only produces these two,
		// device details always go into per-device files with only ids listed in deviceIds.
		syncData.syncVersion = 2;
		if (syncData.forced)
			syncData.syncVersion = 3;

		// Incremental runs gather the store's object changes newer than the last upload; this list
		// is passed to every needsSync and getUnsynced call below and travels to the server inside
		// the data.
		if (!forcedSync)
			storeHandler.fillObjectChanges(syncData.changedItems, syncextrawhere, "", 0, 0);

		// Each config section is attached only when its needsSync call asks for it; a section left
		// null is not sent at all.
		if (agentHandlers.getConfigHandler().getAgentConfig()
				.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
			syncData.agentConfig = agentHandlers.getConfigHandler().getAgentConfig();

		if (agentHandlers.getConfigHandler().getDatabaseConfig()
				.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
			syncData.databaseConfig = agentHandlers.getConfigHandler().getDatabaseConfig();

		if (agentHandlers.getConfigHandler().getMibConfig()
				.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
			syncData.mibConfig = agentHandlers.getConfigHandler().getMibConfig();

		if (agentHandlers.getConfigHandler().getNetworkConfig()
				.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
			syncData.networkConfig = agentHandlers.getConfigHandler().getNetworkConfig();

		if (agentHandlers.getConfigHandler().getNotificationConfig()
				.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
			syncData.notificationConfig = agentHandlers.getConfigHandler().getNotificationConfig();

		if (agentHandlers.getConfigHandler().getSmtpConfig()
				.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
			syncData.smtpConfig = agentHandlers.getConfigHandler().getSmtpConfig();

		if (agentHandlers.getConfigHandler().getSnmpConfig()
				.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
			syncData.snmpConfig = agentHandlers.getConfigHandler().getSnmpConfig();

		if (agentHandlers.getConfigHandler().getSystemConfig()
				.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
			syncData.systemConfig = agentHandlers.getConfigHandler().getSystemConfig();

		if (agentHandlers.getConfigHandler().getSyncConfig()
				.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
			syncData.syncConfig = agentHandlers.getConfigHandler().getSyncConfig();

		if (agentHandlers.getConfigHandler().getUpdateConfig()
				.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
			syncData.updateConfig = agentHandlers.getConfigHandler().getUpdateConfig();

		if (agentHandlers.getConfigHandler().getBackupConfig()
				.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
			syncData.backupConfig = agentHandlers.getConfigHandler().getBackupConfig();

		if (agentHandlers.getConfigHandler().getTrackingConfig()
				.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
			syncData.trackingConfig = agentHandlers.getConfigHandler().getTrackingConfig();

		if (agentHandlers.getConfigHandler().getPreferredBrands()
				.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
			syncData.preferredBrands = agentHandlers.getConfigHandler().getPreferredBrands();

		if (agentHandlers.getConfigHandler().getEventConfig()
				.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
			syncData.eventConfig = agentHandlers.getConfigHandler().getEventConfig();

		// With ultra privacy on locally, an included SMTP config is replaced by a new default
		// SmtpConfig, so the local SMTP settings are not sent, and an included sync config is sent
		// as getSyncClone returns it. Sections not chosen above stay null.
		if (agentHandlers.getConfigHandler().getSyncConfig().isUltraPrivacy())
		{
			if (syncData.smtpConfig != null)
				syncData.smtpConfig = new SmtpConfig();

			if (syncData.syncConfig != null)
				syncData.syncConfig = syncData.syncConfig.getSyncClone();
		}

		// Name tag shared by the data file and the archive: /agentdata_ plus 3_ when the archive
		// is encrypted. parseDataArchive loads 3_ names with its legacy flag set, and
		// receiveFromMail uses the tag to decide whether to apply the agent key.
		String na = "/agentdata_";
		if (cryptData)
			na += "3_";

		// Export data goes into a new uniquely named temp folder, while the archive is written
		// beside it in the temp path itself, so zipping never includes the archive and deleting
		// the export folder later keeps it.
		syncData.exportPath = new String(Files.createTempDirectory(
				Paths.get(getSystemConfig().getTempPath()), "dataExport").toAbsolutePath().toString());

		// Data file and archive share their base name, for example agentdata_3_<long time>.xml
		// inside the export folder and agentdata_3_<long time>.scd outside; parseDataArchive
		// relies on this to find the XML from the archive's name.
		syncData.dataFile = new String(syncData.exportPath + na
				+ StringUtils.FormatDateTimeLong(syncData.syncTimestamp) + ".xml");

		syncData.dataArchive = new String(Paths.get((getSystemConfig()).getTempPath()) + na
				+ StringUtils.FormatDateTimeLong(syncData.syncTimestamp) + ".scd");

		// A forced run always has syncVersion 3, so this branch runs for exactly the forced
		// builds. It copies the whole store into a db folder through a second AgentStore pointed
		// at that folder, with the same catalog and DDL path, instead of sending contacts and
		// devices as objects.
		if ((forcedSync) && (syncData.syncVersion >= 3))
		{ // DB-ORDNER: Kopie der Datenbank in den Export
			// The db folder must exist before the new store opens its database in it.
			PathUtils.createDirectory(syncData.exportPath + "/db");

			DatabaseConfig dbcfg = new DatabaseConfig(agentHandlers.getConfigHandler().getDatabaseConfig()
					.getStoreConfig().catalog, syncData.exportPath + "/db", agentHandlers.getConfigHandler()
							.getSystemConfig().getDdlPath(), agentHandlers.getConfigHandler()
									.getSystemConfig().getLogFilesPath());

			AgentStore dbStore = new AgentStore(dbcfg.getStoreConfig(), this.agentId);

			dbStore.openDatabase(LogManager.logger.getLogSync());
			// syncextrawhere is empty on this path, so copyStore gets no record filter; the copy
			// store is closed right after so its files are complete before zipping.
			StoreHandler.copyStore(this.storeHandler.getStore(), dbStore, syncextrawhere, false,
					LogManager.logger.getLogSync());
			dbStore.closeDatabase();
		}
		else
		{
			// Incremental path: client, customer, contract, lists and devices are added object by
			// object, each only when needsSync or getUnsynced asks for it.
			if (agentHandlers.getContactHandler().getClient()
					.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
				syncData.client = agentHandlers.getContactHandler().getClient();

			if (agentHandlers.getContactHandler().getCustomer()
					.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
				syncData.customer = agentHandlers.getContactHandler().getCustomer();

			if (agentHandlers.getDeviceHandler().getContract()
					.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
				syncData.contract = agentHandlers.getDeviceHandler().getContract();

			// getUnsynced returns only the entries that must be sent, so these lists may be empty
			// on a quiet run.
			syncData.recipients = agentHandlers.getContactHandler().getRecipients()
					.getUnsynced(forcedSync, syncData.changedItems, syncData.lastUpSync);

			syncData.locations = agentHandlers.getContactHandler().getLocations()
					.getUnsynced(forcedSync, syncData.changedItems, syncData.lastUpSync);

			syncData.recipientGroups = agentHandlers.getContactHandler().getRecipientGroups()
					.getUnsynced(forcedSync, syncData.changedItems, syncData.lastUpSync);

			syncData.deviceGroups = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups()
					.getUnsynced(forcedSync, syncData.changedItems, syncData.lastUpSync);

			syncData.supplyParts = AgentManager.getInstance().getDeviceHandler(agentId).getSupplyParts()
					.getUnsynced(forcedSync, syncData.changedItems, syncData.lastUpSync);

			// The counter names are attached on every incremental run, whatever changed.
			syncData.tCounterNames = agentHandlers.getDeviceHandler().getTCounterNames();

			// Futures of the per-device loaders; they are awaited at the end of this block, before
			// the data file is written, because the loaders fill the deviceData folder.
			List<Future<Boolean>> dataloaders = new ArrayList<Future<Boolean>>();

			// Always true on this path, so the deviceData folder and the id list exist before any
			// loader or direct save uses them.
			if (syncData.syncVersion >= 2)
			{ // DEVICEDATA-ORDNER
				syncData.deviceDataPath = syncData.exportPath + "/deviceData";

				PathUtils.createDirectory(syncData.deviceDataPath);
				syncData.deviceIds = new ArrayList<String>();
			}

			// Pool size comes from the maximum loading threads of the system config; a value below
			// 1 makes newFixedThreadPool throw IllegalArgumentException and fails the build.
			ExecutorService loaderPool = Executors.newFixedThreadPool(AgentManager.getInstance()
					.getConfigHandler(agentId).getSystemConfig().getMaxLoadingThreads());
			// The pool is shut down in the matching finally block whatever happens in the device
			// walks, the store reads or the waits.
			try
			{
			/*
			 * FALLS selbst dieser lesende locks auch nicht wünschenswert ist, eine zwischenliste mit
			 * referenzklonen erstellen und diese erst danach clonen
			 */
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
			// The read lock on the managed device list is held for the whole walk so the list does
			// not change under the iterator, and it is released in finally even when a device
			// fails.
			try
			{
				for (NetworkDevice dev : AgentManager.getInstance().getDeviceHandler(agentId)
						.getManagedDevices())
					try
					{
						// Managed devices are checked with true as the first needsSync argument,
						// while the unmanaged walk below passes forcedSync.
						if (dev.needsSync(true, syncData.changedItems, syncData.lastUpSync))
						{
							// A clone is sent, so a loader may fill history into it and later
							// strip it without touching the live device.
							NetworkDevice cloneddev = dev.cloneForSync(forcedSync, !serverSync,
									syncData.changedItems, syncData.lastUpSync);

							if (syncData.syncVersion == 1)
								syncData.managedDevices.add(cloneddev);
							else
								syncData.deviceIds.add(cloneddev.deviceId);

							// Print devices have history to load, so a loader task fills and
							// writes them on the pool; other devices are written straight away as
							// XML files.
							if (cloneddev.printDevice != null)
							{
								// Each task gets the open store handler and the run's filter, so
								// it reads the same record window as the main thread.
								dataloaders.add(loaderPool.submit(new deviceDataLoader(cloneddev, storeHandler,
										syncextrawhere, agentHandlers.getDeviceHandler())));
							}
							else if (syncData.syncVersion >= 2)
							{ // .xml Objekt
								agentHandlers.getDeviceHandler().saveDeviceFile(cloneddev, new String(
										syncData.deviceDataPath + "/" + dev.deviceId + ".xml"));
							} // if
						} // if
					}
					catch (Exception e)
					{
						// The failure is logged with the device for context and rethrown, which
						// leaves the loop, releases the lock in finally and aborts the whole
						// build.
						AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, dev, true);
						throw e;
					} // for dev
			}
			finally
			{
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
			} // finally

			// The unmanaged list gets its own read lock, taken only after the managed one was
			// released, so the two locks are never held together.
			AgentManager.getInstance().getDeviceHandler(agentId).getUnmanagedDevices().getReadLock();
			try
			{
				for (NetworkDevice dev : AgentManager.getInstance().getDeviceHandler(agentId)
						.getUnmanagedDevices())
					try
					{
						// Unmanaged devices follow the same pattern as managed ones, adding their
						// ids to the same deviceIds list.
						if (dev.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
						{
							NetworkDevice cloneddev = dev.cloneForSync(forcedSync, !serverSync,
									syncData.changedItems, syncData.lastUpSync);

							if (syncData.syncVersion == 1)
								syncData.unmanagedDevices.add(cloneddev);
							else
								syncData.deviceIds.add(cloneddev.deviceId);

							if (cloneddev.printDevice != null)
							{
								dataloaders.add(loaderPool.submit(new deviceDataLoader(cloneddev, storeHandler,
										syncextrawhere, agentHandlers.getDeviceHandler())));
							}
							else if (syncData.syncVersion >= 2)
							{
								// For unmanaged non-print devices the live device object, not the
								// clone, is written to the file.
								agentHandlers.getDeviceHandler().saveDeviceFile(dev, new String(
										syncData.deviceDataPath + "/" + dev.deviceId + ".xml"));
							} // if
						} // if
					}
					catch (Exception e)
					{
						AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, dev, true);
						throw e;
					} // for dev
			}
			finally
			{
				AgentManager.getInstance().getDeviceHandler(agentId).getUnmanagedDevices().releaseReadLock();
			} // finally

			// The tasks-runned record, clearings, order runs, incremental toner levels, tickets
			// and events are read while the loaders still run; every store read here uses the same
			// incremental filter.
			if (agentHandlers.getConfigHandler().getTasksRunned()
					.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
				syncData.tasksRunned = agentHandlers.getConfigHandler().getTasksRunned();

			syncData.clearings = agentHandlers.getNotificationHandler().getClearings()
					.getUnsynced(forcedSync, syncData.lastUpSync);
			syncData.orderRuns = new OrderRunList();
			storeHandler.fillOrderRuns(syncData.orderRuns, syncextrawhere, "", 0, 0);

			syncData.incTonerlevels = new TonerLevelList(null);
			storeHandler.fillIncTonerLevels(syncData.incTonerlevels, syncextrawhere, "", 0, 0);
			syncData.tickets = storeHandler.getTickets(syncextrawhere, "", 0, 0);
			syncData.events = storeHandler.getEvents(syncextrawhere, "", 0, 0);

			// get waits for each loader in turn and rethrows a loader failure as an
			// ExecutionException, which ends the build; only after all have finished may the data
			// file and archive be written.
			for (Future<Boolean> fb : dataloaders)
				fb.get();
			}
			finally
			{
				// shutdown runs even after a loader failure, so the pool accepts no new tasks and
				// its threads end once their current task is done.
				loaderPool.shutdown();
			}
			// Waits without limit, one minute at a time, until every worker has ended; it is
			// reached only when the block above completed.
			while (!loaderPool.awaitTermination(1, TimeUnit.MINUTES))
			{
			}

			// Dropping the futures releases the cloned devices they still refer to before
			// serialization and zipping.
			dataloaders.clear();
			dataloaders = null;
		} // if forcedSync

		// With the thin agent service booked, the thin agent clients are sent, and their locations
		// are added to the location list unless one with the same id is already there, so the
		// server learns them even when they are missing locally.
		if (agentHandlers.getConfigHandler().getAgentConfig().isThinAgentServiceBooked())
		{
			// Synchronisiere Standortdaten aus Thinagents
			if (syncData.locations == null)
				syncData.locations = new LocationList();

			if (agentHandlers.getThinAgentClients() != null)
			{
				syncData.thinAgents = agentHandlers.getThinAgentClients();

				if (syncData.thinAgents.getClients() != null)
					for (ThinAgentClient tac : syncData.thinAgents.getClients())
						if ((syncData.locations.getById(tac.locationId) == null) && (tac.location != null))
							syncData.locations.add(tac.location);
			}
		}

		// The copies below take the last upload time as cut-off on incremental runs and null on
		// forced runs.
		Timestamp syncTime = null;
		if (!forcedSync)
			syncTime = syncData.lastUpSync;

		// Directories are always accepted so copying can descend into subfolders; files pass by
		// their lowercased extension, so .XML and .xml are both taken.
		FilenameFilter templateFilter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				boolean valid = false;
				valid |= new File(dir, name).isDirectory();
				valid |= name.toLowerCase().endsWith(".xml");
				valid |= name.toLowerCase().endsWith(".xls");
				valid |= name.toLowerCase().endsWith(".html");

				return valid;
			}
		};

		// Alert sets and alert filters take only XML files besides directories.
		FilenameFilter xmlFilter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				boolean valid = false;
				valid |= new File(dir, name).isDirectory();
				valid |= name.toLowerCase().endsWith(".xml");

				return valid;
			}
		};

		// Device definitions take .scmf, .scec, .nfo and .xml files; the receiving import uses the
		// same selection.
		FilenameFilter definitionFilter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				boolean valid = false;
				valid |= new File(dir, name).isDirectory();
				valid |= name.toLowerCase().endsWith(".scmf");
				valid |= name.toLowerCase().endsWith(".scec");
				valid |= name.toLowerCase().endsWith(".nfo");
				valid |= name.toLowerCase().endsWith(".xml");

				return valid;
			}
		};

		FileUtils.copyNew(
				(agentHandlers.getConfigHandler().getSystemConfig()).getTemplatePath(),
				new String(syncData.exportPath + "/templates"), syncTime, true, templateFilter);
		FileUtils.copyNew(
				(agentHandlers.getConfigHandler().getSystemConfig()).getCustomTplPath(),
				new String(syncData.exportPath + "/customtpls"), syncTime, true, templateFilter);
		FileUtils.copyNew(
				(agentHandlers.getConfigHandler().getSystemConfig()).getAlertSetsPath(),
				new String(syncData.exportPath + "/alertsets"), syncTime, true, xmlFilter);
		FileUtils.copyNew(
				(agentHandlers.getConfigHandler().getSystemConfig()).getAlertFilterPath(),
				new String(syncData.exportPath + "/alertfilters"), syncTime, true, xmlFilter);

		FileUtils.copyNew(
				(agentHandlers.getConfigHandler().getSystemConfig()).getDeviceDefinitionPath(),
				new String(syncData.exportPath + "/devicedefs"), syncTime, true, definitionFilter);

		// The copied definitions are validated in the export folder, so this checks what is
		// shipped rather than the live definition folder.
		DefinitionHandler.validateDefinitionPath(new String(syncData.exportPath + "/devicedefs"),
				true, true, LogManager.logger.getLogSync());

		// Tickets and MIB walks are copied without a file filter.
		FileUtils.copyNew(
				(agentHandlers.getConfigHandler().getSystemConfig()).getTicketPath(),
				new String(syncData.exportPath + "/tickets"), syncTime, true);
		FileUtils.copyNew(
				(agentHandlers.getConfigHandler().getSystemConfig()).getMibWalkPath(),
				new String(syncData.exportPath + "/mibwalks"), syncTime, true);

		// Logs go along only when requested; the request flag is cleared below once the archive
		// exists.
		if (AgentManager.getInstance().getConfigHandler(agentId).isLogSyncRequested())
			ZipUtils.zipLogDir(syncData.exportPath + "/agentlogs.zip", agentHandlers.getConfigHandler()
					.getSystemConfig().getLogFilesPath());

		LogManager.logger.getLogSync().info(new String("Agent SyncData prepared."));

		/*
		 * transform & archive syncdata in export subdirectory
		 */
		LogManager.logger.getLogSync().info(new String("Generating Agent SyncData stream."));

		// The whole syncData object, including deviceIds and changedItems, is written to the data
		// file, with cryptData passed on to saveList.
		syncData.saveList(syncData.dataFile, cryptData);

		LogManager.logger.getLogSync().info(new String("Agent SyncData stream generated."));

		LogManager.logger.getLogSync().info(new String("Generating Agent SyncData Archive."));

		// Encrypted archives use the agent key from AgentManager, the same key the download
		// methods and receiveFromMail use to open incoming encrypted archives.
		if (cryptData)
			ZipUtils.zipDir(syncData.dataArchive, syncData.exportPath, AgentManager.getInstance()
					.getAgentKey(agentId));
		else
			ZipUtils.zipDir(syncData.dataArchive, syncData.exportPath);

		LogManager.logger.getLogSync().info(new String("Agent SyncData Archive generated."));

		// The export folder is not needed once the archive exists; only dataArchive remains for
		// sendSyncData.
		PathUtils.delete(syncData.exportPath, true);

		// The request flags are cleared as soon as the archive exists, before any upload, so a
		// failed upload does not by itself repeat a full, push or log sync.
		AgentManager.getInstance().getConfigHandler(agentId).setFullSyncRequested(false);
		AgentManager.getInstance().getConfigHandler(agentId).setPushSyncRequested(false);
		AgentManager.getInstance().getConfigHandler(agentId).setLogSyncRequested(false);

		// The store's timestamp is recorded and saved when available; any failure here is
		// swallowed so it cannot fail an archive that is already complete.
		try
		{
			Timestamp ts = storeHandler.getStore().getTimestamp();
			if (ts != null)
			{
				agentHandlers.getConfigHandler().getTasksRunned().setDbTimestamp(ts);
				agentHandlers.getConfigHandler()
						.getTasksRunned()
						.save((agentHandlers.getConfigHandler().getSystemConfig()).getConfigPath(), true,
								true);
			}
		}
		catch (Exception e1)
		{
		}
	}

	
	/**
	 * Fills one cloned print device with its alerts, print counters and per-toner levels, orders,
	 * changes and change requests, using the run's incremental filter, writes it as
	 * deviceData/<deviceId>.xml and then detaches all loaded history. It runs on the loader pool,
	 * reads syncData through the outer instance, and needs syncData.deviceDataPath set before it
	 * is submitted.
	 */
	private class deviceDataLoader implements Callable<Boolean> {
		IStoreHandler parentStore = null;
		NetworkDevice device = null;
		IDeviceHandler deviceHandler = null;
		String filter = "";
		
		public deviceDataLoader(NetworkDevice device, IStoreHandler parentStore, String filter,
				IDeviceHandler deviceHandler) throws Exception {
			this.parentStore = parentStore;
			this.device = device;
			this.filter = filter;
			this.deviceHandler = deviceHandler;
		}
		
		@Override
		public Boolean call() throws Exception {
			Boolean result = true;
			
			try {
				// Pool threads are reused, so the name shows the device of the task the thread is
				// running or ran last.
				Thread.currentThread().setName(new String("Syncdata: " +
						device.deviceId));
				
				IStoreHandler tmpStoreHandler = null;
				boolean createdTmpStore = false;
				
				// A data store that supports threading is shared by all loaders; otherwise each
				// loader opens its own StoreHandler with the parent's id manager and closes it
				// after its reads.
				if (parentStore.getStore().getDataStore().supportsThreading)
					tmpStoreHandler = parentStore;
				else {
					tmpStoreHandler = StoreHandler.getNewInstance(agentId, parentStore.getStore().getIdManager());
					createdTmpStore = true;
				}
				
				// Every fill call uses the same filter, so incremental runs load only history
				// newer than the last upload.
				tmpStoreHandler.fillAlerts(device, filter, "", 0, 0);
				tmpStoreHandler.fillPrintCounters(device, filter, "", 0, 0);
				
				for (Toner toner: device.printDevice.toners) {
					tmpStoreHandler.fillTonerLevels(device, toner, filter, "", 0, 0);
					tmpStoreHandler.fillTonerOrders(device, toner, filter, "", 0, 0);
					tmpStoreHandler.fillTonerChanges(device, toner, filter, "", 0, 0);
					tmpStoreHandler.fillTonerChangeRequests(device, toner, filter, "", 0, 0);
				}
				
				// Only a store this task opened is closed; the shared parent store stays open for
				// the other loaders and the main thread.
				if (createdTmpStore)
					tmpStoreHandler.close();
				
				tmpStoreHandler = null;
				
				// Always true for builds from this class, so each device is written to its file
				// and then stripped.
				if (AgentSyncHandler.this.syncData.syncVersion >= 2) {
					deviceHandler.saveDeviceFile(this.device, new String(
							AgentSyncHandler.this.syncData.deviceDataPath + "/" + this.device.deviceId + ".xml"));
					
					// After the file is written, counters, alerts, console and toners are cleared
					// and unlinked from their parents, so the loaded history can be collected
					// while other loaders are still running.
					this.device.printDevice.counters.clear();
					this.device.printDevice.counters.parent = null;
					this.device.printDevice.counters = null;
					
					for (DeviceAlert alert: this.device.printDevice.alerts)
						alert.parent = null;
					this.device.printDevice.alerts.clear();
					this.device.printDevice.alerts.parent = null;
					this.device.printDevice.alerts = null;
					
					this.device.printDevice.console = null;
					
					for (Toner toner: this.device.printDevice.toners) {
						toner.parent = null;
						
						toner.tonerLevels.parent = null;
						toner.tonerLevels.clear();
						toner.tonerLevels = null;
						
						toner.tonerChanges.parent = null;
						toner.tonerChanges.clear();
						toner.tonerChanges = null;
						
						toner.tonerOrders.clear();
						toner.tonerOrders.parent = null;
						toner.tonerOrders = null;
						
						toner.tonerChangeRequests.clear();
						toner.tonerChangeRequests.parent = null;
						toner.tonerChangeRequests = null;
					}
					this.device.printDevice.toners.clear();
					this.device.printDevice.toners.parent = null;
					this.device.printDevice.toners = null;
					
					this.device.printDevice.parent = null;
					this.device.printDevice = null;
					
					this.device = null;
				}
			}
			catch (Exception e) {
				// The device is logged for context and the exception rethrown, so it surfaces as
				// the cause of an ExecutionException in the get loop of buildAgentSyncData.
				AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e,
						this.device, true);
				
				throw e;
			}
			
			// Clears the task's references so the finished task holds no device data while its
			// future is still kept in the list.
			this.device = null;
			this.filter = null;
			this.deviceHandler = null;
			
			return result;
		}
	}
	
	/**
	 * Overload for an archive on disk; the stream it opens on filename is handed to the stream
	 * variant.
	 */
	public static AgentSyncData parseDataArchive(String path, String filename, Key key) throws Exception {
		return parseDataArchive(path, filename, new FileInputStream(filename), key);
	}
	
	/**
	 * Unpacks an archive into a new agentdata temp folder under path and loads its data file. The
	 * XML is found from the archive's file name without extension, so agentdata_3_X.scd yields
	 * agentdata_3_X.xml; with a stream, filename only supplies that name. A key decrypts the
	 * archive while unpacking. The returned data points dataPath and deviceDataPath at the
	 * extracted folder, which the caller must delete, as cleanUp and the fetch methods' finally
	 * blocks do; on failure the folder is deleted here and the exception rethrown.
	 */
	public static AgentSyncData parseDataArchive(String path, String filename, InputStream is, Key key) throws Exception {
		String tmpDataPath = new String(Files.createTempDirectory(Paths.get(path),
				"agentdata").toAbsolutePath().toString());
		
		try {
			long size = 0;
			if (key == null)
				size = ZipUtils.unzipArchive(is, tmpDataPath);
			else
				size = ZipUtils.unzipArchive(is, tmpDataPath, key);
			
			// The integer division happens before Math.round, so the size is cut to whole
			// kilobytes: 2047 bytes gives 1 and 1023 bytes gives 0.
			size = Math.round(size / 1024);
			
			String agentFilename = new String(tmpDataPath + "/" +
					PathUtils.getFileWithoutExtension(FileUtils.getFileName(filename)) + ".xml");
			
			LogManager.logger.getLogSync().info(
					new String("Parsing (" + size + " kb) Agentdata Archive: " + agentFilename));
			
			// Names tagged 2_ or 3_ load with isLegacy true, untagged names with false; 3_ is the
			// tag buildAgentSyncData adds for encrypted archives.
			boolean isLegacy = false;
			
			if (agentFilename.contains("agentdata_2_"))
				isLegacy = true;
			
			if (agentFilename.contains("agentdata_3_"))
				isLegacy = true;
			
			AgentSyncData agentSyncData = AgentSyncData.loadList(agentFilename, isLegacy);
			// Both paths point into the extracted folder, where the import methods find the copied
			// folders and the per-device XML files.
			agentSyncData.dataPath = tmpDataPath;
			agentSyncData.deviceDataPath = new String(tmpDataPath + "/deviceData");
			
			return agentSyncData;
		}
		catch (Exception e) {
			// Cleanup failures are swallowed so the original exception is the one rethrown.
			try {
				PathUtils.delete(tmpDataPath, true);
			}
			catch (Exception e2) {
			}
			
			throw e;
		}
	}
	
	/**
	 * Uploads one ticket together with its alerts through TicketSyncData over the configured HTTPS
	 * or HTTP mode; other modes send nothing. The reconnect wait from the sync config applies to
	 * both ticket kinds.
	 */
	public static boolean sendTicket(String agentId, Ticket ticket, DeviceAlertList alerts) throws Exception {
		TicketSyncData ticketSyncData = new TicketSyncData(agentId);
		ticketSyncData.ticket = ticket;
		
		// The alerts are copied into a new list object, so the ticket data does not share the
		// caller's list.
		ticketSyncData.alerts = new DeviceAlertList(null);
		for (DeviceAlert alert: alerts)
			ticketSyncData.alerts.add(alert);
		
		boolean result = false;
			
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		
		switch (SyncModes.get(syncConfig.getSyncMode())) {
			case HTTPS:
				LogManager.logger.getLogSync().info(
							new String("Uploading Agent Ticket to Server."));
				
				// Manual tickets pass 0 as the try count, all other ticket types the configured
				// connect tries.
				if (ticket.ticketType == TicketTypes.manualTicket.getValue())
					result = ticketSyncData.sendByHTTPS(0, syncConfig.getSyncReconnectWait());
				else
					result = ticketSyncData.sendByHTTPS(
							syncConfig.getSyncConnectTries(), syncConfig.getSyncReconnectWait());
				
				if (result)
					LogManager.logger.getLogSync().info(
						new String("Agent Ticket successfully uploaded to server."));
				break;
			case HTTP:
				LogManager.logger.getLogSync().info(
						new String("Uploading Agent Ticket to Server."));
				
				if (ticket.ticketType == TicketTypes.manualTicket.getValue())
					result = ticketSyncData.sendByHTTP(0, syncConfig.getSyncReconnectWait());
				else
					result = ticketSyncData.sendByHTTP(
							syncConfig.getSyncConnectTries(), syncConfig.getSyncReconnectWait());
				
				if (result)
					LogManager.logger.getLogSync().info(
						new String("Agent Ticket successfully uploaded to server."));
				break;
			default:
				result = false;
		}
		
		return true;
	}
	
	/**
	 * Checks received data and imports it into this agent. It returns false for data without agent
	 * id, for another agent, for a different known sync id, or for a missing or too-new required
	 * version; data older than the last down-sync is skipped but returns true, so a mail caller
	 * still marks it handled. Accepted data is imported in a fixed order: configs, files, reloaded
	 * alert sets, filters and definitions, then database objects, so devices are synced against
	 * the new definitions. Finally the down-sync time, full-sync request and history days are
	 * stored and remote commands run; the store is closed in finally.
	 */
	public boolean handleReceivedData(AgentSyncData syncData) throws Exception {
		// The received data replaces the field before any check, so after this call the instance's
		// syncData is the received data even when it was rejected.
		this.syncData = syncData;
		
		try {
			// Agent id checks come first, before any handler of that id is looked up.
			if (StringUtils.isNullOrEmpty(syncData.agentId)) {
				LogManager.logger.getLogSync().warning(
						new String("Invalid Syncdata received - missing agentId"));
				
				return false;
			}
			
			if (!syncData.agentId.equals(this.agentId)) {
				LogManager.logger.getLogSync().warning(
						new String("Syncdata received is not for this agent: " + syncData.agentId));
				
				return false;
			}
			
			//Check SyncId
			IAgentHandlers handlers = AgentManager.getInstance().getAgentHandlerHolder(syncData.agentId);
			// The first sync id received is adopted; later data with another id is refused, which
			// is how two running copies of the same agent show up. Data without a sync id skips
			// this check.
			if (!StringUtils.isNullOrEmpty(syncData.syncId)) {
				if (StringUtils.isNullOrEmpty(handlers.getSyncId()))
					handlers.setSyncId(syncData.syncId);
				else
					if (!syncData.syncId.equals(handlers.getSyncId())) {
						LogManager.logger.getLogSync().warning(
								new String("Syncdata received has different SyncId for this agent: " +
										syncData.agentId + " known SyncId: " + handlers.getSyncId() +
										" used SyncId: " + syncData.syncId));
						LogManager.logger.getLogSync().warning(
								new String("Please check if there are running multiple instances this agent: " +
										syncData.agentId + "!!!"));
						
						return false;
					}
			}
			
			// A package stamped one second before the stored down-sync time is skipped, one
			// stamped at exactly that time is imported, since before is strict. A null
			// syncTimestamp in the data would throw here.
			if ((handlers.getConfigHandler().getTasksRunned().getLastDownSync() != null) &&
					(syncData.syncTimestamp.before(handlers.getConfigHandler().getTasksRunned().getLastDownSync()))) {
				LogManager.logger.getLogSync().warning(
						new String("Skipped Syncdata processing for agent: " +
								agentId + ". Data is older then local downsync timestamp."));
				
				return true;
			}
			
			// Data that names no required version is refused, as coming from a server too old for
			// this agent.
			if (StringUtils.isNullOrEmpty(syncData.syncRequiredVersion)) {
				LogManager.logger.getLogSync().warning(
						new String("Skipped Syncdata processing for agent: " +
								agentId + ". Newer Server Version is required."));
				
				return false;
			}
			
			// A result above zero means the data needs a newer agent: a required 2.2.0 against a
			// running 2.1.9 is refused, while 2.1.9 against 2.1.9 passes.
			if (StringUtils.compareVersionStrings(syncData.syncRequiredVersion,
					RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion) > 0) {
				LogManager.logger.getLogSync().warning(
						new String("Skipped Syncdata processing for agent: " +
								agentId + ". Data requires a newer Agent Version: " +
								syncData.syncRequiredVersion));
				
				return false;
			}
			
			if ((syncData.lastUpSync != null) && (syncData.lastDownSync != null))
				LogManager.logger.getLogSync().info(
						new String("Processing incoming Agent Syncdata (ST:" +
								syncData.syncTimestamp + "/LU:" + syncData.lastUpSync + "/LD:" +
								syncData.lastDownSync + ")"));
			else if (syncData.lastUpSync != null)
				LogManager.logger.getLogSync().info(
						new String("Processing incoming Agent Syncdata (ST:" +
								syncData.syncTimestamp + "/LU:" + syncData.lastUpSync + "/LD:)"));
			else if (syncData.lastDownSync != null)
				LogManager.logger.getLogSync().info(
						new String("Processing incoming Agent Syncdata (ST:" +
								syncData.syncTimestamp + "/LU:" + "/LD:" +
								syncData.lastDownSync + ")"));
			
			// The last upload time is taken from the server's data, so the next incremental build
			// filters against the upload the server last received rather than the local record.
			handlers.getConfigHandler().getTasksRunned().setLastSync(syncData.lastUpSync);
			handlers.getConfigHandler().getTasksRunned().save(handlers.getConfigHandler().getConfigPath(), true, true);
			
			//Set last UpSync Timestamp
			LogManager.logger.getLogSync().info(
					new String("Setting last UpSync Timestamp to: " + syncData.lastUpSync));
			
			// The store is opened only after every check passed, so rejected data never opens it;
			// the finally block closes it in either case.
			openAgentStore();
			
			this.localChangedItems = new ObjectChangesList();
			
			//Fill ChangesList
			if (!syncData.forced) {
				// Incremental imports collect the local changes since the last down-sync, or all
				// of them when there was none; the filter uses >=, so a change stamped exactly at
				// the last down-sync time still counts as local.
				if (syncData.lastDownSync == null)
					storeHandler.fillObjectChanges(this.localChangedItems, "", "", 0, 0);
				else {
					String filter = new String(String.format("(recordTimestamp >= '%s')", 
							new SimpleDateFormat(storeHandler.getStore().getDataStore().timestampFormat)
							.format(syncData.lastDownSync)));
					storeHandler.fillObjectChanges(this.localChangedItems, filter, "", 0, 0);
				}
			}
			else {
				// A forced import drops all in-memory devices, device groups, supply parts,
				// recipients, recipient groups and locations and clears the store, so the received
				// data is loaded onto an empty base and localChangedItems stays empty.
				handlers.getDeviceHandler().getManagedDevices().clear();
				handlers.getDeviceHandler().getUnmanagedDevices().clear();
				handlers.getDeviceHandler().getDeviceGroups().clear();
				handlers.getDeviceHandler().getSupplyParts().clear();
				
				handlers.getContactHandler().getRecipientGroups().clear();
				handlers.getContactHandler().getRecipients().clear();
				handlers.getContactHandler().getLocations().clear();
				
				StoreHandler.clearStore(storeHandler.getStore(), LogManager.logger.getLogSync());
			}
			
			//Create Changelist
			storeHandler.getStore().changelist = new ObjectChangesList();
			
			// Configs come first because the following steps read folder paths and sync and
			// privacy settings from the imported configs; the store's changelist set just above
			// records changes made by all import steps.
			importAgentConfigData(handlers);
			importAgentFilesystemData(handlers);
			
			//Reload Alert Sets and Filters
			handlers.getAlertHandler().getAlertHandlingSets().load(this.agentId);
			// Alert sets and filters are reloaded from disk after the file import wrote the
			// received ones, and definitions right after, before any device is synced.
			handlers.getAlertHandler().getAlertFilterSets().load(this.agentId);
			
			//Reload Definitions
			handlers.getDefinitionHandler().loadDefinitions();
			
			importAgentVariableData(handlers);
			
			// Removing the changelist ends the recording of import changes before the timestamps
			// are saved.
			storeHandler.getStore().changelist = null;
			
			// The down-sync time becomes the server's syncTimestamp, not local time, and is saved
			// only after every import step succeeded, so a failed import leaves the previous
			// down-sync time in place.
			handlers.getConfigHandler().getTasksRunned().setLastDownSync(syncData.syncTimestamp);
			handlers.getConfigHandler().getTasksRunned().save(handlers.getConfigHandler().getConfigPath(), true, true);
			
			//Set last DownSync Timestamp
			LogManager.logger.getLogSync().info(
					new String("Setting last DownSync Timestamp to: " + syncData.syncTimestamp));
			
			// The server can request a full upload; the flag is taken as sent, so false also
			// clears a pending local request.
			handlers.getConfigHandler().setFullSyncRequested(syncData.requestFullUpdate);
			
			//Receive History Days
			if (syncData.historyDays > 0) {
				// History days only grow: a received 90 against a local 30 is saved, a received 10
				// is ignored, and 0 or less never applies.
				if (syncData.historyDays > handlers.getConfigHandler().getSystemConfig().getHistoryDays()) {
					handlers.getConfigHandler().getSystemConfig().setHistoryDays(syncData.historyDays);
					handlers.getConfigHandler().getSystemConfig().save(handlers.getConfigHandler().getSystemConfig().getConfigPath(), true, false);
				}
			}
			
			// The disk is flushed after all data and configs are stored, before remote commands
			// run.
			RuntimeUtils.getInstance().flushDisk();
			
			// Remote commands run last, once all received data is stored, while the store is still
			// open.
			runAgentRemoteCommands(handlers);
		}
		finally {
			closeAgentStore();
		}
		
		LogManager.logger.getLogSync().info("Agent Syncdata successfully processed");	
		
		return true;
	}
	
	/**
	 * Deletes the extracted folder of received data; the caller chooses when, since the import
	 * reads files from it.
	 */
	public static void cleanUp(AgentSyncData data) {
		PathUtils.delete(data.dataPath, true);
	}
	
	/**
	 * Same as the static variant for this instance's syncData, which after handleReceivedData is
	 * the received data.
	 */
	public void cleanUp() {
		PathUtils.delete(this.syncData.dataPath, true);
	}
	
	/**
	 * Received commands are appended to the command handler's queue and then the whole queue is
	 * run; when the data carries no command list the queue is not run at all.
	 */
	public void runAgentRemoteCommands(IAgentHandlers handlers) {
		//Run received additional RemoteCommands
		LogManager.logger.getLogSync().info(
				new String("Running Agent remote Commands."));
		
		if (this.syncData.remoteCommands != null) {
			handlers.getCommandHandler().getRemoteCommands().addAll(this.syncData.remoteCommands);
			
			handlers.getCommandHandler().runRemoteCommands();
		}
	}
	
	/**
	 * Copies the template, custom template, alert set, alert filter, device definition and
	 * branding folders from the extracted data over the local ones, each only when present in the
	 * data, and removes alert sets and filters listed as deletions. Branding changes reload the
	 * branding and restore the branding set; custom template changes restore the custom templates.
	 * An IOException is logged and ends this step without failing the import.
	 */
	public void importAgentFilesystemData(IAgentHandlers handlers) throws InterruptedException {
		LogManager.logger.getLogSync().info(
				new String("Importing Agent Filesystem data."));
		
		try {
			IConfigHandler configHandler = handlers.getConfigHandler();
			
			boolean brandingChanged = false;
			
			//Import Templates
			if ((new File(new String(this.syncData.dataPath + "/templates")).exists())) {
				// Folder presence is the only test, so an empty folder in the data still counts as
				// received.
				FileUtils.copy(new String(this.syncData.dataPath + "/templates"),
						configHandler.getSystemConfig().getTemplatePath(), true);
			}
			
			//Import Custom Templates
			boolean customTplChanged = false;	
			// Only custom templates and branding set a flag, since only they need a restore step
			// afterwards.
			if ((new File(new String(this.syncData.dataPath + "/customtpls")).exists())) {
				FileUtils.copy(new String(this.syncData.dataPath + "/customtpls"),
						configHandler.getSystemConfig().getCustomTplPath(), true);
				customTplChanged = true;
			}
			
			//Import Alert Handling Sets
			if ((new File(new String(this.syncData.dataPath + "/alertsets")).exists()))
				FileUtils.copy(new String(this.syncData.dataPath + "/alertsets"),
						configHandler.getSystemConfig().getAlertSetsPath(), true);
			
			//Remove Deleted Alert Handling Sets
			for (ObjectChange objectChange: this.syncData.changedItems.getDeletions("AlertHandlingSet")) {
				// Deleted alert handling sets are looked up by the change's objectId, and a set
				// already gone locally is ignored. The deletion runs after the copy above, so a
				// set removed on the server goes even if a file for it was just copied.
				AlertHandlingSet alertHandlingSet = handlers.getAlertHandler().getAlertHandlingSets().getById(
						objectChange.objectId);
				
				if (alertHandlingSet != null) {
					alertHandlingSet.delete(configHandler.getSystemConfig().getAlertSetsPath(), null);
					handlers.getAlertHandler().getAlertHandlingSets().removeById(alertHandlingSet.setId);
				}
			}
			
			//Import Alert Filters
			if ((new File(new String(this.syncData.dataPath + "/alertfilters")).exists()))
				FileUtils.copy(new String(this.syncData.dataPath + "/alertfilters"),
						configHandler.getSystemConfig().getAlertFilterPath(), true);
			
			//Remove Deleted Alert Filters
			for (ObjectChange objectChange: this.syncData.changedItems.getDeletions("AlertFilterSet")) {
				// Alert filter sets are looked up by the change's objectId but removed from the
				// collection by the set's manufacturer field.
				AlertFilterSet alertFilterSet = handlers.getAlertHandler().getAlertFilterSets().get(objectChange.objectId);
				
				if (alertFilterSet != null) {
					alertFilterSet.delete(configHandler.getSystemConfig().getAlertFilterPath(), null);
					handlers.getAlertHandler().getAlertFilterSets().remove(alertFilterSet.manufacturer);
				}
			}
			
			// Filter for DeviceDefinition Files
			FilenameFilter filenameFilter = new FilenameFilter()
			{
				@Override
				public boolean accept(File path, String filename)
				{
					// The same selection the build uses for shipped definitions: directories plus
					// .scmf, .scec, .nfo and .xml files, case-insensitive.
					return	(new File(path, filename).isDirectory()) ||
							
							(filename.toLowerCase().endsWith(".scmf")) ||
							(filename.toLowerCase().endsWith(".scec")) ||
							(filename.toLowerCase().endsWith(".nfo")) ||
							(filename.toLowerCase().endsWith(".xml"));
				}
			};
			
			//Import DeviceDefinitions
			if ((new File(new String(this.syncData.dataPath + "/devicedefs")).exists()))
				FileUtils.copy(new String(this.syncData.dataPath + "/devicedefs"),
						configHandler.getSystemConfig().getDeviceDefinitionPath(), true, filenameFilter);
			
			//Import Branding and reload branding
			if ((new File(new String(this.syncData.dataPath + "/branding")).exists())) {
				FileUtils.copy(new String(this.syncData.dataPath + "/branding"),
						configHandler.getSystemConfig().getBrandingPath(), true);
				brandingChanged = true;
			}
			
			// Branding is reloaded before restoreBrandingSet runs; a restore failure is logged and
			// does not stop the file import.
			if (brandingChanged) {
				Branding.reloadBranding();
				
				try {
					configHandler.restoreBrandingSet();
				}
				catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				}
			}
			
			if (customTplChanged)
				configHandler.restoreCustomTpls();
		}
		catch(IOException e) {
			// Only IOException is caught here, so other runtime failures leave the method and
			// abort handleReceivedData.
			ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
		}
		
		LogManager.logger.getLogSync().info(
				new String("Finished Import of Agent Filesystem data."));
	}

  /**
   * Import config data received from server.
   * @param handlers .. The Agent Handler Interface
   * @throws Exception ..
   */
  public void importAgentConfigData(IAgentHandlers handlers) throws Exception
  {
    // Applies each received config section that is not null. System and agent configs are replaced
    // outright; most others are replaced on forced imports and otherwise merged by
    // syncPropertyChanges against the current local section with both change lists, then raised to
    // the received record timestamp through updateMaxTimestamp and saved. Service link, thin agent
    // and widget settings come last. It relies on localChangedItems set by handleReceivedData.
    LogManager.logger.getLogSync().info("Importing Agent Config data.");
    IConfigHandler configHandler = handlers.getConfigHandler();
    // Save system data
    if (this.syncData.systemConfig != null)
    {
      // The local base data path is kept and the agent id cleared before the received system
      // config replaces the local one, so received data does not move this agent's data folder.
      this.syncData.systemConfig.setBaseDataPath(configHandler.getSystemConfig().getBaseDataPath());
      this.syncData.systemConfig.setAgentId(null);
      configHandler.setSystemConfig(this.syncData.systemConfig);
      configHandler.getSystemConfig().updateMaxTimestamp(this.syncData.systemConfig.getRecordTimestamp());
      configHandler.getSystemConfig().save(configHandler.getSystemConfig().getConfigPath(), false, false);
    }

    // Save agent data
    if (this.syncData.agentConfig != null)
    {
      configHandler.setAgentConfig(this.syncData.agentConfig);
      // A new agent config can change the licensed features, so licenses are recalculated, reset,
      // checked and applied to the managed devices before the config is saved.
      handlers.getLicenseHandler().calculateActiveLicenses();
      handlers.getLicenseHandler().resetLicenses();
      handlers.getLicenseHandler().checkKeys();
      handlers.getLicenseHandler().applyLicense(handlers.getDeviceHandler().getManagedDevices());
      configHandler.getAgentConfig().save(configHandler.getSystemConfig().getConfigPath(), true, false, false);
    }

    // Save database config data
    if (this.syncData.databaseConfig != null)
    {
      configHandler.setDatabaseConfig(this.syncData.databaseConfig);
      configHandler.getDatabaseConfig().save(configHandler.getSystemConfig().getConfigPath(), false, false);
    }

    // Save MIB config data
    if (this.syncData.mibConfig != null)
    {
      configHandler.setMibConfig(this.syncData.mibConfig);
      configHandler.getMibConfig().save(configHandler.getSystemConfig().getConfigPath(), false, false);
    }

    // Save tasksRunned
    if (this.syncData.tasksRunned != null)
    {
      configHandler.setTasksRunned(this.syncData.tasksRunned);
      configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), false, true);
    }

    // Save smtp Config
    if (this.syncData.smtpConfig != null && !handlers.getConfigHandler().getSyncConfig().isUltraPrivacy())
    {
      // The privacy test reads the local sync config before the received sync config is applied
      // below, so the setting in force when the data arrives decides whether SMTP data is taken at
      // all.
      if (this.syncData.forced)
        configHandler.setSmtpConfig(this.syncData.smtpConfig, true);
      else configHandler.setSmtpConfig(this.syncData.smtpConfig.syncPropertyChanges(configHandler.getSmtpConfig(), this.localChangedItems, this.syncData.changedItems), false);
      configHandler.getSmtpConfig().updateMaxTimestamp(this.syncData.smtpConfig.getRecordTimestamp());
      configHandler.getSmtpConfig().save(configHandler.getSystemConfig().getConfigPath(), true, false);
    }

    // Save sync Config
    if (this.syncData.syncConfig != null)
    {
      // we dont store mail store config in this case
      if (handlers.getConfigHandler().getSyncConfig().isUltraPrivacy())
        this.syncData.syncConfig.setMailStoreConfig(configHandler.getSyncConfig().getMailStoreConfig());
      // Under ultra privacy the received sync config was given the local mail store config just
      // above, so the received copy does not replace it.
      if (this.syncData.forced)
        configHandler.setSyncConfig(this.syncData.syncConfig, true);
      else configHandler.setSyncConfig(this.syncData.syncConfig.syncPropertyChanges(configHandler.getSyncConfig(), this.localChangedItems, this.syncData.changedItems), false);
      configHandler.getSyncConfig().updateMaxTimestamp(this.syncData.syncConfig.getRecordTimestamp());
      configHandler.getSyncConfig().save(configHandler.getSystemConfig().getConfigPath(), false, false);
    }

    // Save update Config
    if (this.syncData.updateConfig != null)
    {
      if (this.syncData.forced)
        configHandler.setUpdateConfig(this.syncData.updateConfig, true);
      else configHandler.setUpdateConfig(this.syncData.updateConfig.syncPropertyChanges(configHandler.getUpdateConfig(), this.localChangedItems, this.syncData.changedItems), false);
      configHandler.getUpdateConfig().updateMaxTimestamp(this.syncData.updateConfig.getRecordTimestamp());
      configHandler.getUpdateConfig().save(configHandler.getSystemConfig().getConfigPath(), false, false);
    }

    // Save backup Config
    if (this.syncData.backupConfig != null)
    {
      if (this.syncData.forced)
        configHandler.setBackupConfig(this.syncData.backupConfig, true);
      else configHandler.setBackupConfig(this.syncData.backupConfig.syncPropertyChanges(configHandler.getBackupConfig(), this.localChangedItems, this.syncData.changedItems), false);
      configHandler.getBackupConfig().updateMaxTimestamp(this.syncData.backupConfig.getRecordTimestamp());
      configHandler.getBackupConfig().save(configHandler.getSystemConfig().getConfigPath(), false, false);
    }

    // Save network Config
    if (this.syncData.networkConfig != null)
    {
      if (this.syncData.forced)
        configHandler.setNetworkConfig(this.syncData.networkConfig, true);
      else configHandler.setNetworkConfig(this.syncData.networkConfig.syncPropertyChanges(configHandler.getNetworkConfig(), this.localChangedItems, this.syncData.changedItems), false);
      configHandler.getNetworkConfig().updateMaxTimestamp(this.syncData.networkConfig.getRecordTimestamp());
      configHandler.getNetworkConfig().save(configHandler.getSystemConfig().getConfigPath(), false, false);
    }

    // Save notification Config
    if (this.syncData.notificationConfig != null)
    {
      if (this.syncData.forced)
        configHandler.setNotificationConfig(this.syncData.notificationConfig, true);
      else configHandler.setNotificationConfig(this.syncData.notificationConfig.syncPropertyChanges(configHandler.getNotificationConfig(), this.localChangedItems, this.syncData.changedItems), false);
      configHandler.getNotificationConfig().updateMaxTimestamp(this.syncData.notificationConfig.getRecordTimestamp());
      configHandler.getNotificationConfig().save(configHandler.getSystemConfig().getConfigPath(), false, false);
    }

    // Save SNMP Config
    if (this.syncData.snmpConfig != null)
    {
      if (this.syncData.forced)
        configHandler.setSnmpConfig(this.syncData.snmpConfig, true);
      else configHandler.setSnmpConfig(this.syncData.snmpConfig.syncPropertyChanges(configHandler.getSnmpConfig(), this.localChangedItems, this.syncData.changedItems), false);
      configHandler.getSnmpConfig().updateMaxTimestamp(this.syncData.snmpConfig.getRecordTimestamp());
      configHandler.getSnmpConfig().save(configHandler.getSystemConfig().getConfigPath(), false, true);
    }


    // Save Tracking Config
    if (this.syncData.trackingConfig != null)
    {
      if (this.syncData.forced)
        configHandler.setTrackingConfig(this.syncData.trackingConfig, true);
      else configHandler.setTrackingConfig(this.syncData.trackingConfig.syncPropertyChanges(configHandler.getTrackingConfig(), this.localChangedItems, this.syncData.changedItems), false);
      configHandler.getTrackingConfig().updateMaxTimestamp(this.syncData.trackingConfig.getRecordTimestamp());
      configHandler.getTrackingConfig().save(configHandler.getSystemConfig().getConfigPath(), false, false);
    }

    // Save Preferred Brand Config
    if (this.syncData.preferredBrands != null)
    {
      // Preferred brands are replaced only on forced imports; incremental imports just raise the
      // timestamp of the local list and save it.
      if (this.syncData.forced)
        configHandler.setPreferredBrands(this.syncData.preferredBrands);
      configHandler.getPreferredBrands().updateMaxTimestamp(this.syncData.preferredBrands.getRecordTimestamp());
      configHandler.getPreferredBrands().save(configHandler.getSystemConfig().getConfigPath(), false, false);
    }

    // Save Eventconfig
    if (this.syncData.eventConfig != null)
    {
      if (this.syncData.forced)
        configHandler.setEventConfig(this.syncData.eventConfig, true);
      else configHandler.setEventConfig(this.syncData.eventConfig.syncPropertyChanges(configHandler.getEventConfig(), this.localChangedItems, this.syncData.changedItems), false);
      configHandler.getEventConfig().updateMaxTimestamp(this.syncData.eventConfig.getRecordTimestamp());
      configHandler.getEventConfig().save(configHandler.getSystemConfig().getConfigPath(), false, false);
    }

    // Save Service Links
    if (this.syncData.agentServiceLinks != null)
    {
      try
      {
        // A failure to save the service link list is logged and does not stop the config import.
        this.syncData.agentServiceLinks.saveServiceLinkList(configHandler.getSystemConfig().getConfigPath() + "/serviceLinks.xml");
      } catch (Exception e)
      {
        AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
      }
    }

    // Save Thin Agent Service
    if (configHandler.getAgentConfig().isThinAgentServiceBooked() != this.syncData.thinAgentServiceBooked)
    {
      // The thin agent flag is compared on every import, whether or not an agent config was sent;
      // a change is saved and thin agent messaging is re-initialised, ignoring any failure of that
      // step.
      configHandler.getAgentConfig().setThinAgentServiceBooked(this.syncData.thinAgentServiceBooked);
      configHandler.getAgentConfig().save(configHandler.getSystemConfig().getConfigPath(), true, true, false);
      try
      {
        AmqManager.getInstance().initThinAgent();
      } catch (Exception ignored)
      {
      }
    }

    // Save Widget Service
    if (configHandler.getAgentConfig().isWidgetServiceBooked() != this.syncData.widgetServiceBooked)
    {
      // The widget flag is handled the same way, without any re-initialisation.
      configHandler.getAgentConfig().setWidgetServiceBooked(this.syncData.widgetServiceBooked);
      configHandler.getAgentConfig().save(configHandler.getSystemConfig().getConfigPath(), true, true, false);
    }
    LogManager.logger.getLogSync().info("Finished Import of Agent Config data.");
  }

  /**
   * Import variable data received from server, like Devices, Contacts, Toner Order Data, Toner changes, Events, tickets etc.
   * @param handlers .. The Agent Handler Interface
   * @throws Exception ..
   */
  public void importAgentVariableData(IAgentHandlers handlers) throws Exception
  {
    // Imports client, customer, contract, locations, recipients, recipient groups, clearings,
    // order runs, device groups, supply parts, devices, toner levels and orders, tickets and
    // events, in that order. The store's forceUpdate stays on for the whole method and is reset in
    // finally. Devices assigned to a thin agent are forwarded to the thin agent core instead of
    // staying local.
    LogManager.logger.getLogSync().info("Importing Agent Database data.");
    try
    {
      IDeviceHandler deviceHandler = handlers.getDeviceHandler();
      IContactHandler contactHandler = handlers.getContactHandler();

      // Save clients
      this.storeHandler.getStore().forceUpdate = true;  // always import whole data
      // When a client is sent, changed properties are merged and its timestamp raised, the local
      // logins are set as current, logins are synced and the received object becomes the client;
      // otherwise only the login sync runs, with null. The current client is persisted in both
      // cases.
      if (this.syncData.client != null)
      {
        if (this.syncData.client.syncPropertyChanges(contactHandler.getClient(), this.localChangedItems, this.syncData.changedItems))
          this.syncData.client.updateMaxTimestamp(contactHandler.getClient().recordTimestamp);
        // Save server login states
        this.syncData.client.logins.setCurrent(contactHandler.getClient().logins);
        contactHandler.getClient().logins.Sync(this.syncData.client.logins, this.localChangedItems, this.syncData.changedItems, handlers);
        contactHandler.setClient(this.syncData.client);
      } else
      {
        // Preserve server login states
        contactHandler.getClient().logins.Sync(null, this.localChangedItems, this.syncData.changedItems, handlers);
      }
      this.storeHandler.persistContact(contactHandler.getClient());
      // Save customer client
      if (this.syncData.customer != null)
      {
        // The customer follows the client's pattern, except that setCurrent is not called on the
        // received logins.
        if (this.syncData.customer.syncPropertyChanges(contactHandler.getCustomer(), this.localChangedItems, this.syncData.changedItems))
          this.syncData.customer.updateMaxTimestamp(contactHandler.getCustomer().recordTimestamp);
        contactHandler.getCustomer().logins.Sync(this.syncData.customer.logins, this.localChangedItems, this.syncData.changedItems, handlers);
        contactHandler.setCustomer(this.syncData.customer);
      } else
      {
        contactHandler.getCustomer().logins.Sync(null, this.localChangedItems, this.syncData.changedItems, handlers);
      }
      this.storeHandler.persistContact(contactHandler.getCustomer());
      // Save contract
      if (this.syncData.contract != null)
      {
        // The contract is replaced and persisted only when one was sent; a merge reporting changes
        // also updates its timestamp.
        if (this.syncData.contract.syncPropertyChanges(deviceHandler.getContract(), this.localChangedItems, this.syncData.changedItems))
          this.syncData.contract.updateTimestamp();
        deviceHandler.setContract(this.syncData.contract);
        this.storeHandler.persistContract(deviceHandler.getContract());
      }
      // save locations
      LocationList locList = contactHandler.getLocations().Sync(this.syncData.locations, this.localChangedItems, this.syncData.changedItems, handlers);
      // The list returned by the location sync is walked below: thin agent clients without a
      // server sync time get the last down-sync time when their location id matches a listed
      // location's contactId.
      this.storeHandler.persistContacts((ReadWriteLockList) contactHandler.getLocations());

      // check if we have needed location for thin agent and set last sync from server
      for (Iterator locIt = locList.iterator(); locIt.hasNext();)
      {
        Location loc = (Location) locIt.next();
        for (ThinAgentClient thinAgentClient : (ArrayList<ThinAgentClient>) (ArrayList) handlers.getThinAgentClients().getClients())
        {
          if (thinAgentClient.locationId.equals(loc.contactId) && thinAgentClient.serverSyncTime == null)
          {
            thinAgentClient.serverSyncTime = this.syncData.lastDownSync;
          }
        }
      }
      // The thin agent client list is saved even when no client changed.
      handlers.getThinAgentClients().save("thinAgentClients", this.agentId);

      // save recipients
      contactHandler.getRecipients().Sync(this.syncData.recipients, this.localChangedItems, this.syncData.changedItems, handlers);
      this.storeHandler.persistContacts((ReadWriteLockList) contactHandler.getRecipients());
      // Recipient group failures are swallowed, so a faulty group never stops the device import
      // that follows.
      try
      {
        // save recipient groups
        contactHandler.getRecipientGroups().Sync(this.syncData.recipientGroups, this.localChangedItems, this.syncData.changedItems, handlers);
        this.storeHandler.persistRecipientGroups(contactHandler.getRecipientGroups());
      } catch (Exception ignore)
      {
        // ignore
      }

      // save clearings
      if (this.syncData.clearings != null)
        this.storeHandler.persistClearings(this.syncData.clearings);

      // save order runs
      if (this.syncData.orderRuns != null)
        this.storeHandler.persistOrderRuns(this.syncData.orderRuns);

      // save device groups
      deviceHandler.getDeviceGroups().Sync(this.syncData.deviceGroups, this.localChangedItems, this.syncData.changedItems, handlers);
      // save supplyParts
      if (deviceHandler.getSupplyParts().Sync(this.syncData.supplyParts, this.localChangedItems, this.syncData.changedItems, handlers))
        deviceHandler.reasignParts();
      // save Devices
      if (this.syncData.syncVersion == 1)
      {
        // Version 1 data carries device objects in two lists; later versions carry ids whose
        // details the Sync overload below reads from the deviceData folder.
        deviceHandler.getPrintDevices().Sync(this.syncData.managedDevices, this.localChangedItems, this.syncData.changedItems, handlers, false);
        deviceHandler.getPrintDevices().Sync(this.syncData.unmanagedDevices, this.localChangedItems, this.syncData.changedItems, handlers, false);
      } else
      {
        // The list returned by the id-based Sync holds the synced devices; each one whose
        // extServiceTypes equals 5 and that has an assigned thin agent is forwarded to it and then
        // removed from local thin device tracking.
        for (NetworkDevice device : (List<NetworkDevice>) (List) deviceHandler.getPrintDevices().Sync(this.syncData.deviceIds, this.localChangedItems, this.syncData.changedItems, handlers, false, this.syncData.deviceDataPath, null))
        {
          if (device.extServiceTypes == 5 && !StringUtils.isNullOrEmpty(handlers.getThinAgentClients().getDeviceAgentId(device.deviceId)))
          {
            if (device.printDevice != null)
            {
              // Toners are dropped from the device before it is forwarded, so the thin agent
              // receives no toner tree.
              device.printDevice.toners = null;
            }
            ThinAgentCore.getInstance(this.agentId).sendSyncData(device, handlers.getThinAgentClients().getDeviceAgentId(device.deviceId), AgentManager.getInstance().getStoreHandler(this.agentId), 0, null);
            handlers.getThinAgentClients().removeThinDevice(device.deviceId);
            // The thin client list and the device sync times are saved after each forwarded
            // device.
            handlers.getThinAgentClients().save("thinAgentClients", this.agentId);
            handlers.getThinAgentClients().getDeviceSyncTimes().save("deviceSyncTimes", this.agentId);
          }
        }
      }
      // The filter map is rebuilt once, after all device changes.
      deviceHandler.buildFilterMap();
      // save toner changes
      if (this.syncData.incTonerlevels != null)
        this.storeHandler.persistTonerIncLevels(this.syncData.incTonerlevels);
      // save toner orders
      if (this.syncData.orders != null)
      {
        // Orders are synced through a throwaway list; each resulting order is then copied onto the
        // matching order in the loaded device tree so memory agrees with the store. Orders whose
        // device, toner or order is not loaded are skipped here.
        TonerOrderList orders = new TonerOrderList(null);
        for (Iterator orderIt = orders.sync(this.syncData.orders, this.localChangedItems, this.syncData.changedItems, handlers, false).iterator(); orderIt.hasNext();)
        {
          TonerOrder order = (TonerOrder) orderIt.next();
          NetworkDevice device = deviceHandler.getPrintDevices().getById(order.deviceId);
          if (device != null)
          {
            // update loaded order in device structure for consistency
            Toner toner = device.printDevice.toners.getById(order.tonerId);
            if (toner != null)
            {
              TonerOrder ord = toner.tonerOrders.getById(order.tonerOrderId);
              if (ord != null)
              {
                // copyObject copies the order's fields onto the loaded order; tonerChangedDate is
                // then assigned explicitly as well.
                BeanUtils.copyObject(order, ord, true);
                ord.tonerChangedDate = order.tonerChangedDate;
                // For devices whose extServiceTypes equals 5 the order's latest object change is
                // persisted and the device's server sync time set to the last down-sync time, then
                // saved.
                if (device.extServiceTypes == 5)
                {
                  this.storeHandler.persistObjectChanges(this.storeHandler.getObjectChanges().getMaxChanges(ord.tonerOrderId, "TonerOrder", true));
                  handlers.getThinAgentClients().getDeviceSyncTimes().setServerSyncTime(device.deviceId, this.syncData.lastDownSync);
                  handlers.getThinAgentClients().getDeviceSyncTimes().save("deviceSyncTimes", this.agentId);
                }
              }
            }
          }
        }
      }
      // save Tickets
      if (this.syncData.tickets != null)
      {
        // Tickets and events are synced through new empty list objects that are discarded
        // afterwards.
        new TicketList().sync(this.syncData.tickets, this.localChangedItems, this.syncData.changedItems, handlers, false);
      }
      // save device events
      if (this.syncData.events != null)
      {
        new DeviceEventList().sync(this.syncData.events, this.localChangedItems, this.syncData.changedItems, handlers, false);
      }
    } finally
    {
      // Reset even when an import step throws, so later store writes run without forceUpdate.
      this.storeHandler.getStore().forceUpdate = false;
      LogManager.logger.getLogSync().info(new String("Finished Import of Agent Database data."));
    }
  }

  /**
   * Send the prepared data archive by method set in config (https, http or mail).
   * @param ignoreValidSynctime .. if set, only one connection attempt is made.
   * @return .. always true
   * @throws Exception ..
   */
  private boolean sendAgentData(boolean ignoreValidSynctime) throws Exception
  {
    // ret only decides whether the success message is logged. HTTPS and HTTP choose pull or direct
    // upload by isUsePullSync; the pull variants get the forced flag, so a full upload may wait up
    // to 360 minutes for the server's result instead of 60. eMail hands the archive to sendByMail.
    boolean ret = false;
    SyncConfig config = AgentManager.getInstance().getConfigHandler(this.agentId).getSyncConfig();
    switch (SyncModes.get(config.getSyncMode()))
    {
      case HTTPS:
        LogManager.logger.getLogSync().info(new String("Uploading Agent Syncdata to Server."));
        if (config.isUsePullSync())
          ret = this.sendByHTTPSPullmode(this.syncData.dataArchive, ignoreValidSynctime ? 1 : config.getSyncConnectTries(), config.getSyncReconnectWait(), this.syncData.forced);
        else
          ret = this.sendByHTTPS(this.syncData.dataArchive, ignoreValidSynctime ? 1 : config.getSyncConnectTries(), config.getSyncReconnectWait());
        if (ret)
        {
          LogManager.logger.getLogSync().info(new String("Agent Syncdata successfully uploaded to server."));
        }
        break;
      case HTTP:
        LogManager.logger.getLogSync().info(new String("Uploading Agent Syncdata to Server."));
        if (config.isUsePullSync())
          ret = this.sendByHTTPPullmode(this.syncData.dataArchive, ignoreValidSynctime ? 1 : config.getSyncConnectTries(), config.getSyncReconnectWait(), this.syncData.forced);
        else
          ret = this.sendByHTTP(this.syncData.dataArchive, ignoreValidSynctime ? 1 : config.getSyncConnectTries(), config.getSyncReconnectWait());
        if (ret)
        {
          LogManager.logger.getLogSync().info(new String("Agent Syncdata successfully uploaded to server."));
        }
        break;
      case eMail:
        LogManager.logger.getLogSync().info(new String("Adding Agent Syncdata to mailout queue."));
        ret = this.sendByMail(this.syncData.dataArchive);
        if (ret)
        {
          LogManager.logger.getLogSync().info(new String("Agent Syncdata successfully added to mailout queue."));
        }
        break;
      default:
        break;
    }
    return true;
  }

  // queue sync archive for mail-out, split into parts if an attachment size limit is set
  private boolean sendByMail(String path) throws Exception
  {
    // Queues the archive as mail notifications through QueueManager. Without a sync mail address
    // it returns false and queues nothing. With a maximum attachment size set, the archive is
    // split and each part queued as part n of the total, counted from 1, for example parts 1, 2
    // and 3 of 3; otherwise the archive goes as one mail. Each notification is saved before it is
    // queued, and the original archive is deleted unless archives are kept.
    if (StringUtils.isNullOrEmpty(AgentManager.getInstance().getConfigHandler(this.agentId).getSyncConfig().getSyncMailAddress()))
      return false;
    if (AgentManager.getInstance().getConfigHandler(this.agentId).getSyncConfig().getSyncMailMaxAttachementSize() > 0)
    {
      List<String> paths = this.splitArchive(path);
      int part = 1;
      for (String ap : paths)
      {
        SyncData sync = new SyncData(this.agentId);
        sync.dataArchive = ap;
        sync.agentId = this.agentId;
        sync.ofPart = paths.size();
        sync.part = part;
        sync.build(null, null);
        // Saving before queueing keeps a stored copy of each notification even if queueing throws.
        QueueManager.getInstance().saveNotification(sync);
        QueueManager.getInstance().queueAdd(sync);
        part++;
      }
    } else
    {
      SyncData sync = new SyncData(this.agentId);
      sync.dataArchive = path;
      sync.agentId = this.agentId;
      sync.build(null, null);
      QueueManager.getInstance().saveNotification(sync);
      QueueManager.getInstance().queueAdd(sync);
    }
    if ((!this.keepSyncArchives) && FileUtils.exists(path))
      FileUtils.delete(path);
    return true;
  }

  // split archive into parts of at most the configured attachment size (MB)
  private List<String> splitArchive(String archivePath) throws Exception
  {
    List<String> ret = null;
    // The limit is set in megabytes and turned into bytes: 5 gives 5242880. The product is an int,
    // so configured values of 2048 or more overflow.
    int maxsize = AgentManager.getInstance().getConfigHandler(this.agentId).getSyncConfig().getSyncMailMaxAttachementSize() * 1048576;
    // An archive within the limit comes back unchanged as a one-element list, so sendByMail
    // handles both cases alike.
    if (FileSplitter.needsSplitting(archivePath, maxsize))
    {
      ret = FileSplitter.splitFile(archivePath, maxsize);
    } else
    {
      ret = new ArrayList<>();
      ret.add(archivePath);
    }
    return ret;
  }

	
	/**
	 * Methode sendByHTTPS
	 * Aufgabe:	Method to transmit SyncData to AgentManager inkl. Fehlerbehandlung
	 * Parameter:	
	 *           syncFileName  Dateiname der zum transfer versendeten Ausgabedaten
	 *           numRetries    Anzahl an Wiederholungen wenn Verbindungsaufbau fehlschlaegt
	 *           retryDelayMS  Zeit in ms die zwischen 2 Wiederholungen gewartet wird
	 *
	 */
	private boolean sendByHTTPS(String syncFileName, int numRetries, int retryDelayMS) throws Exception {
		// Uploads the archive by POST to /sync/ over HTTPS. Connection errors and timeouts are
		// retried while the attempt count stays below numRetries, sleeping retryDelayMS between
		// tries, so numRetries of 0 or 1 allows a single attempt. A 202 answer means the server is
		// busy and is answered by re-posting, after RetryWait minutes when given. Only 200 returns
		// true; every other code is logged and thrown. The archive is deleted in finally unless
		// archives are kept.
		boolean retry;
		int sendOK, retryCnt, retryWait, remainingRetries, maxRetries;
		String serverAddress, postUrl;
		HTTPSConnection postConn;	
		long fileSize;
		
		SyncConfig syncConf = AgentManager.getInstance().getConfigHandler(this.agentId).getSyncConfig();
		NetworkConfig netConf = AgentManager.getInstance().getConfigHandler(this.agentId).getNetworkConfig();
	
		/* Abort if no server url is set */
		if (StringUtils.isNullOrEmpty(syncConf.getSyncServerURL())) {
			return false;	
		}
		
		retryCnt = 0;
		sendOK = 0;
		retry = true;	
		
		// Allocated once; with certificate checking on, the root CA is reloaded into it on every
		// attempt.
		X509Certificate[] trusted = new X509Certificate[1];
		
		InputStream binData=null;		
		try {
			/*
			 * All Post errors are handled in this while-loop with number-of-retries and delay
			 */
			while (retry) {
				retry = false;
				postConn = new HTTPSConnection();
				
				// With checking on, the server chain is checked against the root CA read from
				// agentCA.p12 under the cert path and host checks stay active; with checking off
				// any host is accepted.
				if (syncConf.isCheckServerCert()) {
					trusted[0] = CertGenerator.loadRootCa("rootCa", "KEYSTORE_PASSWORD".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath()+"/agentCA.p12");
					postConn.setTrusted(trusted);
					postConn.setThrustAllHosts(false);
					
				}
				else {
					postConn.setTrusted(null);
					postConn.setThrustAllHosts(true);
				}
				
				/* HTTPConnection settings */
				postConn.setUseSSLTunnel(netConf.isProxyUseSSLTunnel());
				// Direct upload uses the normal read timeout; the pull variant uses the separate
				// pull read timeout.
				postConn.setTimeout(syncConf.getSyncServerTimeout());
				postConn.setReadTimeout(syncConf.getSyncServerReadTimeout());
            	postConn.setProxyServer(netConf.getProxyServer());
            	postConn.setProxyPort(netConf.getProxyPort());
            	postConn.setProxyUser(netConf.getProxyUser());
            	postConn.setProxyPassword(netConf.getProxyPassword());
            	postConn.setProxyUseDefault(netConf.isProxyUseDefault());
            	
            	// Archive Crypterflag
            	postConn.setHeaderField("CryptArchive", Boolean.toString(this.cryptData));
            	
				// The file length is the declared request size, and the file is reopened on each
				// attempt since an earlier attempt may have consumed the stream.
				fileSize = new File(syncFileName).length();
				binData = new FileInputStream(syncFileName);
				
				/* Url for send syncdata */
				serverAddress = syncConf.getSyncServerURL()+":"+syncConf.getSyncServerPort();
				postUrl = serverAddress+"/sync/";
		
				try {
					if (StringUtils.isNullOrEmpty(netConf.getProxyServer()) || netConf.isProxyUseDefault()) {					
					    LogManager.logger.getLogSync().info(new String("Connecting to AgentManager @: https://"+serverAddress));	
					}
					else {
				        LogManager.logger.getLogSync().info(new String("Connecting to AgentManager @: https://"+serverAddress+" through Proxy: "+netConf.getProxyServer()+":"+netConf.getProxyPort()));
					}
				
					// The RemainingRetries header tells the server how many re-posts are left: 4
					// on the first post, then 3, 2, 1 and 0, so at most five posts are made within
					// one attempt.
					maxRetries = 4;
					postConn.setHeaderField("RemainingRetries", String.valueOf(maxRetries));
					remainingRetries = maxRetries;
					postConn.sendPostThrottled(postUrl, binData, FileUtils.getFileName(syncFileName), this.agentId, syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd(), syncConf.getSyncPostSpeedLimit(), fileSize);
					LogManager.logger.getLogSync().info(new String("Waiting for server upload response."));
					retryWait = 0;
					
					sendOK = postConn.getResponse();
					while ((sendOK == HttpURLConnection.HTTP_ACCEPTED) && (remainingRetries > 0)) {
						
						//RetryWait in min
						try {
							// RetryWait is in minutes; a missing or non-numeric header counts as 0
							// and re-posts at once, while a value of 3 sleeps 180000 ms.
							retryWait = Integer.parseInt(postConn.getHeaderField("RetryWait")); 
						}
						catch (Exception e) {
							retryWait = 0;	
						}
						
						//Wait in ms
						if (retryWait == 0) {
							LogManager.logger.getLogSync().warning(new String("Server responded with retry Upload.")); 
						}
						else {
							LogManager.logger.getLogSync().warning(new String("Server responded with to busy. Retry upload in "+retryWait+" min.")); 
							Thread.sleep(retryWait*60000);
							
						}						
						
						//Wiederholung senden
						remainingRetries--;
						// The stream is reopened because the previous post consumed it.
						binData.close();
						binData = new FileInputStream(syncFileName);
						postConn.setHeaderField("RemainingRetries", String.valueOf(remainingRetries));
						postConn.sendPostThrottled(postUrl, binData, FileUtils.getFileName(syncFileName), this.agentId, syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd(), syncConf.getSyncPostSpeedLimit(), fileSize);
						sendOK = postConn.getResponse();
					}
					
					// A server still answering 202 after the last re-post is treated as 408, so
					// the run ends with the timeout error.
					if (sendOK == HttpURLConnection.HTTP_ACCEPTED) {
						//Client Timeout simulieren
						sendOK = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
					}
					
					LogManager.logger.getLogSync().info(new String("Got resultcode: "+sendOK+" as server upload response.")); 
					
					binData.close();
					postConn.close();
					retry = false;
					// Only 200 returns; every other case throws, so the loop never goes on after a
					// status answer.
					switch (sendOK) {
					case HttpURLConnection.HTTP_OK:
						return true;
					case HttpURLConnection.HTTP_MOVED_TEMP:
						// Each error is logged with the English text but thrown with the thread's
						// locale text, so logs stay English while callers see localized messages.
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError302, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError302, serverAddress)));
					case HttpURLConnection.HTTP_FORBIDDEN:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError403, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, serverAddress)));
					case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError406, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, serverAddress)));	
					case HttpURLConnection.HTTP_PROXY_AUTH:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, serverAddress)));
					case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError408, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, serverAddress)));	
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError500, serverAddress)));
						// For 500 the server's ServerErrorMessage header becomes the exception
						// text when present.
						if (!StringUtils.isNullOrEmpty(postConn.getHeaderField("ServerErrorMessage"))) {
							LogManager.logger.getLogSync().severe(new String(postConn.getHeaderField("ServerErrorMessage")));
							throw new LoggedException(postConn.getHeaderField("ServerErrorMessage"));
						}
						else {
							throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, serverAddress)));
						}
					default:
						LogManager.logger.getLogSync().severe(new String(String.format(new RestLocalizer_EN().syncErrorDefault, serverAddress, sendOK)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, serverAddress, sendOK)));
					}
				}
				catch (SocketTimeoutException|ConnectException e) {
					// Only connection failures and socket timeouts are retried; once numRetries
					// attempts are used, the last one is thrown wrapped as syncFailed.
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					retryCnt++;
					retry = retryCnt < numRetries;
					if (retry ) {
						Thread.sleep(retryDelayMS);
					}	
					else {
						LogManager.logger.getLogSync().severe(new String("Failed to send Agentdata to Server: "+serverAddress));
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
					}
				}
				catch (Exception e) {
					// The LoggedExceptions thrown by the status switch above land here too and are
					// wrapped once more as syncFailed with the specific error as cause, which is
					// the text sendSyncData stores as error message.
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					LogManager.logger.getLogSync().severe(new String("Failed to send Agentdata to Server: "+serverAddress));
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
				}
			}
		}
		finally {
			// Runs on success and failure alike, so no archive remains unless archives are kept,
			// and the next run builds a new one.
			if (!(this.keepSyncArchives)) {
				if(FileUtils.exists(syncFileName)) {
					FileUtils.delete(syncFileName);
				}
			}
		}
		return (sendOK == HttpURLConnection.HTTP_OK );
	}
	
	/**
	 * Methode sendByHTTPSPullmode
	 * Aufgabe:	Method to transmit SyncData to AgentManager inkl. Fehlerbehandlung
	 * Parameter:	
	 *           syncFileName  Dateiname der zum transfer versendeten Ausgabedaten
	 *           numRetries    Anzahl an Wiederholungen wenn Verbindungsaufbau fehlschlaegt
	 *           retryDelayMS  Zeit in ms die zwischen 2 Wiederholungen gewartet wird
	 *           longWait      true: bis zu 360 min auf das Verarbeitungsergebnis warten
	 *           				false: bis zu 60 min warten
	 *
	 */
	private boolean sendByHTTPSPullmode(String syncFileName, int numRetries, int retryDelayMS, boolean longWait) throws Exception {
		// Two-phase upload: the archive is posted to /sync/pushSync with the same busy handling as
		// sendByHTTPS, then the result is polled from /sync/getUpSyncResult with the syncJobId
		// header the server returned. Polling repeats without pause while the answer is 206 and
		// becomes 408 once the limit of 60 minutes, or 360 with longWait, has passed. The final
		// code goes through the same switch as the direct upload.
		boolean retry;
		int sendOK, retryCnt, retryWait, remainingRetries, maxRetries, maxWait;
		String serverAddress, postUrl, getResultUrl, syncJobId;
		HTTPSConnection postConn;	
		long fileSize;
		Map<String, String> postParameters;
		
		SyncConfig syncConf = AgentManager.getInstance().getConfigHandler(this.agentId).getSyncConfig();
		NetworkConfig netConf = AgentManager.getInstance().getConfigHandler(this.agentId).getNetworkConfig();
	
		/* Abort if no server url is set */
		if (StringUtils.isNullOrEmpty(syncConf.getSyncServerURL())) {
			return false;	
		}
		
		retryCnt = 0;
		sendOK = 0;
		retry = true;	
		
		X509Certificate[] trusted = new X509Certificate[1];
		
		InputStream binData=null;		
		try {
			/*
			 * All Post errors are handled in this while-loop with number-of-retries and delay
			 */
			while (retry) {
				retry = false;
				postConn = new HTTPSConnection();
				
				if (syncConf.isCheckServerCert()) {
					trusted[0] = CertGenerator.loadRootCa("rootCa", "KEYSTORE_PASSWORD".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath()+"/agentCA.p12");
					postConn.setTrusted(trusted);
					postConn.setThrustAllHosts(false);
				}
				else {
					postConn.setTrusted(null);
					postConn.setThrustAllHosts(true);
				}
				
				/* HTTPConnection settings */
				postConn.setUseSSLTunnel(netConf.isProxyUseSSLTunnel());
				postConn.setTimeout(syncConf.getSyncServerTimeout());
				// Pull mode uses the pull read timeout for both the upload and the result
				// requests.
				postConn.setReadTimeout(syncConf.getSyncPullReadTimeout());
            	postConn.setProxyServer(netConf.getProxyServer());
            	postConn.setProxyPort(netConf.getProxyPort());
            	postConn.setProxyUser(netConf.getProxyUser());
            	postConn.setProxyPassword(netConf.getProxyPassword());
            	postConn.setProxyUseDefault(netConf.isProxyUseDefault());   
				
            	// Archive Crypterflag
            	postConn.setHeaderField("CryptArchive", Boolean.toString(this.cryptData));

            	fileSize = new File(syncFileName).length();
				binData = new FileInputStream(syncFileName);
				
				/* Url for send syncdata */
				serverAddress = syncConf.getSyncServerURL()+":"+syncConf.getSyncServerPort();
				postUrl = serverAddress+"/sync/pushSync";
		
				try {
					if (StringUtils.isNullOrEmpty(netConf.getProxyServer()) || netConf.isProxyUseDefault()) {					
					    LogManager.logger.getLogSync().info(new String("Connecting to AgentManager @: https://"+serverAddress));	
					}
					else {
				        LogManager.logger.getLogSync().info(new String("Connecting to AgentManager @: https://"+serverAddress+" through Proxy: "+netConf.getProxyServer()+":"+netConf.getProxyPort()));	
					}
				
					maxRetries = 4;
					postConn.setHeaderField("RemainingRetries", String.valueOf(maxRetries));
					remainingRetries = maxRetries;
					postConn.sendPostThrottled(postUrl, binData, FileUtils.getFileName(syncFileName), this.agentId, syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd(), syncConf.getSyncPostSpeedLimit(), fileSize);
					LogManager.logger.getLogSync().info(new String("Waiting for server upload response."));
					retryWait = 0;
					
					sendOK = postConn.getResponse();
					while ((sendOK == HttpURLConnection.HTTP_ACCEPTED) && (remainingRetries > 0)) {
						
						//RetryWait in min
						try {
							retryWait = Integer.parseInt(postConn.getHeaderField("RetryWait")); 
						}
						catch (Exception e) {
							retryWait = 0;	
						}
						
						//Wait in ms
						if (retryWait == 0) {
							LogManager.logger.getLogSync().warning(new String("Server responded with retry Upload.")); 
						}
						else {
							LogManager.logger.getLogSync().warning(new String("Server responded with to busy. Retry upload in "+retryWait+" min.")); 
							Thread.sleep(retryWait*60000);
						}						
						
						//Wiederholung senden
						remainingRetries--;
						binData.close();
						binData = new FileInputStream(syncFileName);
						postConn.setHeaderField("RemainingRetries", String.valueOf(remainingRetries));
						postConn.sendPostThrottled(postUrl, binData, FileUtils.getFileName(syncFileName), this.agentId, syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd(), syncConf.getSyncPostSpeedLimit(), fileSize);
						sendOK = postConn.getResponse();
					}
					
					if (sendOK == HttpURLConnection.HTTP_ACCEPTED) {
						//Client Timeout simulieren
						sendOK = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
					}
					
					// The job id is read from the last upload answer and sent as a parameter with
					// every result poll.
					syncJobId = postConn.getHeaderField("syncJobId");
					
					binData.close();
					postConn.close();
					retry = false;
					/*
					 * Get result with syncJobId
					 * 200 = Upsync finished successful
					 * 206 = Upsync in Process
					 * 500 = Server Error
					 * 408 = Client Timeout
					 */
					getResultUrl = serverAddress+"/sync/getUpSyncResult";
					postParameters = new HashMap<String, String>();
					postParameters.put("syncJobId", syncJobId);
					
					//Simple Timeout Prozedure
					maxWait = 60;
					if (longWait) {
						maxWait = 360;
					}
					long newCheckTime;					
					long startCheckTime = System.currentTimeMillis();
					// checkTime is taken right after startCheckTime and is therefore 0, so the
					// difference below is simply the whole minutes since polling began; with
					// maxWait 60 a 206 seen after 61 minutes becomes 408, while at exactly 60
					// polling goes on.
					long checkTime =  (System.currentTimeMillis() - startCheckTime) / 60000;
					
					// An upload answer other than 206 skips polling and goes straight to the
					// switch; 200 returns true at once.
					while (sendOK == 206) {
						LogManager.logger.getLogSync().info(new String("Server is still processing SyncData."));
						postConn.sendGet(getResultUrl, this.agentId, syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd(), postParameters);
						sendOK = postConn.getResponse();
						newCheckTime =  (System.currentTimeMillis() - startCheckTime) / 60000;
						if ((sendOK == 206) && ((newCheckTime-checkTime) > maxWait)) {
							sendOK = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
						}						
					}
					
					postConn.close();
					
					LogManager.logger.getLogSync().info(new String("Got resultcode: "+sendOK+" as server upload response.")); 
										
					switch (sendOK) {
					case HttpURLConnection.HTTP_OK:
						return true;
					case HttpURLConnection.HTTP_MOVED_TEMP:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError302, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError302, serverAddress)));
					case HttpURLConnection.HTTP_FORBIDDEN:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError403, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, serverAddress)));
					case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError406, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, serverAddress)));	
					case HttpURLConnection.HTTP_PROXY_AUTH:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, serverAddress)));
					case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError408, serverAddress)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, serverAddress)));	
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError500, serverAddress)));
						if (!StringUtils.isNullOrEmpty(postConn.getHeaderField("ServerErrorMessage"))) {
							LogManager.logger.getLogSync().severe(new String(postConn.getHeaderField("ServerErrorMessage")));
							throw new LoggedException(postConn.getHeaderField("ServerErrorMessage"));
						}
						else {
							throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, serverAddress)));
						}
					default:
						LogManager.logger.getLogSync().severe(new String(String.format(new RestLocalizer_EN().syncErrorDefault, serverAddress, sendOK)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, serverAddress, sendOK)));
					}
				}
				catch (SocketTimeoutException|ConnectException e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					retryCnt++;
					retry = retryCnt < numRetries;
					if (retry ) {
						Thread.sleep(retryDelayMS);
					}	
					else {
						LogManager.logger.getLogSync().severe(new String("Failed to send Agentdata to Server: "+serverAddress));
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
					}
				}
				catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					LogManager.logger.getLogSync().severe(new String("Failed to send Agentdata to Server: "+serverAddress));
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
				}
			}
		}
		finally {
			if (!(this.keepSyncArchives)) {
				if(FileUtils.exists(syncFileName)) {
					FileUtils.delete(syncFileName);
				}
			}
		}
		return (sendOK == HttpURLConnection.HTTP_OK );
	}
	
	/**
	 * Methode sendErrorByHTTPS
	 * Aufgabe:	Method to Transmit Agent-Processing-Error to AgentManager
	 * Parameter:	
	 *            syncException SyncException to be transmitted
	 *            numRetries    Anzahl an Wiederholungen wenn Verbindungsaufbau fehlschlaegt
	 *            retryDelayMS  Zeit in ms die zwischen 2 Wiederholungen gewartet wird
	 *
	 */
	public boolean sendErrorByHTTPS(SyncException syncException, int numRetries, int retryDelayMS) throws Exception {
		// Reports a processing error by posting the exception as XML to /sync/syncException.
		// Failures are only logged: connection errors are retried up to numRetries attempts, and
		// any other error, including the LoggedException thrown for a non-200 answer, ends the
		// loop without rethrowing, so the result is false. Only 200 returns true. The download
		// methods call it with one attempt and no delay.
		boolean retry;
		int sendOK;
		String syncFileName = "";
		AgentSyncData agentSyncData = null;
		int retryCnt;
		String serverAddress, postUrl;
		HTTPSConnection postConn;
		InputStream binData;
		
		SyncConfig syncConf = AgentManager.getInstance().getConfigHandler(this.agentId).getSyncConfig();
		NetworkConfig netConf = AgentManager.getInstance().getConfigHandler(this.agentId).getNetworkConfig();
		
		/* Abort if no server url is set */
		if (StringUtils.isNullOrEmpty(syncConf.getSyncServerURL())) {
			return false;	
		}
		
		retryCnt = 0;
		sendOK = 0;
		retry = true;
		try {
			/*
			 * All Post errors are handled in this while-loop with number-of-retries and delay
			 */
			while (retry) {
				retry = false;
				postConn = new HTTPSConnection();
				
				if (syncConf.isCheckServerCert()) {
					X509Certificate[] trusted = new X509Certificate[1];
					trusted[0] = CertGenerator.loadRootCa("rootCa", "KEYSTORE_PASSWORD".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath()+"/agentCA.p12");
					postConn.setTrusted(trusted);
					postConn.setThrustAllHosts(false);					
				}
				else {
					postConn.setTrusted(null);
					postConn.setThrustAllHosts(true);
				}
				/* HTTPConnection settings */
				postConn.setUseSSLTunnel(netConf.isProxyUseSSLTunnel());
				postConn.setTimeout(syncConf.getSyncServerTimeout());
            	postConn.setProxyServer(netConf.getProxyServer());
            	postConn.setProxyPort(netConf.getProxyPort());
            	postConn.setProxyUser(netConf.getProxyUser());
            	postConn.setProxyPassword(netConf.getProxyPassword());
            	postConn.setProxyUseDefault(netConf.isProxyUseDefault());
				
				/* Url for send sync exception */
				serverAddress = syncConf.getSyncServerURL()+":"+syncConf.getSyncServerPort();
				postUrl = serverAddress+"/sync/syncException";
		
				// Post the SyncException to AgentManager
				try {
					// Create inputstream from errorbject
					ByteArrayOutputStream exceptionLog = new ByteArrayOutputStream();
					// The exception object is serialized in memory and posted with its byte size
					// as the content length, so no temp file is written.
					XMLMapper.toXMLStream(syncException, exceptionLog);
					binData = new ByteArrayInputStream(exceptionLog.toByteArray());
					postConn.sendPostThrottled(postUrl, binData, "", this.agentId, syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd(), syncConf.getSyncPostSpeedLimit(), exceptionLog.size());
					LogManager.logger.getLogSync().info("Waiting for server error response.");
					// wait for server status
					sendOK = postConn.getResponse();
					postConn.close();
					retry = false;
					switch (sendOK) {
					case HttpURLConnection.HTTP_OK:
						return true;
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError500, serverAddress));
						if (!StringUtils.isNullOrEmpty(postConn.getHeaderField("ServerErrorMessage"))) {
							LogManager.logger.getLogSync().severe(postConn.getHeaderField("ServerErrorMessage"));
							throw new LoggedException(postConn.getHeaderField("ServerErrorMessage"));
						}
						else {
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError500, serverAddress));
						}
					default:
						LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, serverAddress, sendOK));
						throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, serverAddress, sendOK));
					}
				}
				catch (SocketTimeoutException|ConnectException e) {
					// After the last failed connection attempt only a log entry remains and the
					// loop ends, since retry is false.
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					retryCnt++;
					retry = retryCnt < numRetries;
					if (retry ) {
						Thread.sleep(retryDelayMS);
					}	
					else {
						LogManager.logger.getLogSync().severe("Failed to send Agenterror to Server: "+serverAddress);
					}
				}
				catch (Exception e) {
					// Any other failure, including the non-200 cases thrown just above, stops
					// retrying and leaves sendOK holding the received code.
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					retry = false;
					LogManager.logger.getLogSync().severe("Failed to send Agenterror to Server: "+serverAddress);
				}
			}
		}
		finally {
			if (FileUtils.exists(syncFileName)) {
				FileUtils.delete(syncFileName);
			}
			if (agentSyncData != null) {
				PathUtils.delete(agentSyncData.dataPath, true);
			}
		}
		return (sendOK == HttpURLConnection.HTTP_OK );
	}

    /**
     * Fetches server data by GET on /sync/syncData over HTTPS and imports it. On 200 the body is
     * written to a temp file named by the ArchiveName header and checked by archivePath, opened
     * with the agent key when the CryptArchive header is true, unpacked by parseDataArchive and
     * handed to handleReceivedData, whose boolean result is not checked. Connection errors are
     * retried up to attempts times; other failures are reported through sendErrorByHTTPS and
     * thrown as syncFailed. Archive and extracted folder are removed in finally.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean getByHTTPS (int attempts, int delay) throws Exception
	{
		String tmpPath = "";
		int tries = 0;
		int resultCode = 0;
		boolean retry = true;
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig netConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

		AgentSyncData syncData = null;
		if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL()))
            return false;

		try
		{
		    while ( retry )
			{
				HTTPSConnection httpsConnection = new HTTPSConnection();
				if ( syncConfig.isCheckServerCert() )
				{
					// the root CA is loaded and handed to the connection as trusted certificate
					X509Certificate [] trusted = {null};
					trusted[0] = CertGenerator.loadRootCa("rootCa", "KEYSTORE_PASSWORD".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath() + "/agentCA.p12");
					httpsConnection.setTrusted(trusted);
					httpsConnection.setThrustAllHosts(false);
				}
				else
				{
					httpsConnection.setTrusted(null);
					httpsConnection.setThrustAllHosts(true);
				}

				httpsConnection.setUseSSLTunnel(netConfig.isProxyUseSSLTunnel());
				httpsConnection.setTimeout(syncConfig.getSyncServerTimeout());
				// Direct fetches use the normal read timeout; the pull variant uses the pull read
				// timeout.
				httpsConnection.setReadTimeout(syncConfig.getSyncServerReadTimeout());
				httpsConnection.setProxyServer(netConfig.getProxyServer());
				httpsConnection.setProxyPort(netConfig.getProxyPort());
				httpsConnection.setProxyUser(netConfig.getProxyUser());
				httpsConnection.setProxyPassword(netConfig.getProxyPassword());
				httpsConnection.setProxyUseDefault(netConfig.isProxyUseDefault());
				httpsConnection.setProxyUseDefault(netConfig.isProxyUseDefault());
				String serverUrl = syncConfig.getSyncServerURL();
				String server = serverUrl + ":" + syncConfig.getSyncServerPort();
				String post = server + "/sync/syncData";

				try
				{
					httpsConnection.sendGet(post, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd());
                    LogManager.logger.getLogSync().info(new String("Waiting for server download response."));
					resultCode = httpsConnection.getResponse();
                    LogManager.logger.getLogSync().info(new String("Got resultcode: " + resultCode + " as server download response."));
					retry = false;

					switch (resultCode)
					{
						case HttpURLConnection.HTTP_OK:
						{
							InputStream inputStream = httpsConnection.getResponseStream();
							// The archive name comes from the server, so archivePath rejects names
							// that would land outside the temp path before any file is written.
							tmpPath = archivePath(getSystemConfig().getTempPath(), httpsConnection.getConnection().getHeaderField("ArchiveName"));
							if ( StringUtils.isNullOrEmpty(tmpPath))
								throw new Exception("Unable to handle received sync data. HTTP Header ArchiveName not set.");
							FileUtils.rewrite(inputStream, tmpPath);

							// The server decides per answer whether the archive is encrypted; any
							// value other than true, case-insensitive, opens it without a key.
							String encrypted = httpsConnection.getHeaderField("CryptArchive");
							Key decKey = null;
							if (!StringUtils.isNullOrEmpty(encrypted) && encrypted.equalsIgnoreCase("true"))
								decKey = AgentManager.getInstance().getAgentKey(agentId);

							// The temp path is both the parent of the extraction folder and the
							// home of the archive.
							syncData = parseDataArchive(getSystemConfig().getTempPath(), tmpPath, decKey);

							// The connection is closed before importing, so the import does not
							// hold the server connection.
							httpsConnection.close();
							// Called inside the try, so an import failure also reaches the generic
							// handler and is reported to the server.
							handleReceivedData (syncData);
						}
						break;
						case HttpURLConnection.HTTP_FORBIDDEN:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, server)));

                        case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, server)));

						case HttpURLConnection.HTTP_PROXY_AUTH:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, server)));

                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, server)));

						case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, server)));

						default:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, server, resultCode)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, server, resultCode)));
					}
				}
				catch (java.net.ConnectException |java.net.SocketTimeoutException snc)
				{
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), snc);

					// Only connection errors and timeouts count as tries; with attempts 1 the
					// first failure is final.
					tries++;
                    retry = (tries < attempts);

                    if ( !retry )
					{
                        LogManager.logger.getLogSync().severe(new String("Failed to download Agentdata from Server: " + server));
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, snc);
					}

					Thread.sleep(delay);
				}
				catch (Exception e)
				{
                    // The report sends message, stack trace, agent id, last down-sync time and
                    // error time; a failure to report is swallowed so the original error is the
                    // one thrown.
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					SyncException errorInfo = new SyncException();
                    errorInfo.message = (e.toString() + e.getMessage());
					errorInfo.trace = ExceptionUtils.getStackTrace(e);
					errorInfo.agentId = agentId;
					errorInfo.downSyncTimestamp = AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().getLastDownSync();
					errorInfo.errorTimestamp = new Timestamp(new Date().getTime());
					try
					{
						sendErrorByHTTPS(errorInfo, 1, 0);
					}
					catch (Exception er)
					{
                        // sending error info impossible, do nothing
                    }
                    LogManager.logger.getLogSync().severe(new String("Failed to download Agentdata from Server: " + server));
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
				}

			}
		}
		finally
		{
            // Runs for every outcome, removing the downloaded archive unless archives are kept and
            // always removing the extracted folder when one was made.
            if (!keepSyncArchives && FileUtils.exists(tmpPath))
                FileUtils.delete(tmpPath);

            if ( syncData != null )
                PathUtils.delete(syncData.dataPath, true);
		}

        return resultCode == HttpURLConnection.HTTP_OK;
    }

    /**
     * Pull variant of getByHTTPS: a GET on /sync/requestSync starts data generation and returns a
     * syncJobId, then /sync/getDownSyncResult is polled with that id while the answer is 206. The
     * poll has no pause and no time limit of its own; only the connection timeouts bound each
     * request. The final answer is handled as in getByHTTPS.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean getByHTTPSPullmode (int attempts, int delay) throws Exception
    {
        String tmpPath = "";
        int tries = 0;
        int resultCode = 0;
        boolean retry = true;
        SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
        NetworkConfig netConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

        AgentSyncData syncData = null;
        if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL()))
            return false;

        try
        {
            while ( retry )
            {
                HTTPSConnection httpsConnection = new HTTPSConnection();
                if ( syncConfig.isCheckServerCert() )
                {
                    // the root CA is loaded and handed to the connection as trusted certificate
                    X509Certificate [] trusted = {null};
                    trusted[0] = CertGenerator.loadRootCa("rootCa", "KEYSTORE_PASSWORD".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath() + "/agentCA.p12");
                    httpsConnection.setTrusted(trusted);
                    httpsConnection.setThrustAllHosts(false);
                }
                else
                {
                    httpsConnection.setTrusted(null);
                    httpsConnection.setThrustAllHosts(true);
                }

                httpsConnection.setUseSSLTunnel(netConfig.isProxyUseSSLTunnel());
                httpsConnection.setTimeout(syncConfig.getSyncServerTimeout());
                // Pull fetches use the pull read timeout for the request and every poll.
                httpsConnection.setReadTimeout(syncConfig.getSyncPullReadTimeout());
                httpsConnection.setProxyServer(netConfig.getProxyServer());
                httpsConnection.setProxyPort(netConfig.getProxyPort());
                httpsConnection.setProxyUser(netConfig.getProxyUser());
                httpsConnection.setProxyPassword(netConfig.getProxyPassword());
                httpsConnection.setProxyUseDefault(netConfig.isProxyUseDefault());
                String serverUrl = syncConfig.getSyncServerURL();
                String server = serverUrl + ":" + syncConfig.getSyncServerPort();
                String post = server + "/sync/requestSync";

                try
                {
                    httpsConnection.sendGet(post, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd());
                    LogManager.logger.getLogSync().info(new String("Waiting for server download response."));
                    resultCode = httpsConnection.getResponse();
                    String syncJobId = httpsConnection.getHeaderField("syncJobId");
                    // The request connection is closed before polling reuses the same object;
                    // after each 206 it is closed again, so only the final answer's connection
                    // stays open for reading the archive.
                    httpsConnection.close();
                    retry = false;
                    String getSyncURL = server + "/sync/getDownSyncResult";
                    HashMap<String,String> params = new HashMap<String,String>();
                    params.put("syncJobId",syncJobId);
                    // poll until the server has finished generating the sync data
                    while (resultCode == HttpURLConnection.HTTP_PARTIAL)
                    {
                        LogManager.logger.getLogSync().info(new String("Server is still generating SyncData."));
                        httpsConnection.sendGet(getSyncURL, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), params);
                        resultCode = httpsConnection.getResponse();
                        if (resultCode == HttpURLConnection.HTTP_PARTIAL)
                        {
                            httpsConnection.close();
                        }
                    }
                    LogManager.logger.getLogSync().info(new String("Got resultcode: " + resultCode + " as server download response."));
                    switch (resultCode)
                    {
                        case HttpURLConnection.HTTP_OK:
                        {
                            InputStream inputStream = httpsConnection.getResponseStream();
                            tmpPath = archivePath(getSystemConfig().getTempPath(), httpsConnection.getConnection().getHeaderField("ArchiveName"));
                            if ( StringUtils.isNullOrEmpty(tmpPath))
                                throw new Exception("Unable to handle received sync data. HTTP Header ArchiveName not set.");
                            FileUtils.rewrite(inputStream, tmpPath);

                            String encrypted = httpsConnection.getHeaderField("CryptArchive");
                            Key decKey = null;
                            if (!StringUtils.isNullOrEmpty(encrypted) && encrypted.equalsIgnoreCase("true"))
                                decKey = AgentManager.getInstance().getAgentKey(agentId);

                            syncData = parseDataArchive(getSystemConfig().getTempPath(), tmpPath, decKey);

                            httpsConnection.close();
                            handleReceivedData (syncData);
                        }
                        break;
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, server)));

                        case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, server)));

                        case HttpURLConnection.HTTP_PROXY_AUTH:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, server)));

                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, server)));

                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, server)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, server)));

                        default:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, server, resultCode)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, server, resultCode)));
                    }
                }
                catch (java.net.ConnectException |java.net.SocketTimeoutException snc)
                {
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), snc);

                    tries++;
                    retry = (tries < attempts);

                    if ( !retry )
                    {
                        LogManager.logger.getLogSync().severe(new String("Failed to download Agentdata from Server: " + server));
                        throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, snc);
                    }

                    Thread.sleep(delay);
                }
                catch (Exception e)
                {
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
                    SyncException errorInfo = new SyncException();
                    errorInfo.message = new String(e.toString() + e.getMessage());
                    errorInfo.trace = ExceptionUtils.getStackTrace(e);
                    errorInfo.agentId = agentId;
                    errorInfo.downSyncTimestamp = AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().getLastDownSync();
                    errorInfo.errorTimestamp = new Timestamp(new Date().getTime());
                    try
                    {
                        sendErrorByHTTPS(errorInfo, 1, 0);
                    }
                    catch (Exception er)
                    {
                        // sending error info impossible, do nothing
                    }
                    LogManager.logger.getLogSync().severe(new String("Failed to download Agentdata from Server: " + server));
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
                }

            }
        }
        finally
        {
            if (!keepSyncArchives && FileUtils.exists(tmpPath))
                FileUtils.delete(tmpPath);

            if ( syncData != null )
                PathUtils.delete(syncData.dataPath, true);
        }

        return resultCode == HttpURLConnection.HTTP_OK;
    }

    /**
     * HTTP counterpart of sendErrorByHTTPS, posting the XML of errorInfo to /sync/syncData. It
     * never throws for send failures: connection errors are retried up to attempts times, and any
     * other error, including a non-200 answer, is logged and ends the loop. Only 200 gives true.
     */
    public boolean sendErrorByHTTP (SyncException errorInfo, int attempts, int delay) throws Exception
	{
		String tmpPath = "";
		int tries = 0;
		int resultCode = 0;
		boolean retry = true;
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig netConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

		AgentSyncData syncData = null;
		if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL()))
            return false;

		try
		{
			while ( retry )
			{
				HTTPConnection httpConnection = new HTTPConnection();
				httpConnection.setTimeout(syncConfig.getSyncServerTimeout() );
				httpConnection.setProxyServer(netConfig.getProxyServer());
				httpConnection.setProxyPort(netConfig.getProxyPort());
				httpConnection.setProxyUser(netConfig.getProxyUser());
				httpConnection.setProxyPassword(netConfig.getProxyPassword());
				httpConnection.setProxyUseDefault(netConfig.isProxyUseDefault());

				String serverUrl = syncConfig.getSyncServerURL();
				String server = serverUrl + ":" + syncConfig.getSyncServerPort();
				String post = server + "/sync/syncData";

				try
				{
					ByteArrayOutputStream recStream = new ByteArrayOutputStream();
					// The report is serialized in memory and posted with its byte size as the
					// declared length.
					XMLMapper.toXMLStream(errorInfo, recStream);
					httpConnection.sendPostThrottled(post, new ByteArrayInputStream(recStream.toByteArray()),
                            "", agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(),
							syncConfig.getSyncPostSpeedLimit(), recStream.size());

                    LogManager.logger.getLogSync().info("Waiting for server error response.");
					resultCode = httpConnection.getResponse();

					httpConnection.close();
					retry = false;

					switch (resultCode)
					{
						case HttpURLConnection.HTTP_OK:
							break;
						case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError500, server));
							if (!StringUtils.isNullOrEmpty(httpConnection.getHeaderField("ServerErrorMessage")))
							{
                                LogManager.logger.getLogSync().severe(httpConnection.getHeaderField("ServerErrorMessage"));
								throw new LoggedException(httpConnection.getHeaderField("ServerErrorMessage"));
							}
							else
								throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError500, server));
						default:
                            LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, server, resultCode));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, server, resultCode));
					}
				}
				catch (java.net.ConnectException | java.net.SocketTimeoutException snc)
				{
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), snc);
                    tries++;
                    retry = (tries < attempts);
                    if ( !retry )
					{
                        LogManager.logger.getLogSync().severe("Failed to send Agenterror to Server: " + server);
						// continue with retry already false leaves the loop, so the last
						// connection failure is only logged.
						continue;
					}
					Thread.sleep(delay);
				}
				catch (Exception e)
				{
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
                    retry = false;
                    LogManager.logger.getLogSync().severe("Failed to send Agenterror to Server: " + server);
                }
			}
		}
		finally
		{
            if (FileUtils.exists(tmpPath))
                FileUtils.delete(tmpPath);

            if ( syncData != null )
                PathUtils.delete(syncData.dataPath, true);
		}

        return resultCode == HttpURLConnection.HTTP_OK;
    }

	/**
	 * Get SyncData from the AgentManager by HTTP.
	 * 
	 * @param _Tries number of connection attempts
	 * @param _Delay delay between connection attempts in milliseconds
	 * @return true if the server answered with 200
	 * @throws Exception
	 */
	public boolean getByHTTP(int _Tries, int _Delay) throws Exception {

		// Plain HTTP version of getByHTTPS: GET on /sync/syncData, archive written under the
		// ArchiveName header through archivePath, key chosen by the CryptArchive header, then
		// parseDataArchive and handleReceivedData. Only connection failures and timeouts count as
		// tries; other failures are reported through sendErrorByHTTP and thrown as syncFailed.
		// Without a server URL it returns false without any request.
		String tempfileName = "";
		
		AgentSyncData receivedSyncData = null;

		SyncConfig syncConf = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig netConf = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

		if (!StringUtils.isNullOrEmpty(syncConf.getSyncServerURL())) {

			HTTPConnection con = null;
			int tries = 0;
			int resultcode = 0;
			boolean success = false;
			boolean rerun = true;

			try {

				while (rerun) {

					// Http Connection initialisieren
					con = new HTTPConnection();
					con.setTimeout(syncConf.getSyncServerTimeout());
					// Direct fetches use the normal read timeout.
					con.setReadTimeout(syncConf.getSyncServerReadTimeout());
					con.setProxyServer(netConf.getProxyServer());
					con.setProxyPort(netConf.getProxyPort());
					con.setProxyUser(netConf.getProxyUser());
					con.setProxyPassword(netConf.getProxyPassword());
					con.setProxyUseDefault(netConf.isProxyUseDefault());

					// URL

					String strAdr = syncConf.getSyncServerURL();

					String serveradress = strAdr + ":" + syncConf.getSyncServerPort();

					String servletpath = "/sync/syncData";

					String strURL = serveradress + servletpath;

					try {
						con.sendGet(strURL, agentId,
								syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd());

						LogManager.logger.getLogSync().info(new String("Waiting for server download response."));

						resultcode = con.getResponse();

						LogManager.logger.getLogSync().info(new String("Got resultcode: " + resultcode + " as server download response."));

						rerun = false;

						// The encryption flag is read before the status switch, on every answer,
						// but used only for 200.
						String cryptArchivesFlag = con.getHeaderField("CryptArchive");
						Key key = null;
						if (!StringUtils.isNullOrEmpty(cryptArchivesFlag) && cryptArchivesFlag.equalsIgnoreCase("true")) {
							key = AgentManager.getInstance().getAgentKey(agentId);
						}

						switch (resultcode) {
						case 200:
							InputStream dataStream = con.getResponseStream();

							// Write InputStream to file
							tempfileName = archivePath(getSystemConfig().getTempPath(),
									con.getConnection().getHeaderField("ArchiveName"));

							// archivePath always returns a joined path or throws, so a rejected
							// name ends the fetch with the error report path.
							if (!StringUtils.isNullOrEmpty(tempfileName)) {
								FileUtils.rewrite(dataStream, tempfileName);
							} else {
								throw new Exception("Unable to handle received sync data. HTTP Header ArchiveName not set.");
							}

							receivedSyncData = parseDataArchive(getSystemConfig().getTempPath(), tempfileName, key);

							con.close();

							handleReceivedData(receivedSyncData);

							break;
								
						case 302:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError302, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError302, serveradress)));
					

						case 403:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError403, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError403, serveradress)));
						
						case 406:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError406, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError406, serveradress)));
				
						case 407:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError407, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError407, serveradress)));
				
						case 408:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError408, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError408, serveradress)));
				
						case 500:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError500, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError500, serveradress)));
				
						default:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, serveradress, resultcode)));
							throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault,
											serveradress, resultcode)));
				
						}
					} catch (ConnectException | SocketTimeoutException hcere) {

						// Sync fehlgeschlagen
						ErrorHandler.handleException(LogManager.logger.getLogSync(), hcere);

						// Pre-increment: with _Tries 3 the first failure gives tries 1 and
						// retries, the third gives 3 and throws.
						rerun = (++tries < _Tries);

						if (!rerun) {
							LogManager.logger.getLogSync().severe(new String(
									"Failed to download Agentdata from Server: " + serveradress));
							throw new LoggedException(
									ThreadLocalizer.getRestLocalizer().syncFailed, hcere);
						} else {
							Thread.sleep(_Delay);
						}
					} catch (Exception ex) {
						ErrorHandler.handleException(LogManager.logger.getLogSync(), ex);

						// Fehler an Server schicken.
						SyncException exToServer = new SyncException();
						// valueOf turns a missing message into the text null instead of failing
						// the report.
						exToServer.message = new String(String.valueOf(ex.getMessage()));
						exToServer.trace = ExceptionUtils.getStackTrace(ex);
						exToServer.agentId = agentId;
						exToServer.downSyncTimestamp =
								AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().getLastDownSync();
						exToServer.errorTimestamp = new Timestamp((new Date()).getTime());
						try {
							sendErrorByHTTP(exToServer, 1, 0);
						} catch (Exception exSend) {
						}
						LogManager.logger.getLogSync().severe(
								new String("Failed to download Agentdata from Server: " + serveradress));
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, ex);
					}
				}

				success = (resultcode == 200);
			} finally {
				// Runs for every outcome, removing the archive unless archives are kept and the
				// extracted folder when one was made.
				if (!keepSyncArchives && FileUtils.exists(tempfileName)) {
					FileUtils.delete(tempfileName);
				}
				
				if(receivedSyncData != null) {
					PathUtils.delete(receivedSyncData.dataPath, true);
				}
			}
			return success;
		} else {
			return false;
		}

	}


	/**
	 * HTTP pull fetch: a request at /sync/requestSync returns a syncJobId, /sync/getDownSyncResult
	 * is polled with it while the answer is 206, without pause or time limit, and the final answer
	 * is handled like getByHTTP. Only connection failures and timeouts are retried.
	 */
	public boolean getByHTTPPullmode(int _Tries, int _Delay) throws Exception {

		String tempfileName = "";
		
		AgentSyncData receivedSyncData = null;

		SyncConfig syncConf = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig netConf = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

		if (!StringUtils.isNullOrEmpty(syncConf.getSyncServerURL())) {

			HTTPConnection con = null;
			int tries = 0;
			int resultcode = 0;
			boolean success = false;
			boolean rerun = true;

			try {

				while (rerun) {

					// Http Connection initialisieren
					con = new HTTPConnection();
					con.setTimeout(syncConf.getSyncServerTimeout());
					// Pull fetches use the pull read timeout for the request and every poll.
					con.setReadTimeout(syncConf.getSyncPullReadTimeout());
					con.setProxyServer(netConf.getProxyServer());
					con.setProxyPort(netConf.getProxyPort());
					con.setProxyUser(netConf.getProxyUser());
					con.setProxyPassword(netConf.getProxyPassword());
					con.setProxyUseDefault(netConf.isProxyUseDefault());

					// URL

					String strAdr = syncConf.getSyncServerURL();

					String serveradress = strAdr + ":" + syncConf.getSyncServerPort();

					String servletpath = "/sync/requestSync";

					String strURL = serveradress + servletpath;

					try {
						con.sendGet(strURL, agentId,
								syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd());

						LogManager.logger.getLogSync().info(new String("Waiting for server download response."));

						resultcode = con.getResponse();

						// Read before closing the request connection, since every poll needs it.
						String syncJobId = con.getHeaderField("syncJobId");
						
						con.close();
						
						rerun = false;

						String resultServlet = "/sync/getDownSyncResult";
						
						strURL = serveradress + resultServlet;
						
						Map<String, String> params = new HashMap<String, String>();
						params.put("syncJobId", syncJobId);
						
						// Poll until the server has finished generating the sync data
						while (resultcode == 206) {
							// Each 206 answer's connection is closed before the next poll; the
							// final one stays open for reading the archive.
							LogManager.logger.getLogSync().info(new String("Server is still generating SyncData."));
							con.sendGet(strURL, agentId,
									syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd(), params);
							resultcode = con.getResponse();
							if(resultcode == 206) {
								con.close();
							}
						}

						LogManager.logger.getLogSync().info(new String("Got resultcode: " + resultcode + " as server download response."));

						switch (resultcode) {
						case 200:
							InputStream dataStream = con.getResponseStream();

							// Write InputStream to file
							tempfileName = archivePath(getSystemConfig().getTempPath(),
									con.getConnection().getHeaderField("ArchiveName"));

							if (!StringUtils.isNullOrEmpty(tempfileName)) {
								FileUtils.rewrite(dataStream, tempfileName);
							} else {
								throw new Exception("Unable to handle received sync data. HTTP Header ArchiveName not set.");
							}

							// Here the encryption flag is read only on the 200 path, from the
							// final poll answer.
							String cryptArchivesFlag = con.getHeaderField("CryptArchive");
							Key key = null;
							if (!StringUtils.isNullOrEmpty(cryptArchivesFlag) && cryptArchivesFlag.equalsIgnoreCase("true")) {
								key = AgentManager.getInstance().getAgentKey(agentId);
							}

							receivedSyncData = parseDataArchive(getSystemConfig().getTempPath(), tempfileName, key);

							con.close();

							handleReceivedData(receivedSyncData);

							break;
								
						case 302:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError302, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError302, serveradress)));
					

						case 403:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError403, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError403, serveradress)));
						
						case 406:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError406, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError406, serveradress)));
				
						case 407:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError407, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError407, serveradress)));
				
						case 408:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError408, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError408, serveradress)));
				
						case 500:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError500, serveradress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError500, serveradress)));
				
						default:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, serveradress, resultcode)));
							throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault,
											serveradress, resultcode)));
				
						}
					} catch (ConnectException | SocketTimeoutException hcere) {

						// Sync fehlgeschlagen
						ErrorHandler.handleException(LogManager.logger.getLogSync(), hcere);

						rerun = (++tries < _Tries);

						if (!rerun) {
							LogManager.logger.getLogSync().severe(new String(
									"Failed to download Agentdata from Server: " + serveradress));
							throw new LoggedException(
									ThreadLocalizer.getRestLocalizer().syncFailed, hcere);
						} else {
							Thread.sleep(_Delay);
						}
					} catch (Exception ex) {
						ErrorHandler.handleException(LogManager.logger.getLogSync(), ex);

						// Fehler an Server schicken.
						SyncException exToServer = new SyncException();
						exToServer.message = new String(String.valueOf(ex.getMessage()));
						exToServer.trace = ExceptionUtils.getStackTrace(ex);
						exToServer.agentId = agentId;
						exToServer.downSyncTimestamp =
								AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().getLastDownSync();
						exToServer.errorTimestamp = new Timestamp((new Date()).getTime());
						try {
							sendErrorByHTTP(exToServer, 1, 0);
						} catch (Exception exSend) {
						}
						LogManager.logger.getLogSync().severe(
								new String("Failed to download Agentdata from Server: " + serveradress));
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, ex);
					}
				}

				success = (resultcode == 200);
			} finally {
				if (!keepSyncArchives && FileUtils.exists(tempfileName)) {
					FileUtils.delete(tempfileName);
				}

				if(receivedSyncData != null) {
					PathUtils.delete(receivedSyncData.dataPath, true);
				}
			}
			return success;
		} else {
			return false;
		}

	}

	/**
	 * Send SyncData to the AgentManager by HTTP.
	 * 
	 * @param _FileName archive file to upload
	 * @param _Tries number of connection attempts
	 * @param _Delay delay between connection attempts in milliseconds
	 * @return true if the server answered with 200
	 * @throws Exception
	 */
	private boolean sendByHTTP(String _FileName, int _Tries, int _Delay) throws Exception {

		// HTTP version of sendByHTTPS: POST to /sync/ with the CryptArchive header from cryptData,
		// RemainingRetries counting down from 4 on busy 202 answers with RetryWait minutes slept,
		// and a 202 left after the last re-post treated as 408. Only 200 leaves the switch; other
		// codes are logged in English and thrown localized, then wrapped by the generic catch.
		// Connection failures retry up to _Tries attempts. The archive is deleted in finally
		// unless kept.
		SyncConfig syncConf = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig netConf = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

		if (!StringUtils.isNullOrEmpty(syncConf.getSyncServerURL())) {

			HTTPConnection con = null;
			int tries = 0;
			boolean success = false;
			boolean rerun = true;
			int resultcode = 0;

			try {

				// Wiederholungsschleife mit Try counter
				while (rerun) {
					// Http Connection initialisieren

					con = new HTTPConnection();
					con.setTimeout(syncConf.getSyncServerTimeout());
					con.setReadTimeout(syncConf.getSyncServerReadTimeout());
					con.setProxyServer(netConf.getProxyServer());
					con.setProxyPort(netConf.getProxyPort());
					con.setProxyUser(netConf.getProxyUser());
					con.setProxyPassword(netConf.getProxyPassword());
					con.setProxyUseDefault(netConf.isProxyUseDefault());
					con.setHeaderField("CryptArchive", Boolean.toString(cryptData));

					// The length is read on each attempt and declared as the request size for the
					// throttled post.
					final long requestLength = new File(_FileName).length();

					FileInputStream fis = new FileInputStream(_FileName);

					String strAdr = syncConf.getSyncServerURL();

					String serverAddress = strAdr + ":" + syncConf.getSyncServerPort();

					String servletPath = "/sync/";

					String strURL = serverAddress + servletPath;

					try {
						// A proxy is named in the log only when one is set and the default proxy
						// is not used.
						if (!StringUtils.isNullOrEmpty(netConf.getProxyServer()) && !netConf.isProxyUseDefault()) {
							LogManager.logger.getLogSync().info(new String(
									"Connecting to AgentManager @: http://" + serverAddress + " through Proxy: "
											+ netConf.getProxyServer() + ":" + netConf.getProxyPort()));
						} else {
							LogManager.logger.getLogSync().info(new String(
									"Connecting to AgentManager @: http://" + serverAddress));
						}

						final int maxRetries = 4;
						int retriesLeft = maxRetries;
						con.setHeaderField("RemainingRetries", String.valueOf(retriesLeft));
						con.sendPostThrottled(strURL, fis, FileUtils.getFileName(_FileName), agentId,
								syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd(),
								syncConf.getSyncPostSpeedLimit(), requestLength);

						LogManager.logger.getLogSync().info(new String("Waiting for server upload response."));

						resultcode = con.getResponse();

						// Server busy: wait as requested and upload again
						while ((resultcode == 202) && (retriesLeft > 0)) {

							// A missing or non-numeric RetryWait leaves the wait at 0, so the post
							// is repeated at once.
							int _waitMinutes = 0;

							try {
								_waitMinutes = Integer.parseInt(con.getHeaderField("RetryWait"));
							} catch (Exception ex) {
							}

							if (_waitMinutes == 0) {
								LogManager.logger.getLogSync().warning(
										new String("Server responded with retry Upload."));
							} else {
								LogManager.logger.getLogSync().warning(
										new String("Server responded with to busy. Retry upload in " + _waitMinutes
												+ " min."));
								// Minutes to milliseconds: a wait of 2 sleeps 120000 ms.
								Thread.sleep(_waitMinutes * 1000 * 60);
							}

							retriesLeft--;
							fis.close();
							fis = new FileInputStream(_FileName);

							con.setHeaderField("RemainingRetries", String.valueOf(retriesLeft));
							con.sendPostThrottled(strURL, fis, FileUtils.getFileName(_FileName), agentId,
									syncConf.getSyncServerLoginName(), syncConf.getSyncServerLoginPasswd(),
									syncConf.getSyncPostSpeedLimit(), requestLength);

							resultcode = con.getResponse();
						}

						if (resultcode == 202) {
							resultcode = 408;
						}

						LogManager.logger.getLogSync().info(new String("Got resultcode: " + resultcode + " as server upload response."));
						fis.close();
						con.close();

						rerun = false;

						// 200 only breaks out; every other code throws inside the try and is
						// rewrapped below.
						switch (resultcode) {

						case 200:

							break;

						case 302:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer("EN").syncError302, serverAddress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError302, serverAddress)));
						

						case 403:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer("EN").syncError403, serverAddress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError403, serverAddress)));
						
						case 406:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer("EN").syncError406, serverAddress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError406, serverAddress)));
				
						case 407:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407, serverAddress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError407, serverAddress)));
						
						case 408:
							LogManager.logger.getLogSync().severe(
									new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError408, serverAddress)));
							throw new LoggedException(new String(
									String.format(ThreadLocalizer.getRestLocalizer().syncError408, serverAddress)));
						
						case 500:
							LogManager.logger.getLogSync().severe(new String(
									String.format(ThreadLocalizer.getRestLocalizer("EN").syncError500, serverAddress)));

							if (!StringUtils.isNullOrEmpty(con.getHeaderField("ServerErrorMessage"))) {
								LogManager.logger.getLogSync().severe(new String(con.getHeaderField("ServerErrorMessage")));
								throw new LoggedException(con.getHeaderField("ServerErrorMessage"));
							} else {
								throw new LoggedException(new String(
										String.format(ThreadLocalizer.getRestLocalizer().syncError500, serverAddress)));
							}

						default:
							LogManager.logger.getLogSync().severe(new String(
									String.format(new RestLocalizer_EN().syncErrorDefault, serverAddress, resultcode)));
							throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault,
											serverAddress, resultcode)));						
						}
					} catch (ConnectException | SocketTimeoutException hcere) {
						// Sync fehlgeschlagen
						ErrorHandler.handleException(LogManager.logger.getLogSync(), hcere);

						// Pre-increment as in the downloads: with _Tries 2 one repeat is made.
						rerun = (++tries < _Tries);

						if (!rerun) {
							LogManager.logger.getLogSync().severe(
									new String("Failed to send Agentdata to Server: " + serverAddress));
							throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, hcere);
						} else {
							Thread.sleep(_Delay);
						}
					} catch (Exception ex) {
						ErrorHandler.handleException(LogManager.logger.getLogSync(), ex);

						LogManager.logger.getLogSync().severe(
								new String("Failed to send Agentdata to Server: " + serverAddress));
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, ex);
					}
				}

				success = (resultcode == 200);
			} finally {

				// Runs on success and failure, so the archive does not survive unless archives are
				// kept.
				if (!keepSyncArchives && FileUtils.exists(_FileName)) {
					FileUtils.delete(_FileName);
				}
			}
			return success;
		} else {
			return false;
		}

	}

	/**
	 * Joins the server-supplied name to the base folder and checks the result canonically: the
	 * target must lie strictly below the base. For example agentdata_x.scd passes, ../x.scd
	 * resolves outside and throws, and . resolves to the base itself and throws. The joined,
	 * non-canonical path is returned.
	 */
	private static String archivePath(String _BaseDir, String _ArchiveName) throws Exception {
		String path = _BaseDir + "/" + _ArchiveName;
		// Canonical forms resolve links and dot segments, so the check sees where the file really
		// lands.
		File base = new File(_BaseDir + "/").getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		// Path.startsWith compares whole name elements, so a sibling such as /tmp2 does not count
		// as inside /tmp.
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new Exception("Unable to handle received sync data. Invalid HTTP Header ArchiveName: " + _ArchiveName);
		}
		return path;
	}

	/**
	 * HTTP pull upload: post to /sync/pushSync with the busy handling of sendByHTTP, then poll
	 * /sync/getUpSyncResult with the returned syncJobId while 206, turning it into 408 after 60
	 * minutes, or 360 with longTimeOut. Connection failures repeat the do-while up to retries
	 * attempts with retryPause between them. The archive is deleted in finally unless kept.
	 */
	private boolean sendByHTTPPullmode(String syncArchiveFileWithPath, int retries, int retryPause, boolean longTimeOut) throws Exception {
		int responseCode = 0;

		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();
		if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
			return false;
		}
		
		int tries = 0;
		boolean retry = false;
		HTTPConnection httpConn = null;
		FileInputStream fis = null;
		try {
		do {
			retry = false;
			httpConn = new HTTPConnection();
			httpConn.setTimeout(syncConfig.getSyncServerTimeout());
			// Pull mode uses the pull read timeout for both phases.
			httpConn.setReadTimeout(syncConfig.getSyncPullReadTimeout());
			httpConn.setProxyServer(networkConfig.getProxyServer());
			httpConn.setProxyPort(networkConfig.getProxyPort());
			httpConn.setProxyUser(networkConfig.getProxyUser());
			httpConn.setProxyPassword(networkConfig.getProxyPassword());
			httpConn.setProxyUseDefault(networkConfig.isProxyUseDefault());
			// Send the header field to inform the other side to encrypt the archive
			// or not
			httpConn.setHeaderField("CryptArchive", Boolean.toString(cryptData));
			// Length and stream are taken fresh on every attempt of the do-while.
			long length = new File(syncArchiveFileWithPath).length();
			fis = new FileInputStream(syncArchiveFileWithPath);
			//Send Agentdata to Server
			String uploadServer = syncConfig.getSyncServerURL();
			String serverURL = uploadServer + ":" + syncConfig.getSyncServerPort();
			String uploadURL = serverURL + "/sync/pushSync";
			try {
				if (!StringUtils.isNullOrEmpty(networkConfig.getProxyServer()) && !networkConfig.isProxyUseDefault())
				{
					LogManager.logger.getLogSync().info(new String("Connecting to AgentManager @: http://"+serverURL+" through Proxy: "+networkConfig.getProxyServer()+":"+networkConfig.getProxyPort()));
				}
				else
				{
					LogManager.logger.getLogSync().info("Connecting to AgentManager @: http://"+serverURL);
				}
				// RemainingRetries starts at 4 and drops by one per busy answer, allowing at most
				// five posts per attempt.
				int remainingRetries = 4;
				httpConn.setHeaderField("RemainingRetries", String.valueOf(remainingRetries));
				httpConn.sendPostThrottled( 
							   // Upload URL
							   uploadURL, 
							   // InputStream
							   fis, 
							   // Name of File
							   FileUtils.getFileName(syncArchiveFileWithPath), 
							   // Login Data for Agent
							   agentId,
							   syncConfig.getSyncServerLoginName(), 
							   syncConfig.getSyncServerLoginPasswd(),
							   syncConfig.getSyncPostSpeedLimit(),
							   length);
				LogManager.logger.getLogSync().info(new String("Waiting for server upload response."));
				responseCode = httpConn.getResponse();

				while(responseCode == 202 && remainingRetries > 0)
				{
					// Wait X minutes before upload will be attempted again
					int waitTime = 0;
					try
					{
						waitTime = Integer.parseInt(httpConn.getHeaderField("RetryWait"));
					}
					catch (Exception ex) {}

					if(waitTime==0)
					{
						LogManager.logger.getLogSync().warning(new String("Server responded with retry Upload."));
					}
					else
					{
						LogManager.logger.getLogSync().warning(new String("Server responded with to busy. Retry upload in "+waitTime+" min."));
						Thread.sleep(waitTime*60000);
					}
					
					remainingRetries--;
					fis.close();
					fis = new FileInputStream(syncArchiveFileWithPath);

					httpConn.setHeaderField("RemainingRetries", String.valueOf(remainingRetries));
					httpConn.sendPostThrottled(
							   // Upload URL
							   uploadURL, 
							   // InputStream
							   fis, 
							   // Name of File
							   FileUtils.getFileName(syncArchiveFileWithPath), 
							   // Login Data for Agent
							   agentId,
							   syncConfig.getSyncServerLoginName(), 
							   syncConfig.getSyncServerLoginPasswd(),
							   syncConfig.getSyncPostSpeedLimit(),
							   length);
					responseCode = httpConn.getResponse();
				}

				if(responseCode==202)
				{
					responseCode=408;
				}
				// The job id is taken from the last upload answer, even an error answer; it is
				// used only when polling starts.
				String syncJobId = httpConn.getHeaderField("syncJobId");
				fis.close();
				httpConn.close();
				retry = false;
				uploadURL = serverURL + "/sync/getUpSyncResult";
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("syncJobId",syncJobId);
				long startTime = System.currentTimeMillis();
				long waitTime = (System.currentTimeMillis() - startTime)/60000;
				long maxWaittime = 60;
				if(longTimeOut)
				{
					maxWaittime=6*60;
				}
				while(responseCode==206)
				{
					LogManager.logger.getLogSync().info(new String("Server is still processing SyncData."));
					httpConn.sendGet(uploadURL, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), param);
					responseCode = httpConn.getResponse();
					// Whole minutes since polling began: with the 60-minute limit a 206 after 61
					// minutes turns into 408, at exactly 60 polling continues.
					waitTime = (System.currentTimeMillis() - startTime)/60000;
					if(responseCode==206 && waitTime>maxWaittime)
					{
						responseCode=408;
					}
				}
				httpConn.close();
				LogManager.logger.getLogSync().info(new String("Got resultcode: "+responseCode+" as server upload response."));
				// 200 is the only case that leaves the switch without throwing, so the do-while
				// ends either with success or with an exception.
				switch(responseCode)
				{
					case 302:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError302, serverURL)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError302, serverURL)));
					case 500:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError500, serverURL)));
						if(!StringUtils.isNullOrEmpty(httpConn.getHeaderField("ServerErrorMessage")))
						{
							LogManager.logger.getLogSync().severe(new String(httpConn.getHeaderField("ServerErrorMessage")));
							throw new LoggedException(httpConn.getHeaderField("ServerErrorMessage"));
						}
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, serverURL)));
					case 403:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError403, serverURL)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, serverURL)));
					case 406:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError406, serverURL)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, serverURL)));
					case 407:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407, serverURL)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, serverURL)));
					case 408:
						LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError408, serverURL)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, serverURL)));
					case 200:	
						break;
					default:
						LogManager.logger.getLogSync().severe(new String(String.format(new RestLocalizer_EN().syncErrorDefault , serverURL, responseCode)));
						throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, serverURL, responseCode)));
				}
					
			} catch (ConnectException | SocketTimeoutException ex) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), ex);
				// Pre-increment: with retries 2 one repeat is made after retryPause.
				retry = (++tries < retries);
				if(!retry)
				{
					LogManager.logger.getLogSync().severe(new String("Failed to send Agentdata to Server: "+serverURL));
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, ex);
				}
				Thread.sleep(retryPause);
			} catch (Exception ex) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), ex);
				LogManager.logger.getLogSync().severe(new String("Failed to send Agentdata to Server: "+serverURL));
				throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, ex);
			}
		} while (retry);
		}
		finally
		{
			// Delete local data
			if (!keepSyncArchives)
			{
				if(FileUtils.exists(syncArchiveFileWithPath))
				{
					FileUtils.delete(syncArchiveFileWithPath);
				}
			}
		}

		return responseCode == 200;
	}

	/**
	 * Mail-mode downstream, working on the globally current config rather than a given agent id.
	 * Without a configured mail store it returns false. Otherwise it connects, looks at mails
	 * whose subject starts with the configured sync subject, skips mails from the agent's own
	 * sender address, and takes the rest of the subject as the agent id; mails for this agent go
	 * to receiveFromMail, others are only logged and left in the store. If a full or push sync is
	 * pending, an upstream build and send follow. In finally the collected marks are applied, then
	 * the store is disconnected.
	 */
	public static boolean checkForAgentsMail() throws Exception
	{
		if(!ConfigManager.getCurrentConfig().getSyncConfig().checkStoreConfig())
		{
			LogManager.logger.getLogMail().warning("Mail store not configured. Skipping IncomingMailQueue handling");
			return false;
		}
		// Marks are collected during processing and applied in finally, after all mails were
		// handled and also when processing failed.
		List<MarkMailSync> markMails = new ArrayList<MarkMailSync>();
		MailStore storeTransport = new MailStore();
		try
		{
			LogManager.logger.getLogSync().info("Checking mail store for new agentdata.");
			storeTransport.initProperties(ConfigManager.getCurrentConfig().getSyncConfig().getMailStoreConfig(), ConfigManager.getCurrentConfig().getNetworkConfig().getAllowedSSLProtocols());
			storeTransport.connect(ConfigManager.getCurrentConfig().getNetworkConfig());

			List<Message> incomingMails = storeTransport.searchSubjectStartsWith(false, ConfigManager.getCurrentConfig().getSyncConfig().getSyncMailSubject());
			for(Message m : incomingMails)
			{
				// Only the first From address is compared, so mails this agent sent with its own
				// sender address are skipped.
				if(MailUtils.addressEquals(m.getFrom()[0], ConfigManager.getCurrentConfig().getSmtpConfig().getSenderAddress()))
				{
					continue;
				}
				// With subject prefix SYNC, a subject SYNC A17 gives agent id A17 after trimming;
				// the comparison with the own id below ignores case.
				String fromAgentId = m.getSubject().replace(ConfigManager.getCurrentConfig().getSyncConfig().getSyncMailSubject(), "").trim();
				if(m.getReceivedDate()!=null)
				{
					LogManager.logger.getLogSync().info(new String("Found AgentData for agent: "+fromAgentId+" Sent on: "+new SimpleDateFormat("dd-MM-yyyy HH:mm").format(m.getSentDate())+" Received on: "+new SimpleDateFormat("dd-MM-yyyy HH:mm").format(m.getReceivedDate())));
				}
				else
				{
					LogManager.logger.getLogSync().info(new String("Found AgentData for agent: "+fromAgentId+" Sent on: "+new SimpleDateFormat("dd-MM-yyyy HH:mm").format(m.getSentDate())));
				}
				if(ConfigManager.getCurrentConfig().getAgentId().equalsIgnoreCase(fromAgentId))
				{
					AgentSyncHandler.receiveFromMail(storeTransport, m, markMails);
				}
				else
				{
					LogManager.logger.getLogSync().severe("The received Agentdata is not for this agent");
				}
			}

			// Uses throwOnError false, so a build that is disabled or not set up returns false and
			// sends nothing; a failure thrown by sendSyncData still leaves this method after the
			// finally block has marked the mails.
			if(ConfigManager.getCurrentConfig().isFullSyncRequested() || ConfigManager.getCurrentConfig().isPushSyncRequested() )
			{
				if(ConfigManager.getCurrentConfig().isFullSyncRequested())
				{
					LogManager.logger.getLogSync().info("Full Upstream Sync requested");
				}
				AgentSyncHandler sync = AgentSyncHandler.getNewInstance(ConfigManager.getCurrentConfig().getAgentId());
				if(sync.buildSyncData(false, false))
				{
					sync.sendSyncData(false, false);
				}
			}
		}
		finally
		{
			markHandledMails(storeTransport, markMails);
			if(storeTransport!=null)
			{
				storeTransport.disconnect();
			}
		}
		return true;
	}

	/**
	 * Handles one sync mail. A ClientId header naming another agent marks the mail failed and
	 * stops; without the header processing goes on. Each attachment whose name matches
	 * agentDataPattern is unpacked, with the agent key when the name carries agentdata_3_, and
	 * imported when the data's agent id is this agent's. The mail is marked handled only when
	 * handleReceivedData returns true, and failed for a foreign id in the data. Errors per
	 * attachment are logged and the next attachment is tried; the extracted folder is always
	 * removed. A mail with several archives can enter the mark list more than once.
	 */
	public static void receiveFromMail(MailStore storeTransport, Message m, List<MarkMailSync> markMails) throws Exception
	{
		String fromAgentId = "";
		String[] clientIds = m.getHeader("ClientId");
		if(clientIds!=null && clientIds.length > 0)
		{
			fromAgentId = clientIds[0];
		}
		// Compared ignoring case, like the subject check in checkForAgentsMail.
		if(!StringUtils.isNullOrEmpty(fromAgentId) && !ConfigManager.getCurrentConfig().getAgentId().equalsIgnoreCase(fromAgentId))
		{
			LogManager.logger.getLogSync().severe("The received Agentdata is not for this agent");

			//Build list for marking after the Mailstore Transport get closed
			MarkMailSync mm = new MarkMailSync();
			mm.markFailed = true;
			mm.markDate = new Date();
			mm.markMessage = m;
			mm.failedText = "Unknown AgentId";
			markMails.add(mm);

			return;
		}

		List<BodyPart> attachments = (List<BodyPart>) (List) storeTransport.getAttachments(m);
		for(BodyPart attachment : attachments)
		{
			if(agentDataPattern.matcher(attachment.getFileName()).matches())
			{
				AgentSyncData receivedData = null;
				try
				{
					Key agentKey = null;
					// Encrypted archives are recognised only by the 3_ tag in their file name,
					// matching the naming in buildAgentSyncData.
					if(attachment.getFileName().contains("agentdata_3_"))
					{
						agentKey = AgentManager.getInstance().getAgentKey(ConfigManager.getCurrentConfig().getAgentId());
					}
					// The attachment stream is unpacked directly; its file name only supplies the
					// base name of the XML to load.
					receivedData = parseDataArchive(
							AgentSyncHandler.getSystemConfig().getTempPath(),
							attachment.getFileName(),
							attachment.getInputStream(),
							agentKey);
					if (receivedData!=null)
					{
						LogManager.logger.getLogSync().info(new String("Handling incoming AgentData for agent: "+receivedData.agentId));
						// The data's own agent id is checked again, since the subject and header
						// checks may not match its content.
						if(ConfigManager.getCurrentConfig().getAgentId().equalsIgnoreCase(receivedData.agentId))
						{
							//Trying to handle received data only if the data is meant for this agent
							AgentSyncHandler sync = AgentSyncHandler.getNewInstance(receivedData.agentId);
							// A fresh handler instance does the import, with cryptData set from
							// the current sync mode and its own store and syncData.
							if(sync.handleReceivedData(receivedData))
							{
								//Build list for marking after the Mailstore Transport get closed
								MarkMailSync mm = new MarkMailSync();
								mm.markHandled = true;
								mm.markDate = new Date();
								mm.markMessage = m;
								markMails.add(mm);
							}
						}
						else
						{
							LogManager.logger.getLogSync().severe("The received Agentdata is not for this agent");
							//Build list for marking after the Mailstore Transport get closed
							MarkMailSync mm = new MarkMailSync();
							mm.markFailed = true;
							mm.markDate = new Date();
							mm.markMessage = m;
							mm.failedText = "Unknown AgentId";
							markMails.add(mm);
						}
					}
				} catch (Exception e) {
					// A failed attachment is not marked, so the mail stays in the store unless
					// another of its attachments succeeded.
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
					LogManager.logger.getLogSync().severe(new String("Failed to handle sync data from: "+m.getFrom()+" !!!"));
				} finally {
					try
					{
						// Cleanup failures are logged separately so they never hide the import
						// result.
						if(receivedData != null)
						{
							AgentSyncHandler.cleanUp(receivedData);
						}
						receivedData = null;
					}catch (Exception e) {
						ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
					}
				}
			}
		}
	}
	
	/**
	 * Applies the collected marks in list order; an entry carrying both flags would get both
	 * actions, though receiveFromMail sets only one.
	 */
	public static void markHandledMails(MailStore storeTransport, List<MarkMailSync> markMails) throws Exception
	{
		for(MarkMailSync mm : markMails)
		{
			if(mm.markHandled)
			{
				markAsHandled(storeTransport, mm.markMessage, mm.markDate);
			}
			if(mm.markFailed)
			{
				markAsFailed(storeTransport, mm.markMessage, mm.failedText, mm.markDate);
			}
		}
	}
	
	/**
	 * For IMAP store types with keep sync mails on, a copy whose subject is prefixed with
	 * [<handled time as dd-MM-yyyy HH:mm>] is added back to the store before the original is
	 * deleted; POP3 types just delete. A store type without a case here leaves the mail untouched.
	 */
	private static void markAsHandled(MailStore storeTransport, Message m, Date handledDate) throws Exception
	{
		switch (MailStoreTypes.get(storeTransport.getMailStoreConfig().getMailStoreType())) 
		{
			case IMAP :
			case IMAP_SSL:
			case IMAP_TLS:
			case IMAP_TLS_SSL:
				if(ConfigManager.getCurrentConfig().getSyncConfig().isKeepSyncMails())
				{
					MimeMessage mimeMsg = new MimeMessage((MimeMessage)m);
					mimeMsg.setSubject("["+(new SimpleDateFormat("dd-MM-yyyy HH:mm")).format(handledDate)+"] " + m.getSubject());
					storeTransport.addMessage(mimeMsg);
				}
				// The delete follows the add, so an add that throws leaves the original in place.
				storeTransport.deleteMessage(m);
				break;
			case O365_IMAP:
				if(ConfigManager.getCurrentConfig().getSyncConfig().isKeepSyncMails())
				{
					MimeMessage mimeMsg = new MimeMessage((MimeMessage)m);
					//For Office 365 the Thread-Topic is set to the new subject as well
					mimeMsg.setSubject("["+(new SimpleDateFormat("dd-MM-yyyy HH:mm")).format(handledDate)+"] " + m.getSubject());
					// This store type also gets its Thread-Topic header set to the new subject.
					mimeMsg.setHeader("Thread-Topic", mimeMsg.getSubject());
					storeTransport.addMessage(mimeMsg);
				}
				storeTransport.deleteMessage(m);
				break;
			case POP3:
			case POP3_SSL:
			case POP3_TLS:
			case POP3_TLS_SSL:
			case O365_POP:
				storeTransport.deleteMessage(m);
				break;
		}
	}
	
	/**
	 * Same handling as markAsHandled, with the subject prefix [Failed: <time>] [<reason>]; the
	 * reason Unknown AgentId gives [Failed: <time>] [Unknown AgentId] <original subject>.
	 */
	private static void markAsFailed(MailStore storeTransport, Message m, String faildReason, Date faildDate) throws Exception
	{
		switch (MailStoreTypes.get(storeTransport.getMailStoreConfig().getMailStoreType())) 
		{
			case IMAP :
			case IMAP_SSL:
			case IMAP_TLS:
			case IMAP_TLS_SSL:
				if(ConfigManager.getCurrentConfig().getSyncConfig().isKeepSyncMails())
				{
					MimeMessage mimeMsg = new MimeMessage((MimeMessage)m);
					mimeMsg.setSubject("[Failed: "+(new SimpleDateFormat("dd-MM-yyyy HH:mm")).format(faildDate)+"] ["+faildReason+"] " + m.getSubject());
					storeTransport.addMessage(mimeMsg);
				}
				storeTransport.deleteMessage(m);
				break;
			case O365_IMAP:
				if(ConfigManager.getCurrentConfig().getSyncConfig().isKeepSyncMails())
				{
					MimeMessage mimeMsg = new MimeMessage((MimeMessage)m);
					//For Office 365 the Thread-Topic is set to the new subject as well
					mimeMsg.setSubject("[Failed: "+(new SimpleDateFormat("dd-MM-yyyy HH:mm")).format(faildDate)+"] ["+faildReason+"] " + m.getSubject());
					mimeMsg.setHeader("Thread-Topic", mimeMsg.getSubject());
					storeTransport.addMessage(mimeMsg);
				}
				storeTransport.deleteMessage(m);
				break;
			case POP3:
			case POP3_SSL:
			case POP3_TLS:
			case POP3_TLS_SSL:
			case O365_POP:
				storeTransport.deleteMessage(m);
				break;
		}
	}

	
	/**
	 * Aligns the machine clock with the server. In HTTP and HTTPS modes it fetches /sync/getTime/
	 * and reads the serverTime header from a 200 answer; other modes and any failure leave the
	 * server time unset and change nothing. The clock is set only when the two times differ by
	 * more than five minutes in either direction. Errors are logged, never thrown.
	 */
	public void syncTime()
	{
		int httpRetry = 0;
		Date serverTime = null;
		// The agent time is taken before the request, so network delay counts into the measured
		// difference.
		Date agentTime = new Date();
		NetworkConfig netConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		switch(SyncModes.get(syncConfig.getSyncMode()))
		{
			case HTTP:
				try {
					LogManager.logger.getLogSync().info("Syncing local time with server time");
					HTTPConnection httpConn = new HTTPConnection();
					httpConn.setTimeout(syncConfig.getSyncServerTimeout());
					httpConn.setProxyServer(netConfig.getProxyServer());
					httpConn.setProxyPort(netConfig.getProxyPort());
					httpConn.setProxyUser(netConfig.getProxyUser());
					httpConn.setProxyPassword(netConfig.getProxyPassword());
					httpConn.setProxyUseDefault(netConfig.isProxyUseDefault());
					String uploadServer = syncConfig.getSyncServerURL();
					String serverURL = uploadServer + ":" + syncConfig.getSyncServerPort();
					String uploadURL = serverURL + "/sync/getTime/";

					httpConn.sendGet(
							// Time URL
							uploadURL, 
							// Login Data for Agent
							 agentId,
							 syncConfig.getSyncServerLoginName(), 
							 syncConfig.getSyncServerLoginPasswd());
					int responseCode = httpConn.getResponse();
					httpConn.close();

					switch (responseCode) {
					case 200:
						// An answer other than 200, or one without the header, leaves the server
						// time unset.
						if (!StringUtils.isNullOrEmpty(httpConn.getHeaderField("serverTime")))	{
							serverTime = new DateTimeAdapter().unmarshal(httpConn.getHeaderField("serverTime"));
						}
						break;
					}
				} 
				catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				}
				break;
			case HTTPS:
				try {
					LogManager.logger.getLogSync().info("Syncing local time with server time");
					HTTPSConnection httpsConn = new HTTPSConnection();
					
					if(syncConfig.isCheckServerCert())
					{
						X509Certificate[] certChain = new X509Certificate[1];
						certChain[0]=CertGenerator.loadRootCa("rootCa", CertGenerator.CA_PASSWORD.toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath()+"/agentCA.p12");
						httpsConn.setTrusted(certChain);
						httpsConn.setThrustAllHosts(false);
					}
					else
					{
						httpsConn.setTrusted(null);
						httpsConn.setThrustAllHosts(true);
					}
					
					httpsConn.setUseSSLTunnel(netConfig.isProxyUseSSLTunnel());
					httpsConn.setTimeout(syncConfig.getSyncServerTimeout());
					httpsConn.setProxyServer(netConfig.getProxyServer());
					httpsConn.setProxyPort(netConfig.getProxyPort());
					httpsConn.setProxyUser(netConfig.getProxyUser());
					httpsConn.setProxyPassword(netConfig.getProxyPassword());
					httpsConn.setProxyUseDefault(netConfig.isProxyUseDefault());
					String uploadServer = syncConfig.getSyncServerURL();
					String serverURL = uploadServer + ":" + syncConfig.getSyncServerPort();
					String uploadURL = serverURL + "/sync/getTime/";
					
					httpsConn.sendGet(
							// Time URL
							uploadURL,
							// Login Data for Agent
							agentId,
							syncConfig.getSyncServerLoginName(),
							syncConfig.getSyncServerLoginPasswd());
					int responseCode = httpsConn.getResponse();
					httpsConn.close();
					
					switch (responseCode) {
					case 200:
						if (!StringUtils.isNullOrEmpty(httpsConn.getHeaderField("serverTime")))	{
							serverTime = new DateTimeAdapter().unmarshal(httpsConn.getHeaderField("serverTime").toString());
						}
						break;
					}
				} 
				catch (Exception e) 
				{
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);

				}
				break;
		}
		
		// A server time of 10:07 against an agent time of 10:00 differs by 7 minutes and sets the
		// clock; 10:05 differs by 5 and leaves it, since the test is strictly greater.
		if(serverTime!=null && Math.abs(DateUtils.getMinuteDifference(serverTime, agentTime)) > 5)
		{
			try
			{
				LogManager.logger.getLogSync().info("Updateing local time");
				// A failure to set the machine date is logged and ignored.
				RuntimeUtils.getInstance().setMaschineDate(serverTime);
			} 
			catch (Exception ex) 
			{
				ErrorHandler.handleException(LogManager.logger.getLogSync(), ex, true);
			}
		}
	}
}
