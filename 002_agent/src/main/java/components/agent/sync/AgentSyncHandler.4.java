package components.agent.sync;

import components.agent.amq.AmqManager;
import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IConfigHandler;
import components.agent.interfaces.IDeviceHandler;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.manager.QueueManager;
import components.agent.notifications.SyncData;
import components.agent.thinagent.ThinAgentCore;
import components.base.locking.ReadWriteLockList;
import components.base.log.LogManager;
import components.base.utils.BeanUtils;
import components.base.utils.FileSplitter;
import components.base.utils.FileUtils;
import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChangesList;
import components.core.configuration.SyncConfig;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.device.list.TonerOrderList;
import components.core.device.tickets.TicketList;
import components.core.error.AgentErrorHandler;
import components.core.events.DeviceEventList;
import components.core.interfaces.IContactHandler;
import components.core.sync.SyncModes;
import components.core.thinagent.ThinAgentClient;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AgentSyncHandler
{
  private IStoreHandler storeHandler = null;
  private AgentSyncData syncData;
  private String agentId;

  private ObjectChangesList localChangedItems = null;
  private boolean keepSyncArchives = false;

  /**
   * Import config data received from server.
   * @param handlers .. The Agent Handler Interface
   * @throws Exception ..
   */
  public void importAgentConfigData(IAgentHandlers handlers) throws Exception
  {
    LogManager.logger.getLogSync().info("Importing Agent Config data.");
    IConfigHandler configHandler = handlers.getConfigHandler();
    // Save system data
    if (this.syncData.systemConfig != null)
    {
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
        this.syncData.agentServiceLinks.saveServiceLinkList(configHandler.getSystemConfig().getConfigPath() + "/serviceLinks.xml");
      } catch (Exception e)
      {
        AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
      }
    }

    // Save Thin Agent Service
    if (configHandler.getAgentConfig().isThinAgentServiceBooked() != this.syncData.thinAgentServiceBooked)
    {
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
    LogManager.logger.getLogSync().info("Importing Agent Database data.");
    try
    {
      IDeviceHandler deviceHandler = handlers.getDeviceHandler();
      IContactHandler contactHandler = handlers.getContactHandler();

      // Save clients
      this.storeHandler.getStore().forceUpdate = true;  // always import whole data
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
        if (this.syncData.contract.syncPropertyChanges(deviceHandler.getContract(), this.localChangedItems, this.syncData.changedItems))
          this.syncData.contract.updateTimestamp();
        deviceHandler.setContract(this.syncData.contract);
        this.storeHandler.persistContract(deviceHandler.getContract());
      }
      // save locations
      LocationList locList = contactHandler.getLocations().Sync(this.syncData.locations, this.localChangedItems, this.syncData.changedItems, handlers);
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
      handlers.getThinAgentClients().save("thinAgentClients", this.agentId);

      // save recipients
      contactHandler.getRecipients().Sync(this.syncData.recipients, this.localChangedItems, this.syncData.changedItems, handlers);
      this.storeHandler.persistContacts((ReadWriteLockList) contactHandler.getRecipients());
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
        deviceHandler.getPrintDevices().Sync(this.syncData.managedDevices, this.localChangedItems, this.syncData.changedItems, handlers, false);
        deviceHandler.getPrintDevices().Sync(this.syncData.unmanagedDevices, this.localChangedItems, this.syncData.changedItems, handlers, false);
      } else
      {
        for (NetworkDevice device : (List<NetworkDevice>) (List) deviceHandler.getPrintDevices().Sync(this.syncData.deviceIds, this.localChangedItems, this.syncData.changedItems, handlers, false, this.syncData.deviceDataPath, null))
        {
          if (device.extServiceTypes == 5 && !StringUtils.isNullOrEmpty(handlers.getThinAgentClients().getDeviceAgentId(device.deviceId)))
          {
            if (device.printDevice != null)
            {
              device.printDevice.toners = null;
            }
            ThinAgentCore.getInstance(this.agentId).sendSyncData(device, handlers.getThinAgentClients().getDeviceAgentId(device.deviceId), AgentManager.getInstance().getStoreHandler(this.agentId), 0, null);
            handlers.getThinAgentClients().removeThinDevice(device.deviceId);
            handlers.getThinAgentClients().save("thinAgentClients", this.agentId);
            handlers.getThinAgentClients().getDeviceSyncTimes().save("deviceSyncTimes", this.agentId);
          }
        }
      }
      deviceHandler.buildFilterMap();
      // save toner changes
      if (this.syncData.incTonerlevels != null)
        this.storeHandler.persistTonerIncLevels(this.syncData.incTonerlevels);
      // save toner orders
      if (this.syncData.orders != null)
      {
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
                BeanUtils.copyObject(order, ord, true);
                ord.tonerChangedDate = order.tonerChangedDate;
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
        new TicketList().sync(this.syncData.tickets, this.localChangedItems, this.syncData.changedItems, handlers, false);
      }
      // save device events
      if (this.syncData.events != null)
      {
        new DeviceEventList().sync(this.syncData.events, this.localChangedItems, this.syncData.changedItems, handlers, false);
      }
    } finally
    {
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
    int maxsize = AgentManager.getInstance().getConfigHandler(this.agentId).getSyncConfig().getSyncMailMaxAttachementSize() * 1048576;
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

}
