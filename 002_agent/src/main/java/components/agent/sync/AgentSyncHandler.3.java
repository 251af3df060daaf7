package components.agent.sync;

import components.agent.handler.StoreHandler;
import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IConfigHandler;
import components.agent.interfaces.IDeviceHandler;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.configuration.SyncConfig;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.alerts.AlertFilterSet;
import components.core.device.alerts.AlertHandlingSet;
import components.core.device.list.DeviceAlertList;
import components.core.device.tickets.Ticket;
import components.core.device.tickets.TicketTypes;
import components.core.error.AgentErrorHandler;
import components.core.sync.SyncModes;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

public class AgentSyncHandler {
	private IStoreHandler storeHandler = null;
	private AgentSyncData syncData;
	private String agentId;
	private ObjectChangesList localChangedItems = null;
	
	private final static int syncVersion = 2;
	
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
				Thread.currentThread().setName(new String("Syncdata: " +
						device.deviceId));
				
				IStoreHandler tmpStoreHandler = null;
				boolean createdTmpStore = false;
				
				if (parentStore.getStore().getDataStore().supportsThreading)
					tmpStoreHandler = parentStore;
				else {
					tmpStoreHandler = StoreHandler.getNewInstance(agentId, parentStore.getStore().getIdManager());
					createdTmpStore = true;
				}
				
				tmpStoreHandler.fillAlerts(device, filter, "", 0, 0);
				tmpStoreHandler.fillPrintCounters(device, filter, "", 0, 0);
				
				for (Toner toner: device.printDevice.toners) {
					tmpStoreHandler.fillTonerLevels(device, toner, filter, "", 0, 0);
					tmpStoreHandler.fillTonerOrders(device, toner, filter, "", 0, 0);
					tmpStoreHandler.fillTonerChanges(device, toner, filter, "", 0, 0);
					tmpStoreHandler.fillTonerChangeRequests(device, toner, filter, "", 0, 0);
				}
				
				if (createdTmpStore)
					tmpStoreHandler.close();
				
				tmpStoreHandler = null;
				
				if (AgentSyncHandler.this.syncData.syncVersion >= 2) {
					deviceHandler.saveDeviceFile(this.device, new String(
							AgentSyncHandler.this.syncData.deviceDataPath + "/" + this.device.deviceId + ".xml"));
					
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
				AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e,
						this.device, true);
				
