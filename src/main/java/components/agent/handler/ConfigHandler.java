/*
 * Holds one agent's configuration objects, loads them from the agent's config directory, saves
 * them back, and applies replacement objects while the agent runs. getNewInstance builds only
 * SystemConfig and AgentConfig, so init() must run before loadConfig, saveConfig or any setter.
 * When called with skipTaskExec false, each setter records a change list through the agent's store
 * handler and compares the old object with the new one while the field still holds the old one. It
 * then swaps the reference and reconfigures or reschedules only the task groups whose settings
 * changed. The class also builds and imports zipped config and template archives, copies branding
 * files into the GUI folders, merges a data export into the store, and reads and writes IP range
 * lists through template-driven CSV or XLS renderers.
 */
package components.agent.handler;

import components.agent.backend.AgentBackendService;
import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IConfigHandler;
import components.agent.manager.AgentManager;
import components.agent.manager.ScheduleManager;
import components.agent.schedulers.DeviceTracking;
import components.agent.schedulers.NetscanJobs;
import components.agent.schedulers.NotificationQueueHandler;
import components.agent.schedulers.RegularyJobs;
import components.agent.schedulers.RegularyNotification;
import components.agent.store.AgentStore;
import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.common.backend.login.UserLogin;
import components.common.configuration.DatabaseConfig;
import components.common.objectchanges.ObjectChangesList;
import components.common.store.DataStoreConfig;
import components.common.templates.FieldReader;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.common.tplRenderer.XLSFile;
import components.core.configuration.AgentConfig;
import components.core.configuration.AmqSyncConfig;
import components.core.configuration.BackupConfig;
import components.core.configuration.ConfigVersion;
import components.core.configuration.EventConfig;
import components.core.configuration.MibConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.NotificationConfig;
import components.core.configuration.PreferredBrands;
import components.core.configuration.SmtpConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SnmpSetting;
import components.core.configuration.SyncConfig;
import components.core.configuration.SystemConfig;
import components.core.configuration.TasksRunned;
import components.core.configuration.TrackingConfig;
import components.core.configuration.UpdateConfig;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;
import components.core.device.DeviceGroup;
import components.core.device.IpRange;
import components.core.device.alerts.AlertSetFixes;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.interfaces.IContactHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanResult;
import components.core.sync.SyncModes;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Most accessors and setters are synchronized on the instance, so a setter's
 * compare-swap-reschedule sequence runs without another synchronized call on the same handler in
 * between. The load, save, export and import methods are not synchronized.
 */
public class ConfigHandler implements IConfigHandler {
	
	/**
	 * Key passed to AgentManager to look up this agent's store, device, contact, alert and
	 * notification handlers. It is taken from the getNewInstance argument, or from the loaded
	 * AgentConfig when that argument is null. loadConfig and loadConfigNoSave overwrite it with
	 * the AgentConfig id.
	 */
	private String agentId = null;

    /**
     * Only systemConfig and agentConfig exist after getNewInstance; every other config field stays
     * null until init(). Getters return these held objects themselves, so a caller that edits a
     * returned object edits this handler's state, as loadConfigExport does with the network
     * config.
     */
    private SystemConfig systemConfig;    
    private AgentConfig agentConfig;        
    private SmtpConfig smtpConfig;
    private NetworkConfig networkConfig;         
    private DatabaseConfig databaseConfig;    
    private MibConfig mibConfig;
    private SnmpConfig snmpConfig;    
    private TrackingConfig trackingConfig;        
    private NotificationConfig notificationConfig;
    private TasksRunned tasksRunned;    
    /**
     * Most setters check this field's isSyncEnabled flag to decide whether to persist a change
     * list; setSyncConfig checks the incoming object's flag instead.
     */
    private SyncConfig syncConfig; // local config settings    
    private UpdateConfig updateConfig;    
    private BackupConfig backupConfig;  
    private PreferredBrands preferredBrands;
    private EventConfig eventConfig;
        
    /**
     * Plain request flags that other components set and clear through the synchronized accessors;
     * nothing in this class acts on them.
     */
    private boolean fullSyncRequested = false;
	private boolean pushSyncRequested = false; 
	private boolean logSyncRequested = false;    
    
    /**
     * Private so that instances come only from getNewInstance, which loads the id-bearing configs
     * before returning.
     */
    private ConfigHandler() {
	}    

    /**
     * Builds a handler rooted at configBasePath and loads SystemConfig and AgentConfig from the
     * derived config path. A non-null agentId is pushed into both objects before loading. With a
     * null agentId the id read from AgentConfig becomes the handler's agentId. In both cases the
     * system id is set to AgentConfig's id after the load.
     */
    public static ConfigHandler getNewInstance(String configBasePath, String agentId) throws Exception {
    	ConfigHandler configHandler = new ConfigHandler();

    	configHandler.systemConfig = new SystemConfig(configBasePath);
    	configHandler.systemConfig.setAgentId(agentId);
    	configHandler.agentConfig = new AgentConfig();
    	
    	if (agentId != null) {    		
    		configHandler.agentId = agentId;    		
        	configHandler.systemConfig.setAgentId(agentId);
        	configHandler.agentConfig.setAgentId(agentId);    		
    	}
    	
    	String configPath = configHandler.systemConfig.getConfigPath();
		// The config directory is created first so that the two loads below run against a path
		// that exists, including on a first start.
		PathUtils.createDirectory(configPath);

		configHandler.systemConfig.load(configPath);
		configHandler.agentConfig.load(configPath, true);
		
		// Example: getNewInstance(base, null) loads AgentConfig and then uses the id stored there
		// as the lookup key for AgentManager.
		if (agentId == null) configHandler.agentId = configHandler.agentConfig.getAgentId();	
		
	    configHandler.systemConfig.setSystemId(configHandler.agentConfig.getAgentId());	    	    	    
    	
    	return configHandler;
    }
    
    /**
     * Replaces every config except system and agent with a fresh default instance; nothing is read
     * from disk here. DatabaseConfig and BackupConfig receive the systemConfig held at this
     * moment. loadDataExport calls this followed by loadConfig to rebuild all objects from newly
     * copied files.
     */
    public synchronized void init() throws Exception {
    	
    	smtpConfig = new SmtpConfig();
    	networkConfig = new NetworkConfig();
    	databaseConfig = new DatabaseConfig(systemConfig, Branding.agentSchemaName);
    	mibConfig = new MibConfig();
    	snmpConfig = new SnmpConfig();
    	trackingConfig = new TrackingConfig();
    	notificationConfig = new NotificationConfig();
    	tasksRunned = new TasksRunned();
    	syncConfig = new SyncConfig();
    	updateConfig = new UpdateConfig();
    	backupConfig = new BackupConfig(systemConfig);
    	preferredBrands = new PreferredBrands();
    	eventConfig = new EventConfig();
    }

    @Override
    public synchronized boolean isFullSyncRequested() {    
		return fullSyncRequested;    
	}

    @Override
	public synchronized void setFullSyncRequested(boolean fullSyncRequested) {
    	this.fullSyncRequested = fullSyncRequested;
	}

    @Override
	public synchronized boolean isPushSyncRequested() {
		return pushSyncRequested;
	}

    @Override
	public synchronized void setPushSyncRequested(boolean pushSyncRequested) {
		this.pushSyncRequested = pushSyncRequested;
	}

    @Override
	public synchronized boolean isLogSyncRequested() {
		return logSyncRequested;
	}

    @Override
	public synchronized void setLogSyncRequested(boolean logSyncRequested) {
		this.logSyncRequested = logSyncRequested;
	}

    public synchronized void cleanTemp() {		
		// remove temp path
		try {						
			// Recursive delete of the whole temp path; any failure is swallowed, so this cleanup
			// never throws to the caller.
			PathUtils.delete(systemConfig.getTempPath(), true);
		} catch (Exception e) {
			//ignore
		}		
	}
    
    @Override
	public synchronized String getAgentId() {
		return agentId;
	}

    
    /**
     * Changes only the lookup key; the ids inside SystemConfig and AgentConfig are left as they
     * are.
     */
    public synchronized void setAgentId(String agentId) {
		this.agentId = agentId;
	}
    
    @Override
    public synchronized NetworkConfig getNetworkConfig() {
        return networkConfig;
    }

    @Override
    public synchronized boolean setNetworkConfig(NetworkConfig config) throws Exception {    
    	// Delegates with skipTaskExec false, so change persistence, rescheduling and a possible
    	// server restart all run.
    	return setNetworkConfig(config, false);
    }
    
    @Override
    public synchronized boolean setNetworkConfig(NetworkConfig networkConfig, boolean skipTaskExec) throws Exception {		
		
		boolean changePort = false;
		if (skipTaskExec) {
			this.networkConfig = networkConfig;
			return changePort;
		}
		
		// Range ids are refreshed before the change list is built, so the list is computed from
		// the updated ranges.
		networkConfig.getIpRanges().updateRangeIds();
		
		if (syncConfig.isSyncEnabled()) {
			// The change list compares the new object against the old one, which is still in the
			// field at this point.
			ObjectChangesList changesList = networkConfig.buildChangesList(this.networkConfig, null);		
			
			AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changesList);
		}
		
	    boolean reSchedSan = false;
	    // The old hostapd flag is captured here because the field is overwritten further down,
	    // before the start/stop decision is made.
	    boolean oldHostApdEnabled = this.networkConfig.isHostapdEnabled();
		
		// Without a NetworkManager, none of these comparisons run. reSchedSan and changePort then
		// stay false, so nothing is rescheduled or restarted and the method returns false.
		if (NetworkManager.getInstance() != null) {
			if (!networkConfig.getSystemScanIntervalConfig().equals(this.networkConfig.getSystemScanIntervalConfig())) {
				reSchedSan = true;
				// The new interval is written into the static task definition now; the actual
				// rescheduling happens further down, after the swap.
				NetscanJobs.scanDevices.setTaskIntervalConfig(networkConfig.getSystemScanIntervalConfig());
			}
			if (!networkConfig.getGroupScanIntervalConfig().equals(this.networkConfig.getGroupScanIntervalConfig())) {
				reSchedSan = true;
				NetscanJobs.scanGroups.setTaskIntervalConfig(networkConfig.getGroupScanIntervalConfig());
			}				
			if (networkConfig.isAutoScan() != this.networkConfig.isAutoScan()) {
				ScheduleManager.getInstance().getNetscanJobs();
				reSchedSan = true;
			}
			// Any difference in the two enable flags or the two port numbers sets changePort;
			// several differences together still lead to a single restart.
			if (networkConfig.isSecureServerPortEnabled() != this.networkConfig.isSecureServerPortEnabled()) {
				changePort = true;
			}
			if (networkConfig.isServerPortEnabled() != this.networkConfig.isServerPortEnabled()) {
				changePort = true;
			}
			if (networkConfig.getServerPort() != this.networkConfig.getServerPort()) {
				changePort = true;
			}
			if (networkConfig.getSecureServerPort() != this.networkConfig.getSecureServerPort()) {
				changePort = true;
			}
		}		

