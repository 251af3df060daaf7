package components.agent.sync;
import components.agent.handler.DefinitionHandler;
import components.agent.handler.StoreHandler;
import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.store.AgentStore;
import components.base.branding.Branding;
import components.base.log.LogManager;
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

public class AgentSyncHandler
{
	private IStoreHandler storeHandler = null;
	private AgentSyncData syncData;
	private String agentId;
	private boolean serverSync = false;
	private boolean cryptData = false;
	private static String requiredServerVersion = "2.1.6";

	private void buildAgentSyncData(boolean force) throws Exception
	{
		LogManager.logger.getLogSync().info(new String("Preparing Agent SyncData."));

		IAgentHandlers agentHandlers = AgentManager.getInstance().getAgentHandlerHolder(agentId);

		boolean forcedSync = force | AgentManager.getInstance().getConfigHandler(agentId).isFullSyncRequested();
		syncData = new AgentSyncData();
		syncData.forced = forcedSync;

		syncData.agentId = AgentManager.getInstance().getConfigHandler(agentId).getAgentConfig().getAgentId();
		syncData.syncId = agentHandlers.getSyncId();
		syncData.syncTimestamp = new Timestamp((new Date()).getTime());
		syncData.lastUpSync = agentHandlers.getConfigHandler().getTasksRunned().getLastSync();
		syncData.lastDownSync = agentHandlers.getConfigHandler().getTasksRunned().getLastDownSync();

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
		int[] diskSpaceStats = RuntimeUtils.getInstance().getDiskSpaceStats();
		syncData.agentDiskSpace = diskSpaceStats[0];
		syncData.agentDiskFreeSpace = diskSpaceStats[2];

		String syncextrawhere = "";
		if (!forcedSync)
		{
			if (syncData.lastUpSync != null)
				syncextrawhere = new String(String
						.format("(recordTimestamp > '%s')", (new SimpleDateFormat(
								storeHandler.getStore().getDataStore().timestampFormat))
								.format(syncData.lastUpSync)));
			else
			{
				forcedSync = true;
				syncData.forced = forcedSync;
			}
		}

		syncData.syncVersion = 2;
		if (syncData.forced)
			syncData.syncVersion = 3;

		if (!forcedSync)
			storeHandler.fillObjectChanges(syncData.changedItems, syncextrawhere, "", 0, 0);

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

		if (agentHandlers.getConfigHandler().getSyncConfig().isUltraPrivacy())
		{
			if (syncData.smtpConfig != null)
				syncData.smtpConfig = new SmtpConfig();

			if (syncData.syncConfig != null)
				syncData.syncConfig = syncData.syncConfig.getSyncClone();
		}

		String na = "/agentdata_";
		if (cryptData)
			na += "3_";

		syncData.exportPath = new String(Files.createTempDirectory(
				Paths.get(getSystemConfig().getTempPath()), "dataExport").toAbsolutePath().toString());

		syncData.dataFile = new String(syncData.exportPath + na
				+ StringUtils.FormatDateTimeLong(syncData.syncTimestamp) + ".xml");

		syncData.dataArchive = new String(Paths.get((getSystemConfig()).getTempPath()) + na
				+ StringUtils.FormatDateTimeLong(syncData.syncTimestamp) + ".scd");

		if ((forcedSync) && (syncData.syncVersion >= 3))
		{ // DB-ORDNER: Kopie der Datenbank in den Export
			PathUtils.createDirectory(syncData.exportPath + "/db");

			DatabaseConfig dbcfg = new DatabaseConfig(agentHandlers.getConfigHandler().getDatabaseConfig()
					.getStoreConfig().catalog, syncData.exportPath + "/db", agentHandlers.getConfigHandler()
							.getSystemConfig().getDdlPath(), agentHandlers.getConfigHandler()
									.getSystemConfig().getLogFilesPath());

			AgentStore dbStore = new AgentStore(dbcfg.getStoreConfig(), this.agentId);

			dbStore.openDatabase(LogManager.logger.getLogSync());
			StoreHandler.copyStore(this.storeHandler.getStore(), dbStore, syncextrawhere, false,
					LogManager.logger.getLogSync());
			dbStore.closeDatabase();
		}
		else
		{
			if (agentHandlers.getContactHandler().getClient()
					.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
				syncData.client = agentHandlers.getContactHandler().getClient();

			if (agentHandlers.getContactHandler().getCustomer()
					.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
				syncData.customer = agentHandlers.getContactHandler().getCustomer();

			if (agentHandlers.getDeviceHandler().getContract()
					.needsSync(forcedSync, syncData.changedItems, syncData.lastUpSync))
				syncData.contract = agentHandlers.getDeviceHandler().getContract();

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

			syncData.tCounterNames = agentHandlers.getDeviceHandler().getTCounterNames();

			List<Future<Boolean>> dataloaders = new ArrayList<Future<Boolean>>();

			if (syncData.syncVersion >= 2)
			{ // DEVICEDATA-ORDNER
				syncData.deviceDataPath = syncData.exportPath + "/deviceData";

				PathUtils.createDirectory(syncData.deviceDataPath);
				syncData.deviceIds = new ArrayList<String>();
			}

			ExecutorService loaderPool = Executors.newFixedThreadPool(AgentManager.getInstance()
					.getConfigHandler(agentId).getSystemConfig().getMaxLoadingThreads());

			/*
			 * FALLS selbst dieser lesende locks auch nicht wünschenswert ist, eine zwischenliste mit
			 * referenzklonen erstellen und diese erst danach clonen
			 */
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
			try
			{
				for (NetworkDevice dev : AgentManager.getInstance().getDeviceHandler(agentId)
						.getManagedDevices())
					try
					{
						if (dev.needsSync(true, syncData.changedItems, syncData.lastUpSync))
						{
							NetworkDevice cloneddev = dev.cloneForSync(forcedSync, !serverSync,
									syncData.changedItems, syncData.lastUpSync);

							if (syncData.syncVersion == 1)
								syncData.managedDevices.add(cloneddev);
							else
								syncData.deviceIds.add(cloneddev.deviceId);

							if (cloneddev.printDevice != null)
							{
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
						AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, dev, true);
						throw e;
					} // for dev
			}
			finally
			{
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
			} // finally

			AgentManager.getInstance().getDeviceHandler(agentId).getUnmanagedDevices().getReadLock();
			try
			{
				for (NetworkDevice dev : AgentManager.getInstance().getDeviceHandler(agentId)
						.getUnmanagedDevices())
					try
					{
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

			for (Future<Boolean> fb : dataloaders)
				fb.get();

			loaderPool.shutdown();
			while (!loaderPool.awaitTermination(1, TimeUnit.MINUTES))
			{
			}

			dataloaders.clear();
			dataloaders = null;
		} // if forcedSync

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

		Timestamp syncTime = null;
		if (!forcedSync)
			syncTime = syncData.lastUpSync;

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

		DefinitionHandler.validateDefinitionPath(new String(syncData.exportPath + "/devicedefs"),
				true, true, LogManager.logger.getLogSync());

		FileUtils.copyNew(
				(agentHandlers.getConfigHandler().getSystemConfig()).getTicketPath(),
				new String(syncData.exportPath + "/tickets"), syncTime, true);
		FileUtils.copyNew(
				(agentHandlers.getConfigHandler().getSystemConfig()).getMibWalkPath(),
				new String(syncData.exportPath + "/mibwalks"), syncTime, true);

		if (AgentManager.getInstance().getConfigHandler(agentId).isLogSyncRequested())
			ZipUtils.zipLogDir(syncData.exportPath + "/agentlogs.zip", agentHandlers.getConfigHandler()
					.getSystemConfig().getLogFilesPath());

		LogManager.logger.getLogSync().info(new String("Agent SyncData prepared."));

		/*
		 * transform & archive syncdata in export subdirectory
		 */
		LogManager.logger.getLogSync().info(new String("Generating Agent SyncData stream."));

		syncData.saveList(syncData.dataFile, cryptData);

		LogManager.logger.getLogSync().info(new String("Agent SyncData stream generated."));

		LogManager.logger.getLogSync().info(new String("Generating Agent SyncData Archive."));

		if (cryptData)
			ZipUtils.zipDir(syncData.dataArchive, syncData.exportPath, AgentManager.getInstance()
					.getAgentKey(agentId));
		else
			ZipUtils.zipDir(syncData.dataArchive, syncData.exportPath);

		LogManager.logger.getLogSync().info(new String("Agent SyncData Archive generated."));

		PathUtils.delete(syncData.exportPath, true);

		AgentManager.getInstance().getConfigHandler(agentId).setFullSyncRequested(false);
		AgentManager.getInstance().getConfigHandler(agentId).setPushSyncRequested(false);
		AgentManager.getInstance().getConfigHandler(agentId).setLogSyncRequested(false);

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
}