				throw e;
			}
			
			this.device = null;
			this.filter = null;
			this.deviceHandler = null;
			
			return result;
		}
	}
	
	public static AgentSyncData parseDataArchive(String path, String filename, Key key) throws Exception {
		return parseDataArchive(path, filename, new FileInputStream(filename), key);
	}
	
	public static AgentSyncData parseDataArchive(String path, String filename, InputStream is, Key key) throws Exception {
		String tmpDataPath = new String(Files.createTempDirectory(Paths.get(path),
				"agentdata").toAbsolutePath().toString());
		
		try {
			long size = 0;
			if (key == null)
				size = ZipUtils.unzipArchive(is, tmpDataPath);
			else
				size = ZipUtils.unzipArchive(is, tmpDataPath, key);
			
			size = Math.round(size / 1024);
			
			String agentFilename = new String(tmpDataPath + "/" +
					PathUtils.getFileWithoutExtension(FileUtils.getFileName(filename)) + ".xml");
			
			LogManager.logger.getLogSync().info(
					new String("Parsing (" + size + " kb) Agentdata Archive: " + agentFilename));
			
			boolean isLegacy = false;
			
			if (agentFilename.contains("agentdata_2_"))
				isLegacy = true;
			
			if (agentFilename.contains("agentdata_3_"))
				isLegacy = true;
			
			AgentSyncData agentSyncData = AgentSyncData.loadList(agentFilename, isLegacy);
			agentSyncData.dataPath = tmpDataPath;
			agentSyncData.deviceDataPath = new String(tmpDataPath + "/deviceData");
			
			return agentSyncData;
		}
		catch (Exception e) {
			try {
				PathUtils.delete(tmpDataPath, true);
			}
			catch (Exception e2) {
			}
			
			throw e;
		}
	}
	
	public static boolean sendTicket(String agentId, Ticket ticket, DeviceAlertList alerts) throws Exception {
		TicketSyncData ticketSyncData = new TicketSyncData(agentId);
		ticketSyncData.ticket = ticket;
		
		ticketSyncData.alerts = new DeviceAlertList(null);
		for (DeviceAlert alert: alerts)
			ticketSyncData.alerts.add(alert);
		
		boolean result = false;
			
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		
		switch (SyncModes.get(syncConfig.getSyncMode())) {
			case HTTPS:
				LogManager.logger.getLogSync().info(
							new String("Uploading Agent Ticket to Server."));
				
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
	
	public boolean handleReceivedData(AgentSyncData syncData) throws Exception {
		this.syncData = syncData;
		
		try {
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
			
			if ((handlers.getConfigHandler().getTasksRunned().getLastDownSync() != null) &&
					(syncData.syncTimestamp.before(handlers.getConfigHandler().getTasksRunned().getLastDownSync()))) {
				LogManager.logger.getLogSync().warning(
						new String("Skipped Syncdata processing for agent: " +
								agentId + ". Data is older then local downsync timestamp."));
				
				return true;
			}
			
			if (StringUtils.isNullOrEmpty(syncData.syncRequiredVersion)) {
				LogManager.logger.getLogSync().warning(
						new String("Skipped Syncdata processing for agent: " +
								agentId + ". Newer Server Version is required."));
				
				return false;
			}
			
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
			
			handlers.getConfigHandler().getTasksRunned().setLastSync(syncData.lastUpSync);
			handlers.getConfigHandler().getTasksRunned().save(handlers.getConfigHandler().getConfigPath(), true, true);
			
			//Set last UpSync Timestamp
			LogManager.logger.getLogSync().info(
					new String("Setting last UpSync Timestamp to: " + syncData.lastUpSync));
			
			openAgentStore();
			
			this.localChangedItems = new ObjectChangesList();
			
			//Fill ChangesList
			if (!syncData.forced) {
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
			
			importAgentConfigData(handlers);
			importAgentFilesystemData(handlers);
			
			//Reload Alert Sets and Filters
			handlers.getAlertHandler().getAlertHandlingSets().load(this.agentId);
			handlers.getAlertHandler().getAlertFilterSets().load(this.agentId);
			
			//Reload Definitions
			handlers.getDefinitionHandler().loadDefinitions();
			
			importAgentVariableData(handlers);
			
			storeHandler.getStore().changelist = null;
			
			handlers.getConfigHandler().getTasksRunned().setLastDownSync(syncData.syncTimestamp);
			handlers.getConfigHandler().getTasksRunned().save(handlers.getConfigHandler().getConfigPath(), true, true);
			
			//Set last DownSync Timestamp
			LogManager.logger.getLogSync().info(
					new String("Setting last DownSync Timestamp to: " + syncData.syncTimestamp));
			
			handlers.getConfigHandler().setFullSyncRequested(syncData.requestFullUpdate);
			
			//Receive History Days
			if (syncData.historyDays > 0) {
				if (syncData.historyDays > handlers.getConfigHandler().getSystemConfig().getHistoryDays()) {
					handlers.getConfigHandler().getSystemConfig().setHistoryDays(syncData.historyDays);
					handlers.getConfigHandler().getSystemConfig().save(handlers.getConfigHandler().getSystemConfig().getConfigPath(), true, false);
				}
			}
			
			RuntimeUtils.getInstance().flushDisk();
			
			runAgentRemoteCommands(handlers);
		}
		finally {
			closeAgentStore();
		}
		
		LogManager.logger.getLogSync().info("Agent Syncdata successfully processed");	
		
		return true;
	}
	
	public static void cleanUp(AgentSyncData data) {
		PathUtils.delete(data.dataPath, true);
	}
	
	public void cleanUp() {
		PathUtils.delete(this.syncData.dataPath, true);
	}
	
	public void runAgentRemoteCommands(IAgentHandlers handlers) {
		//Run received additional RemoteCommands
		LogManager.logger.getLogSync().info(
				new String("Running Agent remote Commands."));
		
		if (this.syncData.remoteCommands != null) {
			handlers.getCommandHandler().getRemoteCommands().addAll(this.syncData.remoteCommands);
			
			handlers.getCommandHandler().runRemoteCommands();
		}
	}
	
	public void importAgentFilesystemData(IAgentHandlers handlers) throws InterruptedException {
		LogManager.logger.getLogSync().info(
				new String("Importing Agent Filesystem data."));
		
		try {
			IConfigHandler configHandler = handlers.getConfigHandler();
			
			boolean brandingChanged = false;
			
			//Import Templates
			if ((new File(new String(this.syncData.dataPath + "/templates")).exists())) {
				FileUtils.copy(new String(this.syncData.dataPath + "/templates"),
						configHandler.getSystemConfig().getTemplatePath(), true);
			}
			
			//Import Custom Templates
			boolean customTplChanged = false;	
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
			ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
		}
		
		LogManager.logger.getLogSync().info(
				new String("Finished Import of Agent Filesystem data."));
	}
	
}