		// Swap point. From here on this.networkConfig and the parameter are the same object.
		this.networkConfig = networkConfig;
				
		// Service side effects need both managers. Without a ScheduleManager the new config is
		// kept, but hostapd, scan scheduling and the server are left as they were.
		if (NetworkManager.getInstance() != null && ScheduleManager.getInstance() != null) {
			//start/stop hostapd if changed			
			if (oldHostApdEnabled != networkConfig.isHostapdEnabled()) {
				if (networkConfig.isHostapdEnabled()) {
					NetworkManager.getInstance().startHostService();
				} else {
					NetworkManager.getInstance().stopHostService();
				}
			}		
			
			if (reSchedSan) {
				// Netscan tasks are rescheduled only when the regular jobs group reports started;
				// otherwise only the static intervals set above are changed.
				if (ScheduleManager.getInstance().getRegularyJobs().isStarted()) {
					ScheduleManager.getInstance().getNetscanJobs().reScheduleTasks();          
			    }
			}	
			
			if (changePort) {				  
				// The desktop URL file is rebuilt from the new config before the restart is
				// queued.
				this.networkConfig.rebuildDesktopUrlFile();
				// restart the server asynchronously after a short delay
	    		Executors.newSingleThreadExecutor().submit(new Thread() {
	    		@Override
	    		public void run() {
	    			try {
	    				Thread.sleep(1000);
    					AgentBackendService.getInstance().restartServer();
    				} catch (Exception e) {
    					// ignore
    				}        					
	    		}});    			 
			}
		}

		return changePort;
	}

    @Override
    public synchronized UpdateConfig getUpdateConfig() {
        return updateConfig;
    }

    @Override
    public synchronized void setUpdateConfig(UpdateConfig updateConfig) throws Exception {     
    	setUpdateConfig(updateConfig, false);    	
    }
    
    @Override
    public synchronized void setUpdateConfig(UpdateConfig updateConfig, boolean skipTaskExec) throws Exception {		    	 	   	
    	
    	if (skipTaskExec) {
    		this.updateConfig = updateConfig;
    		return;
    	}
		
    	ObjectChangesList changesList = updateConfig.buildChangesList(this.updateConfig, null);		
		
		AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changesList);
	   	
	    boolean reSched = false;
	    
		if (this.updateConfig.isAutoUpdateEnabled() != updateConfig.isAutoUpdateEnabled()) reSched = true;		

		this.updateConfig =  updateConfig;
		
		if (reSched) {			
			if (ScheduleManager.getInstance().getRegularyJobs().isStarted()) {
        		ScheduleManager.getInstance().getRegularyJobs().reScheduleTasks();
            }
		}		
	}
    
    @Override
    public synchronized BackupConfig getBackupConfig() {
        return backupConfig;
    }

    @Override
    public synchronized void setBackupConfig(BackupConfig backupConfig) throws Exception {
    	setBackupConfig(backupConfig, false);
    }
    
    @Override
    public synchronized void setBackupConfig(BackupConfig backupConfig, boolean skipTaskExec) throws Exception {		    	 	   	
		
    	if (skipTaskExec) {
    		this.backupConfig = backupConfig;
    		return;
    	}
		
    	ObjectChangesList changesList = backupConfig.buildChangesList(this.backupConfig, null);		
		
		AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changesList);
	   	
	    boolean reSched = false;	    
			
		if (this.backupConfig.getBackupInterval() != backupConfig.getBackupInterval()) {		
			reSched = true;  		
			RegularyJobs.autoBackup.setTaskIntervalConfig(backupConfig.getAutoBackupIntervalConfig());
			RegularyJobs.autoBackup.setEnabled(backupConfig.getBackupInterval() != 0);
		}
		
		this.backupConfig = backupConfig;
		
		if (reSched) {			
			if (ScheduleManager.getInstance().getRegularyJobs().isStarted()) {
        		ScheduleManager.getInstance().getRegularyJobs().reScheduleTasks();
            }
		}		
	}
    
    @Override
    public synchronized NotificationConfig getNotificationConfig() {
        return notificationConfig;
    }

    @Override
    public synchronized void setNotificationConfig(NotificationConfig notificationConfig) throws Exception {
    	setNotificationConfig(notificationConfig, false);
    }
    
    @Override
	public synchronized void setNotificationConfig(NotificationConfig notificationConfig, boolean skipTaskExec) throws Exception {		    	 	   	
		
    	if (skipTaskExec) {
    		this.notificationConfig = notificationConfig;
    		return;
    	}
    	
    	if (syncConfig.isSyncEnabled()) {
    		ObjectChangesList changesList = notificationConfig.buildChangesList(this.notificationConfig, null);		
    		
    		AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changesList);
    	}
	   	
	    boolean reSchedNot = false;
	    boolean reSchedJobs = false;
			
		if (!AgentManager.getInstance().isServerSite()) {
					
			// Counter, supplies, contingent and order notification intervals belong to the
			// notification group. Counter clearing and contingent period belong to the jobs group,
			// which is why two separate flags are kept.
			if (!notificationConfig.getCounterNotificationIntervalConfig().equals(this.notificationConfig.getCounterNotificationIntervalConfig())) {
				reSchedNot = true;
				RegularyNotification.notifyCounter.setTaskIntervalConfig(notificationConfig.getCounterNotificationIntervalConfig());
				
			}
	
			if (!notificationConfig.getCounterClearingIntervalConfig().equals(this.notificationConfig.getCounterClearingIntervalConfig())) {
				reSchedJobs = true;			
				RegularyJobs.counterClearing.setTaskIntervalConfig(notificationConfig.getCounterClearingIntervalConfig());			
			}
			
			if (!notificationConfig.getContingentPeriodConfig().equals(this.notificationConfig.getContingentPeriodConfig())) {
				reSchedJobs = true;
				RegularyJobs.contingentClearing.setTaskIntervalConfig(notificationConfig.getContingentPeriodConfig());			
			}
			
			if (!notificationConfig.getSuppliesNotificationIntervalConfig().equals(this.notificationConfig.getSuppliesNotificationIntervalConfig())) {
				reSchedNot = true;		
				RegularyNotification.notifySuppliesLevel.setTaskIntervalConfig(notificationConfig.getSuppliesNotificationIntervalConfig());			
			}
			
			if (!notificationConfig.getContingentNotificationIntervalConfig().equals(this.notificationConfig.getContingentNotificationIntervalConfig())) {
				reSchedNot = true;		
				RegularyNotification.notifyContingent.setTaskIntervalConfig(notificationConfig.getContingentNotificationIntervalConfig());			
			}
			
			// A single supplies-order interval drives two tasks, notifyOrders and notifyChanges,
			// so both are updated together.
			if (!notificationConfig.getSuppliesOrderIntervalConfig().equals(this.notificationConfig.getSuppliesOrderIntervalConfig())) {
				reSchedNot = true;		
				RegularyNotification.notifyOrders.setTaskIntervalConfig(notificationConfig.getSuppliesOrderIntervalConfig());			
				RegularyNotification.notifyChanges.setTaskIntervalConfig(notificationConfig.getSuppliesOrderIntervalConfig());			
			}
			
			// Toggling tray level notifications enables or disables the task and also opens or
			// closes the tray level log through the LogHandler.
			if (notificationConfig.isDoTrayLevelNotification() != this.notificationConfig.isDoTrayLevelNotification()) {
				RegularyNotification.notifyTrayLevels.setEnabled(notificationConfig.isDoTrayLevelNotification());
				
				if (notificationConfig.isDoTrayLevelNotification()) {
					LogHandler.getHandler(LogManager.logger).initLogTrayLevels();
				} else {
					LogHandler.getHandler(LogManager.logger).closeLogTrayLevels();
				}
				
				reSchedNot = true;				
			}

		}
		
		this.notificationConfig = notificationConfig;

		// The two groups are rescheduled independently, and each only if it has started.
		if (!AgentManager.getInstance().isServerSite()) {
			if (reSchedNot) {
				if (ScheduleManager.getInstance().getRegularyNotification().isStarted()) {
		        	ScheduleManager.getInstance().getRegularyNotification().reScheduleTasks();
		        }
			}
			if (reSchedJobs) {			
				if (ScheduleManager.getInstance().getRegularyJobs().isStarted()) {
		    		ScheduleManager.getInstance().getRegularyJobs().reScheduleTasks();
		        }
			}					
	    }
	}

	@Override
	public synchronized TrackingConfig getTrackingConfig() {
        return trackingConfig;
    }

	@Override
    public synchronized void setTrackingConfig(TrackingConfig trackingConfig) throws Exception {
		setTrackingConfig(trackingConfig, false);
	}
	
	@Override
    public synchronized void setTrackingConfig(TrackingConfig trackingConfig, boolean skipTaskExec) throws Exception {
		if (skipTaskExec) {
			this.trackingConfig = trackingConfig;
			return;
		}
		
		if (syncConfig.isSyncEnabled()) {
			ObjectChangesList changesList = trackingConfig.buildChangesList(this.trackingConfig, null);		

			AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changesList);
		}
	   	
	    boolean reSched = false;	    
	    
	    if (NetworkManager.getInstance() != null) {	
			// Each changed interval is written into its own static DeviceTracking task: track,
			// re-track or status.
			if (!trackingConfig.getTrackIntervalConfig().equals(this.trackingConfig.getTrackIntervalConfig())) {
				reSched = true;
				DeviceTracking.trackDeviceCounterAndLevel.setTaskIntervalConfig(trackingConfig.getTrackIntervalConfig());
			}		
			if (!trackingConfig.getReTrackIntervalConfig().equals(this.trackingConfig.getReTrackIntervalConfig())) {
				reSched = true;
				DeviceTracking.reTrackDeviceCounterAndLevel.setTaskIntervalConfig(trackingConfig.getReTrackIntervalConfig());
			}		
			if (!trackingConfig.getStatusIntervalConfig().equals(this.trackingConfig.getStatusIntervalConfig())) {
				reSched = true;
				DeviceTracking.trackDeviceStatus.setTaskIntervalConfig(trackingConfig.getStatusIntervalConfig());
			}		
		}  
	    
	    // These three comparisons are taken before the swap, while this.trackingConfig still holds
	    // the old values.
	    boolean reSetColorCounter = this.trackingConfig.isTrackColorLevelCounters() != trackingConfig.isTrackColorLevelCounters();
	    boolean reSetExtCounter = this.trackingConfig.isTrackExtendedCounters() != trackingConfig.isTrackExtendedCounters();
	    boolean reConfigure = this.trackingConfig.isEnableReTrack() != trackingConfig.isEnableReTrack();

		this.trackingConfig =  trackingConfig;
		
		if (reConfigure) {
			reSched = true;
		}
		
		if (reSetColorCounter) {
			// The value handed to the device handler comes from the managed device list's own
			// flag, read after the swap, not directly from trackingConfig.
			AgentManager.getInstance().getDeviceHandler(agentId).setColorLevelCounterEnabled(AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().isFetchColorLevelCountersEnabled());
		}
		
		if (reSetExtCounter) {
        	AgentManager.getInstance().getDeviceHandler(agentId).setExtendedCounterEnabled(AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().isFetchExtendedCountersEnabled());
        	// When extended counters are switched on, T counters are loaded for both the managed
        	// and the unmanaged device lists; switching them off loads nothing.
        	if (trackingConfig.isTrackExtendedCounters()) {
	    		AgentManager.getInstance().getStoreHandler(agentId).loadTCounters(AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices());
				AgentManager.getInstance().getStoreHandler(agentId).loadTCounters(AgentManager.getInstance().getDeviceHandler(agentId).getUnmanagedDevices());
        	}
		}
		
		if (NetworkManager.getInstance() != null && ScheduleManager.getInstance() != null) {
			if (reSched) {
				if (ScheduleManager.getInstance().getDeviceTracking().isStarted()) {
					ScheduleManager.getInstance().getDeviceTracking().reScheduleTasks();
		    	}
			}
		}
		
	}

    @Override
    public synchronized SnmpConfig getSnmpConfig() {
        return snmpConfig;
    }
    
	@Override
	public synchronized SnmpConfig getSnmpConfigSafe() {
		SnmpConfig result = this.snmpConfig.clone();
		
		List<SnmpSetting> newSettings = new ArrayList<>();
		for (SnmpSetting setting : result.snmpSettings) {
			SnmpSetting newSetting = setting.clone();
			
			newSettings.add(newSetting);
			
			if (!StringUtils.isNullOrEmpty(newSetting.getPrivPassword())) {
				newSetting.setPrivPassword("############");
			}
			if (!StringUtils.isNullOrEmpty(newSetting.getAuthPassword())) {
				newSetting.setAuthPassword("############");
			}	
		}
		
		result.snmpSettings = newSettings;
		
		return result;		 
	}


	@Override
	public synchronized void setSnmpConfigSafe(SnmpConfig config) throws Exception {
		for (SnmpSetting snmpSetting : config.snmpSettings) {
			// Settings carrying no mask in either password are left untouched.
			if (!"############".equals(snmpSetting.getPrivPassword()) && !"############".equals(snmpSetting.getAuthPassword())) continue;
			
			SnmpSetting oldSetting = this.snmpConfig.getSetting(snmpSetting.getSnmpConfigId());
			if (oldSetting != null) {			
				if ("############".equals(snmpSetting.getPrivPassword())) snmpSetting.setPrivPassword(oldSetting.getPrivPassword());
				if ("############".equals(snmpSetting.getAuthPassword())) snmpSetting.setAuthPassword(oldSetting.getAuthPassword());
			}
		}
		
		setSnmpConfig(config, false);
	}
	
	public synchronized void setSnmpConfig(SnmpConfig snmpConfig) throws Exception {
    	setSnmpConfig(snmpConfig, false);
	}

    @Override
    public synchronized void setSnmpConfig(SnmpConfig snmpConfig, boolean skipTaskExec) throws Exception {
		if (skipTaskExec) {
			this.snmpConfig = snmpConfig;
			return;
		}
		
		if (syncConfig.isSyncEnabled()) {
			ObjectChangesList changesList = snmpConfig.buildChangesList(this.snmpConfig, null);		

			AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changesList);
		}
	   	
		boolean reStartTrapListner = false;
		boolean reFetchCalcBase = false;
		
		if (NetworkManager.getInstance() != null) {
			// Without a NetworkManager this stays false and the trap receiver block below is
			// skipped.
			reStartTrapListner = this.snmpConfig.isTrapReceiverEnabled();
		}

		if (this.snmpConfig.getCalcNLastChanges() != snmpConfig.getCalcNLastChanges()) {
			reFetchCalcBase = true;
		}

		this.snmpConfig =  snmpConfig;

		if (NetworkManager.getInstance() != null) {
			if (reStartTrapListner != snmpConfig.isTrapReceiverEnabled()) {
				if (snmpConfig.isTrapReceiverEnabled()) {
					try {
						NetworkManager.getInstance().startTrapReceiver();
					} catch (Exception e) {
						ErrorHandler.handleException(e);
						LogManager.logger.getLog().severe("Unable to start TrapReceiver. Receiving of status traps is disabled!");
					}
				} else {
					try {
						NetworkManager.getInstance().stopTrapReceiver();
					} catch (Exception e) {
						ErrorHandler.handleException(e);
						LogManager.logger.getLog().severe("Unable to stop TrapReceiver.");
					}
				}
			}
		}

		if (reFetchCalcBase) {
			AgentManager.getInstance().getStoreHandler(agentId).loadTonerReachCalculationBase(AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices(),snmpConfig.getCalcNLastChanges() );				
		}

	}
    
    @Override
	public synchronized EventConfig getEventConfig() {
        return eventConfig;
    }

    @Override
    public synchronized void setEventConfig(EventConfig config) throws Exception {
    	setEventConfig(config, false);
    }
    
	@Override
    public synchronized void setEventConfig(EventConfig eventConfig, boolean skipTaskExec) throws Exception {
		
		if (skipTaskExec) {
			this.eventConfig = eventConfig;
			return;
		}
    	
    	if (syncConfig.isSyncEnabled()) {
    		ObjectChangesList changesList = eventConfig.buildChangesList(this.eventConfig, null);		
    		
    		AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changesList);
    	}

		this.eventConfig = eventConfig;
		
		//nothing to do
	}
	
	/**
     * Get <code>SystemConfig</code>.
     */
	@Override
    public SystemConfig getSystemConfig() {		
        return systemConfig;
    }

    /**
     * Set <code>SystemConfig</code>.
     */
    @Override
    public synchronized void setSystemConfig(SystemConfig config) throws Exception {
    	setSystemConfig(config, false);
    }
    
    public synchronized void setSystemConfig(SystemConfig systemConfig, boolean skipTaskExec) throws Exception {
		
    	if (skipTaskExec) {
			this.systemConfig = systemConfig;
			return;
		}
    	
    	if (syncConfig.isSyncEnabled()) {
    		ObjectChangesList changesList = systemConfig.buildChangesList(this.systemConfig, null);		
    		
    		AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changesList);
    	}	

		this.systemConfig = systemConfig;
		
		//nothing to do
	}
	
    /**
     * Get <code>AgentConfig</code>.
     */
    @Override
    public synchronized AgentConfig getAgentConfig() {
        return agentConfig;
    }

    /**
     * Set <code>AgentConfig</code>.
     */
    @Override
    public synchronized void setAgentConfig(AgentConfig agentConfig) {
    	
		this.agentConfig = agentConfig;
		
		//nothing to do
	}
    
    /**
     * Get <code>SmtpConfig</code>.
     */
    @Override
    public synchronized SmtpConfig getSmtpConfig() {
        return smtpConfig;
    }

    /**
     * Set <code>SmtpConfig</code>.
     */
	@Override
    public synchronized void setSmtpConfig(SmtpConfig config) throws Exception {
    	setSmtpConfig(config, false);
    }
    
    @Override
    public synchronized void setSmtpConfig(SmtpConfig smtpConfig, boolean skipTaskExec) throws Exception {
				
    	if (skipTaskExec) {
			this.smtpConfig = smtpConfig;
			return;
		}
    	
    	if (syncConfig.isSyncEnabled()) {
    		ObjectChangesList changesList = smtpConfig.buildChangesList(this.smtpConfig, null);
    		
    		AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changesList);
    	}
		
		this.smtpConfig =  smtpConfig;
		
		//nothing to do
	}
    
    /**
     * Get <code>DatabaseConfig</code>.
     */
    @Override
    public synchronized DatabaseConfig getDatabaseConfig() {
        return databaseConfig;
    }

    /**
     * Set <code>DatabaseConfig</code>.
     */
    @Override
    public synchronized void setDatabaseConfig(DatabaseConfig config) throws Exception {
    	setDatabaseConfig(config, false);
    }
    
    public synchronized void setDatabaseConfig(DatabaseConfig databaseConfig, boolean skipTaskExec) throws Exception {
				
    	if (skipTaskExec) {
			this.databaseConfig = databaseConfig;
			return;
		}
    	
		this.databaseConfig = databaseConfig;
		
		//nothing to do
		this.databaseConfig = databaseConfig;
	}

    /**
     * Get <code>MibConfig</code>.
     */
    @Override
    public synchronized MibConfig getMibConfig() {
        return mibConfig;
    }

    /**
     * Set <code>MibConfig</code>.
     */
    @Override
    public synchronized void setMibConfig(MibConfig mibConfig) {    	
		this.mibConfig = mibConfig;
		
		//nothing to do
	}

    /**
     * Get <code>TasksRunned</code>.
     */
    @Override
    public synchronized TasksRunned getTasksRunned() {
        return tasksRunned;
    }

    /**
     * Set <code>TasksRunned</code>.
     */
    @Override
    public synchronized void setTasksRunned(TasksRunned tasksRunned) {    	
		this.tasksRunned = tasksRunned;
		
		//nothing to do
	}
    
    /**
     * Get <code>SyncConfig</code>.
     */
    @Override
    public synchronized SyncConfig getSyncConfig() {
        return syncConfig;
    }

    @Override
    public synchronized void setSyncConfig(SyncConfig config) throws Exception {
    	setSyncConfig(config, false);
    }    
    
    /**
     * Set <code>SyncConfig</code>.
     */
    @Override
    public synchronized void setSyncConfig(SyncConfig syncConfig, boolean skipTaskExec) throws Exception {
    	// Unlike the other setters, persistence is decided by the incoming object's sync flag.
    	// Turning sync on therefore records the change, while a config with sync off records
    	// nothing. The mail queue and upstream tasks are compared only when a NetworkManager
    	// exists.
    	boolean reSchedQueue = false;
    	boolean reSchedUpstream = false;
    	
    	if (skipTaskExec) {
			this.syncConfig = syncConfig;
			return;
		}
    	
    	if (syncConfig.isSyncEnabled()) {
    		ObjectChangesList changesList = syncConfig.buildChangesList(this.syncConfig, null);
    		
    		AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changesList);
    	}
    	
    	if (NetworkManager.getInstance() != null) {
			// A change in bidirectional sync or in sync mode forces the mail queue task to be
			// reconfigured even when its interval is unchanged.
			if (syncConfig.isSyncBidiEnabled() != this.syncConfig.isSyncBidiEnabled() || syncConfig.getSyncMode() != this.syncConfig.getSyncMode())
				reSchedQueue = true;
			
			if (!syncConfig.getMailQueueIntervalConfig().equals(this.syncConfig.getMailQueueIntervalConfig()) || reSchedQueue) {						
				reSchedQueue = true;
				NotificationQueueHandler.mailInQueue.setTaskIntervalConfig(syncConfig.getMailQueueIntervalConfig());
				// The mail-in queue runs only when bidirectional sync is on and the mode equals
				// SyncModes.eMail. Example: bidi true with mode eMail enables it, and switching to
				// any other mode disables it.
				NotificationQueueHandler.mailInQueue.setEnabled(syncConfig.isSyncBidiEnabled() && syncConfig.getSyncMode() == SyncModes.eMail.getValue());
			}
			
			// The upstream push task is reconfigured when either its interval or its enabled flag
			// changes.
			if (!syncConfig.getSyncIntervalConfig().equals(this.syncConfig.getSyncIntervalConfig()) || syncConfig.isSyncIntervalEnabled() != this.syncConfig.isSyncIntervalEnabled()) {
				reSchedUpstream = true;
				RegularyJobs.upstreamPush.setTaskIntervalConfig(syncConfig.getSyncIntervalConfig());
				RegularyJobs.upstreamPush.setEnabled(syncConfig.isSyncIntervalEnabled());
			}      
    	}
		
		this.syncConfig =  syncConfig;
		
		if (NetworkManager.getInstance() != null && ScheduleManager.getInstance() != null) { 		
			// The sync log is opened lazily the first time sync is enabled while no sync log
			// exists; nothing here closes it when sync is turned off.
			if (syncConfig.isSyncEnabled() && LogManager.logger.getLogSync() == null) LogManager.logger.initLogSync();
			
    		if (reSchedQueue) {
    			if (ScheduleManager.getInstance().getNotificationQueue().isStarted()) {
    				ScheduleManager.getInstance().getNotificationQueue().reScheduleTasks();
    			}
    		}
    		
    		if (reSchedUpstream) {
    			if (ScheduleManager.getInstance().getRegularyJobs().isStarted()) {
    				ScheduleManager.getInstance().getRegularyJobs().reScheduleTasks();
    			}
    		}	 		  		
		}
			
	}
    
    @Override
	public PreferredBrands getPreferredBrands() {
		return preferredBrands;
	}

    @Override
	public synchronized void setPreferredBrands(PreferredBrands preferredBrands) {
		this.preferredBrands = preferredBrands;
	}

	/**
	 * Writes every config object to the config path, so it requires init() to have run. overwrite
	 * is passed through to each save; the other boolean arguments differ per config and are passed
	 * as each save method expects.
	 */
	public void saveConfig(boolean overwrite) throws Exception {
		
		String path = systemConfig.getConfigPath();
		
		systemConfig.save(path, overwrite, false);
		agentConfig.save(path, true, overwrite, false);		
		networkConfig.save(path, overwrite, true);		
		databaseConfig.save(path, overwrite, false);
		mibConfig.save(path, overwrite, false);
		snmpConfig.save(path,  overwrite, true);		
		smtpConfig.save(path, true, overwrite);
		trackingConfig.save(path, overwrite, false);		
		notificationConfig.save(path, overwrite, true);
		tasksRunned.save(path, overwrite, true);
		syncConfig.save(path, overwrite, false);
		updateConfig.save(path, overwrite, false);	
		backupConfig.save(path, overwrite, false);
		preferredBrands.save(path, overwrite, false);
		eventConfig.save(path, overwrite, false);
	}
	
		
	
	/**
	 * Requires init(). Each config is loaded from the config path, and when load returns false the
	 * current object is saved so that the file then exists. Four configs (tasksRunned, network,
	 * snmp, notification) fall back on an exception: the error is handled, loadBak is tried, and a
	 * successful backup load is written back to the main file. Any other exception is handled and
	 * rethrown as LoggedException.
	 */
	public void loadConfig() throws Exception {
		
		try {
			String path = systemConfig.getConfigPath();	
				
			PathUtils.createDirectory(path);
			
			// System and agent config come first because the agent id they supply is needed for
			// tasksRunned below.
			if (!systemConfig.load(path)) systemConfig.save(path, true, false);
			if (!agentConfig.load(path, true)) agentConfig.save(path, true, true, false);
			
			// Overrides whatever agentId the handler had, so the lookup key always matches the
			// loaded AgentConfig after this call.
			agentId = agentConfig.getAgentId();
			
			systemConfig.setSystemId(agentId);
			
			try {
				if (!tasksRunned.load(path)) tasksRunned.save(path, true, false);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				
				try {
					// If the backup also fails, the error is ignored and the object keeps the
					// defaults created in init().
					if (tasksRunned.loadBak(path)) tasksRunned.save(path, true, false);
				} catch (Exception e2) {
					//ignore					
				}					
			}
			
			tasksRunned.setAgentId(agentConfig.getAgentId());
			
			try  {			
				if (!networkConfig.load(path)) networkConfig.save(path, true, false);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				
				try {					
					if (networkConfig.loadBak(path)) networkConfig.save(path, true, false);
				} catch (Exception e2) {
					//ignore
				}
			}
			if (!databaseConfig.load(path)) databaseConfig.save(path, true, false);
			if (!mibConfig.load(path)) mibConfig.save(path, true, false);
			try {
				if (!snmpConfig.load(path)) snmpConfig.save(path, true, false);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				
				try {
					if (snmpConfig.loadBak(path)) snmpConfig.save(path, true, false);
				} catch (Exception e2) {
					//ignore					
				}
			}
			if (!smtpConfig.load(path, true)) smtpConfig.save(path, true, true);		
			if (!trackingConfig.load(path)) trackingConfig.save(path, true, false);
			try {
				if (!notificationConfig.load(path)) notificationConfig.save(path, true, false);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				
				try {
					if (notificationConfig.loadBak(path)) notificationConfig.save(path, true, false);
				} catch (Exception e2) {
					//ignore
				}
			}

			// updateConfig() returning true causes the adjusted notification config to be written
			// back immediately.
			if (notificationConfig.updateConfig()) notificationConfig.save(path, true, true);
			
			if (!syncConfig.load(path)) syncConfig.save(path, true, false);
			if (!updateConfig.load(path)) updateConfig.save(path, true, false);
			if (!backupConfig.load(path)) backupConfig.save(path, true, false);
			if (!preferredBrands.load(path)) preferredBrands.save(path, true, false);
			if (!eventConfig.load(path)) eventConfig.save(path, true, false);
			
			// Store configs are rebuilt against the server schema name, and the database config is
			// saved only when buildStoreConfigs reports a change.
			if (databaseConfig.buildStoreConfigs(systemConfig, Branding.serverSchemaName)) {	
				databaseConfig.save(path, true, false);
			}			
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);			
			throw new LoggedException(e);
		}
	}	
	
	/**
	 * Same load order as loadConfig, but nothing is ever written and plain load results are
	 * ignored. Fallbacks differ: a tasksRunned failure only logs a warning when the backup also
	 * fails. Network, snmp and notification rethrow the original exception if loadBak fails, and
	 * it ends up wrapped in LoggedException. There is no buildStoreConfigs step.
	 */
	public void loadConfigNoSave() throws Exception {
		try {
			String path = systemConfig.getConfigPath();
			
			PathUtils.createDirectory(path);
			
			systemConfig.load(path);			
			agentConfig.load(path, true);
			
			agentId = agentConfig.getAgentId();
			
			systemConfig.setSystemId(agentId);
			
			try {
				tasksRunned.load(path);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				
				if (!tasksRunned.loadBak(path)) LogManager.logger.getLog().warning("Failed to load tasksRunned.xml for agent: " + agentId + " continuing without.");
			}
			
			try {
				networkConfig.load(path);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				
				if (!networkConfig.loadBak(path)) throw e;
			}
			
			databaseConfig.load(path);
			mibConfig.load(path);
			try {
				snmpConfig.load(path);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				
				if (!snmpConfig.loadBak(path)) throw e;
			}
			smtpConfig.load(path, true);	
			trackingConfig.load(path);
			try {
				notificationConfig.load(path);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				
				if (!notificationConfig.loadBak(path)) throw e;
			}

			// The result of updateConfig() is discarded here, so any adjustment stays in memory
			// only.
			notificationConfig.updateConfig();
			syncConfig.load(path);
			updateConfig.load(path);
			backupConfig.load(path);
			preferredBrands.load(path);
			eventConfig.load(path);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);			
			throw new LoggedException(e);
		}
	}
	
	@Override
	public String getConfigPath() {
		return systemConfig.getConfigPath();
	}

	@Override
	public String createConfigExport(String exportPath, String exportFileName, boolean exportSnmp, boolean exportTracking, boolean exportNotification, boolean exportSync, boolean exportUpdate, boolean exportRecipients, boolean exportCustomTpl, boolean exportAlertSets, boolean exportAlertFilter, boolean exportBackup, boolean exportSMTP, boolean exportContactData, boolean exportPrefBrands, boolean exportNetworkConfig, boolean exportEvents) throws Exception {
		String archivePath;
		IContactHandler contactHandler = AgentManager.getInstance().getContactHandler(agentId);		
		// A name is validated only when one is given; the generated default name needs no check.
		if (!StringUtils.isNullOrEmpty(exportFileName)) checkInsideFolder(exportPath, exportFileName);
		// The temp directory is created inside exportPath, so the staging files and the archive
		// end up under the same base directory.
		String tempPath = Files.createTempDirectory(Paths.get(exportPath), "cfgExport").toAbsolutePath().toString();
		
		if (StringUtils.isNullOrEmpty(exportFileName)) archivePath = exportPath + "/"+Branding.agentShortName+"_" + StringUtils.FormatDateTimeShort(new Date()) + ".scp";
		else archivePath = exportPath + "/" + exportFileName;

		
		//add config version		
		(new ConfigVersion()).save(tempPath, false, false);
		
		//add client data
		contactHandler.getClient().save(tempPath);
		
		// Customer contact data is optional, while the client record saved just above is always
		// exported.
		if (exportContactData) contactHandler.getCustomer().save(tempPath);
			//add snmp config
		if (exportSnmp) snmpConfig.save(tempPath, false, false);
			
			//add smtp conifg
		if (exportSMTP) smtpConfig.save(tempPath, true, false);
			
			//add tracking config
		if (exportTracking) trackingConfig.save(tempPath, false, false);
			
			//add notification config
		if (exportNotification) notificationConfig.save(tempPath, false, false);				

			//add sync config
		if (exportSync) syncConfig.save(tempPath, false, false);
			
			//add update config
		if (exportUpdate) updateConfig.save(tempPath, false, false);
			//network config		
		if (exportNetworkConfig) networkConfig.save(tempPath, false, false);	
			
		if (exportPrefBrands) preferredBrands.save(tempPath, false, false);
		
		if (exportEvents) eventConfig.save(tempPath, false, false);
		
		if (exportBackup) {	
			// A backup path starting with "file:" in any case, for example "FILE:/backups", is
			// cleared only for this save and put back right after, so the held config keeps its
			// value.
			String uncOld = backupConfig.getBackupUncPath();
			
			// local file paths are not exported
			if (uncOld != null && uncOld.toLowerCase().startsWith("file:")) {
				backupConfig.setBackupUncPath(null);
			}
			
			backupConfig.save(tempPath, false, false);			
			
			backupConfig.setBackupUncPath(uncOld);
		}
			
		
			// recipients and recipientgroups
		if (exportRecipients) { 
			contactHandler.getRecipients().save(tempPath);
			contactHandler.getRecipientGroups().save(tempPath);
		}		
		
			//custom tpls
		if (exportCustomTpl) FileUtils.copy(systemConfig.getCustomTplPath(),  tempPath+"/customtpls", false);
		
		// alert sets
		if (exportAlertSets) FileUtils.copy(systemConfig.getAlertSetsPath(), tempPath+"/alertsets", false);

		//alert filters
		if (exportAlertFilter) FileUtils.copy(systemConfig.getAlertFilterPath(), tempPath+"/alertfilters", false);
		
		// zip everything
		ZipUtils.zipDir(archivePath, tempPath);
		
		// remove temp path
		PathUtils.delete(tempPath, true);
		
		return archivePath;
	}
	
	/**
	 * Thin variant of createConfigExport with a smaller set of optional parts. It always writes
	 * ConfigVersion, client data, an AmqSyncConfig and preferred brands. A null or empty file name
	 * gives exportPath/ThinAgent_<formatted date>.scp.
	 */
	public String createThinConfigExport(String exportPath, String exportFileName, boolean exportSnmp, boolean exportTracking, boolean exportUpdate, boolean exportNetworkConfig, boolean exportBackup) throws Exception {
		String archivePath;
		IContactHandler contactHandler = AgentManager.getInstance().getContactHandler(agentId);				
		if (!StringUtils.isNullOrEmpty(exportFileName)) checkInsideFolder(exportPath, exportFileName);
		String tempPath = Files.createTempDirectory(Paths.get(exportPath), "cfgExport").toAbsolutePath().toString();
				
		if (StringUtils.isNullOrEmpty(exportFileName)) {
			archivePath = exportPath + "/ThinAgent_" + StringUtils.FormatDateTimeShort(new Date()) + ".scp";
		} else {
			archivePath = exportPath + "/" + exportFileName;
		}

		
		//add config version		
		(new ConfigVersion()).save(tempPath, false, false);
		
		//add client data
		contactHandler.getClient().save(tempPath);
		
			//add snmp config
		if (exportSnmp) snmpConfig.save(tempPath, false, false);
			
			//add tracking config
		if (exportTracking) trackingConfig.save(tempPath, false, false);	
		
			//add amq sync config
			AmqSyncConfig amqSyncConfig = new AmqSyncConfig();
			// The AmqSyncConfig is built fresh for each export, with the client's contact number
			// as dealer number and this agent's id as master agent id.
			amqSyncConfig.setDealerNo(contactHandler.getClient().contactNo);
			amqSyncConfig.setMasterAgentId(agentId);		
			amqSyncConfig.save(tempPath, false, false);
			
			//add update config
		if (exportUpdate) updateConfig.save(tempPath, false, false);
			//network config			
		if (exportNetworkConfig) networkConfig.save(tempPath, false, false);
			
		preferredBrands.save(tempPath, false, false);
		
		if (exportBackup) {
			String uncOld = backupConfig.getBackupUncPath();
			
			// local file paths are not exported
			if (uncOld != null && uncOld.toLowerCase().startsWith("file:")) {
				backupConfig.setBackupUncPath(null);
			}
			
			backupConfig.save(tempPath, false, false);	
			
			backupConfig.setBackupUncPath(uncOld);
		}					
			
		// zip everything
		ZipUtils.zipDir(archivePath, tempPath);
		
		// remove temp path
		PathUtils.delete(tempPath, true);
		
		return archivePath;
	}

	@Override
	public void loadBrandingSet(String brandingPath, String archivePath) throws Exception {
		String agentPath = systemConfig.getBrandingPath();		
		
		PathUtils.createDirectory(agentPath);
		
		ZipUtils.unzipArchive(archivePath, agentPath, false);
		
		// The short name is read before reloadBranding, because the renaming below replaces this
		// old value with the newly loaded one.
		String oldShortName = Branding.agentShortName;
		
		// Each copy happens only when its source exists; the symlink itself is checked because
		// links are not followed.
		if (Files.exists(Paths.get(agentPath+"/brand.nfo", ""), LinkOption.NOFOLLOW_LINKS)) FileUtils.copy(agentPath+"/brand.nfo", "lib/brand.nfo", false);
		if (Files.exists(Paths.get(agentPath+"/brand.js", ""), LinkOption.NOFOLLOW_LINKS)) {
			// The same brand.js goes to both the desktop and the login resource folders.
			FileUtils.copy(agentPath+"/brand.js", "gui/desktop/resources/brand.js", false);
			FileUtils.copy(agentPath+"/brand.js", "gui/login/resources/brand.js", false);
		}
		if (Files.exists(Paths.get(agentPath+"/agent/desktop/images", ""), LinkOption.NOFOLLOW_LINKS)) FileUtils.copy(agentPath+"/agent/desktop/images", "gui/desktop/resources/images", false);
		if (Files.exists(Paths.get(agentPath+"/agent/desktop/locale", ""), LinkOption.NOFOLLOW_LINKS)) FileUtils.copy(agentPath+"/agent/desktop/locale", "gui/desktop/resources/locale", false);
		if (Files.exists(Paths.get(agentPath+"/agent/login/images", ""), LinkOption.NOFOLLOW_LINKS)) FileUtils.copy(agentPath+"/agent/login/images", "gui/login/resources/images", false);
		if (Files.exists(Paths.get(agentPath+"/agent/login/locale", ""), LinkOption.NOFOLLOW_LINKS)) FileUtils.copy(agentPath+"/agent/login/locale", "gui/login/resources/locale", false);
		if (Files.exists(Paths.get(agentPath+"/agent/login/css", ""), LinkOption.NOFOLLOW_LINKS)) FileUtils.copy(agentPath+"/agent/login/css", "gui/login/resources/css", false);
				
		Branding.reloadBranding();
		
		//change short name of snmp settings and smtp sender and sync mail subject if got replaced
		for (SnmpSetting setting : snmpConfig.snmpSettings) {			
			// Example: old short name "Abc", new "Xyz" turns a setting named "Abc default" into
			// "Xyz default"; names without "Abc" stay as they are.
			if (setting.getConfigName().contains(oldShortName)) {
				setting.setConfigName(setting.getConfigName().replace(oldShortName, Branding.agentShortName));				
			}
		}
		
		if (smtpConfig.getSenderAddress().contains(oldShortName)) smtpConfig.setSenderAddress(smtpConfig.getSenderAddress().replace(oldShortName, Branding.agentShortName));
		if (syncConfig.getSyncMailSubject().contains(oldShortName)) syncConfig.setSyncMailSubject(syncConfig.getSyncMailSubject().replace(oldShortName, Branding.agentShortName));
		
		String path = systemConfig.getConfigPath();
		
		// The changed configs are saved to the config path so that the new names survive a
		// restart.
		snmpConfig.save(path, true, true);
		notificationConfig.save(path, true, false);
		smtpConfig.save(path, true, true);
		syncConfig.save(path, true, false);
		
		PathUtils.delete(archivePath, false);
	}
	
	@Override
	public void restoreBrandingSet() throws Exception {
		String agentPath = systemConfig.getBrandingPath();
		
		if (!FileUtils.exists(agentPath+"/brand.nfo")) return;
		
		if (Files.exists(Paths.get(agentPath+"/brand.nfo", ""), LinkOption.NOFOLLOW_LINKS)) FileUtils.copy(agentPath+"/brand.nfo", "lib/brand.nfo", true);
		if (Files.exists(Paths.get(agentPath+"/brand.js", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(agentPath+"/brand.js", "gui/desktop/resources/brand.js", true);
			FileUtils.copy(agentPath+"/brand.js", "gui/login/resources/brand.js", true);
		}
		if (Files.exists(Paths.get(agentPath+"/agent/desktop/images", ""), LinkOption.NOFOLLOW_LINKS)) FileUtils.copy(agentPath+"/agent/desktop/images", "gui/desktop/resources/images", true);
		if (Files.exists(Paths.get(agentPath+"/agent/desktop/locale", ""), LinkOption.NOFOLLOW_LINKS)) FileUtils.copy(agentPath+"/agent/desktop/locale", "gui/desktop/resources/locale", true);
		if (Files.exists(Paths.get(agentPath+"/agent/login/images", ""), LinkOption.NOFOLLOW_LINKS)) FileUtils.copy(agentPath+"/agent/login/images", "gui/login/resources/images", true);
		if (Files.exists(Paths.get(agentPath+"/agent/login/locale", ""), LinkOption.NOFOLLOW_LINKS)) FileUtils.copy(agentPath+"/agent/login/locale", "gui/login/resources/locale", true);
		if (Files.exists(Paths.get(agentPath+"/agent/login/css", ""), LinkOption.NOFOLLOW_LINKS)) FileUtils.copy(agentPath+"/agent/login/css", "gui/login/resources/css", true);
								
		Branding.reloadBranding();
	}
	
	@Override
	public void loadTemplates(String workspacepath, String archivePath) throws Exception {
		String uuidDir = "";
		
		try {
			LogManager.logger.getLog().info("Start loading templates for agent: " + agentId + " ...");
			
			//create archive dir
			uuidDir = Files.createTempDirectory(Paths.get(workspacepath), "templateExport").toAbsolutePath().toString();
			
			//extract
			ZipUtils.unzipArchive(archivePath, uuidDir, true);				
			
			// An archive without customtpls is rejected before any existing template is touched.
			if (!Files.exists(Paths.get(uuidDir+"/customtpls", ""), LinkOption.NOFOLLOW_LINKS)) throw new Exception("Path /customtpls not found in template archive.");
			
			// copy custom templates
			copyTemplates(uuidDir+"/customtpls", systemConfig.getCustomTplPath(), false, true);
									
			restoreCustomTpls(systemConfig.getCustomTplPath());
						
			LogManager.logger.getLog().info("Finished loading templates for agent: " + agentId + "...");
		} finally {
			// remove temp path
			PathUtils.delete(archivePath, false);
			PathUtils.delete(uuidDir, true);
		}
	}	
	
	/**
	 * Same as loadTemplates but reads from an already extracted folder, and leaves that folder in
	 * place afterwards.
	 */
	public void loadExtractedTemplates(String templatePath) throws Exception {
		LogManager.logger.getLog().info("Start loading templates for agent: " + agentId + " ...");
		
		String canonicalTemplatePath = new File(templatePath).getAbsolutePath().toString();
		
		if (!Files.exists(Paths.get(canonicalTemplatePath+"/customtpls", ""), LinkOption.NOFOLLOW_LINKS)) throw new Exception("Path /customtpls not found in template archive.");
		
		// copy custom templates
		copyTemplates(canonicalTemplatePath+"/customtpls", systemConfig.getCustomTplPath(), false, true);
								
		restoreCustomTpls(systemConfig.getCustomTplPath());			
					
		LogManager.logger.getLog().info("Finished loading templates for agent: " + agentId + "...");
	}
	
	@Override
	public void exportTemplates(String workspacePath, String archiveName) throws Exception {
		String uuidDir = "";
		
		try {
			LogManager.logger.getLog().info("Start exporting templates for agent: " + agentId + " ...");
			
			checkInsideFolder(workspacePath, archiveName);
			
			//create archive dir
			uuidDir = Files.createTempDirectory(Paths.get(workspacePath), "templateExport").toAbsolutePath().toString();
			
			// copy templates
			if (Files.exists(Paths.get(systemConfig.getTemplatePath(), ""), LinkOption.NOFOLLOW_LINKS)) copyTemplates(systemConfig.getTemplatePath(), uuidDir+"/templates", true, false);
			// copy custom templates
			if (Files.exists(Paths.get(systemConfig.getCustomTplPath(), ""), LinkOption.NOFOLLOW_LINKS)) copyTemplates(systemConfig.getCustomTplPath(), uuidDir+"/customtpls", true, false);
			
			// archive templates and customize templates
			ZipUtils.zipDir(Paths.get(workspacePath, archiveName).toString(), uuidDir, true);
			
			LogManager.logger.getLog().info("Finished exporting templates for agent: " + agentId + " ...");
			
		} finally {
			// remove temp path
			PathUtils.delete(uuidDir, true);
		}
	}
	
	private static void checkInsideFolder(String basePath, String fileName) throws IOException {
		// Both paths are made absolute and normalized before comparison. Example: with base /exp,
		// "a.scp" resolves to /exp/a.scp and passes, "../a.scp" resolves to / and fails, and "."
		// resolves to /exp itself and fails. An absolute name such as /tmp/a resolves to itself
		// and fails as well.
		java.nio.file.Path base = Paths.get(basePath).toAbsolutePath().normalize();
		java.nio.file.Path target = base.resolve(fileName).normalize();
		if (!target.startsWith(base) || target.equals(base)) {
			throw new IOException("Invalid export file name: " + fileName);
		}
	}
	
	/**
	 * Recursively copies directories and files whose extension, as returned by
	 * PathUtils.getFileExtension, is xml, xls or html. Each destination path is built by replacing
	 * the source root's absolute path with the destination root's absolute path. Example: src
	 * /a/customtpls/x/r.xml with dest /b/tpl becomes /b/tpl/x/r.xml.
	 */
	private void copyTemplates(String src, String dest, boolean overwrite, boolean mergeDest) throws IOException {
		File srcDir = new File(src);
		File destDir = new File(dest);
		
		if (!Files.exists(Paths.get(dest, ""), LinkOption.NOFOLLOW_LINKS)) {
			PathUtils.createDirectory(dest);
		} else {
			// Cleaning happens only when the destination already exists and mergeDest is set; a
			// newly created folder needs none.
			if (mergeDest) cleanTemplates(dest);
		}
		
		
		for (File srcChild : srcDir.listFiles(new FileFilter() {					
			@Override
			public boolean accept(File file) {
				if (file.isDirectory()) return true;					
				if (file.isFile() && PathUtils.getFileExtension(file).equals("xml")) return true;
				if (file.isFile() && PathUtils.getFileExtension(file).equals("xls")) return true;
				if (file.isFile() && PathUtils.getFileExtension(file).equals("html")) return true;				
				return false;				
			}
		})) {
			if (srcChild.isFile()) FileUtils.copy(srcChild.getAbsolutePath(), srcChild.getAbsolutePath().replace(srcDir.getAbsolutePath(), destDir.getAbsolutePath()) , overwrite );
			// The recursive call passes overwrite and mergeDest unchanged, so every existing
			// subfolder is cleaned in the same way.
			if (srcChild.isDirectory()) copyTemplates(srcChild.getAbsolutePath(), srcChild.getAbsolutePath().replace(srcDir.getAbsolutePath(), destDir.getAbsolutePath()), overwrite, mergeDest);						
		}		
	}		
	
	/**
	 * Deletes only xml, xls and html files directly inside src; subfolders and their contents are
	 * left alone.
	 */
	private void cleanTemplates(String src) throws IOException {
		File srcDir = new File(src);
		
		for (File srcChild : srcDir.listFiles(new FileFilter() {					
			@Override
			public boolean accept(File file) {
				if (file.isFile() && PathUtils.getFileExtension(file).equals("xml")) return true;
				if (file.isFile() && PathUtils.getFileExtension(file).equals("xls")) return true;
				if (file.isFile() && PathUtils.getFileExtension(file).equals("html")) return true;				
				return false;				
			}
		})) {
			if (srcChild.isFile()) FileUtils.delete(srcChild);			
		}		
	}
	
	@Override
	public void restoreCustomTpls() throws IOException {
		// A null src makes the one-argument version fall back to the custom template path.
		restoreCustomTpls(null);
	}
	
	/**
	 * Copies custom templates into the active template path, overwriting existing files, and
	 * recurses into subfolders. It returns with a warning, copying nothing, when the active
	 * template path does not exist.
	 */
	public void restoreCustomTpls(String src) throws IOException {
		if (!(new File(systemConfig.getTemplatePath())).exists()) {
			LogManager.logger.getLog().warning("Template Path does not exist. Skipping Template restore for agent: " + agentId + " ...");
			return;
		}
		
		if (StringUtils.isNullOrEmpty(src)) src = systemConfig.getCustomTplPath();
		
		File srcDir = new File(src);		
		
		for (File srcChild : srcDir.listFiles(new FileFilter() {					
			@Override
			public boolean accept(File file) {
				if (file.isDirectory()) return true;					
				if (file.isFile() && PathUtils.getFileExtension(file).equals("xml")) return true;
				if (file.isFile() && PathUtils.getFileExtension(file).equals("xls")) return true;
				if (file.isFile() && PathUtils.getFileExtension(file).equals("html")) return true;				
				return false;				
			}
		})) {
			// The target is found by replacing the custom template path string inside the child's
			// absolute path. If that string does not appear there, the path is unchanged and the
			// file is copied onto itself.
			if (srcChild.isFile()) FileUtils.copy(srcChild.getAbsolutePath(), srcChild.getAbsolutePath().replace(systemConfig.getCustomTplPath(), systemConfig.getTemplatePath()), true);
			if (srcChild.isDirectory()) restoreCustomTpls(srcChild.getAbsolutePath());						
		}		
	}
	
	/**
	 * Unzips the archive into a temp directory under workspacePath, checks its ConfigVersion, and
	 * imports each selected part. A part is saved into the config path only when its file loads
	 * successfully, and most parts are then applied through their setter with full change
	 * handling. Returns a warning text, or an empty string when the archive version is current.
	 */
	public String loadConfigExport(String workspacePath, String archivePath, boolean loadClients, boolean loadSnmp, boolean loadTracking, boolean loadNotification, boolean loadSync, boolean loadUpdate, boolean loadRecipients, boolean loadRecipientGroups, boolean loadCustomTpls, boolean loadAlertSets, boolean loadAlertFilters, boolean loadBackup, boolean loadSmtp, boolean loadContactData, boolean loadPrefBrands, boolean loadNetworkConfig, boolean loadEvents) throws Exception {
		LogManager.logger.getLog().info("Start loading config export for agent: " + agentId + " ...");
		
		String warningMessage = "";
		IContactHandler contactHandler = AgentManager.getInstance().getContactHandler(agentId);		
		String uuidDir = Files.createTempDirectory(Paths.get(workspacePath), "cfgExport").toAbsolutePath().toString();		
		
		ZipUtils.unzipArchive(archivePath, uuidDir, false);

		// load config Version
		ConfigVersion version = (new ConfigVersion());
		// A missing version file or a version below 1 aborts the import. Example: archive version
		// 1 with actualVersion 3 continues, but returns the old-version warning.
		if (!version.load(uuidDir)) throw new Exception(ThreadLocalizer.getRestLocalizer().incompatibleConfigSetVersion);
		if (version.getVersion() < 1) throw new Exception(ThreadLocalizer.getRestLocalizer().incompatibleConfigSetVersion);
		if (version.getVersion() < version.actualVersion()) warningMessage = ThreadLocalizer.getRestLocalizer().oldConfigSetVersion;		
		
		if (loadClients) {
			Client clientInstance =new Client();
			if (clientInstance.load(uuidDir)) {
				// A client whose contactId is "1" gets the fixed replacement id, and so do its
				// logins whose contactId or userId is "1"; other ids are imported unchanged.
				if (clientInstance.contactId.equals("1")) {
					clientInstance.contactId = "11111111111111111111111111111111";
					
					for (UserLogin login : clientInstance.logins) {
						if (login.contactId.equals("1")) login.contactId = "11111111111111111111111111111111";
						if (login.userId.equals("1")) login.userId = "11111111111111111111111111111111";
					}
				}
				contactHandler.importClient(clientInstance);
			}
		}
		
		if (loadContactData) {
			Customer loadCustomer = new Customer();
			
			if (loadCustomer.load(uuidDir)) contactHandler.importUserLogins(loadCustomer.logins);
		}
		
		// load snmp config
		if (loadSnmp) {
			// SNMP is loaded straight into the held object and saved, without going through
			// setSnmpConfig. The trap receiver is therefore not restarted and no change list is
			// recorded.
			if (snmpConfig.load(uuidDir)) snmpConfig.save(systemConfig.getConfigPath(), true, true);		
		}
		
		// load smtp config
		try {
			if (loadSmtp) {
				if (smtpConfig.load(uuidDir, true)) smtpConfig.save(systemConfig.getConfigPath(), true, true);
			}
		} catch (Exception e) {
			// An exception from the first SMTP load triggers a second load of the same files with
			// false as the second argument.
			if (smtpConfig.load(uuidDir, false)) smtpConfig.save(systemConfig.getConfigPath(), true, true);
		}
		
		// load tracking config
		if (loadTracking) {
			// Each of these parts is loaded into a fresh object and passed to its setter. The
			// setter compares it with the held one, so only settings that really changed trigger
			// rescheduling.
			TrackingConfig partialTrackingConfig = new TrackingConfig();
			if (partialTrackingConfig.load(uuidDir)) {
				partialTrackingConfig.save(systemConfig.getConfigPath(), true, false);
				setTrackingConfig(partialTrackingConfig);
			}
		}
		
		// load notification config
		if (loadNotification) {
			NotificationConfig partialNotificationConfig = new NotificationConfig();
			if (partialNotificationConfig.load(uuidDir)) {
				partialNotificationConfig.save(systemConfig.getConfigPath(), true, false);
				setNotificationConfig(partialNotificationConfig);
			}
		}
		
		// load event config
		if (loadEvents) {
			EventConfig partialEventConfig = new EventConfig();
			if (partialEventConfig.load(uuidDir)) {
				partialEventConfig.save(systemConfig.getConfigPath(), true, false);
				setEventConfig(partialEventConfig);
			}
		}
		
		// load sync config
		if (loadSync) {
			SyncConfig partialSyncConfig = new SyncConfig();
			if (partialSyncConfig.load(uuidDir)) {
				partialSyncConfig.save(systemConfig.getConfigPath(), true, false);
				setSyncConfig(partialSyncConfig);
			}
		}
		
		// load preferred brands
		if (loadPrefBrands) {
			PreferredBrands partialPreferredBrands = new PreferredBrands();
			if (partialPreferredBrands.load(uuidDir)) {
				partialPreferredBrands.save(systemConfig.getConfigPath(), true, false);
				setPreferredBrands(partialPreferredBrands);
			}
		}
		
		// load update config
		if (loadUpdate) {
			UpdateConfig partialNotificationConfig = new UpdateConfig();
			if (partialNotificationConfig.load(uuidDir)) {
				partialNotificationConfig.save(systemConfig.getConfigPath(), true, false);
				setUpdateConfig(partialNotificationConfig);
			}
		}
		
		//load network config
		if (loadNetworkConfig) {
			NetworkConfig partialNetworkConfig = new NetworkConfig();
			if (partialNetworkConfig.load(uuidDir)) {
				// Network settings are merged rather than replaced: only include-group-ranges,
				// notify-new-devices, the system scan interval, auto-scan and
				// auto-scan-local-agent are copied into the held config. Ports and IP ranges are
				// kept. No change list is persisted, and unlike setNetworkConfig there is no
				// NetworkManager check.
				NetworkConfig orgNetworkConfig = getNetworkConfig();
				orgNetworkConfig.setIncludeGroupRanges(partialNetworkConfig.isIncludeGroupRanges());
				orgNetworkConfig.setNotifyNewDevices(partialNetworkConfig.isNotifyNewDevices());
				// schedule scan task if changed
			    boolean reSchedSan = false;
				if (!partialNetworkConfig.getSystemScanIntervalConfig().equals(orgNetworkConfig.getSystemScanIntervalConfig())) {
					reSchedSan = true;
					NetscanJobs.scanDevices.setTaskIntervalConfig(partialNetworkConfig.getSystemScanIntervalConfig());
				}
				if (partialNetworkConfig.isAutoScan() != orgNetworkConfig.isAutoScan()) {
					ScheduleManager.getInstance().getNetscanJobs();
					reSchedSan = true;
				}
				
				orgNetworkConfig.setSystemScanIntervalConfig(partialNetworkConfig.getSystemScanIntervalConfig());
				orgNetworkConfig.setAutoScan(partialNetworkConfig.isAutoScan());
				orgNetworkConfig.setAutoScanLocalAgent(partialNetworkConfig.isAutoScanLocalAgent());
				
				orgNetworkConfig.save(systemConfig.getConfigPath(), true, false);
				if (reSchedSan) {
					if (ScheduleManager.getInstance().getRegularyJobs().isStarted()) {
						ScheduleManager.getInstance().getNetscanJobs().reScheduleTasks();          
				    }
				}						
			}
		}
		
		//load backup config
		if (loadBackup) {
			BackupConfig partialBackupConfig = new BackupConfig(systemConfig);
			// The fallback path comes from a freshly constructed BackupConfig, not from the held
			// one. An archive without a backup path therefore ends up with the default path.
			String uncOld = partialBackupConfig.getBackupUncPath();
			
			if (partialBackupConfig.load(uuidDir)) {
				if (StringUtils.isNullOrEmpty(partialBackupConfig.getBackupUncPath())) partialBackupConfig.setBackupUncPath(uncOld);
				
				partialBackupConfig.save(systemConfig.getConfigPath(), true, false);
				setBackupConfig(partialBackupConfig);				
			}
		}
		
		//custom tpls
		if (loadCustomTpls) {	
			if (Files.exists(Paths.get(uuidDir+"/customtpls", ""), LinkOption.NOFOLLOW_LINKS)) {
				// Custom templates are copied both to the custom template store and directly into
				// the active template path.
				FileUtils.copy(uuidDir+"/customtpls",  systemConfig.getCustomTplPath(), false);
				FileUtils.copy(uuidDir+"/customtpls",  systemConfig.getTemplatePath(), false); //copy templates to active path
			}
		}
		
		// load alertsets
		if (loadAlertSets) {
			if (Files.exists(Paths.get(uuidDir+"/alertsets", ""), LinkOption.NOFOLLOW_LINKS)) {
				FileUtils.copy(uuidDir+"/alertsets",  systemConfig.getAlertSetsPath(), false);	
				
				// Alert sets and filters are reloaded from disk right after copying, so the alert
				// handler uses the imported files.
				AgentManager.getInstance().getAlertHandler(agentId).getAlertHandlingSets().load(agentId);
			}	
		}
		
		// load alertfilters
		if (loadAlertFilters) {
			if (Files.exists(Paths.get(uuidDir+"/alertfilters", ""), LinkOption.NOFOLLOW_LINKS)) {
				
				FileUtils.copy(uuidDir+"/alertfilters",  systemConfig.getAlertFilterPath(), false);
				
				AgentManager.getInstance().getAlertHandler(agentId).getAlertFilterSets().load(agentId);				
			}
		}
		
		// load recipients and recipient groups
		if (loadRecipients) {
			// With loadRecipients, recipients are imported first and then groups. With only
			// loadRecipientGroups, the supplier variants run: groups first, then recipients
			// together with the loaded group list.
			RecipientList partialRecipientList = new RecipientList();
			
			if (partialRecipientList.load(uuidDir)) contactHandler.importRecipients(partialRecipientList);
			
			RecipientGroupList partialRecipientGroupList = new RecipientGroupList();
			
			if (partialRecipientGroupList.load(uuidDir)) contactHandler.importRecipientGroups(partialRecipientGroupList);
			
		} else if (loadRecipientGroups) {						
			RecipientGroupList partialRecipientGroupList = new RecipientGroupList();
			
			if (partialRecipientGroupList.load(uuidDir)) contactHandler.importRecipientGroupsSupplier(partialRecipientGroupList);
			
			RecipientList partialRecipientList = new RecipientList();
			
			if (partialRecipientList.load(uuidDir)) contactHandler.importRecipientsSupplier(partialRecipientList, partialRecipientGroupList);
		}		
		
		// The archive and the temp directory are deleted only here. An exception in an earlier
		// step skips this cleanup together with the steps below.
		PathUtils.delete(archivePath, false);
		PathUtils.delete(uuidDir, true);
		
		AgentManager.getInstance().getStoreHandler(agentId).refreshStoreIds();
		
		// After the store ids are refreshed, custom templates are pushed into the active template
		// path once more, for all of them rather than only the imported ones.
		restoreCustomTpls();
		
		// Alert set repairs and filter rebuilding are attempted, and any failure is ignored so the
		// import still completes.
		try {
			AlertSetFixes.fixAlertSets(AgentManager.getInstance().getAlertHandler(agentId), AgentManager.getInstance().getConfigHandler(agentId));
			AlertSetFixes.buildAlertFilters(AgentManager.getInstance().getAlertHandler(agentId), AgentManager.getInstance().getConfigHandler(agentId));
			AlertSetFixes.buildAlertLocations();
		} catch (Exception ex) {
			//ignore
		}
		
		RuntimeUtils.getInstance().flushDisk();
		
		LogManager.logger.getLog().info("finished loading config export for agent: " + agentId + " ...");
		
		return warningMessage;					
	}
	
	@Override
	public String loadConfigExport(String workspacePath, String archivePath) throws Exception {
		// Imports every part: all seventeen flags after archivePath are true.
		return loadConfigExport(workspacePath, archivePath, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true);
	}
	
	@Override
	public void loadDataExport(String workspacePath, String archivePath) throws Exception {
		try {
			LogManager.logger.getLog().info("Start loading server data export for agent: " + agentId + " ...");
			
			//stop sheduler, lock up/downstream
			ScheduleManager.getInstance().stop(true);
			LockManager.getInstance().getUpstreamTaskLock();
			LockManager.getInstance().getDownstreamTaskLock();
			
			//create uuid dir
			String uuidDir = Files.createTempDirectory(Paths.get(workspacePath), "dataExport").toAbsolutePath().toString();
			
			//extract zipfile
			ZipUtils.unzipArchive(archivePath, uuidDir, true);
			
			//handler for current agent
			IAgentHandlers currentAgentHandler = AgentManager.getInstance().getAgentHandlerHolder(agentId);
			
			//if exported database config imported database is embedded, set absolute path
			DatabaseConfig tmpDbConfig = null;
			// When the export contains a database config, every embedded store in it is repointed
			// at this machine's DDL, embedded database and log paths before it is saved back.
			if (Files.exists(Paths.get(uuidDir+"/config/databaseConfig.xml", ""), LinkOption.NOFOLLOW_LINKS)) {				
				tmpDbConfig = new DatabaseConfig(systemConfig, Branding.agentSchemaName);
				tmpDbConfig.load(uuidDir+"/config");
				
				for (DataStoreConfig storeConfig : tmpDbConfig.getStoreConfigs()) {
					if (storeConfig.isEmbedded()) {
						storeConfig.ddlPath = systemConfig.getDdlPath();
						storeConfig.path = systemConfig.getEmbeddedDbPath();
						storeConfig.logPath = systemConfig.getLogFilesPath();
					}
				}
				
				tmpDbConfig.save(uuidDir+"/config", true, false);
			}
			
			// import data to server instance via agent id param
			
			DatabaseConfig importDbConfig = new 
					DatabaseConfig(currentAgentHandler.getConfigHandler().getDatabaseConfig().getStoreConfig().catalog, uuidDir, systemConfig.getDdlPath(), systemConfig.getLogFilesPath());
			
			AgentStore importStore = new AgentStore(importDbConfig.getStoreConfig(), agentId);
			importStore.openDatabase(null);
			
			AgentStore currentStore = null;
			
			// With an exported database config, the target is a new store opened from the
			// rewritten config; otherwise the data is copied into the agent's current live store.
			if (tmpDbConfig != null) {
				currentStore = new AgentStore(tmpDbConfig.getStoreConfig(), agentId);
				currentStore.openDatabase(null);		
			} else {
				currentStore = currentAgentHandler.getStoreHandler().getStore();
			}									
			
			// Only the import store is closed after the copy.
			StoreHandler.copyStore(importStore, currentStore, false, null);
			
			importStore.closeDatabase();
			
			// move and overwrite all alert configs in uuid dir
			if (Files.exists(Paths.get(uuidDir+"/alertsets", ""), LinkOption.NOFOLLOW_LINKS)) FileUtils.copy(uuidDir+"/alertsets", systemConfig.getAlertSetsPath() , false);
			
			if (Files.exists(Paths.get(uuidDir+"/alertfilters", ""), LinkOption.NOFOLLOW_LINKS)) FileUtils.copy(uuidDir+"/alertfilters", systemConfig.getAlertFilterPath(), false);
			
			// move customtpls (overwrite)
			if (Files.exists(Paths.get(uuidDir+"/customtpls", ""), LinkOption.NOFOLLOW_LINKS)) {
				FileUtils.copy(uuidDir+"/customtpls",  systemConfig.getCustomTplPath(), false);
				FileUtils.copy(uuidDir+"/customtpls",  systemConfig.getTemplatePath(), false); //copy templates to active path
			}
			
			// move tickets (overwrite)
			if (Files.exists(Paths.get(uuidDir+"/notifications", ""), LinkOption.NOFOLLOW_LINKS) && Files.exists(Paths.get(uuidDir+"/notifications/tickets", ""), LinkOption.NOFOLLOW_LINKS)) FileUtils.copy(uuidDir+"/notifications/tickets", systemConfig.getTicketPath(), false);

			// move config files BUT keep systemConfig
			if (Files.exists(Paths.get(uuidDir+"/config", ""), LinkOption.NOFOLLOW_LINKS)) {
				// Deleting the exported systemConfig.xml before the copy keeps the local system
				// config in place.
				if (Files.exists(Paths.get(uuidDir+"/config/systemConfig.xml", ""), LinkOption.NOFOLLOW_LINKS)) FileUtils.delete(uuidDir+"/config/systemConfig.xml");
				
				FileUtils.copy(uuidDir+"/config",  systemConfig.getConfigPath(), false);
				
				// init() followed by loadConfig() rebuilds every config object from the copied
				// files. The MAC address is then cleared and the agent config saved.
				init();
				loadConfig();
				
				agentConfig.setMacAddress(""); //reset macaddress for current worksation
				agentConfig.save(systemConfig.getConfigPath(), true, true, false);
			}
			
					
			//delete tmpDir and zipfile
			PathUtils.delete(archivePath, false);
			PathUtils.delete(uuidDir, true);
			
			LogManager.logger.getLog().info("Finished loading server data export for agent: " + agentId + " ...");
		} finally {
			//enable up/downstream			
			LockManager.getInstance().freeUpstreamTaskLock();
			LockManager.getInstance().freeDownstreamTaskLock();
		}
	}
	
	@Override
	public ScanResult importIpRangeList(InputStream in, String filename, String groupId) throws Exception{
		LogManager.logger.getLog().info("Start importing ip range list for agent: " + agentId + " ...");
		
		String template = "/import/IpRangeList.xml";
		ScanResult scanResult = new ScanResult(0, 0, 0);
		
		FieldReader reader = null;
		if(PathUtils.getFileExtension(filename).equals("xlsx")) {
			// The definition is read from the template path of the config handler that
			// AgentManager returns for this agentId.
			reader = XLSFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath()+template);
		} else {
			reader = CSVFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath()+template);
		}
		
		((IORenderer)reader).openIn(in);
		((IORenderer)reader).readHeader();
		
		if (!reader.matchesDefinition()) throw new Exception("Invalid input format");
		
		DeviceGroup group = null;		
		// A groupId that names no known group throws before any range is cleared.
		if (!StringUtils.isNullOrEmpty0(groupId)) {
			group = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().getById(groupId);
			if (group == null) throw new Exception("Unknown Device Group");
			group.ipRanges.clear();
			while (((IORenderer)reader).readLine()) {
				IpRange ipRange = new IpRange(reader.getFieldBySourceName("ipRangeStart").get(), reader.getFieldBySourceName("ipRangeEnd").get());
				ipRange.groupId = groupId;
				// The range id is reset to an empty string for each imported range.
				ipRange.rangeId = "";
				group.ipRanges.add(ipRange); 
				scanResult.printDevices++;					
			}
			group.updateTimestamp();
			AgentManager.getInstance().getStoreHandler(agentId).persistDeviceGroup(group);
		} else {
			networkConfig.getIpRanges().clear();
			while (((IORenderer)reader).readLine()) {				
				IpRange ipRange = new IpRange(reader.getFieldBySourceName("ipRangeStart").get(), reader.getFieldBySourceName("ipRangeEnd").get());
				ipRange.rangeId = "";
				networkConfig.getIpRanges().add(ipRange); 
				scanResult.printDevices++;					
			}
			networkConfig.save(systemConfig.getConfigPath(), true, true);
		}
		
		while (((IORenderer)reader).readLine()) {				
			IpRange ipRange = new IpRange(reader.getFieldBySourceName("ipRangeStart").get(), reader.getFieldBySourceName("ipRangeEnd").get());
			networkConfig.getIpRanges().add(ipRange); 
			scanResult.printDevices++;					
		}
		
		networkConfig.save(systemConfig.getConfigPath(), true, true);		
		
		LogManager.logger.getLog().info("Finished importing ip range list for agent: " + agentId + " ...");
		
		return scanResult;
	}
	
	@Override
	public void exportIpRangeList(OutputStream out, Map<String, Object> args, String filename, RenderType type, String groupId) throws Exception {
		LogManager.logger.getLog().info("Start exporting ip range list for agent: " + agentId + " ...");
		
		String template = "../import/IpRangeList";
		
		FieldRenderer renderer = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(template, "", type);
		
		renderer.setReportName(filename);
		
		((IORenderer)renderer).openOut(out);

		DeviceGroup group = null;		
		if (!StringUtils.isNullOrEmpty0(groupId)) {
			group = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().getById(groupId);
			if (group == null) throw new Exception("Unknown Device Group");
			
			for (IpRange importDevice : group.ipRanges) {
				renderer.clearFieldValues();
				
				renderer.setFieldValueBySourceName("ipRangeStart", importDevice.fromIp);
				renderer.setFieldValueBySourceName("ipRangeEnd", importDevice.toIp);
				
				((IORenderer)renderer).renderLine();
			}
		} else {
			for (IpRange importDevice : networkConfig.getIpRanges()) {
				renderer.clearFieldValues();
				
				renderer.setFieldValueBySourceName("ipRangeStart", importDevice.fromIp);
				renderer.setFieldValueBySourceName("ipRangeEnd", importDevice.toIp);
				
				((IORenderer)renderer).renderLine();
			}
		}
		
		((IORenderer)renderer).closeOut();
		
		LogManager.logger.getLog().info("Finished exporting ip range list for agent: " + agentId + " ...");
	}
		
}
